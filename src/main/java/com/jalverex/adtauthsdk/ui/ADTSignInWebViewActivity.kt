/*
 * Hosts the SDK's sign-in and sign-up pages in a WebView and bridges them to the native SDK.
 * onCreate reads the service_url and type extras. initWebView then installs the chrome and view
 * clients and applies webviewSetting, which registers WebInterface as MobileSDK, before loading
 * either AASApiHelper.loginUrl or serviceUrl. Pages send JSON messages to MobileSDK.getData, and
 * each accepted message is posted to the WebView's thread. There it either answers through the
 * page's setSdkData function, stores tokens and preferences via ADTAuthSdk.instance, or reports to
 * resultCallback and finishes. T login results arrive in TResult, fill the ci, snsId, tidToken and
 * channelSub fields, and are pushed back to the page as a GET_TID reply.
 */
package com.jalverex.adtauthsdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import android.widget.Toolbar

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.BuildConfig
import com.jalverex.adtauthsdk.R
import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse
import com.jalverex.adtauthsdk.util.AASError
import com.jalverex.adtauthsdk.util.AASLogger
import com.jalverex.adtauthsdk.util.Strings
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.view.AuthLoginResult

import org.json.JSONException
import org.json.JSONObject

class ADTSignInWebViewActivity : Activity() {

    // view: the web view this interface is added to; only the sign-in servers' pages in it are served.
    inner class WebInterface(var context: Context, private val view: WebView) {
        /**
         * Page script calls this on a WebView background thread, not the UI thread, so every
         * action below is posted to wvResult. Input must be a JSON object with non-null
         * isSucceeded and message. Blank input, missing keys or isSucceeded false are ignored, and
         * malformed JSON is logged and dropped. Example: {"isSucceeded":true,"message":"CLOSE"}
         * reports WEB_CLOSE and finishes the activity.
         */
        @JavascriptInterface
        fun getData(json: String?) {
            AASLogger.d("WebInterface getData with $json")
            try {
                if (json.isNullOrBlank()) {
                    return
                }
                val jsonObj = JSONObject(json)
                // isNull is true both for an absent key and for a JSON null, so either case ends
                // the call.
                if (jsonObj.isNull("isSucceeded") || jsonObj.isNull("message")) return

                val isSuccess = jsonObj.getBoolean("isSucceeded")
                val message = jsonObj.getString("message") ?: ""
                var retJson = JSONObject()

                if (isSuccess) {
                    // The check runs inside the posted block because WebView methods such as url
                    // are meant to be called on the UI thread. If view's current page does not
                    // pass AASServiceInfo.isOwnPage against serviceUrl, the message is dropped.
                    wvResult!!.post {
                        if (!AASServiceInfo.isOwnPage(view.url, serviceUrl)) return@post
                        // GET_TID is answered later rather than here: it starts a T login, and
                        // TResult.onResponse sends the reply. A stored T token leads to
                        // accessTokenInfo; otherwise the interactive login starts.
                        if (message == "GET_TID") {
                            AASLogger.d("TID getClientId = ${tAuthLib.getClientId()}")
                            AASLogger.d("TID hasToken = ${tAuthLib.hasToken()}")
                            if (checkForTToken()) {
                                autoLoginForT()
                            } else {
                                loginForT()
                            }
                        } else if (message == "GETID" || message == "GET_TOKEN" || message == "GET_SIGNUP_URL" || message == "GET_URL") {
                            // These four messages are answered at once from getJsonData, with the
                            // reply JSON inlined as the literal argument of the page's setSdkData.
                            retJson = getJsonData(message)
                            wvResult!!.evaluateJavascript("setSdkData($retJson)") {}
                        } else if (message == "GET_DEVICE") {
                            AASLogger.d("getJsonData = $message")
                            retJson = JSONObject()
                            val data = JSONObject()
                            // The UUID arrives through a callback, so the reply is built there and
                            // posted to the UI thread again before it is evaluated.
                            ADTAuthSdk.instance.getDeviceUUID (this@ADTSignInWebViewActivity) { uuid ->
                                data.put("app_os", Strings.getAndroidVersion())
                                data.put("model", ADTAuthSdk.instance.deviceName)
                                data.put("app_ver", ADTAuthSdk.instance.appVer)
                                data.put("app_type", "APP")
                                data.put("device_uuid", uuid)
                                retJson.put("message", message)
                                retJson.put("data", data)
                                AASLogger.d("retJson = $retJson")
                                wvResult!!.post {
                                    wvResult!!.evaluateJavascript("setSdkData($retJson)") {}
                                }
                            }
                        } else if (message == "SWITCH_LOGIN") {
                            // The failure is reported before finish. userCanceled stays false, so
                            // onDestroy sends no extra CANCEL.
                            ADTAuthSdk.instance.resultCallback?.onFailure (
                                AASError(AASError.SWITCH_LOGIN)
                            )
                            this@ADTSignInWebViewActivity.finish()
                        } else if (message == "EXPIRED_TOKEN") {
                            ADTAuthSdk.instance.resultCallback?.onFailure (
                                AASError(AASError.TOKEN_EXPIRED)
                            )
                            this@ADTSignInWebViewActivity.finish()
                        } else if (message == "DELETE_TOKEN") {
                            // DELETE_TOKEN only logs out and keeps the page open; no callback is
                            // sent.
                            ADTAuthSdk.instance.logout(false)
                        } else if (message == "COMPLETE_JOIN") {
                            // COMPLETE_JOIN reports TRANS and closes only when logout returns
                            // true. Otherwise the page stays up and nothing is reported.
                            if (ADTAuthSdk.instance.logout(false)) {
                                ADTAuthSdk.instance.resultCallback?.onFailure(AASError(AASError.TRANS))
                                this@ADTSignInWebViewActivity.finish()
                            }
                        } else if (message == "LOGIN") {
                            // Missing or non-object data is treated as empty, so each field falls
                            // back to an empty string instead of throwing.
                            val data = jsonObj.optJSONObject("data") ?: JSONObject()
                            val accessToken = if (data.has("access_token") && !data.isNull("access_token"))
                                data.getString("access_token") else ""
                            val refreshToken = if (data.has("refresh_token") && !data.isNull("refresh_token"))
                                data.getString("refresh_token") else ""
                            val id = if (data.has("id") && !data.isNull("id"))
                                data.getString("id") else ""
                            // The token and id are saved before resultCallback.onResponse, so the
                            // caller finds them stored; the last two response fields are left
                            // null.
                            val tokenInfo = ServiceTokenResponse(accessToken, refreshToken, id, null, null)
                            ADTAuthSdk.instance.saveToken(tokenInfo)
                            ADTAuthSdk.instance.saveLoginInfo(id, null)

                            // A preference changes only when its flag is present and non-empty.
                            // "Y" turns it on, and any other value, such as "N", turns it off.
                            if (data.has("autologinYn") && !data.isNull("autologinYn")) {
                                val autologinYn = data.getString("autologinYn") ?: ""
                                if (autologinYn != "") {
                                    ADTAuthSdk.instance.saveAutoLogin(autologinYn == "Y","")
                                }
                            }
                            if (data.has("saveIdYn") && !data.isNull("saveIdYn")) {
                                val saveIdYn = data.getString("saveIdYn") ?: ""
                                if (saveIdYn != "") {
                                    ADTAuthSdk.instance.saveStoreID(saveIdYn == "Y")
                                }
                            }

                            ADTAuthSdk.instance.resultCallback?.onResponse(tokenInfo)

                            this@ADTSignInWebViewActivity.finish()
                        } else if (message == "CLOSE") {
                            ADTAuthSdk.instance.resultCallback?.onFailure(AASError(AASError.WEB_CLOSE))
                            this@ADTSignInWebViewActivity.finish()
                        } else if (message == "SAVE_ID") {
                            // The id is saved even when empty, but the store-id flag changes only
                            // when saveIdYn is given; the activity stays open.
                            val data = jsonObj.optJSONObject("data") ?: JSONObject()
                            val saveIdYn = if (data.has("saveIdYn") && !data.isNull("saveIdYn"))
                                data.getString("saveIdYn") else ""
                            val id = if (data.has("id") && !data.isNull("id"))
                                data.getString("id") else ""
                            ADTAuthSdk.instance.saveLoginInfo(id, null)
                            if (saveIdYn != "") {
                                ADTAuthSdk.instance.saveStoreID(saveIdYn == "Y")
                            }

                        }
                    }
                }
            } catch (exception: JSONException) {
                AASLogger.e("JSONException \n${exception.message}")
            }
        }

        /**
         * Also called from page script off the UI thread. Only a successful SIGNUP call does
         * anything: it passes the redirect_uri query value of the main page's URL, null when
         * absent, to signUpCallback. Unlike getData it never closes the activity.
         */
        @JavascriptInterface
        fun finish(isSuccess: Boolean, type: String) {
            AASLogger.d("webview finish with $isSuccess $type")
            if (isSuccess) {
                wvResult!!.post {
                    if (!AASServiceInfo.isOwnPage(view.url, serviceUrl)) return@post
                    if (type == "SIGNUP") {
                        val returnUrl = Uri.parse(wvResult?.url).getQueryParameter("redirect_uri")
                        ADTAuthSdk.instance.signUpCallback?.onResponse(returnUrl)

                        AASLogger.d("finish in signup")
                    }
                }
            }
        }
    }

    /**
     * Used for the main WebView and, through an anonymous subclass, for pop-up WebViews. The
     * context is used to start external activities and to reach the input method service.
     */
    open class MyWebViewClient(applicationContext: Context) : WebViewClient() {
        private var mApplicationContext: Context? = applicationContext

        /**
         * Returns true in every branch, so the WebView never loads a navigation on its own.
         * market:, intent: and tel: links go to other apps, and everything else is loaded
         * explicitly in the same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request : WebResourceRequest?) : Boolean {
            val url = request?.url.toString()
            AASLogger.d("shouldOverrideUrlLoading webview url: $url")

            // Hand external schemes to other apps; everything else loads in this WebView
            when {
                url.startsWith("market://") -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mApplicationContext?.startActivity(intent)
                    return true
                }
                // Intent links are narrowed before launch: BROWSABLE is added and the explicit
                // component and selector are cleared, so only an activity matching action, data
                // and categories can open it. If none resolves or parsing throws, the link is
                // consumed and nothing opens.
                url.startsWith("intent://") -> {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(mApplicationContext?.packageManager!!) != null) {
                            mApplicationContext?.startActivity(intent)
                        }
                        return true
                    } catch (e : Exception) {
                        e.printStackTrace()
                        return true
                    }
                }
                url.startsWith("tel:") -> {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    mApplicationContext?.startActivity(intent)
                    return true
                }
                else -> {
                    view.loadUrl(url)
                    return true
                }
            }
        }

        /**
         * Cookies are flushed after every page so cookies set by the pages are persisted. When the
         * page at that fixed close URL finishes, history and cache are wiped and the login page is
         * loaded again, so Back cannot return into that flow.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            CookieManager.getInstance().flush()
            AASLogger.d("onPageFinished webview url: $url")

            if (url == "https://nice.checkplus.co.kr/Common/close.cb") {
                view.clearHistory()
                view.clearCache(true)
                view.loadUrl(AASApiHelper.loginUrl)
            } else {
                if (url.indexOf("nice.checkplus.co.kr") != -1) {
                }
            }
        }

        /**
         * Newer error callback; after logging, it delegates to the private overload below, which
         * decides whether to show a toast.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            AASLogger.d(this.javaClass.name + " WebViewClient,onReceivedError")
            AASLogger.d(this.javaClass.name + " view: " + view + ", request: " + request + ", error: " + error)
            onReceivedError(error.errorCode, error.description.toString())
        }

        /**
         * Older error callback; it only logs and never shows a toast.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            AASLogger.d(this.javaClass.name + " WebViewClient,onReceivedError")
            AASLogger.d("" + this.javaClass.name + " view: " + view + ", errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        /**
         * An Enter key the page did not consume hides the soft keyboard for the view's window.
         */
        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = mApplicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }

        /**
         * Only the listed ERROR_* codes, inherited from WebViewClient, raise a short toast with
         * the class name and code. Any other code is only logged.
         */
        private fun onReceivedError(errorCode: Int, description: String) {
            AASLogger.d(this.javaClass.name + " WebViewClient,onReceivedError")
            AASLogger.d("" + this.javaClass.name + " errorCode: " + errorCode + ", description: " + description)
            when (errorCode) {
                ERROR_UNSAFE_RESOURCE, ERROR_TOO_MANY_REQUESTS, ERROR_FILE_NOT_FOUND, ERROR_FILE, ERROR_BAD_URL, ERROR_FAILED_SSL_HANDSHAKE, ERROR_UNSUPPORTED_SCHEME, ERROR_REDIRECT_LOOP, ERROR_TIMEOUT, ERROR_IO, ERROR_CONNECT, ERROR_PROXY_AUTHENTICATION, ERROR_AUTHENTICATION, ERROR_UNSUPPORTED_AUTH_SCHEME, ERROR_HOST_LOOKUP -> {
                    Toast.makeText(mApplicationContext, "" + this.javaClass.name + ": WebViewClient,onReceivedError(" + errorCode + ") 에러 발생 ", Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        }


    }
    /**
     * Replaces JavaScript dialogs with native AlertDialogs and turns window.open requests into
     * full-screen dialogs. The context given here must be an ADTSignInWebViewActivity, because
     * onCreateWindow casts it to that type.
     */
    open class MyWebChromeClient(applicationContext: Context) : WebChromeClient() {

        private var mApplicationContext: Context? = applicationContext

        /**
         * An alert with that exact text is only logged and gets no dialog. Every other alert shows
         * a modal dialog that can be closed only with OK, which confirms it. Returning true tells
         * the WebView the alert was handled here.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            if (message == "Fail send to SDK message") {
                AASLogger.d("onJsAlert: [$message]")
            } else {
                AASLogger.d("onJsAlert: [$message]")
                AlertDialog.Builder(view.context)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()
            }
            return true
        }

        /**
         * OK confirms. Cancel, or dismissing the dialog, cancels, so the page's confirm() returns
         * false when the user backs out.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setNegativeButton(android.R.string.cancel
                ) { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .create()
                .show()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        /**
         * Builds the pop-up inside a Dialog that reuses the activity layout and stretches its
         * window to match the parent. The new WebView is handed over through WebViewTransport, and
         * setWebView must come before sendToTarget so the page's new window is attached to it. The
         * toolbar acts as a close button and becomes visible only after a page whose URL contains
         * that host finishes.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {

            AASLogger.d("onCreateWindow: $isDialog $isUserGesture ${resultMsg.data}")
            val dlg = Dialog(
                view.context,
                R.style.Theme_ADTAuthSDK
            )

            dlg.setContentView(R.layout.activity_adt_sign_in_webview)
            val newWebView = dlg.findViewById<WebView>(R.id.wv_result)
            val tbTopBar = dlg.findViewById<Toolbar>(R.id.toolbar)
            newWebView!!.settings

            tbTopBar!!.setOnClickListener(View.OnClickListener {
                dlg.dismiss()
            })
            val params = WindowManager.LayoutParams()
            params.copyFrom(dlg.window!!.attributes)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            dlg.window!!.attributes = params

            dlg.show()

            // Back in the pop-up steps through its own history. It dismisses the dialog when there
            // is no URL, no history left, or the page is on that host.
            dlg.setOnKeyListener { dialog, keyCode, event ->
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    // 뒤로 키의 down/up 중 up 에서만 한 번 처리한다.
                    if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener true
                    val url = newWebView.url
                    if (url.isNullOrEmpty()) {
                        dialog.dismiss()
                    } else {
                        if (url.indexOf("nice.checkplus.co.kr") != -1) {
                            dialog.dismiss()
                        } else {
                            if (!newWebView.canGoBack()) {
                                dialog.dismiss()
                            } else {
                                newWebView.goBack()
                            }
                        }
                    }
                    return@setOnKeyListener true
                } else {
                    return@setOnKeyListener false
                }
            }

            // This override replaces MyWebViewClient.onPageFinished entirely, so pop-ups get no
            // cookie flush and no close-page reload. URL routing and error handling are still
            // inherited.
            newWebView.webViewClient = object: MyWebViewClient(view.context) {
                override fun onPageFinished(view: WebView, url: String) {
                    if (url.indexOf("nice.checkplus.co.kr") != -1) {
                        tbTopBar.visibility = View.VISIBLE
                    }
                }
            }
            // A pop-up closing itself with window.close dismisses the dialog instead of running
            // the base onCloseWindow, which would hide and destroy the view.
            newWebView.webChromeClient = object :MyWebChromeClient(view.context) {
                override fun onCloseWindow(window: WebView) {
                    AASLogger.d("newWebView onCloseWindow: $window")
                    dlg.dismiss()
                }
            }

            // webviewSetting gives the pop-up the same settings and its own MobileSDK bridge bound
            // to the new view, so getData's origin check uses the pop-up's URL. Replies are still
            // evaluated in the main WebView, wvResult.
            val activity = (mApplicationContext as ADTSignInWebViewActivity)
            activity.webviewSetting(newWebView)
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.setWebView(newWebView)
            resultMsg.sendToTarget()
            return true
        }

        /**
         * For the main WebView, window.close hides and destroys the view but leaves the activity
         * open.
         */
        override fun onCloseWindow(window: WebView) {
            AASLogger.d("onCloseWindow: $window")
            window.visibility = View.GONE
            window.destroy()
            super.onCloseWindow(window)
        }
    }

    /**
     * Set in onCreate and assumed non-null afterwards through !!. Page callbacks are posted to
     * this view, and replies are evaluated in it.
     */
    private var wvResult: WebView? = null
    private var flLoading: FrameLayout? = null

    /**
     * initType "LOGIN" loads AASApiHelper.loginUrl and any other value loads serviceUrl.
     * serviceUrl is also the reference for every origin check.
     */
    private lateinit var initType: String
    private lateinit var serviceUrl: String
    private var resultCode: Int? = null
    /**
     * Set only by onBackPressed when no history is left; onDestroy then reports CANCEL.
     */
    private var userCanceled = false

    companion object {
        private var isClearHistory: Boolean = false
        private var nextUrl: String? = null

        private const val TAB_SIMPLE = "SIMPLE"
        private const val TAB_AUTH = "AUTH"
    }

    /**
     * Filled by TResult.onResponse and read by getJsonData for the GET_TID reply. A field still
     * null at that point is left out of the data object, because org.json's put removes the key
     * for a null value.
     */
    private var ci: String? = null
    private var snsType: Int? = null
    private var snsId: String? = null
    private var tidToken: String? = null    // TID Token 데이터
    private var channelSub: String? = null


    // T 로그인
    internal val tAuthLib: TidAuthLib by lazy {
        TidAuthLib.getInstance().apply {
            setEnableLog(true)
        }
    }
    private var currentTab: String = TAB_AUTH


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adt_sign_in_webview)

        wvResult = findViewById(R.id.wv_result)
        flLoading = findViewById(R.id.fl_loading)

        // Both extras are required: a missing one makes !! throw before the WebView is set up.
        serviceUrl = intent.getStringExtra("service_url")!!
        initType = intent.getStringExtra("type")!!

        initWebView()
    }

    /**
     * A SQLiteException from hasToken counts as no token, which sends GET_TID to the interactive
     * login instead.
     */
    internal fun checkForTToken(): Boolean {
        val result: Boolean
        try {
            result = tAuthLib.hasToken()
        } catch (e: SQLiteException) {
            e.printStackTrace()
            return false
        }
        return result
    }

    /**
     * Both start paths report through a new TResult. If the stored token turns out invalid,
     * TResult.onFailure falls back to loginForT.
     */
    internal fun autoLoginForT() {
        AASLogger.d("AUTO_LOGIN_T")
        tAuthLib.accessTokenInfo(TResult())
    }

    internal fun loginForT() {
        AASLogger.d("LOGIN_T")
        tAuthLib.login(authLoginResult = TResult())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Only a back-out sets userCanceled. Activity finishes triggered by page messages have already
     * called resultCallback, so they are not reported twice.
     */
    override fun onDestroy() {
        // activity 삭제 Callback
        if (userCanceled) {
            ADTAuthSdk.instance.resultCallback?.onFailure(
                AASError(AASError.CANCEL, "유저가 취소")
            )
        }

        super.onDestroy()
    }

    /**
     * Back walks the main WebView's history first; only at the start of history is it treated as a
     * user cancel.
     */
    override fun onBackPressed() {
        if (wvResult!!.canGoBack()) {
            wvResult!!.goBack()
        } else {
            userCanceled = true
            finish()
        }
    }

    /**
     * Used by the main WebView and every pop-up. Multiple-window support together with automatic
     * window opening routes window.open to onCreateWindow, and LOAD_NO_CACHE makes each load skip
     * the cache. The interface object is bound to webView, so its messages are checked against
     * that view's URL.
     */
    fun webviewSetting(webView: WebView) {
        // WebView Settings
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.domStorageEnabled = true
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // WebView JavaScript Interface 연결
        webView.addJavascriptInterface(WebInterface(this, webView), "MobileSDK")

        AASLogger.d("webView isHardwareAccelerated = ${webView.isHardwareAccelerated}")
    }

    /**
     * The clients are set before the first load so the first page already passes through them.
     * Page debugging is enabled only in debug builds.
     */
    private fun initWebView() {
        // WebViewClient
        wvResult!!.webChromeClient = MyWebChromeClient(this)
        wvResult!!.webViewClient = MyWebViewClient(this)

        webviewSetting(wvResult!!)

        // webview load
        if (initType == "LOGIN") {
            wvResult!!.loadUrl(AASApiHelper.loginUrl)
        } else {
            wvResult!!.loadUrl(serviceUrl)
        }

        // debug 활성화 코드
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        }
    }

    /**
     * Builds the {message, data} reply for the page's setSdkData. The stored id and refresh token
     * are included only when the matching preference is on; otherwise the value is an empty
     * string. Example: GETID with store-id off gives {"message":"GETID","data":{"id":""}}. An
     * unmatched message gets an empty data object.
     */
    fun getJsonData(message: String): JSONObject {
        val retJson = JSONObject()
        val data = JSONObject()

        AASLogger.d("getJsonData = $message")

        when(message) {
            "GETID" -> {
                if (ADTAuthSdk.instance.isStoreId()) {
                    data.put("id", ADTAuthSdk.instance.loginInfo.id)
                } else {
                    data.put("id", "")
                }
            }
            "GET_TOKEN" -> {
                if (ADTAuthSdk.instance.isAutoLogin()) {
                    data.put("token", ADTAuthSdk.instance.tokenInfo.refreshToken)
                } else {
                    data.put("token", "")
                }
            }
            "GET_SIGNUP_URL" -> {
                data.put("url", AASServiceInfo.URL_SIGN_UP)
            }
            "GET_TID" -> {
                // These are the values cached by TResult; any still null are left out of data.
                data.put("ci", ci)
                data.put("sns_id", snsId)
                data.put("token", tidToken)
                data.put("channel_sub", channelSub)
            }
            "GET_URL" -> {
                data.put("url", "")
            }
        }

        retJson.put("message", message)
        retJson.put("data", data)
        AASLogger.d("retJson = $retJson")
        return retJson
    }

    /**
     * Shows the loading overlay while AASApiHelper.getFlowToken runs and hides it in the callback.
     * A blank response, or one starting with '<', is reported as AUTH_FAILED and finishes the
     * activity. A response wrapped in braces is parsed and reported with its error field, and the
     * activity stays open. Any other text is stored as AASApiHelper.flowToken.
     */
    private fun refreshFlowToken() {
        flLoading!!.visibility = View.VISIBLE

        AASApiHelper.getFlowToken(AASServiceInfo.URL_SIGN_IN) {
            flLoading!!.visibility = View.GONE

            when {
                it.isBlank() || it.startsWith('<') -> {
                    ADTAuthSdk.instance.resultCallback?.let {callback ->
                        callback.onFailure(
                            AASError(AASError.AUTH_FAILED)
                        )
                    }
                    finish()
                }
                it.startsWith("{") && it.endsWith("}") -> {
                    ADTAuthSdk.instance.resultCallback?.let { callback ->
                        callback.onFailure(
                            AASError(AASError.AUTH_FAILED, JSONObject(it).getString("error"))
                        )
                    }
                }
                else -> AASApiHelper.flowToken = it
            }
        }
    }

    /**
     * Callback shared by both T login paths. On success it caches the user's ci, sub and
     * channel_sub values and the access token, then sends the GET_TID reply to the main page.
     */
    inner class TResult : AuthLoginResult {

        override fun onResponse(token: TokenInfo?) {
            if (AASLogger.enabled) {
                // Token values are logged as **** when present and as null when absent; only
                // expiresIn and userInfo are logged as they are.
                AASLogger.d("accessToken:${token?.accessToken?.let { "****" }}")
                AASLogger.d("refreshToken:${token?.refreshToken?.let { "****" }}")
                AASLogger.d("expiresIn:${token?.expiresIn}")
                AASLogger.d("idToken:${token?.idToken?.let { "****" }}")
                AASLogger.d("userInfo:${token?.userInfo}")
            }

            // 토큰에 따른 후속 처리
            token?.let {
                // Any?.toString() turns a missing value into the text "null", and getJsonData then
                // sends that text as a string.
                ci = it.userInfo?.get("ci").toString()
                snsType = 1
                snsId = it.userInfo?.get("sub").toString()
                channelSub = it.userInfo?.get("channel_sub").toString()
                tidToken = it.accessToken
                wvResult!!.evaluateJavascript("setSdkData(${getJsonData("GET_TID")})") {}
            }
        }

        /**
         * An invalid token restarts the interactive login with a fresh TResult. Other errors are
         * only logged, and the page gets no reply.
         */
        override fun onFailure(err: ErrorResponse) {
            if (err.isInvalidToken) {
                AASLogger.d("expired T refresh token")
                loginForT()
            } else {
                AASLogger.e("T Error Code:${err.errorCode} | Error Message:${err.errorMessage}")
            }
        }
    }
}
