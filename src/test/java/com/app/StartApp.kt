package com.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app in Robolectric from its manifest launcher while the panel stand-in serves on both
 * BuildConfig.API_URLS addresses, and prints what the first screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        // No PIN is registered, so both panels refuse every PIN with "PIN not found".
        startPanel(0)
        startPanel(1)
        val activity = launch(launcherIntent())
        println("Screen: ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // A hidden view hides its children too, so none of them is printed.
        if (!view.isShown) return
        if (view is TextView) println("  ${view.javaClass.simpleName}: text \"${view.text}\" hint \"${view.hint ?: ""}\"")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
