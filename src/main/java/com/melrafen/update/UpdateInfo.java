/*
 * Plain data holder for one update record parsed from the server's JSON. UpdateService fills every
 * field through these setters using optInt and optString, so a missing key leaves 0 or an empty
 * string. The getters and setters only read and write the fields, and toString prints all six of
 * them on one line.
 */
package com.melrafen.update;

/**
 * 更新信息实体类
 */
public class UpdateInfo {
    /**
     * Compared with the installed package's versionCode in UpdateService.isNeedUpdate; only a
     * strictly larger value here reports that an update is needed.
     */
    private int Version;// 版本号
    private String App_tpye_id;// 设备id
    private String App_tpye_name;// 设备名称
    private String Description;// 更新说明
    /**
     * Held as the raw int from optInt, so it is 0 when the JSON key is missing.
     */
    private int MustUpdate;// 是否强制更新
    /**
     * UpdateService trims surrounding whitespace before setting it.
     */
    private String URL;// 更新地址

    public int getVersion() {
        return Version;
    }

    public void setVersion(int version) {
        Version = version;
    }

    public String getApp_tpye_id() {
        return App_tpye_id;
    }

    public void setApp_tpye_id(String app_tpye_id) {
        App_tpye_id = app_tpye_id;
    }

    public String getApp_tpye_name() {
        return App_tpye_name;
    }

    public void setApp_tpye_name(String app_tpye_name) {
        App_tpye_name = app_tpye_name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getMustUpdate() {
        return MustUpdate;
    }

    public void setMustUpdate(int mustUpdate) {
        MustUpdate = mustUpdate;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public String toString()  {
        return "UpdateInfo{"+
                "Version="+Version+
                ", App_tpye_id='"+App_tpye_id+'\''+
                ", App_tpye_name='"+App_tpye_name+'\''+
                ", Description='"+Description+'\''+
                ", MustUpdate="+MustUpdate+
                ", URL='"+URL+'\''+
                '}';
    }
}
