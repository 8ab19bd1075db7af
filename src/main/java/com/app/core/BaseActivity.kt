/*
 * Base activity that carries out BaseCommunicator with a long toast and one non-cancelable loader
 * dialog. The loader is shown and hidden through runOnUiThread, so callers on any thread can
 * toggle it.
 */
package com.app.core

import android.content.Context
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.pro.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

open class BaseActivity : AppCompatActivity(), BaseCommunicator {
    val context: Context
        get() = this

    val activity: AppCompatActivity
        get() = this

    /**
     * Built on first use and then reused by every later showLoader and hideLoader call in this
     * activity.
     */
    private val loaderDialog by lazy {
        MaterialAlertDialogBuilder(context, R.style.LoaderDialog).apply {
            setView(
                LayoutInflater.from(applicationContext)
                    .inflate(R.layout.dialog_loader, findViewById(android.R.id.content), false)
            )
            setCancelable(false)
        }.create()
    }

    override fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun showLoader() {
        activity.runOnUiThread {
            // The isShowing checks make a repeated showLoader or hideLoader call do nothing.
            if (!loaderDialog.isShowing) {
                loaderDialog.show()
            }
        }
    }

    override fun hideLoader() {
        activity.runOnUiThread {
            if (loaderDialog.isShowing) {
                loaderDialog.dismiss()
            }
        }
    }
}
