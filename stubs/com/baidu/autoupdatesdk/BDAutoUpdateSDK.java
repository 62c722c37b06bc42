// Stand-in for the Baidu update SDK, whose server is not here: a small replacement of its answer.
// cpUpdateCheck reads the newest version's JSON ({"appVersionCode", "appVersionName", "appSize",
// "appChangeLog", "appUrl"}) from the URL in the system property autoupdate.url (unset: no update)
// and calls back on the main thread with it when its version code is above the app's, else with null.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public final class BDAutoUpdateSDK {
    public static final String URL_PROPERTY = "autoupdate.url";

    private BDAutoUpdateSDK() {
    }

    public static void cpUpdateCheck(final Context context, final CPCheckUpdateCallback callback, boolean silence) {
        final String url = System.getProperty(URL_PROPERTY);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUpdateInfo newer = null;
                if (url != null) {
                    try {
                        AppUpdateInfo info = new AppUpdateInfo(new JSONObject(read(url)));
                        int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        if (info.getAppVersionCode() > current) {
                            newer = info;
                        }
                    } catch (Exception e) {
                        Log.e("BDAutoUpdateSDK", "update check failed", e);
                    }
                }
                final AppUpdateInfo result = newer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCheckUpdateCallback(result, null);
                    }
                });
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
