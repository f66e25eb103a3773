/*
 * Shows a server page in a WebView and closes or logs out when that page reports back. onCreate
 * binds the views, configures the WebView through initWebview, and then POSTs the access token as
 * a form body to AASServiceInfo.URL_TRANSFER_ID. The page calls back through the "MobileSDK"
 * bridge with finish(isSuccess, type), and that call is handled on the UI thread only while the
 * WebView shows a page that AASServiceInfo.isOwnPage accepts. The chrome client shows native alert
 * and confirm dialogs, and it closes the activity when the page closes its window. onDestroy tears
 * the WebView down.
 */
package com.jalverex.adtauthsdk.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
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
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.R
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.util.AASLogger

import java.net.URLEncoder

class SKSTransferIdActivity : Activity() {
    /**
     * Stays null until onCreate binds it. initWebview, postUrl and WebInterface all assume it is
     * already bound.
     */
    private var webview: WebView? = null
    private var toolbar: Toolbar? = null
    private var tvToolbarTitle: TextView? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebview() {
        // The chrome client is given this activity, because onCloseWindow casts its context back
        // to SKSTransferIdActivity.
        webview?.webChromeClient = MyWebChromeClient(this)
        // The page client comes from ADTWebActivity, so navigation and error handling follow that
        // class rather than the nested one below.
        webview?.webViewClient = ADTWebActivity.MyWebViewClient(this)

        webview?.settings?.useWideViewPort = true
        webview?.settings?.loadWithOverviewMode = true

        webview?.settings?.setBuiltInZoomControls(true)
        webview?.settings?.setSupportZoom(true)
        // Multiple windows plus automatic window opening route the page's window.open and
        // window.close to onCreateWindow and onCloseWindow.
        webview?.settings?.setSupportMultipleWindows(true)
        // An HTTPS page loaded here cannot pull in plain-HTTP subresources.
        webview?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webview?.settings?.setSupportMultipleWindows(true)

        webview?.settings?.allowContentAccess = true
        webview?.settings?.domStorageEnabled = true

        webview?.setBackgroundColor(Color.TRANSPARENT)
        // The page must call MobileSDK.finish(...), and onDestroy removes the bridge by this same
        // name.
        webview?.addJavascriptInterface(WebInterface(this), "MobileSDK")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sksuser_info)

        toolbar = findViewById(R.id.toolbar)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        webview = findViewById(R.id.webview)

        toolbar?.setNavigationIcon(R.drawable.ic_baseline_close_24_white)
        toolbar?.setNavigationOnClickListener { onBackPressed() }
        // Throws if the layout lacks tv_toolbar_title. A null configured title falls back to the
        // app's label.
        tvToolbarTitle!!.text = ADTAuthSdk.getInstance().loginHeaderConfig.title ?: getString(getApplicationContext().applicationInfo.labelRes)

        // This must run after findViewById has bound webview, or every safe call inside it is
        // skipped.
        initWebview()

        // Only the token is URL-encoded, so a token such as "a+b&c" is sent as "a%2Bb%26c" and
        // cannot split the form fields.
        val postData = "token=" + URLEncoder.encode(ADTAuthSdk.getInstance().tokenInfo.accessToken, "UTF-8") + "&redirect_uri=naver.com"
        // Kotlin's toByteArray uses UTF-8, which matches the encoding of the token.
        webview!!.postUrl(AASServiceInfo.URL_TRANSFER_ID, postData.toByteArray())
    }

    override fun onDestroy() {
        super.onDestroy()
        // A removed interface stays visible until the next page load, so the about:blank load that
        // follows completes the removal.
        webview?.removeJavascriptInterface("MobileSDK")
        webview?.loadUrl("about:blank")
        webview?.clearHistory()
        webview?.destroyDrawingCache()
        webview?.webChromeClient = null
        webview?.removeAllViews()
        webview?.clearCache(true)
        webview?.freeMemory()
        webview?.removeAllViewsInLayout()
        webview?.visibility = View.GONE
        // destroy comes last, and the WebView must not be touched after it.
        webview?.destroy()
    }

    class MyWebViewClient(_applicationContext: Context?) : WebViewClient() {
        private var mApplicationContext: Context? = null
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Cookies are written to persistent storage after each page finishes, so session
            // cookies survive a process restart.
            CookieManager.getInstance().flush()

            AASLogger.d("onPageFinished: $url")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            // An Enter key that the page did not consume hides the soft keyboard.
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = mApplicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }

        /**
         * 커스텀 url 처리.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            val url: String = request?.url.toString()
            AASLogger.d("shouldOverrideUrlLoading: $url")
            if (url.startsWith("intent://")) {
                try {
                    val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    val pm = mApplicationContext?.packageManager
                    var existPackage: Intent? = null
                    if (pm != null) {
                        existPackage = pm.getLaunchIntentForPackage(intent.`package`!!)
                    }
                    if (existPackage != null) {
                        mApplicationContext?.startActivity(intent)
                    } else {
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                        marketIntent.data = Uri.parse("market://details?id=" + intent.`package`)
                        mApplicationContext?.startActivity(marketIntent)
                    }
                    return true
                } catch (e: Exception) {
                    // A missing package or a parse failure ends up here, and the URL is dropped
                    // without loading.
                    e.printStackTrace()
                    return true
                }
            }
            // Every other URL is loaded inside the same WebView, and returning true keeps
            // navigation from leaving the app.
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String?) {
            // The pre-M overload only delegates to super, so no toast is shown there.
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            val errorCode = error.errorCode
            val description = error.description.toString()
            // Unpacks the M+ error object into the private helper below.
            onReceivedError(errorCode, description)
        } // override fun onReceivedError ()

        /**
         * 웹뷰 에러발생시 호출
         *
         * @param errorCode   정수로된 에러코드
         * @param description 에러 발생시 설명문
         */
        private fun onReceivedError(errorCode: Int, description: String) {
            // Only the listed codes produce a toast. For example, a DNS failure
            // (ERROR_HOST_LOOKUP, -2) shows "...onReceivedError(-2)...", while codes such as
            // ERROR_UNKNOWN stay silent.
            when (errorCode) {
                WebViewClient.ERROR_AUTHENTICATION,
                WebViewClient.ERROR_BAD_URL,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
                WebViewClient.ERROR_FILE,
                WebViewClient.ERROR_FILE_NOT_FOUND,
                WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_PROXY_AUTHENTICATION,
                WebViewClient.ERROR_REDIRECT_LOOP,
                WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_TOO_MANY_REQUESTS,
                WebViewClient.ERROR_UNSAFE_RESOURCE,
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME,
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                    Toast.makeText(
                        mApplicationContext,
                        MyWebViewClient::class.java.name + ": WebViewClient,onReceivedError(" + errorCode + ") 에러 발생 ",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * 생성자.
         *
         * @param _applicationContext 애플리케이션 콘텍스트를 넘겨 받는다.
         */
        init {
            // Runs after the property initializer, so the field ends up holding the constructor
            // argument.
            mApplicationContext = _applicationContext
        }
    }

    open class MyWebChromeClient(_applicationContext: Context) : WebChromeClient() {
        private var applicationContext: Context? = _applicationContext
        override fun onCloseWindow(window: WebView) {
            // The closed window is hidden and destroyed before the cast, which requires this
            // client to have been built with an SKSTransferIdActivity.
            window.visibility = View.GONE
            window.destroy()
            (applicationContext as SKSTransferIdActivity).onBackPressed()
            super.onCloseWindow(window)
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Defers to the default handling, so this override adds nothing for window.open.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // AlertDialog일 경우
            if (message == "Fail send to SDK message") {
                AASLogger.d("onJsAlert: [$message]")
                return true
            } else {
                // The dialog cannot be cancelled, so the page's script resumes only once the user
                // taps OK.
                AlertDialog.Builder(view.context)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int -> result.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Confirm dialog 일 경우
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int -> result.confirm() }
                .setNegativeButton(android.R.string.cancel) { _: DialogInterface?, _: Int -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .create()
                .show()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        /**
         * 생성자.
         *
         * @param _applicationContext 애플리케이션 콘텍스트를 넘겨 받는다.
         */
        init {
            // Assigns the same value the property initializer already set.
            applicationContext = _applicationContext
        }
    }

    /**
     * Declared inner so that it can read the activity's webview.
     */
    inner class WebInterface(private val mContext: Context) {
        @JavascriptInterface
        fun finish(isSuccess: Boolean, type: String) {
            // isSuccess false is only logged.
            AASLogger.d("webview finish with $isSuccess $type")
            if (isSuccess) {

                // Bridge calls arrive off the UI thread, so the work is posted to the WebView's
                // thread.
                webview!!.post(Runnable {
                    // The call is ignored unless isOwnPage accepts the URL currently shown.
                    if (!AASServiceInfo.isOwnPage(webview?.url)) return@Runnable // 로그인 서버의 페이지만
                    // LOGOUT and DELETE both call logout(false) and differ only in their log line,
                    // and the activity stays open for both.
                    if (type == "LOGOUT") {
                        ADTAuthSdk.getInstance().logout(false)
                        AASLogger.d("webview called logout")
                    } else if (type == "DELETE") {
                        ADTAuthSdk.getInstance().logout(false)
                        AASLogger.d("webview called delete")
                    } else {
                        (mContext as SKSTransferIdActivity).finish()
                        if (ADTAuthSdk.getInstance().isLogoutReady) {
                            ADTAuthSdk.getInstance().logoutCallback?.onSuccess()
                        }
                    }


                })

            }
        }
    }
}
