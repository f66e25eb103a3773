/*
 * Gson-mapped request body pairing the flow token with an optional later-password flag.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

data class CompleteRequest(
    @SerializedName("flow_token")
    val flowToken: String,
    @SerializedName("pw_later_yn")
    val pwLater: String?
)
