// Stand-in for MPAndroidChart's BarDataSet (the library is not available to this build):
// the entries of one bar series and the styling this app sets.
package com.github.mikephil.charting.data

import android.graphics.Color

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var color: Int = Color.rgb(140, 234, 255)
        private set
    var valueTextSize: Float = 10f
        private set
    var isDrawValuesEnabled: Boolean = true
        private set

    fun setColor(color: Int) { this.color = color }

    fun setValueTextSize(size: Float) { valueTextSize = size }

    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
}
