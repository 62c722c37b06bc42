/*
 * Connects an X5WebView page to native Android actions through named JS bridge handlers. On
 * construction it registers handlers for navigation, tab switching, login and logout, sharing,
 * third-party login, the keyboard, add-to-cart and WeChat pay, and it calls the page's
 * "inPresent". Handlers start or finish the hosting Activity, set results for the caller, post
 * EventBus refresh events or reload the web view. Third-party login goes through ShareSDK, and its
 * completion is passed through mHandler to answer the page. WeChat pay results arrive as a local
 * broadcast caught by PayReceiver, and "back" is registered only when a caller invokes jsBack.
 */
package com.pelreza.xny.jsbridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.KeyboardUtils
import com.gzsll.jsbridge.WVJBWebView.WVJBHandler
import com.gzsll.jsbridge.WVJBWebView.WVJBResponseCallback
import com.orhanobut.logger.Logger
import com.pelreza.xny.R
import com.pelreza.xny.event.RefreshEvent
import com.pelreza.xny.event.RefreshProEvent
import com.pelreza.xny.thirdparty.PayUtils
import com.pelreza.xny.thirdparty.ShareUtils
import com.pelreza.xny.utils.finishL2R
import com.pelreza.xny.utils.finishU2D
import com.pelreza.xny.view.BaseActivity
import com.pelreza.xny.view.WebViewActivity
import com.pelreza.xny.view.views.X5WebView
import com.pelreza.xny.wxapi.WXPayEntryActivity

import org.greenrobot.eventbus.EventBus

/**
 * context must be an Activity, because init casts it and throws ClassCastException otherwise;
 * isFragment is unwrapped with !! inside handlers, so a null value throws only when those handlers
 * run.
 */
class JsMethod(private var context: Context, private var mX5WebView: X5WebView, private  val isFragment: Boolean?) {

    /**
     * Request and result codes for the Activity that consumes results: "push" starts
     * WebViewActivity with 200, and "back" or "loginsuccess" return 300 for a plain refresh or 301
     * with a "urlLoadAgain" extra.
     */
    companion object {
        const val activityRequestCode = 200
        const val activityResultCode = 300
        const val activityResultRefreshCode = 301
    }

    /**
     * Message.what tag that mHandler uses to pick out ShareSDK completions; it is set to 2 in
     * init.
     */
    private val msgAuthorize: Int
    var activity: Activity
    private  var receiver: PayReceiver? = null
    private var localBroadcastManager: LocalBroadcastManager? = null
    private var intentFilter: IntentFilter? = null
    /**
     * Holds the callback from the latest "trustLogin" request so mHandler can answer the page
     * after authorization finishes; a later request replaces it.
     */
    private var mAuthorizeCallBack: WVJBResponseCallback? = null

    /**
     * activity and msgAuthorize are assigned before any handler is registered, since the handlers
     * read them; "addcart" is registered here with a null url.
     */
    init {
        activity = context as Activity
        msgAuthorize = 2
        jsPush()
        jsBackRoot()
        jsAddCart(null)
        jsPresent()
        jsLoginOrLogout()
        jsShare()
        jsAuthorize()
        jsShowKeyboard()
        jsWXPay()
    }

    private fun jsWXPay() {
      mX5WebView.registerHandler("wxpay", object : WVJBHandler {
          override fun request(obj: Any?, callback: WVJBResponseCallback?) {
              try {
                  Logger.d(obj!!.toString())
                  // A receiver is registered before payment starts so the result broadcast is
                  // caught; a null obj throws at the !! and is only logged.
                  initBroadcastReceiver()

                  PayUtils.wxPay(context, obj)

              } catch (e: Exception) {
                  Logger.e(obj?.toString())
                  e.printStackTrace()
              }
          }
      })
    }

    private fun initBroadcastReceiver() {
        // Unregisters the previous receiver first, so repeated pay requests keep one receiver; a
        // non-null receiver means an earlier call already set localBroadcastManager.
        receiver?.let { localBroadcastManager!!.unregisterReceiver(it) }
        receiver = PayReceiver()
        intentFilter = IntentFilter()
        intentFilter!!.addAction(WXPayEntryActivity.PAY_ACTION)
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager!!.registerReceiver(receiver!!, intentFilter!!)
    }

    inner class PayReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // A missing errCode defaults to -100 and matches no branch; 0 reloads the page, -2
            // closes the Activity unless hosted in a fragment, and every other code only
            // unregisters.
            val type = intent!!.getStringExtra("type")
            val errCode = intent.getIntExtra("errCode",-100)
            val errStr = intent.getStringExtra("errStr")
            Logger.d("type=$type,errCode=$errCode,errStr=$errStr")
            when(errCode){
                0->{
                    mX5WebView.reload()
                }
                -2->{
                    if (!isFragment!!)
                    activity.finish()
                }

            }
            // Unregisters after the first result, so each pay request handles at most one
            // broadcast.
            localBroadcastManager!!.unregisterReceiver(this)
        }

    }

    /**
     * Checks in priority order: a "url" returns 301 with that URL, "refreshPreviouspage" equal to
     * "true" returns 300, present "YES" slides down, and anything else slides right; for example
     * {"refreshPreviouspage":"true","url":"/x"} yields 301 because url wins.
     */
    fun jsBack(present: String?) {
        mX5WebView.registerHandler("back", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {

                val refreshPreviousPage = JSONObject.parseObject(obj.toString())
                        ?.getString("refreshPreviouspage")
                val backUrl = JSONObject.parseObject(obj.toString())
                        ?.getString("url")
                if (backUrl != null) {
                    activity.setResult(activityResultRefreshCode,
                            Intent().putExtra("urlLoadAgain", backUrl))
                    finishL2R(activity)
                } else if (refreshPreviousPage != null && refreshPreviousPage == "true") {
                    activity.setResult(activityResultCode)
                    finishL2R(activity)
                } else if (present == "YES") {

                    finishU2D(activity)
                } else {
                    finishL2R(activity)
                }
            }
        })
    }

    private fun jsBackRoot() {
        mX5WebView.registerHandler("switch", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {

                try {
                    Logger.d(obj!!.toString())
                    // Maps page names to the tab indexes jumpMain takes: index 0, appointment 1,
                    // cart 2, member 3; other strings do nothing, and a non-BaseActivity cast
                    // failure is caught.
                    when (obj.toString()) {

                        "member" -> (activity as BaseActivity).jumpMain(3)

                        "appointment" -> (activity as BaseActivity).jumpMain(1)
                        "cart" -> (activity as BaseActivity).jumpMain(2)
                        "index" -> (activity as BaseActivity).jumpMain(0)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    private fun jsShowKeyboard() {
        mX5WebView.registerHandler("showkeyboard", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {
                KeyboardUtils.showSoftInput(activity)

            }

        })
    }

    private fun jsAuthorize() {
        // This try covers only registration; exceptions thrown later inside request are not caught
        // here.
        try {
            mX5WebView.registerHandler("trustLogin", object : WVJBHandler {
                override fun request(obj: Any?, callback: WVJBResponseCallback?) {
                    mAuthorizeCallBack = callback
                    val options = JSONObject.parseObject(obj.toString())
                    val callbackNow = options.getString("callback")
                    var backUrl = if (callbackNow != "https://shop-test.example")
                        "https://shop-test.example" + callbackNow
                    else callbackNow
                    backUrl = backUrl!!
                            .replace("/index.php", "")
                    // Continues only when the host matches the base host ignoring case; otherwise
                    // it logs and returns without answering the page.
                    if (!Uri.parse(backUrl).host.equals(
                                    Uri.parse("https://shop-test.example").host, ignoreCase = true)) {
                        Logger.e(backUrl)
                        return
                    }

                    authorizeChannel(options.getString("channel"), backUrl)

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun authorizeChannel(channel: String?, backUrl: String?) {
        // "sina" and "weibo" both use SinaWeibo; an unknown or null channel does nothing, leaving
        // the page callback unanswered.
        when (channel) {
            "qq" -> {
                authorize(QQ.NAME, backUrl)
            }
            "sina" -> {
                authorize(SinaWeibo.NAME, backUrl)
            }
            "wechat" -> {
                authorize(Wechat.NAME, backUrl)
            }
            "weibo" -> {
                authorize(SinaWeibo.NAME, backUrl)
            }
        }
    }

    private fun authorize(name: String, backUrl: String?) {
        val plat = ShareSDK.getPlatform(name)
        plat.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                val message = Message()
                message.what = msgAuthorize
                // Builds the result URL, for example ".../user/login?access_token=T&openid=U", and
                // sends it to mHandler instead of acting here.
                message.obj = "$backUrl?access_token=${platform!!.db.token}&openid=${platform.db.userId}"
                mHandler.sendMessage(message)
            }
            override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                // Errors are only logged and cancellation is ignored, so the page gets no reply in
                // either case.
                Logger.e(throwable!!.message)
            }

            override fun onCancel(platform: Platform?, i: Int) {
            }

        }
        plat.authorize()
        plat.removeAccount(true)// 移除授权状态和本地缓存，下次授权会重新授权
    }

    // Hands the authorization result back to the page on the main thread
    @SuppressLint("HandlerLeak")
    internal val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Order: answer the page callback with the URL, load it, finish the Activity, then
            // refresh all tabs.
            if (msg.what == msgAuthorize) {
                mAuthorizeCallBack!!.callback(msg.obj)
                mX5WebView.loadUrl(msg.obj.toString())
                finishL2R(activity)
                refreshTab()
            } else {
                super.handleMessage(msg)
            }
        }
    }

    private fun jsShare() {
        mX5WebView.registerHandler("share", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {

                try {
                    Logger.d(obj!!.toString())

                    // Missing keys reach showShare as null; parse failures and null input are
                    // logged.
                    val json = JSONObject.parseObject(obj.toString())
                    ShareUtils.showShare(activity,
                            json.getString("title"),
                            json.getString("desc"),
                            json.getString("icon"),
                            json.getString("url"))

                } catch (e: Exception) {
                    Logger.e(e.message)
                    e.printStackTrace()
                }

            }

        })
    }

    private fun jsLoginOrLogout() {
        try {
            mX5WebView.registerHandler("loginsuccess", object : WVJBHandler {
                override fun request(obj: Any?, callback: WVJBResponseCallback?) {

                    // Inside a fragment only the tabs refresh; inside an Activity it returns 300
                    // and slides down.
                    if (!isFragment!!) {
                        activity.setResult(activityResultCode)
                        finishU2D(activity)
                    }
                    refreshTab()

                }

            })
            mX5WebView.registerHandler("logoutsuccess", object : WVJBHandler {
                override fun request(obj: Any?, callback: WVJBResponseCallback?) {
                    (activity as BaseActivity).jumpMain(3)
                    refreshTab()

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshTab() {

        // Posts one RefreshEvent for each tab index 0 to 3, the same indexes jumpMain takes.
        EventBus.getDefault().post(RefreshEvent(0))
        EventBus.getDefault().post(RefreshEvent(1))
        EventBus.getDefault().post(RefreshEvent(2))
        EventBus.getDefault().post(RefreshEvent(3))
    }

    fun jsAddCart(url: String?) {
        mX5WebView.registerHandler("addcart", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {
                // Posts the url captured when the handler was registered, which is null for the
                // registration done in init.
                EventBus.getDefault().post(RefreshProEvent(url))
            }
        })
    }

    private fun jsPresent() {
        // Tells the page at construction time, with no data; "disPresent" is accepted and ignored.
        mX5WebView.callHandler("inPresent", null)
        mX5WebView.registerHandler("disPresent", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {

            }
        })
    }

    private fun jsPush() {
        mX5WebView.registerHandler("push", object : WVJBHandler {
            override fun request(obj: Any?, callback: WVJBResponseCallback?) {
                try {
                    Logger.d(obj!!.toString())
                    // "present" picks only the animation: "YES" enters from below, anything else
                    // enters from the right; the whole JSON goes to WebViewActivity as "data", and
                    // non-JSON input throws before the start and is caught.
                    val present = JSONObject.parseObject(obj.toString()).getString("present")

                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("data", obj.toString())
                    activity.startActivityForResult(intent, activityRequestCode)

                    if (present == "YES") {
                        activity.overridePendingTransition(
                                R.anim.activity_enter_from_down,
                                R.anim.activity_exit_to_up)

                    } else {
                        activity.overridePendingTransition(
                                R.anim.activity_enter_from_right,
                                R.anim.activity_exit_to_left)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
