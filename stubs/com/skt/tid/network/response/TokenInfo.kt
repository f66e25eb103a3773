// Stand-in for the T-ID sign-in SDK's TokenInfo: the token response of the sign-in server
// (plus what the SDK keeps with it: code verifier, creation date, user info).
package com.skt.tid.network.response

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("access_token") var accessToken: String? = null,
    @SerializedName("refresh_token") var refreshToken: String? = null,
    @SerializedName("id_token") var idToken: String? = null,
    @SerializedName("expires_in") var expiresIn: Int? = null,
    @SerializedName("code_verifier") var codeVerifier: String? = null,
    @SerializedName("create_date") var createDate: String? = null,
    @SerializedName("user_info") var userInfo: Map<String, Any>? = null
)
