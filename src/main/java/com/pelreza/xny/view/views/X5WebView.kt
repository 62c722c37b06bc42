/*
 * Configures a WVJBWebView subclass for hybrid pages, and every constructor runs the same setup.
 * That setup enables JavaScript, DOM storage, app cache and geolocation, stores their data in
 * private app directories and appends an app tag to the user agent. It also syncs cookies, falls
 * back to cached content with a toast when the device is offline at creation, and swallows long
 * clicks.
 */
package com.pelreza.xny.view.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import com.blankj.utilcode.util.NetworkUtils
import com.gzsll.jsbridge.WVJBWebView
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.utils.TbsLog
import com.pelreza.xny.R

class X5WebView : WVJBWebView {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init(context: Context) {
        val webSetting = settings
        webSetting.allowFileAccess = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSetting.setSupportZoom(true)
        // Pages keep zoom support, while the built-in zoom controls and their on-screen display
        // are turned off.
        webSetting.builtInZoomControls = false
        // x5WebViewExtension may be null, and in that case the scroll bar setting is skipped.
        if (x5WebViewExtension != null) {
            this.x5WebViewExtension.setScrollBarFadingEnabled(false)
        }
        webSetting.savePassword = false
        webSetting.displayZoomControls = false
        webSetting.useWideViewPort = true
        webSetting.setSupportMultipleWindows(false)
        webSetting.setAppCacheEnabled(true)
        webSetting.domStorageEnabled = true
        webSetting.javaScriptEnabled = true
        removeJavascriptInterface("searchBoxJavaBridge_")
        webSetting.setGeolocationEnabled(true)
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE)
        // MODE_PRIVATE gives a private directory, which Android names with an "app_" prefix, for
        // example "app_appcache".
        val appCachePath = context.getDir("appcache", Context.MODE_PRIVATE).path
        webSetting.setAppCachePath(appCachePath)
        val databasePath = context.getDir("databases", Context.MODE_PRIVATE).path
        webSetting.setDatabasePath(databasePath)
        val geolocationDatabasePath = context.getDir("geolocation", Context.MODE_PRIVATE).path
        webSetting.setGeolocationDatabasePath(geolocationDatabasePath)
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND
        // The tag is appended to the engine's default agent string with no separator, so it runs
        // on from the last token.
        webSetting.userAgentString = webSetting.userAgentString + "VMCHybirdAPP-Android"

        val startTime = System.currentTimeMillis()
        TbsLog.d("time-cost", "cost time: " + (System.currentTimeMillis() - startTime))
        // createInstance has to run before getInstance, which returns the manager it creates.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()

        // The network is checked only once, when the view is built, and the cache mode stays in
        // effect if the network comes back later.
        if (!NetworkUtils.isConnected()) {
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK  //设置 缓存模式
            Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show()
        }

        // consume long clicks so no context menu appears
        this.setOnLongClickListener { true }

    }
}
