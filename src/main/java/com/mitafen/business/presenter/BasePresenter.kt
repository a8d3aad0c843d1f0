/*
 * Runs network requests for presenters and turns each outcome into feedback on the view.
 * addNetSubscription can show loading, delays the result and moves it to the main thread. It then
 * calls onComplete with the data, or shows a message and calls onError with a string code. Every
 * subscription goes into one shared CompositeDisposable, so destroy stops pending callbacks, and
 * RxJava disposes any subscription added after that at once.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.Code
import com.mitafen.business.model.http.Data
import com.mitafen.business.model.http.HttpRequest
import com.mitafen.business.model.http.JsonResult
import com.mitafen.business.view.base.BaseView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

open class BasePresenter(val view: BaseView) {
    protected val api by lazy { HttpRequest.api }
    protected val compositeDisposable by lazy { CompositeDisposable() }
    private fun unSubscribe() {
        compositeDisposable.dispose()
    }

    fun destroy() {
        unSubscribe()
    }

    protected fun <T> addNetSubscription(request: Flowable<JsonResult<T>>,
                                         onComplete: (Data<T>) -> Unit,
                                         onError: (String) -> Unit,
                                         showLoading: Boolean = true) {
        if (showLoading)
            view.showLoading()
        // The 500 ms delay holds back each result, but this delay overload passes errors through
        // without waiting; both callbacks run on the Android main thread.
        compositeDisposable.add(
            request.delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (showLoading)
                        view.hideLoading()
                    // A result that reports failure still arrives here, not in the error branch. A
                    // token error also sends the view to login before the server message is shown
                    // and its code is passed on.
                    if (it.success) {
                        onComplete(Data(it.code, it.data))
                    } else {
                        if (it.code == Code.TokenError)
                            view.toLogin()
                        view.showMessage(it.message)
                        onError(it.code)
                    }
                }, {
                    if (showLoading)
                        view.hideLoading()
                    // Transport failures become string codes: connection, unknown-host and timeout
                    // errors give "504", and anything else prints its stack trace and gives "500".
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

    fun logout(onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.logout(userId = UserInfo.userId), {
            // Stored user info is cleared only after the server confirms logout, and it stays if
            // the call fails.
            UserInfo.clean()
            onComplete.invoke()
        }, { onError.invoke() })
    }
}
