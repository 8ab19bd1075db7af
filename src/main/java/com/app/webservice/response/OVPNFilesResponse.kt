/*
 * Gson-mapped response holding a success flag, message, version number and a list of file entries.
 */
package com.app.webservice.response

import com.google.gson.annotations.SerializedName

data class OVPNFilesResponse(
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("message")
    var message: String,

    @SerializedName("version")
    var version: Int = 0,

    @SerializedName("data")
    var files: List<OVPNFileResponse>? = null
)
