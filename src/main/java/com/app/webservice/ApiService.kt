package com.app.webservice

import com.app.webservice.response.ApiCallback
import com.app.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Paths have no leading slash, so Retrofit resolves them under the base URL's own path. An
 * absolute address passed to downloadFile replaces the base URL. Each method only builds a Call;
 * nothing is sent until it is executed or enqueued.
 */
interface ApiService {

    /**
     * Interact with billing panel and logout
     *
     */
    @FormUrlEncoded
    @POST("reseller/api/user/logout")
    fun logoutUser(@Field("login_pin") loginPin: String): Call<ApiCallback>


    /**
     * Interact with billing panel to check the expiry of the login pin
     *
     */
    @FormUrlEncoded
    @POST("reseller/api/check/pin")
    fun checkPinExpiry(@Field("login_pin") loginPin: String): Call<ApiCallback>

    /**
     * Interact with billing panel and login
     *
     */
    @FormUrlEncoded
    @POST("reseller/api/user/login")
    fun loginUser(@FieldMap fields: Map<String, String>): Call<ApiCallback>

    /**
     * Interact with billing panel and get the VPN settings and files
     *
     */
    @GET("reseller/api/vpn/setting/index.php")
    fun getFiles(): Call<OVPNFilesResponse>


    /**
     * to download files
     *
     */
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
