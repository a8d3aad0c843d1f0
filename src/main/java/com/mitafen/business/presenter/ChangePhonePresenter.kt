/*
 * Requests a verification or message code for a phone number, stores that number on success, and
 * lets the check and bind requests run only for the stored number. A code request must succeed
 * first; until then the stored number is empty, so any non-empty phone is refused with a message
 * and onError.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class ChangePhonePresenter(view: BaseView) : BasePresenter(view) {

    /**
     * Overwritten by each successful code request, so only the most recent number passes the match
     * test.
     */
    private var phone = ""

    fun obtainVerificationCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getCode(phone),
            {
                this.phone = phone
                onComplete()
            },
            {
                onError()
            }
        )
    }

    fun obtainMessageCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getMessageCode(phone),
            {
                this.phone = phone
                onComplete()
            },
            {
                onError()
            }
        )
    }

    // The codes are checked by the backend: here, and by the bind request.
    fun toChangePhone(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        if (this.phone == phone) {
            addNetSubscription(api.checkCode(phone, code), { onComplete() }, { onError() })
        } else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }

    fun changePhone(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        if (this.phone == phone) {
            addNetSubscription(api.bindPhone(phone, UserInfo.userId, code),
                {
                    // The local mobile number changes only after the backend accepts the binding.
                    UserInfo.mobile = phone
                    onComplete()
                },
                {
                    onError()
                }
            )
        } else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }


}
