/*
 * Callbacks to show a toast message and to show or hide a loader.
 */
package com.app.core

interface BaseCommunicator {
    fun showToast(message: String)

    fun showLoader()

    fun hideLoader()
}
