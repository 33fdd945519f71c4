/*
 * Helpers for the climb-info screen: one bolds the key in a "key: value" line, and two drive an
 * MPAndroidChart bar chart of ascents per difficulty. Call configDifficultyChart once for the
 * fixed look of the chart, then call setDifficultyChartData for each new data set.
 * setDifficultyChartData fills a label list indexed by difficulty number, so
 * IndexAxisValueFormatter turns an x value of i into labels[i], and it fixes the x range to
 * difficulties 10 through 31.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.widget.TextView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter



// Shows "key: value" with the key part in bold
internal fun headerFormatHelper(key: String, value: String, textView: TextView) {
    val boldText = "$key: "
    val builder = SpannableStringBuilder(boldText + value)
    // Only the key and its ": " are bold, so key "Grade" gives a bold range of 0 to 7.
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the bold style.
    builder.setSpan(StyleSpan(Typeface.BOLD), 0, boldText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.text = builder
}

fun configDifficultyChart(difficultyChart: BarChart, context: Context) {
    // Both axes use this one colour so their labels match the list item background.
    val textColor = context.getColor(R.color.listItemBackgroundContrast)
    difficultyChart.setTouchEnabled(false)
    difficultyChart.setNoDataText("")
    difficultyChart.legend.setEnabled(false)
    difficultyChart.description.setText("")
    // The y axis shows ascent counts, so it starts at zero with no padding below and steps in
    // whole numbers.
    difficultyChart.axisLeft.setSpaceBottom(0f)
    difficultyChart.axisLeft.setAxisMinimum(0f)
    difficultyChart.axisLeft.setGranularity(1f)
    difficultyChart.axisLeft.setGranularityEnabled(true)
    difficultyChart.axisLeft.setTextColor(textColor)
    difficultyChart.axisRight.setEnabled(false)
    difficultyChart.xAxis.setLabelRotationAngle(90f)
    difficultyChart.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    difficultyChart.xAxis.setGranularity(1f)
    difficultyChart.xAxis.setGranularityEnabled(true)
    difficultyChart.xAxis.setTextColor(textColor)
    difficultyChart.xAxis.setDrawLabels(true)
    difficultyChart.xAxis.setDrawAxisLine(true)
    difficultyChart.xAxis.setDrawGridLines(false)
}

fun setDifficultyChartData(
    difficultyChart: BarChart,
    difficultyBars: List<ClimbInfoBar>,
    useRouteGrade: Boolean,
    context: Context
) {
    // Holds 32 slots so indices 0 to 31 map straight to difficulty numbers. Only 10 to 31 are
    // filled, and every other slot stays an empty label.
    val labels = MutableList(32) { "" }

    // If two grades share a difficulty, the one read later replaces the earlier one.
    val gradesByDifficulty = mutableMapOf<Int, DifficultyGrade>()
    for (grade in AllServices.readDifficultyGrades()) {
        gradesByDifficulty[grade.difficulty] = grade
    }

    // Bars are keyed by difficulty, so a later bar with the same x replaces an earlier one.
    val barsByDifficulty = mutableMapOf<Int, ClimbInfoBar>()
    for (bar in difficultyBars) {
        barsByDifficulty[bar.x] = bar
    }

    // the chart covers difficulties 10 to 31
    val entries = ArrayList<BarEntry>()
    for (i in 10..31) {
        val grade = gradesByDifficulty[i]
        if (grade != null) {
            labels[i] = if (useRouteGrade) grade.routeName else grade.boulderName
        }
        val bar = barsByDifficulty[i]
        if (bar != null) {
            // A difficulty with no bar gets no entry and shows as a gap, but its label still
            // appears.
            entries.add(BarEntry(i.toFloat(), bar.y.toFloat()))
        }
    }

    val dataSet = BarDataSet(entries, "")
    dataSet.setValueTextSize(10f)
    dataSet.setDrawValues(false)
    dataSet.setColor(context.getColor(R.color.chartBarColor))
    val data = BarData(dataSet)

    difficultyChart.xAxis.setValueFormatter(IndexAxisValueFormatter(labels))
    // Half a unit of margin on each side keeps the first and last bars fully visible. The 22
    // labels cover the values 10 through 31.
    difficultyChart.xAxis.setAxisMinimum(10 - 0.5f)
    difficultyChart.xAxis.setAxisMaximum(31 + 0.5f)
    difficultyChart.xAxis.setLabelCount(22)
    difficultyChart.data = data
    // Forces a redraw with the new data and axis settings.
    difficultyChart.invalidate()
}
