package com.app.ui.home

import android.os.Handler
import android.os.Looper
import android.view.View
import com.app.core.OnItemClickListener

class HomeFragmentInitializeRecyclerViewClosure(private val fragment: HomeFragment) : OnItemClickListener {

    override fun onItemClick(position: Int, view: View) {
        fragment.viewModel?.let {
            if (it.prevConnectedPosition != -1 && it.prevConnectedPosition != position)
                fragment.serverAdapter?.getItem(it.prevConnectedPosition)?.isConnected = false
            fragment.viewModel?.prevConnectedPosition = position
        }
        val instanceDomain = fragment.serverAdapter?.getItem(position)!!
        if (instanceDomain.isConnected) {
            fragment.stopVpn()
            instanceDomain.isConnected = false
        } else {
            fragment.context?.let { context ->
                fragment.stopVpn()
                instanceDomain.isConnected = true
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(Runnable {
                    fragment.viewModel?.checkPinExpiry(context, instanceDomain)
                }, 200)
            }
        }

        fragment.serverAdapter?.notifyDataSetChanged()
    }


}
