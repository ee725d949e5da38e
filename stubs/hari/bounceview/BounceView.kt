/*
 * Stand-in for BounceView (not served here): the view shrinks a little while pressed and comes back
 * on release; the touch still goes on to the view, so clicks reach it.
 */
package hari.bounceview

import android.view.MotionEvent
import android.view.View

object BounceView {
    private const val PRESSED_SCALE = 0.9f
    private const val DURATION = 100L

    fun addAnimTo(view: View) {
        view.setOnTouchListener { pressed, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> pressed.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressed.animate().scaleX(1f).scaleY(1f).setDuration(DURATION)
            }
            false
        }
    }
}
