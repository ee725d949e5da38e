/*
 * Stand-in for LoadToast (not served here): a small progress toast with a text over the top of the
 * activity; success() marks it done and hides it shortly after.
 */
package net.steamcrafted.loadtoast

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadToast(context: Context) {
    private val background = GradientDrawable()
    private val progress = ProgressBar(context)
    private val text = TextView(context)
    private val toast = LinearLayout(context)
    private val handler = Handler(Looper.getMainLooper())

    init {
        val density = context.resources.displayMetrics.density
        background.cornerRadius = 24 * density
        background.setStroke(density.toInt(), Color.LTGRAY)
        text.setTextColor(Color.DKGRAY)
        toast.gravity = Gravity.CENTER_VERTICAL
        toast.setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
        toast.background = background
        toast.addView(progress, LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
        toast.addView(text)
        toast.visibility = View.GONE
        (context as Activity).findViewById<ViewGroup>(android.R.id.content).addView(toast,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    fun setText(message: String): LoadToast {
        text.text = message
        return this
    }

    fun setTranslationY(pixels: Int): LoadToast {
        toast.translationY = pixels.toFloat()
        return this
    }

    fun show() {
        handler.removeCallbacksAndMessages(null)
        background.setColor(Color.WHITE)
        progress.visibility = View.VISIBLE
        toast.visibility = View.VISIBLE
        toast.bringToFront()
    }

    /**
     * This stub only tints the toast green and hides the progress bar, then hides the toast after
     * SUCCESS_SHOWN_MILLIS; LoadToast itself animates a check mark.
     */
    fun success() {
        background.setColor(Color.rgb(165, 214, 167))
        progress.visibility = View.GONE
        handler.postDelayed({ hide() }, SUCCESS_SHOWN_MILLIS)
    }

    fun hide() {
        toast.visibility = View.GONE
    }

    companion object {
        private const val SUCCESS_SHOWN_MILLIS = 1000L
    }
}
