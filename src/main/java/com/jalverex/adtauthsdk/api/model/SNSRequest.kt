/*
 * Carries an SNS request body that Gson writes with each property under its snake_case key.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * snsType is a non-null Int, so it is always sent; by default Gson leaves out nullable fields that
 * are null unless serializeNulls is enabled.
 */
data class SNSRequest(
    @SerializedName("flow_token")
    val flowToken: String,
    @SerializedName("device_uuid")
    val deviceUUID: String,
    @SerializedName("sns_type")
    val snsType: Int,
    @SerializedName("sns_id")
    val snsId: String?,
    @SerializedName("token")
    val token: String?,
    @SerializedName("ci")
    val ci: String?,

    @SerializedName("app_type")
    val appType: String?,

    @SerializedName("app_ver")
    val appVer: String?,

    @SerializedName("model")
    val model: String?,

    @SerializedName("app_os")
    val appOS: String?
)
