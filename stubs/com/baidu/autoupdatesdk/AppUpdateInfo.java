// Stand-in for the Baidu update SDK (see BDAutoUpdateSDK): the newest version, read from its JSON.
package com.baidu.autoupdatesdk;

import org.json.JSONObject;

public class AppUpdateInfo {
    private final JSONObject json;

    AppUpdateInfo(JSONObject json) {
        this.json = json;
    }

    int getAppVersionCode() {
        return json.optInt("appVersionCode");
    }

    public String getAppVersionName() {
        return json.optString("appVersionName");
    }

    public long getAppSize() {
        return json.optLong("appSize");
    }

    public String getAppChangeLog() {
        return json.optString("appChangeLog");
    }

    public String getAppUrl() {
        return json.optString("appUrl");
    }
}
