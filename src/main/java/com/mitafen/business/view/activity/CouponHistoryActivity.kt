/*
 * Shows coupon history in four tabs: today, yesterday, all days and a date the user picks. Each
 * tab is backed by a CouponHistoryFragment that is added once and then shown or hidden instead of
 * replaced. Tapping a tab sets currentPage, and its setter calls the matching select method only
 * when the value changes. The picked-date tab opens a bottom-sheet dialog with three NumberPickers
 * that edit a copy of the date array and write it back only when confirmed. An underline
 * indicator, sized to a quarter of the screen width, slides under the active tab. initData fills
 * date, which must be set before the dialog reads it.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseActivity
import com.mitafen.business.view.fragment.CouponHistoryFragment
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import java.util.Calendar
import java.util.Date

class CouponHistoryActivity : BaseActivity() {
    override var mPresenter: BasePresenter? = null

    override val layout: Int = R.layout.activity_coupon_history
    /**
     * Year, month (1 to 12) and day of month for the picked-date tab. It starts as today and
     * changes only when the dialog is confirmed.
     */
    private lateinit var date: Array<Int>
    private var todayFragment: CouponHistoryFragment? = null
    private var yesterdayFragment: CouponHistoryFragment? = null
    private var allDayFragment: CouponHistoryFragment? = null
    private var otherDayFragment: CouponHistoryFragment? = null
    /**
     * Fragment currently visible. Each select method hides it so that only one tab's fragment is
     * shown.
     */
    private var lastFragment: CouponHistoryFragment? = null
    /**
     * Repeated taps on the same tab are ignored. OtherDay has no branch because selectOtherDay
     * assigns it after doing its own work.
     */
    private var currentPage: String = Today
        set(value) {
            if (value != field) {
                field = value
                when (value) {
                    Today -> selectToday()
                    Yesterday -> selectYesterday()
                    AllDay -> selectAllDay()
                }
            }
        }
    private var indicatorMargin: Int = 0
    private var indicatorLength: Int = 0
    private var translationX: Int = 0

    override fun initView() {
        val title = findViewById<TextView>(R.id.titleTxt)
        title.text = getString(R.string.code_history)
        indicatorMargin = dip(20)
        // Each tab is a quarter of the screen wide. For example, a width of 1080 px and dip(20) =
        // 60 px at density 3 give translationX 270 and an indicator length of 270 - 120 = 150,
        // centred by the equal margins.
        SystemUtils.getScreenSize(this) { width, _ ->
            translationX = width / 4
            indicatorLength = translationX - indicatorMargin * 2
            val indicator = findViewById<View>(R.id.indicator)
            val layoutParam = indicator.layoutParams as LinearLayout.LayoutParams
            layoutParam.width = indicatorLength
            layoutParam.setMargins(indicatorMargin, 0, indicatorMargin, 0)
            indicator.layoutParams = layoutParam
        }

        findViewById<TextView>(R.id.today).onClickNoRepeat { currentPage = Today }
        findViewById<TextView>(R.id.yesterday).onClickNoRepeat { currentPage = Yesterday }
        findViewById<TextView>(R.id.allDay).onClickNoRepeat { currentPage = AllDay }
        findViewById<TextView>(R.id.otherDay).onClickNoRepeat { showChooseDateDialog() }
        // Called directly because currentPage already starts as Today, so setting it would not
        // trigger the setter.
        selectToday()
    }

    override fun initData() {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so 1 is added to store the month as 1 to 12.
        date = arrayOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
    }

    private fun selectToday() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (todayFragment == null) {
            todayFragment = CouponHistoryFragment.getInstance(Date().time)
            // The tag is currentPage, which the setter has already updated to the new tab's name
            // before calling here.
            fragmentTransaction.add(R.id.content, todayFragment!!, currentPage)
        } else {
            fragmentTransaction.show(todayFragment!!)
        }
        if (lastFragment != null)
            fragmentTransaction.hide(lastFragment!!)
        lastFragment = todayFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(.0f)
    }

    private fun selectYesterday() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (yesterdayFragment == null) {
            // Goes back one day by subtracting the fixed 24-hour constant from the current time.
            yesterdayFragment = CouponHistoryFragment.getInstance(Date().time - day)
            fragmentTransaction.add(R.id.content, yesterdayFragment!!, currentPage)
        } else {
            fragmentTransaction.show(yesterdayFragment!!)
        }
        if (lastFragment != null)
            fragmentTransaction.hide(lastFragment!!)
        lastFragment = yesterdayFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(translationX.toFloat())
    }

    private fun selectAllDay() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (allDayFragment == null) {
            // Passes 0 instead of a timestamp for the all-days list.
            allDayFragment = CouponHistoryFragment.getInstance(0)
            fragmentTransaction.add(R.id.content, allDayFragment!!, currentPage)
        } else {
            fragmentTransaction.show(allDayFragment!!)
        }
        if (lastFragment != null)
            fragmentTransaction.hide(lastFragment!!)
        lastFragment = allDayFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(translationX.toFloat() * 2)
    }

    @SuppressLint("SetTextI18n")
    private fun selectOtherDay() {
        // Zero-pads month and day to two digits, so month 3 and day 7 show as 03 and 07.
        findViewById<TextView>(R.id.otherDay).text = "${date[0]}/${String.format("%02d", date[1])}/${String.format("%02d", date[2])}"
        findViewById<TextView>(R.id.otherDay).textColor = resources.getColor(R.color.text_blue)
        moveIndicator(translationX.toFloat() * 3)
        // Only records the page here, because the setter has no OtherDay branch. Leaving Today,
        // Yesterday or AllDay also means a later tap on one of them fires the setter again. This
        // value also becomes the tag of a newly added fragment.
        currentPage = OtherDay

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The first pick creates the fragment. Later picks reuse it and pass the new time through
        // setDate.
        if (otherDayFragment == null) {
            val calendar = Calendar.getInstance()
            // Converts the month back to zero-based for Calendar. Only year, month and day are
            // set, so the time of day stays at the current time.
            calendar.set(date[0], date[1] - 1, date[2])
            otherDayFragment = CouponHistoryFragment.getInstance(calendar.timeInMillis)
            fragmentTransaction.add(R.id.content, otherDayFragment!!, currentPage)
        } else {
            val calendar = Calendar.getInstance()
            calendar.set(date[0], date[1] - 1, date[2])
            otherDayFragment!!.setDate(calendar.timeInMillis)
            fragmentTransaction.show(otherDayFragment!!)
        }
        // Does not hide the date fragment when it is already the visible one, so picking another
        // date while on this tab keeps it shown.
        if (lastFragment != null && lastFragment != otherDayFragment)
            fragmentTransaction.hide(lastFragment!!)
        lastFragment = otherDayFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
    }

    /**
     * translationX is absolute, so each tab passes its index times the tab width.
     */
    private fun moveIndicator(x: Float) {
        findViewById<View>(R.id.indicator).animate()
                .translationX(x)
                .setDuration(AnimationDuration)
                .start()
    }

    private fun showChooseDateDialog() {
        // The pickers edit this copy, so dismissing the dialog without confirming leaves date
        // unchanged.
        val cloneDate = date.clone()
        val dialog = BottomSheetDialog(this)
        val contentView = dialog.layoutInflater.inflate(R.layout.dialog_choose_time, null)

        listOf<NumberPicker>(
                contentView.findViewById(R.id.pickerOne),
                contentView.findViewById(R.id.pickerTwo),
                contentView.findViewById(R.id.pickerThree)
        ).forEach { picker ->
            // Recolor the picker's private selection divider through reflection
            NumberPicker::class.java.getDeclaredField("mSelectionDivider").also {
                it.isAccessible = true
                it.set(picker, ColorDrawable(contentView.resources.getColor(R.color.picker_divider)))
            }
            // Blocks focus on the picker's inner text field so values can only be scrolled, not
            // typed.
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        contentView.findViewById<NumberPicker>(R.id.pickerOne).apply {
            minValue = 1970
            maxValue = 2100
            value = date[0]
            setOnValueChangedListener { _, _, newVal ->
                cloneDate[0] = newVal
                // Changing the year or month resets the day to 1, because the old day may not
                // exist in the new month, such as 31 in a 30-day month.
                cloneDate[2] = 1
                setDay(contentView.findViewById<NumberPicker>(R.id.pickerThree), cloneDate[0], cloneDate[1], 1)
            }
        }

        contentView.findViewById<NumberPicker>(R.id.pickerTwo).apply {
            minValue = 1
            maxValue = 12
            displayedValues = Array(12, init = { String.format("%02d", it + 1) })
            value = date[1]
            setOnValueChangedListener { _, _, newVal ->
                cloneDate[1] = newVal
                cloneDate[2] = 1
                setDay(contentView.findViewById<NumberPicker>(R.id.pickerThree), cloneDate[0], cloneDate[1], 1)
            }
        }

        contentView.findViewById<NumberPicker>(R.id.pickerThree).apply {
            setDay(this, cloneDate[0], cloneDate[1], cloneDate[2])
            setOnValueChangedListener { _, _, newVal ->
                cloneDate[2] = newVal
            }
        }

        // The edited copy is written back only here, then the tab is rebuilt through
        // selectOtherDay.
        contentView.findViewById<TextView>(R.id.complete).onClickNoRepeat {
            date[0] = cloneDate[0]
            date[1] = cloneDate[1]
            date[2] = cloneDate[2]
            dialog.dismiss()
            selectOtherDay()
        }

        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Rebuilds the day picker for the given month's length and selects the given day.
     */
    internal fun setDay(picker: NumberPicker, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month - 1, 1)
        // Returns 28 to 31 days. For example, month 2 in a leap year gives 29.
        val dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        val days = Array(dayCount, init = { String.format("%02d", it + 1) })
        picker.run {
            // displayedValues is cleared first because NumberPicker rejects a range larger than
            // the current displayed array. Without this, moving from a 28-day month to a 31-day
            // month would fail when maxValue is set.
            displayedValues = null
            minValue = 1
            maxValue = days.size
            displayedValues = days
            value = day
        }
    }

    companion object {
        const val Today = "TODAY"
        const val Yesterday = "YESTERDAY"
        const val AllDay = "ALL_DAY"
        const val OtherDay = "OTHER_DAY"
        const val AnimationDuration = 250L
        /**
         * The product, 86,400,000, fits within Int range, so this is an Int that widens when
         * subtracted from a Long time.
         */
        const val day = 3600 * 1000 * 24 // 24小时对应得毫秒数
    }
}
