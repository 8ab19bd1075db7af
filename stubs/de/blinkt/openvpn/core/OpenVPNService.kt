// Stand-in for the OpenVPN engine's core (de.blinkt.openvpn.core), which no registry serves: the engine's state,
// its stop call and its log, reported by local broadcast "connectionState" with the extra "state", as the app
// listens for it. It tunnels nothing. Written from the app's calls.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File

object OpenVPNService {
    internal var state: String? = null

    @JvmStatic
    fun getStatus() = state

    @JvmStatic
    fun setDefaultStatus() {
        state = null
    }
}

object OpenVPNThread {
    @JvmStatic
    fun stop() {
        val context = VpnStatus.context
        if (context != null && OpenVPNService.state == "CONNECTED") VpnStatus.updateState(context, "DISCONNECTED")
    }
}

object VpnStatus {
    internal var context: Context? = null
    private var logFile: File? = null

    @JvmStatic
    fun initLogCache(cacheDir: File) {
        logFile = File(cacheDir, "vpn.log")
    }

    internal fun updateState(context: Context, state: String) {
        this.context = context
        OpenVPNService.state = state
        logFile?.let {
            it.parentFile?.mkdirs()
            it.appendText("$state\n")
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("connectionState").putExtra("state", state))
    }
}
