// Stand-in for ShareSDK's Platform: sign-in services are not rebuilt here, so authorize() always
// reports an error to its listener.
package cn.sharesdk.framework;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener platformActionListener;

    public Platform(String name) {
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.platformActionListener = listener;
    }

    public void authorize() {
        if (platformActionListener != null) {
            platformActionListener.onError(this, ACTION_AUTHORIZING,
                    new IllegalStateException("no " + name + " sign-in service here"));
        }
    }

    public void removeAccount(boolean removeCookie) {
        // No sign-in is ever stored here, so there is nothing to forget.
    }
}
