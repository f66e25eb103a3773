/*
 * Pairs a request header and body, which Gson writes under the dataHeader and dataBody keys.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

data class NiceCryptoRequest(
    @SerializedName("dataHeader")
    val dataHeader: NiceReqDataHeader,
    @SerializedName("dataBody")
    val dataBody: NiceReqDataBody
)
