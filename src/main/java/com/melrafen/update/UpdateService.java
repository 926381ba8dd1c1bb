/*
 * Fetches a JSON update record over HTTP and compares it with the installed app version.
 * getUpdateInfo reads the whole response into one string, strips tabs and line breaks, and copies
 * the known keys into an UpdateInfo. isNeedUpdate then compares that record's Version with the
 * package's versionCode. getUpdateInfo blocks on network I/O, which Android rejects on the main
 * thread; here that would only show up as a null result. Callers must check that result for null
 * before passing it to isNeedUpdate, which reads it without a check.
 */
package com.melrafen.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取更新信息
 */
public class UpdateService {
    private Context context;

    public UpdateService(Context context) {
        this.context = context;
    }

    /**
     * 获取更新信息
     *
     * @return 更新信息，未取到内容时为null
     */
    public UpdateInfo getUpdateInfo() {
        String ret = "";
        BufferedReader bufferedReader = null;
        StringBuffer sBuffer = new StringBuffer();
        try {
            String value;
            URL dataUrl = new URL("http://updates.example/update/android-dz00002.txt");
            HttpURLConnection httpUrlConnection = (HttpURLConnection) dataUrl.openConnection();
            bufferedReader = new BufferedReader(new InputStreamReader(
                    httpUrlConnection.getInputStream(), "UTF-8"));

            // readLine drops line terminators and the lines are appended with nothing between
            // them, so a body of "{"a":" and "1}" on two lines becomes "{"a":1}".
            while ((value = bufferedReader.readLine()) != null)
                sBuffer.append(value);

        } catch (Exception e) {
            // Any failure here is only printed. Whatever text was read before it stays in sBuffer
            // and is still parsed below.
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        ret = sBuffer.toString();
        // Also removes tabs and CR/LF characters inside JSON string values such as Description.
        ret = ret.replaceAll("[\\t\\n\\r]", "");
        UpdateInfo info = null;
        // An empty body yields null. A non-empty body that fails to parse still returns an
        // UpdateInfo with default fields (Version 0), because info is created before parsing.
        if (!TextUtils.isEmpty(ret)) {
            info = new UpdateInfo();
            try {
                JSONObject jsonObject = new JSONObject(ret);

                //写入更新信息
                info.setVersion(jsonObject.optInt("Version"));
                info.setApp_tpye_id(jsonObject.optString("App_tpye_id"));
                info.setApp_tpye_name(jsonObject.optString("App_tpye_name"));
                info.setDescription(jsonObject.optString("Description"));
                info.setMustUpdate(jsonObject.optInt("MustUpdate"));
                // optString returns an empty string for a missing key, so trim never sees null
                // here.
                info.setURL(jsonObject.optString("URL").trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }


    /**
     * 核对版本 返回是否需要更新
     *
     * @param context 上下文
     * @param info    服务器上的更新信息
     * @return 是否更新
     */
    public boolean isNeedUpdate(Context context, UpdateInfo info) {
        boolean isNeed = false;
        //当前版本号
        int now_version;
        //获取服务器版本号
        int new_version = info.getVersion();
        //获取本地版本号
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info1 = manager.getPackageInfo(context.getPackageName(), 0);
            now_version = info1.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the versions are treated as equal, so no
            // update is reported.
            now_version = new_version;
            e.printStackTrace();
        }
        //判断版本号是否符合升级的条件
        if (new_version > now_version)
            //true为需要更新
            isNeed = true;

        // Example: server Version 12 with installed versionCode 11 gives true; 11 or lower on the
        // server gives false.
        return isNeed;
    }
}
