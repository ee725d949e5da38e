/*
 * Stand-in for Flashbar's animations (com.andrognito.flashbar is not served here): how a bar comes
 * in and goes out, slid from its edge over a duration, optionally fading, with an interpolator.
 */
package com.andrognito.flashbar.anim

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

object FlashAnim {
    fun with(context: Context): FlashAnimBuilder = FlashAnimBuilder(context)
}

class FlashAnimBuilder internal constructor(private val context: Context) {
    fun animateBar(): FlashAnimBarBuilder = FlashAnimBarBuilder(context)
}

class FlashAnimBarBuilder internal constructor(context: Context) {
    private val slide = SLIDE_DP * context.resources.displayMetrics.density
    private var duration = 500L
    private var alpha = false
    private var interpolator: Interpolator = LinearInterpolator()

    fun duration(milliseconds: Long): FlashAnimBarBuilder = apply { duration = milliseconds }

    fun alpha(): FlashAnimBarBuilder = apply { alpha = true }

    fun overshoot(): FlashAnimBarBuilder = apply { interpolator = OvershootInterpolator() }

    fun accelerateDecelerate(): FlashAnimBarBuilder = apply { interpolator = AccelerateDecelerateInterpolator() }

    internal fun enter(bar: View, fromTop: Boolean) {
        bar.translationY = if (fromTop) -slide else slide
        if (alpha) bar.alpha = 0f
        bar.animate().translationY(0f).alpha(1f).setDuration(duration).setInterpolator(interpolator)
    }

    internal fun exit(bar: View, toTop: Boolean, end: () -> Unit) {
        val animator = bar.animate().translationY(if (toTop) -slide else slide).setDuration(duration).setInterpolator(interpolator)
        if (alpha) animator.alpha(0f)
        animator.withEndAction(end)
    }

    companion object {
        private const val SLIDE_DP = 64
    }
}
