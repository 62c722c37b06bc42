/*
 * Shows a four-page guide built from image views created in code and paged by a ViewPager, with a
 * radio group marking the current page. The adapter holds the same list the activity builds, so
 * that list's size sets both the page count and which position counts as last. The page listener
 * keeps the radio buttons in step with the pages and reveals the enter button only on the last
 * page. Tapping enter stores a false "isFirst" flag through Hawk and closes the guide, while back
 * closes it and exits the app.
 */
package com.pelreza.xny.view.cpa

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton

import com.blankj.utilcode.util.AppUtils
import com.orhanobut.hawk.Hawk
import com.pelreza.xny.R
import com.pelreza.xny.view.BaseActivity

import kotlinx.android.synthetic.main.activity_guid.*

class GuideActivity : BaseActivity() {

    // Filled once in initViewPagerView before the adapter is set, and the listener reads its size,
    // so it must be set before any page change.
    private lateinit var arrayList: ArrayList<ImageView>

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guid)
        initViewPagerView()
    }

    private fun initViewPagerView() {
        val iv1 = ImageView(this)
        iv1.setBackgroundResource(R.mipmap.guid1)
        val iv2 = ImageView(this)
        iv2.setBackgroundResource(R.mipmap.guid2)
        val iv3 = ImageView(this)
        iv3.setBackgroundResource(R.mipmap.guid3)
        val iv4 = ImageView(this)
        iv4.setBackgroundResource(R.mipmap.guid4)

        arrayList = ArrayList<ImageView>()
        arrayList.add(iv1)
        arrayList.add(iv2)
        arrayList.add(iv3)
        arrayList.add(iv4)
        view_pager.adapter = MyPagerAdapter(arrayList)
        view_pager.addOnPageChangeListener(MyPagerChangeListener())
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super finishes this activity first, then exitApp ends the app, so back leaves the app
        // rather than returning to an earlier screen.
        AppUtils.exitApp()
    }

    internal inner class MyPagerChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            // Casts the radio group's child at the page index, so the layout needs a RadioButton
            // for each of the four pages.
            val radioButton = radioGroup.getChildAt(position) as RadioButton
            radioButton.isChecked = true
            // the enter button is only shown on the last page
            if (position == arrayList.size - 1) {
                btn_enter.visibility = View.VISIBLE
                btn_enter.setOnClickListener {
                    Hawk.put("isFirst", false)
                    finish()
                }
            } else {
                btn_enter.visibility = View.GONE
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private inner class MyPagerAdapter(
            private val arrayList: ArrayList<ImageView>) : PagerAdapter() {

        override fun getCount(): Int {
            return arrayList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page is a prebuilt view that is added as is and returned as its own key, which
            // isViewFromObject then matches by identity.
            container.addView(arrayList[position])
            return arrayList[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }
}
