/*
 * Logs in with a PIN: it checks the bound pin, posts it with the device id to the stored base URL,
 * and retries failed requests, changing the URL every few attempts. On a success message it saves
 * the login status and pin, then fetches the list of OVPN files and downloads them one at a time,
 * each download callback starting the next. The view observes showLoader, toastMessage and
 * performNavigation. Navigation is posted only after every file has been written and the version
 * and file list have been saved.
 */
package com.app.ui.login

import android.content.Context

import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData

import com.app.core.BaseViewModel
import com.app.pro.R
import com.app.util.Constants
import com.app.util.FileUtil.Companion.writeResponseBodyToDisk
import com.app.util.SharedPrefUtil.Companion.getPin
import com.app.util.SharedPrefUtil.Companion.getSelectedUrl
import com.app.util.SharedPrefUtil.Companion.putFilesResponse
import com.app.util.SharedPrefUtil.Companion.putLoggedInStatus
import com.app.util.SharedPrefUtil.Companion.putPin
import com.app.util.SharedPrefUtil.Companion.putSelectedUrl
import com.app.util.SharedPrefUtil.Companion.putSelectedUrlIndex
import com.app.util.SharedPrefUtil.Companion.putVersion
import com.app.util.getBaseUrl
import com.app.webservice.ApiClient
import com.app.webservice.response.ApiCallback
import com.app.webservice.response.OVPNFileResponse
import com.app.webservice.response.OVPNFilesResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel : BaseViewModel() {

    val pin = ObservableField<String>()
    val pinError = ObservableField<Any?>()

    fun getPreviousPin(context: Context) = getPin(context)

    fun login(context: Context, androidId: String, callCounter: Int) {

        // validate the input first
        if (isInputOkay() && checkNetwork(context)) {
            showLoader.postValue(true)
            val fieldMap = getFieldMap(androidId)

            // The URL is captured here and passed on to getOVPNFiles, so the file requests go to
            // the server that accepted the login.
            var baseUrl = getSelectedUrl(context) ?: setUpBaseUrl(context)
            ApiClient.getApiService(baseUrl)?.loginUser(fieldMap)
                ?.enqueue(object : Callback<ApiCallback> {
                    override fun onFailure(call: Call<ApiCallback>, t: Throwable) {

                        // The modulo test reads counter before the increment, so attempts numbered
                        // 0, NUMBER_OF_RETRY, 2×NUMBER_OF_RETRY and so on switch URLs. The
                        // recursive login then receives the incremented value and reads the
                        // selected URL again.
                        var counter = callCounter
                        if (allUrlsTried(context, counter)) return
                        if (counter++ % Constants.NUMBER_OF_RETRY == 0) {
                            // change urls and do the same call
                            setUpBaseUrl(context)
                        }

                        login(context, androidId, counter)
                    }

                    override fun onResponse(
                        call: Call<ApiCallback>,
                        response: Response<ApiCallback>
                    ) {
                        showLoader.postValue(false)
                        if (response.isSuccessful) {
                            // Only this exact text counts as success. Any other data text is shown
                            // as a toast. A null body or null data only hides the loader.
                            response.body()?.data?.let { message ->
                                if (message == "Logged in successfully") {
                                    putLoggedInStatus(context, true)
                                    putPin(context, pin.get()!!)
                                    getOVPNFiles(context, baseUrl)
                                } else toastMessage.postValue(message)
                            }
                        } else {
                            toastMessage.postValue(context.getString(R.string.login_error))
                        }
                    }
                })
        }

    }

    private fun initializeBaseUrl(context: Context) = getBaseUrl()
        ?.let { (index, url) ->
            putSelectedUrl(context, url)
            putSelectedUrlIndex(context, index)
            url
        }

    /**
     * The pin was checked for null and empty in isInputOkay before this map is built.
     */
    private fun getFieldMap(androidId: String) = hashMapOf(
        "login_pin" to pin.get()!!,
        "unique_key" to androidId,
        "brand_name" to "fine-vpn"
    )


    fun getOVPNFiles(context: Context, baseUrl: String?) {
        val files = ApiClient.getApiService(baseUrl)?.getFiles()
        showLoader.postValue(true)
        files?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>?, t: Throwable?) {
                showLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.something_went_wrong))
            }

            override fun onResponse(
                call: Call<OVPNFilesResponse>?,
                response: Response<OVPNFilesResponse>?
            ) {
                // A null body, a null file list or an empty file list all fall through to
                // onFailure, which hides the loader and shows the generic error. An unsuccessful
                // HTTP response also takes this path, because Retrofit returns no body for it.
                response?.body()?.let { body ->
                    body.files?.let { fileList ->
                        if (fileList.isNotEmpty()) {
                            downloadFiles(
                                fileList = fileList,
                                body = body,
                                index = 0,
                                context = context,
                                baseUrl = baseUrl
                            )
                            return
                        }
                    }
                }
                onFailure(call, null)
            }
        })
    }

    /**
     * Downloads run one after another: each successful write calls this method again with index +
     * 1. For a list of three files, indices 0, 1 and 2 download, and the call with index 3 stores
     * the results and navigates.
     */
    private fun downloadFiles(
        fileList: List<OVPNFileResponse>,
        index: Int,
        body: OVPNFilesResponse,
        context: Context,
        baseUrl: String?
    ) {
        // Reaching the list size is the only way the version, the file list and the navigation
        // event are stored.
        if (index == fileList.size) {
            putVersion(context, body.version)
            putFilesResponse(context, body)
            showLoader.postValue(false)
            performNavigation.postValue(true)
        } else {
            ApiClient.getApiService(baseUrl)?.downloadFile(fileList[index].downloadUrl)
                ?.let { call ->
                    call.enqueue(object : Callback<ResponseBody> {
                        // A failure ends the chain. Files already written stay on disk, but the
                        // version and file list are not saved.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showLoader.postValue(false)
                            toastMessage.postValue(context.getString(R.string.error_file_downloading))
                        }

                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            response.body()?.let { responseBody ->
                                responseBody.source()
                                writeResponseBodyToDisk(
                                    responseBody,
                                    fileList[index],
                                    context
                                )
                                downloadFiles(fileList, index + 1, body, context, baseUrl)
                            } ?: onFailure(call, Throwable(response.message()))
                        }
                    })
                }
        }
    }


    /**
     * The view observes this value and moves on once all files are in place.
     */
    val performNavigation: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    init {
        super.printMap()
    }


    private fun isInputOkay(): Boolean {
        // Old errors are cleared first, so a valid pin removes the message left by an earlier
        // attempt.
        hideAllError()
        val input = pin.get()
        var flag = true

        // Only null or empty input is rejected; a pin made only of spaces passes this check.
        if (input == null || input.isEmpty()) {
            pinError.set("Enter a valid pin")
            flag = false
        }
        return flag
    }

    private fun hideAllError() {
        pinError.set(null)

    }

}
