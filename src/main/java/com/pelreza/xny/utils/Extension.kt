/*
 * Top-level helpers for activities. They start screens with directional slide animations, finish
 * with the matching reverse slide, show a centered toast, and open the app-store page. They also
 * turn relative paths into full site URLs and format byte counts as M or K strings.
 */
package com.pelreza.xny.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.Toast
import com.pelreza.xny.R
import com.pelreza.xny.jsbridge.JsMethod
import com.pelreza.xny.network.APIService
import java.math.BigDecimal

/**
 * Passes jsonStr to activity T under the "data" extra. An anim of exactly "YES" slides the new
 * screen up from the bottom, and any other value slides it in from the right.
 */
private inline fun <reified T : Activity> Activity.newIntent(jsonStr: String?, anim: String) {
    val intent = Intent(this, T::class.java)
    intent.putExtra("data", jsonStr)
    // This request code is what onActivityResult will receive for activities opened here.
    startActivityForResult(intent, JsMethod.activityRequestCode)
    if (anim == "YES") {
        overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)
    } else {
        overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
    }
}

fun finishL2R(activity: Activity) {
    activity.finish()
    // Calling overridePendingTransition right after finish applies these animations to the closing
    // transition.
    activity.overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
}

fun finishU2D(activity: Activity) {
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_up, R.anim.activity_exit_to_down)
}


/**
 * Returns the toast so the caller can cancel it early.
 */
fun Context.showToasts(msg: String): Toast {
    val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
    return toast
}

fun goToAppMarket(context: Context) {
    try {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets a non-Activity context start the store activity. If no app handles the
        // market URI, the exception is caught and the market string is toasted.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(context, context.getString(R.string.market), Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }

}

fun checkUrl(url: String): String {
    // Any URL containing "http" is returned unchanged. "/m/cart.html" becomes BASE_URL +
    // "/m/cart.html", so relative paths must start with a slash.
    return if (url.contains(APIService.BASE_URL) || url.contains("http")) {
        url
    } else {
        "${APIService.BASE_URL}$url"
    }
}

/** * byte转成M、KB格式 */
fun bytes2kb(bytes: Long): String {
    val size = BigDecimal(bytes)
    // Both divisions round up to two decimals. 2097152 bytes gives "2.0M". Exactly 1048576 gives
    // 1.0, which is not above 1, so it falls through to "1024.0K". 500 bytes gives "0.49K".
    val mbValue = size.divide(BigDecimal(1048576), 2, BigDecimal.ROUND_UP).toFloat()
    if (mbValue > 1) {
        return mbValue.toString() + "M"
    }
    val kbValue = size.divide(BigDecimal(1024), 2, BigDecimal.ROUND_UP).toFloat()
    return kbValue.toString() + "K"
}
