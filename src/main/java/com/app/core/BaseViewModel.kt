/*
 * Base ViewModel that gives screens a shared toast and loader channel, an offline check, and a
 * rotating choice of API base URL from BuildConfig.API_URLS. The chosen URL and its 1-based
 * position are stored through SharedPrefUtil, so each setUpBaseUrl call moves on to the next
 * entry. Once the stored position reaches the map size, the next call wraps back to the first
 * entry. Callers count their own attempts and ask allUrlsTried when to stop.
 */
package com.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.pro.BuildConfig
import com.app.pro.R
import com.app.util.Constants
import com.app.util.SharedPrefUtil

open class BaseViewModel : ViewModel() {

    /**
     * Both LiveData objects are created on first access; postValue lets background threads update
     * the observers.
     */
    val toastMessage: MutableLiveData<String> by lazy { MutableLiveData() }
    val showLoader: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    /**
     * Returns the availability and, when offline, also posts the localized message, so callers
     * only need to stop on false.
     */
    protected fun checkNetwork(context: Context): Boolean {
        val check = isNetworkAvailable(context)
        if (!check)
            toastMessage.postValue(context.getString(R.string.check_internet_connection))
        return check
    }

    // Picks the URL after the last stored index, starting over from the first one when none is stored
    protected fun setUpBaseUrl(context: Context): String {
        val map = BuildConfig.API_URLS
        val selectedUrlIndex = getSelectedUrlIndex(map.size, context)

        // This branch runs for the sentinel value, including after getSelectedUrlIndex has reset
        // it. It returns the first entry and stores position 1.
        if (selectedUrlIndex == Constants.SELECTED_URL_INDEX) {
            var index = 1
            for (entry in map) {
                    val url = map.get(entry.key)!!
                    saveUrlWithIndex(context, index, url)
                    return url
            }
        } else {
            var index = 1
            for (entry in map) {
                // Positions are 1-based. With three URLs and a stored index of 1, the first entry
                // is skipped, and the second is returned and saved as 2.
                if (index > selectedUrlIndex) {
                    val url = map.get(entry.key)!!
                    saveUrlWithIndex(context, index, url)
                    return url
                } else index++
            }
        }

        // Reached only when the map is empty or when no position is greater than the stored index.
        return ""
    }

    // Ends the retries once each URL had its attempts, hiding the loader and showing an error
    protected fun allUrlsTried(context: Context, attempt: Int): Boolean {
        // Uses equality, so only the attempt exactly equal to retries times URL count triggers the
        // error. Any higher count returns false.
        val tried = attempt == Constants.NUMBER_OF_RETRY * BuildConfig.API_URLS.size
        if (tried) {
            showLoader.postValue(false)
            toastMessage.postValue(context.getString(R.string.something_went_wrong))
        }
        return tried
    }

    /**
     * With withCounter set, it picks the entry after selectedUrlIndex, as setUpBaseUrl does.
     * Without it, it picks the first entry. An empty map gives an empty string.
     */
    private fun getUrl(withCounter: Boolean, selectedUrlIndex: Int, context: Context): String {
        val map = BuildConfig.API_URLS
        var index: Int = 1
        for (entry in map) {

            if (withCounter) {
                if (index > selectedUrlIndex) {
                    val url = map.get(entry.key)!!
                    saveUrlWithIndex(context, index, url)
                    return url
                } else index++
            } else {
                val url = map.get(entry.key)!!
                saveUrlWithIndex(context, index, url)
                return url
            }
        }

        return ""
    }

    private fun saveUrlWithIndex(context: Context, index: Int, url: String) {
        // Both the URL and its position are written, so the next call advances from this position.
        SharedPrefUtil.putSelectedUrl(context, url)
        SharedPrefUtil.putSelectedUrlIndex(context, index)
    }

    private fun getSelectedUrlIndex(mapSize: Int, context: Context): Int {
        var selectedUrlIndex = SharedPrefUtil.getSelectedUrlIndex(context)

        // A stored index at or past the map size means the last URL was used. Resetting and saving
        // the sentinel makes the next pick wrap to the first entry.
        if (selectedUrlIndex >= mapSize) {
            selectedUrlIndex = Constants.SELECTED_URL_INDEX
            SharedPrefUtil.putSelectedUrlIndex(context, Constants.SELECTED_URL_INDEX)
        }

        return selectedUrlIndex
    }

    protected fun printMap() {
        val map = BuildConfig.API_URLS
        // Debug logging of the map size and of every key and value.
        Log.d("Map_URL", "Size ${map.size} Count ${map.size}")
        for ((key, value) in map) {
            val url = map.get(key)!!
            Log.d("Map_URL", "Key $key value $url")
        }
    }

    private fun isNetworkAvailable(appContext: Context): Boolean {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and later, only Wi-Fi or cellular transports count as online. Null
        // capabilities, as when there is no active network, mean offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return if (networkCapabilities != null) {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                )
            } else false
        } else {
            // Older devices fall back to the deprecated connected flag of the active network info.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
    }
}
