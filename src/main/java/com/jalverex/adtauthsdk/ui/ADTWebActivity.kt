/*
 * Hosts an in-app web page for the auth SDK. onCreate reads the "url" and "type" extras, appends
 * device query parameters, configures the WebView and loads the page, adding a Bearer token header
 * for USERINFO and SECESSION pages. MyWebViewClient sends market, intent and tel links to other
 * apps and keeps every other link inside the view. MyWebChromeClient shows JavaScript dialogs
 * natively and places popup windows into the flMarketing overlay. Page script calls
 * MobileSDK.finish to close the screen, and back presses hide the overlay before leaving the
 * activity.
 */
package com.jalverex.adtauthsdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.R
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.util.AASLogger
import com.jalverex.adtauthsdk.util.Strings

class ADTWebActivity : Activity() {
    private var toolbar: Toolbar? = null
    private var tvToolbarTitle: TextView? = null
    /**
     * Main page view; WebInterface reads its current URL to decide whether a finish call is
     * honoured.
     */
    internal var webview: WebView? = null
    /**
     * Assigned in onCreate before initWebview runs, because initWebview builds the JavaScript
     * interface from it; reading it earlier throws.
     */
    private lateinit var mContext: Context

    /**
     * Overlay that holds the current popup WebView; its visibility decides whether a back press
     * hides the overlay or leaves the activity.
     */
    private var flMarketing: FrameLayout? = null

    /**
     * The context is used to start external activities and show toasts; the main view passes the
     * activity, while popups pass their own view's context.
     */
    class MyWebViewClient(_applicationContext: Context?) : WebViewClient() {
        private var mApplicationContext: Context? = _applicationContext
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // Forwards the code and description to the private handler, which shows a toast only
            // for the listed codes.
            onReceivedError(error.errorCode, error.description.toString())
        }

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            // hide the soft keyboard when enter is pressed
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm =
                    mApplicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Flushes cookies to persistent storage after each page load, so a session the page
            // sets is kept if the process ends.
            CookieManager.getInstance().flush()

        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        private fun onReceivedError(errorCode: Int, description: String) {
            // Every listed error code shows the same short toast containing the numeric code; any
            // other code is ignored.
            when (errorCode) {
                ERROR_AUTHENTICATION,  // 서버에서 사용자 인증 실패
                ERROR_BAD_URL,  // 잘못된 URL
                ERROR_CONNECT,  // 서버로 연결 실패
                ERROR_FAILED_SSL_HANDSHAKE,  // SSL handshake 수행 실패
                ERROR_FILE,  // 일반 파일 오류
                ERROR_FILE_NOT_FOUND,  // 파일을 찾을 수 없습니다
                ERROR_HOST_LOOKUP,  // 서버 또는 프록시 호스트 이름 조회 실패
                ERROR_IO,  // 서버에서 읽거나 서버로 쓰기 실패
                ERROR_PROXY_AUTHENTICATION,  // 프록시에서 사용자 인증 실패
                ERROR_REDIRECT_LOOP,  // 너무 많은 리디렉션
                ERROR_TIMEOUT,  // 연결 시간 초과
                ERROR_TOO_MANY_REQUESTS,  // 페이지 로드중 너무 많은 요청 발생
                ERROR_UNSUPPORTED_AUTH_SCHEME,  // 지원되지 않는 인증 체계
                ERROR_UNSUPPORTED_SCHEME,  // URI가 지원되지 않는 방식
                ERROR_UNSAFE_RESOURCE  // 안전하지 않은 리소스
                -> Toast.makeText(
                    mApplicationContext,
                    MyWebViewClient::class.java.name + ": WebViewClient,onReceivedError(" + errorCode + ") 에러 발생 ",
                    Toast.LENGTH_SHORT
                ).show()
                else -> {
                }
            }
        }

        /**
         * Every branch returns true, so WebView never navigates on its own; ordinary links are
         * loaded explicitly in the last branch.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            val url = request?.url.toString()
            AASLogger.d("shouldOverrideUrlLoading: $url")
            if (url.startsWith("market://")) { // 구글 스토어 호출
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                mApplicationContext?.startActivity(intent)
                return true
            } else if (url.startsWith("intent://")) {
                try {
                    // Clearing the component and selector and adding BROWSABLE means only
                    // activities that accept browsable links can match, matched by action and data
                    // rather than by an explicit class.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val packageManager: PackageManager? = mApplicationContext?.packageManager
                    // The link is launched only if some activity resolves it; otherwise it is
                    // consumed and nothing opens.
                    if (intent.resolveActivity(packageManager!!) != null) {
                        mApplicationContext?.startActivity(intent)
                    }
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            } else if (url.startsWith("tel:")) { // 전화
                // ACTION_DIAL opens the dialer with the number filled in; no call is placed.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                mApplicationContext?.startActivity(intent)
                return true
            } else {
                view.loadUrl(url)
                return true
            }
        }


    }

    /**
     * The context is cast to ADTWebActivity in onCloseWindow and onCreateWindow, so it must be
     * that activity; initWebview passes it and each popup reuses the same one.
     */
    open class MyWebChromeClient(_applicationContext: Context) : WebChromeClient() {
        private var applicationContext = _applicationContext
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {

            // This exact alert text is only logged, and no dialog is shown.
            if (message == "Fail send to SDK message") {
                AASLogger.d("onJsAlert: [$message]")
                return true
            }

            // The dialog cannot be cancelled, so the only way to close it is OK, which confirms
            // the result and resumes the page's alert call.
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { dialog, which -> result.confirm() }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            // Dismissing by back or by touching outside runs the cancel listener, so the page's
            // confirm() gets false, the same as pressing Cancel.
            AlertDialog.Builder(view.context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { dialog, which -> result.confirm() }
                .setNegativeButton(android.R.string.cancel
                ) { dialog, which -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .create()
                .show()
            return true
        }

        /**
         * Runs when a popup calls window.close(); the popup is hidden and destroyed, then
         * onBackPressed hides the overlay if it is showing.
         */
        override fun onCloseWindow(window: WebView) {
            window.visibility = View.GONE
            window.destroy()
            (applicationContext as ADTWebActivity).onBackPressed()
            super.onCloseWindow(window)
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // The popup gets JavaScript and multi-window settings, so its own popups come back
            // through this same method.
            val newWebView = WebView(view.context)
            val webSettings = newWebView.settings
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.setSupportMultipleWindows(true)

            // Only non-dialog popups are put in the overlay; dialog popups are handed to WebView
            // but added to no layout.
            if (!isDialog) {
                (applicationContext as ADTWebActivity).showMarketingView(newWebView)
            }

            newWebView.webViewClient =
                MyWebViewClient(view.context)

            newWebView.webChromeClient = MyWebChromeClient(applicationContext)
            // Placing the new view in the transport and sending the message lets WebView load the
            // popup content into it; returning true reports that the window was created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()

            return true
        }
    }

    private fun initWebview() {
        // 초기 설정 시작
        webview?.webChromeClient = MyWebChromeClient(this)
        webview?.webViewClient = MyWebViewClient(this)
        webview?.settings?.useWideViewPort = true
        webview?.settings?.loadWithOverviewMode = true
        webview?.settings?.builtInZoomControls = true
        webview?.settings?.setSupportZoom(true)
        webview?.settings?.setSupportMultipleWindows(true)
        // Pages served over https may not load http subresources.
        webview?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webview?.settings?.setSupportMultipleWindows(true)
        webview?.settings?.allowContentAccess = true
        webview?.settings?.domStorageEnabled = true
        // A transparent background lets the layout show through until the page paints.
        webview?.setBackgroundColor(Color.TRANSPARENT)
        // 초기 설정 종료

        // Webview JavascriptInterface 연결 시작
        webview?.addJavascriptInterface(WebInterface(mContext), "MobileSDK")
        // Webview JavascriptInterface 연결 종료
    }

    /**
     * Exposed to page script as MobileSDK; calls arrive on a WebView thread, which is why finish
     * posts its work to the view's UI thread.
     */
    inner class WebInterface(private val mContext: Context) {
        @JavascriptInterface
        fun finish(
            isSuccess: Boolean,
            type: String
        ) {

            AASLogger.d("webview finish with $isSuccess $type")

            // A failed finish is only logged and leaves the screen open.
            if (!isSuccess) {
                return
            }

            webview?.post {
                // only the sign-in servers' pages (or the page this screen opened on) end it
                if (!AASServiceInfo.isOwnPage(webview?.url, intent.getStringExtra("url"))) return@post
                if (type == "SIGNUP") {
                    val returnUrl = Uri.parse(webview?.url).getQueryParameter("redirect_uri")
                    ADTAuthSdk.instance.signUpCallback?.onResponse(returnUrl)
                    AASLogger.d("finish in signup")
                }
                (mContext as ADTWebActivity).finish()
            }

        }
    }

    /**
     * With the overlay showing, the first back press hides it and restores the close icon; the
     * popup stays in the overlay until showMarketingView replaces it.
     */
    override fun onBackPressed() {
        if(flMarketing?.visibility == View.VISIBLE){
            flMarketing?.visibility = View.GONE
            toolbar?.setNavigationIcon(R.drawable.ic_baseline_close_24_white)
        }else{
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_adt_web)


        toolbar = findViewById(R.id.toolbar)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        webview = findViewById(R.id.webview)
        flMarketing = findViewById(R.id.fl_marketing)
        toolbar?.setNavigationIcon(R.drawable.ic_baseline_close_24_white)
        toolbar?.setNavigationOnClickListener {
            onBackPressed()
        }

        // The SDK's configured header title is used if set; otherwise the app's label is shown.
        val headerTitle = ADTAuthSdk.instance.loginHeaderConfig.title ?: getString(applicationContext.applicationInfo.labelRes)
        tvToolbarTitle?.text = headerTitle

        mContext = this

        val type = intent.getStringExtra("type")


        val url = intent.getStringExtra("url") ?: ""
        if (url.isBlank()) {
            finish()
        }


        // the access token is only sent for these page types
        var accessToken: String? = null
        // Pages of any other type load without an Authorization header.
        when (type) {
            "USERINFO", "SECESSION" -> {
                accessToken = ADTAuthSdk.instance.tokenInfo.accessToken
            }
        }


        // build the page url with device info
        val uriBuilder = Uri.parse(url).buildUpon()
            .appendQueryParameter("device_type", "3")
            .appendQueryParameter("app_type", "APP")
            .appendQueryParameter("app_ver", ADTAuthSdk.instance.appVer)
            .appendQueryParameter("model", ADTAuthSdk.instance.deviceName)
            .appendQueryParameter("app_os", Strings.getAndroidVersion())
        val uri = uriBuilder.build()



        initWebview()

        val additionalHttpHeaders = mutableMapOf<String, String>()
        if (accessToken != null) {
            additionalHttpHeaders["Authorization"] = "Bearer $accessToken"
        }
        // The header goes only with this first request; later links loaded through
        // shouldOverrideUrlLoading are sent without it.
        webview?.loadUrl(uri.toString(), additionalHttpHeaders)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleanup the hybrid code. Must run when the webview is destroying.
        webview?.removeJavascriptInterface("MobileSDK")


        // Replacing the page with a blank one stops its scripts before the view's caches, clients
        // and children are cleared and it is destroyed.
        webview?.loadUrl("about:blank")
        webview?.clearHistory()
        webview?.destroyDrawingCache()
        webview?.webChromeClient = null
        webview?.removeAllViews()
        webview?.clearCache(true)
        webview?.freeMemory()
        webview?.removeAllViewsInLayout()
        webview?.visibility = View.GONE
        webview?.destroy()
    }

    /**
     * removeAllViews keeps only one popup in the overlay at a time, and the back-arrow icon
     * signals that a back press will close the overlay.
     */
    fun showMarketingView(webView: WebView) {
        flMarketing?.removeAllViews()
        flMarketing?.visibility = View.VISIBLE
        flMarketing?.addView(webView)
        toolbar?.setNavigationIcon(R.drawable.ic_baseline_arrow_back_ios_24_white)
    }

    companion object {
        private const val TAG = "ADT_WEB"
    }
}
