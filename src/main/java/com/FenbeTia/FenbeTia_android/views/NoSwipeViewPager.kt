/*
 * Both touch hooks return false. The pager never intercepts, so its pages' own views still receive
 * touches, and it never consumes a touch itself, so no drag reaches its paging.
 */
package com.FenbeTia.FenbeTia_android.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that ignores touches, so the user cannot swipe between pages. Pages change only
 * from code, through currentItem or setCurrentItem.
 */
class NoSwipeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean = false

    override fun onTouchEvent(event: MotionEvent?): Boolean = false
}
