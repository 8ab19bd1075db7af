/*
 * Persists login state, download state, a version number, server choices, a PIN, an expiry date
 * and the selected URL in one private SharedPreferences file named from the package name. Each
 * setter commits synchronously, so the value is on disk when the call returns. Objects are stored
 * as Gson JSON text and parsed back on read, with an absent or empty entry read as null. clear
 * resets the session fields but leaves the PIN, the selected URL and its index untouched.
 */
package com.app.util

import android.content.Context
import android.content.SharedPreferences
import com.app.pro.model.Server
import com.app.webservice.response.OVPNFilesResponse
import com.google.gson.Gson

class SharedPrefUtil {
    companion object {

        private const val PREF_NAME = "shared_pref"
        private const val KEY_LOGGED_STATUS = "is_logged_in"
        private const val KEY_VERSION = "version"
        private const val KEY_OVPN_FILES_RESPONSE = "ovpn_files_response"
        private const val KEY_DOWNLOAD_STATUS = "is_downloaded"
        private const val KEY_SELECTED_SERVER = "server"
        private const val KEY_SELECTED_URL = "selected_url"
        private const val KEY_SELECTED_URL_INDEX = "selected_url_index"
        private const val KEY_PIN = "pin_number"
        private const val KEY_EXPIRY_DATE = "expiry_date"
        private const val KEY_LAST_SELECTED_SERVER = "last_selected_server"
        /**
         * getVersion returns this when no version is stored, and clear writes it back, so a
         * cleared store and a fresh install both report -1.
         */
        private const val defaultVersion = -1

        /**
         * getSharedPreferences and getEditor must build the same file name, or writes and reads
         * would go to different files.
         */
        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(context.packageName + "." + PREF_NAME, Context.MODE_PRIVATE)
        }

        private fun getEditor(context: Context) =
            context.getSharedPreferences(context.packageName + "." + PREF_NAME, Context.MODE_PRIVATE).edit()

        fun putLoggedInStatus(context: Context, isLoggedIn: Boolean) {
            getEditor(context).putBoolean(KEY_LOGGED_STATUS, isLoggedIn).commit()
        }

        fun getLoggedInStatus(context: Context): Boolean {
            return getSharedPreferences(context).getBoolean(KEY_LOGGED_STATUS, false)
        }

        fun putDownloadStatus(context: Context, isLoggedIn: Boolean) {
            getEditor(context).putBoolean(KEY_DOWNLOAD_STATUS, isLoggedIn).commit()
        }

        fun getDownloadStatus(context: Context): Boolean {
            return getSharedPreferences(context).getBoolean(KEY_DOWNLOAD_STATUS, false)
        }

        fun putVersion(context: Context, version: Int) {
            getEditor(context).putInt(KEY_VERSION, version).commit()
        }

        fun getVersion(context: Context): Int {
            return getSharedPreferences(context).getInt(KEY_VERSION, defaultVersion)
        }

        /**
         * Gson serialises a null response as the text "null" rather than removing the key.
         * getOVPNFilesResponse then finds a non-empty string, and Gson parses it back to null.
         */
        fun putFilesResponse(context: Context, response: OVPNFilesResponse?) {
            getEditor(context).putString(KEY_OVPN_FILES_RESPONSE, Gson().toJson(response))
                .commit()
        }

        fun getOVPNFilesResponse(context: Context): OVPNFilesResponse? {
            val str =
                getSharedPreferences(context).getString(KEY_OVPN_FILES_RESPONSE, "")
            if (!str.isNullOrEmpty()) {
                return Gson().fromJson(str, OVPNFilesResponse::class.java)
            }
            return null
        }

        fun putServer(context: Context, server: Server) {
            getEditor(context).putString(KEY_SELECTED_SERVER, Gson().toJson(server)).commit()
        }

        /**
         * Putting null through the editor removes the key, so getServer falls back to its null
         * default.
         */
        fun clearSelectedServer(context: Context) {
            getEditor(context).putString(KEY_SELECTED_SERVER, null).commit()
        }
        fun getServer(context: Context): Server? {
            val str =
                    getSharedPreferences(context).getString(KEY_SELECTED_SERVER, null)
            if (!str.isNullOrEmpty()) {
                return Gson().fromJson(str, Server::class.java)
            }
            return null
        }

        /**
         * A null pin removes the stored entry.
         */
        fun putPin(context: Context, pin: String?) {
            getEditor(context).putString(KEY_PIN, pin).commit()
        }

        fun getPin(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_PIN, null)
        }

        fun putExpiryDate(context: Context, expiryDate: String?) {
            getEditor(context).putString(KEY_EXPIRY_DATE, expiryDate).commit()
        }

        fun getExpiryDate(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_EXPIRY_DATE, null)
        }

        /**
         * Unlike clearSelectedServer, a null server here is stored as the JSON text "null", which
         * getLastSelectedServer decodes back to null.
         */
        fun putLastSelectedServer(context: Context, server: Server?) {
            getEditor(context).putString(KEY_LAST_SELECTED_SERVER, Gson().toJson(server)).commit()
        }

        fun getLastSelectedServer(context: Context): Server? {
            val str =
                    getSharedPreferences(context).getString(KEY_LAST_SELECTED_SERVER, null)
            if (!str.isNullOrEmpty()) {
                return Gson().fromJson(str, Server::class.java)
            }
            return null
        }
        fun putSelectedUrl(context: Context, selectedUrl: String) {
            getEditor(context).putString(KEY_SELECTED_URL, selectedUrl).commit()
        }

        fun getSelectedUrl(context: Context): String? {
            return getSharedPreferences(context).getString(KEY_SELECTED_URL, null)
        }

        fun putSelectedUrlIndex(context: Context, selectedUrlIndex: Int) {
            getEditor(context).putInt(KEY_SELECTED_URL_INDEX, selectedUrlIndex).commit()
        }

        fun getSelectedUrlIndex(context: Context): Int {
            return getSharedPreferences(context).getInt(KEY_SELECTED_URL_INDEX, Constants.SELECTED_URL_INDEX)
        }

        /**
         * Each step commits on its own, so an interrupted clear can leave some fields reset and
         * others not.
         */
        fun clear(context: Context) {
            putLoggedInStatus(context, false)
            putDownloadStatus(context, false)
            putVersion(context, defaultVersion)
            putFilesResponse(context, null)
            putExpiryDate(context, null)
            putLastSelectedServer(context, null)
            clearSelectedServer(context)
        }
    }
}
