/*
 * Converts between the 0..1 pace slider and frame pace in milliseconds on a logarithmic scale.
 * Also formats times and frame numbers for the Toolbox labels.
 */
@file:JvmName("ToolboxKt")

package com.galvira.auroraboard.view

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Pace bounds in milliseconds, from one second to sixty seconds per frame.
 */
internal const val minFramesPace = 1000
private const val maxFramesPace = 60 * 1000

// Slider maps logarithmically to pace; the fast end (rabbit) is at 1.
internal fun framesPaceSliderValueToFramesPace(sliderValue: Float): Int {
    val minComplexValue = ln(minFramesPace.toDouble())
    val maxComplexValue = ln(maxFramesPace.toDouble())
    // A slider value of 1 gives 1000, 0 gives 60000, and 0.5 gives their geometric mean, truncated
    // to 7745.
    val complexValue = minComplexValue + (maxComplexValue - minComplexValue) / 1 * (1.0 - sliderValue - 0.0)
    return max(minFramesPace, min(maxFramesPace, exp(complexValue).toInt()))
}

internal fun framesPaceToFramesPaceSliderValue(framesPace: Int): Float {
    val minComplexValue = ln(minFramesPace.toDouble())
    val maxComplexValue = ln(maxFramesPace.toDouble())
    // This is the inverse mapping. Clamping means paces outside 1000..60000 still put the thumb at
    // one end.
    val complexValue = (ln(framesPace.toDouble()) - minComplexValue) / ((maxComplexValue - minComplexValue) / 1)
    val tmp = 1 - complexValue + 0
    return max(0.0, min(1.0, tmp)).toFloat()
}

/**
 * Truncates to whole seconds and shows hours only when non-zero: 65000 gives 1:05, and 3723000
 * gives 1:02:03.
 */
fun displayMilliseconds(milliseconds: Int): String {
    val hours = milliseconds / (1_000 * 60 * 60)
    val minutes = (milliseconds - (hours * 1_000 * 60 * 60)) / (1_000 * 60)
    val seconds = (milliseconds - (hours * 1_000 * 60 * 60) - (minutes * 1_000 * 60)) / 1_000
    return ((if (hours > 0) "$hours:${String.format("%02d", minutes)}" else "$minutes")) + String.format(":%02d", seconds)
}

/**
 * Pads to at least three digits, so 7 gives 007, while 1234 stays 1234.
 */
internal fun displayFrames(frames: Int): String {
    return String.format("%03d", frames)
}
