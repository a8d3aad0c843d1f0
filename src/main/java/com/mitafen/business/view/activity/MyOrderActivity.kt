/*
 * Shows one of two order lists in the content container, chosen by the radio group typeGroup. A
 * checked button sets currentPage, and its setter calls the matching select method only when the
 * page actually changes. Each fragment is created and added once, tagged with the page name, and
 * later switches just show it again. lastFragment holds the visible fragment so the next switch
 * can hide it.
 */
package com.mitafen.business.view.activity

import android.support.v4.app.FragmentTransaction
import com.mitafen.business.R
import com.mitafen.business.presenter.MyOrderPresenter
import com.mitafen.business.view.base.BaseActivity
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.view.fragment.TuanGouOrderFragment
import com.mitafen.business.view.fragment.YuYueOrderFragment
import kotlinx.android.synthetic.main.activity_my_order.*

class MyOrderActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_my_order
    override val mPresenter: MyOrderPresenter = MyOrderPresenter(this)

    // Starts empty, so the first assignment (from typeGroup.check in initView) always differs and
    // triggers a switch. Setting the same page again is ignored.
    private var currentPage: String = ""
        set(value) {
            if (value != currentPage) {
                field = value
                when (value) {
                    YUYUE -> selectYuYue()
                    TUANGOU -> selectTuanGou()
                }
            }
        }

    override fun initData() {

    }

    override fun initView() {
        typeGroup.setOnCheckedChangeListener { _, checkId ->
            when (checkId) {
                yuYue.id -> currentPage = YUYUE
                tuanGou.id -> currentPage = TUANGOU
            }
        }
        // Checking the first button fires the listener above, which sets currentPage to YUYUE and
        // adds the first list.
        typeGroup.check(yuYue.id)
    }

    // The fragment now shown. Each select method hides it and then stores its own fragment here.
    private var lastFragment: BaseFragment? = null
    private var yuYueOrderFragment: YuYueOrderFragment? = null

    private fun selectYuYue() {
        supportFragmentManager.beginTransaction().apply {
            // The fragment is created only on the first visit and added under the tag in
            // currentPage, which the setter has already updated. Later visits show the same
            // instance, so its state is kept.
            if (yuYueOrderFragment == null) {
                yuYueOrderFragment = YuYueOrderFragment()
                add(content.id, yuYueOrderFragment!!, currentPage)
            } else {
                show(yuYueOrderFragment!!)
            }
            // On the very first selection this is null and nothing is hidden.
            lastFragment?.let {
                hide(it)
            }
            lastFragment = yuYueOrderFragment
        }.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
    }

    private var tuanGouOrderFragment: TuanGouOrderFragment? = null

    // Same steps as selectYuYue, applied to the second fragment and its own cached instance.
    private fun selectTuanGou() {
        supportFragmentManager.beginTransaction().apply {
            if (tuanGouOrderFragment == null) {
                tuanGouOrderFragment = TuanGouOrderFragment()
                add(content.id, tuanGouOrderFragment!!, currentPage)
            } else {
                show(tuanGouOrderFragment!!)
            }
            lastFragment?.let {
                hide(it)
            }
            lastFragment = tuanGouOrderFragment
        }.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
    }

    companion object {
        const val YUYUE = "YUYUE"
        const val TUANGOU = "TUANGOU"
    }
}
