/*
 * Sets up a continuous 0..1 Material slider with no value label and no halo. The thumb and the
 * active track share the contrast color, and the inactive track is dimmer.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider

class ToolboxSlider(context: Context): Slider(context) {

    init {
        valueFrom = 0f
        valueTo = 1f
        stepSize = 0f
        labelBehavior = LabelFormatter.LABEL_GONE
        haloRadius = 0

        // A single empty state set matches every state, so each color applies whether the slider
        // is pressed, enabled or disabled.
        val thumb = ColorStateList(arrayOf(intArrayOf()), intArrayOf(
            ContextCompat.getColor(context,
            R.color.scrim_contrast
        )))
        val track = ColorStateList(arrayOf(intArrayOf()), intArrayOf(
            ContextCompat.getColor(context,
            R.color.scrim_contrast_less
        )))
        setThumbTintList(thumb)
        setTrackActiveTintList(thumb)
        setTrackInactiveTintList(track)
        thumbTintList
    }
}
