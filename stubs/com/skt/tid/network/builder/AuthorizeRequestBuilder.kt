// Stand-in for the T-ID sign-in SDK's AuthorizeRequestBuilder: the OAuth/OIDC parameters of one
// request to the sign-in server (client_id always; state and nonce random per builder).
package com.skt.tid.network.builder

import com.skt.tid.constants.AuthorizeConstants.ACR
import com.skt.tid.constants.AuthorizeConstants.DISPLAY
import com.skt.tid.constants.AuthorizeConstants.GRANT
import com.skt.tid.constants.AuthorizeConstants.PROMPT
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.DeviceInfoGenerator
import java.util.UUID

class AuthorizeRequestBuilder(clientId: String?) {
    private val params = HashMap<String, String>()
    private var headerMap: HashMap<String, String>? = null
    private val nonce = UUID.randomUUID().toString()

    init {
        clientId?.let { params["client_id"] = it }
        params["nonce"] = nonce
    }

    val header: HashMap<String, String>?
        get() = headerMap

    fun setHeader(header: HashMap<String, String>?) { headerMap = header }

    fun getHashMap(): HashMap<String, String> = HashMap(params)

    fun getNonce(): String = nonce

    private fun put(key: String, value: String?) = apply { if (value != null) params[key] = value else params.remove(key) }

    fun setGrantType(grant: GRANT) = put("grant_type", grant.value)
    fun setRefreshToken(token: String?) = put("refresh_token", token)
    fun setCode(code: String?) = put("code", code)
    fun setCodeVerifier(verifier: String?) = put("code_verifier", verifier)
    fun setCodeChallengeMethod() = put("code_challenge_method", "S256")
    fun setCodeChallenge(challenge: String?) = put("code_challenge", challenge)
    fun setPrompt(prompt: PROMPT?) = put("prompt", prompt?.value)
    fun setRedirectUri(uri: String?) = put("redirect_uri", uri)
    fun setAcrValues(acr: ACR?) = put("acr_values", acr?.value)
    fun setDisplay(display: DISPLAY?) = put("display", display?.value)
    fun setScope(scopes: Set<String?>) = put("scope", (setOf("openid") + scopes.filterNotNull()).joinToString(" "))

    /** Bearer token for a resource request, sent in the Authorization header. */
    fun setAccessToken(accessToken: String?) = apply {
        if (accessToken != null) headerMap = (headerMap ?: HashMap()).apply { put("Authorization", "Bearer $accessToken") }
    }

    internal fun getDeviceInfo(): DeviceInfo? = DeviceInfoGenerator.getDeviceInfo()

    internal fun setDeviceInfo(deviceInfo: DeviceInfo?, appKeyHash: String?) = apply {
        deviceInfo?.appKeyHash = appKeyHash
        put("device_info", deviceInfo?.toJson())
    }
}
