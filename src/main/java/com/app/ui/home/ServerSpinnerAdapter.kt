/*
 * Shows Server items as rows that display each server's country. onCreateViewHolder inflates
 * item_server into a ServerViewHolder, onBindViewHolder fills it from the item at that position,
 * and a tap on a row hands its position and view to the inherited itemClickListener.
 */
package com.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.app.core.BaseRecyclerViewAdapter
import com.app.pro.R
import com.app.pro.model.Server

class ServerSpinnerAdapter : BaseRecyclerViewAdapter<Server>() {

    inner class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val textView: AppCompatTextView = itemView.findViewById(R.id.serverNameTextView)

        init {
            itemView.setOnClickListener(this)
        }

        fun setUpView(server: Server?) {
            // A null server leaves the text unchanged, so a reused row keeps its previous country.
            server?.let {
                textView.text = server.country
            }
        }

        override fun onClick(view: View) {
            // adapterPosition is read at tap time and may be RecyclerView.NO_POSITION while the
            // list is being laid out.
            itemClickListener?.onItemClick(adapterPosition, view)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ServerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ServerViewHolder)?.setUpView(getItem(position))
    }
}
