package com.app.pro.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

/**
 * What the data binding compiler generates for each layout, written by hand since no such compiler runs in this
 * build: the subclasses hold the layout's views and variable, [bind] does what the layout's expressions would do.
 */
abstract class BaseBinding(root: View, localFieldCount: Int) :
    ViewDataBinding(null as Any?, root, localFieldCount) {
    private var dirty = true

    init {
        setRootTag(root)
    }

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun hasPendingBindings() = dirty

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun executeBindings() {
        dirty = false
        bind()
    }

    protected open fun bind() {}
}
