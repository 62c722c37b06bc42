/*
 * Connects an X5WebView page to native behavior for fragments that extend it. initWebView installs
 * a client that shows the activity's progressbar spinner while a page loads and hides it
 * afterwards, then registers JavaScript handlers. The "callphone" handler stores the number in the
 * shared companion field and runs phoneTask. phoneTask opens the dialer once CALL_PHONE and
 * READ_PHONE_STATE are held, or else requests them, and on grant EasyPermissions re-runs it.
 */
package com.pelreza.xny.fragments

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.Fragment
import android.view.View

import com.alibaba.fastjson.JSONObject
import com.github.ybq.android.spinkit.SpinKitView
import com.gzsll.jsbridge.WVJBWebView
import com.gzsll.jsbridge.WVJBWebViewClient
import com.orhanobut.logger.Logger
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.pelreza.xny.R
import com.pelreza.xny.jsbridge.JsMethod
import com.pelreza.xny.view.views.X5WebView

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

open class BaseFragment : Fragment(), EasyPermissions.PermissionCallbacks {


    /**
     * Call once the fragment's view exists, because jsCallPhone dereferences view!!.
     */
    fun initWebView(x5WebView: X5WebView) {
        x5WebView.webViewClient = CustomWebViewClient(x5WebView)
        x5WebView.webChromeClient = CustomWebChromeClient()
        jsMethod(x5WebView)
    }

    private fun jsMethod(x5WebView: X5WebView) {
        JsMethod(context!!, x5WebView, true)
        jsHideBack(x5WebView)
        jsCallPhone()
    }

    private inner class CustomWebViewClient(webView: WVJBWebView) : WVJBWebViewClient(webView) {

        override fun onPageStarted(webView: WebView?, s: String?, bitmap: Bitmap?) {
            super.onPageStarted(webView, s, bitmap)
            Logger.d("onPageStarted$s")

            // Skipped while detached; fragments in one activity share this spinner.
            if (activity != null) {
                activity!!.findViewById<SpinKitView>(R.id.progressbar).visibility = View.VISIBLE
            }

        }

        override fun onPageFinished(webView: WebView?, s: String?) {
            super.onPageFinished(webView, s)
            if (activity != null) {
                activity!!.findViewById<SpinKitView>(R.id.progressbar).visibility = View.GONE
            }
        }

    }

    private inner class CustomWebChromeClient : WebChromeClient() {

    }

    private fun jsCallPhone() {
        // Registers on the web view found by id, not the one passed to initWebView, and never
        // calls function, so the page gets no reply. For data {"phone":"123"} the dialer opens
        // with tel:123.
        view!!.findViewById<X5WebView>(R.id.mX5WebView)
                .registerHandler("callphone") { data, function ->
                    phoneNumber = JSONObject.parseObject(data.toString()).getString("phone")
                    phoneTask()
                }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This forwarding lets the RC_PHONE_PERM annotation re-run phoneTask once both permissions
        // are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(RC_PHONE_PERM)
    private fun phoneTask() {
        if (EasyPermissions.hasPermissions(context!!, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)) {
            // phoneNumber holds the last "callphone" value, shared across every fragment instance;
            // reading it before any call has set it throws.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            // ACTION_DIAL only prefills the dialer; without a resolving activity nothing happens
            // instead of a crash.
            if (intent.resolveActivity(context!!.packageManager) != null) {
                context!!.startActivity(intent)
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_callphone),
                    RC_PHONE_PERM, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE)
        }
    }

    private fun jsHideBack(x5WebView: X5WebView) {
        // Replies true to every hideback call, ignoring data.
        x5WebView.registerHandler("hideback") { data, function ->
            function.callback(true)
        }
    }


    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}


    /**
     * Denial is ignored, so a refused request drops the dial silently.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {}


    companion object {

        private const val RC_PHONE_PERM = 301
        private lateinit var phoneNumber: String
    }

}
