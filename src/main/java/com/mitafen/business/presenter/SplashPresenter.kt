/*
 * Handles startup work: it checks for an app update by version code, downloads a URL as a raw
 * ResponseBody and fetches the user's profile. getUserInfo stores the profile in role, and
 * saveUserInfo copies role into UserInfo. saveUserInfo must therefore run only after getUserInfo
 * has succeeded, or reading the uninitialized role throws.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.Update
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.LoginData
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseView
import io.reactivex.android.schedulers.AndroidSchedulers
import okhttp3.ResponseBody
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class SplashPresenter(view: BaseView) : BasePresenter(view) {
    private lateinit var role: LoginData
    fun update(onComplete: (Update) -> Unit, onError: () -> Unit) {
        addNetSubscription(api.update(SystemUtils.getVersionCode(), "4"), {
            // it.data!! throws if the response carries no update data.
            onComplete(it.data!!)
        }, {
            onError()
        })
    }

    fun download(url: String, onComplete: (ResponseBody) -> Unit, onError: (String) -> Unit) {
        // Connection and unknown-host failures show a network message and pass "504". Timeouts
        // show a timeout message and also pass "504". Any other error shows its message, prints
        // the stack trace and passes "500".
        compositeDisposable.add(api.download(url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            onComplete(it)
                        }, {
                    when (it) {
                        is ConnectException -> {
                            view.showMessage("网络异常")
                            onError("504")
                        }
                        is UnknownHostException -> {
                            view.showMessage("网络异常")
                            onError("504")
                        }
                        is SocketTimeoutException -> {
                            view.showMessage("请求超时")
                            onError("504")
                        }
                        else -> {
                            view.showMessage(it.message.toString())
                            it.printStackTrace()
                            onError("500")
                        }
                    }
                }
                ))
    }

    fun getUserInfo(onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
                api.getUserInfo(UserInfo.token, UserInfo.userId, UserInfo.groupId), {
            // A null data payload throws here, so role stays unset.
            role = it.data!!
            onComplete()
        }, {
            onError()
        }, false)
    }

    fun saveUserInfo() {
        UserInfo.mobile = role.mobile
        UserInfo.userId = role.userId
        UserInfo.userName = role.userName
        UserInfo.groupId = role.groupId
        UserInfo.hasPayPass = role.hasPayPass
        UserInfo.collectionNotify = role.collectionNotify
        UserInfo.orderNotify = role.orderNotify
        UserInfo.notification = role.notification
        // Shop fields are copied only when they are non-null, so earlier cached values are kept
        // otherwise. If obj itself is null, none of them change, including name.
        role.obj?.apply {
            shopHoursClose?.let { UserInfo.shopHoursClose = it }
            shopHoursOpen?.let { UserInfo.shopHoursOpen = it }
            shopsId?.let {
                UserInfo.shopsId = it
            }
            status?.let {
                UserInfo.status = it
            }
            shopsUrl?.let {
                UserInfo.shopsUrl = it
            }
            // The name is chosen in the order name, shopsName, craftsmanName. For example, with
            // name null and shopsName set, shopsName is used. If all three are null, saveUserInfo
            // throws.
            UserInfo.name = when {
                name != null ->
                    name
                shopsName != null ->
                    shopsName
                craftsmanName != null ->
                    craftsmanName
                else -> throw Exception("not have name")
            }
        }
    }
}
