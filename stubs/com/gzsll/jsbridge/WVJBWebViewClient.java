// Stand-in for com.gzsll.jsbridge's client (see WVJBWebView): the bridge needs nothing from page
// loads, so it is the X5 WebViewClient, made for a bridge web view.
package com.gzsll.jsbridge;

import com.tencent.smtt.sdk.WebViewClient;

public class WVJBWebViewClient extends WebViewClient {

    public WVJBWebViewClient(WVJBWebView webView) {
        super();
    }
}
