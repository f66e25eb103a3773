/*
 * Builds the JSON text for a request that carries a request number and return URL, plus optional
 * settings that Gson writes only when they are non-null.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class NiceRequest(
    @SerializedName("requestno")
    val requestNo: String,
    @SerializedName("returnurl")
    val returnUrl: String,
    @SerializedName("sitecode")
    val siteCode: String?,
    @SerializedName("authtype")
    val authType: String?,
    @SerializedName("mobileco")
    val mobileCo: String?,
    @SerializedName("businessno")
    val businessNo: String?,
    @SerializedName("methodtype")
    val methodType: String?,
    @SerializedName("popupyn")
    val popupyn: String?,
    @SerializedName("receivedata")
    val receiveData: String?
){
    fun toJsonString(): String{
        // With HTML escaping off, characters such as = and & stay literal.
        val gson = GsonBuilder().disableHtmlEscaping().create()
        val json = JSONObject(gson.toJson(this))
        return json.toString().replace("\\","")
    }
}
