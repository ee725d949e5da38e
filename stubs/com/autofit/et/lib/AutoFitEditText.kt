/*
 * Stand-in for AutoFitEditText (not served here): the EditText that the layout inflates.
 */
package com.autofit.et.lib

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class AutoFitEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
