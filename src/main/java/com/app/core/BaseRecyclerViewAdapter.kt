/*
 * Generic RecyclerView adapter base that keeps items in an ArrayList and refreshes the whole view
 * after bulk changes. The refresh is posted to the main looper.
 */
package com.app.core

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected var list = arrayListOf<T>()
    protected var itemClickListener: OnItemClickListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun addItems(items: ArrayList<T>) {
        list.addAll(items)
        reload()
    }

    /**
     * Does not call reload, so the view stays stale until a later addItems, clear or other notify.
     */
    fun addItem(item: T) {
        list.add(item)
    }


    /**
     * Returns the live backing list, so edits through it bypass reload.
     */
    fun getItems() = list

    @SuppressLint("NotifyDataSetChanged")
    open fun clear() {
        list.clear()
        reload()
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int) = list[position]

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Posting to the main looper lets this be called from any thread; the refresh runs after the
     * current main-thread message.
     */
    protected fun reload() {
        Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
    }
}
