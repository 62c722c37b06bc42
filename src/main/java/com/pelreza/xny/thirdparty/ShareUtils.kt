/*
 * Opens the OnekeyShare share panel with a title, text, image and link, resolving relative image
 * and link paths against APIService.BASE_URL. A callback then reports success or failure with a
 * toast. A cancelled share does nothing.
 */
package com.pelreza.xny.thirdparty

import android.content.Context
import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import com.orhanobut.logger.Logger
import com.pelreza.xny.network.APIService
import com.pelreza.xny.utils.checkUrl
import java.util.HashMap

object ShareUtils {

    /** * 显示系统分享列表 */
    fun showShare(context: Context, title: String, desc: String, icon: String, url: String) {
        val oks = OnekeyShare()
        oks.disableSSOWhenAuthorize()
        //关闭sso授权
        oks.setTitle(title)
        oks.setTitleUrl(url)
        // An empty description falls back to the title, so the share text is never blank.
        oks.setText(if (desc == "") title else desc)
        // Any icon containing "http" is used as is. "/img/a.png" becomes BASE_URL + "/img/a.png",
        // and "img/a.png" gets a slash inserted, giving the same result.
        oks.setImageUrl(
            if (icon.contains(APIService.BASE_URL) || icon.contains("http")) {
//网络图片的url：必须
                icon
            } else if (icon.startsWith("/")) {
                APIService.BASE_URL + icon
            } else {
                "${APIService.BASE_URL}/$icon"
            }
        )
        oks.setUrl(checkUrl(url)) //网友点进链接后，可以看到分享的详情
        oks.setSiteUrl(url)
        oks.setSilent(true)
        oks.setCallback(OneKeyShareCallback(context))

        // 启动分享GUI
        oks.show(context)
    }


    /**
     * Holds the context only to show toasts. Errors are also logged with the throwable's message.
     */
    class OneKeyShareCallback(private val context: Context) : PlatformActionListener {

        override fun onComplete(platform: Platform, i: Int, hashMap: HashMap<String, Any>) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onError(platform: Platform, i: Int, throwable: Throwable) {
            Logger.e(throwable.message)
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(platform: Platform, i: Int) {}
    }

}
