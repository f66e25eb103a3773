/*
 * Talks to the auth server for login, token refresh, user info, logout and resource calls, and
 * keeps issued tokens in the local database and the block store. Every request goes through
 * requestWithParams or requestWithBody, which prefix the path with the companion's apiUrl and run
 * a RequestAction. Most public flows first pass stored tokens to checkTokenAndAuthorize, which
 * refreshes them through processAuthorizeWithToken when isTokenExpired reports expiry. Within this
 * class insertAccessToken is called only from processAuthorizeWithToken, so new tokens are stored
 * only after a successful token response. Each request registers its url and builder with the
 * TidExceptionHandler before sending, and results come back wrapped in AuthResult with an
 * ErrorResponse code.
 */
package com.skt.tid.network

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skt.tid.TidAuthLib
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.AuthorizeConstants.ACR
import com.skt.tid.constants.AuthorizeConstants.DISPLAY
import com.skt.tid.constants.AuthorizeConstants.GRANT
import com.skt.tid.constants.AuthorizeConstants.PROMPT
import com.skt.tid.exception.EmptyResponseException
import com.skt.tid.exception.ResponseParseException
import com.skt.tid.model.BlockStoreData
import com.skt.tid.model.DatabaseManager
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.Utils
import com.skt.tid.utils.blockstore.BlockStoreHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthRepository : BaseRepository() {

    companion object {

        fun getServerZoneByPath(path: String): String {
            var defPath: String = path
            if ("web" == path) {
                defPath = when {
                    apiUrl.contains("dev") -> "dev"
                    apiUrl.contains("qa") -> "qa"
                    apiUrl.contains("stg") -> "stg"
                    else -> "www"
                }
            } else {
                defPath = when {
                    apiUrl.contains("dev") -> "$path-dev"
                    apiUrl.contains("qa") -> "$path-qa"
                    apiUrl.contains("stg") -> "$path-stg"
                    else -> path
                }
            }
            return "https://$defPath"
        }

        /**
         * Shared base URL for every request built here and for getServerZoneByPath. It is a
         * mutable companion field, so assigning it switches the environment for all AuthRepository
         * instances at once. It defaults to the PROD host.
         */
        var apiUrl = SERVER.PROD.hostUrl
    }

    /**
     * Selectable environments, each pairing a display label with its base URL; every companion
     * lookup falls back to PROD when nothing matches.
     */
    enum class SERVER(
        val hostName: String, val hostUrl: String
    ) {

        DEV("개발", "https://dev-api.auth.example"),
        QA("QA", "https://qa-api.auth.example"),
        STG("스테이징", "https://stg-api.auth.example"),
        PROD("상용", "https://api.auth.example");


        companion object {
            const val apiDomain = "auth.example"

            /**
             * Matches by exact string equality through TextUtils.equals, so a trailing slash, a
             * different scheme or a null argument yields PROD.
             */
            fun find(hostUrl: String?): SERVER {
                for (server in values()) {
                    if (TextUtils.equals(hostUrl, server.hostUrl)) return server
                }
                return PROD
            }

            /**
             * A null server matches no entry, so the PROD label is returned.
             */
            fun getDisplayName(server: SERVER?): String {
                for (entry in values()) {
                    if (entry == server) return entry.hostName
                }
                return PROD.hostName
            }

            /**
             * A null server matches no entry, so the PROD URL is returned.
             */
            fun getHostUrl(server: SERVER?): String {
                for (entry in values()) {
                    if (entry == server) return entry.hostUrl
                }
                return PROD.hostUrl
            }
        }
    }

    /**
     * Sends parameters taken from the builder's map and headers from the header argument, not from
     * builder.header. A null builder sends no params, which userinfo and logout rely on because
     * their only input is the Authorization header.
     */
    private suspend fun requestWithParams(
        url: String,
        method: String,
        header: HashMap<String, String>?,
        builder: AuthorizeRequestBuilder?
    ): NetworkResponse {
        // Plain concatenation: the environment URLs end without a slash and every path used here
        // starts with one.
        val request = HttpRequest(apiUrl + url)
        request.method = method
        request.header = header
        request.params = builder?.getHashMap()

        val networkResponse = RequestAction(request).invoke()
        return networkResponse

    }

    /**
     * Unlike requestWithParams, this takes headers from the builder itself and also attaches a raw
     * body string. The method string is passed through unchanged, so callers choose the HTTP verb.
     */
    private suspend fun requestWithBody(
        url: String,
        method: String,
        body: String?,
        builder: AuthorizeRequestBuilder
    ): NetworkResponse {
        val request = HttpRequest(apiUrl + url)
        request.method = method
        request.header = builder.header
        request.params = builder.getHashMap()
        request.body = body
        val networkResponse = RequestAction(request).invoke()
        return networkResponse
    }

    /**
     * Treats a token as expired when either field is missing. Otherwise it parses createDate as
     * yyyy-MM-dd HH:mm:ss in the default time zone and compares elapsed whole seconds with
     * expiresIn. Example: created 10:00:00, now 10:59:59, expiresIn 3600 gives 3599 > 3600, which
     * is false, so the token is still valid; at 11:00:01 the value is 3601 and the token is
     * expired. An unparseable date throws ParseException to the caller.
     */
    @Throws(ParseException::class)
    private fun isTokenExpired(createDate: String?, expiresIn: Int?): Boolean {
        var result = true
        if (createDate != null && expiresIn != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = dateFormat.parse(createDate)
            val createDateMilliseconds = date!!.time
            val currentDate = Calendar.getInstance().time
            val currentDateMilliseconds = currentDate.time
            result = (currentDateMilliseconds - createDateMilliseconds) / 1000 > expiresIn
        }
        return result
    }

    /**
     * Writes to the database only when both the access and refresh tokens are non-blank; otherwise
     * nothing is stored anywhere. When a device ID is also available, the same pair is merged into
     * the block store.
     */
    internal suspend fun insertAccessToken(context: Context, tokenInfo: TokenInfo, codeVerifier: String?) {
        val databaseManager = DatabaseManager(context)
        if (tokenInfo.accessToken.isNullOrBlank() || tokenInfo.refreshToken.isNullOrBlank()) {
            return
        }
        databaseManager.insertTokenInfo(tokenInfo, codeVerifier)

        val deviceID = DeviceInfoGenerator.getDeviceInfo()?.deviceID
        val accessToken = tokenInfo.accessToken
        val refreshToken = tokenInfo.refreshToken
        if (!deviceID.isNullOrBlank() && !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
            val blockStoreData = BlockStoreData(
                deviceID,
                accessToken,
                refreshToken
            )
            // The save runs inside the read callback so that saveBlockStoreData receives the
            // existing block store content together with the new data.
            BlockStoreHelper.INSTANCE.readBlockStore(context) { existing ->
                BlockStoreHelper.saveBlockStoreData(BlockStoreHelper.INSTANCE, context, existing, blockStoreData)
            }
        }
    }

    /**
     * Parses a JSON object into a map and strips the listed token bookkeeping claims, leaving the
     * profile fields. A null result from Gson, such as for empty input, becomes an empty map.
     */
    private fun removeBlackListFromUserInfo(userInfo: String): MutableMap<String, Any> {
        var result = Gson().fromJson<HashMap<String, Any>>(
            userInfo,
            object : TypeToken<HashMap<String, Any>>() {}.type
        )
        if (result == null) {
            result = HashMap()
        }
        val blackList = listOf(
            "auth_time",
            "nonce",
            "azp",
            "jti",
            "iss",
            "acr",
            "exp",
            "iat",
            "c_hash",
            "aud",
            "amr",
            "channel_sub"
        )
        val removeList = HashSet<String>()
        removeList.addAll(blackList)
        // Removing through the keys view mutates the map itself.
        result.keys.removeAll(removeList)
        return result
    }

    /**
     * Fetches profile data with the access token and returns a copy of tokenInfo carrying that
     * data, with idToken, codeVerifier and createDate cleared in the returned result. A missing or
     * empty access token, or a blank response body, throws EmptyResponseException. An HTTP failure
     * is returned as an AuthResult built from the response.
     */
    @Throws(EmptyResponseException::class)
    private suspend fun requestUserInfo(
        clientId: String?,
        tokenInfo: TokenInfo?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        if (tokenInfo?.accessToken == null || tokenInfo.accessToken!!.isEmpty()) {
            throw EmptyResponseException()
        }

        // Works on a copy so the caller's tokenInfo keeps its id token, verifier and create date.
        val result = tokenInfo.copy()

        val header = HashMap<String, String>()
        header["Authorization"] = "Bearer " + result.accessToken

        val url = "/oidc/v20/userinfo/clients/$clientId"
        val userInfoBuilder = AuthorizeRequestBuilder(clientId)
        userInfoBuilder.setHeader(header)

        tidExceptionHandler.setRequestInfo(url, userInfoBuilder)
        // Sent as POST with a null builder, so only the Bearer header goes out; the builder above
        // only supplies the exception handler's request info.
        val userInfoNetworkResponse = requestWithParams(url, "POST", header, null)
        if (!userInfoNetworkResponse.HTTP_SUCCESS) {
            return AuthResult(userInfoNetworkResponse)
        }

        val userInfo = userInfoNetworkResponse.response
        if (userInfo.isBlank()) {
            throw EmptyResponseException()
        }

        result.idToken = null
        result.codeVerifier = null
        result.createDate = null
        result.userInfo = removeBlackListFromUserInfo(userInfo)

        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), result)
    }

    /**
     * Exchanges a refresh token for new tokens. The stored verifier is added to the request only
     * when it is non-blank, and it is also passed on so it is saved with the new tokens. With
     * autoLogin true, or on any failure, the token result is returned directly; otherwise user
     * info is fetched with the fresh token.
     */
    @Throws(EmptyResponseException::class)
    private suspend fun refreshAuthorizeWithRefreshToken(
        context: Context,
        clientId: String?,
        token: String,
        verifier: String?,
        autoLogin: Boolean,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val authorizeBuilder = AuthorizeRequestBuilder(clientId)
        authorizeBuilder.setGrantType(AuthorizeConstants.GRANT.REFRESH_TOKEN)
        authorizeBuilder.setRefreshToken(token)
        if (verifier?.isBlank() == false) {
            authorizeBuilder.setCodeVerifier(verifier)
        }
        val authResult =
            processAuthorizeWithToken(context, authorizeBuilder, verifier, GRANT.REFRESH_TOKEN, tidExceptionHandler)
        if (!ErrorResponse.OK(authResult) || autoLogin) {
            return authResult
        }

        // A successful result without tokenInfo is treated as an empty response.
        val tokenInfo = authResult.tokenInfo ?: throw EmptyResponseException()
        return requestUserInfo(clientId, tokenInfo, tidExceptionHandler)
    }

    /**
     * Launches on the main dispatcher and returns at once. Local tokens are deleted before the
     * server call, so the app is logged out locally whatever the DELETE returns; the server result
     * is only logged. With no stored token nothing is sent.
     */
    fun requestLogout(context: Context, clientId: String, tidExceptionHandler: TidAuthLib.TidExceptionHandler) {
        val databaseManager = DatabaseManager(context)
        CoroutineScope(Dispatchers.Main).launch(tidExceptionHandler.exceptionHandler) {

            val tokenInfo = databaseManager.loadTokenInfo() ?: return@launch // No Token. Not login
            DeleteAccessTokenAction(databaseManager).invoke()

            val accessToken = tokenInfo.accessToken
            val header = HashMap<String, String>()
            header["Authorization"] = "Bearer $accessToken"
            val url = "/oidc/v20/token/clients/$clientId"
            val builder = AuthorizeRequestBuilder(clientId)
            builder.setHeader(header)
            tidExceptionHandler.setRequestInfo(url, builder)
            val networkResponse = requestWithParams(url, "DELETE", header, null)
            Debug.d("logout result:$networkResponse")
        }
    }

    /**
     * Resumes a session from the database. It returns NO_TOKEN when nothing is stored and fetches
     * user info directly when the token is still valid. Otherwise it refreshes with autoLogin
     * false, so the refreshed result also includes user info. A stored token without a refresh
     * token throws EmptyResponseException.
     */
    suspend fun progressLogin(
        context: Context,
        clientId: String?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val databaseManager = DatabaseManager(context)
        val tokenInfo = databaseManager.loadTokenInfo()
        if (tokenInfo == null) {
            return AuthResult(ErrorResponse(ErrorResponse.Code.NO_TOKEN))
        }
        if (!isTokenExpired(tokenInfo.createDate, tokenInfo.expiresIn)) {
            Debug.d("access_token is valid. -> requestUserInfo")
            return requestUserInfo(clientId, tokenInfo, tidExceptionHandler)
        }
        val refreshToken = tokenInfo.refreshToken ?: throw EmptyResponseException()
        val codeVerifier = tokenInfo.codeVerifier
        Debug.d("access_token is expired. -> refreshAuthorizeWithRefreshToken")
        return refreshAuthorizeWithRefreshToken(
            context, clientId, refreshToken, codeVerifier, false, tidExceptionHandler
        )
    }

    /**
     * When the token is still valid, returns the given tokenInfo unchanged with OK. Otherwise it
     * refreshes with autoLogin true, which returns the new token result without a user info call.
     * Callers then check hasAccessToken before using the token.
     */
    suspend fun checkTokenAndAuthorize(
        context: Context,
        clientId: String?,
        tokenInfo: TokenInfo,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        return if (isTokenExpired(tokenInfo.createDate, tokenInfo.expiresIn)) {
            val refreshToken = tokenInfo.refreshToken ?: throw EmptyResponseException()
            val codeVerifier = tokenInfo.codeVerifier
            Debug.d("access_token is expired. -> requestAccessTokenByRefreshToken")
            refreshAuthorizeWithRefreshToken(
                context, clientId, refreshToken, codeVerifier, true, tidExceptionHandler
            )
        } else {
            Debug.d("access_token is not expired.")
            AuthResult(ErrorResponse(ErrorResponse.Code.OK), tokenInfo)
        }
    }

    /**
     * True only when the result carries a tokenInfo whose access token is non-null; an empty
     * string still counts.
     */
    fun hasAccessToken(authResult: AuthResult): Boolean {
        return authResult.tokenInfo != null && authResult.tokenInfo?.accessToken != null
    }

    /**
     * Builds the authorize GET request: prompt, redirect URI, ACR, display and any non-empty
     * scopes, plus device info with an app key hash computed by Utils.getAppKeyHashValue from the
     * package name, this builder's nonce and the package manager. When the request data has a
     * non-blank code verifier, a SHA-256 code challenge and its method are added. The raw
     * NetworkResponse is returned so the caller handles the body.
     */
    suspend fun authorize(
        context: Context,
        clientId: String?,
        requestData: LoginRequestData,
        display: DISPLAY? = DISPLAY.NATIVEVIEW,
        prompt: PROMPT? = PROMPT.LOGIN,
        acrValues: ACR? = ACR.LOGIN,
        scopeList: Set<String?>? = null,
        header: HashMap<String, String>?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): NetworkResponse {
        val loginBuilder = AuthorizeRequestBuilder(clientId)
        loginBuilder.setPrompt(prompt).setRedirectUri(requestData.redirectUri).setAcrValues(acrValues).setDisplay(display)
        if (scopeList?.isNotEmpty() == true) {
            loginBuilder.setScope(scopeList)
        }
        val packageName = context.packageName
        val nonce = loginBuilder.getNonce()
        val packageManager = context.packageManager
        val appKeyHashValue = Utils.getAppKeyHashValue(packageName, nonce, packageManager)

        loginBuilder.setDeviceInfo(loginBuilder.getDeviceInfo(), appKeyHashValue)

        if (requestData.codeVerifier?.isNotBlank() == true) {
            val verifier = requestData.codeVerifier
            loginBuilder.setCodeChallengeMethod()
                .setCodeChallenge(PKCEHelper.getEncodeSha256(verifier!!))
        }

        val url = "/oidc/v20/authorize"
        tidExceptionHandler.setRequestInfo(url, loginBuilder)

        return requestWithParams(url, "GET", header, loginBuilder)
    }

    /**
     * Ensures a usable access token, then calls authorize with WEBVIEW, PROMPT.SCOPE, ACR.POC, the
     * requested scopes and the token as a Bearer header. On success the raw response body goes
     * into the AuthResult's third argument with no tokenInfo. A missing token gives NO_TOKEN, and
     * a failed token check is returned unchanged.
     */
    suspend fun prepareAuthorizeLoginUpdateScope(
        context: Context,
        clientId: String?,
        requestData: LoginRequestData,
        tokenInfo: TokenInfo,
        scopeList: Set<String?>?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        var result = checkTokenAndAuthorize(context, clientId, tokenInfo, tidExceptionHandler)
        if (!ErrorResponse.OK(result)) {
            return result
        }

        if (hasAccessToken(result)) {
            Debug.d("access_token is valid -> request authorize")
            val header = HashMap<String, String>()
            header["Authorization"] = "Bearer " + result.tokenInfo?.accessToken
            val networkResponse = authorize(
                context,
                clientId,
                requestData,
                DISPLAY.WEBVIEW,
                PROMPT.SCOPE,
                ACR.POC,
                scopeList,
                header,
                tidExceptionHandler
            )
            result = if (networkResponse.HTTP_SUCCESS) {
                AuthResult(ErrorResponse(ErrorResponse.Code.OK), null, networkResponse.response)
            } else {
                AuthResult(networkResponse)
            }
        } else {
            result = AuthResult(ErrorResponse(ErrorResponse.Code.NO_TOKEN))
        }

        return result
    }

    /**
     * Posts the builder's parameters to the token endpoint, parses TokenInfo and requires both
     * access and refresh tokens, throwing ResponseParseException otherwise. For the authorization
     * code grant it also requires an id_token and takes user info from its payload. On success the
     * tokens are stored with the verifier and returned with OK. HTTP failures come back as an
     * AuthResult and nothing is stored.
     */
    suspend fun processAuthorizeWithToken(
        context: Context,
        builder: AuthorizeRequestBuilder,
        verifier: String?,
        grantType: GRANT?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val networkResponse: NetworkResponse

        val url = "/oidc/v20/token"
        val header = HashMap<String, String>()
        Debug.d("request AccessToken -> processAuthorizeWithToken")

        tidExceptionHandler.setRequestInfo(url, builder)
        // The token endpoint gets an empty header map, so everything it needs comes from the
        // builder's parameters.
        networkResponse = requestWithParams(url, "POST", header, builder)

        if (!networkResponse.HTTP_SUCCESS) {
            return AuthResult(networkResponse)
        }

        val tokenInfo = Gson().fromJson(
            networkResponse.response, TokenInfo::class.java
        )
        // Gson yields null for a blank body, so this check comes before the null test to report
        // EmptyResponseException rather than ResponseParseException.
        if (networkResponse.response.isBlank()) {
            throw EmptyResponseException()
        }
        // Authorization Code Validation Check
        if (tokenInfo == null ||
            tokenInfo.accessToken.isNullOrBlank() ||
            tokenInfo.refreshToken.isNullOrBlank()
        ) {
            throw ResponseParseException()
        }

        if (grantType == AuthorizeConstants.GRANT.CODE) {
            // id_token Check
            if (tokenInfo.idToken.isNullOrBlank()) {
                throw ResponseParseException()
            }
            // id_token parsing
            val parse: List<String> = if (tokenInfo.idToken != null) {
                // A JWT splits on dots into header, payload and signature; for "a.b.c" the list is
                // [a, b, c], and index 1 is the payload.
                tokenInfo.idToken!!.split(".")
            } else listOf()

            // 두 번째 요소가 payload
            if (parse.isEmpty() || parse.size < 2) {
                throw ResponseParseException()
            }
            // The payload is base64url; malformed input makes Base64.decode throw
            // IllegalArgumentException. The decoded UTF-8 JSON is filtered like the userinfo
            // response, so both login paths drop the same claims.
            val payloadBytes = Base64.decode(parse[1], Base64.URL_SAFE)
            if (payloadBytes.isEmpty()) {
                throw ResponseParseException()
            }
            tokenInfo.userInfo = removeBlackListFromUserInfo(String(payloadBytes, Charsets.UTF_8))
        }

        // 토큰 이력 insert
        insertAccessToken(context, tokenInfo, verifier)

        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), tokenInfo)
    }

    /**
     * Like prepareAuthorizeLoginUpdateScope but with a caller-built builder. After the token
     * check, it sends the authorize GET with the Bearer header and returns the body in the
     * result's third argument.
     */
    suspend fun requestWeb2Web(
        context: Context,
        clientId: String?,
        tokenInfo: TokenInfo,
        builder: AuthorizeRequestBuilder,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val authResult = checkTokenAndAuthorize(context, clientId, tokenInfo, tidExceptionHandler)
        if (!ErrorResponse.OK(authResult)) {
            return authResult
        }

        if (!hasAccessToken(authResult)) {
            return AuthResult(ErrorResponse(ErrorResponse.Code.NO_TOKEN))
        }

        Debug.d("access_token is valid -> requestForAccessToken")
        val header = HashMap<String, String>()
        header["Authorization"] = "Bearer " + authResult.tokenInfo?.accessToken

        val url = "/oidc/v20/authorize"
        tidExceptionHandler.setRequestInfo(url, builder)
        val networkResponse = requestWithParams(url, "GET", header, builder)
        return if (networkResponse.HTTP_SUCCESS) {
            AuthResult(ErrorResponse(ErrorResponse.Code.OK), null, networkResponse.response)
        } else {
            AuthResult(networkResponse)
        }
    }

    /**
     * Calls a resource path without any access token; query is passed as the HTTP method and
     * params as the body. A non-blank response must be a JSON object and is parsed into a map,
     * while a blank response gives OK with a null resultMap.
     */
    suspend fun requestResourceForNoToken(
        clientId: String?,
        url: String,
        query: String,
        params: String?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val resourceBuilder = AuthorizeRequestBuilder(clientId)
        tidExceptionHandler.setRequestInfo(url, resourceBuilder)

        val resourceNetworkResponse = requestWithBody(url, query, params, resourceBuilder)
        if (!resourceNetworkResponse.HTTP_SUCCESS) {
            return AuthResult(resourceNetworkResponse)
        }

        var data: Map<String, Any>? = null
        if (resourceNetworkResponse.response.isNotBlank()) {
            // In this untyped map Gson turns every JSON number into a Double.
            data = Gson().fromJson(
                resourceNetworkResponse.response, Map::class.java
            ) as Map<String, Any>
        }

        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), resultMap = data)
    }

    /**
     * Same as requestResourceForNoToken but puts the given token's access token on the builder,
     * with no expiry check and no refresh.
     */
    suspend fun requestResourceForGuest(
        clientId: String?,
        url: String,
        accessToken: TokenInfo,
        query: String,
        params: String?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {
        val resourceBuilder = AuthorizeRequestBuilder(clientId)
        resourceBuilder.setAccessToken(accessToken.accessToken)

        tidExceptionHandler.setRequestInfo(url, resourceBuilder)
        val response = requestWithBody(url, query, params, resourceBuilder)
        if (!response.HTTP_SUCCESS) {
            return AuthResult(response)
        }

        var data: Map<String, Any>? = null
        if (response.response.isNotBlank()) {
            data = Gson().fromJson(response.response, Map::class.java) as Map<String, Any>
        }

        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), resultMap = data)
    }

    /**
     * Refreshes the token if it has expired, then sends the resource call with the current access
     * token set on the builder, whose header and params requestWithBody sends. Token failures or a
     * missing token return early without calling the resource.
     */
    suspend fun requestResource(
        context: Context,
        clientId: String?,
        url: String,
        tokenInfo: TokenInfo,
        query: String,
        params: String?,
        tidExceptionHandler: TidAuthLib.TidExceptionHandler
    ): AuthResult {

        // A refreshed token has already been stored by processAuthorizeWithToken, and the returned
        // tokenInfo is the one used below.
        val authResult = checkTokenAndAuthorize(context, clientId, tokenInfo, tidExceptionHandler)
        if (!ErrorResponse.OK(authResult)) {
            return authResult
        }
        if (!hasAccessToken(authResult)) {
            return AuthResult(ErrorResponse(ErrorResponse.Code.NO_TOKEN))
        }

        val resourceBuilder = AuthorizeRequestBuilder(clientId)
        resourceBuilder.setAccessToken(authResult.tokenInfo?.accessToken)

        Debug.d("access_token is valid -> executeRequestForJson")


        tidExceptionHandler.setRequestInfo(url, resourceBuilder)

        val response = requestWithBody(url, query, params, resourceBuilder)
        if (!response.HTTP_SUCCESS) {
            return AuthResult(response)
        }

        var data: Map<String, Any>? = null
        if (response.response.isNotBlank()) {
            data = Gson().fromJson(
                response.response, Map::class.java
            ) as Map<String, Any>
        }

        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), resultMap = data)
    }

}
