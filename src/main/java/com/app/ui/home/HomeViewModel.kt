/*
 * Drives the home screen's VPN server data: it fetches the OVPN profile list and each profile file
 * from the selected base URL, saves the list and its version in shared preferences, and turns the
 * saved list into Server objects with decoded credentials. Network work runs through Retrofit
 * callbacks that report back only through the LiveData fields here and the inherited showLoader
 * and toastMessage. A version check leads to proceedToDownload, which clears old files and fetches
 * new ones one at a time before saving the new list and posting refreshData. The PIN check and
 * logout use the same preferences, and clear files and preferences when the server rejects the PIN
 * or confirms logout.
 */
package com.app.ui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.app.core.BaseViewModel
import com.app.pro.R
import com.app.pro.model.Server
import com.app.util.Constants
import com.app.util.FileUtil
import com.app.util.SharedPrefUtil
import com.app.util.hasInternetConnection
import com.app.webservice.ApiClient
import com.app.webservice.response.ApiCallback
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody
import org.spongycastle.util.encoders.Base64
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class HomeViewModel : BaseViewModel() {
    /**
     * Each LiveData here is created lazily on first access and is written only with postValue from
     * the network callbacks below.
     */
    val logoutSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val expiryDate: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val isExpired: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val refreshData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val selectedServer: MutableLiveData<Server> by lazy { MutableLiveData<Server>() }
    /**
     * Starts at Constants.PREV_POSITION and is never changed inside this class, so callers own its
     * updates.
     */
    var prevConnectedPosition: Int = Constants.PREV_POSITION

    fun getSavedServer(context: Context): Server? {
        return SharedPrefUtil.getLastSelectedServer(context)
    }

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    /**
     * Rebuilds the list from the files response last saved by downloadFiles, not from the network.
     * With nothing saved it returns an empty list, and entries whose credentials are null are
     * skipped.
     */
    fun getServerList(context: Context): ArrayList<Server> {
        val serverList = arrayListOf<Server>()
        val ovpnFilesResponse = SharedPrefUtil.getOVPNFilesResponse(context)
        ovpnFilesResponse?.files?.forEach { file ->
            val path = context.cacheDir.toString() + File.separator + Constants.BASE_FOLDER_NAME
            val profile = path + File.separator + file.profileName
            val base64 = file.credentials
            base64?.let {
                // Credentials are stored as Base64 of "user:password"
                val decodedString =
                    String(Base64.decode(base64), Charsets.UTF_8)
                // Example: a decoded "user1:pass1" splits into ["user1", "pass1"], giving userName
                // user1 and password pass1.
                val parts = decodedString.split(":")
                val userName = parts[0]
                val password = parts[1]
                serverList.add(
                    Server(
                        country = file.fileName,
                        countryCode = file.flag,
                        path = profile,
                        userName = userName,
                        password = password
                    )
                )
            }
        }
        return serverList
    }

    fun saveConnectedServer(server: Server, context: Context) {
        SharedPrefUtil.putServer(context, server)
    }

    fun getConnectedServer(context: Context): Server? {
        return SharedPrefUtil.getServer(context)
    }

    fun clearSelectedServer(context: Context) {
        SharedPrefUtil.clearSelectedServer(context)
    }

    fun getSavedExpiryDate(context: Context): String? {
        return SharedPrefUtil.getExpiryDate(context)
    }

    /**
     * Always downloads whatever the server lists, without comparing versions, and makes one
     * attempt only: a failed call and a response with no body both end in the same error toast.
     */
    fun checkVersionStatus(context: Context) {
        // The base URL is read fresh on every request, so a switch made by setUpBaseUrl applies to
        // the next call.
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        val call = ApiClient.getApiService(baseUrl)?.getFiles()
        showLoader.postValue(true)
        call?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onResponse(
                call: Call<OVPNFilesResponse>,
                response: Response<OVPNFilesResponse>?
            ) {
                val filesResponse = response?.body()
                // A missing body is passed to onFailure directly, so it hides the loader and shows
                // the same error as a transport failure.
                filesResponse?.let {
                    proceedToDownload(context, filesResponse)
                } ?: onFailure(call, Throwable(response?.message()))
            }

            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                showLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.something_went_wrong))
            }
        })
    }

    /**
     * With checkVersion true, files are downloaded only when the server's version differs from the
     * one saved after the last complete download; with false, it always downloads. Unlike
     * checkVersionStatus, transport failures are retried through counter.
     */
    fun checkLocalVersionStatus(
        context: Context,
        checkVersion: Boolean,
        counter: Int
    ) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        val call = ApiClient.getApiService(baseUrl)?.getFiles()
        showLoader.postValue(true)
        call?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onResponse(
                call: Call<OVPNFilesResponse>,
                response: Response<OVPNFilesResponse>?
            ) {
                val filesResponse = response?.body()
                // A response without a body is not retried; only onFailure, reached on transport
                // errors, takes the retry path.
                filesResponse?.let {
                    if (checkVersion) {
                        // Example: if the saved version is 5 and the server reports 6, a download
                        // starts; equal versions only hide the loader and leave files and the
                        // saved list alone.
                        if (filesResponse.version != SharedPrefUtil.getVersion(context)) {
                            proceedToDownload(context, filesResponse)
                        } else {
                            showLoader.postValue(false)
                        }
                    } else {
                        proceedToDownload(context, filesResponse)
                    }
                } ?: run {
                    showLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.something_went_wrong))
                }
            }

            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                // Retry, moving to the next base URL after every second attempt, until each URL had its attempts
                var count = counter
                // allUrlsTried alone decides when this chain of recursive retries ends.
                if (allUrlsTried(context, count)) return
                // Worked case: if NUMBER_OF_RETRY is 2 and counting starts at 1, the failure at
                // count 1 retries the same URL with count 2, and the failure at count 2 switches
                // the URL before retrying with count 3.
                if (count % Constants.NUMBER_OF_RETRY == 0) {
                    setUpBaseUrl(context)
                }
                count += 1
                checkLocalVersionStatus(context, checkVersion, count)
            }
        })
    }

    /**
     * FileUtil.deleteFiles runs before any download starts, while the saved response and version
     * change only after every file has arrived, so an interrupted download keeps the old version
     * saved and a later version check downloads again.
     */
    private fun proceedToDownload(
        context: Context,
        filesResponse: OVPNFilesResponse?
    ) {
        FileUtil.deleteFiles(context)
        filesResponse?.files?.let {
            // A null or empty file list ends with the loader hidden and an error toast instead of
            // saving an empty list.
            if (it.isNotEmpty()) {
                downloadFiles(it, 0, filesResponse, context)
                return
            }
        }
        showLoader.postValue(false)
        toastMessage.postValue(context.getString(R.string.something_went_wrong))
    }

    /**
     * Fetches the files strictly one after another: each successful callback writes the body and
     * recurses with count + 1, so only one request is in flight at a time.
     */
    private fun downloadFiles(
        fileList: List<OVPNFileResponse>,
        count: Int,
        filesResponse: OVPNFilesResponse,
        context: Context
    ) {
        // Example with three files: the calls with count 0, 1 and 2 each fetch one file, and the
        // call with count 3 saves the version and response, hides the loader and posts
        // refreshData.
        if (count == fileList.size) {
            SharedPrefUtil.putVersion(context, filesResponse.version)
            SharedPrefUtil.putFilesResponse(context, filesResponse)
            showLoader.postValue(false)
            refreshData.postValue(true)
            return
        }

        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        val call = ApiClient.getApiService(baseUrl)?.downloadFile(fileList[count].downloadUrl)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // A response with no body goes to onFailure, which ends the chain without
                // retrying, so no later file is fetched and nothing is saved.
                response.body()?.let { body ->
                    FileUtil.writeResponseBodyToDisk(body, fileList[count], context)
                    downloadFiles(fileList, count + 1, filesResponse, context)
                } ?: onFailure(call, Throwable(response.message()))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.error_file_downloading))
            }
        })
    }

    /**
     * Does nothing unless checkNetwork passes and a PIN is saved. The server's data string is
     * either one of the known error prefixes or, in the else branch, the expiry date itself.
     */
    fun checkPinExpiry(
        context: Context,
        server: Server?
    ) {
        if (checkNetwork(context)) {
            SharedPrefUtil.getPin(context)?.let {
                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                val call = ApiClient.getApiService(baseUrl)?.checkPinExpiry(it)
                call?.enqueue(object : Callback<ApiCallback> {
                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val body = response.body()
                            body?.let {
                                val message = it.data
                                message?.let { msg ->
                                    var toastMessage: String? = null
                                    // Prefixes are matched in order and with exact case, e.g. "Pin
                                    // expired" against "PIN is blocked", so any other text is
                                    // stored as the expiry date.
                                    when {
                                        msg.startsWith("Pin expired") -> {
                                            toastMessage = "Your PIN has expired"
                                        }

                                        msg.startsWith("PIN is blocked") -> {
                                            toastMessage = "Your PIN is blocked"
                                        }

                                        msg.startsWith("PIN not found") -> {
                                            toastMessage = "Your PIN not found"
                                        }

                                        msg.startsWith("Reseller blocked") -> {
                                            toastMessage = "Your Reseller blocked"
                                        }

                                        msg.startsWith("Parent reseller blocked") -> {
                                            toastMessage = "Your Parent reseller blocked"
                                        }

                                        msg.startsWith("IMI blank") -> {
                                            toastMessage = "Your device ID Removed"
                                        }

                                        else -> {
                                            // Only here, after the PIN is accepted, is the passed
                                            // server posted as selected.
                                            SharedPrefUtil.putExpiryDate(context, msg)
                                            expiryDate.postValue(msg)
                                            server?.let {
                                                selectedServer.postValue(server)
                                            }
                                        }
                                    }
                                    // Every rejection deletes the downloaded files, clears
                                    // SharedPrefUtil and posts isExpired.
                                    if (toastMessage != null) {
                                        this@HomeViewModel.toastMessage.postValue(toastMessage)
                                        FileUtil.deleteFiles(context)
                                        SharedPrefUtil.clear(context)
                                        this@HomeViewModel.toastMessage.postValue(msg)
                                        isExpired.postValue(true)
                                    }
                                }
                            }
                        } else onFailure(call, Throwable(response.message()))
                    }

                    // Reached on transport errors and on non-successful HTTP responses; a
                    // successful response with no body or no data posts nothing.
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                        toastMessage.postValue(context.getString(R.string.something_went_wrong))
                        // the tapped server is no longer shown as connected
                        refreshData.postValue(true)
                    }
                })
            }
        }
    }

    /**
     * Does nothing without an internet connection or a saved PIN. Any answer other than the
     * expected logout message only hides the loader.
     */
    fun logout(
        context: Context,
        counter: Int
    ) {
        if (hasInternetConnection(context)) {
            SharedPrefUtil.getPin(context)?.let {
                showLoader.postValue(true)
                val baseUrl = SharedPrefUtil.getSelectedUrl(context)
                val call = ApiClient.getApiService(baseUrl)?.logoutUser(it)
                call?.enqueue(object : Callback<ApiCallback> {
                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            val body = response.body()
                            body?.let {
                                val message = it.data
                                // The comparison is exact, so a message with extra text or
                                // different case clears nothing and posts no logoutSuccess.
                                if (message == "Logged out successfully") {
                                    FileUtil.deleteFiles(context)
                                    SharedPrefUtil.clear(context)
                                    toastMessage.postValue(message)
                                    logoutSuccess.postValue(true)
                                }
                            }
                        }
                    }

                    // Only transport failures reach here, because Retrofit hands every HTTP
                    // response to onResponse; each retry checks the connection and PIN again
                    // before sending.
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                        // Retry, moving to the next base URL after every second attempt, until each URL had its attempts
                        var count = counter
                        if (allUrlsTried(context, count)) return
                        if (count % Constants.NUMBER_OF_RETRY == 0) {
                            setUpBaseUrl(context)
                        }
                        count += 1
                        logout(context, count)
                    }
                })
            }
        }
    }
}
