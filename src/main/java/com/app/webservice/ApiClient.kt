/*
 * Builds a Retrofit ApiService that uses Gson conversion for a given base URL.
 */
package com.app.webservice

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    companion object {
        @JvmStatic
        fun getApiService(baseUrl: String?): ApiService? {
            // A null or empty URL returns null instead of letting Retrofit throw.
            if (baseUrl.isNullOrEmpty()) return null
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
