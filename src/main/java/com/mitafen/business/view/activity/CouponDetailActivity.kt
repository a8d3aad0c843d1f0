/*
 * Shows one coupon passed in by the launching screen and lets the shop user redeem it. initData
 * reads the coupon from the intent, fills the labels and avatar, and sets the button from the
 * coupon status. The click handler reads data only when tapped, so it needs data set before the
 * first tap.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.CouponDetailPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_coupon_detail.*

class CouponDetailActivity : BaseActivity() {

    // Assigned only in initData; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var data: Coupon
    override val layout: Int = R.layout.activity_coupon_detail

    override val mPresenter: CouponDetailPresenter = CouponDetailPresenter(this)

    override fun initView() {
        titleTxt.text = getString(R.string.card_detail)

        // On success the button gets the same locked state as status 2 below. The failure callback
        // is empty, so the button stays enabled and can be tapped again.
        use.onClickNoRepeat {
            mPresenter.useCouponDetail(data.subNumber,{
                use.text = "已使用"
                use.isEnabled = false
            },{
            })

        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // The launching caller must put the coupon under the "DATA" key.
        data = intent.getParcelableExtra("DATA")
        data.run {
            name.text = UserInfo.name
            commodityName.text = this.subType
            commodityAmount.text = "x1"
            availableDate.text = this.expirationEnd
            // The placeholder image depends on UserInfo.groupId "1" to "5"; any other value
            // throws, which aborts initData.
            ImageUtils.loadCircleWithPlaceHold(this@CouponDetailActivity, head, UserInfo.shopsUrl, when (UserInfo.groupId) {
                "1" -> R.mipmap.jing_xiao
                "2" -> R.mipmap.dian_pu
                "3" -> R.mipmap.chuang_ke
                "4" -> R.mipmap.yi_ren
                "5" -> R.mipmap.gong_ying
                else -> throw Exception("undefined type")
            })
            // Status values other than 0, 1 or 2 leave the button as the layout defines it.
            when (status) {
                0 -> {
                    use.text = "使用"
                    use.isEnabled = true
                }
                1 -> {
                    use.text = "不可使用"
                    use.isEnabled = false
                }
                2 -> {
                    use.text = "已使用"
                    use.isEnabled = false
                }
            }
        }
    }
}
