/*
 * Shows one reservation order, lets the merchant accept or refuse it while it waits, and counts
 * down the time left to accept. initData takes the order id from the "DATA" extra, loads the order
 * through the presenter, and fills the page according to its status code; status 2 also starts the
 * countdown in task. The accept dialog, the refuse dialog and an expired countdown all call
 * updateOrder with a new status code, then set RESULT_OK and call initData again to reload. The
 * order, the open dialog and the pending flag are shared between the load callback, the dialogs
 * and the countdown.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.presenter.YuYueDetailPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_yuyue_detail.*
import org.jetbrains.anko.dip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class YuYueDetailActivity : BaseActivity() {
    /**
     * Order id from the "DATA" intent extra; each reload sends it to getOrderDetail.
     */
    private lateinit var id: String
    /**
     * Last loaded order, replaced on every reload; the dialogs and the timeout call read its id
     * and fields.
     */
    private lateinit var order: ReservationOrder
    /**
     * Acceptance window in seconds, counted from the order's payTime: 15 * 60 = 900 seconds.
     */
    val overtime = 15 * 60
    override val layout = R.layout.activity_yuyue_detail
    override val mPresenter = YuYueDetailPresenter(this)
    /**
     * Holds the dialog currently shown, so a finished load can dismiss it; each dialog that opens
     * replaces it.
     */
    private var dialog: AlertDialog? = null
    // True while the loaded order waits to be accepted; the countdown runs only then.
    private var pending = false

    override fun initView() {
        titleTxt.text = "预约详情"
        // Both dialogs read order, which is only set once the detail load succeeds.
        accept.onClickNoRepeat {
            showAcceptDialog()
        }
        refuse.onClickNoRepeat {
            showRefuseDialog()
        }

    }

    /**
     * Reloads the order and redraws the page; it is called again after every successful status
     * change.
     */
    @SuppressLint("SetTextI18n")
    override fun initData() {
        // A reload (after accepting, refusing or timing out) ends the running countdown.
        pending = false
        intent?.apply {
            getStringExtra("DATA")?.let {
                id = it
            }
        }
        // The failure callback is empty, so the content stays hidden unless a load succeeds.
        mPresenter.getOrderDetail(id, {
            dialog?.dismiss()
            order = it
            content.visibility = View.VISIBLE
            ImageUtils.loadCircleWithPlaceHold(this, userImg, it.userImg, null)
            if (it.status == 2) {
                tx1.visibility = View.VISIBLE
                countDown.visibility = View.VISIBLE
                status.visibility = View.GONE
                acceptLayout.visibility = View.VISIBLE
                // payTime is parsed in the device's default time zone and divided by 1000, giving
                // epoch seconds, the same unit task uses for the current time.
                val payTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(it.payTime).time / 1000
                pending = true
                task(payTime)

            } else {
                tx1.visibility = View.GONE
                countDown.visibility = View.GONE
                status.visibility = View.VISIBLE
                acceptLayout.visibility = View.GONE
            }
            val serviceListLayout = findViewById<LinearLayout>(R.id.serviceList)
            // Cleared first so that a reload does not append a second copy of the service rows.
            serviceListLayout.removeAllViews()
            for (data in it.serviceList) {
                val view = layoutInflater.inflate(R.layout.item_yuyue_detail, serviceListLayout, false)
                // A peopleAmount of 2 gives "name x2"; an amount of 1 shows the name alone.
                view.findViewById<TextView>(R.id.serviceItemName).text =
                    data.name + (if (data.peopleAmount != 1) " x" + data.peopleAmount else "")
                for (cData in data.craList) {
                    // Inflated against the craftsmen container for layout params but not attached,
                    // then added explicitly below.
                    val cView = layoutInflater.inflate(
                        R.layout.item_yuyue_craftsman,
                        view.findViewById<LinearLayout>(R.id.craftsmen),
                        false
                    )
                    cView.findViewById<TextView>(R.id.craftsman).text =
                        cData.craName + if (cData.number != 1) " x" + cData.number else ""
                    // Both amounts use two decimals, for example 12.5 becomes "¥12.50".
                    cView.findViewById<TextView>(R.id.prepay).text =
                        "¥" + "%.2f".format(cData.preMoney)
                    cView.findViewById<TextView>(R.id.allPrice).text = "¥" + "%.2f".format(cData.price)
                    view.findViewById<LinearLayout>(R.id.craftsmen).addView(cView)
                }
                serviceListLayout.addView(view)
            }
            // Only status 8 shows the full price with the fee, for example price 200 and
            // reservationMoney 20 give "¥200.00(含20.00元预约费)"; every other status shows just the
            // prepaid amount.
            if (it.status == 8) {
                money.text = "¥" + "%.2f".format(it.price) + "(含" + "%.2f".format(it.reservationMoney) + "元预约费)"
                moneyTag.text = "订单金额"
            } else {
                money.text = "¥" + "%.2f".format(it.reservationMoney)
                moneyTag.text = "预付金"
            }
            // tx2 and tx3 show the time lines that go with each status; a status not listed here
            // leaves the status text and these lines as they were.
            when (it.status) {
                2 -> {
                    status.text = "待接单"
                    tx2.visibility = View.GONE
                    tx3.visibility = View.GONE

                }
                3, 7 -> {
                    status.text = "未接单，用户主动取消"
                    tx2.visibility = View.VISIBLE
                    tx3.visibility = View.GONE
                    tx2.text = "取消时间    " + it.removeTime
                }
                5 -> {
                    status.text = "超时未接单，订单取消"
                    tx2.visibility = View.VISIBLE
                    tx3.visibility = View.GONE
                    tx2.text = "取消时间    " + it.updated
                }
                6 -> {
                    status.text = "已接单，等待用户到店"
                    tx2.visibility = View.VISIBLE
                    tx3.visibility = View.GONE
                    tx2.text = "接单时间    " + it.updated
                }
                8 -> {
                    status.text = "已完成"
                    tx2.visibility = View.VISIBLE
                    tx3.visibility = View.VISIBLE
                    tx2.text = "接单时间    " + it.updated
                    tx3.text = "完成时间    " + it.paymentPayTime
                }
                9 -> {
                    status.text = "逾期未到店，订单关闭"
                    tx2.visibility = View.VISIBLE
                    tx3.visibility = View.VISIBLE
                    tx2.text = "接单时间    " + it.updated
                    tx3.text = "完成时间    " + it.endTime
                }
                4 -> {
                    status.text = "已拒单"
                    tx2.visibility = View.VISIBLE
                    tx2.text = "拒单时间    " + it.updated
                    // The reason line appears only when a refusal reason was given.
                    if (it.refuse.isNullOrEmpty()) {
                        tx3.visibility = View.GONE
                    } else {
                        tx3.visibility = View.VISIBLE
                        tx3.text = "拒单原因    " + it.refuse
                    }
                }
            }
            arriveTime.text = it.reservationTime
            serviceName.text = it.reservationName
            // Names are joined with "、" and the trailing separator is cut off below, for example A
            // and B become "A、B".
            val craftsmen = StringBuilder("")
            for (item in it.serviceList) {
                for (data in item.craList) {
                    craftsmen.append(data.craName).append("、")
                }
            }
            if (craftsmen.isNotEmpty()) {
                this.craftsmen.text = craftsmen.substring(0, craftsmen.length - 1)
            } else {
                craftsmenLayout.visibility = View.GONE
            }
            // The phone number is masked until the order has been accepted or completed
            findViewById<TextView>(R.id.user).text = it.userName + "(" + (if (it.status == 6 || it.status == 8) it.phone else buildString {
                // Needs a phone of at least 11 characters; e.g. "13812345678" becomes
                // "138****5678", keeping the first three and the last four.
                append(it.phone.substring(0, 3))
                append("****")
                append(it.phone.substring(7, 11))
            }) + ")"
            userCount.text = "${it.serviceCount}人"
            // The message text is set only in the branch that shows it.
            messageLayout.visibility = if (it.result.isNullOrEmpty()) {
                View.GONE
            } else {
                message.text = it.result
                View.VISIBLE
            }
            orderId.text = "订单号码    " + it.orderNum
            time.text = "订单时间    " + it.createTime
        }, {})

    }

    // Counts down the time left to accept the order; once it runs out the order is marked as timed out
    fun task(time: Long) {
        // Runs on the UI thread through the countdown view's handler.
        countDown.post {
            // initData clears pending before each reload, so a chain started by an earlier load
            // stops here and only the new chain keeps ticking.
            if (!pending || isDestroyed) return@post
            val currentTime = System.currentTimeMillis() / 1000
            // Seconds left in the window, for example payTime 1000 and now 1300 give 900 - 300 =
            // 600, shown as "10:00".
            val countDown = overtime - (currentTime - time)
            if (countDown > 0) {
                this.countDown.text = SimpleDateFormat(
                    "mm:ss",
                    Locale.getDefault()
                ).format(Date(countDown * 1000))
                // Re-posts itself every second until the window is used up, the order is reloaded
                // or the page is destroyed.
                this.countDown.postDelayed({ task(time) }, 1000)
            } else {
                // Time is up, so the order is sent as status 5; the page reloads only on success,
                // and no further tick is scheduled from here.
                mPresenter.updateOrder(order.id.toString(), 5, null, {
                    setResult(Activity.RESULT_OK)
                    initData()
                }, {})
            }
        }
    }

    /**
     * Builds the accept dialog from the loaded order and sends status 6 when confirmed.
     */
    @SuppressLint("SetTextI18n")
    private fun showAcceptDialog() {
        dialog = AlertDialog.Builder(this).create()
        val window = dialog!!.window
        // Pans the window instead of resizing it when the soft keyboard opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        val inflater = dialog!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_accept, null)
        view.findViewById<ImageView>(R.id.close).onClickNoRepeat {
            dialog!!.dismiss()
        }
        ImageUtils.loadCircleWithPlaceHold(this, view.findViewById(R.id.image), order.userImg, null)
        view.findViewById<TextView>(R.id.name).text = order.userName
        view.findViewById<TextView>(R.id.time1).text = order.reservationTime
        // 1 shows the male icon, 2 the female icon and 0 hides it; other values leave the icon as
        // the layout defines it.
        when (order.userSex) {
            1 -> {
                view.findViewById<ImageView>(R.id.sex).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.sex).setImageResource(R.mipmap.male)
            }
            2 -> {
                view.findViewById<ImageView>(R.id.sex).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.sex).setImageResource(R.mipmap.female)
            }
            0 -> {
                view.findViewById<ImageView>(R.id.sex).visibility = View.GONE
            }
        }
        view.findViewById<TextView>(R.id.service).text = order.reservationName
        view.findViewById<TextView>(R.id.count).text = "${order.serviceCount}人"
        view.findViewById<TextView>(R.id.confirm).onClickNoRepeat {
            // On success the page reloads, and the dialog is dismissed here as well as by the load
            // callback.
            mPresenter.updateOrder(order.id.toString(), 6, null, {
                setResult(Activity.RESULT_OK)
                initData()
                dialog!!.dismiss()
            }, {})
        }
        dialog!!.setView(view)
        // Because the dialog cannot be cancelled, only the close icon or a successful confirm
        // closes it.
        dialog!!.setCancelable(false) //设置用户不能取消，去掉则不设置
        dialog!!.show()
        // The transparent background and the 250dp width are set once the dialog has been shown.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        window.attributes = window.attributes.apply {
            width = dip(250)
        }
    }

    /**
     * Builds the refuse dialog, which sends status 4 with the typed reason.
     */
    private fun showRefuseDialog() {
        dialog = AlertDialog.Builder(this).create()
        val inflater = dialog!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_refuse, null)
        view.findViewById<ImageView>(R.id.close2).onClickNoRepeat {
            dialog!!.dismiss()
        }
        view.findViewById<EditText>(R.id.refuseEdit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(str: CharSequence, start: Int, before: Int, count: Int) {
                // Shows the typed length against 30, for example 12 characters give "12/30"; this
                // code only displays the count and does not limit it.
                view.findViewById<TextView>(R.id.num).text = str.length.toString() + "/30"
            }

            override fun afterTextChanged(str: Editable?) {
            }
        })

        view.findViewById<TextView>(R.id.cancel).onClickNoRepeat {
            // An empty reason is sent as an empty string, and the detail page then shows no reason
            // line.
            mPresenter.updateOrder(
                order.id.toString(),
                4,
                view.findViewById<EditText>(R.id.refuseEdit).text.toString(),
                {
                    setResult(Activity.RESULT_OK)
                    initData()
                    dialog!!.dismiss()
                },
                {})
        }
        dialog!!.setView(view)
        dialog!!.setCancelable(false) //设置用户不能取消，去掉则不设置
        dialog!!.show()
        val window = dialog!!.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        window.attributes = window.attributes.apply {
            width = dip(250)
        }
    }

}
