// Stand-in for com.github.mikephil.charting.components (chart parts): only the members this app sets.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IAxisValueFormatter

open class ComponentBase {
    var isEnabled = true
}

open class AxisBase : ComponentBase() {
    var granularity = 1f
    var valueFormatter: IAxisValueFormatter? = null
    private var drawGridLines = true

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class XAxis : AxisBase() {
    /**
     * Only TOP and BOTTOM exist here; the library's enum has three more positions.
     */
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()

class Description : ComponentBase()

class Legend : ComponentBase()
