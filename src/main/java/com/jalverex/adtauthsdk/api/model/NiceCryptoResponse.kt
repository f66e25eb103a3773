/*
 * Holds a response header plus an optional body; dataBody is null when the JSON has none.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

data class NiceCryptoResponse(
    @SerializedName("dataHeader")
    val dataHeader: NiceResDataHeader,
    @SerializedName("dataBody")
    val dataBody: NiceResDataBody?
)
