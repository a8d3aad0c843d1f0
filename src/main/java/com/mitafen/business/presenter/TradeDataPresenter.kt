/*
 * Declares a presenter with no members beyond those BasePresenter provides.
 */
package com.mitafen.business.presenter

import com.mitafen.business.view.base.BaseView

class TradeDataPresenter(view: BaseView) : BasePresenter(view)
