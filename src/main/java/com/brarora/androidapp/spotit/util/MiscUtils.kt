package com.brarora.androidapp.spotit.util

import android.content.Context
import java.text.DateFormatSymbols

class MiscUtils {
    companion object {
        /**
         * The name of a month of the year, 1 being January.
         */
        fun getMonthString(month: Int): String {
            return DateFormatSymbols.getInstance().months[month - 1]
        }

        fun dpToPx(dp: Float, context: Context): Float {
            return dp * context.resources.displayMetrics.density
        }
    }
}
