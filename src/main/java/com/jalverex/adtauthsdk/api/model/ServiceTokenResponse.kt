/*
 * Parses a service token response; every field is nullable, so a reply that holds only error
 * details still parses.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * id is a var, so callers can reassign it after parsing, unlike the other fields.
 */
data class ServiceTokenResponse(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?,

    @SerializedName("id")
    var id: String?,

    /** 실패시 에러 정보 */
    @SerializedName("error")
    val error: String?,
    /** 실패시 에러메시지 */
    @SerializedName("error_description")
    val errorDescription: String?,
)
