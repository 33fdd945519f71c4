// Stand-in for MPAndroidChart's chart components (the library is not available to this build):
// Legend, Description and the axes keep the settings this app makes; BarChart draws from them.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Each setter here only stores its value. Unlike MPAndroidChart, setGranularity does not also turn
 * granularity on, and setLabelCount keeps any count rather than clamping it to 2 through 25.
 */
open class ComponentBase {
    var isEnabled: Boolean = true
        private set
    var textColor: Int = Color.BLACK
        private set

    fun setEnabled(enabled: Boolean) { isEnabled = enabled }

    fun setTextColor(color: Int) { textColor = color }
}

class Legend : ComponentBase()

class Description : ComponentBase() {
    var text: String = "Description Label"
        private set

    fun setText(text: String) { this.text = text }
}

open class AxisBase : ComponentBase() {
    var axisMinimum: Float? = null
        private set
    var axisMaximum: Float? = null
        private set
    var granularity: Float = 1f
        private set
    var isGranularityEnabled: Boolean = false
        private set
    var labelCount: Int = 6
        private set
    var isDrawLabelsEnabled: Boolean = true
        private set
    var isDrawAxisLineEnabled: Boolean = true
        private set
    var isDrawGridLinesEnabled: Boolean = true
        private set
    var valueFormatter: ValueFormatter? = null
        private set

    fun setAxisMinimum(min: Float) { axisMinimum = min }

    fun setAxisMaximum(max: Float) { axisMaximum = max }

    fun setGranularity(granularity: Float) { this.granularity = granularity }

    fun setGranularityEnabled(enabled: Boolean) { isGranularityEnabled = enabled }

    fun setLabelCount(count: Int) { labelCount = count }

    fun setDrawLabels(enabled: Boolean) { isDrawLabelsEnabled = enabled }

    fun setDrawAxisLine(enabled: Boolean) { isDrawAxisLineEnabled = enabled }

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }

    fun setValueFormatter(formatter: ValueFormatter) { valueFormatter = formatter }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position: XAxisPosition = XAxisPosition.TOP
        private set
    var labelRotationAngle: Float = 0f
        private set

    fun setPosition(position: XAxisPosition) { this.position = position }

    fun setLabelRotationAngle(angle: Float) { labelRotationAngle = angle }
}

class YAxis : AxisBase() {
    var spaceBottom: Float = 10f
        private set

    // percent of the value range left empty below the lowest value
    fun setSpaceBottom(percent: Float) { spaceBottom = percent }
}
