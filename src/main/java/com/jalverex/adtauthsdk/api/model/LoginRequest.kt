/*
 * Shared base for request bodies that carry the flow token and device UUID keys.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

internal abstract class LoginRequest(
    @SerializedName("flow_token")
    open val flowToken: String,
    @SerializedName("device_uuid")
    open val deviceUUID: String
)
