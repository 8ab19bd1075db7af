/*
 * Handles taps on server list rows. It moves the connected flag to the tapped row, stops the VPN,
 * and for a newly selected row asks the view model to check the PIN expiry.
 */
package com.app.ui.home

import android.os.Handler
import android.os.Looper
import android.view.View
import com.app.core.OnItemClickListener
import com.app.util.Constants

class HomeFragmentInitializeRecyclerViewClosure(private val fragment: HomeFragment) : OnItemClickListener {

    override fun onItemClick(position: Int, view: View) {
        fragment.viewModel?.let {
            // Clears the connected flag on the earlier tapped row, unless it holds
            // Constants.PREV_POSITION or is the row tapped now.
            if (it.prevConnectedPosition != Constants.PREV_POSITION && it.prevConnectedPosition != position)
                fragment.serverAdapter?.getItem(it.prevConnectedPosition)?.isConnected = false
            fragment.viewModel?.prevConnectedPosition = position
        }
        val server = fragment.serverAdapter?.getItem(position)!!
        // Tapping a connected row disconnects it. Otherwise the current VPN is stopped first and
        // the PIN check runs 200 ms later on the main thread.
        if (server.isConnected) {
            fragment.stopVpn()
            server.isConnected = false
        } else {
            fragment.context?.let { context ->
                fragment.stopVpn()
                server.isConnected = true
                Handler(Looper.getMainLooper()).postDelayed({
                    fragment.viewModel?.checkPinExpiry(context, server)
                }, 200)
            }
        }

        // A full refresh so that both the cleared row and the toggled row redraw.
        fragment.serverAdapter?.notifyDataSetChanged()
    }


}
