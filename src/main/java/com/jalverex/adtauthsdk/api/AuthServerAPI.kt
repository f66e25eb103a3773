/*
 * Declares the sign-in server's calls for the client built by AASApiClient.createAuthClient.
 * Relative paths resolve against its base URL, and Gson parses the JSON answers into JsonObject.
 */
package com.jalverex.adtauthsdk.api

import com.google.gson.JsonObject
import com.jalverex.adtauthsdk.api.model.CompleteRequest
import com.jalverex.adtauthsdk.api.model.IDRequest
import com.jalverex.adtauthsdk.api.model.SNSRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface AuthServerAPI {

    @POST("user/login")
    fun loginWithID(
        @Body body: IDRequest
    ): Call<JsonObject>

    @POST("user/login")
    fun loginWithSNS(
        @Body body: SNSRequest
    ): Call<JsonObject>

    /**
     * The three values are sent as query parameters, and snsType is written in decimal.
     */
    @GET("user/id/sns")
    fun getIDFromSNS(
        @Query("client_id") clientID : String,
        @Query("sns_type") snsType: Int,
        @Query("sns_id") snsID : String
    ): Call<JsonObject>

    @POST("user/login/complete")
    fun loginComplete(
        @Body body: CompleteRequest
    ): Call<JsonObject>

    @FormUrlEncoded
    @POST
    fun getCryptoToken(
        @Url url: String,
        @Field("c-token") cToken: String?
    ): Call<JsonObject>

    /**
     * A null authorization leaves the header out; the raw body comes back unparsed.
     */
    @POST("user/logout")
    fun logout(
        @Header("Authorization") authorization: String?
    ): Call<ResponseBody>

    @POST("account/withdraw")
    fun withdraw(
        @Header("Authorization") authorization: String
    ): Call<ResponseBody>
}
