/*
 * Reports connectivity through hasInternetConnection, treating a null context as offline.
 */
package com.app.pro

import android.content.Context
import com.app.util.hasInternetConnection

class CheckInternetConnection {
    fun netCheck(context: Context?): Boolean = context?.let { hasInternetConnection(it) } ?: false
}
