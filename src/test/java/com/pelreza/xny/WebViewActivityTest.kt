/*
 * Drives the JavaScript bridge of MainActivity's tab and of pushed WebViewActivity pages. Each
 * test sends a handler message with page(), as the page's script would, then checks what the
 * native side did: started activities, reloads, results, toasts, permission requests, or the
 * answer evaluated back into the page. Relative addresses are expected to end up on the shop host.
 */
package com.pelreza.xny

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.inputmethod.InputMethodManager
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformDb
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.afollestad.materialdialogs.MaterialDialog
import com.pelreza.xny.jsbridge.JsMethod
import com.pelreza.xny.view.WebViewActivity
import com.pelreza.xny.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /**
     * Pushes a WebViewActivity for the given address, which is relative to the shop host by
     * default.
     */
    private fun page(url: String = "/m/a.html") = pushed(json("url" to url))

    private fun Activity.grant(vararg permissions: String) = shadowOf(application).grantPermissions(*permissions)

    /**
     * The bridge answers by evaluating script in the web view, so the last evaluated script holds
     * the response to the latest callback.
     */
    private val WebViewActivity.answer get() = web.shadow.lastEvaluatedJavascript

    @Test
    fun pushOpensPageOnCheckedUrlSlidingByPresent() {
        val main = startMain()
        // "present" set to YES opens the page from below, and without it the page slides in from
        // the right. Either way, the page is started for a result with
        // JsMethod.activityRequestCode.
        main.web.page("push", json("url" to "/m/goods.html", "present" to "YES"))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(JsMethod.activityRequestCode, started.requestCode)
        assertEquals(R.anim.activity_enter_from_down, shadowOf(main).pendingTransitionEnterAnimationResourceId)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
        // The relative url is checked and turned into a full address on the shop host before
        // loading.
        assertEquals("https://shop.example/m/goods.html", page.web.shadow.lastLoadedUrl)

        main.web.page("push", json("url" to "https://mall.example/m/b.html"))
        assertEquals(R.anim.activity_enter_from_right, shadowOf(main).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun backLoadsUrlInPageBelowOrReloadsItOrCloses() {
        val below = page()
        // Each pair is a back message and what the page below must then do: a url makes it load
        // that address, and refreshPreviouspage makes it reload.
        val outcomes = listOf(
                json("url" to "/m/c.html") to { assertEquals("https://shop.example/m/c.html", below.web.shadow.lastLoadedUrl) },
                json("refreshPreviouspage" to "true") to { assertEquals(1, below.web.shadow.reloadInvocations) })
        for ((back, check) in outcomes) {
            below.web.page("push", json("url" to "/m/b.html"))
            val request = shadowOf(below).nextStartedActivityForResult.intent
            val page = Robolectric.buildActivity(WebViewActivity::class.java, request).setup().get()
            page.web.page("back", back)
            assertTrue(page.isFinishing)
            // Robolectric does not deliver the result itself, so the finished page's result code
            // and intent are handed to the page below by hand.
            shadowOf(below).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
            check()
        }
        // A presented page leaves downwards, so closing it sets the from-up animation.
        val presented = pushed(json("url" to "/m/d.html", "present" to "YES"))
        presented.web.page("back")
        assertTrue(presented.isFinishing)
        assertEquals(R.anim.activity_enter_from_up, shadowOf(presented).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun backKeyFirstOnlyClosesTheShownShade() {
        val page = page()
        // While a shade is shown, back sends "closeshade" to the page and keeps it open; the next
        // back closes the page.
        page.web.page("showshade")
        page.onBackPressed()
        assertFalse(page.isFinishing)
        assertTrue(page.answer.contains("closeshade"))
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun switchClosesPushedPagesAndShowsTheTab() {
        val main = startMain()
        val page = page()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        // Each name selects its tab in MainActivity; member maps to mine and index maps to shop.
        for ((name, item) in listOf("member" to R.id.navigation_mine, "appointment" to R.id.navigation_appointment,
                "cart" to R.id.navigation_cart, "index" to R.id.navigation_shop)) {
            page.web.page("switch", name)
            assertEquals(name, item, navigation.selectedItemId)
        }
        // Switching also closes the pushed page that sent the message.
        assertTrue(page.isFinishing)
    }

    @Test
    fun loginClosesPageAndReloadsTabsLogoutShowsMine() {
        val main = startMain()
        val page = page("/m/login.html")
        // loginsuccess closes the login page with JsMethod.activityResultCode and reloads the main
        // tab once. logoutsuccess then selects the mine tab and reloads again, making two reloads.
        page.web.page("loginsuccess")
        assertTrue(page.isFinishing)
        assertEquals(JsMethod.activityResultCode, shadowOf(page).resultCode)
        assertEquals(1, main.web.shadow.reloadInvocations)

        main.web.page("logoutsuccess")
        assertEquals(R.id.navigation_mine, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals(2, main.web.shadow.reloadInvocations)
    }

    @Test
    fun addCartReloadsTheOtherOpenPages() {
        val first = page("/m/a.html")
        val second = page("/m/b.html")
        // addcart reloads the other open page, here the first, but not the page that sent it.
        second.web.page("addcart")
        assertEquals(1, first.web.shadow.reloadInvocations)
        assertEquals(0, second.web.shadow.reloadInvocations)
    }

    @Test
    fun shareHandsFixedTextImageAndLinkToTheShareSheet() {
        val page = page()
        page.web.page("share", json("title" to "好物", "desc" to "", "icon" to "img/a.png", "url" to "/m/goods.html"))
        // The share sheet is a chooser wrapping the send intent. The text is the title, a line
        // break and the full link; the empty desc adds nothing, and the icon path is made absolute
        // too.
        val send = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("好物\nhttps://shop.example/m/goods.html", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://shop.example/img/a.png", send.getStringExtra("imageUrl"))
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trustLoginHandsTokenUrlToThePageThenClosesIt() {
        val main = startMain()
        val page = page("/m/login.html")
        // The third argument is the callback id, so the bridge answers "login" when sign-in ends.
        page.web.page("trustLogin", json("channel" to "wechat", "callback" to "/index.php/oauth/back"), "login")
        val signedIn = object : Platform(Wechat.NAME) {
            override fun getDb() = object : PlatformDb() {
                override fun getToken() = "tok"
                override fun getUserId() = "uid"
            }
        }
        // Plays a finished WeChat authorisation with token "tok" and user id "uid" through the
        // listener that trustLogin set on the platform.
        ShareSDK.getPlatform(Wechat.NAME).platformActionListener.onComplete(signedIn, Platform.ACTION_AUTHORIZING, HashMap())
        idle()
        // The callback path loses its "/index.php" prefix, moves to the shop-test host, and gets
        // access_token and openid added.
        val url = "https://shop-test.example/oauth/back?access_token=tok&openid=uid"
        assertEquals(url, page.web.shadow.lastLoadedUrl)
        // The answer's JSON writes each "/" as "\/", so the address is compared in that form.
        assertTrue(page.answer.contains(url.replace("/", "\\/")))
        assertTrue(page.isFinishing)
        assertEquals(1, main.web.shadow.reloadInvocations)
    }

    @Test
    fun trustLoginRefusesACallbackOnAnotherHost() {
        // The listener is cleared first so the test can tell whether trustLogin set one.
        ShareSDK.getPlatform(QQ.NAME).platformActionListener = null
        page().web.page("trustLogin", json("channel" to "qq", "callback" to "@evil.example/back"))
        assertNull(ShareSDK.getPlatform(QQ.NAME).platformActionListener)
    }

    @Test
    fun wxPayResultReloadsOrClosesThePage() {
        val page = page("/m/order.html")
        val order = json("appid" to "wx1", "partnerid" to "p", "prepayid" to "pp", "package" to "Sign=WXPay",
                "noncestr" to "n", "timestamp" to "1", "sign" to "s")
        // errCode 0 is success and reloads the page, while -2 is a user cancel and closes it. The
        // entry activity finishes after each result.
        for (code in listOf(0, -2)) {
            page.web.page("wxpay", order)
            val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            entry.onResp(PayResp().apply { errCode = code })
            idle()
            assertTrue(entry.isFinishing)
        }
        // The first round gives one reload and the second round closes the page.
        assertEquals(1, page.web.shadow.reloadInvocations)
        assertTrue(page.isFinishing)
    }

    @Test
    fun alipayUrlGoesToPayTaskAndUnpaidClosesThePage() {
        val page = page("/m/order.html")
        // An address on mclient.alipay.com is taken over, so shouldOverrideUrlLoading returns
        // true. Payment runs off the main thread, and an unpaid result finishes the page.
        assertTrue(page.web.webViewClient.shouldOverrideUrlLoading(page.web, "https://mclient.alipay.com/h5pay?order=42"))
        idleUntil { page.isFinishing }
        assertTrue(page.isFinishing)

        val other = page("/m/order.html")
        // Other hosts are not taken over and load in the web view as usual.
        other.web.webViewClient.shouldOverrideUrlLoading(other.web, "https://alipay.example/pay")
        assertEquals("https://alipay.example/pay", other.web.shadow.lastLoadedUrl)
        assertFalse(other.isFinishing)
    }

    @Test
    fun chooseImageSendsCroppedPhotoToThePageAsPngDataUrl() {
        // The FileProvider cache is cleared because the photo address is built in this test's
        // folders.
        forgetFileProviderRoots()
        val page = page()
        page.grant(Manifest.permission.CAMERA)
        page.web.page("chooseImage", null, "image")
        val list = ShadowDialog.getLatestDialog() as MaterialDialog
        // Item 0 of the chooser list is the camera.
        list.onItemSelected(list, View(page), 0, "拍照", false)
        val camera = shadowOf(page).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A successful camera result leads straight to the crop request, code 103.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(page).nextStartedActivityForResult
        assertEquals(103, crop.requestCode)
        val photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // The crop returns its bitmap in "data", as crop asks for with return-data.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // The answer carries the image under responseData as a PNG data URL, Base64 encoded with
        // no line breaks.
        assertTrue(page.answer, page.answer.contains("\"responseData\":\"data:image\\/png;base64,iVBOR"))
    }

    @Test
    fun getLocationAsksPermissionThenSendsTheFixToThePage() {
        val page = page()
        // This last known GPS fix is what the page should receive once location permission is
        // granted.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5 }
        shadowOf(page.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        page.web.page("getlocation", null, "where")
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(WebViewActivity.RC_LOCATION_PERM, request.requestCode)
        page.grant(*request.requestedPermissions)
        // IntArray(2) holds two zeros, which is PERMISSION_GRANTED for both permissions.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        idle()
        assertTrue(page.answer, page.answer.contains("\"latitude\":31.25"))
        assertTrue(page.answer.contains("\"longitude\":121.5"))
    }

    @Test
    fun callPhoneAsksPermissionsThenDials() {
        val main = startMain()
        main.web.page("callphone", json("phone" to "10086"))
        val request = shadowOf(main).lastRequestedPermission
        // Dialling asks for both phone permissions before starting the dial intent.
        assertEquals(listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086"))
        // The dial intent must resolve to an activity, or nothing is started.
        shadowOf(main.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" }
        })
        main.grant(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        assertEquals(dial.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun hideBackAnswersTrueAndShowKeyboardShowsIt() {
        val main = startMain()
        main.web.page("hideback", null, "hb")
        // hideback answers true to its callback id.
        assertTrue(main.web.shadow.lastEvaluatedJavascript.contains("\"responseData\":true"))
        main.web.page("showkeyboard")
        assertTrue(shadowOf(main.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun spinnerShowsWhileLoadingAndSslErrorCancels() {
        val main = startMain()
        val spinner = main.findViewById<View>(R.id.progressbar)
        main.web.webViewClient.onPageStarted(main.web, "https://mall.example/m/index.html", null)
        assertEquals(View.VISIBLE, spinner.visibility)
        main.web.webViewClient.onPageFinished(main.web, "https://mall.example/m/index.html")
        assertEquals(View.GONE, spinner.visibility)

        val page = page()
        val pageSpinner = page.findViewById<View>(R.id.progressbar)
        page.web.webViewClient.onPageStarted(page.web, "https://shop.example/m/a.html", null)
        // On a pushed page, the spinner stays up through 80 percent and hides above it.
        page.web.webChromeClient.onProgressChanged(page.web, 80)
        assertEquals(View.VISIBLE, pageSpinner.visibility)
        page.web.webChromeClient.onProgressChanged(page.web, 81)
        assertEquals(View.GONE, pageSpinner.visibility)

        var cancelled = false
        // An SSL error cancels the load instead of proceeding.
        page.web.webViewClient.onReceivedSslError(page.web, object : SslErrorHandler {
            override fun proceed() {}
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }
}
