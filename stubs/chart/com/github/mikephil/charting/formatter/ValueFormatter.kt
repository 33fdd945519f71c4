// Stand-in for MPAndroidChart's ValueFormatter (the library is not available to this build):
// only the members this app calls or overrides.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.data.BarEntry

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getBarLabel(barEntry: BarEntry?): String = barEntry?.let { getFormattedValue(it.y) } ?: ""
}
