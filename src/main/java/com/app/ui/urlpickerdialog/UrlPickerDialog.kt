/*
 * Lists the names in BuildConfig.API_URLS. Picking one saves its URL and one-based index in
 * SharedPrefUtil, posts a UrlSelectedEvent on RxBus, then closes the dialog.
 */
package com.app.ui.urlpickerdialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.app.events.UrlSelectedEvent
import com.app.pro.BuildConfig
import com.app.util.SharedPrefUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.michaelflisar.rxbus2.RxBus

class UrlPickerDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun getInstance() = UrlPickerDialog()

        var TAG: String = UrlPickerDialog::class.java.simpleName
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The keys are copied into an array so that the tapped position maps back to a name, in
        // the map's iteration order.
        val names = BuildConfig.API_URLS.keys.toTypedArray()
        return MaterialAlertDialogBuilder(requireContext())
            .setItems(names) { _, which ->
                val url = BuildConfig.API_URLS.getValue(names[which])
                // saved the way BaseViewModel.setUpBaseUrl counts the URLs: the first one is 1
                SharedPrefUtil.putSelectedUrl(requireContext(), url)
                SharedPrefUtil.putSelectedUrlIndex(requireContext(), which + 1)
                // The event is sent only after both values are saved, so a listener that reads the
                // preferences sees the new URL.
                RxBus.get().send(UrlSelectedEvent(url))
                dismiss()
            }
            .create()
    }
}
