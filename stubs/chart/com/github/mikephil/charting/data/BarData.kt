// Stand-in for MPAndroidChart's BarData (the library is not available to this build).
package com.github.mikephil.charting.data

class BarData(vararg dataSets: BarDataSet) {
    val dataSets: List<BarDataSet> = dataSets.toList()
}
