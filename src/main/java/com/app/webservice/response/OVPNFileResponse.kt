/*
 * Gson fills these fields from a JSON object's snake_case keys; only flag and credentials are
 * declared nullable.
 */
package com.app.webservice.response

import com.google.gson.annotations.SerializedName

data class OVPNFileResponse(
    @SerializedName("profile_name")
    var profileName: String,

    @SerializedName("file_name")
    var fileName: String,

    @SerializedName("flag")
    var flag: String? = null,

    @SerializedName("credentials")
    var credentials: String? = null,

    @SerializedName("download_url")
    var downloadUrl: String
)
