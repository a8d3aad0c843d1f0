/*
 * A presenter that adds nothing to what BasePresenter gives a view.
 */
package com.mitafen.business.presenter

import com.mitafen.business.view.base.BaseView

class MyPresenter(view: BaseView) : BasePresenter(view)
