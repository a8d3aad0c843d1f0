package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class ChangePhonePresenter(view: BaseView) : BasePresenter(view) {

    private var phone = ""
    private var code = ""

    fun obtainVerificationCode(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getCode(phone),
            {
                this.phone = phone
                this.code = it.data!!
                onComplete()
            },
            {
                onError()
            }
        )
    }

    fun obtainVerificationCode2(phone: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getCode2(phone),
            {
                this.phone = phone
                this.code = it.data!!
                onComplete()
            },
            {
                onError()
            }
        )
    }

    fun toChangePhone(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        if (this.phone == phone && this.code == code) {
            onComplete()
        } else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }

    fun changePhone(phone: String, code: String, onComplete: () -> Unit, onError: () -> Unit) {
        if (this.phone == phone && this.code == code) {
            addNetSubscription(api.bindPhone(phone, UserInfo.userId),
                {
                    UserInfo.mobile = phone
                    onComplete()
                },
                {
                }
            )
        } else {
            view.showMessage("手机号与验证码不匹配，请重新获取")
            onError()
        }
    }


}
