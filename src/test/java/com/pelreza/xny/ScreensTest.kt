/*
 * Covers the guide, splash and offline web view screens, plus small helpers for URL checking, size
 * text, toasts and the app market link. Each test builds its screen with Robolectric and drives it
 * directly. The splash test also swaps RxJava's schedulers for a test clock and resets them in
 * finally, so later tests run on the normal schedulers.
 */
package com.pelreza.xny

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.orhanobut.hawk.Hawk
import com.pelreza.xny.network.APIService
import com.pelreza.xny.network.RetrofitClient
import com.pelreza.xny.utils.bytes2kb
import com.pelreza.xny.utils.checkUrl
import com.pelreza.xny.utils.goToAppMarket
import com.pelreza.xny.utils.showToasts
import com.pelreza.xny.view.cpa.GuideActivity
import com.pelreza.xny.view.cpa.SplashActivity
import com.pelreza.xny.view.views.X5WebView
import com.tencent.smtt.sdk.WebSettings
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Read on each use, so it always gives the application of the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun guideIndicatorFollowsPagesAndEnterOnLastPageEndsFirstStart() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.view_pager)
        val enter = guide.findViewById<View>(R.id.btn_enter)
        // The guide has four pages. The enter button shows only on the last one, index 3, and
        // hides again when the pager moves back.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        assertTrue((guide.findViewById<RadioGroup>(R.id.radioGroup).getChildAt(3) as RadioButton).isChecked)
        assertEquals(View.VISIBLE, enter.visibility)
        pager.currentItem = 2
        assertEquals(View.GONE, enter.visibility)
        pager.currentItem = 3
        enter.performClick()
        // Entering from the last page stores false under "isFirst", which MainActivity reads to
        // start the splash screen next time.
        assertFalse(Hawk.get("isFirst", true))
        assertTrue(guide.isFinishing)
    }

    @Test
    fun backOnGuideLeavesTheApp() {
        val main = startMain()
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // Leaving the app ends in System.exit, which would stop the test JVM, so this security
        // manager turns the exit into a SecurityException. checkPermission allows everything else,
        // including putting the old manager back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            guide.onBackPressed()
            fail("the app did not exit")
        } catch (e: SecurityException) {
        } finally {
            // Cleared in finally so a failed assert cannot leave exits blocked for later tests.
            System.setSecurityManager(null)
        }
        assertTrue(guide.isFinishing)
        // Back on the guide finishes both the guide and the main activity before exiting.
        assertTrue(main.isFinishing)
    }

    @Test
    fun splashShowsPictureAndClosesAfterThreeSecondsAlsoOnError() {
        val server = MockWebServer()
        val client = RetrofitClient.getInstance(server.url("/").toString())
        try {
            // create with a null service class throws this message rather than returning null.
            client.create<APIService>(null)
            fail()
        } catch (e: RuntimeException) {
            assertEquals("Api service is null!", e.message)
        }
        val clock = TestScheduler()
        // Computation work runs on a clock that moves only when advanced, and IO work runs at once
        // on the calling thread. The requests therefore happen during setup, and the timer is
        // exact.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            // There are three queued answers: a config naming a picture, a 404 for that picture,
            // then a config with no picture. The first pass uses the first two answers and the
            // second pass uses the third.
            server.enqueue(MockResponse().setBody("""{"data":{"Android_StartPicture2x":{"default":"${server.url("/start.png")}"}}}"""))
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setBody("""{"data":{}}"""))
            for (picture in listOf(true, false)) {
                val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
                idle()
                assertEquals("/openapi/hybirdappsetting/android", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
                if (picture) assertEquals("/start.png", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
                // At 2900 ms the splash is still open and at 3000 ms it finishes. This holds both
                // when the picture failed to load and when there was none.
                clock.advanceTimeBy(2900, TimeUnit.MILLISECONDS)
                assertFalse(splash.isFinishing)
                clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
                assertTrue(splash.isFinishing)
            }
        } finally {
            RxJavaPlugins.reset()
            server.shutdown()
        }
    }

    @Test
    fun offlineWebViewUsesItsCacheAndSaysSo() {
        // With no active network, the web view reads from its cache first and shows the net_error
        // toast.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val web = X5WebView(context)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        assertEquals(context.getString(R.string.net_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkUrlAddsTheHostOnlyToPaths() {
        // Paths get the shop host in front; full addresses are kept as they are.
        assertEquals("https://shop.example/m/a.html", checkUrl("/m/a.html"))
        assertEquals("https://other.example/a", checkUrl("https://other.example/a"))
    }

    @Test
    fun bytes2kbShowsMegabytesOnlyAboveOne() {
        // Exactly 1048576 bytes still shows as kilobytes. One byte more shows as 1.01M, and one
        // byte shows as 0.01K, so values round up at two places.
        assertEquals("1024.0K", bytes2kb(1048576))
        assertEquals("1.01M", bytes2kb(1048577))
        assertEquals("0.01K", bytes2kb(1))
    }

    @Test
    fun showToastsShowsCentredText() {
        val toast = context.showToasts("已加入购物车")
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, toast.gravity)
    }

    @Test
    fun goToAppMarketOpensTheMarketOrSaysThereIsNone() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With checkActivities on, starting an intent that no activity handles fails, so the first
        // call shows the market toast instead of opening anything.
        app.checkActivities(true)
        goToAppMarket(context)
        assertEquals(context.getString(R.string.market), ShadowToast.getTextOfLatestToast())

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelreza.xny"))
        shadowOf(context.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "market"; name = "Market" }
        })
        goToAppMarket(context)
        assertEquals(market.data, app.nextStartedActivity.data)
    }
}
