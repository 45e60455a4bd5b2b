/*
 * Replaces the slider pager's scroller so that every page change takes the same time and slows
 * down toward its end.
 */
package com.misalia.mtestbychanmyae

import android.content.Context
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

/** The slider's Scroller: each page change glides for SCROLL_DURATION ms, whatever the pager asks. */
class ViewPagerScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
    /**
     * The duration argument is dropped, so swipes and automatic page changes alike last 1000 ms.
     */
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) =
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)

    companion object {
        const val SCROLL_DURATION = 1000
    }
}
