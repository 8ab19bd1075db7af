/*
 * Reports whether the device has network access in two different ways, and picks a base URL from
 * the build's API_URLS map. The functions share no state and can be called in any order.
 */
package com.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import com.app.pro.BuildConfig

/**
 * Scans every network the ConnectivityManager reports. A connected WIMAX network counts the same
 * as mobile. Any exception during the scan leaves the flags as they were, so the result can be
 * false.
 */
fun hasInternetConnection(context: Context): Boolean {
    var hasWifi = false
    var hasMobile = false
    val bundle = Bundle()
    try {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val netInfoList = cm.allNetworkInfo
        for (ni in netInfoList) {
            when {
                ni.typeName.equals("WIFI", ignoreCase = true) -> {
                    if (ni.isConnected) {
                        hasWifi = true
                    }
                }
                ni.typeName.equals("MOBILE", ignoreCase = true) -> {
                    if (ni.isConnected) {
                        hasMobile = true
                    }
                }
                ni.typeName.equals("WIMAX", ignoreCase = true) -> {
                    if (ni.isConnected) {
                        hasMobile = true
                    }
                }
            }
        }
    } catch (e: Exception) {
        bundle.putString("exception", "MA10$e")
    }
    return hasWifi || hasMobile
}

/**
 * Checks only the active network. A network that is still connecting also counts, and having no
 * active network gives false.
 */
fun isThereInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var isNetworkConnected = false


    val networkInfo = connectivityManager.activeNetworkInfo
    if (networkInfo != null && ((networkInfo.isConnected) ||networkInfo.isConnectedOrConnecting)) isNetworkConnected = true
    return isNetworkConnected
}

/**
 * Pairs 0 with the value of the first entry in the map's iteration order, or returns null when the
 * map is empty.
 */
fun getBaseUrl(): Pair<Int, String>? {
    val data = BuildConfig.API_URLS

    for (e in data.entries) {
        val baseUrl = data[e.key]!!
        return Pair(0, baseUrl)
    }
    return null
}
