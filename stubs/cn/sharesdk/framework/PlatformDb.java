// Stand-in for ShareSDK's PlatformDb (see Platform): the stored sign-in of a platform, of which
// there is none here.
package cn.sharesdk.framework;

public class PlatformDb {
    public String getToken() {
        return null;
    }

    public String getUserId() {
        return null;
    }
}
