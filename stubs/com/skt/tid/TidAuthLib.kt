// Stand-in for the T-ID sign-in SDK's entry point TidAuthLib. Login opens the sign-in server's authorize
// page (AuthRepository.apiUrl, PKCE) in a Custom Tab; the callback URI with the code comes back through
// AppToAppBridgeActivity/TidCustomTabActivity and is exchanged for tokens by AuthRepository, which keeps
// them (DatabaseManager, Block Store). Token calls go through AuthRepository as well.
package com.skt.tid

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonSyntaxException
import com.skt.tid.constants.AuthorizeConstants.ACR
import com.skt.tid.constants.AuthorizeConstants.DISPLAY
import com.skt.tid.constants.AuthorizeConstants.GRANT
import com.skt.tid.constants.AuthorizeConstants.PROMPT
import com.skt.tid.exception.EmptyResponseException
import com.skt.tid.exception.ResponseParseException
import com.skt.tid.model.DatabaseManager
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.Utils
import com.skt.tid.view.AuthLoginResult
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.customtab.LoginResultHolder
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.vo.WebProcessResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TidAuthLib private constructor() {
    private var context: Context? = null
    private var clientId: String? = null
    private var eventLogResult: IEventLogResult? = null
    private val repository = AuthRepository()

    var enableLog: Boolean
        get() = Debug.enabled
        @JvmName("enableLog") set(value) { Debug.enabled = value }

    fun setEnableLog(value: Boolean) { enableLog = value }

    fun setServer(server: AuthRepository.SERVER) { AuthRepository.apiUrl = server.hostUrl }

    fun getClientId(): String? = clientId

    fun hasToken(): Boolean = DatabaseManager(requireContext()).loadTokenInfo() != null

    fun getEventLogInterfaceResult(): IEventLogResult? = eventLogResult

    /** No caller registers a click-log listener. */
    fun getClickLogInterfaceResult(): IEventLogResult? = null

    /** Stored token (refreshed when expired) with the user info from the server. */
    fun accessTokenInfo(authLoginResult: AuthLoginResult) =
        request(authLoginResult) { repository.progressLogin(requireContext(), clientId, it) }

    /** Same as accessTokenInfo: the token with the id token's user info (ci, sub). */
    fun idToken(authLoginResult: AuthLoginResult) = accessTokenInfo(authLoginResult)

    fun login(scopes: Set<String>? = null, authLoginResult: AuthLoginResult) {
        val ctx = requireContext()
        val requestData = LoginRequestData(Utils.getRedirectScheme(ctx) + SchemePathHolder.getInstance().PATH_LOGIN)
        requestData.codeVerifier = PKCEHelper.generateCodeVerifier()
        val builder = AuthorizeRequestBuilder(clientId).setPrompt(PROMPT.LOGIN).setRedirectUri(requestData.redirectUri)
            .setAcrValues(ACR.LOGIN).setDisplay(DISPLAY.WEBVIEW).setCodeChallengeMethod()
            .setCodeChallenge(PKCEHelper.getEncodeSha256(requestData.codeVerifier!!))
        if (!scopes.isNullOrEmpty()) builder.setScope(scopes)
        val uri = Uri.parse(AuthRepository.apiUrl + "/oidc/v20/authorize").buildUpon()
        (builder.getHashMap() + mapOf("response_type" to "code", "state" to requestData.state))
            .forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        LoginResultHolder.loginResult = LoginResultHolder.LoginResult { onLoginResult(it, requestData, authLoginResult) }
        ctx.startActivity(
            Intent(ctx, TidCustomTabActivity::class.java)
                .putExtra(TidCustomTabActivity.INTENT_LOAD_URL, uri.build().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun logout() {
        repository.requestLogout(requireContext(), clientId.orEmpty(), TidExceptionHandler(null))
    }

    private fun onLoginResult(web: WebProcessResult, requestData: LoginRequestData, result: AuthLoginResult) {
        LoginResultHolder.loginResult = null
        if (web.resultType != WebProcessResult.Companion.ResultType.TYPE_URL) return result.onFailure(web.errorResponse)
        val uri = Uri.parse(web.getResult())
        if (uri.getQueryParameter("state") != requestData.state) {
            return result.onFailure(ErrorResponse(ErrorResponse.Code.ERROR_INVALID_RESULT))
        }
        val builder = AuthorizeRequestBuilder(clientId).setGrantType(GRANT.CODE).setCode(uri.getQueryParameter("code"))
            .setRedirectUri(requestData.redirectUri).setCodeVerifier(requestData.codeVerifier)
        request(result) {
            repository.processAuthorizeWithToken(requireContext(), builder, requestData.codeVerifier, GRANT.CODE, it)
        }
    }

    private fun request(result: AuthLoginResult, call: suspend (TidExceptionHandler) -> AuthResult) {
        val handler = TidExceptionHandler(result)
        CoroutineScope(Dispatchers.Main).launch(handler.exceptionHandler) {
            val authResult = call(handler)
            if (ErrorResponse.OK(authResult)) result.onResponse(authResult.tokenInfo)
            else result.onFailure(authResult.errorResponse ?: authResult.getInternalError())
        }
    }

    private fun requireContext(): Context = context ?: throw IllegalStateException("TidAuthLib.initSDK was not called")

    /** Turns a failure thrown by a request into the caller's onFailure. */
    class TidExceptionHandler(private val result: AuthLoginResult?) {
        private var requestUrl: String? = null

        fun setRequestInfo(url: String, builder: AuthorizeRequestBuilder) { requestUrl = url }

        val exceptionHandler = CoroutineExceptionHandler { _, e ->
            Debug.e("request $requestUrl failed: $e")
            val code = when (e) {
                is EmptyResponseException -> ErrorResponse.Code.ERROR_EMPTY_RESULT
                is ResponseParseException -> ErrorResponse.Code.ERROR_INVALID_RESULT
                is JsonSyntaxException -> ErrorResponse.Code.ERROR_JSON_FORMAT
                else -> ErrorResponse.Code.ERROR_INTERNAL
            }
            result?.onFailure(ErrorResponse(code))
        }
    }

    companion object {
        private val instance = TidAuthLib()

        @JvmStatic
        fun getInstance(): TidAuthLib = instance

        @JvmStatic
        fun initSDK(context: Context, clientId: String?, eventLogResult: IEventLogResult?) {
            val app = context.applicationContext
            instance.context = app
            instance.clientId = clientId
            instance.eventLogResult = eventLogResult
            PreferenceUtil.newInstance(app)
            DeviceInfoGenerator.generate(app)
        }
    }
}
