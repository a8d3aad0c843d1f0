// Stand-in for com.github.mikephil.charting.charts.LineChart (chart renderer): holds what it is given
// and draws each data set as a plain polyline, with the x labels, over the zoomed-in x range.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isDoubleTapToZoomEnabled = true
    var isScaleEnabled = true
    var data: LineData? = null
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisRight = YAxis()
    private var autoScaleMinMax = false
    private var minScaleX = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3f; textSize = 24f }

    fun setAutoScaleMinMaxEnabled(enabled: Boolean) {
        autoScaleMinMax = enabled
    }

    /**
     * scaleY is ignored, unlike the library, which also sets a y minimum.
     */
    fun setScaleMinima(scaleX: Float, scaleY: Float) {
        minScaleX = maxOf(1f, scaleX)
    }

    /**
     * Only x labels and straight polylines are drawn. The legend, description, axisRight, grid
     * lines and cubic mode, which the library renders, are never read.
     */
    override fun onDraw(canvas: Canvas) {
        val all = data?.dataSets?.flatMap { it.values } ?: return
        if (all.isEmpty()) return
        val minX = all.minOf { it.x }
        val maxX = minX + maxOf(all.maxOf { it.x } - minX, 1f) / minScaleX
        val shown = if (autoScaleMinMax) all.filter { it.x <= maxX } else all
        val minY = shown.minOf { it.y }
        val spanY = maxOf(shown.maxOf { it.y } - minY, 1f)
        val bottom = height - paint.textSize * 2
        fun px(x: Float) = (x - minX) / (maxX - minX) * width
        fun py(y: Float) = bottom - (y - minY) / spanY * (bottom - paint.textSize)
        paint.color = Color.DKGRAY
        val step = maxOf(xAxis.granularity, 1f)
        var x = minX
        while (x <= maxX) {
            canvas.drawText(xAxis.valueFormatter?.getFormattedValue(x, xAxis) ?: x.toString(), px(x), height - paint.textSize / 2, paint)
            x += step
        }
        paint.color = Color.rgb(0x33, 0x99, 0xFF)
        for (set in data!!.dataSets) {
            set.values.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
        }
    }
}
