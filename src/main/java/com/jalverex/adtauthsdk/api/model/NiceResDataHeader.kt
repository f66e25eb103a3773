/*
 * Maps a gateway result code and message from upper-case JSON keys.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

data class NiceResDataHeader(
    @SerializedName("GW_RSLT_CD")
    val cd: String,
    @SerializedName("GW_RSLT_MSG")
    val msg: String
)
