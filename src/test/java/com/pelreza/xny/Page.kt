package com.pelreza.xny

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.webkit.WebView
import com.gzsll.jsbridge.WVJBWebView
import com.pelreza.xny.view.WebViewActivity
import com.pelreza.xny.view.views.X5WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for background work that posts back to it. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        idle()
    }
}

val X5WebView.shadow get() = shadowOf(view as WebView)

/** Plays the page: sends a message to the bridge's JavaScript entry, as the page's script does. */
fun X5WebView.page(handler: String, data: Any? = null, callbackId: String? = null) {
    val entry = shadow.getJavascriptInterface("WVJBInterface") as WVJBWebView
    entry.send(JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId).toString())
    idle()
}

fun json(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs))

val Activity.web: X5WebView get() = findViewById(R.id.mX5WebView)

fun startMain(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    idle()
    return main
}

/** A page pushed with this "data", as JsMethod's push starts it. */
fun pushed(data: JSONObject): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent().putExtra("data", data.toString())).setup().get()

/** FileProvider keeps its roots for the process; each test has other folders. */
fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
