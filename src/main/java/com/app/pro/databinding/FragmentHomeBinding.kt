/*
 * Finds the home fragment's expiry date, connection state, session time and download and upload
 * speed labels once under the given root; nothing here writes to them.
 */
package com.app.pro.databinding

import android.view.View
import android.widget.TextView
import com.app.pro.R
import com.app.ui.home.HomeViewModel

class FragmentHomeBinding(root: View) : BaseBinding(root, 0) {
    val expiryDateTextView: TextView = root.findViewById(R.id.expiryDateTextView)
    val connectionStateTextView: TextView = root.findViewById(R.id.connectionStateTextView)
    val sessionTimeTextView: TextView = root.findViewById(R.id.sessionTimeTextView)
    val downloadSpeedTextView: TextView = root.findViewById(R.id.downloadSpeedTextView)
    val uploadSpeedTextView: TextView = root.findViewById(R.id.uploadSpeedTextView)
    /**
     * Only stored; assigning it neither invalidates nor rebinds.
     */
    var viewModel: HomeViewModel? = null
}
