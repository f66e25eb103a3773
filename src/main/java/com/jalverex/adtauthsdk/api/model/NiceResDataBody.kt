/*
 * Holds the body of a response that Gson fills from snake_case JSON keys through @SerializedName.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson skips Kotlin null checks, so cd can still be null if rsp_cd is missing, and period becomes
 * null rather than 0.
 */
data class NiceResDataBody(
    @SerializedName("rsp_cd")
    val cd: String,
    @SerializedName("rsp_msg")
    val msg: String?,
    @SerializedName("result_cd")
    val resultCd: String?,
    @SerializedName("site_code")
    val siteCode: String?,
    @SerializedName("token_version_id")
    val tokenVersionId: String?,
    @SerializedName("token_val")
    val tokenVal: String?,
    @SerializedName("period")
    val period: Int?
)
