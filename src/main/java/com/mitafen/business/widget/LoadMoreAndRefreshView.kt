/*
 * Wraps a list with a pull-down refresh header, a pull-up load-more footer and four page states
 * (loading, content, load failure, no data). A touch listener on the list grows the header or
 * footer with the drag and shifts the list by the same amount. Releasing past half of 50dp snaps
 * the bar to full height and sets the refresh or loadMore flag. Each bar's layout-change listener
 * then sees the full height, sets isLoading and calls refreshFun or loadMoreFun. The caller
 * answers with refreshFinish or loadMoreFinish, which collapse the bar and clear the flags so
 * dragging works again.
 */
package com.mitafen.business.widget

import android.animation.Animator
import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat

import kotlinx.android.synthetic.main.list_load_more_and_refresh.view.*

import org.jetbrains.anko.dip

class LoadMoreAndRefreshView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Animator for the list's translation, taken once at construction and used to slide the list
     * with the header or footer on release.
     */
    private val viewPropertyAnimator: ViewPropertyAnimator
    /**
     * Raw Y of the previous move event, or -1 when no drag is being tracked; reset on every
     * ACTION_UP.
     */
    private var tempY = -1f
    private var valueAnimator: ValueAnimator? = null

    /**
     * Set when a release commits to loading more, and kept until loadMoreFinish's collapse
     * animation ends; while set, footer dragging is ignored.
     */
    private var loadMore = false
    private var refresh = false
    /**
     * True from the moment a bar reaches full height until the matching finish call clears it;
     * while set, the touch listener ignores every event.
     */
    private var isLoading = false

    /**
     * Pulling up to load more only works while this is non-null.
     */
    var loadMoreFun: (() -> Unit)? = null
    /**
     * Also invoked by taps on the fail and no-data views; a null value disables pull-to-refresh.
     */
    var refreshFun: (() -> Unit)? = null

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.list_load_more_and_refresh, this, true)
        viewPropertyAnimator = list.animate()
        initView()
    }

    private fun initView() {
        listOf(loadFail, noData).forEach {
            it.onClickNoRepeat {
                refreshFun?.invoke()
            }
        }
        // The listener always returns false, so the list still scrolls normally while the bars
        // follow the finger.
        list.setOnTouchListener { v, event ->
            if (isLoading) return@setOnTouchListener false
            val refreshHeight = refreshLayout.layoutParams.height
            val loadMoreHeight = loadMoreLayout.layoutParams.height
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    tempY = -1f
                    // Releasing at 25dp or more (half the 50dp bar) snaps the header open and
                    // commits to a refresh; anything shorter snaps back to zero, e.g. 30dp grows
                    // to 50dp, 20dp collapses.
                    if (refreshHeight > 0) {
                        if (refreshHeight >= context.dip(50) / 2) {
                            startAnimator(refreshLayout, refreshLayout.layoutParams.height, context.dip(50))
                            viewPropertyAnimator.translationY(context.dip(50).toFloat()).start()
                            refresh = true
                        } else {
                            startAnimator(refreshLayout, refreshLayout.layoutParams.height, 0)
                            viewPropertyAnimator.translationY(0f).start()
                        }
                    }
                    if (loadMoreHeight > 0) {
                        if (loadMoreHeight >= context.dip(50) / 2) {
                            startAnimator(loadMoreLayout, loadMoreLayout.layoutParams.height, context.dip(50))
                            viewPropertyAnimator.translationY(-context.dip(50).toFloat()).start()
                            loadMore = true
                        } else {
                            startAnimator(loadMoreLayout, loadMoreLayout.layoutParams.height, 0)
                            viewPropertyAnimator.translationY(0f).start()
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // The first move of a gesture only records its position; deltas start with the
                    // next move.
                    if (tempY == -1f) {
                        tempY = event.rawY
                        return@setOnTouchListener false
                    } else {
                        // Positive when the finger moves up, negative when it moves down.
                        val changeY = tempY - event.rawY
                        tempY = event.rawY
                        // Once the header is partly open it keeps taking moves in both directions
                        // so it can be pushed closed; opening it needs the list to be at its top.
                        if (
                                refreshHeight > 0 ||
                                (!v.canScrollVertically(-1) && changeY < 0)
                        ) {//向下刷新
                            if (refreshFun == null || refresh) return@setOnTouchListener false
                            val layoutParams = refreshLayout.layoutParams
                            // Pulling down is damped to 30% of finger travel while pushing back is
                            // 1:1, clamped to 0..50dp; e.g. a 10px header with the finger 40px
                            // lower gives changeY -40 and 10 + 12 = 22px.
                            layoutParams.height = Math.min(Math.max(0F, refreshHeight - changeY * if (changeY < 0) 0.3f else 1f).toInt(), context.dip(50))
                            list.translationY = layoutParams.height.toFloat()
                            refreshLayout.layoutParams = layoutParams
                        } else if (
                                loadMoreHeight > 0 ||
                                (!v.canScrollVertically(1) && changeY > 0)
                        ) {//向上加载更多
                            if (loadMoreFun == null || loadMore) return@setOnTouchListener false
                            val layoutParams = loadMoreLayout.layoutParams
                            // Mirror of the header rule: upward travel is damped by 0.3, downward
                            // travel shrinks the footer 1:1, and the list moves up by the footer
                            // height.
                            layoutParams.height = Math.min(Math.max(0F, loadMoreHeight + changeY * if (changeY > 0) 0.3f else 1f).toInt(), context.dip(50))
                            list.translationY = -layoutParams.height.toFloat()
                            loadMoreLayout.layoutParams = layoutParams
                        }
                    }
                }
            }
            return@setOnTouchListener false
        }
        // The refresh starts here, not on release, once the snap animation lays the header out at
        // exactly 50dp; isLoading stops later layout passes from calling refreshFun again.
        refreshLayout.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (bottom - top == context.dip(50) && refresh && !isLoading) {
                isLoading = true

                val animation = AnimationUtils.loadAnimation(context, R.anim.loading)
                refreshLoading.startAnimation(animation)
                refreshState.text = "数据刷新中"
                refreshFun?.invoke()
            }
        }
        loadMoreLayout.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            if (bottom - top == context.dip(50) && loadMore && !isLoading) {
                isLoading = true

                val animation = AnimationUtils.loadAnimation(context, R.anim.loading)
                loadMoreLoading.startAnimation(animation)
                loadMoreState.text = "数据加载中"
                loadMoreFun?.invoke()
            }
        }
    }

    /**
     * Ends a refresh; status must be SUCCESS or FAILED, any other value throws after the spinner
     * has already been stopped.
     */
    fun refreshFinish(status: Int) {
        refreshLoading.clearAnimation()
        refreshLoading.visibility = View.GONE
        refreshState.text = when (status) {
            SUCCESS -> "刷新成功"
            FAILED -> "刷新失败"
            else -> throw Exception()
        }
        // With the header open, the result text stays up for one second before header and list
        // slide back; flags clear only when the list's translation ends, so dragging stays blocked
        // until then.
        if (refreshLayout.layoutParams.height > 0) {
            refreshLayout.postDelayed({
                startAnimator(refreshLayout, refreshLayout.layoutParams.height, 0)
                val animation = list.animate()
                animation.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {}

                    override fun onAnimationCancel(p0: Animator?) {}

                    override fun onAnimationStart(p0: Animator?) {}

                    override fun onAnimationEnd(p0: Animator?) {
                        refresh = false
                        isLoading = false
                        refreshState.text = "下拉刷新数据"
                        refreshLoading.visibility = View.VISIBLE
                        // Detaches itself so later animations of the list don't reset the flags.
                        animation.setListener(null)
                    }

                })
                animation.translationY(0f).start()
            }, 1000)
        } else {
            // A header already at zero height needs no collapse, so state resets at once.
            refresh = false
            isLoading = false
            refreshState.text = "下拉刷新数据"
            refreshLoading.visibility = View.VISIBLE
        }
    }

    /**
     * Footer counterpart of refreshFinish; it always waits 500ms and collapses, even when the
     * footer is already closed.
     */
    fun loadMoreFinish(status: Int) {
        loadMoreLoading.clearAnimation()
        loadMoreLoading.visibility = View.GONE
        loadMoreState.text = when (status) {
            SUCCESS -> "加载成功"
            FAILED -> "加载失败"
            else -> throw Exception()
        }
        loadMoreLayout.postDelayed({
            startAnimator(loadMoreLayout, loadMoreLayout.layoutParams.height, 0)
            val animation = list.animate()
            animation.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {}

                override fun onAnimationCancel(p0: Animator?) {}

                override fun onAnimationStart(p0: Animator?) {}

                override fun onAnimationEnd(p0: Animator?) {
                    loadMore = false
                    isLoading = false
                    loadMoreState.text = "上拉加载更多"
                    loadMoreLoading.visibility = View.VISIBLE
                    animation.setListener(null)
                }

            })
            animation.translationY(0f).start()
        }, 500)
    }

    /**
     * Each show method hides the other three page states and shows its own.
     */
    fun showLoading() {
        listOf(content, loadFail, noData).forEach {
            it.visibility = View.GONE
        }
        loading.visibility = View.VISIBLE
    }

    fun showContent() {
        listOf(loading, loadFail, noData).forEach {
            it.visibility = View.GONE
        }
        content.visibility = View.VISIBLE
    }

    fun showLoadFail() {
        listOf(loading, content, noData).forEach {
            it.visibility = View.GONE
        }
        loadFail.visibility = View.VISIBLE
    }

    fun showNoData() {
        listOf(loading, loadFail, content).forEach {
            it.visibility = View.GONE
        }
        noData.visibility = View.VISIBLE
    }

    /*
    内部方法
     */
    private fun startAnimator(view: View, start: Int, end: Int) {
        // Animates a bar's height by rewriting its layout params each frame; reaching 50dp is what
        // fires that bar's layout-change listener.
        valueAnimator = ValueAnimator.ofInt(start, end)
        val evaluator = IntEvaluator()
        valueAnimator!!.addUpdateListener { animation ->

            val layoutParams = view.layoutParams
            layoutParams.height = evaluator.evaluate(animation.animatedFraction, start, end)
            view.layoutParams = layoutParams
        }
        valueAnimator!!.start()
    }
    companion object {
        /**
         * Status codes accepted by refreshFinish and loadMoreFinish.
         */
        const val FAILED =0
        const val SUCCESS =1
    }
}
