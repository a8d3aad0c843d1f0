/*
 * Builds the user's "my" page: an avatar picked from the user's group id, the user's name, and a
 * row of entries that each open another screen. The layout id and a MyPresenter are handed to
 * BaseFragment through the overridden properties, and all view wiring happens in initView. The
 * phone row shows a confirmation dialog whose OK button passes the text of the phone TextView to
 * callPhone, which opens the system dialer.
 */
package com.mitafen.business.view.fragment

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.MyPresenter
import com.mitafen.business.view.activity.AboutActivity
import com.mitafen.business.view.activity.FeedbackActivity
import com.mitafen.business.view.activity.MyAccountActivity
import com.mitafen.business.view.activity.NotificationSettingActivity
import com.mitafen.business.view.activity.ShopInfoActivity
import com.mitafen.business.view.base.BaseFragment
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.startActivity

class MyFragment : BaseFragment() {

    override val layout: Int
        get() = R.layout.fragment_my
    override var mPresenter = MyPresenter(this)

    override fun initView() {
        // UserInfo.groupId is a string mapped to one of five avatars; any value other than "1" to
        // "5" throws, so initView stops there and none of the click listeners below get attached.
        requireView().findViewById<ImageView>(R.id.head).setImageResource(
            when (UserInfo.groupId) {
                "1" -> R.mipmap.jing_xiao
                "2" -> R.mipmap.dian_pu
                "3" -> R.mipmap.chuang_ke
                "4" -> R.mipmap.yi_ren
                "5" -> R.mipmap.gong_ying
                else -> throw Exception("undefined type")
            }
        )
        requireView().findViewById<TextView>(R.id.name).text = UserInfo.name
        requireView().findViewById<LinearLayout>(R.id.account).onClickNoRepeat {
            startActivity<MyAccountActivity>()
        }
        requireView().findViewById<LinearLayout>(R.id.shopInfo).onClickNoRepeat {
            startActivity<ShopInfoActivity>()
        }
        requireView().findViewById<LinearLayout>(R.id.notify).onClickNoRepeat {
            startActivity<NotificationSettingActivity>()
        }
        requireView().findViewById<LinearLayout>(R.id.feedback).onClickNoRepeat {
            startActivity<FeedbackActivity>()
        }
        requireView().findViewById<LinearLayout>(R.id.callPhone).onClickNoRepeat {
            // The number is read from the phone TextView when the row is clicked, and read again
            // when OK is pressed, so both use whatever that view shows at that moment.
            alert("是否拨打${requireView().findViewById<TextView>(R.id.phone).text}") {
                positiveButton(android.R.string.ok) {
                    callPhone(requireView().findViewById<TextView>(R.id.phone).text.toString())
                }
                negativeButton(android.R.string.cancel) {}
            }.show()
        }
        requireView().findViewById<LinearLayout>(R.id.about).onClickNoRepeat {
            startActivity<AboutActivity>()
        }
    }

    override fun initData() {

    }

    private fun callPhone(phone: String) {
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; the user still places the call.
        Intent(Intent.ACTION_DIAL).run {
            data = Uri.parse("tel:$phone")
            // Without an app that handles the intent, startActivity would throw
            // ActivityNotFoundException, so in that case nothing happens.
            if (resolveActivity(requireActivity().packageManager) != null) startActivity(this)
        }
    }

}
