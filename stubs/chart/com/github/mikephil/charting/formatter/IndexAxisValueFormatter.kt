// Stand-in for MPAndroidChart's IndexAxisValueFormatter (the library is not available to this build):
// labels an axis value with the label at that index, or "" outside the list.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(labels: Collection<String>) : ValueFormatter() {
    private val labels = labels.toList()

    override fun getFormattedValue(value: Float): String = labels.getOrNull(value.roundToInt()) ?: ""
}
