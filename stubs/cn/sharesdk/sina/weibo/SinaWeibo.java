// Stand-in for ShareSDK's SinaWeibo platform (see cn.sharesdk.framework.Platform): its name.
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {
    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
