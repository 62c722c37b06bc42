/*
 * A progress bar that paints its current percentage as white text centred over the bar.
 * setProgress recomputes the text before delegating to the superclass. onDraw draws the normal bar
 * first, then measures the text and paints it on top.
 */
package com.pelreza.xny.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * 带progress的进度条
 */
class ProgressBarUpdate : ProgressBar {
    private var text: String? = null
    private var mPaint: Paint? = null

    constructor(context: Context) : super(context) {
        initText()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initText()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initText()
    }

    private fun initText() {
        mPaint = Paint()
        mPaint!!.color = Color.WHITE
        mPaint!!.textSize = 28f
    }

    @SuppressLint("DrawAllocation")
    @Synchronized override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = Rect()
        this.mPaint!!.getTextBounds(this.text, 0, this.text!!.length, rect)
        // Centres the text bounds on the view: width 300 and bounds centerX 40 give x = 110.
        // Bounds are measured from the baseline, so a negative centerY moves the baseline down and
        // centres the glyphs vertically.
        val x = width / 2 - rect.centerX()
        val y = height / 2 - rect.centerY()
        canvas.drawText(this.text!!, x.toFloat(), y.toFloat(), this.mPaint)
    }

    private fun setText() {
        this.setText(this.progress)
    }

    @Synchronized override fun setProgress(progress: Int) {
        setText(progress)
        super.setProgress(progress)
    }

    private fun setText(progress: Int) {
        // Integer division truncates, so progress 37 with max 200 gives 3700 / 200 = 18, shown as
        // "18%".
        val percent = progress * 100 / this.max
        this.text = "$percent%"
    }
}
