// Stand-in for the Baidu update SDK (see BDAutoUpdateSDK).
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
    void onNoUpdateFound();

    void onCheckComplete();
}
