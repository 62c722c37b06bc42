package com.pelreza.xny

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import com.orhanobut.hawk.Hawk
import com.pelreza.xny.view.cpa.GuideActivity
import com.pelreza.xny.view.cpa.SplashActivity
import com.pelreza.xny.view.views.X5WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartShowsShopTabAndGuideThenSplash() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(main.mainLooper).idle()

        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(R.id.navigation_shop, navigation.selectedItemId)
        val shop = main.supportFragmentManager.findFragmentByTag("shop")
        val web = shop.view!!.findViewById<X5WebView>(R.id.mX5WebView)
        assertEquals("http://mall.example/m/index.html", shadowOf(web.view as android.webkit.WebView).lastLoadedUrl)
        assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        Hawk.put("isFirst", false)
        val again = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(SplashActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
