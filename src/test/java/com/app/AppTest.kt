/*
 * Base class for the Robolectric tests. Before each test it sets up a connected Wi-Fi network, a
 * fixed ANDROID_ID and already-given VPN consent, and copies the sample profiles into a temporary
 * folder. Tests start panels with startPanel and activities with launch, and both record what they
 * start so tearDown can stop it. Tests wait with idleUntil, because panel answers arrive from real
 * sockets on other threads.
 */
package com.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import com.app.pro.BuildConfig
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import reseller.ResellerPanel
import java.io.File
import java.net.URI

/** The device's part (network, ANDROID_ID, VPN consent), the panel stand-in, and starting activities as Android does. */
abstract class AppTest {
    /**
     * Each test gets a new temporary folder, deleted afterwards, so tests can add or change
     * profile files without touching stubs/reseller/profiles.
     */
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    val context: Application = RuntimeEnvironment.getApplication()
    lateinit var profiles: File
    private val panels = arrayListOf<ResellerPanel>()
    private val controllers = arrayListOf<ActivityController<*>>()

    @Before
    fun setUpDevice() {
        val wifi = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        // The type name is written through reflection so the network reports WIFI as its type
        // name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
        shadowOf(context.getSystemService(ConnectivityManager::class.java))
            .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // With a null prepare result, VpnService.prepare answers null, which means consent is
        // already given, so no consent screen starts.
        ShadowVpnService.setPrepareResult(null)
        profiles = temporaryFolder.newFolder("profiles")
        File("stubs/reseller/profiles").copyRecursively(profiles)
    }

    @After
    fun tearDown() {
        // The order matters. The engine stops first, and idling the looper then delivers its
        // DISCONNECTED broadcast while the activities still listen. After that the activities are
        // destroyed, the static engine state is reset for the next test, and the panels free their
        // ports.
        OpenVPNThread.stop()
        shadowOf(Looper.getMainLooper()).idle()
        // runCatching keeps an activity that cannot make these moves from skipping the rest of the
        // teardown.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        OpenVPNService.setDefaultStatus()
        panels.forEach { it.stop() }
    }

    /** Starts the panel stand-in, serving [folder], on the port of the [index]th entry of BuildConfig.API_URLS. */
    fun startPanel(index: Int = 0, folder: File = profiles): ResellerPanel {
        // For example, index 1 reads the second address, so the port is 18482.
        val port = URI(BuildConfig.API_URLS.values.elementAt(index)).port
        return ResellerPanel(port, folder, "vpnuser:secret").start().also { panels.add(it) }
    }

    fun launcherIntent(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().also { controllers.add(it) }.get()
    }

    /** Whether the loader (the last dialog shown) is on screen. */
    fun loaderShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Launches what [activity] started last. */
    fun launchNext(activity: Activity) = launch(shadowOf(activity).nextStartedActivity)

    /** Runs the main looper, HTTP answers included, until [condition] holds. */
    fun idleUntil(condition: () -> Boolean) {
        // Waits at most 10 seconds. Each round runs 50 ms of main-looper time, checks the
        // condition, then sleeps 20 ms of real time so the panel's HTTP threads can answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in time")
    }
}
