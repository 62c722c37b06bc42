/*
 * Hosts a web page in an X5 web view and answers the page's bridge calls with native features:
 * location, picking and cropping an image, a shade flag and Alipay H5 payment. onCreate reads the
 * JSON "data" extra, loads its URL and then registers the bridge handlers. Each bridge callback is
 * kept in a field because its answer comes later, after a permission prompt or an activity result.
 * Payment runs on a worker thread and hands its return URL back through a Handler, and a
 * RefreshProEvent from EventBus can reload the page.
 */
package com.pelreza.xny.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.gzsll.jsbridge.WVJBWebView
import com.gzsll.jsbridge.WVJBWebViewClient
import com.orhanobut.logger.Logger
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.pelreza.xny.R
import com.pelreza.xny.event.RefreshProEvent
import com.pelreza.xny.jsbridge.JsMethod
import com.pelreza.xny.utils.checkUrl
import com.pelreza.xny.utils.finishL2R
import com.pelreza.xny.utils.finishU2D
import com.pelreza.xny.utils.ImageUtils
import com.pelreza.xny.utils.LocationUtil
import com.pelreza.xny.view.views.X5WebView
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_web_view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class WebViewActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * URL from the launch JSON; it is also compared against refresh events and passed to
     * jsAddCart.
     */
    private var mParamUrl: String? = null
    /**
     * When this equals "YES", back navigation uses finishU2D; any other value, null included, uses
     * finishL2R.
     */
    private var mParamPresent: String? = null
    private var mParamStyle: String? = null
    /**
     * The message what value that marks a payment return URL sent to MyHandler.
     */
    private val msgAliPayCode: Int = 402
    private var requestLocationAlways: String? = null
    // 回调相关
    private var cbChooseImage: WVJBWebView.WVJBResponseCallback? = null

    // 显示遮罩层标记
    private var isShowShade: Boolean = false
    /**
     * Held until locationTask can run, which may be only after the user grants location
     * permission.
     */
    private var callback_location: WVJBWebView.WVJBResponseCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // The order matters: the clients are attached before initData issues the first loadUrl,
        // and initJsMethod runs after initData because jsBack and jsAddCart take the values it
        // reads. Any exception stops the remaining steps and is only logged.
        try {
            EventBus.getDefault().register(this)

            initWebView()
            initData()
            initJsMethod()

        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e.message)
        }
    }

    private fun initData() {
        val data = intent.getStringExtra("data")
        Logger.json(data)
        // The extra is a JSON object with "style", "url" and "present" keys; a missing key leaves
        // its field null.
        val jsonObj = JSONObject.parseObject(data)
        mParamStyle = jsonObj.getString("style")
        mParamUrl = jsonObj.getString("url")
        mParamPresent = jsonObj.getString("present")

        // With no URL nothing is loaded; otherwise the URL is passed through checkUrl before
        // loading.
        if (mParamUrl != null) {
            Logger.d(checkUrl(mParamUrl!!))
            mX5WebView.loadUrl(checkUrl(mParamUrl!!))
        }
    }

    private fun initWebView() {
        mX5WebView.setWebViewClient(CustomWebViewClient())
        mX5WebView.setWebChromeClient(CustomWebChromeClient())
    }

    private inner class CustomWebViewClient : WVJBWebViewClient(mX5WebView) {
        override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, resourceError: WebResourceError?) {
            super.onReceivedError(webView, request, resourceError)
            Logger.e("=" + resourceError!!.errorCode)

        }

        /**
         * Any certificate error cancels the load, so the page is not shown.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // 证书错误时不继续加载页面
            handler?.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            Logger.d("shouldOverrideUrlLoading=" + url)
            // 处理支付宝H5支付
            if (url.contains("alipay")) {
                startAlipay(url)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)


        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d("onPageStarted=" + url)

            // Shown at each page start and hidden again by CustomWebChromeClient as progress
            // rises.
            progressbar?.let {
                progressbar.visibility = View.VISIBLE
            }

        }

    }

    private inner class CustomWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView?, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            progressbar?.let {
                // The bar hides once progress passes 80, so at 85 it is gone while at exactly 80
                // it still shows.
                if (newProgress > 80) {
                    progressbar.visibility = View.GONE
                }
            }
        }
    }

    private fun startAlipay(successUrl: String) {
        val task = PayTask(this)
        // 调用H5支付接口获取支付宝订单信息
        val orderInfo = task.fetchOrderInfoFromH5PayUrl(successUrl)
        // Created on the thread that runs startAlipay, so its messages are handled on that
        // thread's looper rather than on the payment thread.
        val myHandler = MyHandler(this)
        // 判断是否返回信息
        if (!TextUtils.isEmpty(orderInfo)) {
            // h5Pay is run on a new thread, and its return URL is handed back to the handler for
            // loading.
            Thread {
                // 调用支付接口，获取支付结果
                val result = task.h5Pay(orderInfo, true)
                // 判断是否返回信息
                if (!TextUtils.isEmpty(result.returnUrl)) {
                    val msg = Message.obtain()
                    msg.what = msgAliPayCode
                    msg.obj = result.returnUrl
                    myHandler.sendMessage(msg)
                }

                // When the payment result code equals "6001", the activity is finished.
                if(result.resultCode=="6001") {
                    finish()
                }

            }.start()
        } else {
            mX5WebView.loadUrl(successUrl)
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class MyHandler(activity: WebViewActivity) : Handler() {
        private val mActivity: WeakReference<WebViewActivity>

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // The weak reference lets the activity be collected; once it is gone, messages fall to
            // default handling.
            if (mActivity.get() == null) {
                super.handleMessage(msg)
                return
            }

            when (msg.what) {
                msgAliPayCode -> {
                    val callbackUrl: String = msg.obj as String
                    Logger.d("支付宝支付成功回调地址=" + callbackUrl)
                    mX5WebView.loadUrl(callbackUrl)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshProEvent(event: RefreshProEvent) {
        // Only events whose message differs from this page's URL trigger a reload; an equal URL
        // leaves the page as it is.
        if (mParamUrl != event.message) {
            mX5WebView.reload()
        }
    }

    private fun initJsMethod() {
        // The bridge handlers are registered on the same web view that the page was loaded into.
        val jsMethod = JsMethod(this, mX5WebView, false)
        jsMethod.jsBack(mParamPresent)
        jsMethod.jsAddCart(mParamUrl)
        jsPicUpload()
        jsShade()
        jsGetLocation()
    }

    /**
     * 获取地理位置
     */
    private fun jsGetLocation() {
        mX5WebView.registerHandler("getlocation", object : WVJBWebView.WVJBHandler {
            override fun request(obj: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                try {
                    // The callback is stored in a field so that locationTask, which may be rerun
                    // by the permission annotation, can reach it.
                    callback_location = callback
                    locationTask()
                } catch (e: Exception) {
                    Logger.e(e.message)
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * EasyPermissions reruns this method once RC_LOCATION_PERM is granted, which works only
     * because onRequestPermissionsResult forwards the results to it.
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private fun locationTask() {
        // Both permissions must be held before location starts; otherwise they are requested
        // together.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationUtil.startLocation(this, callback_location!!)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_location), RC_LOCATION_PERM, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /**
     * 显示遮罩层
     */
    private fun jsShade() {
        mX5WebView.registerHandler("showshade", object : WVJBWebView.WVJBHandler {
            override fun request(obj: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                // The page reports that its shade is open; the next back press then closes the
                // shade instead of leaving.
                isShowShade = true
            }

        })
    }

    /**
     * 上传图片
     */
    private fun jsPicUpload() {
        mX5WebView.registerHandler("chooseImage", object : WVJBWebView.WVJBHandler {
            override fun request(obj: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                // Kept until callbackImg can answer the page, after the camera or gallery and crop
                // steps finish.
                cbChooseImage = callback
                showList()
            }
        })
    }

    private fun showList() {
        MaterialDialog.Builder(this)
                .title(R.string.file_title)
                .items(R.array.file_social)
                .theme(Theme.LIGHT)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?) {
                        // Item 0 opens the camera and item 1 the gallery; any other index does
                        // nothing.
                        if (which == 0) {
                            cameraTask()
                        } else if (which == 1) {
                            galleryTask()
                        }

                    }
                })
                .show()
    }

    /**
     * Request code 302 ties this annotation to the camera request below, so a grant reruns
     * cameraTask.
     */
    @AfterPermissionGranted(302)
    private fun cameraTask() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            ImageUtils.photoGraph(this)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_camera), 302, Manifest.permission.CAMERA)
        }
    }

    @AfterPermissionGranted(303)
    private fun galleryTask() {
        // Both storage permissions are needed before the gallery opens, and they are requested
        // under code 303.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openGallery()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_gallery), 303, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The picker is started only when some activity can handle ACTION_PICK; its result comes
        // back as request 104.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, 104)
        }
    }

    override fun onBackPressed() {
        //阻止点击物理键返回
        if (isShowShade) {
            isShowShade = false
            mX5WebView.callHandler("closeshade", "true", object : WVJBWebView.WVJBResponseCallback {
                override fun callback(data: Any?) {

                }

            })
            return
        }
        if (mParamPresent == "YES") {
            finishU2D(this)
        } else {
            finishL2R(this)
        }
        // Called after the finish helper, so both run on a normal back press.
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the results lets EasyPermissions rerun the methods marked with
        // @AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Requests started through JsMethod either reload the page or load the "urlLoadAgain"
            // URL returned by the other activity. Codes 102, 104 and 103 chain the image flow: a
            // camera shot or a gallery pick is cropped, and the crop result goes to callbackImg.
            if (requestCode == JsMethod.activityRequestCode && resultCode == JsMethod.activityResultCode) { //刷新页面
                mX5WebView.reload()
            } else if (requestCode == JsMethod.activityRequestCode && resultCode == JsMethod.activityResultRefreshCode) { //按返回的地址重新加载
                mX5WebView.loadUrl(checkUrl(data!!.getStringExtra("urlLoadAgain")))
            } else if (requestCode == 102 && resultCode == RESULT_OK) {
                ImageUtils.cropImg(this)
            } else if (requestCode == 104) {
                ImageUtils.crop(this, data!!.data)
            } else if (requestCode == 103) {
                callbackImg(data)
            }
        } catch (e: Exception) {
            Logger.e(e.message)
            e.printStackTrace()
        }

        // Runs after the handling above, even when that handling threw an exception.
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Throws(Exception::class)
    private fun callbackImg(data: Intent?) {
        // The cropped bitmap is read from the "data" extra; if it or the page callback is missing,
        // the page gets no answer.
        val photo: Bitmap? = data!!.getParcelableExtra("data")
        if (photo != null && cbChooseImage != null) {
            val result = ImageUtils.convertIconToString(photo)
            // The page receives a PNG data URL built from the base64 text of the bitmap.
            cbChooseImage!!.callback("data:image/png;base64," + result)
        }
    }

    override fun onDestroy() {
        // Undoes the register from onCreate, and stops any location work that the bridge may have
        // started.
        EventBus.getDefault().unregister(this)
        LocationUtil.stopLocation()
        super.onDestroy()
    }

    companion object {

        const val RC_LOCATION_PERM = 307

    }
}
