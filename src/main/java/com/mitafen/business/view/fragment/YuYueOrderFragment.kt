/*
 * Shows a five-tab appointment order screen: tapping a tab header swaps which child list fragment
 * is visible inside R.id.content and slides an underline indicator beneath that header. Each child
 * is created on its first selection, then kept in the child fragment manager and only hidden or
 * shown after that. currentPage and lastFragment together track the selection: setCurrentPage
 * ignores repeat taps, and each select method hides lastFragment before recording its own child as
 * the new one. initView sizes the indicator, computes the per-tab offset and opens the first tab;
 * initData takes the presenter from the host activity, and refreshChildren reloads every child
 * already created.
 */
package com.mitafen.business.view.fragment

import android.support.v4.app.FragmentTransaction
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MyOrderPresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.activity.MyOrderActivity
import com.mitafen.business.view.base.BaseFragment
import org.jetbrains.anko.dip

class YuYueOrderFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_yuyue_order

    companion object {
        /**
         * These five keys serve as the state values held in currentPage, as the argument each
         * child gets from getInstance, and as the tag used when that child is added.
         */
        const val DAICHULI = "DAICHULI"
        const val DAIXIAOFEI = "DAIXIAOFEI"
        const val YIWANCHENG = "YIWANCHENG"
        const val YIQUXIAO = "YIQUXIAO"
        const val QUANBU = "QUANBU"

        /**
         * Length of the indicator slide in moveIndicator, in milliseconds.
         */
        const val AnimationDuration = 250L
    }

    private var indicatorMargin: Int = 0
    private var indicatorLength: Int = 0
    /**
     * Width of one tab in pixels, which is also the distance the indicator moves per tab index. It
     * stays 0 until the screen-size callback has run.
     */
    private var translationX: Int = 0

    /**
     * Never assigned, so mPresenter is always null. The shared presenter comes from the
     * activity in initData.
     */
    override var mPresenter: BasePresenter? = null

    /**
     * Starts as DAICHULI to match the selectDaichuli call in initView, so a first tap on that tab
     * does nothing.
     */
    private var currentPage = DAICHULI
    /**
     * Equal values return early, so a repeat tap neither builds a new transaction nor replays the
     * animation.
     */
    private fun setCurrentPage(value: String) {
        if (value != currentPage) {
            currentPage = value
            when(currentPage){
                DAICHULI -> selectDaichuli()
                YIWANCHENG -> selectYiwancheng()
                YIQUXIAO -> selectYiquxiao()
                QUANBU -> selectQuanbu()
                DAIXIAOFEI-> selectDaixiaofei()
            }
        }
    }
    override fun initView() {
        indicatorMargin = requireActivity().dip(20)
        // Five tabs share the screen width; the indicator fills one tab minus its margins
        SystemUtils.getScreenSize(requireActivity()) { displayWidth, displayHeight ->
            translationX = displayWidth / 5
            // Example: on a 1080px wide screen where dip(20) is 60px, translationX is 216 and the
            // indicator is 96px wide with 60px on each side, centred in the first tab.
            indicatorLength = translationX - indicatorMargin * 2
            val indicator = requireView().findViewById<View>(R.id.indicator)
            val linearLayoutParams = indicator.layoutParams as LinearLayout.LayoutParams
            linearLayoutParams.width = indicatorLength
            linearLayoutParams.setMargins(indicatorMargin, 0, indicatorMargin, 0)
            // The params are assigned back to the view so that the new width and margins take
            // effect.
            indicator.layoutParams = linearLayoutParams
        }
        requireView().findViewById<TextView>(R.id.daichuli).apply {
            onClickNoRepeat {
                setCurrentPage(DAICHULI)
            }
        }
        requireView().findViewById<TextView>(R.id.daixiaofei).apply {
            onClickNoRepeat {
                setCurrentPage(DAIXIAOFEI)
            }
        }
        requireView().findViewById<TextView>(R.id.yiwancheng).apply {
            onClickNoRepeat {
                setCurrentPage(YIWANCHENG)
            }
        }
        requireView().findViewById<TextView>(R.id.yiquxiao).apply {
            onClickNoRepeat {
                setCurrentPage(YIQUXIAO)
            }
        }
        requireView().findViewById<TextView>(R.id.quanbu).apply {
            onClickNoRepeat {
                setCurrentPage(QUANBU)
            }
        }
        // This is called directly rather than through setCurrentPage, because currentPage already
        // equals DAICHULI and that call would be skipped.
        selectDaichuli()
    }

    private var daichuliFragment: YuYueChildFragment? = null
    private var daixiaofeiFragment: YuYueChildFragment? = null
    private var yiwanchengFragment: YuYueChildFragment? = null
    private var yiquxiaoFragment: YuYueChildFragment? = null
    private var quanbuFragment: YuYueChildFragment? = null
    /**
     * Holds the child that is visible now; the next select call hides it. It is null only before
     * the first selection.
     */
    private var lastFragment: YuYueChildFragment? = null

    lateinit var presenter: MyOrderPresenter
    override fun initData() {
        // The host activity must be a MyOrderActivity, because the cast throws otherwise; the
        // children can then share the activity's presenter.
        presenter = (activity as MyOrderActivity).mPresenter
    }

    fun refreshChildren(){
        // A null entry is a tab that was never opened, and the safe call skips it.
        listOf(daichuliFragment,daixiaofeiFragment,yiwanchengFragment,yiquxiaoFragment,quanbuFragment).forEach {
            it?.refresh()
        }
    }

    private fun moveIndicator(translationX: Float) {
        // The translation is measured from the indicator's laid-out position, so tab index ×
        // translationX places it under that tab wherever it was before.
        requireView().findViewById<View>(R.id.indicator).animate().translationX(translationX).setDuration(AnimationDuration).apply {
            start()
        }
    }
    /**
     * All five select methods follow this pattern: add the child on its first visit with
     * currentPage as the tag, otherwise show it; hide the previous child; record the new one;
     * commit with a fade; then slide the indicator to index × tab width, which is 0 here.
     */
    private fun selectDaichuli() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (daichuliFragment == null) {
            daichuliFragment = YuYueChildFragment.getInstance(DAICHULI)
            fragmentTransaction.add(R.id.content,
                daichuliFragment!!, currentPage)
        } else {
            fragmentTransaction.show(daichuliFragment!!)
        }
        // On the very first call lastFragment is null, so nothing is hidden.
        lastFragment?.let {
            fragmentTransaction.hide(it)
        }
        lastFragment = daichuliFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(0f)
    }
    private fun selectDaixiaofei() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (daixiaofeiFragment == null) {
            daixiaofeiFragment = YuYueChildFragment.getInstance(DAIXIAOFEI)
            fragmentTransaction.add(R.id.content,
                daixiaofeiFragment!!, currentPage)
        } else {
            fragmentTransaction.show(daixiaofeiFragment!!)
        }
        lastFragment?.let {
            fragmentTransaction.hide(it)
        }
        lastFragment = daixiaofeiFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(translationX.toFloat())
    }
    private fun selectYiwancheng() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (yiwanchengFragment == null) {
            yiwanchengFragment = YuYueChildFragment.getInstance(YIWANCHENG)
            fragmentTransaction.add(R.id.content,
                yiwanchengFragment!!, currentPage)
        } else {
            fragmentTransaction.show(yiwanchengFragment!!)
        }
        lastFragment?.let {
            fragmentTransaction.hide(it)
        }
        lastFragment = yiwanchengFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        moveIndicator(translationX.toFloat() * 2)
    }
    private fun selectYiquxiao() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (yiquxiaoFragment == null) {
            yiquxiaoFragment = YuYueChildFragment.getInstance(YIQUXIAO)
            fragmentTransaction.add(R.id.content,
                yiquxiaoFragment!!, currentPage)
        } else {
            fragmentTransaction.show(yiquxiaoFragment!!)
        }
        lastFragment?.let {
            fragmentTransaction.hide(it)
        }
        lastFragment = yiquxiaoFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        // With 216px tabs this offset is 648px, which is the fourth slot.
        moveIndicator(translationX.toFloat() * 3)
    }
    private fun selectQuanbu() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (quanbuFragment == null) {
            quanbuFragment = YuYueChildFragment.getInstance(QUANBU)
            fragmentTransaction.add(R.id.content,
                quanbuFragment!!, currentPage)
        } else {
            fragmentTransaction.show(quanbuFragment!!)
        }
        lastFragment?.let {
            fragmentTransaction.hide(it)
        }
        lastFragment = quanbuFragment
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        // The last tab sits at 4 × the tab width, for example 864px.
        moveIndicator(translationX.toFloat() * 4)
    }

}
