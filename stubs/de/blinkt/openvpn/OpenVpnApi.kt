// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves: it keeps the engine's state and
// reports it the way the app listens for it, but it tunnels nothing. Written from the app's calls.
package de.blinkt.openvpn

import android.content.Context
import de.blinkt.openvpn.core.VpnStatus

object OpenVpnApi {
    /** The profile that the engine was last started with, as it was handed over. */
    var profile: Profile? = null

    @JvmStatic
    fun startVpn(context: Context?, inlineConfig: String, sCountry: String?, userName: String?, pw: String?) {
        profile = Profile(inlineConfig, sCountry, userName, pw)
        VpnStatus.updateState(context!!.applicationContext, "CONNECTED")
    }

    data class Profile(val config: String, val name: String?, val userName: String?, val password: String?)
}
