/*
 * Hosts one bottom-navigation tab as a web page. A subclass fixes the tab's index, withUrl stores
 * the page address in the arguments, and onViewCreated loads that address once the view exists.
 * While the view lives, the fragment is subscribed to EventBus, so a RefreshEvent carrying its
 * index reloads its web view and events for other indexes are ignored.
 */
package com.pelreza.xny.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelreza.xny.R
import com.pelreza.xny.event.RefreshEvent
import com.pelreza.xny.view.views.X5WebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 底部导航的页面：在网页中显示 url，收到自己序号的 RefreshEvent 时重新加载
 */
open class TabFragment(private val index: Int) : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<X5WebView>(R.id.mX5WebView)
        initWebView(webView)
        // arguments!! throws if the fragment was built without withUrl, so tabs must be created
        // through newInstance.
        webView.loadUrl(arguments!!.getString("url"))
        // Registering after the view exists and unregistering in onDestroyView means
        // onRefreshEvent never reaches view!! while there is no view.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * MAIN delivery lets a post from any thread touch the web view safely on the UI thread. For
     * example, RefreshEvent(2) reloads only CartFragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshEvent(event: RefreshEvent) {
        if (event.index == index) {
            view!!.findViewById<X5WebView>(R.id.mX5WebView).reload()
        }
    }

    companion object {
        /**
         * Replaces any existing arguments with a Bundle holding only "url", and returns the same
         * fragment typed as its subclass so newInstance keeps the concrete type.
         */
        fun <T : TabFragment> withUrl(fragment: T, url: String): T {
            fragment.arguments = Bundle().apply { putString("url", url) }
            return fragment
        }
    }
}

class ShopFragment : TabFragment(0) {
    companion object {
        fun newInstance(url: String) = withUrl(ShopFragment(), url)
    }
}

class AppointmentFragment : TabFragment(1) {
    companion object {
        fun newInstance(url: String) = withUrl(AppointmentFragment(), url)
    }
}

class CartFragment : TabFragment(2) {
    companion object {
        fun newInstance(url: String) = withUrl(CartFragment(), url)
    }
}

class MineFragment : TabFragment(3) {
    companion object {
        fun newInstance(url: String) = withUrl(MineFragment(), url)
    }
}
