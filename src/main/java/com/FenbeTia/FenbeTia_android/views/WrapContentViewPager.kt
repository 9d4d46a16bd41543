/*
 * Measures in three steps: a normal pass, a pass over each held page with unlimited height, and a
 * final pass at exactly the tallest page's height.
 */
package com.FenbeTia.FenbeTia_android.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * A ViewPager as tall as its tallest page, so it can sit inside a scrolling layout.
 */
class WrapContentViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass lets the pager add its current pages as children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Each page is then measured at the height its content wants.
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Only the pages the pager holds as children count. Pages of 200 and 350 pixels give
            // an exact height of 350, and no children give 0.
            height = Math.max(height, child.measuredHeight)
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
