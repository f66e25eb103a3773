/*
 * Gson-mapped login request body whose JSON keys come from the SerializedName annotations, not the
 * Kotlin property names.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Only flowToken and deviceUUID are non-null; each credential, flag and device field may be left
 * null for a given call.
 */
data class IDRequest(
    @SerializedName("flow_token")
    val flowToken: String,
    @SerializedName("device_uuid")
    val deviceUUID: String,
    @SerializedName("id")
    val id: String?,
    @SerializedName("password")
    val password: String?,
    @SerializedName("token")
    val token: String?,
    @SerializedName("auto_login_yn")
    val autoLogin: String?,
    @SerializedName("specific_pw_yn")
    val specificPW: String?,
    @SerializedName("app_type")
    val appType: String?,
    @SerializedName("app_ver")
    val appVer: String?,
    @SerializedName("model")
    val model: String?,
    @SerializedName("app_os")
    val appOS: String?
)
