/*
 * Hosts the home screen. It inflates the data-bound layout, connects a HomeViewModel to it, and
 * places a HomeFragment in the container. Toolbar buttons act either on the fragment (refresh,
 * stop VPN) or on the view model (logout). A bus subscription to URL selection events resets the
 * fragment the same way the refresh button does. The view model's LiveData drives toasts, the
 * loader and the move to the login screen.
 */
package com.app.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.core.BaseActivity
import com.app.events.UrlSelectedEvent
import com.app.pro.R
import com.app.pro.databinding.ActivityHomeBinding
import com.app.ui.login.LoginActivity
import com.app.ui.urlpickerdialog.UrlPickerDialog
import com.app.util.Constants
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

class HomeActivity : BaseActivity() {

    private lateinit var viewModel: HomeViewModel
    /**
     * Nullable until onCreate assigns it, so the click and event handlers reach it through safe
     * calls.
     */
    private var homeFragment: HomeFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityHomeBinding = DataBindingUtil.setContentView(activity, R.layout.activity_home)
        viewModel = ViewModelProviders.of(activity).get(HomeViewModel::class.java)
        binding.viewModel = viewModel
        setUpObservers()
        // Defaults to false when the extra is absent, as it is for any intent not built by
        // newIntent.
        val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
        initToolBar(binding.toolbar, getString(R.string.app_name))
        binding.logOutImageView.setOnClickListener { showLogoutAlert() }
        binding.refreshButton.setOnClickListener { homeFragment?.restoreInitialState()   }
        binding.settingsImageView.setOnClickListener {
            UrlPickerDialog.getInstance()?.apply {
                isCancelable = true
                show(supportFragmentManager, UrlPickerDialog.TAG)
            }
        }
        // Picking a URL in the picker dialog resets the fragment like the refresh button. The
        // subscription is registered under this activity so that onDestroy can release it.
        RxDisposableManager.addDisposable(this, RxBusBuilder.create(UrlSelectedEvent::class.java).subscribe { homeFragment?.restoreInitialState()})
        homeFragment = HomeFragment.newInstance(isFromLogin)
        // Replacing by tag keeps one fragment in the container. The non-null assertion relies on
        // the assignment just above.
        supportFragmentManager.beginTransaction().replace(R.id.container, homeFragment!!, HomeFragment.TAG).commit()
        // The local version check runs only on a launch not coming from login, when no tunnel-like
        // interface is detected and the cache folder is missing.
        if (!isFromLogin && !isConnectedWithVPN() && !isDirectoryExists()) viewModel.checkLocalVersionStatus(this, false, 1)
    }

    private fun isDirectoryExists(): Boolean {
        // Builds the path of Constants.BASE_FOLDER_NAME inside the app's cache directory. A plain
        // file at that path returns false.
        val dirPath = cacheDir.toString() + File.separator + Constants.BASE_FOLDER_NAME
        val directory = File(dirPath)
        return directory.isDirectory
    }

    /**
     * Returns true when the tracked interface name contains "tun", "ppp" or "pptp". It returns
     * false if enumeration throws SocketException.
     */
    private fun isConnectedWithVPN():Boolean {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Keeps the last name seen on an interface that is up
            var name = ""
            for (intf in interfaces) {
                if (intf.isUp) {
                    name = intf.name
                }
                Log.d("HomeActivity", "IFACE NAME: $name")
                // Each interface is tested against the most recent up name, so a down interface is
                // judged by the name carried over from before.
                if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                    return true
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }

        return false
    }

    private fun initToolBar(toolbar: Toolbar, title: String) {
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
    }

    private fun showLogoutAlert() {
        val alert = androidx.appcompat.app.AlertDialog.Builder(this)
        alert.setTitle(R.string.alert)
        alert.setMessage(R.string.logout_message)
        alert.setIcon(R.drawable.ic_warning)
        // Stops the VPN before logging out. A successful logout then reaches navigateToLogin
        // through the logoutSuccess observer.
        alert.setPositiveButton("Yes") { dialog, which ->
            homeFragment?.stopVpn()
            viewModel.logout(context, 1)
        }
        alert.setNegativeButton("No") { dialog, which -> }
        val alertDialog = alert.create()
        // Not cancelable, so the user must answer Yes or No.
        alertDialog.setCancelable(false)
        alertDialog.show()


    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer<String> {
            showToast(it)
        })

        viewModel.showLoader.observe(activity, Observer<Boolean> {
                if (it) showLoader() else hideLoader()
        })

        viewModel.logoutSuccess.observe(activity, Observer<Boolean> {
            if (it) navigateToLogin()
        })
    }

    private fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(context))
        // Finishing removes the home screen, so Back from login does not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the UrlSelectedEvent subscription added in onCreate.
        RxDisposableManager.unsubscribe(this)
    }

    companion object {
        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"
        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            return intent
        }
    }
}
