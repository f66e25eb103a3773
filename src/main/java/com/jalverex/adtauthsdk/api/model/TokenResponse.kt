/*
 * Parses a token response with token strings, expiry counts and optional error details.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * The token fields are non-null in Kotlin, yet Gson can leave them null, and the expiry Ints can
 * be 0, when an error reply omits them.
 */
data class TokenResponse(
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expires: Int,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("refresh_token_expires_in")
    val refreshExpires: Int,

    @SerializedName("error")
    val error: String?,
    @SerializedName("error_description")
    val description: String?,
)
