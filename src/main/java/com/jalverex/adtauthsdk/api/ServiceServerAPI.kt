/*
 * Sends a GET to a full URL through the redirect-tracking service client.
 */
package com.jalverex.adtauthsdk.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ServiceServerAPI {
    @GET
    fun callLogin(
        @Url url: String
    ): Call<String>
}
