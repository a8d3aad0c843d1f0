/*
 * Shows the login roles held by the hosting LoginActivity's presenter as a list of selectable
 * cards and lets the user pick one before confirming. initView wires the back and confirm buttons
 * and creates the adapter. initData must run after it, because it fills that adapter from
 * presenter.roleList and sets the presenter that card taps use. Tapping a card makes it the only
 * selected role, passes it to presenter.chooseRole and redraws the list; confirm then calls the
 * activity's setToken. The fragment casts its activity to LoginActivity throughout.
 */
package com.mitafen.business.view.fragment

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.http.LoginData
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.LoginPresenter
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseFragment

import kotlinx.android.synthetic.main.choose_role_item.view.*
import kotlinx.android.synthetic.main.fragment_choose_role.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class ChooseRoleFragment: BaseFragment() {

    override val layout = R.layout.fragment_choose_role

    /**
     * Stays null here; the shared LoginPresenter is read from the activity into presenter instead.
     */
    override var mPresenter: BasePresenter? = null

    lateinit var adapter: Adapter

    lateinit var presenter: LoginPresenter

    override fun initView() {
        back.onClickNoRepeat {
            (activity as LoginActivity).supportFragmentManager.popBackStack()
        }

        titleTxt.text = activity!!.getString(R.string.choose_role)

        adapter = Adapter(R.layout.choose_role_item)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter

        // The chosen role has already been passed to the presenter when its card was tapped, so
        // confirm only hands off to the activity.
        confirm.onClickNoRepeat {
            (activity as LoginActivity).setToken()
        }
    }

    override fun initData() {
        // Must run after initView, since it fills the adapter that initView creates; the list
        // shows roleList as it is at this moment.
        presenter = (activity as LoginActivity).mPresenter
        adapter.addData(presenter.roleList)
    }

    inner class Adapter(layout: Int): BaseAdapter<LoginData>() {

        override val layout = layout

        /**
         * The card's style comes from groupId: the values "1" to "5" pick one of the five styling
         * helpers, and any other value leaves the view's styling unchanged.
         */
        override fun bindData(view: View, data: LoginData, position: Int) {
            val role = data.obj
            // When obj is null, textTwo is not set and keeps whatever text it already had.
            if (role != null) {
                view.textTwo.text = role.shopsName
            }

            view.roleName.text = data.userName
            when(data.groupId) {
                "1" -> jingXiaoInit(view)
                "2" -> dianPuInit(view)
                "3" -> chuangKeInit(view)
                "4" -> yiRenInit(view)
                "5" -> gongYingInit(view)
            }

            // Selection state lives in data.obj, so a role with a null obj never shows as
            // selected; tapping it still reaches chooseRole but marks nothing.
            view.isSelected = data.obj?.isSelected == true
            // Selecting a role clears every other selection and reports the choice
            view.onClickNoRepeat {
                // Tapping the card that is already selected does nothing, so chooseRole is not
                // called again for the same choice.
                if (data.obj?.isSelected != true) {
                    adapter.mData.forEach { _data ->
                        _data.obj?.isSelected = false
                    }
                    data.obj?.isSelected = true

                    presenter.chooseRole(data)

                    // A full refresh rebinds the previously selected card so that it loses its
                    // highlight.
                    adapter.notifyDataSetChanged()
                }
            }

            // Only the last item gets a bottom margin
            val params = view.layoutParams as RecyclerView.LayoutParams
            // dip converts the 15 dp margin into pixels for the screen density.
            params.bottomMargin = view.context.dip(if (adapter.mData.last() == data) 15 else 0)
            view.layoutParams = params
        }

        /**
         * Each styling helper sets a selector background, an icon and a fixed label, and gives all
         * three texts one shared color.
         */
        private fun chuangKeInit(view: View) {
            view.backgroundResource = R.drawable.chuang_ke_selector
            view.image.imageResource = R.mipmap.chuang_ke
            val color = Color.parseColor("#AE6619")
            view.textOne.text = "创客"
            view.textOne.textColor = color
            view.textTwo.textColor = color
            view.roleName.textColor = color
        }

        private fun yiRenInit(view: View) {
            view.backgroundResource = R.drawable.yi_ren_selector
            view.image.imageResource = R.mipmap.yi_ren
            val color = Color.parseColor("#EA5E95")
            view.textOne.text = "手艺人"
            view.textOne.textColor = color
            view.textTwo.textColor = color
            view.roleName.textColor = color
        }

        private fun dianPuInit(view: View) {
            view.backgroundResource = R.drawable.dian_pu_selector
            view.image.imageResource = R.mipmap.dian_pu
            val color = Color.parseColor("#415D8B")
            view.textOne.text = "店铺"
            view.textOne.textColor = color
            view.textTwo.textColor = color
            view.roleName.textColor = color
        }

        private fun jingXiaoInit(view: View) {
            view.backgroundResource = R.drawable.jing_xiao_selector
            view.image.imageResource = R.mipmap.jing_xiao
            val color = Color.parseColor("#9E533C")
            view.textOne.text = "经销商"
            view.textOne.textColor = color
            view.textTwo.textColor = color
            view.roleName.textColor = color
        }

        private fun gongYingInit(view: View) {
            view.backgroundResource = R.drawable.gong_ying_selector
            view.image.imageResource = R.mipmap.gong_ying
            val color = Color.parseColor("#476C69")
            view.textOne.text = "供应商"
            view.textOne.textColor = color
            view.textTwo.textColor = color
            view.roleName.textColor = color
        }
    }
}
