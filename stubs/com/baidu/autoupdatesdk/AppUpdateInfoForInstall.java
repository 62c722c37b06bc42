// Stand-in for the Baidu update SDK (see BDAutoUpdateSDK): an update already downloaded, which this
// replacement never has.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
}
