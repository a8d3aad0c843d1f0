/*
 * Shows a business-data screen with a time-range dropdown and a line chart. timeMap pairs each
 * range label with a selected flag, and setLastTimePosition keeps just one flag true by clearing
 * the old index before setting the new one. A click on timeLayout rebuilds the popup from timeMap
 * with showChooseTimeList, which colours each row by its flag and reports the tapped index back.
 * initView configures how the chart looks, and initData sets the title and fills the chart with 31
 * points.
 */
package com.mitafen.business.view.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.TradeDataPresenter
import com.mitafen.business.view.base.BaseActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class TradeDataActivity : BaseActivity() {

    /**
     * Index into timeMap of the entry flagged true; 0 matches the only pair that starts out true.
     */
    private var lastTimePosition: Int = 0

    override val layout = R.layout.activity_trade_data
    override val mPresenter = TradeDataPresenter(this)

    /**
     * A mutable list rather than a map, so entries are replaced by index; its order is both the
     * popup row order and the index passed back on tap.
     */
    val timeMap = mutableListOf(
            "今日" to true,
            "昨日" to false,
            "近7天" to false,
            "近30天" to false,
            "指定时间段" to false
    )

    /**
     * Clearing first keeps at most one flag true; choosing the current index again clears and
     * re-sets it, so it stays true. An index outside 0..4 throws IndexOutOfBoundsException.
     */
    internal fun setLastTimePosition(value:Int){
        timeMap[lastTimePosition] = timeMap[lastTimePosition].first to false
        lastTimePosition = value
        timeMap[lastTimePosition] = timeMap[lastTimePosition].first to true
    }

    override fun initView() {
        val timeLayout = findViewById<LinearLayout>(R.id.timeLayout)
        // The popup is rebuilt on every click, so its highlighted row always reflects the latest
        // selection.
        timeLayout.onClickNoRepeat {
            showChooseTimeList(timeMap) {
                setLastTimePosition(it)
            }
        }

        initChartView()
    }

    override fun initData() {
        val titleTxt = findViewById<TextView>(R.id.titleTxt)
        titleTxt.text = "经营数据"

        setChartData()
    }


    internal fun showChooseTimeList(list:List<Pair<String,Boolean>>,
                              onItemClick: (position: Int) -> Unit) {
        val popupWindow = PopupWindow(this)
        popupWindow.width = dip(100)
        // n rows of 40dp plus n-1 dividers of 1dp; for the 5 entries that is 200dp + 4dp = 204dp.
        popupWindow.height = list.size * dip(40) + (list.size - 1) * dip(1)

        val popupView = LinearLayout(this).apply {
            setPadding(dip(10), 0, dip(10), 0)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Middle-only dividers give exactly the n-1 gaps counted in the height above.
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = resources.getDrawable(R.drawable.divider)
            orientation = LinearLayout.VERTICAL
            backgroundDrawable = resources.getDrawable(R.drawable.list_background)
            list.forEachIndexed { index,pair ->
                layoutInflater.inflate(R.layout.login_user_item, this, false).apply {
                    (this as TextView).text = pair.first
                    textColor = if(pair.second) resources.getColor(R.color.orange)
                    else resources.getColor(R.color.text_black)
                    onClickNoRepeat {
                        // Dismisses before the callback, so the popup is closed whatever the
                        // callback does.
                        popupWindow.dismiss()
                        onItemClick(index)
                    }
                }.also { addView(it) }
            }
        }

        popupWindow.contentView = popupView
        // Together with the transparent background set below, these let a touch outside the popup
        // dismiss it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.backgroundDrawable = ColorDrawable(Color.TRANSPARENT)
        popupWindow.showAsDropDown(findViewById(R.id.timeLayout), 0, dip(10))
    }


    private fun initChartView(){
        val chart = findViewById<LineChart>(R.id.chart)
        // Double-tap and pinch zoom are off; the fixed zoom applied in setChartData still holds,
        // and the user pans through it.
        chart.isDoubleTapToZoomEnabled = false
        chart.isScaleEnabled = false
        // Recomputes the y range from the visible entries as the chart pans.
        chart.setAutoScaleMinMaxEnabled(true)


        // no description text
        chart.description.isEnabled = false

        chart.axisRight.isEnabled = false

        //no legend
        chart.legend.isEnabled = false

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        xAxis.granularity = 1f // only intervals of 1 day

        xAxis.setDrawGridLines(false)

        // Label is "01-" plus the integer part of x, e.g. 7.0 becomes "01-7"; granularity 1 keeps
        // labels on whole values.
        xAxis.valueFormatter = IAxisValueFormatter { value, axis ->
            "01-" + value.toInt()
        }
    }

    private fun setChartData(){
        val values = mutableListOf<Entry>()
        // x runs 1..31 and y = x*1000, e.g. x=5 gives 5000.
        for (i in 1 .. 31){
            values.add(Entry(i.toFloat(),i*1000F))
        }

        // create a dataset
        val set1 = LineDataSet(values, "")

        // Taps do not mark points on the line.
        set1.isHighlightEnabled = false

        set1.mode = LineDataSet.Mode.CUBIC_BEZIER

        // create a data object with the data sets
        val data = LineData(set1)

        val chart = findViewById<LineChart>(R.id.chart)
        chart.data = data

        // An x scale of 3.875 shows about 1/3.875 of the x range at once; the 30-unit span 1..31
        // gives roughly 7.7 units visible.
        chart.setScaleMinima(3.875f, 1f)
        chart.invalidate()
    }
}
