/*
 * Connects a web-side caller to the ADTAuthSdk singleton. handle() stores the request's param
 * object, its type and its callback name in fields, then sends control to one private action by
 * type. Each action reads its inputs from the stored param. It answers through
 * listener.onPluginEvent("callback", callback, json), where json holds a result flag plus tokens
 * or error fields. Login, sign-up and logout first register a callback object on the SDK and then
 * start the flow, so their reply arrives later from that callback and not from the action itself.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse
import com.jalverex.adtauthsdk.util.AASError
import com.jalverex.adtauthsdk.util.AASLogoutCallback
import com.jalverex.adtauthsdk.util.AASResult
import com.skt.tid.network.AuthRepository

import kotlin.UninitializedPropertyAccessException

import org.json.JSONObject

class SKIntegratedAuthPlugin : BMCPlugin() {

    private val tag = SKIntegratedAuthPlugin::class.java.simpleName
    /**
     * Set again on every handle call and read later by the login callback when it restarts login.
     */
    lateinit var mActivity: Activity
    private var actionType = ""
    /**
     * Assigned only when the request carries param, and read by every action to get its inputs.
     */
    lateinit var param: JSONObject

    override fun handle(data: JSONObject?) {
        // This runs before the try block, so a missing activity throws out of handle() instead of
        // producing an ERR001 reply.
        val currentActivity = this.activity!!
        this.mActivity = currentActivity
        // A request without param gets no reply at all.
        if (data!!.has("param")) {
            this.param = data.getJSONObject("param")
            if (this.param.has("type")){
                this.actionType = this.param.getString("type")
            }
            if (this.param.has("callback")){
                this.callback = this.param.getString("callback")
            }
            try {
                // A type that matches no branch falls through silently, and no callback is sent.
                when (this.actionType) {
                    "init" -> this.initSdk()
                    "login" -> this.startLogin()
                    "signUp" -> this.signUp()
                    "checkAutoLogin" -> this.checkAutoLogin()
                    "getAccessToken" -> this.fetchAccessToken()
                    "setAccessToken" -> this.setAccessToken()
                    "logout" -> this.logout()
                }
            } catch (e: RuntimeException) {
                // An uninitialized lateinit read, or a host that Retrofit refuses in init, is turned
                // into an ERR001 reply.
                e.printStackTrace()
                // The error reply has the same shape as the SDK failure replies, with result
                // false, errorCode and errorMsg, so the caller can parse both the same way.
                var errMessageJson = JSONObject()
                errMessageJson.put("result", false)
                errMessageJson.put("errorCode", "ERR001")
                errMessageJson.put("errorMsg", "Uninitialized")
                this.listener?.onPluginEvent("callback", this.callback, errMessageJson)
            }
        }
    }

    /**
     * Each setting that is absent from param is passed to the SDK as an empty string. The server
     * choice defaults to STG, and any tServerHost value other than DEV, QA, STG or PRD also leaves
     * STG. For example, "PRD" maps to SERVER.PROD and "prod" stays STG.
     */
    private fun initSdk() {
        var signInUrl = ""
        var signUpUrl = ""
        var authHost = ""
        var serviceHost = ""
        var frontHost = ""
        var tClientId = ""
        var tServerHost = AuthRepository.SERVER.STG
        if (this.param.has("signInUrl")) {
            signInUrl = this.param.getString("signInUrl")
        }
        if (this.param.has("signUpUrl")) {
            signUpUrl = this.param.getString("signUpUrl")
        }
        if (this.param.has("authHost")) {
            authHost = this.param.getString("authHost")
        }
        if (this.param.has("serviceHost")) {
            serviceHost = this.param.getString("serviceHost")
        }
        if (this.param.has("frontHost")) {
            frontHost = this.param.getString("frontHost")
        }
        if (this.param.has("tClientId")) {
            tClientId = this.param.getString("tClientId")
        }
        if (this.param.has("tServerHost")) {
            when (this.param.getString("tServerHost")) {
                "DEV" -> tServerHost = AuthRepository.SERVER.DEV
                "QA" -> tServerHost = AuthRepository.SERVER.QA
                "STG" -> tServerHost = AuthRepository.SERVER.STG
                "PRD" -> tServerHost = AuthRepository.SERVER.PROD
            }
        }

        // The application context is passed rather than the activity, so the SDK holds no
        // reference to the current screen.
        ADTAuthSdk.getInstance().init(
            this.mActivity.applicationContext,
            signInUrl,
            signUpUrl,
            authHost,
            serviceHost,
            frontHost,
            tClientId,
            tServerHost
        )

        // Success is reported as soon as init returns, with no further check of the SDK state.
        var messageJson = JSONObject()
        messageJson.put("result", true)
        this.listener?.onPluginEvent("callback", this.callback, messageJson)
    }
    private fun startLogin() {
        // The callback is assigned before login() is called, so that the SDK result reaches this
        // request's callback name.
        ADTAuthSdk.getInstance().resultCallback = object : AASResult {
            override fun onFailure(error: AASError) {
                // 104: login() is started again instead of reporting the error
                if (error.code == 104) {
                    ADTAuthSdk.getInstance().login(mActivity)
                } else {
                    var messageJson = JSONObject()
                    messageJson.put("result", false)
                    messageJson.put("errorCode", error.code)
                    messageJson.put("errorMsg", error.message)
                    listener?.onPluginEvent("callback", callback,
                        messageJson)
                }
            }
            // The reply copies the token response as it is, including its error and
            // errorDescription fields, even though result is true.
            override fun onResponse(response: ServiceTokenResponse) {
                var messageJson = JSONObject()
                messageJson.put("result", true)
                messageJson.put("accessToken", response.accessToken)
                messageJson.put("refreshToken", response.refreshToken)
                messageJson.put("userId", response.id)
                messageJson.put("error", response.error)
                messageJson.put("errorDescription", response.errorDescription)
                listener?.onPluginEvent("callback", callback, messageJson)
            }
        }
        ADTAuthSdk.getInstance().login(this.mActivity)
    }
    /**
     * serviceId and signUpUrl both default to an empty string when absent.
     */
    private fun signUp() {
        var serviceId = ""
        var signUpUrl = ""
        if (this.param.has("serviceId")) {
            serviceId = this.param.getString("serviceId")
        }
        if (this.param.has("signUpUrl")) {
            signUpUrl = this.param.getString("signUpUrl")
        }
        ADTAuthSdk.getInstance().resultCallback = object : AASResult {
            override fun onFailure(error: AASError) {
                var messageJson = JSONObject()
                messageJson.put("result", false)
                messageJson.put("errorCode", error.code)
                messageJson.put("errorMsg", error.message)
                listener?.onPluginEvent("callback", callback,
                    messageJson)
            }
            override fun onResponse(response: ServiceTokenResponse) {
                var messageJson = JSONObject()
                messageJson.put("result", true)
                messageJson.put("accessToken", response.accessToken)
                messageJson.put("refreshToken", response.refreshToken)
                messageJson.put("userId", response.id)
                messageJson.put("error", response.error)
                messageJson.put("errorDescription", response.errorDescription)
                listener?.onPluginEvent("callback", callback,
                    messageJson)
            }
        }
        // An empty signUpUrl selects the two-argument signup overload, and any other value is
        // passed as the page to open.
        if (signUpUrl.length == 0) {
            ADTAuthSdk.getInstance().signup(this.mActivity, serviceId)
        } else {
            ADTAuthSdk.getInstance().signup(this.mActivity, signUpUrl, serviceId)
        }
    }
    /**
     * hasAutoLogin is read synchronously, and its value becomes the result flag itself.
     */
    private fun checkAutoLogin() {
        val result = ADTAuthSdk.getInstance().hasAutoLogin()
        var messageJson = JSONObject()
        messageJson.put("result", result)
        this.listener?.onPluginEvent("callback", this.callback, messageJson)
    }
    private fun fetchAccessToken() {
        // The tokens are read synchronously from the SDK's stored token info, and result is always
        // true.
        val tokenInfo = ADTAuthSdk.getInstance().tokenInfo
        val accessToken = tokenInfo.accessToken
        val refreshToken = tokenInfo.refreshToken

        var messageJson = JSONObject()
        messageJson.put("result", true)
        messageJson.put("accessToken", accessToken)
        messageJson.put("refreshToken", refreshToken)
        this.listener?.onPluginEvent("callback", this.callback, messageJson)
    }
    /**
     * A missing accessToken or refreshToken is saved as an empty string, and result true is sent
     * without checking the save.
     */
    private fun setAccessToken() {
        var accessToken = ""
        var refreshToken = ""
        if (this.param.has("accessToken")){
            accessToken = this.param.getString("accessToken")
        }
        if (this.param.has("refreshToken")){
            refreshToken = this.param.getString("refreshToken")
        }
        ADTAuthSdk.getInstance().saveToken2(accessToken, refreshToken)

        var messageJson = JSONObject()
        messageJson.put("result", true)
        this.listener?.onPluginEvent("callback", this.callback, messageJson)
    }
    private fun logout() {
        // Only onSuccess is handled here, so this code sends a reply only when the SDK reports a
        // successful logout.
        ADTAuthSdk.getInstance().logoutCallback = object : AASLogoutCallback {
            override fun onSuccess() {
                var messageJson = JSONObject()
                messageJson.put("result", true)
                listener?.onPluginEvent("callback", callback, messageJson)
            }
        }
        ADTAuthSdk.getInstance().logout()
    }
}
