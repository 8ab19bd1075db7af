/*
 * Holds one OVPN server's country, profile path and credentials; the getters return those fields,
 * and flagUrl returns countryCode unchanged.
 */
package com.app.pro.model

class Server(
    @JvmField val country: String,
    val countryCode: String?,
    val path: String,
    val userName: String,
    val password: String,
    var isConnected: Boolean = false
) {
    val flagUrl: String?
        get() = countryCode

    fun getOvpn() = path

    fun getCountry() = country

    fun getOvpnUserName() = userName

    fun getOvpnUserPassword() = password
}
