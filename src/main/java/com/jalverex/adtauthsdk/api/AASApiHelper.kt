/*
 * Wraps the authentication and service servers' HTTP calls behind callback and suspend functions,
 * keeping shared state in one singleton. createAPI must run first, since every other method goes
 * through the two lateinit clients it builds. The login calls send a request, sort the reply into
 * failure, a service token, or a LoginResponse, and report it through AASLoginResult. The SNS
 * variants make a second getIDFromSNS call before reporting a wait. The getFlowToken overloads
 * read flowToken, loginUrl and authorizationErrorBody, which this object reads but only ever
 * clears (authorizationErrorBody), never fills.
 */
package com.jalverex.adtauthsdk.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.api.model.CompleteRequest
import com.jalverex.adtauthsdk.api.model.IDRequest
import com.jalverex.adtauthsdk.api.model.LoginResponse
import com.jalverex.adtauthsdk.api.model.NiceResDataBody
import com.jalverex.adtauthsdk.api.model.SNSRequest
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse
import com.jalverex.adtauthsdk.util.AASError
import com.jalverex.adtauthsdk.util.AASLogger
import com.jalverex.adtauthsdk.util.AASLoginResult
import com.jalverex.adtauthsdk.util.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AASApiHelper {
    /**
     * Sent as the client identifier with each getIDFromSNS request.
     */
    var clientId: String = ""
    var clientSecret:String = ""
    private lateinit var authApi: AuthServerAPI
    private lateinit var serviceApi: ServiceServerAPI
    /**
     * Set to true by the SNS login calls and to false by loginComplete and loginWithID, so it
     * reflects the flow started last.
     */
    var isSNS: Boolean = false
    var flowToken: String = ""
    var loginUrl: String = ""
    /**
     * Read once by getFlowToken on failure and then reset to empty, so a stored error is handed
     * out at most one time.
     */
    var authorizationErrorBody: String = ""

    /**
     * Must run before any other method here; using authApi or serviceApi before this throws,
     * because both are lateinit.
     */
    fun createAPI(authHost: String, serviceHost: String) {
        authApi = AASApiClient.createAuthClient(authHost)
        serviceApi = AASApiClient.createServiceClient(serviceHost)
    }

    /**
     * Reports the server's id through the callback, or null on a network failure, an unsuccessful
     * or empty response, or a resultcode other than 200. For example, a body of {"resultcode":404}
     * yields null.
     */
    fun getIDFromSNS(snsType: Int, snsId: String, callback: (String?)->Unit) {
        authApi.getIDFromSNS(clientId, snsType, snsId).enqueue(object :
            Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                AASLogger.d("onFailure getIDFromSNS: ${t.cause} ${t.message}")
                callback.invoke(null)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if(response.isSuccessful && response.body() != null) {
                    val jsonObject: JsonObject = response.body()!!.asJsonObject
                    AASLogger.d("onResponse getIDFromSNS: $jsonObject")
                    if(jsonObject["resultcode"].asInt == 200) {
                        callback.invoke(jsonObject["id"].asString)
                    } else {
                        callback.invoke(null)
                    }
                } else {
                    callback.invoke(null)
                }
            }
        })
    }

    /**
     * Reads data.result from the reply, maps it to NiceResDataBody, and passes it on only when
     * tokenVal is set. A missing token, an unsuccessful response or a network failure all give
     * null.
     */
    fun getNiceCryptoToken(cToken: String, callback: (NiceResDataBody?)->Unit) {

        authApi.getCryptoToken(AASServiceInfo.URL_NICE_CRYPTO, cToken).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: retrofit2.Call<JsonObject>, response: Response<JsonObject>){
                if(response.isSuccessful && response.body() != null) {
                    // Assumes a successful body holds a "data" object with a "result" member.
                    val jsonElement = response.body()!!["data"].asJsonObject["result"]
                    val data = Gson().fromJson(jsonElement, NiceResDataBody::class.java)
                    AASLogger.d("getNiceCryptoToken: $jsonElement $data")
                    if(data.tokenVal != null) {
                        callback.invoke(data)
                    } else {
                        callback.invoke(null)
                    }
                } else {
                    callback.invoke(null)
                }
            }
            override fun onFailure(call: retrofit2.Call<JsonObject>, t: Throwable) {
                AASLogger.e("onFailure: ${t.message}")
                callback.invoke(null)
            }
        })

    }

    /**
     * Exactly one AASLoginResult method runs per call: onLoginFailed, onLoginSuccess or
     * onLoginWait.
     */
    fun loginComplete(
        flowToken: String,
        pwLater: String?,
        callback: AASLoginResult
    ) {
        isSNS = false
        authApi.loginComplete(CompleteRequest(flowToken, pwLater)).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // isOrigin is true when the sent request's url differs from the url reached through
                // the raw response's networkResponse?.request. A null anywhere in that chain also
                // counts as different. True means a service token; false means a LoginResponse to wait on.
                val isOrigin = call.request().url != response.raw().networkResponse?.request?.url
                // When the body is null, responseStr becomes the text "null". The null check below
                // runs before any parse, so that text is never handed to Gson.
                val bodyObject = response.body()
                val responseStr = bodyObject.toString()
                // The "error" key is checked before isOrigin, so an error reply fails even when it
                // would otherwise count as a service token.
                if(bodyObject != null && bodyObject.has("error")) {
                    callback.onLoginFailed(AASError(AASError.ETC, bodyObject["error_description"].toString()))
                } else if(bodyObject == null) { // HTTP error: no body
                    callback.onLoginFailed(AASError(AASError.ETC))
                } else if(isOrigin) { // service token
                    val user: ServiceTokenResponse = Gson().fromJson(responseStr, ServiceTokenResponse::class.java)
                    callback.onLoginSuccess(user)
                } else {
                    val loginResponse: LoginResponse = Gson().fromJson(responseStr, LoginResponse::class.java)
                    callback.onLoginWait(loginResponse)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                AASLogger.e("Failed cause: ${t.cause}")
                AASLogger.e("Failed message: ${t.message}")
                callback.onLoginFailed(AASError(AASError.ETC))
            }
        })
    }

    /**
     * Sorts replies the same way as loginComplete, but the wait result is not reported until the
     * SNS id lookup finishes.
     */
    fun loginSNSComplete(
        flowToken: String,
        pwLater: String?,
        snsType: Int,
        snsId: String,
        callback: AASLoginResult
    ) {
        isSNS = true
        authApi.loginComplete(CompleteRequest(flowToken, pwLater)).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Same isOrigin rule as in loginComplete. For example, if the client follows a
                // redirect, the final request's url is the redirect target, so this is true.
                val isOrigin = call.request().url != response.raw().networkResponse?.request
                    ?.url
                val bodyObject = response.body()
                val responseStr = bodyObject.toString()
                if(bodyObject != null && bodyObject.has("error")) {
                    callback.onLoginFailed(AASError(AASError.ETC, bodyObject["error_description"].toString()))
                } else if(bodyObject == null) { // HTTP error: no body
                    callback.onLoginFailed(AASError(AASError.ETC))
                } else if(isOrigin) {
                    val user: ServiceTokenResponse = Gson().fromJson(
                        responseStr,
                        ServiceTokenResponse::class.java
                    )
                    callback.onLoginSuccess(user)
                } else {
                    val loginResponse: LoginResponse = Gson().fromJson(
                        responseStr,
                        LoginResponse::class.java
                    )

                    // onLoginWait fires inside this nested callback. If the lookup fails, loginID
                    // is set to null and the wait is still reported.
                    getIDFromSNS(snsType, snsId) { loginId ->
                        loginResponse.loginID = loginId
                        loginResponse.snsType = snsType

                        callback.onLoginWait(loginResponse)
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                AASLogger.e("Failed cause: ${t.cause}")
                AASLogger.e("Failed message: ${t.message}")
                callback.onLoginFailed(AASError(AASError.ETC))
            }
        })
    }

    /**
     * Builds an IDRequest that adds the "APP" channel, the app version, the device name and the
     * Android version to the caller's credentials.
     */
    fun loginWithID(flowToken: String, uuid: String, id: String?, password: String?, token: String?,  autoLogin: String?, specificPW: String?,
                    callback: AASLoginResult
    ) {
        isSNS = false
        AASLogger.d("loginWithID: $uuid $id $autoLogin")
        val idRequest = IDRequest(flowToken, uuid, id, password, token, autoLogin, specificPW, "APP", ADTAuthSdk.instance.appVer, ADTAuthSdk.instance.deviceName, Strings.getAndroidVersion()
        )
        authApi.loginWithID(idRequest).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: retrofit2.Call<JsonObject>, response: Response<JsonObject>) {
                val isOrigin = call.request().url != response.raw().networkResponse?.request?.url
                val bodyObject = response.body()
                val responseStr = bodyObject.toString()
                if(bodyObject != null && bodyObject.has("error")) {
                    callback.onLoginFailed(AASError(AASError.ETC, bodyObject["error_description"].toString()))
                } else if(bodyObject == null) { // HTTP error: no body
                    callback.onLoginFailed(AASError(AASError.ETC))
                } else if(isOrigin) { // service token
                    val user: ServiceTokenResponse = Gson().fromJson(responseStr, ServiceTokenResponse::class.java)
                    callback.onLoginSuccess(user)
                } else {
                    // A Gson parse error here becomes onLoginFailed rather than escaping the
                    // callback.
                    try {
                        val loginResponse: LoginResponse = Gson().fromJson(responseStr, LoginResponse::class.java)
                        // A login id in the server's reply wins. Only when it is absent does the
                        // id the caller passed fill it, so a null id leaves loginID null.
                        if(loginResponse.loginID == null)
                            loginResponse.loginID = id
                        // Cleared so an ID-based wait result never carries an SNS type.
                        loginResponse.snsType = null
                        callback.onLoginWait(loginResponse)
                    } catch (e : Exception) {
                        callback.onLoginFailed(AASError(AASError.ETC))
                    }
                }
            }

            override fun onFailure(call: retrofit2.Call<JsonObject>, t: Throwable) {
                AASLogger.e("Failed cause: ${t.cause}")
                AASLogger.e("Failed message: ${t.message}")
                callback.onLoginFailed(AASError(AASError.ETC))
            }
        })
    }

    /**
     * Sends an SNSRequest with the same device fields as loginWithID, and on a wait reply resolves
     * the login id through getIDFromSNS.
     */
    fun loginWithSNS(
        flowToken: String,
        uuid: String,
        snsType: Int,
        snsId: String?,
        token: String?,
        ci: String?,
        callback: AASLoginResult
    ){
        isSNS = true
        AASLogger.d("loginWithSNS: $uuid $snsType $snsId $ci")
        val snsRequest = SNSRequest(flowToken, uuid, snsType, snsId, token, ci, "APP", ADTAuthSdk.instance.appVer, ADTAuthSdk.instance.deviceName, Strings.getAndroidVersion()
        )
        authApi.loginWithSNS(snsRequest).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val isOrigin: Boolean = call.request().url != response.raw().networkResponse?.request?.url
                val bodyObject = response.body()
                val responseStr = bodyObject.toString()
                if(bodyObject != null && bodyObject.has("error")) {
                    callback.onLoginFailed(AASError(AASError.ETC, bodyObject["error_description"].toString()))
                } else if(bodyObject == null) { // HTTP error: no body
                    callback.onLoginFailed(AASError(AASError.ETC))
                } else if(isOrigin) { // service token
                    val user: ServiceTokenResponse = Gson().fromJson(responseStr, ServiceTokenResponse::class.java)
                    callback.onLoginSuccess(user)
                } else {
                    // Catches "error_description" anywhere in the text, such as inside a nested
                    // object, which the top-level "error" check above misses.
                    if (responseStr.indexOf("error_description") != -1) {
                        callback.onLoginFailed(AASError(AASError.ETC))
                    } else {
                        val loginResponse: LoginResponse = Gson().fromJson(responseStr, LoginResponse::class.java)

                        // On this path snsId must be non-null; a null throws here instead of
                        // reaching the callback.
                        getIDFromSNS(snsType, snsId!!) { loginId ->
                            loginResponse.loginID = loginId
                            loginResponse.snsType = snsType

                            callback.onLoginWait(loginResponse)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                AASLogger.e("Failed cause: ${t.cause}")
                AASLogger.e("Failed message: ${t.message}")
                callback.onLoginFailed(AASError(AASError.ETC))
            }
        })
    }

    /**
     * Sends the stored access token as a Bearer header with a blocking execute on the IO
     * dispatcher, and suspends the caller until the result is ready.
     */
    suspend fun logout(): Boolean {
        val accessToken: String? = ADTAuthSdk.instance.tokenInfo.accessToken
        return CoroutineScope(Dispatchers.IO).async {
            val responseStr = authApi.logout("Bearer $accessToken").execute().body()?.string()
            AASLogger.d("Logout Response: $responseStr")

            // True when there is no body, when the body does not start with "{", or when
            // resultcode is the number 200. For example, {"resultcode":401} gives false, and a
            // quoted "200" parses as a String and also gives false. A JSON body without resultcode
            // makes org.json throw.
            responseStr == null || !responseStr.startsWith("{") || JSONObject(responseStr)["resultcode"] == 200
        }.await()
    }

    /**
     * Uses the same request pattern and the same result rule as logout, against the withdraw
     * endpoint.
     */
    suspend fun withdraw(): Boolean {
        val accessToken: String? = ADTAuthSdk.instance.tokenInfo.accessToken
        return CoroutineScope(Dispatchers.IO).async {
            val responseStr = authApi.withdraw("Bearer $accessToken").execute().body()?.string()
            AASLogger.d("Withdraw Response: $responseStr")

            // Network errors from execute() are not caught in this block, so they surface from
            // await to the caller.
            responseStr == null || !responseStr.startsWith("{") || JSONObject(responseStr)["resultcode"] == 200
        }.await()
    }

    /**
     * A successful HTTP response yields "", and an unsuccessful one yields the current flowToken.
     */
    fun getFlowToken(url: String, callback: (String)->Unit) {

        serviceApi.callLogin(url).enqueue(object :Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if(response.isSuccessful) {
                    AASLogger.d("ResponseBody: ${response.body()}")
                    callback.invoke("")
                } else {
                    AASLogger.d("${response.raw()} ${response.body()} ${response.errorBody()?.string()}")
                    callback.invoke(flowToken)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // On failure, a stored authorization error comes first, then a non-blank
                // flowToken, and otherwise "".
                if(authorizationErrorBody.isNotBlank()) {
                    AASLogger.e("Authorization Error: $authorizationErrorBody")
                    callback.invoke(authorizationErrorBody)
                    // Reset only after the callback returns, so the callback still sees the old
                    // value if it reads this field.
                    authorizationErrorBody = ""
                } else if(flowToken.isNotBlank()){
                    AASLogger.d("FlowToken: $flowToken")
                    callback.invoke(flowToken)
                } else {
                    AASLogger.d("onFailure: ${t.cause} ${t.message}")
                    callback.invoke("")
                }
            }

        })
    }

    /**
     * Same decision order as the one-argument overload, paired with loginUrl. The second value is
     * "" whenever the first is "" or an authorization error.
     */
    fun getFlowToken(url: String, callback: (String, String)->Unit) {

        serviceApi.callLogin(url).enqueue(object :Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if(response.isSuccessful) {
                    AASLogger.d("ResponseBody: ${response.body()}")
                    callback.invoke("", "")
                } else {
                    AASLogger.d("${response.raw()} ${response.body()} ${response.errorBody()?.string()}")
                    callback.invoke(flowToken, loginUrl)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                if(authorizationErrorBody.isNotBlank()) {
                    AASLogger.e("Authorization Error: $authorizationErrorBody")
                    // The error body goes in the first slot, where a flow token would otherwise
                    // go, so callers cannot tell the two apart by position alone.
                    callback.invoke(authorizationErrorBody, "")
                    authorizationErrorBody = ""
                } else if(flowToken.isNotBlank()){
                    AASLogger.d("FlowToken: $flowToken")
                    AASLogger.d("loginUrl: $loginUrl")
                    callback.invoke(flowToken, loginUrl)
                } else {
                    AASLogger.d("onFailure: ${t.cause} ${t.message}")
                    callback.invoke("", "")
                }
            }

        })
    }
}
