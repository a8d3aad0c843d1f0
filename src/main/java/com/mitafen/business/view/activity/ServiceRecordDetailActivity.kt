/*
 * Shows the details of one service payment record. initData takes the record id from the "DATA"
 * intent extra and asks the presenter for that record. Every view is filled inside the success
 * callback, and the content view is only made visible there. The failure callback is empty, so on
 * an error the screen is left as it was.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.presenter.ServiceRecordDetailPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_service_record_detail.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ServiceRecordDetailActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_service_record_detail

    override fun initView() {
        titleTxt.text = "收款账单明细"
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        val id = intent.getStringExtra("DATA")
        mPresenter.getServiceRecordDetail(id, { record ->
            content.visibility = View.VISIBLE
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // time is given in seconds
            val date = format.format(Date(record.time.toLong() * 1000))
            tradeTime.text = date
            orderId.text = record.orderId
            ImageUtils.load(this, customerImg, record.customerImg)
            customerName.text = record.customerName
            // Formats the price to two decimals, so 12.5 shows as "12.50"; the default locale
            // decides the decimal separator.
            price.text = String.format("%.2f", record.price)
            orderType.text = "服务收款"
            // Only -1 to 2 are mapped; any other value throws inside the callback, so the status
            // and service list below are not filled.
            payType.text = when (record.payType){
                -1 -> "未付款"
                0 -> "微信"
                1 -> "支付宝"
                2 -> "零圆支付"
                else -> throw Exception("unknown type")
            }
            // Only codes 0 to 12 have labels; any other code throws before the service list is
            // built.
            status.text = when(record.orderStatus){
                5 -> "交易关闭"
                12 -> "已评价"
                11 -> "已使用"
                9 -> "已退款"
                3 -> "待评价"
                10 -> "待消费"
                0 -> "待付款"
                2 -> "待收货"
                1 -> "待发货"
                8 -> "退款中"
                4 -> "交易成功"
                6 -> "取消交易"
                7 -> "删除交易"
                else -> throw Exception("unknown type")
            }
            // Appends one TextView per service, such as "name x 2", to detailLayout; existing
            // children are not cleared, so a second load would add the rows again.
            for(service in record.serviceList){
                val textView = TextView(this)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                textView.setTextColor(textView.resources.getColor(R.color.text_black))
                textView.text = "${service.serviceName} x ${service.amount}"
                textView.maxLines = 2
                textView.ellipsize = TextUtils.TruncateAt.END
                detailLayout.addView(textView)
            }
        }, {

        })
    }

    /**
     * Built with this activity; initData relies on it to fetch the record.
     */
    override val mPresenter: ServiceRecordDetailPresenter = ServiceRecordDetailPresenter(this)
}
