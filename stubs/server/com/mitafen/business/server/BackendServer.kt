// Stand-in for the app's backend (every endpoint of model/http/HttpApi.kt): a small HTTP server on
// loopback working on the in-memory State seeded from seed.json. Answers JsonResult-shaped JSON.
package com.mitafen.business.server

import com.google.gson.GsonBuilder
import com.mitafen.business.model.bean.Role
import com.mitafen.business.model.bean.Update
import com.mitafen.business.model.http.LoginData
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.random.Random

class BackendServer(seed: File = File("stubs/server/seed.json")) {
    val state: State = State.load(seed)
    private var server: HttpServer? = null
    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int): BackendServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** A refused request: answered with success false, this message and code. */
    private class Bad(message: String, val code: String = "400") : Exception(message)
    private class Ok(val data: Any?, val code: String)
    private class Reply(val success: Boolean, val data: Any?, val code: String, val message: String)
    private class CouponPage(val items: List<CouponItem>, val totalPage: Int)

    private class Req(val q: Map<String, String>, val ex: HttpExchange, val body: ByteArray) {
        fun p(k: String, allowEmpty: Boolean = false) =
            q[k]?.takeIf { allowEmpty || it.isNotEmpty() } ?: throw Bad("缺少参数 $k")
        fun int(k: String) = p(k).toIntOrNull() ?: throw Bad("参数 $k 错误")
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val phoneRule = Regex("1\\d{10}")
    private val hourRule = Regex("([01]\\d|2[0-3]):[0-5]\\d")
    private val fullTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val tabs = mapOf("1" to listOf(2), "2" to listOf(6), "3" to listOf(8), "4" to listOf(3, 4, 5, 7, 9))

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.path.trimStart('/')
        val (status, bytes, type) = synchronized(state) {
            val file = state.files[path]
            val route = routes[path]
            when {
                file != null -> Triple(200, file, "application/octet-stream")
                route == null -> Triple(404, json(Reply(false, null, "404", "接口不存在")), JSON)
                else -> Triple(200, json(try {
                    when (val r = route(Req(params(ex, body), ex, body))) {
                        is Ok -> Reply(true, r.data, r.code, "")
                        else -> Reply(true, r, "200", "")
                    }
                } catch (e: Bad) {
                    Reply(false, null, e.code, e.message!!)
                } catch (e: Exception) {
                    Reply(false, null, "400", "参数错误")
                }), JSON)
            }
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun json(o: Any) = gson.toJson(o).toByteArray()

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }

    /** The query's parameters and a form body's fields; passwords are read from the form body alone. */
    private fun params(ex: HttpExchange, body: ByteArray): Map<String, String> =
        query(ex.requestURI.rawQuery).filterKeys { it !in secrets } +
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith(FORM)) query(String(body)) else emptyMap()

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    private fun now() = State.format(LocalDateTime.now())

    private fun user(r: Req, key: String = "userId") = state.user(r.p(key)) ?: throw Bad("用户不存在")

    private fun phone(s: String) = s.takeIf { phoneRule.matches(it) } ?: throw Bad("请输入正确的手机号")

    private fun order(r: Req) = state.order(r.p("id").toLong()) ?: throw Bad("订单不存在")

    private fun coupon(r: Req) = state.coupon(r.p("code")) ?: throw Bad("无效的券码")

    private fun <T> page(list: List<T>, r: Req, pageKey: String = "pageNum", sizeKey: String = "size", first: Int = 0): List<T> {
        val page = r.int(pageKey) - first
        val size = r.int(sizeKey)
        if (page < 0 || size <= 0) throw Bad("分页参数错误")
        return list.drop(page * size).take(size)
    }

    private fun login(u: User): LoginData {
        val s = state.shops.find { it.shopsId == u.shopsId }
        return LoginData(u.userName, u.userId, u.groupId, u.mobile, u.hasPayPass, u.orderNotify, u.collectionNotify,
            u.notification, Role(u.name, u.shopsName, u.craftsmanName, false, s?.shopHoursClose,
                s?.shopHoursOpen, u.shopsId, s?.status, s?.shopsUrl))
    }

    /** Sends a fresh code to the phone (kept in the state, as an SMS would carry it); the reply carries no code. */
    private fun newCode(r: Req): Any? {
        state.codes[phone(r.p("phone"))] = "%04d".format(Random.nextInt(10000))
        return null
    }

    /** The phone, when the request's code is the one last sent to it. */
    private fun checked(r: Req, key: String = "phone"): String {
        val phone = phone(r.p(key))
        if (state.codes[phone] != r.p("code")) throw Bad("手机号与验证码不匹配，请重新获取")
        return phone
    }

    private fun notify(set: (User, Int) -> Unit): (Req) -> Any? = { r ->
        val v = r.p("status")
        if (v != "0" && v != "1") throw Bad("状态错误")
        set(user(r), v.toInt())
        null
    }

    private fun seconds(s: String) = LocalDateTime.parse(s, fullTime).atZone(ZoneId.systemDefault()).toEpochSecond()

    /** The file parts (field name, file name, bytes) of a multipart/form-data body. */
    private fun fileParts(r: Req): List<Triple<String, String, ByteArray>> {
        val boundary = r.ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw Bad("没有文件")
        return String(r.body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val end = part.indexOf("\r\n\r\n")
            if (end < 0) return@mapNotNull null
            val head = part.substring(0, end)
            val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            Triple(name, String(file.toByteArray(Charsets.ISO_8859_1)),
                part.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "shop/user/phone/logon" to ::newCode,
        "shop/user/phone/getMessage" to ::newCode,
        "shop/user/checkCode" to { r -> checked(r); null },
        "shop/user/code/logon" to { r ->
            val u = state.userByName(r.p("code"))?.takeIf { it.password == r.p("pass") }
                ?: throw Bad("用户名或密码错误")
            u.token = r.p("token", true)
            Ok(login(u), if (u.mobile.isEmpty()) "2000201" else "200")
        },
        "shop/user/getUserGroup" to { r ->
            val phone = checked(r)
            state.users.filter { it.mobile == phone }.map { login(it) }.ifEmpty { throw Bad("该手机号未绑定账号") }
        },
        "shop/user/setToken" to { r -> user(r).token = r.p("token", true); null },
        "shop/user/user/getInfo" to { r ->
            val u = user(r)
            if (r.p("groupId") != u.groupId) throw Bad("角色不存在")
            if (u.token == null || r.ex.requestHeaders.getFirst("token") != u.token) throw Bad("登录已过期，请重新登录", "403")
            login(u)
        },
        "shop/user/logout" to { r -> user(r).token = null; null },
        "shop/user/edit" to { r -> val m = checked(r, "mobile"); user(r).mobile = m; null },
        "shop/user/editPass" to { r ->
            val u = user(r)
            if (u.password != r.p("oldPass")) throw Bad("原密码错误")
            val p = r.p("newPass")
            if (p.length !in 6..16) throw Bad("密码长度为6-16位")
            u.password = p
            null
        },
        "shop/user/editPayPass" to { r -> val u = user(r); u.payPass = r.p("pass"); u.hasPayPass = 1; null },
        "shop/user/checkPayPass" to { r ->
            val u = user(r)
            when (u.payPass) {
                null -> throw Bad("未设置支付密码")
                r.p("pass") -> null
                else -> throw Bad("支付密码错误")
            }
        },
        "shop/user/changeNotification" to notify { u, v -> u.notification = v },
        "shop/user/voiceNotify/order" to notify { u, v -> u.orderNotify = v },
        "shop/user/voiceNotify/makeCollection" to notify { u, v -> u.collectionNotify = v },
        "shop/shop/edit" to { r ->
            val shop = state.shops.find { it.shopsId == r.p("shopsId") } ?: throw Bad("店铺不存在")
            val status = r.q["status"]
            if (status != null) {
                if (status != "0" && status != "1") throw Bad("状态错误")
                shop.status = status
            } else {
                val open = r.p("shopHoursOpen")
                val close = r.p("shopHoursClose")
                if (!hourRule.matches(open) || !hourRule.matches(close)) throw Bad("营业时间格式错误")
                if (close <= open) throw Bad("打烊时间需晚于开门时间")
                shop.shopHoursOpen = open
                shop.shopHoursClose = close
            }
            null
        },
        "shop/suggest/add" to { r ->
            val u = user(r, "solveMan")
            state.feedback += Feedback(r.p("type"), u.userId, r.q["content"], r.q["phone"], r.q["photo"])
            null
        },
        "shop/file/fileUpload" to { r ->
            fileParts(r).ifEmpty { throw Bad("没有文件") }.joinToString(",") { (part, name, bytes) ->
                val path = "files/upload/${state.uploads.size + 1}-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
                state.files[path] = bytes
                (baseUrl + path).also { state.uploads += Upload(part, name, bytes, it) }
            }
        },
        "shop/update/version" to { r ->
            val v = r.int("versionNum")
            r.p("type")
            if (v >= state.latestVersion) throw Bad("已是最新版本", "201")
            val path = "files/app-${state.latestVersion}.apk"
            state.files.getOrPut(path) { ByteArray(4096) { (it % 251).toByte() } }
            Update(baseUrl + path, state.latestDescribe)
        },
        "shop/trade/serviceList" to { r ->
            val u = user(r)
            r.p("type")
            state.services.filter { it.userId == u.userId }.map { it.copy(amount = 0) }
        },
        "shop/trade/serviceRecordList" to { r ->
            val u = user(r)
            r.p("type")
            page(state.records.filter { it.userId == u.userId }.sortedByDescending { it.time.toLong() }, r)
        },
        "shop/trade/serviceRecordDetail" to { r ->
            state.records.find { it.orderId == r.p("orderId") } ?: throw Bad("账单不存在")
        },
        "shop/reservationOrder/reservationOrderList" to { r ->
            val u = user(r)
            r.p("userType")
            val type = r.q["orderType"].orEmpty()
            val mine = state.orders.filter { it.userId == u.userId }
            page(when (type) {
                "" -> mine.sortedWith(compareBy<Order> { it.status != 2 }.thenByDescending { it.createTime })
                "2" -> mine.filter { it.status == 6 }.sortedBy { it.reservationTime }
                else -> (tabs[type] ?: throw Bad("订单类型错误")).let { s ->
                    mine.filter { it.status in s }.sortedByDescending { it.createTime }
                }
            }, r)
        },
        "shop/reservationOrder/reservationOrderDetail" to { r -> order(r) },
        "shop/reservationOrder/updateOrder" to { r ->
            val o = order(r)
            val status = r.int("status")
            if (status !in listOf(4, 5, 6)) throw Bad("状态错误")
            if (o.status != 2) throw Bad("订单状态已变更")
            o.status = status
            o.updated = now()
            if (status == 4) {
                o.refuse = r.q["message"].orEmpty()
                o.result = o.refuse
            }
            null
        },
        "shop/scan/scan" to { r -> r.p("type"); coupon(r) },
        "shop/scan/editSubsiteInfo" to { r ->
            val c = coupon(r)
            val u = user(r)
            when (c.status) {
                2 -> throw Bad("该券已使用")
                1 -> throw Bad("该券不可使用")
            }
            c.status = 2
            c.updated = (System.currentTimeMillis() / 1000).toString()
            c.usedBy = u.userId
            u.shopsId?.let { c.shopsId = it }
            null
        },
        "shop/scan/getList" to { r ->
            val shop = r.p("shopId")
            val begin = r.q["beginDate"].orEmpty().ifEmpty { null }?.let { seconds(it) } ?: Long.MIN_VALUE
            val end = r.q["endDate"].orEmpty().ifEmpty { null }?.let { seconds(it) } ?: Long.MAX_VALUE
            val used = state.coupons.filter { it.shopsId == shop && it.status == 2 && it.updated.toLong() in begin..end }
                .sortedByDescending { it.updated.toLong() }
            val size = r.int("pageSize")
            CouponPage(page(used, r, "curPage", "pageSize", 1), (used.size + size - 1) / size)
        },
        "shop/message/getBusinessMessageList" to { r ->
            val u = user(r)
            page(state.messages.filter { it.userId == u.userId }
                .sortedWith(compareByDescending<BizMessage> { it.time }.thenByDescending { it.id }), r)
        },
        "shop/message/newMessage" to { r -> val u = user(r); state.messages.count { it.userId == u.userId && it.read == 0 } },
        "shop/message/hasRead" to { r ->
            val m = state.messages.find { it.id == r.p("id").toLong() } ?: throw Bad("消息不存在")
            m.read = 1
            true
        },
    )

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val FORM = "application/x-www-form-urlencoded"
        val secrets = setOf("pass", "oldPass", "newPass")
    }
}
