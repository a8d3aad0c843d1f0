/*
 * One order's customer, time and price, with no nullable fields.
 */
package com.mitafen.business.model.bean

data class ServiceRecord(
    val orderId:String,
    val customerImg:String,
    val customerName:String,
    val time:String,
    val price:Double,
)
