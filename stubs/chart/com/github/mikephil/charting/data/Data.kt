// Stand-in for com.github.mikephil.charting.data (chart data): only the members this app uses.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)

class LineDataSet(val values: List<Entry>, val label: String) {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var isHighlightEnabled = true
    var mode = Mode.LINEAR
}

class LineData(vararg val dataSets: LineDataSet)
