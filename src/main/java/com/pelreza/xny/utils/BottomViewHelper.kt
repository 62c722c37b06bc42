/*
 * Adjusts a support-library BottomNavigationView by reaching into its internal menu view, which is
 * always assumed to be child 0. big and stand set the first tab's icon to a larger or the standard
 * size. disableShiftMode turns off shifting through reflection and sets the checked and unchecked
 * label colors. Failures inside each try are logged, not thrown. The cast of child 0 to
 * BottomNavigationMenuView sits outside the try, so a different layout throws.
 */
package com.pelreza.xny.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log
import android.util.TypedValue
import android.view.View
import com.pelreza.xny.R

object BottomViewHelper {


    /**
     * RestrictedApi is suppressed because BottomNavigationItemView and BottomNavigationMenuView
     * are internal support-library classes. Only the item at index 0 is resized.
     */
    @SuppressLint("RestrictedApi")
    fun big(activity: Activity, view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val item = menuView.getChildAt(0) as BottomNavigationItemView
            // Reapplies the item's current checked state from its menu data.
            item.setChecked(item.itemData.isChecked)
            //修改图标大小
            val icon = menuView.getChildAt(0).findViewById<View>(R.id.icon)
            val layoutParams = icon.layoutParams
            val metrics = activity.resources.displayMetrics
            // applyDimension converts dp to pixels for the screen density, and toInt truncates. At
            // density 2.0 the icon becomes 72 px tall by 64 px wide.
            layoutParams.height =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, metrics).toInt()
            layoutParams.width =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, metrics).toInt()
            icon.layoutParams = layoutParams
        } catch (e: Exception) {
            Log.e("BNVHelper", e.message)
        }

    }

    /**
     * Returns the first tab's icon to 24 by 24 dp, undoing big.
     */
    @SuppressLint("RestrictedApi")
    fun stand(activity: Activity, view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val item = menuView.getChildAt(0) as BottomNavigationItemView
            item.setChecked(item.itemData.isChecked)
            //修改图标大小
            val icon = menuView.getChildAt(0).findViewById<View>(R.id.icon)
            val layoutParams = icon.layoutParams
            val metrics = activity.resources.displayMetrics
            layoutParams.height =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, metrics).toInt()
            layoutParams.width =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, metrics).toInt()
            icon.layoutParams = layoutParams
        } catch (e: Exception) {
            Log.e("BNVHelper", e.message)
        }

    }

    /**
     * Should run after the menu is inflated, because it loops over the item views that exist at
     * call time.
     */
    @SuppressLint("RestrictedApi")
    fun disableShiftMode(activity: Activity, view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            // mShiftingMode is a private field of the menu view. If the field is missing,
            // NoSuchFieldException is logged, and the per-item loop and colors below are skipped.
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                //解决item大小问题
                item.setShiftingMode(false)

                item.setChecked(item.itemData.isChecked)
            }

            // The state with -state_checked matches unchecked items and maps to black_overlay. The
            // checked state maps to colorPrimary. Colors pair with states by index.
            val states = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)

            )
            val colors = intArrayOf(
                    activity.resources.getColor(R.color.black_overlay),
                    activity.resources.getColor(R.color.colorPrimary)
            )
            val csl = ColorStateList(states, colors)
            view.itemTextColor = csl
            // Clearing the tint list makes icons draw with their own drawable colors instead of
            // the checked-state tint.
            view.itemIconTintList = null

        } catch (e: NoSuchFieldException) {
            Log.e("BNVHelper", "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e)
        } catch (e: Exception) {
            Log.e("BNVHelper", e.message)
        }

    }
}
