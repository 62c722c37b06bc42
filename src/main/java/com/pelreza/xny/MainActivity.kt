/*
 * Hosts four web page fragments behind a bottom navigation bar and offers an in-app update.
 * onCreate creates the fragments and adds only the shop one. It then opens the splash or guide
 * screen, wires the navigation listeners, shows shop and asks the auto-update SDK to check.
 * Tapping a new tab shows its fragment and hides the other three; tapping the current tab posts a
 * RefreshEvent with that tab's index. The update callback builds the dialog and fills dialogUp and
 * view; the update button sets appUrl, and updateTask checks storage permissions before update()
 * downloads.
 */
package com.pelreza.xny

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.baidu.autoupdatesdk.AppUpdateInfo
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall
import com.baidu.autoupdatesdk.BDAutoUpdateSDK
import com.baidu.autoupdatesdk.CPCheckUpdateCallback
import com.baidu.autoupdatesdk.UICheckUpdateCallback
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.pelreza.xny.event.RefreshEvent
import com.pelreza.xny.fragments.AppointmentFragment
import com.pelreza.xny.fragments.CartFragment
import com.pelreza.xny.fragments.MineFragment
import com.pelreza.xny.fragments.ShopFragment
import com.pelreza.xny.utils.BottomViewHelper
import com.pelreza.xny.utils.DownloadUtils
import com.pelreza.xny.utils.bytes2kb
import com.pelreza.xny.view.BaseActivity
import com.pelreza.xny.view.ProgressBarUpdate
import com.pelreza.xny.view.cpa.GuideActivity
import com.pelreza.xny.view.cpa.SplashActivity
import org.greenrobot.eventbus.EventBus
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * These stay null until initFragment runs; both navigation listeners dereference them with !!,
     * so no tab can be selected before then.
     */
    private var mShopFragment: ShopFragment? = null
    private var mAppointmentFragment: AppointmentFragment? = null
    private var mCartFragment: CartFragment? = null
    private var mMineFragment: MineFragment? = null

    // 处理升级的事件
    internal lateinit var dialogUp: Dialog
    /**
     * Set only when the dialog's update button is tapped; update() reads it, including when it is
     * re-run after permissions are granted.
     */
    internal lateinit var appUrl: String
    /**
     * Content view of the update dialog; update() finds the progress bar and update button inside
     * it, so it must be inflated by the callback first.
     */
    private lateinit var view: View

    /**
     * One instance is passed to cpUpdateCheck in onCreate; it implements both update callback
     * interfaces.
     */
    inner class MyUICheckUpdateCallback : UICheckUpdateCallback, CPCheckUpdateCallback {

        @SuppressLint("SetTextI18n")
        override fun onCheckUpdateCallback(appUpdateInfo: AppUpdateInfo?, appUpdateInfoForInstall: AppUpdateInfoForInstall?) {
            // A null info means there is nothing to offer, so no dialog is built.
            if (appUpdateInfo == null) {
                return
            }
            try {
                dialogUp = Dialog(this@MainActivity, R.style.UpdateDialog)
                view = layoutInflater.inflate(R.layout.dialog_update, null)
                dialogUp.setContentView(view)
                val window = dialogUp.window!!
                val params = window.attributes
                // The dialog takes 70% of the screen width, e.g. a 1080 px wide screen gives 756
                // px.
                params.width = (ScreenUtils.getScreenWidth() * 0.7f).toInt()
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.gravity = Gravity.CENTER
                window.attributes = params
                dialogUp.show()
                val updateTo = "是否升级到" + appUpdateInfo.appVersionName + "版本?"
                view.findViewById<TextView>(R.id.tv_title).text = updateTo
                view.findViewById<TextView>(R.id.tv_size).text = "新版本大小:" + bytes2kb(appUpdateInfo.appSize)
                var description = appUpdateInfo.appChangeLog
                // The change log arrives with <br> separators, which a TextView would show
                // literally, so they become newlines.
                description = description.replace("<br>", "\n")
                view.findViewById<TextView>(R.id.tv_description).text = description
                view.findViewById<ImageButton>(R.id.ib_close).setOnClickListener {
                    dialogUp.dismiss()
                }
                view.findViewById<Button>(R.id.btn_update).setOnClickListener {
                    // The URL is stored before updateTask because the download may wait for a
                    // permission grant and then run with no access to appUpdateInfo.
                    appUrl = appUpdateInfo.appUrl
                    updateTask()
                }
            } catch (e: Exception) {
                // Any failure while building the dialog is only printed, and the user sees no
                // prompt.
                e.printStackTrace()
            }

        }

        /**
         * Only logs; nothing is shown to the user.
         */
        override fun onNoUpdateFound() {
            Logger.d("MyUICheckUpdateCallback=下载")
        }

        override fun onCheckComplete() {
            Logger.d("MyUICheckUpdateCallback无版本更新")
        }
    }

    /**
     * Each tap builds one transaction that adds the chosen fragment on its first visit, shows it
     * and hides the other three. commitAllowingStateLoss lets the commit go through after state is
     * saved. Returning true selects the item; an unknown id returns false and the selection stays.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val transaction = supportFragmentManager.beginTransaction()
        when (item.itemId) {
            R.id.navigation_appointment -> {
                // Adding a fragment that is already added throws, so each fragment is added only
                // once and later visits just show it.
                if (!mAppointmentFragment!!.isAdded) {
                    transaction.add(R.id.fl_container, mAppointmentFragment, "appointment")
                }
                transaction.show(mAppointmentFragment).hide(mShopFragment).hide(mCartFragment).hide(mMineFragment).commitAllowingStateLoss()

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_cart -> {

                if (!mCartFragment!!.isAdded) {
                    transaction.add(R.id.fl_container, mCartFragment, "cart")
                }
                transaction.show(mCartFragment).hide(mShopFragment).hide(mAppointmentFragment).hide(mMineFragment).commitAllowingStateLoss()

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_mine -> {
                if (!mMineFragment!!.isAdded) {
                    transaction.add(R.id.fl_container, mMineFragment, "mine")
                }
                transaction.show(mMineFragment).hide(mShopFragment).hide(mAppointmentFragment).hide(mCartFragment).commitAllowingStateLoss()

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_shop -> {
                // Shop is always added by initFragment, so this branch needs no add check.
                transaction.show(mShopFragment).hide(mAppointmentFragment).hide(mCartFragment).hide(mMineFragment).commitAllowingStateLoss()

                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
    /**
     * Reselecting posts RefreshEvent with the tab index: 0 shop, 1 appointment, 2 cart, 3 mine.
     * This is the same numbering setCheck takes.
     */
    private val mOnNavigationItemReselectedListener = BottomNavigationView.OnNavigationItemReselectedListener { item ->
        when (item.itemId) {
            R.id.navigation_appointment -> {
                EventBus.getDefault().post(RefreshEvent(1))
            }
            R.id.navigation_cart -> {
                EventBus.getDefault().post(RefreshEvent(2))
            }
            R.id.navigation_mine -> {
                EventBus.getDefault().post(RefreshEvent(3))
            }
            R.id.navigation_shop -> {
                EventBus.getDefault().post(RefreshEvent(0))
            }
        }
    }

    /**
     * Hiding the update button while the progress bar shows keeps the download from being started
     * twice. The file name uses the current millisecond count, so each download gets a new name.
     */
    private fun update() {
        try {
            view.findViewById<ProgressBarUpdate>(R.id.number_progress_bar).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.btn_update).visibility = View.GONE
            val downloadUtils = DownloadUtils(applicationContext)
            val now = TimeUtils.getNowMills()
            Logger.d(now)
            downloadUtils.downloadAPK(this@MainActivity, appUrl, "XNY${now}.apk", true, dialogUp)
            // The listener scales the reported value by 100 for the bar, e.g. 0.42 becomes 42.
            downloadUtils.setOnProgressListener { fl_progress ->
                view.findViewById<ProgressBarUpdate>(R.id.number_progress_bar).progress = (fl_progress * 100).toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * When request code 302 is granted, EasyPermissions calls this method again, so the download
     * starts without a second tap.
     */
    @AfterPermissionGranted(RC_STORAGE_PERM)
    internal fun updateTask() {
        if (EasyPermissions.hasPermissions(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            update()
        } else {
            //没有权限，申请权限。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                EasyPermissions.requestPermissions(this@MainActivity, getString(R.string.permission_storage), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 设置选中当前操作的fragment的页面
     */
    fun setCheck(flag: Int) {
        // Setting selectedItemId fires the selected listener, so this switches tabs exactly like a
        // tap; flags outside 0 to 3 are ignored.
        when (flag) {
            0 -> try {
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_shop
            } catch (e: Exception) {
                e.printStackTrace()
            }
            1 -> try {
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_appointment
            } catch (e: Exception) {
                e.printStackTrace()
            }
            2 -> try {
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_cart
            } catch (e: Exception) {
                e.printStackTrace()
            }
            3 -> try {
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_mine
            } catch (e: Exception) {
                e.printStackTrace()
            }
            else -> {
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before the listener call below, which dereferences the fragments.
        initFragment()
        initAppData()
        if (findViewById<BottomNavigationView>(R.id.navigation) != null) {
            BottomViewHelper.disableShiftMode(this, findViewById<BottomNavigationView>(R.id.navigation))
            findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemReselectedListener(mOnNavigationItemReselectedListener)
            // Attaching a listener does not fire it, so it is called directly to show the shop tab
            // on start.
            mOnNavigationItemSelectedListener.onNavigationItemSelected(findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_shop))
        }
        BDAutoUpdateSDK.cpUpdateCheck(this, MyUICheckUpdateCallback(), false)
    }

    private fun initAppData() {
        // The flag defaults to true when it was never stored, so the guide screen opens until
        // something saves false; after that the splash screen opens. Either one starts on top of
        // this activity.
        if (!Hawk.get("isFirst", true)) {
            startActivity(Intent(this, SplashActivity::class.java))
        } else {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    private fun initFragment() {
        mShopFragment = ShopFragment.newInstance("https://mall.example/m/index.html")
        mAppointmentFragment = AppointmentFragment.newInstance("https://mall.example/m/resthome-reservations.html")
        mCartFragment = CartFragment.newInstance("https://mall.example/m/cart.html")
        mMineFragment = MineFragment.newInstance("https://mall.example/m/my.html")
        // Only shop is added at start; the other three are added the first time their tab is
        // selected.
        supportFragmentManager.beginTransaction().add(R.id.fl_container, mShopFragment, "shop").commitAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // Hands the result to EasyPermissions, which calls the callbacks below and the method
            // annotated with the matching request code.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Left empty; a denial just leaves the dialog showing the progress bar without a download.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

    }

    /**
     * Left empty because the grant is handled through the annotation on updateTask.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    companion object {
        /**
         * Shared by the permission request and the annotation, which must match for the re-run to
         * happen.
         */
        const val RC_STORAGE_PERM = 302
    }
}
