/*
 * Checks a phone number in two steps: a successful code request remembers the number, and complete
 * sends number and code to the backend only if they match that remembered number.
 */
package com.mitafen.business.presenter

import com.mitafen.business.view.base.BaseView

class ValidatePhonePresenter(view: BaseView) : BasePresenter(view) {

    private var phone = ""

    fun obtainVerificationCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
            api.getCode(phone),
            {
                this.phone = phone
                onComplete()
            },
            {
                onError()
            }
        )
    }

    // The code is checked by the backend.
    fun complete(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        // A mismatch is reported locally with no network call.
        if (this.phone != phone) {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }else {
            addNetSubscription(api.checkCode(phone, code), { onComplete() }, { onError() })
        }
    }
}
