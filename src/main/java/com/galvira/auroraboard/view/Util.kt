/*
 * Converts a density-independent pixel value to physical pixels using the context's current
 * display metrics.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.TypedValue

fun pixelsFromDeviceIndependentPixels(context: Context, value: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        context.resources.displayMetrics
    )
}
