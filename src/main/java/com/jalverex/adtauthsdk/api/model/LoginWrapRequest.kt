/*
 * Builds the JSON body for a login wrap call: Gson writes the fields under their snake_case keys,
 * then fixed device and app fields are added to the same object.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.util.Strings
import org.json.JSONObject

data class LoginWrapRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("flow_token")
    val flowToken: String,
    @SerializedName("sns_type")
    val snsType: Int?,
    @SerializedName("login_id")
    val loginID: String?,
    @SerializedName("login_result")
    val loginResult: LoginResponse,
    @SerializedName("device_uuid")
    val deviceUUID: String?
){
    fun toJsonString(): String{
        // Default Gson leaves out null fields, so a null snsType, loginID or deviceUUID produces
        // no key at all rather than a JSON null.
        val json = JSONObject(Gson().toJson(this))
        json.put("device_type", 3)
        json.put("app_type", "APP")
        json.put("app_ver", ADTAuthSdk.instance.appVer)
        json.put("model", ADTAuthSdk.instance.deviceName)
        json.put("app_os", Strings.getAndroidVersion())
        return json.toString()
    }
}
