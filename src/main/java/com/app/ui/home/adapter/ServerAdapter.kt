/*
 * Shows a list of Server items as rows inflated from item_server_style. onCreateViewHolder builds
 * a ServerViewHolder around each inflated row, and onBindViewHolder fills it from the base
 * adapter's getItem(position). The holder looks up its views once, sets the connection-dependent
 * drawables, the country text and the flag image, and passes taps to the base class's
 * itemClickListener.
 */
package com.app.ui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.app.core.BaseRecyclerViewAdapter
import com.app.pro.R
import com.app.pro.model.Server
import com.bumptech.glide.Glide

class ServerAdapter : BaseRecyclerViewAdapter<Server>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ServerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_server_style, parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ServerViewHolder)?.setUpView(getItem(position))
    }

    inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        private val itemContainerLayout: ConstraintLayout =
            view.findViewById(R.id.itemContainerLayout)

        private val textView: AppCompatTextView =
            view.findViewById(R.id.serverNameTextView)

        private val connectButton: AppCompatImageButton =
            view.findViewById(R.id.connectButton)

        private val flagImage: AppCompatImageView =
            view.findViewById(R.id.flagImage)

        init {
            view.setOnClickListener(this)
        }

        fun setUpView(server: Server?) {
            // A null item changes nothing, so a recycled row keeps the text, images and background
            // of whatever it showed before.
            if (server != null) {

                // Connection state selects both the button image and the row background together,
                // so the two always match the same state.
                if (server.isConnected) {
                    connectButton.setImageResource(R.drawable.button_disconnected)
                    itemContainerLayout.setBackgroundResource(R.drawable.connect_bg)
                } else {
                    connectButton.setImageResource(R.drawable.button_connected)
                    itemContainerLayout.setBackgroundResource(R.drawable.disconnect_bg)
                }

                textView.text = server.country

                // Glide is tied to the image view's context and shows ic_web while the flag URL
                // loads or when it cannot load.
                Glide.with(flagImage.context)
                    .load(server.flagUrl).centerCrop()
                    .placeholder(R.drawable.ic_web).into(flagImage)
            }
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so the listener gets the row's current position
            // rather than the one it was bound at.
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }
}
