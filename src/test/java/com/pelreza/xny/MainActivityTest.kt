/*
 * Runs MainActivity under Robolectric and checks first-start routing, bottom-tab switching and
 * reloading, the update dialog with its download and permission request, and the bottom bar's
 * look. The update tests point BDAutoUpdateSDK at a MockWebServer through a system property and
 * wait on background work with idleUntil. tearDown clears the property and stops the server so the
 * next test starts from defaults.
 */
package com.pelreza.xny

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.baidu.autoupdatesdk.BDAutoUpdateSDK
import com.orhanobut.hawk.Hawk
import com.pelreza.xny.utils.BottomViewHelper
import com.pelreza.xny.view.ProgressBarUpdate
import com.pelreza.xny.view.cpa.GuideActivity
import com.pelreza.xny.view.cpa.SplashActivity
import com.pelreza.xny.view.views.X5WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private lateinit var main: MainActivity

    @After
    fun tearDown() {
        // Without this, the server address from one test would still be read by the next
        // MainActivity.
        System.clearProperty(BDAutoUpdateSDK.URL_PROPERTY)
        server.shutdown()
    }

    /**
     * Finds the web view inside the fragment added under this tag; it throws if that tab was never
     * shown.
     */
    private fun tab(main: MainActivity, tag: String) =
            main.supportFragmentManager.findFragmentByTag(tag)!!.view!!.findViewById<X5WebView>(R.id.mX5WebView)

    @Test
    fun firstStartShowsShopTabAndGuideThenSplash() {
        val main = startMain()
        assertEquals(R.id.navigation_shop, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        // The shop tab is selected and loaded at launch, before any navigation.
        assertEquals("https://mall.example/m/index.html", tab(main, "shop").shadow.lastLoadedUrl)
        // With nothing stored under "isFirst", the activity starts the guide; once false is
        // stored, it starts the splash screen instead.
        assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        Hawk.put("isFirst", false)
        assertEquals(SplashActivity::class.java.name, shadowOf(startMain()).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabIsAddedOnceAndReloadsWhenReselected() {
        val main = startMain()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        // Setting selectedItemId behaves like a tap, and idle lets the fragment transaction run.
        navigation.selectedItemId = R.id.navigation_cart
        idle()
        val cart = main.supportFragmentManager.findFragmentByTag("cart")!!
        assertTrue(cart.isVisible)
        // Switching hides the old tab rather than removing it, so both fragments stay in the
        // manager.
        assertFalse(main.supportFragmentManager.findFragmentByTag("shop")!!.isVisible)
        assertEquals("https://mall.example/m/cart.html", tab(main, "cart").shadow.lastLoadedUrl)

        navigation.selectedItemId = R.id.navigation_shop
        idle()
        navigation.selectedItemId = R.id.navigation_cart
        idle()
        // Returning to a tab shows the existing fragment: there is still exactly one "cart" and no
        // reload.
        assertEquals(1, main.supportFragmentManager.fragments.count { it.tag == "cart" })
        assertEquals(0, tab(main, "cart").shadow.reloadInvocations)

        // Selecting the tab that is already shown reloads that tab only.
        navigation.selectedItemId = R.id.navigation_cart
        idle()
        assertEquals(1, tab(main, "cart").shadow.reloadInvocations)
        assertEquals(0, tab(main, "shop").shadow.reloadInvocations)
    }

    private fun updateDialog(): View {
        // appSize 1572864 is 1.5 times 1048576, which the dialog shows as 1.5M, and the "<br>" in
        // the change log becomes a line break. The APK address points at this same server, so a
        // later queued response serves the download.
        server.enqueue(MockResponse().setBody("""{"appVersionCode": 2, "appVersionName": "1.1", "appSize": 1572864,
            "appChangeLog": "修复问题<br>新增功能", "appUrl": "${server.url("/app.apk")}"}"""))
        System.setProperty(BDAutoUpdateSDK.URL_PROPERTY, server.url("/update.json").toString())
        main = startMain()
        // The version check runs off the main thread, so this waits until the dialog has been
        // shown.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // Returns the dialog's root view so tests can find any of its children.
        return ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_title).rootView
    }

    @Test
    fun newerVersionOpensUpdateDialogThatCloses() {
        val dialog = updateDialog()
        assertEquals("是否升级到1.1版本?", dialog.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("新版本大小:1.5M", dialog.findViewById<TextView>(R.id.tv_size).text)
        assertEquals("修复问题\n新增功能", dialog.findViewById<TextView>(R.id.tv_description).text)
        dialog.findViewById<ImageButton>(R.id.ib_close).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun updateDownloadsWithProgressThenOpensInstaller() {
        // FileProvider caches its roots for the whole process, while each test has its own
        // folders. The cache is cleared before the provider address is built.
        forgetFileProviderRoots()
        val dialog = updateDialog()
        val apk = ByteArray(100_000) { it.toByte() }
        // A 100000-byte body takes many 8192-byte chunks, so the progress bar passes through
        // several values.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // With both storage permissions granted, the click starts the download at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        dialog.findViewById<Button>(R.id.btn_update).performClick()

        val bar = dialog.findViewById<ProgressBarUpdate>(R.id.number_progress_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        // During the download, the update button is hidden and the progress bar is shown in its
        // place.
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.btn_update).visibility)
        // The dialog closes only after the last chunk, so waiting for that means the whole file
        // was written.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(100, bar.progress)
        val install = shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.pelreza.xny.fileprovider", install.data!!.authority)
        // The installer's content address ends with the saved file's name, which is used to find
        // the file in the downloads folder and compare its bytes.
        val file = File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install.data!!.lastPathSegment!!)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun updateWithoutStoragePermissionAsksForIt() {
        val dialog = updateDialog()
        dialog.findViewById<Button>(R.id.btn_update).performClick()
        // Without permissions, the click asks for both storage permissions under RC_STORAGE_PERM
        // and leaves the update button showing.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(MainActivity.RC_STORAGE_PERM, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertEquals(View.VISIBLE, dialog.findViewById<Button>(R.id.btn_update).visibility)
    }

    @Test
    fun bottomNavigationShowsLabelsInTheirColoursAndResizesFirstIcon() {
        val main = startMain()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        val menuView = navigation.getChildAt(0) as BottomNavigationMenuView
        // Reads the private shifting flag by reflection; false means every item keeps its label.
        val shifting = menuView.javaClass.getDeclaredField("mShiftingMode").apply { isAccessible = true }
        assertFalse(shifting.getBoolean(menuView))
        val colors = navigation.itemTextColor!!
        // Checked items use colorPrimary, and all other states use black_overlay.
        assertEquals(main.resources.getColor(R.color.colorPrimary), colors.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals(main.resources.getColor(R.color.black_overlay), colors.getColorForState(intArrayOf(), 0))

        val icon = menuView.getChildAt(0).findViewById<View>(R.id.icon)
        val density = main.resources.displayMetrics.density
        // big sets the first icon to 32 by 36 dp and stand puts it back to 24 by 24. The dp values
        // are multiplied by density, so at density 2 big gives 64 by 72 pixels.
        BottomViewHelper.big(main, navigation)
        assertEquals((32 * density).toInt(), icon.layoutParams.width)
        assertEquals((36 * density).toInt(), icon.layoutParams.height)
        BottomViewHelper.stand(main, navigation)
        assertEquals((24 * density).toInt(), icon.layoutParams.width)
        assertEquals((24 * density).toInt(), icon.layoutParams.height)
    }
}
