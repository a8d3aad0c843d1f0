// Stand-in for com.github.mikephil.charting.formatter.IAxisValueFormatter (chart axis labels).
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

fun interface IAxisValueFormatter {
    fun getFormattedValue(value: Float, axis: AxisBase?): String
}
