/*
 * Callback taking a clicked item's position and the view clicked.
 */
package com.app.core

import android.view.View

interface OnItemClickListener {
    fun onItemClick(position: Int, view: View)
}
