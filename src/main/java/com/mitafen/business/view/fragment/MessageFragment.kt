/*
 * Message screen with three tabs (business, system, interaction), each backed by a child fragment
 * placed in the content container. A child is created and added only on its first selection; after
 * that, switching tabs shows and hides children instead of replacing them, so each one keeps its
 * state, and lastFragment records which child to hide next. An indicator sized to one third of the
 * screen width minus side margins slides to the selected tab. The fragment also owns the
 * MessagePresenter that child fragments read through parentFragment.
 */
package com.mitafen.business.view.fragment

import android.support.v4.app.FragmentTransaction
import android.view.View
import android.widget.LinearLayout
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.MessagePresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_message.*
import kotlinx.android.synthetic.main.fragment_message_list.loadMoreAndRefreshView
import org.jetbrains.anko.dip

class MessageFragment : BaseFragment(){

    companion object {
        /**
         * Indicator slide duration in milliseconds.
         */
        const val AnimationDuration = 250L
        /**
         * Tab keys, also used as the tags for the child fragments when they are added.
         */
        const val BUSINESS = "BUSINESS"
        const val SYSTEM = "SYSTEM"
        const val INTERACTION = "INTERACTION"
    }

    override val layout = R.layout.fragment_message
    override var mPresenter: MessagePresenter = MessagePresenter(this)
    /**
     * Starts at BUSINESS, matching the direct selectBusiness call at the end of initView.
     */
    private var currentPage = BUSINESS
    /**
     * Child currently visible; it is hidden by the next tab switch and is null before the first
     * one.
     */
    private var lastFragment: BaseFragment? = null
    private var businessFragment: BusinessMessageFragment? = null
    private var systemFragment: SystemMessageFragment? = null
    private var interactionFragment: InteractionMessageFragment? = null
    private var indicatorMargin = 0
    private var indicatorLength = 0
    /**
     * Width of one tab slot in pixels, which is also the offset between indicator positions.
     */
    private var translationX = 0


    private fun setCurrentPage(value: String){
        // Reselecting the current tab does nothing. currentPage must be set before the select
        // call, because the select methods use it as the tag for a newly added child.
        if(value == currentPage) return
        currentPage = value
        when(currentPage){
            BUSINESS -> selectBusiness()
            SYSTEM -> selectSystem()
            INTERACTION -> selectInteraction()
        }
    }
    override fun initView() {
        back.visibility = View.GONE
        titleTxt.text = "消息"
        indicatorMargin = activity.dip(30)
        SystemUtils.getScreenSize(activity){ width, _ ->
            translationX = width/3
            indicatorLength = translationX - indicatorMargin*2
            indicator.apply {
                val p = indicator.layoutParams as LinearLayout.LayoutParams
                p.width = indicatorLength
                p.setMargins(indicatorMargin,0, indicatorMargin,0)
                layoutParams = p
            }
        }

        business.onClickNoRepeat {
            setCurrentPage(BUSINESS)
        }

        system.onClickNoRepeat {
            setCurrentPage(SYSTEM)
        }

        interaction.onClickNoRepeat {
            setCurrentPage(INTERACTION)
        }

        // Called directly because setCurrentPage(BUSINESS) would return early, since currentPage
        // already equals BUSINESS.
        selectBusiness()
    }

    /**
     * Triggers the business list's refresh callback; this does nothing if that child or its list
     * has not been created yet.
     */
    fun refreshBusinessMessage(){
        businessFragment?.apply {
            loadMoreAndRefreshView?.refreshFun?.invoke()
        }
    }

    private fun selectBusiness(){
        val transaction = childFragmentManager.beginTransaction()
        if (businessFragment == null) {
            businessFragment = BusinessMessageFragment().also {
                transaction.add(content.id, it, currentPage)
            }
        } else {
            transaction.show(businessFragment!!)
        }
        // On the very first selection there is no previous child to hide.
        if (lastFragment != null) transaction.hide(lastFragment!!)
        lastFragment = businessFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        // Indicator targets are 0, translationX and 2 × translationX, for example 0, 360 and 720
        // px.
        moveIndicator(0f)
    }

    private fun selectSystem(){
        val transaction = childFragmentManager.beginTransaction()
        if (systemFragment == null) {
            systemFragment = SystemMessageFragment().also {
                transaction.add(content.id, it, currentPage)
            }
        } else {
            transaction.show(systemFragment!!)
        }
        if (lastFragment != null) transaction.hide(lastFragment!!)
        lastFragment = systemFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        moveIndicator(translationX.toFloat())
    }

    private fun selectInteraction(){
        val transaction = childFragmentManager.beginTransaction()
        if (interactionFragment == null) {
            interactionFragment = InteractionMessageFragment().also {
                transaction.add(content.id, it, currentPage)
            }
        } else {
            transaction.show(interactionFragment!!)
        }
        if (lastFragment != null) transaction.hide(lastFragment!!)
        lastFragment = interactionFragment
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
        moveIndicator(translationX*2f)
    }

    /**
     * The parameter shadows the field; the target is an absolute position, so repeated calls for
     * the same tab land on the same spot.
     */
    private fun moveIndicator(translationX: Float){
        indicator.animate()
                .translationX(translationX)
                .apply { duration = AnimationDuration }
                .start()
    }

    override fun initData() {
    }
}
