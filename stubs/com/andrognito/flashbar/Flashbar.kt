/*
 * Stand-in for Flashbar (com.andrognito.flashbar is not served here), written from the app's calls:
 * a bar over the activity, at its top or bottom, with an icon, a title and a message on its
 * background, gone after its duration.
 */
package com.andrognito.flashbar

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.andrognito.flashbar.anim.FlashAnim
import com.andrognito.flashbar.anim.FlashAnimBarBuilder

class Flashbar private constructor(private val builder: Builder) {
    enum class Gravity {
        TOP,
        BOTTOM
    }

    fun show() {
        val activity = builder.activity
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val bar = LinearLayout(activity)
        bar.gravity = android.view.Gravity.CENTER_VERTICAL
        bar.setPadding(padding, padding, padding, padding)
        if (builder.backgroundRes != 0) bar.setBackgroundResource(builder.backgroundRes)
        if (builder.showIcon && builder.iconRes != 0) {
            val icon = ImageView(activity)
            icon.setImageResource(builder.iconRes)
            icon.scaleType = builder.iconScaleType
            if (builder.iconColorRes != 0) icon.setColorFilter(ContextCompat.getColor(activity, builder.iconColorRes))
            val size = (ICON_DP * builder.iconScale * density).toInt()
            bar.addView(icon, LinearLayout.LayoutParams(size, size).apply { marginEnd = padding })
        }
        val texts = LinearLayout(activity)
        texts.orientation = LinearLayout.VERTICAL
        texts.addView(text(activity, builder.title).apply { setTypeface(typeface, Typeface.BOLD) })
        texts.addView(text(activity, builder.message))
        bar.addView(texts)

        val top = builder.gravity == Gravity.TOP
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (top) android.view.Gravity.TOP else android.view.Gravity.BOTTOM))
        builder.enterAnimation.enter(bar, top)
        // A negative duration leaves the bar in the content view for good, because this stub has
        // no way to take it down, while Flashbar itself has dismiss().
        if (builder.duration >= 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                builder.exitAnimation.exit(bar, top) { content.removeView(bar) }
            }, builder.duration)
        }
    }

    private fun text(activity: Activity, value: String?): TextView {
        val view = TextView(activity)
        view.text = value
        view.setTextColor(ContextCompat.getColor(activity, android.R.color.white))
        return view
    }

    class Builder(internal val activity: Activity) {
        internal var gravity = Gravity.BOTTOM
        internal var title: String? = null
        internal var message: String? = null
        internal var backgroundRes = 0
        internal var showIcon = false
        internal var iconScale = 1f
        internal var iconScaleType = ImageView.ScaleType.CENTER_INSIDE
        internal var iconRes = 0
        internal var iconColorRes = 0
        internal var duration = -1L
        internal var enterAnimation: FlashAnimBarBuilder = FlashAnim.with(activity).animateBar()
        internal var exitAnimation: FlashAnimBarBuilder = FlashAnim.with(activity).animateBar()

        fun gravity(gravity: Gravity): Builder = apply { this.gravity = gravity }

        fun title(title: String): Builder = apply { this.title = title }

        fun message(message: String): Builder = apply { this.message = message }

        fun backgroundDrawable(drawableResId: Int): Builder = apply { backgroundRes = drawableResId }

        fun showIcon(scale: Float, scaleType: ImageView.ScaleType): Builder = apply {
            showIcon = true
            iconScale = scale
            iconScaleType = scaleType
        }

        fun icon(drawableResId: Int): Builder = apply { iconRes = drawableResId }

        fun iconColorFilterRes(colorResId: Int): Builder = apply { iconColorRes = colorResId }

        /**
         * How long the bar stays; a negative duration keeps it.
         */
        fun duration(milliseconds: Long): Builder = apply { duration = milliseconds }

        fun enterAnimation(animation: FlashAnimBarBuilder): Builder = apply { enterAnimation = animation }

        fun exitAnimation(animation: FlashAnimBarBuilder): Builder = apply { exitAnimation = animation }

        fun build(): Flashbar = Flashbar(this)
    }

    companion object {
        private const val ICON_DP = 40
    }
}
