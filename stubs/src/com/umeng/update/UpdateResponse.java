// Stand-in for the Umeng update SDK's com.umeng.update.UpdateResponse (the details of an update).
package com.umeng.update;

public class UpdateResponse {
}
