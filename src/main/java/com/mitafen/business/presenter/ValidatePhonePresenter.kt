package com.mitafen.business.presenter

import com.mitafen.business.view.base.BaseView

class ValidatePhonePresenter(view: BaseView) : BasePresenter(view) {

    private var phone = ""
    private var code = ""

    fun obtainVerificationCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
            api.getCode(phone),
            {
                this.phone = phone
                code = it.data!!
                onComplete()
            },
            {
                onError()
            }
        )
    }

    fun complete(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        if (this.phone != phone || this.code != code) {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }else {
            onComplete()
        }
    }
}
