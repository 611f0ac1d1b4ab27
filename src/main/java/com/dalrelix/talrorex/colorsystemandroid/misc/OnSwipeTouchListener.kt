/*
 * Turns raw touches on a view into four-way swipe callbacks. onTouch hands every event to a
 * GestureDetector. The detector's listener classifies each fling by its dominant axis and calls
 * the matching method on the supplied OnSwipeInterface. The fling must pass both a distance
 * threshold and a speed threshold.
 */
package com.dalrelix.talrorex.colorsystemandroid.misc

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class OnSwipeTouchListener(ctx: Context, _listener: OnSwipeInterface) : View.OnTouchListener {

    interface OnSwipeInterface {

        /**
         * Each method has a no-op default, so implementers override only the directions they need.
         */
        fun onSwipeLeft() {}
        fun onSwipeRight() {}
        fun onSwipeTop() {}
        fun onSwipeBottom() {}
    }

    private val gestureDetector = GestureDetector(ctx, GestureListener())
    private var listener: OnSwipeInterface? = _listener

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        private val _swipeThreshold = 100
        private val _swipeVelocityThreshold = 100

        /**
         * Returning true on the down event makes onTouch claim the gesture, so the later events
         * that make up a fling reach the detector.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false

            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                // The larger movement picks the axis. For example, with diffX -150, diffY 40 and
                // velocityX -800, both thresholds of 100 pass, so this is a left swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {

                    if (Math.abs(diffX) > _swipeThreshold && Math.abs(velocityX) > _swipeVelocityThreshold) {
                        if (diffX > 0) listener?.onSwipeRight() else listener?.onSwipeLeft()
                        result = true
                    }
                } else if (Math.abs(diffY) > _swipeThreshold && Math.abs(velocityY) > _swipeVelocityThreshold) {
                    if (diffY > 0) {
                        listener?.onSwipeBottom()
                    } else {
                        listener?.onSwipeTop()
                    }
                    result = true
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return result
        }

    }

}
