/*
 * Repeats ServiceRecord's fields, adding integer status, payment and order-type codes and
 * CraftsMenService entries.
 */
package com.mitafen.business.model.bean

data class ServiceRecordDetail(
    val orderId:String,
    val customerImg:String,
    val customerName:String,
    val time:String,
    val price:Double,
    val orderStatus:Int,
    val payType:Int,
    val orderType:Int,
    val serviceList:List<CraftsMenService>,
)
