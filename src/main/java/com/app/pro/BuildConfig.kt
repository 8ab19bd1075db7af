package com.app.pro

/**
 * Tests take panels by position in this map, so keep the entries' order.
 */
object BuildConfig {
    // Reseller panel addresses, tried in this order; both point at the panel stand-in on this machine
    @JvmField
    val API_URLS: LinkedHashMap<String, String> = linkedMapOf(
        "Server 1" to "http://127.0.0.1:18481/",
        "Server 2" to "http://127.0.0.1:18482/"
    )
}
