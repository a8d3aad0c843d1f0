package com.mitafen.business.presenter

import com.mitafen.business.view.base.BaseView

/**
 * Adds nothing to BasePresenter beyond passing the view to it.
 */
class HomePresenter(view: BaseView) : BasePresenter(view){
}
