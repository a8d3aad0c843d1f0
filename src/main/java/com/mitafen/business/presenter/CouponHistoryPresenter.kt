/*
 * Loads coupon history for the current shop one page of 10 at a time, keeping the next page number
 * between calls so that repeated getHistory calls page forward.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class CouponHistoryPresenter(view: BaseView) : BasePresenter(view) {

    private var currentPage = 1

    companion object {
        const val pageSize = "10"
    }

    fun getHistory(
        beginDate: String,
        endDate: String,
        onComplete: (Pair<Boolean, List<Coupon>>) -> Unit,
        onError: () -> Unit,
        currentPage: Int = this.currentPage
    ) {
        this.currentPage = currentPage
        addNetSubscription(api.getCouponHistory(UserInfo.shopsId, beginDate, endDate, pageSize, currentPage.toString()),
            {
                this@CouponHistoryPresenter.currentPage = currentPage + 1
                // Example: page 3 of 3 loads, currentPage becomes 4, so the Boolean is false and
                // no further page remains.
                onComplete(Pair(this@CouponHistoryPresenter.currentPage <= it.data!!.totalPage, it.data!!.items))
            },
            {
                onError()
            },
            false
        )
    }

}
