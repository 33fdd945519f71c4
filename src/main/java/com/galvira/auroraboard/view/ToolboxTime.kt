/*
 * Text view for showing a time in the toolbox: small monospace text aligned to the end edge.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

class ToolboxTime(context: Context) : AppCompatTextView(context) {
    init {
        typeface = Typeface.MONOSPACE
        textSize = 12.0f
        this.gravity = Gravity.END
    }
}
