/*
 * Tests the home screen against a local panel. Most tests go through logIn, which registers a PIN,
 * logs in on the login screen and waits until home lists the two sample profiles. The tests then
 * tap rows, refresh, pick addresses or log out, and read the results from views, toasts, shared
 * preferences and the cache folder. Other tests stop the panel or put a failing server on its port
 * to reach the error paths. The last two tests call the server list and the profile writer
 * directly, without any screen.
 */
package com.app.ui.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.app.AppTest
import com.app.customView.ServerSpinner
import com.app.pro.BuildConfig
import com.app.pro.R
import com.app.pro.model.Server
import com.app.ui.dialog.InformationDialog
import com.app.ui.home.adapter.ServerAdapter
import com.app.ui.login.LoginActivity
import com.app.util.FileUtil
import com.app.util.SharedPrefUtil
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse
import com.sun.net.httpserver.HttpServer
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import reseller.ResellerPanel
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    private val pin = "1234"
    /**
     * Set only by logIn, so only tests that call logIn may use it.
     */
    private lateinit var panel: ResellerPanel

    /** Logs in through the login screen and opens the home screen it starts. */
    private fun logIn(): Activity {
        // A far-future expiry date means the panel's refusal check passes for this PIN.
        panel = startPanel().apply { registerPin(pin, "2099-12-31") }
        val login = launch(launcherIntent())
        login.findViewById<EditText>(R.id.pinEditText).setText(pin)
        login.findViewById<android.view.View>(R.id.loginButton).performClick()
        // Peeking does not consume the started intent, so launchNext can still launch it.
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        // Two rows are expected because the sample folder holds Germany.ovpn and Netherlands.ovpn.
        return launchNext(login).also { home -> idleUntil { rows(home) == 2 } }
    }

    private fun fragment(home: Activity) =
        (home as AppCompatActivity).supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment

    /**
     * The adapter is dereferenced with !!, so inside idleUntil a missing adapter ends the wait
     * with an exception instead of another round.
     */
    private fun rows(home: Activity) = fragment(home).serverAdapter!!.itemCount

    private fun row(home: Activity, position: Int): RecyclerView.ViewHolder {
        // findViewHolderForAdapterPosition stays null until the RecyclerView has laid out that
        // row, so the lookup is retried.
        idleUntil { home.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position) != null }
        return home.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The connect button's image is identified by the drawable resource it was created from.
     */
    private fun connectImage(home: Activity, position: Int) =
        shadowOf(row(home, position).itemView.findViewById<android.widget.ImageView>(R.id.connectButton).drawable)
            .createdFromResId

    /**
     * Peeks and does not consume, so later checks in the same test still see the intent.
     */
    private fun startedActivity(activity: Activity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun homeListsTheDownloadedServersWithExpiryDate() {
        val home = logIn()
        idleUntil { text(home, R.id.expiryDateTextView) == "2099-12-31" }
        assertEquals("Germany", row(home, 0).itemView.findViewById<TextView>(R.id.serverNameTextView).text)
        assertEquals("Netherlands", row(home, 1).itemView.findViewById<TextView>(R.id.serverNameTextView).text)
        assertEquals(R.drawable.button_connected, connectImage(home, 0))
        assertEquals("Not connected to any server", text(home, R.id.connectionStateTextView))
        assertEquals("2099-12-31", SharedPrefUtil.getExpiryDate(context))
    }

    @Test
    fun refusedPinOnHomeClearsEverythingAndReturnsToLogin() {
        // The panel runs with no PIN registered, so the saved PIN 9999 is refused when home checks
        // it.
        startPanel()
        SharedPrefUtil.putLoggedInStatus(context, true)
        SharedPrefUtil.putPin(context, "9999")
        SharedPrefUtil.putSelectedUrl(context, BuildConfig.API_URLS.values.first())
        // This folder exists only so the test can show that the refusal deletes it.
        File(context.cacheDir, "resources").mkdirs()
        val home = launch(HomeActivity.newIntent(context, true))
        idleUntil { startedActivity(home) == LoginActivity::class.java.name }

        assertTrue(ShadowToast.showedToast("PIN not found"))
        assertTrue(home.isFinishing)
        assertFalse(SharedPrefUtil.getLoggedInStatus(context))
        assertFalse(File(context.cacheDir, "resources").exists())
    }

    @Test
    fun tappingRowsConnectsKeepsTheConnectionOnReopenAndDisconnects() {
        val home = logIn()
        row(home, 0).itemView.performClick()
        idleUntil { text(home, R.id.connectionStateTextView) == "Connected" }
        val profile = OpenVpnApi.profile!!
        assertEquals(File(profiles, "Germany.ovpn").readText(), profile.config)
        assertEquals(listOf("Germany", "vpnuser", "secret"), listOf(profile.name, profile.userName, profile.password))
        assertEquals(R.drawable.button_disconnected, connectImage(home, 0))
        assertEquals(File(context.cacheDir, "resources/Germany.ovpn").path, SharedPrefUtil.getServer(context)!!.getOvpn())

        // A new home screen must rebuild the connected mark for row 0 from the stored server and
        // engine state.
        val reopened = launch(HomeActivity.newIntent(context, true))
        idleUntil { rows(reopened) == 2 }
        assertTrue(fragment(reopened).serverAdapter!!.getItem(0).isConnected)

        // A second tap on the connected row disconnects it, which leaves the engine status null
        // and restores the row's image.
        row(reopened, 0).itemView.performClick()
        idleUntil { text(reopened, R.id.connectionStateTextView) == "Not connected to any server" }
        assertNull(OpenVPNService.getStatus())
        assertEquals(R.drawable.button_connected, connectImage(reopened, 0))
    }

    @Test
    fun refreshDownloadsTheProfilesAgain() {
        val home = logIn()
        // The panel lists the folder each time it is asked, so the new file shows up as a third
        // row after the refresh.
        File(profiles, "Spain.ovpn").writeText("client\n")
        home.findViewById<android.view.View>(R.id.refreshButton).performClick()
        idleUntil { rows(home) == 3 }
        assertTrue(File(context.cacheDir, "resources/Spain.ovpn").isFile)
    }

    @Test
    fun startNotFromLoginDownloadsProfilesMovingToTheNextAddress() {
        // Only the second address answers. The saved selection points at the first address with
        // index 1, so home has to move on to reach a panel.
        startPanel(1).registerPin(pin, "2099-12-31")
        SharedPrefUtil.putLoggedInStatus(context, true)
        SharedPrefUtil.putPin(context, pin)
        SharedPrefUtil.putSelectedUrl(context, BuildConfig.API_URLS.values.first())
        SharedPrefUtil.putSelectedUrlIndex(context, 1)
        // The launcher screen sees the logged-in flag and starts home, and that started activity
        // is launched here.
        val home = launchNext(launch(launcherIntent()))
        idleUntil { rows(home) == 2 }
        assertEquals(BuildConfig.API_URLS.values.last(), SharedPrefUtil.getSelectedUrl(context))
        assertTrue(File(context.cacheDir, "resources/Germany.ovpn").isFile)
    }

    @Test
    fun unreachablePanelOnHomeEndsInAnError() {
        val home = logIn()
        // From here on, every request to the first address fails to connect.
        panel.stop()
        row(home, 0).itemView.performClick()
        // A failed connect shows a toast and leaves the row in its not-connected image.
        idleUntil { ShadowToast.showedToast("Something went wrong") && connectImage(home, 0) == R.drawable.button_connected }

        home.findViewById<android.view.View>(R.id.logOutImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast count is recorded before the action, so a toast shown earlier cannot satisfy
        // the wait.
        val shown = ShadowToast.shownToastCount()
        idleUntil { ShadowToast.shownToastCount() > shown && !loaderShowing() }
        // The logout request failed, so the app stays logged in.
        assertTrue(SharedPrefUtil.getLoggedInStatus(context))

        // With no cached profiles, home has to download again on launch, and that download fails
        // too, giving a further toast.
        File(context.cacheDir, "resources").deleteRecursively()
        val shownBefore = ShadowToast.shownToastCount()
        launchNext(launch(launcherIntent()))
        idleUntil { ShadowToast.shownToastCount() > shownBefore && !loaderShowing() }
    }

    @Test
    fun panelAnsweringWithErrorsOnHomeShowsAnError() {
        val home = logIn()
        // A directory named .ovpn still passes the panel's extension filter, so it is listed. It
        // is not a file, though, so its download gets 404.
        File(profiles, "Spain.ovpn").mkdir() // listed, but the panel answers 404 for its download
        home.findViewById<android.view.View>(R.id.refreshButton).performClick()
        idleUntil { ShadowToast.showedToast("Error while downloading the files") && !loaderShowing() }

        val secondUrl = BuildConfig.API_URLS.values.last()
        // The second port is free in this test, so a bare server there answers 500 to every path.
        // It is not in the teardown list, so the test stops it itself.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", URI(secondUrl).port), 0)
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        // Pointing the selection at the failing address makes the next refresh and connect
        // requests go there.
        SharedPrefUtil.putSelectedUrl(context, secondUrl)
        val shown = ShadowToast.shownToastCount()
        home.findViewById<android.view.View>(R.id.refreshButton).performClick()
        idleUntil { ShadowToast.shownToastCount() > shown && !loaderShowing() }
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())

        val shownAfterRefresh = ShadowToast.shownToastCount()
        row(home, 0).itemView.performClick()
        idleUntil { ShadowToast.shownToastCount() > shownAfterRefresh && connectImage(home, 0) == R.drawable.button_connected }
        failing.stop(0)
    }

    @Test
    fun closedHomeScreenNoLongerFollowsTheConnectionState() {
        // Built directly instead of through launch, so tearDown does not try to destroy it a
        // second time.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newIntent(context, true)).setup()
        val closed = fragment(controller.get())
        controller.pause().stop().destroy()
        // A synchronous broadcast sent after destroy: the fragment would only set vpnStart if it
        // were still registered.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("connectionState").putExtra("state", "CONNECTED"))
        assertFalse(closed.vpnStart)
    }

    @Test
    fun logOutClearsStateAndReturnsToLogin() {
        val home = logIn()
        home.findViewById<android.view.View>(R.id.logOutImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { startedActivity(home) == LoginActivity::class.java.name }

        // Logging out clears the login flag, the stored file list and the cached profiles, but
        // keeps the PIN.
        assertFalse(SharedPrefUtil.getLoggedInStatus(context))
        assertNull(SharedPrefUtil.getOVPNFilesResponse(context))
        assertEquals(pin, SharedPrefUtil.getPin(context))
        assertFalse(File(context.cacheDir, "resources").exists())
    }

    @Test
    fun informationTextOpensInformationDialog() {
        val home = logIn()
        home.findViewById<android.view.View>(R.id.infoTextView).performClick()
        // The dialog is opened in the fragment's child fragment manager, under its TAG.
        idleUntil { fragment(home).childFragmentManager.findFragmentByTag(InformationDialog.TAG) is InformationDialog }
    }

    @Test
    fun pickedPanelAddressReloadsTheProfilesFromIt() {
        val home = logIn()
        // The second panel serves only a copy named Austria.ovpn. The country comes from the file
        // name without its extension, so the one row reads Austria.
        val otherProfiles = temporaryFolder.newFolder("other")
        File(profiles, "Germany.ovpn").copyTo(File(otherProfiles, "Austria.ovpn"))
        startPanel(1, otherProfiles)
        home.findViewById<android.view.View>(R.id.settingsImageView).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Item 1 is the second address, and picking it reloads the list from that address.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        idleUntil { rows(home) == 1 }
        assertEquals("Austria", fragment(home).serverAdapter!!.getItem(0).country)
    }

    @Test
    fun serverSpinnerListsServersAndReportsThePickedOne() {
        // The login screen only serves as a host window. The spinner is built and shown on its
        // own.
        val activity = launch(launcherIntent())
        val spinner = ServerSpinner(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(spinner)
        val servers = arrayListOf(Server("Germany", "de", "a", "u", "p"), Server("Spain", "es", "b", "u", "p"))
        val adapter = ServerSpinnerAdapter().apply { addItems(servers) }
        spinner.setAdapter(adapter)
        var picked: Server? = null
        spinner.setOnItemSelectedListener(object : ServerSpinner.OnItemSelectedListener {
            override fun onItemSelected(selectedItem: Server) {
                picked = selectedItem
            }
        })

        // An ACTION_UP touch opens the popup list.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idleUntil { spinner.recyclerView.findViewHolderForAdapterPosition(1) != null }
        assertTrue(spinner.popupWindow!!.isShowing)
        val second = spinner.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Spain", (second as TextView).text)
        // The click reports the picked server and closes the popup.
        second.performClick()
        assertEquals(servers[1], picked)
        assertFalse(spinner.popupWindow!!.isShowing)
    }

    @Test
    fun serverListDecodesCredentialsAndSkipsProfilesWithoutThem() {
        // Credentials arrive as Base64 of user:password. The server list decodes them and splits
        // them into user name and password.
        val credentials = Base64.getEncoder().encodeToString("anna:pa55".toByteArray())
        val files = listOf(
            OVPNFileResponse("de.ovpn", "Germany", "de", credentials, "de.ovpn"),
            OVPNFileResponse("es.ovpn", "Spain", "es", null, "es.ovpn")
        )
        SharedPrefUtil.putFilesResponse(context, OVPNFilesResponse(true, "", 1, files))
        val servers = HomeViewModel().getServerList(context)
        // Only one server remains because the profile with null credentials is skipped.
        assertEquals(1, servers.size)
        assertEquals(listOf("Germany", "anna", "pa55"), servers[0].run { listOf(getCountry(), getOvpnUserName(), getOvpnUserPassword()) })
        assertEquals(File(context.cacheDir, "resources/de.ovpn").path, servers[0].getOvpn())
    }

    @Test
    fun profileNameLeavingTheResourcesFolderIsRefused() {
        val body = ResponseBody.create(MediaType.get("text/plain"), "client\n")
        // "../escape.ovpn" would resolve out of cacheDir/resources to cacheDir/escape.ovpn. The
        // writer returns false and creates nothing there.
        val escaping = OVPNFileResponse("../escape.ovpn", "Escape", null, null, "x")
        assertFalse(FileUtil.writeResponseBodyToDisk(body, escaping, context))
        assertFalse(File(context.cacheDir, "escape.ovpn").exists())
    }
}
