/*
 * Declares the Retrofit endpoints for the shop backend. Retrofit builds each request from the
 * annotations, resolving each relative path against its base URL, and returns an RxJava Flowable
 * that emits the parsed response. Every method except download wraps its payload in JsonResult<T>,
 * while download hands back the raw ResponseBody. Methods marked @FormUrlEncoded send their @Field
 * values in a form body, which is how the password and pay-password calls send them. The other
 * methods, POST ones included, put their parameters in the query string.
 */
package com.mitafen.business.model.http

import com.mitafen.business.model.bean.BusinessMessage
import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.model.bean.CraftsMenService
import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.model.bean.ServiceRecord
import com.mitafen.business.model.bean.ServiceRecordDetail
import com.mitafen.business.model.bean.Update

import io.reactivex.Flowable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface HttpApi {
    @GET("shop/user/logout")
    fun logout(@Query("userId") userId: String): Flowable<JsonResult<Any>>

    @FormUrlEncoded
    @POST("shop/user/editPayPass")
    fun setPayPass(@Field("userId") userId: String, @Field("pass") pass: String): Flowable<JsonResult<Any>>

    @GET("shop/trade/serviceList")
    fun getServiceList(
            @Query("userId") userId: String,
            @Query("type") type: String
    ): Flowable<JsonResult<List<CraftsMenService>>>

    /**
     * A POST with no body, because both values travel as query parameters.
     */
    @POST("shop/update/version")
    fun update(@Query("versionNum") versionNum: String, @Query("type") type: String): Flowable<JsonResult<Update>>

    @POST("shop/user/voiceNotify/makeCollection")
    fun changeCollectNotify(
            @Query("userId") userId: String,
            @Query("status") status: String): Flowable<JsonResult<Any>>

    @POST("shop/user/voiceNotify/order")
    fun changeOrderNotify(@Query("userId") userId: String, @Query("status") status: String): Flowable<JsonResult<Any>>

    @GET("shop/user/phone/logon")
    fun getCode(@Query("phone") phone: String): Flowable<JsonResult<String>>

    @GET("shop/user/phone/getMessage")
    fun getMessageCode(@Query("phone") phone: String): Flowable<JsonResult<String>>

    /**
     * The token goes as a form field here, while getUserInfo sends one as a header.
     */
    @FormUrlEncoded
    @POST("shop/user/code/logon")
    fun passwordLogin(
            @Field("code") code: String,
            @Field("pass") pass: String,
            @Field("token") token: String
    ): Flowable<JsonResult<LoginData>>

    @GET("shop/scan/scan")
    fun getCodeInfo(
            @Query("code") code: String,
            @Query("type") type: String
    ): Flowable<JsonResult<Coupon>>

    @GET("shop/scan/editSubsiteInfo")
    fun useCoupon(
            @Query("code") code: String,
            @Query("userId") userId: String
    ): Flowable<JsonResult<Any>>

    @FormUrlEncoded
    @POST("shop/user/editPass")
    fun changePassword(
            @Field("userId") userId: String,
            @Field("newPass") newPass: String,
            @Field("oldPass") oldPass: String
    ): Flowable<JsonResult<Any>>

    @POST("shop/user/setToken")
    fun setToken(@Query("userId") userId: String, @Query("token") token: String): Flowable<JsonResult<Any>>

    /**
     * Paging values are passed as strings. The CouponList response carries totalPage, which lets a
     * caller tell when curPage has reached the end.
     */
    @GET("shop/scan/getList")
    fun getCouponHistory(
            @Query("shopId") shopId: String,
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("pageSize") pageSize: String,
            @Query("curPage") curPage: String
    ): Flowable<JsonResult<CouponList>>

    @GET("shop/message/getBusinessMessageList")
    fun getBusinessMessage(
            @Query("userId") userId: String,
            @Query("pageNum") pageNum: String,
            @Query("size") size: String
    ): Flowable<JsonResult<List<BusinessMessage>>>


    @GET("shop/trade/serviceRecordList")
    fun getBillHistory(
            @Query("userId") userId: String,
            @Query("type") type: String,
            @Query("pageNum") pageNum: String,
            @Query("size") size: String
    ): Flowable<JsonResult<List<ServiceRecord>>>

    @GET("shop/reservationOrder/reservationOrderList")
    fun getReservationOrderList(
            @Query("userId") userId: String,
            @Query("userType") userType: String,
            @Query("orderType") orderType: String?,
            @Query("pageNum") pageNum: String,
            @Query("size") size: String
    ): Flowable<JsonResult<List<ReservationOrder>>>

    @GET("shop/trade/serviceRecordDetail")
    fun getBillDetail(@Query("orderId") orderId: String): Flowable<JsonResult<ServiceRecordDetail>>

    @GET("shop/reservationOrder/reservationOrderDetail")
    fun getReservationOrderDetail(@Query("id") id: String): Flowable<JsonResult<ReservationOrder>>

    /**
     * A null message is omitted from the query string, so status can be updated without one.
     */
    @POST("shop/reservationOrder/updateOrder")
    fun updateReservationOrder(
            @Query("id") id: String,
            @Query("status") status: Int,
            @Query("message") message: String?
    ): Flowable<JsonResult<Any>>

    /**
     * Shares the shop/shop/edit path with changeAcceptBooking. Only the query parameters sent
     * decide which shop fields change.
     */
    @GET("shop/shop/edit")
    fun changeShopTime(@Query("shopsId") shopsId: String,
                       @Query("shopHoursOpen") shopHoursOpen: String,
                       @Query("shopHoursClose") shopHoursClose: String): Flowable<JsonResult<Any>>

    @GET("shop/shop/edit")
    fun changeAcceptBooking(@Query("shopsId") shopsId: String,
                            @Query("status") status: String): Flowable<JsonResult<Any>>

    /**
     * The whole MultipartBody is the request body, so its boundary-based content type is used as
     * is, with no per-part annotations.
     */
    @POST("shop/file/fileUpload")
    fun uploadPic(@Body body: MultipartBody): Flowable<JsonResult<String>>

    @Streaming
    @GET
    fun download(@Url fileUrl: String): Flowable<ResponseBody>

    @POST("shop/user/changeNotification")
    fun changeNotification(@Query("userId") userId: String, @Query("status") status: String): Flowable<JsonResult<Any>>

    /**
     * Each entry of map is appended as an extra query parameter after type and solveMan.
     */
    @GET("shop/suggest/add")
    fun feedback(@Query("type") type: String, @Query("solveMan") solveMan: String, @QueryMap map: Map<String, String>): Flowable<JsonResult<Any>>

    @GET("shop/message/newMessage")
    fun getMessageCount(@Query("userId") userId: String): Flowable<JsonResult<Int>>

    /**
     * The token travels in a "token" request header, while userId and groupId go in the query.
     */
    @GET("shop/user/user/getInfo")
    fun getUserInfo(
            @Header("token") token: String,
            @Query("userId") userId: String,
            @Query("groupId") groupId: String
    ): Flowable<JsonResult<LoginData>>

    /**
     * Returns one LoginData per group tied to the phone and code, which is why the result is a
     * list.
     */
    @GET("shop/user/getUserGroup")
    fun getGroupList(@Query("phone") phone: String, @Query("code") code: String): Flowable<JsonResult<List<LoginData>>>

    @POST("shop/user/edit")
    fun bindPhone(@Query("mobile") mobile: String,
                  @Query("userId") userId: String,
                  @Query("code") code: String): Flowable<JsonResult<Any>>

    @POST("shop/message/hasRead")
    fun hasRead(@Query("id") id: Long): Flowable<JsonResult<Boolean>>

    /**
     * Pay password check is posted as form fields, matching setPayPass.
     */
    @FormUrlEncoded
    @POST("shop/user/checkPayPass")
    fun checkPayPass(@Field("userId") userId: String, @Field("pass") pass: String): Flowable<JsonResult<Any>>

    @GET("shop/user/checkCode")
    fun checkCode(@Query("phone") phone: String, @Query("code") code: String): Flowable<JsonResult<Any>>
}
