/*
 * Makes a flat image button for the toolbox: no padding or background, and an icon tinted with the
 * contrast color. Pressing halves its opacity, and disabling switches to a dimmer tint.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R

class ToolboxButton(context: Context): AppCompatImageButton(context) {
    init {
        setPadding(0, 0, 0, 0)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.TRANSPARENT)
        setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        alpha = if (pressed) 0.5f else 1f
    }

    /**
     * Toolbox.update sets isEnabled on every refresh, so the tint follows the can* checks.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setColorFilter(ContextCompat.getColor(context, if (enabled) R.color.scrim_contrast else R.color.scrim_contrast_less))
    }
}
