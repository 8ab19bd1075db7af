/*
 * Tests the login screen against local panels on the two BuildConfig addresses. The helpers type a
 * PIN and press login, and peek without consuming at a started HomeActivity. Each test then checks
 * the toast, field error, preferences, downloaded profiles or started intent. The tests cover the
 * launcher choice, PIN refusal and acceptance, address picking, moving on to the next address, and
 * failures while fetching profiles after a successful login.
 */
package com.app.ui.login

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.app.AppTest
import com.app.pro.BuildConfig
import com.app.pro.R
import com.app.ui.home.HomeActivity
import com.app.util.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /**
     * The first and last of the two configured addresses.
     */
    private val firstUrl = BuildConfig.API_URLS.values.first()
    private val secondUrl = BuildConfig.API_URLS.values.last()

    private fun LoginActivity.logIn(pin: String) {
        findViewById<EditText>(R.id.pinEditText).setText(pin)
        findViewById<android.view.View>(R.id.loginButton).performClick()
    }

    /**
     * Null unless the next started activity is HomeActivity.
     */
    private fun LoginActivity.startedHome() = shadowOf(this).peekNextStartedActivity()
        ?.takeIf { it.component?.className == HomeActivity::class.java.name }

    @Test
    fun launcherOpensLoginScreenOrHomeWhenLoggedIn() {
        val login = launch(launcherIntent())
        assertTrue(login is LoginActivity)
        assertTrue(login.findViewById<EditText>(R.id.pinEditText).isShown)
        assertTrue(login.findViewById<android.view.View>(R.id.loginButton).isShown)

        SharedPrefUtil.putLoggedInStatus(context, true)
        val again = launch(launcherIntent()) as LoginActivity
        assertTrue(again.isFinishing)
        val home = again.startedHome()!!
        // The default is true, so a missing extra would fail this check. Home opened from the
        // launcher must carry false.
        assertFalse(home.getBooleanExtra("is_from_login", true))
    }

    @Test
    fun emptyPinShowsErrorOnTheField() {
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("")
        idleUntil { login.findViewById<EditText>(R.id.pinEditText).error != null }
        assertEquals("Enter a valid pin", login.findViewById<EditText>(R.id.pinEditText).error.toString())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedPinShowsThePanelsAnswerAndStays() {
        startPanel()
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("1234")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("PIN not found", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(SharedPrefUtil.getLoggedInStatus(context))
    }

    @Test
    fun acceptedPinSavesStateDownloadsProfilesAndOpensHome() {
        startPanel().registerPin("1234", "2099-12-31")
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("1234")
        idleUntil { login.startedHome() != null }

        // The default is false, so only an explicit true passes.
        assertTrue(login.startedHome()!!.getBooleanExtra("is_from_login", false))
        assertTrue(SharedPrefUtil.getLoggedInStatus(context))
        assertEquals("1234", SharedPrefUtil.getPin(context))
        assertEquals(1, SharedPrefUtil.getVersion(context))
        assertEquals(2, SharedPrefUtil.getOVPNFilesResponse(context)!!.files!!.size)
        val resources = File(context.cacheDir, "resources")
        assertEquals(File(profiles, "Germany.ovpn").readText(), File(resources, "Germany.ovpn").readText())
        assertTrue(File(resources, "Netherlands.ovpn").isFile)
    }

    @Test
    fun savedPinIsShownInTheField() {
        SharedPrefUtil.putPin(context, "5678")
        val login = launch(launcherIntent())
        idleUntil { login.findViewById<EditText>(R.id.pinEditText).text.toString() == "5678" }
    }

    @Test
    fun eyeIconShowsAndHidesThePin() {
        val login = launch(launcherIntent())
        val pin = login.findViewById<EditText>(R.id.pinEditText)
        val eye = login.findViewById<ImageView>(R.id.visibilityImageView)
        eye.performClick()
        assertTrue(pin.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.drawable).createdFromResId)
        eye.performClick()
        assertTrue(pin.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_visibility, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun pickedPanelAddressIsSavedAndUsedByTheNextLogin() {
        startPanel(0)
        startPanel(1).registerPin("1234", "2099-12-31")
        val login = launch(launcherIntent()) as LoginActivity
        login.findViewById<ImageView>(R.id.settingsImageView).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker rows are the address names, in BuildConfig order.
        assertEquals(BuildConfig.API_URLS.keys.toList(), (0 until 2).map { picker.listView.adapter.getItem(it) })
        shadowOf(picker.listView).performItemClick(1)

        assertEquals(secondUrl, SharedPrefUtil.getSelectedUrl(context))
        // Picking position 1 stores index 2.
        assertEquals(2, SharedPrefUtil.getSelectedUrlIndex(context))
        login.logIn("1234")
        idleUntil { login.startedHome() != null }
    }

    @Test
    fun loginMovesToTheNextAddressWhenTheFirstDoesNotAnswer() {
        startPanel(1).registerPin("1234", "2099-12-31")
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("1234")
        idleUntil { login.startedHome() != null }
        assertEquals(secondUrl, SharedPrefUtil.getSelectedUrl(context))
        assertEquals(2, SharedPrefUtil.getSelectedUrlIndex(context))
    }

    @Test
    fun loginStopsWithAnErrorOnceNoAddressAnswers() {
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("1234")
        idleUntil { ShadowToast.getTextOfLatestToast() != null && !loaderShowing() }
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        assertEquals(secondUrl, SharedPrefUtil.getSelectedUrl(context))
    }

    @Test
    fun profilesThatCannotBeFetchedAfterLoginShowAnErrorAndStay() {
        val empty = temporaryFolder.newFolder("empty")
        startPanel(0, empty).registerPin("1234", "2099-12-31")
        val login = launch(launcherIntent()) as LoginActivity
        login.logIn("1234")
        idleUntil { ShadowToast.getTextOfLatestToast() != null && !loaderShowing() }
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())

        // The listed name now exists as a directory, so the list is no longer empty, but its
        // download fails with 404.
        File(empty, "Germany.ovpn").mkdir() // listed, but the panel answers 404 for its download
        login.logIn("1234")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Error while downloading the files" && !loaderShowing() }
        assertNull(login.startedHome())
    }
}
