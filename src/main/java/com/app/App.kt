/*
 * Application subclass whose onCreate only calls the superclass; its companion keeps a mutable
 * flag.
 */
package com.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }

    companion object {
        var calledOnce = false

    }
}
