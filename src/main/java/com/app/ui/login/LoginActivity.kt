/*
 * Shows the PIN login screen unless a stored login status sends the user straight to HomeActivity.
 * The layout is bound to a LoginViewModel whose LiveData drives toasts, the loader and navigation
 * to HomeActivity after a successful login. The login button passes the device ANDROID_ID to the
 * view model. A PIN saved earlier is filled in at start, and an icon switches the PIN field
 * between hidden and plain text.
 */
package com.app.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.databinding.DataBindingUtil

import com.app.core.BaseActivity
import com.app.pro.R
import com.app.pro.databinding.ActivityLoginBinding
import com.app.ui.home.HomeActivity
import com.app.ui.urlpickerdialog.UrlPickerDialog
import com.app.util.SharedPrefUtil

class LoginActivity : BaseActivity() {

    private lateinit var viewModel: LoginViewModel

    private var passVisibility = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so viewModel is never assigned on this path and
        // nothing may touch it afterwards.
        if (SharedPrefUtil.getLoggedInStatus(context)) {
            startActivity(HomeActivity.newIntent(context, false))
            finish()
            return
        }
        val binding = DataBindingUtil.setContentView<ActivityLoginBinding>(
            activity,
            R.layout.activity_login
        )
        // viewModel must be assigned before setUpObservers runs, because that method reads the
        // lateinit property.
        viewModel = LoginViewModel()
        binding.viewModel = viewModel
        setUpObservers()

        binding.settingsImageView.setOnClickListener {
            UrlPickerDialog.getInstance()?.apply {
                isCancelable = true
                show(supportFragmentManager, UrlPickerDialog.TAG)
            }
        }

        binding.loginButton.setOnClickListener {
            viewModel.login(context, androidId = androidId, callCounter = 1)
        }

        // A null previous PIN leaves the field as the binding set it.
        viewModel.getPreviousPin(context = context)?.let { pin ->
            viewModel.pin.set(pin)
        }

        binding.visibilityImageView.setOnClickListener {
            binding.pinEditText.let { editText ->
                if (!passVisibility) {
                    //visible the password
                    editText.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                    binding.visibilityImageView.setImageResource(R.drawable.ic_visibility_off)

                } else {
                    //hide the password
                    editText.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    binding.visibilityImageView.setImageResource(R.drawable.ic_visibility)
                }

                // The text is trimmed, so the cursor goes to the trimmed length. For example,
                // "1234 " puts the cursor at 4, not at the end.
                val text: String = editText.text.toString().trim()

                if (text.isNotEmpty()) {
                    binding.pinEditText.setSelection(text.length)
                }

                // The flag flips only after the icon and transformation change, so false always
                // means the PIN is currently hidden.
                passVisibility = !passVisibility
            }
        }
    }


    private fun setUpObservers() {
        with(viewModel) {
            // The activity is the lifecycle owner, so these observers stop once it is destroyed.
            toastMessage.observe(activity) { message -> showToast(message = message) }
            showLoader.observe(activity) { showLoader ->
                if (showLoader) {
                    showLoader()
                } else {
                    hideLoader()
                }
            }
            // Only true navigates and closes this screen. A false value is ignored.
            performNavigation.observe(activity) { success ->
                if (success) {
                    startActivity(
                        HomeActivity.newIntent(
                            context = context,
                            isFromLogin = true
                        )
                    )
                    finish()
                }
            }
        }
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }

    /**
     * The getter queries Settings.Secure on every access rather than caching the value.
     */
    private val androidId: String
        get() = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
}
