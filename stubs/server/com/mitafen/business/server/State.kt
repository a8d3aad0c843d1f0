// Stand-in for the app's backend data: the in-memory state of BackendServer, loaded from seed.json.
// JSON field names follow the app's beans; @Transient fields are the server's own links (not sent).
package com.mitafen.business.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.lang.reflect.Modifier
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** An account with one role (groupId "1".."5"); several accounts may share a phone. */
class User(
    val userId: String, val userName: String, var password: String, val groupId: String, var mobile: String,
    val name: String?, val shopsName: String?, val craftsmanName: String?, val shopsId: String?,
    var hasPayPass: Int, var payPass: String?,
    var orderNotify: Int, var collectionNotify: Int, var notification: Int,
    var token: String?
)

class Shop(val shopsId: String, var shopHoursOpen: String, var shopHoursClose: String, var status: String, val shopsUrl: String)

/** CraftsMenService; also the service rows of a PayRecord. */
data class ShopService(
    val id: String, val categoryName: String, val img: String, val serviceName: String, val salesPrice: Double,
    var amount: Int, @Transient val userId: String? = null
)

/** ReservationOrder. */
class Order(
    val id: Long, val reservationName: String, val reservationTime: String, val createTime: String,
    val payTime: String?, var updated: String?, val paymentPayTime: String?, val expiredTime: String?,
    val endTime: String?, val removeTime: String?, val reservationMoney: Double?, val price: Double?,
    val orderNum: String, val serviceCount: Int, val phone: String, var result: String?, var status: Int,
    var refuse: String?, val userImg: String, val userName: String, val userSex: Int,
    val serviceList: List<ResService>, @Transient val userId: String
)

class ResService(val name: String, val peopleAmount: Int, val craList: List<ResCraftsman>)
class ResCraftsman(val craName: String, val number: Int, val price: Double, val preMoney: Double)

/** Coupon; shopsId is the shop it belongs to (set to the verifying user's shop when used). */
class CouponItem(
    val subNumber: String, val subType: String, val expirationEnd: String, var status: Int, var updated: String,
    @Transient var shopsId: String, @Transient var usedBy: String?
)

/** ServiceRecordDetail (its first five fields are ServiceRecord); time in epoch seconds. */
class PayRecord(
    val orderId: String, val customerImg: String, val customerName: String, val time: String, val price: Double,
    val orderStatus: Int, val payType: Int, val orderType: Int, val serviceList: List<ShopService>,
    @Transient val userId: String
)

/** BusinessMessage. */
class BizMessage(
    val id: Long, val type: Int, val time: String, val status: String, val content: String, var read: Int,
    val extra: String, @Transient val userId: String
)

class Feedback(val type: String, val solveMan: String, val content: String?, val phone: String?, val photo: String?)
class Upload(val part: String, val fileName: String, val bytes: ByteArray, val url: String)

class State {
    val users = mutableListOf<User>()
    val shops = mutableListOf<Shop>()
    val services = mutableListOf<ShopService>()
    val orders = mutableListOf<Order>()
    val coupons = mutableListOf<CouponItem>()
    val records = mutableListOf<PayRecord>()
    val messages = mutableListOf<BizMessage>()
    val feedback = mutableListOf<Feedback>()
    val uploads = mutableListOf<Upload>()
    /** Files served under the base URL, by path (e.g. "files/app-2.apk", "files/upload/1-a.png"). */
    val files = mutableMapOf<String, ByteArray>()
    /** The last code sent to each phone. */
    val codes = mutableMapOf<String, String>()
    var latestVersion = 0
    var latestDescribe = ""

    fun user(userId: String) = users.find { it.userId == userId }
    fun userByName(userName: String) = users.find { it.userName == userName }
    fun order(id: Long) = orders.find { it.id == id }
    fun coupon(subNumber: String) = coupons.find { it.subNumber == subNumber }

    companion object {
        const val SECONDS = "s"
        private const val FULL = "yyyy-MM-dd HH:mm:ss"
        private val INDEX = Regex("\\{i(?:\\+(\\d+))?}")
        private val RELATIVE = Regex("now(?:([+-])(\\d+)([mhd]))?(?:@(\\d\\d):(\\d\\d))?")

        /**
         * Seed conventions: an element with "repeat": n stands for n copies, where "{i}" / "{i+K}" in its
         * strings become the copy's index (plus K) and a numeric "id" grows by the index; a string
         * "now", "now-20m", "now+3d@15:00" (units m, h, d; @ sets the time of day) is a time relative
         * to loading, written in the field's format (epoch seconds for SECONDS).
         */
        fun load(file: File): State {
            val root = JsonParser.parseString(file.readText()).asJsonObject
            val gson = GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create()
            fun <T> list(key: String, cls: Class<Array<T>>, formats: Map<String, String> = emptyMap()) =
                gson.fromJson(expand(root.getAsJsonArray(key) ?: JsonArray(), formats), cls).toList()
            return State().apply {
                users += list("users", Array<User>::class.java)
                shops += list("shops", Array<Shop>::class.java)
                services += list("services", Array<ShopService>::class.java)
                orders += list("orders", Array<Order>::class.java, mapOf("reservationTime" to "yyyy-MM-dd HH:mm"))
                coupons += list("coupons", Array<CouponItem>::class.java,
                    mapOf("updated" to SECONDS, "expirationEnd" to "yyyy-MM-dd"))
                records += list("records", Array<PayRecord>::class.java, mapOf("time" to SECONDS))
                messages += list("messages", Array<BizMessage>::class.java, mapOf("time" to "yyyy-MM-dd HH:mm"))
                root.getAsJsonObject("version").let {
                    latestVersion = it["number"].asInt
                    latestDescribe = it["describe"].asString
                }
            }
        }

        private fun expand(array: JsonArray, formats: Map<String, String>): JsonArray {
            val out = JsonArray()
            for (element in array) {
                val o = element.asJsonObject
                val n = o["repeat"]?.asInt ?: 1
                for (i in 0 until n) {
                    val copy = JsonObject()
                    for ((k, v) in o.entrySet()) if (k != "repeat") copy.add(k, when {
                        k == "id" && v.isJsonPrimitive && v.asJsonPrimitive.isNumber -> JsonPrimitive(v.asLong + i)
                        v.isJsonPrimitive && v.asJsonPrimitive.isString -> JsonPrimitive(time(
                            INDEX.replace(v.asString) { (i + (it.groupValues[1].toIntOrNull() ?: 0)).toString() },
                            formats[k] ?: FULL))
                        else -> v
                    })
                    out.add(copy)
                }
            }
            return out
        }

        private fun time(s: String, format: String): String {
            val m = RELATIVE.matchEntire(s) ?: return s
            val (sign, num, unit, hh, mm) = m.destructured
            var t = LocalDateTime.now().withNano(0)
            if (num.isNotEmpty()) {
                val d = if (sign == "-") -num.toLong() else num.toLong()
                t = when (unit) { "m" -> t.plusMinutes(d); "h" -> t.plusHours(d); else -> t.plusDays(d) }
            }
            if (hh.isNotEmpty()) t = t.withHour(hh.toInt()).withMinute(mm.toInt()).withSecond(0)
            return format(t, format)
        }

        fun format(t: LocalDateTime, format: String = FULL): String =
            if (format == SECONDS) t.atZone(ZoneId.systemDefault()).toEpochSecond().toString()
            else t.format(DateTimeFormatter.ofPattern(format))
    }
}
