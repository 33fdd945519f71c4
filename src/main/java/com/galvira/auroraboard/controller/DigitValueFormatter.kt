/*
 * Labels each chart bar with its y value rounded to a whole number, e.g. 3.6 gives "4", or with an
 * empty string for a null entry.
 */
package com.galvira.auroraboard.controller

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

class DigitValueFormatter : ValueFormatter() {
    override fun getBarLabel(barEntry: BarEntry?): String {
        return barEntry?.let { "%.0f".format(it.y) } ?: ""
    }
}
