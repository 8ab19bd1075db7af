/*
 * Shows the home screen of a VPN client: a list of servers, the plan's expiry date, and the live
 * tunnel state with session time and traffic counters. Choosing a server reaches newServer through
 * the view model's selectedServer LiveData. newServer stops any running tunnel, asks for VPN
 * consent if needed, then startVpn reads the server's .ovpn file and hands it to OpenVpnApi.
 * Progress comes back as "connectionState" local broadcasts, which setStatus and
 * updateConnectionStatus turn into text. The vpnStart flag and the server field are shared by all
 * these paths and decide whether a request connects or disconnects.
 */
package com.app.ui.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.core.BaseCommunicator
import com.app.pro.CheckInternetConnection
import com.app.pro.R
import com.app.pro.databinding.FragmentHomeBinding
import com.app.pro.model.Server
import com.app.ui.dialog.InformationDialog
import com.app.ui.home.adapter.ServerAdapter
import com.app.ui.login.LoginActivity
import com.app.util.Constants

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : Fragment() {
    /**
     * Set in onAttach only when the host context implements BaseCommunicator; otherwise it stays
     * null and toast and loader requests from the view model are dropped.
     */
    internal var communicator: BaseCommunicator? = null
    private var isFromLogin: Boolean = false
    var binding: FragmentHomeBinding? = null
    var viewModel: HomeViewModel? = null
    /**
     * True after startVpn succeeds or a CONNECTED state arrives, false after stopVpn or
     * DISCONNECTED; prepareVpn uses it to choose between connecting and disconnecting.
     */
    var vpnStart: Boolean = false
    private var connection: CheckInternetConnection? = null
    /**
     * Server whose config startVpn reads; set by newServer, restored from saved data on CONNECTED,
     * and cleared by restoreInitialState.
     */
    private var server: Server? = null
    internal var serverAdapter: ServerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getBoolean returns false when the key is absent, so a fragment created without
            // newInstance behaves as not coming from login.
            isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false)
        // The view model is scoped to the host activity, so it outlives this view and is shared
        // with anything else in that activity that requests it.
        viewModel = ViewModelProviders.of(requireActivity()).get(HomeViewModel::class.java)
        binding?.viewModel = viewModel
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObserver()
        // setUpObserver must run first, because when no expiry date is saved, checkPinExpiry
        // delivers its answer through the expiryDate observer.
        var expiryDate = viewModel?.getSavedExpiryDate(requireContext())

        if (expiryDate == null) {
            viewModel?.checkPinExpiry(requireContext(), null)
        } else {
            binding?.expiryDateTextView?.text = expiryDate
        }

        updateConnectionStatus("--", "--", "--")
        setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
        // Order matters: the adapter must be filled before checkForPreviousConnection scans it,
        // and isServiceRunning may set vpnStart to true, which that scan requires.
        initializeRecyclerView()
        initialization()
        isServiceRunning()
        VpnStatus.initLogCache(activity!!.cacheDir)

        requireView().findViewById<AppCompatTextView>(R.id.infoTextView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showDialog()
                }

            })

        checkForPreviousConnection()
    }

    /**
     * When a tunnel is already up, finds the saved server in the list by comparing getOvpn values
     * and records its index for toggleRecyclerViewItemState. For example, items with configs A, B,
     * C and saved B give index 1. Only the first match is marked; with no match, nothing changes.
     */
    private fun checkForPreviousConnection() {
        if (vpnStart) {
            viewModel?.let {
                val server = it.getSavedServer(requireContext())
                server?.let {
                    var index = 0
                    serverAdapter?.getItems()?.forEach {
                        if (it.getOvpn() == server.getOvpn()) {
                            viewModel?.prevConnectedPosition = index
                            // Inverts the flag rather than setting it; toggleRecyclerViewItemState
                            // inverts it back using the recorded index.
                            it.isConnected = !it.isConnected
                            serverAdapter?.notifyDataSetChanged()
                            return
                        }
                        index++
                    }

                }
            }

        }
    }

    private fun showDialog() {
        InformationDialog.getInstance()?.show(childFragmentManager, InformationDialog.TAG)
    }


    private fun setConnectionStateString(connectionState: String) {
        val connectionStateTextView =
            requireView().findViewById<AppCompatTextView>(R.id.connectionStateTextView)
        connectionStateTextView.text = connectionState
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop with the view and are registered
     * again on each new view.
     */
    private fun setUpObserver() {
        viewModel?.expiryDate?.observe(viewLifecycleOwner, Observer {
            binding?.expiryDateTextView?.text = it
        })

        viewModel?.toastMessage?.observe(viewLifecycleOwner, Observer {
            communicator?.showToast(it)
        })

        viewModel?.refreshData?.observe(viewLifecycleOwner, Observer {
            loadAdapterData()
        })

        // A false value is ignored; true replaces this activity with the login screen.
        viewModel?.isExpired?.observe(viewLifecycleOwner, Observer {
            if (it) {
                context?.let {
                    it.startActivity(LoginActivity.newIntent(it))
                    activity?.finish()
                }

            }
        })

        viewModel?.selectedServer?.observe(viewLifecycleOwner, Observer {
            newServer(it)
        })

        viewModel?.showLoader?.observe(viewLifecycleOwner, Observer {
            if (it) {
                communicator?.showLoader()
            } else {
                communicator?.hideLoader()
            }
        })
    }

    private fun initialization() {
        connection = CheckInternetConnection()
        // Registers the same receiver instance that onDestroyView unregisters, so the two calls
        // must stay paired per view.
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadcastReceiver, IntentFilter("connectionState"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Builds a fresh adapter for every view; clicks are handled by a listener object that holds
     * this fragment.
     */
    private fun initializeRecyclerView() {
        serverAdapter = ServerAdapter()
        serverAdapter?.let {
            it.setOnItemClickListener(HomeFragmentInitializeRecyclerViewClosure(this))
        }

        var layoutManager = LinearLayoutManager(context)
        var recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = serverAdapter

        loadAdapterData()
    }

    private fun loadAdapterData() {
        // If getServerList returns null, the adapter keeps its current items; otherwise its
        // contents are fully replaced.
        viewModel?.getServerList(requireContext())?.let {
            serverAdapter?.clear(); serverAdapter?.addItems(it)
        }
    }

    /**
     * VpnService.prepare returns an intent only when the user has not yet granted VPN consent. In
     * that case the answer arrives in onActivityResult; with null the tunnel starts at once. When
     * a tunnel is running, the same call disconnects it instead.
     */
    private fun prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {
                val intent = VpnService.prepare(context)

                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else startVpn()

                status("connecting")
            } else {
                showToast("You have no internet connection !!")
            }

        } else if (stopVpn()) {
            showToast(requireContext().getString(R.string.disconnect_successfully))
        }
    }

    private fun newServer(server: Server) {
        this.server = server

        // Stopping first resets vpnStart to false, so prepareVpn takes the connect branch for the
        // new server.
        if (vpnStart) {
            stopVpn()
        }

        prepareVpn()
        context?.let {
            viewModel?.saveConnectedServer(server, it)
            viewModel?.saveLastSelectedServerToSharedPref(it, server)
        }
    }

    /**
     * Returns false only if resetting the counters or OpenVPNThread.stop throws; vpnStart then
     * keeps its previous value.
     */
    fun stopVpn(): Boolean {
        try {
            updateConnectionStatus("--", "--", "--")
            OpenVPNThread.stop()
            status("connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun getInternetStatus(): Boolean {
        // connection is created in initialization, so this must not run before onViewCreated.
        return connection!!.netCheck(context)
    }

    private fun isServiceRunning() {
        // Reads the service status once, so a tunnel started before this view existed is reflected
        // immediately.
        setStatus(OpenVPNService.getStatus())
    }

    /**
     * Reads the file at the path from getOvpn line by line. The wrapping and trimIndent reduce
     * each ordinary line to the line plus one newline; for example "client" becomes "client\n".
     * The concatenated text is passed to OpenVpnApi.
     */
    private fun startVpn() {
        try {
            val ovpn = server!!.getOvpn()
            var conf = ""
            val bs = BufferedReader(InputStreamReader(FileInputStream(ovpn)))
            var l = bs.readLine()
            while (l != null) {
                conf += ("\n                " + l + "\n                \n                ").trimIndent()
                l = bs.readLine()
            }
            bs.readLine()

            server?.let {
                OpenVpnApi.startVpn(
                    context,
                    conf,
                    it.getCountry(),
                    it.getOvpnUserName(),
                    it.getOvpnUserPassword()
                )
            }

            // vpnStart becomes true only when the file read and the start call did not throw;
            // later states replace this text through setStatus.
            binding?.connectionStateTextView?.text = "Preparing..."
            vpnStart = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Maps service state names to screen text; null and unknown names change nothing. DISCONNECTED
     * also clears the saved selected server and resets the service's status, while CONNECTED
     * reloads the server from saved data.
     */
    fun setStatus(connectionState: String?) {
        if (connectionState == null) return
        when (connectionState) {
            "DISCONNECTED" -> {
                context?.let {
                    viewModel?.clearSelectedServer(it)
                }
                status("connect")
                vpnStart = false
                OpenVPNService.setDefaultStatus()

                setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
            }
            "CONNECTED" -> {
                vpnStart = true
                context?.let {
                    viewModel?.getConnectedServer(it)?.let { server = it }
                }

                status("connected")
                binding?.connectionStateTextView?.text = "Connected"
            }
            "WAIT" -> binding?.connectionStateTextView?.text = "Responding..."
            "AUTH" -> binding?.connectionStateTextView?.text = "Authenticating..."
            "RECONNECTING" -> {
                status("connecting")
                binding?.connectionStateTextView?.text = "Reconnecting..."
            }
            "NONETWORK" -> binding?.connectionStateTextView?.text = "No network"
            "GET_CONFIG" -> binding?.connectionStateTextView?.text = "Getting Server..."
            "TCP_CONNECT" -> binding?.connectionStateTextView?.text = "Connecting..."
        }
    }

    /**
     * RESULT_OK means the user granted VPN consent; any other result, such as cancelling the
     * system dialog, only shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            startVpn()
        } else {
            showToast("Permission Deny !! ")
        }
    }

    private fun status(status: String) {
        if (status == "connect") {

        } else if (status == "connecting") {
        } else if (status == "connected") {
        } else if (status == "tryDifferentServer") {
        } else if (status == "loading") {
        } else if (status == "invalidDevice") {
        } else if (status == "authenticationCheck") {
        }
    }

    /**
     * The "--" values passed elsewhere act as placeholders when no session is active.
     */
    fun updateConnectionStatus(duration: String, byteIn: String, byteOut: String) {
        binding?.sessionTimeTextView?.text = duration
        binding?.downloadSpeedTextView?.text = byteIn
        binding?.uploadSpeedTextView?.text = byteOut
    }

    /**
     * The two try blocks are separate, so a failure while applying the state still lets the
     * counters update; missing extras fall back to "--".
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val duration = intent.getStringExtra("duration") ?: "--"
                val byteIn = intent.getStringExtra("byteIn") ?: "--"
                val byteOut = intent.getStringExtra("byteOut") ?: "--"

                updateConnectionStatus(duration, byteIn, byteOut)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the screen to a no-server state: the tunnel is stopped, the marked list item is
     * unmarked, and the last selected server is saved as null before the version check runs.
     */
    fun restoreInitialState() {
        stopVpn()
        toggleRecyclerViewItemState()
        server = null
        viewModel?.saveLastSelectedServerToSharedPref(context!!, null)
        context?.let {
            viewModel?.checkVersionStatus(it)
        }
    }

    private fun toggleRecyclerViewItemState() {
        var lastConnectedServerPosition = viewModel?.prevConnectedPosition

        // PREV_POSITION is the value meaning no recorded item. It is restored before the flip, so
        // a second call does nothing until checkForPreviousConnection records a position again.
        if (lastConnectedServerPosition != null && lastConnectedServerPosition != Constants.PREV_POSITION) {
           viewModel?.prevConnectedPosition = Constants.PREV_POSITION
            var connectedServer =
                serverAdapter?.getItem(lastConnectedServerPosition)
            connectedServer?.isConnected = !connectedServer?.isConnected!!
            serverAdapter?.notifyItemChanged(lastConnectedServerPosition)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseCommunicator) {
            communicator = context
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment HomeFragment.
         */
        @JvmStatic
        fun newInstance(isFromLogin: Boolean) =
            HomeFragment().apply {
                // Read back in onCreate under the same key.
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_FROM_LOGIN, isFromLogin)
                }
            }

        private const val ARG_IS_FROM_LOGIN = "is_from_login"
        var TAG: String = HomeFragment::class.java.simpleName
    }
}
