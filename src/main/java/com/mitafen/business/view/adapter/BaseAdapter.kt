/*
 * Keeps its own item list and binds each item into a row view inflated from the subclass's layout
 * resource. addData appends and setData replaces the list, and both then refresh every row;
 * onBindViewHolder hands the row view, the item and its position to the subclass's bindData.
 */
package com.mitafen.business.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseAdapter<T> : RecyclerView.Adapter<BaseAdapter<T>.ViewHolder>() {

    //数据
    private val dataList = mutableListOf<T>()
    /**
     * Read-only type over the same backing list, so changes made by addData or setData show up
     * here at once.
     */
    val mData: List<T>
        get() = dataList

    fun addData(data: List<T>) {
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    fun setData(data: List<T>) {
        dataList.clear()
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(inflateView(layout, parent))

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item is read at bind time, so it always matches the current list contents.
        holder.bindData { bindData(it, mData[position], position) }
    }

    private fun inflateView(layout: Int, parent: ViewGroup): View =
            LayoutInflater.from(parent.context).inflate(layout, parent, false)

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        //条目布局
        fun bindData(f: (View) -> Unit) {
            f(itemView)
        }
    }

    /**
     * 布局填充
     */
    protected abstract fun bindData(view: View, data: T, position: Int)

    protected abstract val layout: Int

}
