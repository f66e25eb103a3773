/*
 * Acts as a process-wide singleton that sets up auth and service endpoints, opens the sign-in,
 * sign-up and web screens, and keeps credentials, tokens and flags in AASPreference. init must run
 * first: it fills the AASServiceInfo URLs from the given hosts, builds the API clients through
 * AASApiHelper, initializes TidAuthLib and sets its server, and only then marks the instance
 * initialized. Login and sign-up first run checkNetwork to fetch a flow token, then open
 * ADTSignInWebViewActivity. Results reach the host app through the mutable callback fields such as
 * resultCallback and logoutCallback. Logout clears stored tokens and auto-login, then signs out of
 * TidAuthLib when it holds a token.
 */
package com.jalverex.adtauthsdk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.provider.Settings

import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse
import com.jalverex.adtauthsdk.ui.ADTSignInActivity
import com.jalverex.adtauthsdk.ui.ADTSignInWebViewActivity
import com.jalverex.adtauthsdk.ui.ADTWebActivity
import com.jalverex.adtauthsdk.util.AASError
import com.jalverex.adtauthsdk.util.AASLogger
import com.jalverex.adtauthsdk.util.AASLoginFooterConfig
import com.jalverex.adtauthsdk.util.AASLoginHeaderConfig
import com.jalverex.adtauthsdk.util.AASLoginInfo
import com.jalverex.adtauthsdk.util.AASLogoutCallback
import com.jalverex.adtauthsdk.util.AASPreference
import com.jalverex.adtauthsdk.util.AASResult
import com.jalverex.adtauthsdk.util.AASSignUpCallback
import com.jalverex.adtauthsdk.util.AASSignUpCustomTaskCallback
import com.jalverex.adtauthsdk.util.AASToken
import com.jalverex.adtauthsdk.util.Strings
import com.skt.tid.TidAuthLib
import com.skt.tid.network.AuthRepository
import com.skt.tid.utils.Debug
import com.skt.tid.view.IEventLogResult

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers

import org.json.JSONObject

/**
 * The constructor is private, so the only instance comes from getInstance and every caller shares
 * the same prefs, context and callback fields.
 */
class ADTAuthSdk private constructor() {
    /**
     * Created on first use, with logging tied to the debug build flag; setEnableLog can change
     * that later.
     */
    private val tAuthLib: TidAuthLib by lazy {
        TidAuthLib.getInstance().apply {
            setEnableLog(BuildConfig.DEBUG)
        }
    }

    /**
     * Set true only as the last step of init; login, signup and autoLoginForService refuse to
     * proceed while it is false.
     */
    private var initialized = false
    /**
     * Both this and prefs are assigned only in init, so loginInfo, tokenInfo, appVer, getSSAID and
     * the save methods throw UninitializedPropertyAccessException if used before init.
     */
    private lateinit var context: Context
    private lateinit var prefs: AASPreference

    /**
     * Receives the outcome of autoLoginForService and the flow-token failures from checkNetwork;
     * while it is null, those checkNetwork failures are not reported anywhere.
     */
    var resultCallback: AASResult? = null

    var signUpCallback: AASSignUpCallback? = null

    var signUpCustomTaskCallback: AASSignUpCustomTaskCallback? = null

    /**
     * Set true by logout and sampleLogout, and reset to false by init, login and both signup
     * overloads.
     */
    var isLogoutReady = false

    var isSignUpNeedButton = false

    var logoutCallback: AASLogoutCallback? = null

    var loginHeaderConfig = AASLoginHeaderConfig(null, null, null)
    var loginFooterConfig = AASLoginFooterConfig(null, null, null, null)

    companion object {
        @Volatile
        private var sdk: ADTAuthSdk? = null
        @get:JvmName("instance")
        val instance: ADTAuthSdk get() = getInstance()
        @JvmStatic
        fun getInstance(): ADTAuthSdk {
            // Double-checked locking: the outer null check skips the lock once the instance
            // exists, and the inner check inside synchronized stops two threads from both
            // constructing one; @Volatile makes the assignment visible across threads.
            sdk ?: synchronized(this) {
                sdk ?: ADTAuthSdk().also { sdk = it }
            }
            return sdk!!
        }
    }

    /**
     * Calling init again overwrites the context, the preferences and every URL, and rebuilds the
     * API clients.
     */
    fun init(
        context: Context,
        signInUrl: String,
        signUpUrl: String,
        authHost: String,
        serviceHost: String,
        frontHost: String,
        tClientId: String,
        tAuth: AuthRepository.SERVER
    ) {
        AASLogger.d("tClientId = $tClientId")
        AASLogger.d("tAuth = $tAuth")
        this@ADTAuthSdk.context = context
        prefs = AASPreference(context)
        AASServiceInfo.apply {
            URL_SIGN_IN = signInUrl
            URL_SIGN_UP = signUpUrl
            // API base hosts get a trailing slash, while the page URLs below append paths to the
            // bare host; for authHost h this gives h/ as the base and h/account/userinfo as the
            // user-info page.
            HOST_AUTH_API = "${authHost}/"
            HOST_SERVICE_API = "${serviceHost}/"
            URL_FIND_ID = "${frontHost}/sdk/findid"
            URL_FIND_PW = "${frontHost}/sdk/findpw"
            URL_USER_INFO = "${authHost}/account/userinfo"
            URL_TRANSFER_ID = "${authHost}/account/selecttransferid"
            URL_WITHDRAW = "${authHost}/account/withdraw"
            URL_NICE_CRYPTO = "${frontHost}/sdk/crypto"
            URL_NICE_REDIRECT = "${frontHost}/ob/cnice"
            URL_ADDITIONAL = "${frontHost}/sdk/login/r"
        }
        AASApiHelper.createAPI(AASServiceInfo.HOST_AUTH_API, AASServiceInfo.HOST_SERVICE_API)
        // Event-log results are printed only in debug builds.
        TidAuthLib.initSDK(context, tClientId, object: IEventLogResult {
            override fun onResponse(result: Map<String, Any>?) {
                if(BuildConfig.DEBUG) {
                    result?.forEach {
                        Debug.d(it)
                        AASLogger.d("initSDK T = $it")
                    }
                }
            }
        })
        // This is the first access of the lazy tAuthLib on this path, so the instance is created
        // after initSDK has run.
        tAuthLib.setServer(tAuth)
        initialized = true
        isLogoutReady = false
    }

    fun login(context: Context){
        isLogoutReady = false
        // When init has not run or the sign-in URL is blank, this only logs an error and invokes
        // no callback.
        if(!initialized || AASServiceInfo.URL_SIGN_IN.isNullOrBlank()) {
            AASLogger.e("로그인 진입 URL이 설정되지 않음. SDK 초기화 함수 확인 필요.")
        } else {
            checkNetwork { startSignInWebviewActivity(context, "LOGIN", AASServiceInfo.URL_SIGN_IN) }
        }
    }

    /**
     * Missing stored values become empty strings rather than null.
     */
    val loginInfo: AASLoginInfo get() {
        return AASLoginInfo(
            prefs.id ?: "",
            prefs.pw ?: ""
        )
    }

    fun saveLoginInfo(id: String?, pw: String?){
        prefs.id = id
        prefs.pw = pw
    }

    fun saveToken(token: ServiceTokenResponse){
        AASLogger.d("saveToken")
        prefs.accessToken = token.accessToken
        prefs.refreshToken = token.refreshToken
    }

    /**
     * Does the same as saveToken, but takes the two strings directly instead of a response object.
     */
    fun saveToken2(accessToken: String, refreshToken: String){
        prefs.accessToken = accessToken
        prefs.refreshToken = refreshToken
    }

    val tokenInfo: AASToken get() {
        AASLogger.d("getTokenInfo")
        return AASToken(
            prefs.accessToken ?: "",
            prefs.refreshToken ?: ""
        )
    }
    /**
     * Unlike login, this opens ADTSignInActivity directly without running checkNetwork, and a
     * missing init is reported through the callback rather than only logged.
     */
    fun autoLoginForService(context: Context, token: String, callback: AASResult){
        if(!initialized || AASServiceInfo.URL_SIGN_IN.isNullOrBlank()) {
            callback.onFailure(AASError(AASError.ETC, "로그인 진입 URL이 설정되지 않음. SDK 초기화 함수 확인 필요."))
        } else {
            resultCallback = callback
            // With three arguments, Kotlin prefers the overload that needs no default value, so
            // this reaches the token variant that sends the token extra.
            startSignInActivity(context, AASServiceInfo.URL_SIGN_IN, token)
        }
    }
    fun autoLoginForService(context: Context, id: String, pw: String, callback: AASResult){
        if(!initialized || AASServiceInfo.URL_SIGN_IN.isNullOrBlank()) {
            callback.onFailure(AASError(AASError.ETC, "로그인 진입 URL이 설정되지 않음. SDK 초기화 함수 확인 필요."))
        } else {
            resultCallback = callback
            // Four arguments select the id/pw overload, which sends saved_id and saved_pw.
            startSignInActivity(context, AASServiceInfo.URL_SIGN_IN, id, pw)
        }
    }

    fun signup(context: Context, serviceId: String){
        isLogoutReady = false
        if(!initialized || AASServiceInfo.URL_SIGN_UP.isNullOrBlank()) {
            AASLogger.e("회원가입 진입 URL이 설정되지 않음.")
        } else {
            checkNetwork {
                // The extra parameters are joined with &; for example, URL_SIGN_UP "base?x=1" and
                // serviceId "S" give "base?x=1&service_id=S&device_type=3".
                val url = "${AASServiceInfo.URL_SIGN_UP}&service_id=${serviceId}&device_type=3"
                startSignInWebviewActivity(context, "SIGNUP", url )
            }
        }
    }

    /**
     * Uses the caller's URL instead of URL_SIGN_UP, refuses a blank one, and builds the final URL
     * before checkNetwork runs.
     */
    fun signup(context: Context, url: String, serviceId: String){
        isLogoutReady = false
        if(!initialized || url.isBlank()) {
            AASLogger.e("회원가입 진입 URL이 설정되지 않음.")
        } else {
            val newUrl = "${url}&service_id=${serviceId}&device_type=3"
            checkNetwork { startSignInWebviewActivity(context, "SIGNUP", newUrl )}
        }
    }

    /**
     * The integrated value is stored as given; isIntegrated later treats only "Y" as true.
     */
    fun saveAutoLogin(isAutoLogin: Boolean, isIntegrated: String){
        prefs.enableAutoLogin = isAutoLogin
        prefs.integrated = isIntegrated
    }

    fun saveStoreID(isStoreID: Boolean){
        prefs.enableStoreID = isStoreID
    }

    /**
     * Blocks the calling thread through runBlocking. Local tokens and auto-login are cleared
     * before the TidAuthLib sign-out, so a SQLiteException there still leaves them cleared, and
     * the result is always true.
     */
    fun logout(isCallback: Boolean = true): Boolean {
        return runBlocking {
            isLogoutReady = true
            prefs.enableAutoLogin = false
            prefs.clearToken()
            try {
                if (tAuthLib.hasToken()) {
                    tAuthLib.logout()
                    AASLogger.d("T LOGIN LOGOUT")
                }
            } catch (e: SQLiteException) {
                AASLogger.e("T SDK SQLiteException${"\n"}${e.message}")
            }
            // Passing false lets a caller clear state without notifying logoutCallback.
            if(isCallback) {
                logoutCallback?.onSuccess()
            }
            true
        }
    }

    /**
     * Unlike logout, this runs the server logout first and returns its result. Local tokens are
     * cleared either way, but the TidAuthLib sign-out and logoutCallback run only when the server
     * logout succeeded.
     */
    fun sampleLogout(): Boolean {
        return runBlocking {
            isLogoutReady = true
            val isLogiut = AASApiHelper.logout()
            prefs.enableAutoLogin = false
            prefs.clearToken()
            if(isLogiut) {
                try {
                    if (tAuthLib.hasToken()) {
                        tAuthLib.logout()
                    }
                } catch (e: SQLiteException) {
                    AASLogger.e("T SDK SQLiteException${"\n"}${e.message}")
                }
                logoutCallback?.onSuccess()
            }
            isLogiut
        }
    }

    /**
     * Blocks the caller until AASApiHelper.withdraw returns.
     */
    fun sampleWithdraw(): Boolean = runBlocking { AASApiHelper.withdraw() }

    /**
     * A missing preference counts as auto-login disabled.
     */
    fun hasAutoLogin(): Boolean = prefs.enableAutoLogin ?: false

    // Fetches a flow token first; an HTML or JSON error body is reported as a failure instead of running next.
    fun checkNetwork(next: ()->Unit) {
        // A failure is reported in two cases: a blank or '<'-prefixed body fails with no message,
        // and a brace-wrapped body fails with its "error" field. Any other value is stored on
        // AASApiHelper together with loginUrl before next runs; next is never called on the
        // failure branches.
        AASApiHelper.getFlowToken(AASServiceInfo.URL_SIGN_IN) { flowToken, loginUrl ->
            if(flowToken.isBlank() || flowToken.startsWith('<')) {
                resultCallback?.onFailure(AASError(AASError.AUTH_FAILED))
            } else if (flowToken.startsWith("{") && flowToken.endsWith("}")) {
                resultCallback?.let { callback ->
                    val json = JSONObject(flowToken)
                    // In org.json, getString throws a JSONException when the "error" key is
                    // absent.
                    val message = json.getString("error")
                    callback.onFailure(AASError(AASError.AUTH_FAILED, message))
                }
            } else {
                AASApiHelper.flowToken = flowToken
                AASApiHelper.loginUrl = loginUrl
                next()
            }
        }
    }

    /**
     * Every launcher sets FLAG_ACTIVITY_NEW_TASK because Android requires it when the given
     * context is not an Activity.
     */
    private fun startSignInActivity(context: Context, serviceUrl: String?, id: String? = null, pw: String? = null) {
        context.startActivity(
            Intent(context, ADTSignInActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
                putExtra("saved_id", id)
                putExtra("saved_pw", pw)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }

    private fun startSignInActivity(context: Context, serviceUrl: String?, token: String? = null) {
        context.startActivity(
            Intent(context, ADTSignInActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
                putExtra("token", token)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }

    private fun startSignInWebviewActivity(context: Context, type: String, serviceUrl: String?) {
        context.startActivity(
            Intent(context, ADTSignInWebViewActivity::class.java).apply {
                putExtra("service_url", serviceUrl)
                putExtra("type", type)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }

    fun startWebViewActivity(context: Context, type: String, url: String?) {
        context.startActivity(
            Intent(context, ADTWebActivity::class.java).apply {
                putExtra("type", type)
                putExtra("url", url)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }


    /**
     * Returns an empty string when the package is not found or versionName is null.
     */
    val appVer: String get() {
        return try {
            context.packageManager.getPackageInfo(context.applicationInfo.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            AASLogger.d("Can't find pacakge name")
            ""
        }
    }

    fun isAutoLogin(): Boolean {
        return prefs.enableAutoLogin ?: false
    }

    fun isIntegrated(): Boolean {
        // Only the exact string "Y" counts as true; null or any other value yields false.
        return (prefs.integrated ?: "") == "Y"
    }

    fun isStoreId(): Boolean {
        return prefs.enableStoreID
    }

    /**
     * Switches both this SDK's logger and TidAuthLib's logging together.
     */
    fun setEnableLog(value: Boolean) {
        AASLogger.enabled = value
        tAuthLib.setEnableLog(value)
    }

    /**
     * Reads ANDROID_ID through the context stored by init, not through a caller's context.
     */
    internal fun getSSAID(): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).also {
            AASLogger.d("getDeviceUUID for SSAID: $it")
        }
    }

    /**
     * getSSAID runs in a coroutine on Dispatchers.Default, so the callback is invoked on a
     * background thread, and a caller that updates UI must switch threads.
     */
    fun getDeviceUUID(context: Context, callback: (String?) -> Unit) {

        try {
            CoroutineScope(Dispatchers.Default).launch {
                callback(getSSAID())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            callback(null)
        } catch (e: Exception) {
            e.printStackTrace()
            callback(null)
        }
    }

    /**
     * Falls back to "UNKNOWN" when Strings.getDeviceName returns null.
     */
    val deviceName: String get() = Strings.getDeviceName() ?: "UNKNOWN"

}
