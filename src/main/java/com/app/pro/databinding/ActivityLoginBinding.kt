/*
 * Binds the login layout's PIN field to LoginViewModel both ways: typing writes pin, and each
 * rebind copies pin and pinError back into the field.
 */
package com.app.pro.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.widget.doAfterTextChanged
import com.app.pro.R
import com.app.ui.login.LoginViewModel

/**
 * Two observable slots are reserved: slot 0 for pin and slot 1 for pinError.
 */
class ActivityLoginBinding(root: View) : BaseBinding(root, 2) {
    val settingsImageView: ImageView = root.findViewById(R.id.settingsImageView)
    val pinEditText: EditText = root.findViewById(R.id.pinEditText)
    val visibilityImageView: ImageView = root.findViewById(R.id.visibilityImageView)
    val loginButton: Button = root.findViewById(R.id.loginButton)

    var viewModel: LoginViewModel? = null
        set(value) {
            // Assigning a model marks the binding dirty and requests a rebind, so the field shows
            // its values.
            field = value
            invalidateAll()
        }

    init {
        // the layout's two-way binding: what is typed goes back into LoginViewModel.pin
        pinEditText.doAfterTextChanged { text -> viewModel?.pin?.set(text.toString()) }
    }

    override fun bind() {
        viewModel?.let {
            updateRegistration(0, it.pin)
            updateRegistration(1, it.pinError)
            val pin = it.pin.get()
            // Skipped when the text already matches, so a value that came from typing is not
            // written back through the watcher.
            if (pin != null && pin != pinEditText.text.toString()) pinEditText.setText(pin)
            pinEditText.error = it.pinError.get()?.toString()
        }
    }
}
