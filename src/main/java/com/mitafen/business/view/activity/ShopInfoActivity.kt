/*
 * Shows the shop's opening hours and booking switch and sends changes to them through
 * ShopInfoPresenter. The stored hours are "HH:mm" strings in UserInfo. initData turns them into
 * slot indices of timeArray, kept in date. The bottom-sheet dialog edits a copy of those indices.
 * Only the presenter's success callback writes the copy back to date and updates the hours label,
 * so a failed or dismissed edit leaves the shown hours as they were.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.ShopInfoPresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_shop_info.*

class ShopInfoActivity: BaseActivity() {

    override val layout: Int
        get() = R.layout.activity_shop_info

    override val mPresenter: ShopInfoPresenter = ShopInfoPresenter(this)

    @SuppressLint("SetTextI18n")
    override fun initView() {
        titleTxt.text = getString(R.string.shop_info)
        time.text = UserInfo.shopHoursOpen + "-" + UserInfo.shopHoursClose
        chooseTime.onClickNoRepeat { showChooseDateDialog() }
        acceptBooking.onClickNoRepeat {
            // The switch is selected while status is "0" (see initData). It sends "1" while
            // selected and "0" otherwise, and flips itself only in the success callback, so a
            // failed request leaves it unchanged.
            mPresenter.changeAcceptBooking(
                    if (acceptBooking.isSelected) "1" else "0", {
                acceptBooking.isSelected = !acceptBooking.isSelected
            }, {})
        }
    }

    override fun initData() {
        // Maps a stored time to its slot. For example, "08:30" is slot 17 (17 / 2 = 8 hours, 17 %
        // 2 * 30 = 30 minutes). An empty value falls back to slot 0, "00:00".
        date[0] = if (UserInfo.shopHoursOpen.isEmpty()) 0 else
            timeArray.indexOf(UserInfo.shopHoursOpen)

        date[1] = if (UserInfo.shopHoursClose.isEmpty()) 0 else
            timeArray.indexOf(UserInfo.shopHoursClose)

        acceptBooking.isSelected = UserInfo.status == "0"
    }

    // Half-hour slots of a day: "00:00", "00:30", ... "23:30"
    private val timeArray = Array(48, { i ->
        String.format("%02d", i / 2) + ":" + String.format("%02d", i % 2 * 30)
    })

    private val date = IntArray(2)

    @SuppressLint("SetTextI18n")
    private fun showChooseDateDialog() {
        // Picker changes go to this copy, so date keeps the last confirmed hours until the change
        // succeeds.
        val tempDate = date.copyOf()
        val dialog = BottomSheetDialog(this)
        val view = dialog.layoutInflater.inflate(R.layout.dialog_choose_time, null)

        // Recolour the private selection divider and keep the pickers from taking keyboard focus
        listOf(view.findViewById<NumberPicker>(R.id.pickerOne),
                view.findViewById<NumberPicker>(R.id.pickerTwo),
                view.findViewById<NumberPicker>(R.id.pickerThree)).forEach {
            // The divider drawable is held in a private field, so it is replaced by reflection.
            // getDeclaredField throws if no field of that name exists.
            val field = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            field.isAccessible = true
            field.set(it, ColorDrawable(view.resources.getColor(R.color.picker_divider)))
            it.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        view.findViewById<NumberPicker>(R.id.pickerOne).apply {
            minValue = 0
            maxValue = 47
            value = date[0]
            displayedValues = timeArray
            setOnValueChangedListener { _, _, newVal ->
                tempDate[0] = newVal
                checkTimeAvailable(tempDate, view.findViewById<TextView>(R.id.complete))
            }
        }

        view.findViewById<NumberPicker>(R.id.pickerTwo).apply {
            // The middle picker only shows a dash between the opening and closing times.
            displayedValues = arrayOf("——")
        }

        view.findViewById<NumberPicker>(R.id.pickerThree).apply {
            minValue = 0
            maxValue = 47
            value = date[1]
            displayedValues = timeArray
            setOnValueChangedListener { _, _, newVal ->
                tempDate[1] = newVal
                checkTimeAvailable(tempDate, view.findViewById<TextView>(R.id.complete))
            }
        }

        val completeButton = view.findViewById<TextView>(R.id.complete)
        // The value-change listeners fire only on changes, so the button state is set once here
        // for the starting values.
        checkTimeAvailable(tempDate, completeButton)

        completeButton.onClickNoRepeat {
            // Slot indices are turned back into "HH:mm" strings for the request.
            mPresenter.changeShopTime(
                    timeArray[tempDate[0]],
                    timeArray[tempDate[1]],
                    {
                        date[0] = tempDate[0]
                        date[1] = tempDate[1]
                        time.text = timeArray[date[0]] + "-" + timeArray[date[1]]
                        dialog.dismiss()
                    }, {})
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun checkTimeAvailable(array: IntArray, view: View) {
        // Closing must be strictly later than opening. Slots 17 to 18 enable the button, but 17 to
        // 17 or 30 to 10 disable it, so hours that run past midnight cannot be chosen.
        view.isEnabled = array[1] > array[0]
    }

}
