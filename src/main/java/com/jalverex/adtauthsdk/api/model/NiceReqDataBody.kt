/*
 * Holds the request body fields; toJsonString passes the Gson output through JSONObject and
 * returns it as text.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class NiceReqDataBody(
    @SerializedName("req_dtim")
    val dtim: String,
    @SerializedName("req_no")
    val no: String,
    @SerializedName("device_type")
    val deviceType: Int
){
    fun toJsonString(): String{
        val json = JSONObject(Gson().toJson(this))
        return json.toString()
    }
}
