// Stand-in for MPAndroidChart's BarEntry (the library is not available to this build).
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)
