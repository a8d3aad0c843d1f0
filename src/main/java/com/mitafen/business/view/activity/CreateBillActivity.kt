/*
 * Lets the user pick service items and quantities while a running item count and total price are
 * kept, then passes the chosen ids and counts as JSON to ShowQRCodeActivity. initData asks the
 * presenter for the service list and fills the adapter. Each row's minus, plus and add buttons
 * change that item's own amount and push the same change into the activity totals through
 * setAmount and setMoney. The per-item counts live on the CraftsMenService objects in
 * adapter.mData, which the confirm handler reads back. The lateinit adapter is assigned in
 * initView, so that must run before initData or any click touches it.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.CraftsMenService
import com.mitafen.business.presenter.CreateBillPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseActivity
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_create_bill.*
import kotlinx.android.synthetic.main.item_crafts_service.view.*
import org.jetbrains.anko.startActivity
import java.math.BigDecimal

class CreateBillActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_create_bill

    override val mPresenter = CreateBillPresenter(this)

    companion object {
        // Bounds for a single item's count: minus stops at min, plus and add stop at max.
        const val min = 0
        const val max = 99
    }

    /**
     * Total of all item counts across rows, kept in step with each row's change rather than
     * recounted.
     */
    private var amount = 0
    /**
     * Running price total, updated by adding price times count change on every click.
     */
    private var money = 0.0

    @SuppressLint("SetTextI18n")
    private fun setMoney(money: Double) {
        this.money = money
        // Shows two decimals, e.g. 12.5 becomes "¥12.50".
        allMoney.text = "¥${String.format("%.2f", money)}"
    }

    @SuppressLint("SetTextI18n")
    private fun setAmount(amount: Int) {
        this.amount = amount
        number.text = "共${amount}项"
        confirm.text = "去收钱（$amount）"
        // Confirm stays disabled until at least one item is selected.
        confirm.isEnabled = amount != 0
    }

    override fun initView() {
        titleTxt.text = "选择消费项目"
        rightTxt.text = "记录"
        rightTxt.onClickNoRepeat {
            startActivity<BillHistoryActivity>()
        }

        adapter = Adapter(R.layout.item_crafts_service)
        loadMoreAndRefreshView.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        loadMoreAndRefreshView.findViewById<RecyclerView>(R.id.list).adapter = adapter

        confirm.onClickNoRepeat {
            showLoading()
            // Only items with a positive count are sent; rows a=2 and b=0 give {"a":2}.
            val map = HashMap<String, Int>()
            adapter.mData.forEach {
                if (it.amount > 0) {
                    map[it.id] = it.amount
                }
            }
            hideLoading()
            startActivity<ShowQRCodeActivity>(Pair("DATA", Gson().toJson(map)))
        }
    }

    override fun initData() {
        setAmount(0)
        setMoney(0.0)

        loadMoreAndRefreshView.showLoading()
        // The first lambda receives the loaded list, the second runs on failure.
        mPresenter.getServiceList({
            if (it.isEmpty()) {
                loadMoreAndRefreshView.showNoData()
                // With nothing to sell, the confirm bar is hidden entirely.
                confirmLayout.visibility = View.GONE
            } else {
                loadMoreAndRefreshView.showContent()
                confirmLayout.visibility = View.VISIBLE
                adapter.addData(it)
                adapter.notifyDataSetChanged()
            }
        }, {
            loadMoreAndRefreshView.showLoadFail()
        })
    }

    private lateinit var adapter: Adapter
    inner class Adapter(override val layout: Int) : BaseAdapter<CraftsMenService>() {

        @SuppressLint("SetTextI18n")
        override fun bindData(view: View, data: CraftsMenService, position: Int) {
            // Items of the same category as the previous one get a divider instead of a category header
            if (position != 0 && adapter.mData[position -1].categoryName == data.categoryName) {
                view.line.visibility = View.VISIBLE
                view.category.visibility = View.GONE
            } else {
                view.line.visibility = View.GONE
                view.category.visibility = View.VISIBLE
                view.category.text = data.categoryName
            }
            ImageUtils.load(this@CreateBillActivity, view.img, data.img)
            view.serviceName.text = data.serviceName
            view.price.text = "¥${String.format("%.2f", data.salesPrice)}"
            view.numTxt.text = data.amount.toString()

            checkToShowEditNum(view, data)

            view.minus.onClickNoRepeat {
                // The change is the new count minus the old, so at min it is 0 and the totals stay
                // put.
                val amount = Math.max(min, data.amount - 1)
                setAmount(this@CreateBillActivity.amount + (amount - data.amount))
                // BigDecimal arithmetic: money 30.0, price 15.0 and change -1 give 15.0, converted
                // back to Double.
                setMoney(BigDecimal(money).add(BigDecimal(data.salesPrice).multiply(BigDecimal(amount - data.amount))).toDouble())
                // The stored count is updated only after both totals have used the old value to
                // compute the change.
                data.amount = amount
                view.numTxt.text = data.amount.toString()
                checkToShowEditNum(view, data)
            }
            view.plus.onClickNoRepeat {
                // At max (99) the change is 0, so further presses do nothing.
                val amount = Math.min(max, data.amount + 1)
                setAmount(this@CreateBillActivity.amount + (amount - data.amount))
                setMoney(BigDecimal(money).add(BigDecimal(data.salesPrice).multiply(BigDecimal(amount - data.amount))).toDouble())
                data.amount = amount
                view.numTxt.text = data.amount.toString()
                checkToShowEditNum(view, data)
            }
            view.add.onClickNoRepeat {
                // Same as plus, but this button is shown only at count 0, so it takes an item from
                // 0 to 1.
                val amount = Math.min(max, data.amount + 1)
                setAmount(this@CreateBillActivity.amount + (amount - data.amount))
                setMoney(BigDecimal(money).add(BigDecimal(data.salesPrice).multiply(BigDecimal(amount - data.amount))).toDouble())
                data.amount = amount
                view.numTxt.text = data.amount.toString()
                checkToShowEditNum(view, data)
            }
        }

        /**
         * Switches a row between the lone add button at count 0 and the minus, count and plus
         * controls otherwise.
         */
        fun checkToShowEditNum(view: View, data: CraftsMenService) {
            if (data.amount == 0) {
                view.minus.visibility = View.GONE
                view.plus.visibility = View.GONE
                view.numTxt.visibility = View.GONE
                view.add.visibility = View.VISIBLE
            } else {
                view.minus.visibility = View.VISIBLE
                view.plus.visibility = View.VISIBLE
                view.numTxt.visibility = View.VISIBLE
                view.add.visibility = View.GONE
            }
        }
    }
}
