/*
 * Screen for typing in a voucher code and looking it up. After every edit, the search button's
 * enabled state is reset from the code's length. A tap then sends the code to the presenter. A
 * successful lookup opens CouponDetailActivity with the result under the "DATA" extra. The title
 * bar's right text opens the voucher history.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.InputCodePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_input_code.*
import org.jetbrains.anko.startActivity

class InputCodeActivity : BaseActivity() {
    companion object {
        // 兑换券编号长度
        const val CODE_LENGTH = 36
    }

    override val layout = R.layout.activity_input_code
    override val mPresenter = InputCodePresenter(this)

    override fun initView() {
        titleTxt.text = getString(R.string.verification_card)
        rightTxt.text = getString(R.string.ticket_history)
        // 兑换券历史记录
        rightTxt.onClickNoRepeat {
            startActivity<CouponHistoryActivity>()
        }
        // 输入兑换券编号
        code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            @SuppressLint("SetTextI18n")
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enabled only at exactly 36 characters: 35 or 37 both disable it. Once any edit
                // has happened, the button cannot send a code of another length.
                search.isEnabled = s.toString().length == CODE_LENGTH
            }
        })
        // 搜索
        search.onClickNoRepeat {
            // The failure callback is empty, so this screen itself does nothing when the lookup
            // fails.
            mPresenter.getCodeInfo(code.text.toString(), {
                startActivity<CouponDetailActivity>("DATA" to it)
            }, {})
        }
    }

    override fun initData() {
    }

}
