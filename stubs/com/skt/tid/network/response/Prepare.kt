// Stand-in for the T-ID sign-in SDK's authenticator list response (PrepareResponse, Authenticators).
package com.skt.tid.network.response

import com.google.gson.annotations.SerializedName

class PrepareResponse {
    @SerializedName("authenticators")
    var authenticators: List<Authenticators>? = null
}

class Authenticators {
    @SerializedName("return_uri") var returnUri: String? = null
    @SerializedName("version") var version: String? = null
    @SerializedName("icon") var icon: String? = null
    @SerializedName("application_type") var applicationType: String? = null
    @SerializedName("uri_type") var uriType: String? = null
    @SerializedName("service_name") var serviceName: String? = null
    @SerializedName("uri") var uri: String? = null
    @SerializedName("app_id") var appId: String? = null
    @SerializedName("content_provider") var contentProvider: String? = null
}
