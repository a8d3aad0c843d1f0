/*
 * Loads reservation orders page by page for five order tabs, and keeps a separate next-page
 * counter for each tab key. A caller can pass an explicit page, such as 0 to refresh, or let the
 * default read that tab's counter. The counter is set to the requested page before the request and
 * goes up by one only when the response carries data. Unknown tab keys throw.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class MyOrderPresenter(view: BaseView) : BasePresenter(view) {

    /**
     * Each counter holds the next page to request for its tab, and all of them start at 0.
     */
    private var daichuliPage = 0
    private var daixiaofeiPage = 0
    private var yiwanchengPage = 0
    private var yiquxiaoPage = 0
    private var quanbuPage = 0

    fun getCurrentPage(orderType: String): Int = when (orderType) {
        "DAICHULI" -> daichuliPage
        "DAIXIAOFEI" -> daixiaofeiPage
        "YIWANCHENG" -> yiwanchengPage
        "YIQUXIAO" -> yiquxiaoPage
        "QUANBU" -> quanbuPage
        else -> throw Exception("Error type")
    }

    val pageSize = 20

    /**
     * currentPage defaults to the stored counter for orderType, so an unknown key throws before
     * any request is sent.
     */
    fun getReservationOrderList(orderType: String,
                                onComplete: (List<ReservationOrder>) -> Unit,
                                onError: () -> Unit,
                                currentPage: Int = when (orderType) {
                                    "DAICHULI" -> daichuliPage
                                    "DAIXIAOFEI" -> daixiaofeiPage
                                    "YIWANCHENG" -> yiwanchengPage
                                    "YIQUXIAO" -> yiquxiaoPage
                                    "QUANBU" -> quanbuPage
                                    else -> throw Exception("Error type")
                                }) {
        // Stores the requested page first, so passing 0 resets that tab even if the request later
        // fails.
        when (orderType) {
            "DAICHULI" -> daichuliPage = currentPage
            "DAIXIAOFEI" -> daixiaofeiPage = currentPage
            "YIWANCHENG" -> yiwanchengPage = currentPage
            "YIQUXIAO" -> yiquxiaoPage = currentPage
            "QUANBU" -> quanbuPage = currentPage
        }

        addNetSubscription(
            api.getReservationOrderList(
                // order status filter; null requests all orders
                UserInfo.userId, UserInfo.groupId, when (orderType) {
                    "DAICHULI" -> "1"
                    "DAIXIAOFEI" -> "2"
                    "YIWANCHENG" -> "3"
                    "YIQUXIAO" -> "4"
                    "QUANBU" -> null
                    else -> throw Exception("Error type")
                }, "$currentPage", "$pageSize"
            ),
            {
                // With data, the counter moves past the page just loaded, so a request for page 2
                // leaves it at 3. Null data reports an empty list and leaves the counter
                // unchanged.
                it.data?.let { orders ->
                    onComplete(orders)
                    when (orderType) {
                        "DAICHULI" -> daichuliPage = currentPage + 1
                        "DAIXIAOFEI" -> daixiaofeiPage = currentPage + 1
                        "YIWANCHENG" -> yiwanchengPage = currentPage + 1
                        "YIQUXIAO" -> yiquxiaoPage = currentPage + 1
                        "QUANBU" -> quanbuPage = currentPage + 1
                        else -> throw Exception("Error type")
                    }
                } ?: onComplete(listOf())
            },
            { onError() },
            false
        )
    }
}
