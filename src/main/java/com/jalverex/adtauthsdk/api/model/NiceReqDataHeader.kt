/*
 * Request header with one string field, written under the CNTY_CD key.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

data class NiceReqDataHeader(
    @SerializedName("CNTY_CD")
    val cnty: String
)
