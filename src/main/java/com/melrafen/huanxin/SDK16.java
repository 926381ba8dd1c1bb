/*
 * Runs a Runnable on a view's next animation frame, an API 16 call.
 */
package com.melrafen.huanxin;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(value = 16)
public class SDK16 {
    public static void postOnAnimation(View v,Runnable r){
        v.postOnAnimation(r);
    }
}
