package com.pelreza.xny

import android.app.Activity
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.widget.TextView
import com.pelreza.xny.view.views.X5WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as a launcher does, under Robolectric, starts what it asks the system to start,
 * lets the main looper run about four seconds and prints what the screen holds.
 * Not part of the test run: mvn test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val main = startMain()
        val activities = arrayListOf<Activity>(main)
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            for (started in activities.toList()) {
                val intent = shadowOf(started).nextStartedActivity ?: continue
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activities += Robolectric.buildActivity(type, intent).setup().get()
            }
        }
        println("activity on top: " + activities.last { !it.isFinishing }.javaClass.simpleName)
        activities.filter { it.isFinishing }.forEach { println("closed: " + it.javaClass.simpleName) }
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        println("tab shown: " + navigation.menu.findItem(navigation.selectedItemId).title)
        for (fragment in main.supportFragmentManager.fragments) {
            val web = fragment.view?.findViewById<X5WebView>(R.id.mX5WebView) ?: continue
            println("web view of ${fragment.tag}: " + web.shadow.lastLoadedUrl)
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: " + it.findViewById<TextView>(R.id.tv_title)?.text)
        }
    }
}
