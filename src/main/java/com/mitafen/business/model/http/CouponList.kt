/*
 * One page of coupons, plus the total page count for paging.
 */
package com.mitafen.business.model.http

import com.mitafen.business.model.bean.Coupon

data class CouponList(val items: List<Coupon>, val totalPage: Int)
