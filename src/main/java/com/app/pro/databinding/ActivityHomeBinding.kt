/*
 * Finds the home activity's toolbar, settings and log-out images and refresh button under the
 * given root once, when constructed.
 */
package com.app.pro.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.app.pro.R
import com.app.ui.home.HomeViewModel

/**
 * No observable slots are reserved, since nothing here registers one.
 */
class ActivityHomeBinding(root: View) : BaseBinding(root, 0) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val settingsImageView: ImageView = root.findViewById(R.id.settingsImageView)
    val refreshButton: Button = root.findViewById(R.id.refreshButton)
    val logOutImageView: ImageView = root.findViewById(R.id.logOutImageView)
    var viewModel: HomeViewModel? = null
}
