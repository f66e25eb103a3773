/*
 * Shows the signed-in user's account page inside a WebView and lets that page end the session or
 * close the screen. onCreate sets the toolbar title, configures the WebView, then POSTs the SDK's
 * URL-encoded access token to the user-info URL. Page script calls back through the WebInterface
 * bridge, which runs on the UI thread and acts only while the WebView is on one of the login
 * server's own pages. The nested chrome client turns script alerts and confirms into native
 * dialogs and closes the activity when the page closes its window. onDestroy removes the bridge
 * and tears the WebView down.
 */
package com.jalverex.adtauthsdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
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

class SKSUserInfoActivity : Activity() {
    private var toolbar: Toolbar? = null
    private var tvToolbarTitle: TextView? = null
    /**
     * Views stay null until onCreate binds them from the layout, so initWebview must run only
     * after that.
     */
    private var webview: WebView? = null
    private fun initWebview() {
        val webSettings: WebSettings?
        webview?.setWebChromeClient(MyWebChromeClient(this))
        webview?.setWebViewClient(ADTWebActivity.MyWebViewClient(this))
        webSettings = webview?.getSettings()
        webSettings?.setUseWideViewPort(true)
        webSettings?.setLoadWithOverviewMode(true)
        webSettings?.setBuiltInZoomControls(true)
        webSettings?.setSupportZoom(true)
        webSettings?.setSupportMultipleWindows(true) // new window 사용허용
        // JavaScript must be on for the MobileSDK bridge to be callable, and insecure subresources
        // are refused on HTTPS pages.
        webSettings?.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        webSettings?.setJavaScriptEnabled(true)
        webSettings?.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings?.setSupportMultipleWindows(true)
        webSettings?.setAllowContentAccess(true)
        webSettings?.setDomStorageEnabled(true) // 로컬 스토리지 사용
        webview?.setBackgroundColor(Color.TRANSPARENT) // transparent background
        // interface 설정
        webview?.addJavascriptInterface(WebInterface(this), "MobileSDK")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sksuser_info)


        toolbar = findViewById<Toolbar>(R.id.toolbar)
        tvToolbarTitle = findViewById<TextView>(R.id.tv_toolbar_title)
        webview = findViewById<WebView>(R.id.webview)


        toolbar?.setNavigationIcon(R.drawable.ic_baseline_close_24_white)
        toolbar?.setNavigationOnClickListener { v: View? -> onBackPressed() }
        // The SDK's configured header title is used when it is set; otherwise the title falls back
        // to the host app's label resource.
        val title: String = com.jalverex.adtauthsdk.ADTAuthSdk.getInstance().loginHeaderConfig.title
            ?: getString(getApplicationContext().getApplicationInfo().labelRes)
        tvToolbarTitle!!.text = title
        initWebview()
        // The token is URL-encoded so characters such as '+' or '=' survive the form body, giving
        // for example token=abc%2B1&device_type=2.
        val postData =
            "token=" + URLEncoder.encode(
                com.jalverex.adtauthsdk.ADTAuthSdk.getInstance().tokenInfo.accessToken,
                "UTF-8"
            ) + "&device_type=2"
        webview!!.postUrl(AASServiceInfo.URL_USER_INFO, postData.toByteArray())
    }

    /**
     * The bridge is removed and a blank page is loaded first, so no page script can reach the SDK
     * while the view is being cleared. destroy() comes last because the WebView must not be used
     * afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        webview?.removeJavascriptInterface("MobileSDK")
        webview?.loadUrl("about:blank")
        webview?.clearHistory()
        webview?.destroyDrawingCache()
        webview?.setWebChromeClient(null)
        webview?.removeAllViews()
        webview?.clearCache(true)
        webview?.freeMemory()
        webview?.removeAllViewsInLayout()
        webview?.visibility = View.GONE
        webview?.destroy()
    }

    inner class WebInterface(c: Context) {
        val mContext: Context = c

        @JavascriptInterface
        fun finish(isSuccess: Boolean, type: String) {
            AASLogger.d("webview finish with $isSuccess $type")
            if (isSuccess) {
                // Posting moves the work onto the UI thread, where webview.url may be read and the
                // activity may be finished. The current URL must pass isOwnPage, so a foreign page
                // that reaches this bridge has no effect.
                webview!!.post(Runnable {
                    if (!AASServiceInfo.isOwnPage(webview?.url)) return@Runnable // 로그인 서버의 페이지만
                    // LOGOUT and DELETE both run logout(false) and leave this screen open. Any
                    // other type closes the activity and reports success to logoutCallback only
                    // when isLogoutReady is set.
                    if (type == "LOGOUT") {
                        ADTAuthSdk.getInstance().logout(false)
                        AASLogger.d("webview called logout")
                    } else if (type == "DELETE") {
                        ADTAuthSdk.getInstance().logout(false)
                        AASLogger.d("webview called delete")
                    } else {
                        (mContext as SKSUserInfoActivity).finish()
                        if (ADTAuthSdk.getInstance().isLogoutReady) ADTAuthSdk.getInstance().logoutCallback?.onSuccess()
                    }
                })
            }
        }
    }

    class MyWebViewClient(applicationContext: Context?) :
        WebViewClient() {
        private var mApplicationContext: Context? = null
        /**
         * Flushing writes session cookies set by the page to persistent storage, so they survive
         * if the process ends.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            CookieManager.getInstance().flush()
            AASLogger.d("onPageFinished: $url")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // Errors from the request-based callback are passed to the private helper below, which
            // decides whether to show a toast.
            onReceivedError(error.errorCode, error.description.toString())
        }

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            // Enter keys that the page did not consume hide the soft keyboard for this WebView's
            // window. Other keys return without calling super.
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val inputManager =
                    mApplicationContext
                        ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view!!.windowToken, 0)
                return
            }
        }

        // Every link is handled by the app: intent:// links open the target app or its store page,
        // all others are loaded in this WebView.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.getUrl().toString()
            AASLogger.d("shouldOverrideUrlLoading: $url")
            if (url.startsWith("intent://")) { // 구글플레이 마켓 이동후 설치
                try {
                    var intent: Intent?
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Clearing component and selector and adding BROWSABLE stops the web link from
                    // naming a specific, possibly non-exported, activity, so only browsable
                    // handlers match.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val existPackage =
                        mApplicationContext?.getPackageManager()?.getLaunchIntentForPackage(
                            intent.getPackage()!!
                        )
                    if (existPackage != null) {
                        mApplicationContext?.startActivity(intent)
                    } else {
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                        marketIntent.data = Uri.parse("market://details?id=" + intent.getPackage())
                        mApplicationContext?.startActivity(marketIntent)
                    }
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }
            // The WebView loads the URL itself and true is returned, so the default navigation
            // does not also run.
            view.loadUrl(url)
            return true
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView?, errorCode: Int, description: String,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        private fun onReceivedError(errorCode: Int, description: String) {
            // Only the listed network, SSL, file and auth codes show a short toast with the code.
            // Any other code is ignored.
            when (errorCode) {
                WebViewClient.ERROR_UNSAFE_RESOURCE,
                WebViewClient.ERROR_TOO_MANY_REQUESTS,
                WebViewClient.ERROR_FILE_NOT_FOUND,
                WebViewClient.ERROR_FILE,
                WebViewClient.ERROR_BAD_URL,
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
                WebViewClient.ERROR_UNSUPPORTED_SCHEME,
                WebViewClient.ERROR_REDIRECT_LOOP,
                WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_PROXY_AUTHENTICATION,
                WebViewClient.ERROR_AUTHENTICATION,
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME,
                WebViewClient.ERROR_HOST_LOOKUP -> {
                    Toast.makeText(
                        mApplicationContext,
                        MyWebViewClient::class.java.name + ": WebViewClient,onReceivedError(" + errorCode + ") 에러 발생 ",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {}
            }
        }

        init {
            mApplicationContext = applicationContext
        }
    }

    open class MyWebChromeClient  // Constructor
        (context: Context) : WebChromeClient() {
        private var applicationContext: Context? = context

        // The closed child window is hidden and destroyed before the activity backs out, so it is
        // not left attached after the page calls window.close().
        override fun onCloseWindow(window: WebView) {
            window.setVisibility(View.GONE)
            window.destroy()
            (applicationContext as SKSUserInfoActivity).onBackPressed()
            super.onCloseWindow(window)
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // The default implementation returns false, so no new window is created even though
            // multiple windows are enabled.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            // This exact message is logged instead of being shown, so the user never sees it.
            if (message == "Fail send to SDK message") {
                AASLogger.d("onJsAlert: [$message]")
            } else {
                val dialogBuilder = AlertDialog.Builder(
                    view.context
                )
                // The dialog cannot be dismissed, so the script's alert stays pending until OK
                // runs result.confirm(). Returning true stops the WebView from showing its own
                // dialog.
                dialogBuilder.setTitle("")
                    .setMessage(message)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialogInterface: DialogInterface?, i: Int -> result.confirm() }
                    .setCancelable(false)
                    .create().show()
            }
            return true
        }

        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            val dialogBuilder = AlertDialog.Builder(
                view.context
            )
            // OK, Cancel and the back key each settle the result, so the page's confirm() returns
            // true only for OK.
            dialogBuilder
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialogInterface: DialogInterface?, i: Int -> result.confirm() }
                .setNegativeButton(
                    android.R.string.cancel
                ) { dialogInterface: DialogInterface?, i: Int -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .create().show()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

    }
}
