// Stand-in for MPAndroidChart's BarChart (the library is not available to this build): a plain View
// that draws the bars of its data over the x range of its axis, with the x labels below and the
// no-data text when it has no data. Only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

/**
 * Draws only the bars, the bottom axis line and the x labels, always below the plot whatever the x
 * position is. Unlike MPAndroidChart, it never draws the legend, the description, grid lines,
 * either y axis or the values over the bars. The touch flag is only stored, since this view
 * handles no touches.
 */
class BarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    val legend = Legend()
    val description = Description()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    var data: BarData? = null

    private var noDataText = "No chart data available."
    private var touchEnabled = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }

    fun setNoDataText(text: String) { noDataText = text }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textSize = 10f * resources.displayMetrics.density
        paint.textSize = textSize
        val entries = data?.dataSets?.flatMap { set -> set.entries.map { set to it } }.orEmpty()
        if (entries.isEmpty()) {
            paint.color = xAxis.textColor
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2f, height / 2f, paint)
            return
        }
        val minX = xAxis.axisMinimum ?: (entries.minOf { it.second.x } - 0.5f)
        val maxX = xAxis.axisMaximum ?: (entries.maxOf { it.second.x } + 0.5f)
        val minY = axisLeft.axisMinimum ?: minOf(0f, entries.minOf { it.second.y })
        val maxY = maxOf(entries.maxOf { it.second.y }, minY + 1f)
        val labelSpace = if (xAxis.isDrawLabelsEnabled) textSize * 4 else 0f
        val plotLeft = paddingLeft.toFloat()
        val plotRight = (width - paddingRight).toFloat()
        val plotBottom = height - paddingBottom - labelSpace
        val plotTop = paddingTop.toFloat()
        val unit = (plotRight - plotLeft) / (maxX - minX)
        fun xToPixel(x: Float) = plotLeft + (x - minX) * unit
        fun yToPixel(y: Float) = plotBottom - (y - minY) / (maxY - minY) * (plotBottom - plotTop)
        for ((set, entry) in entries) {
            paint.color = set.color
            canvas.drawRect(xToPixel(entry.x - 0.4f), yToPixel(entry.y), xToPixel(entry.x + 0.4f), yToPixel(minY), paint)
        }
        if (xAxis.isDrawAxisLineEnabled) {
            paint.color = xAxis.textColor
            canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, paint)
        }
        val formatter = xAxis.valueFormatter
        if (xAxis.isDrawLabelsEnabled && formatter != null) {
            paint.color = xAxis.textColor
            paint.textAlign = Paint.Align.RIGHT
            var x = kotlin.math.ceil(minX)
            while (x <= maxX) {
                val px = xToPixel(x)
                canvas.save()
                canvas.rotate(-xAxis.labelRotationAngle, px, plotBottom + textSize / 4)
                canvas.drawText(formatter.getFormattedValue(x), px + textSize / 3, plotBottom + textSize / 4, paint)
                canvas.restore()
                x += 1f
            }
        }
    }
}
