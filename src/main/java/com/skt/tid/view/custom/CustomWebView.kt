/*
 * A WebView that configures itself when built and sends every navigation to a non-network URL
 * through handleScheme instead of loading it. handleScheme tests the URL against a chain of
 * prefixes and patterns and acts on the first match only. A match can start a phone, SMS, mail,
 * intent or market activity, open a browser, or report to the UrlLoadInterface set through
 * setOnUrlEvent. Pages that open new windows get a second WebView shown in a full-screen Dialog.
 * That popup's JavaScript bridge reaches handleSubWebView through SubWebViewCallback;
 * handleSubWebView either runs a close script in this view or forwards parsed log maps to
 * TidAuthLib listeners.
 */
package com.skt.tid.view.custom

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.ACTION_CALL
import android.content.Intent.ACTION_SEND
import android.content.Intent.ACTION_VIEW
import android.content.Intent.EXTRA_EMAIL
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.skt.tid.TidAuthLib
import com.skt.tid.utils.Debug
import com.skt.tid.utils.Utils
import com.skt.tid.view.customtab.CustomTabHelper
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.webview.WebViewResultType

class CustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    /**
     * Runs before the property initializers declared below it. This is harmless because
     * initSettings only installs clients, and those clients read urlLoadInterface, subWebDialog
     * and mSubWebView later, when events arrive.
     */
    init {
        initSettings()
    }

    /**
     * Stays null until setOnUrlEvent is called; until then the tid, resource and unknown-URL
     * branches of handleScheme do nothing.
     */
    private var urlLoadInterface: UrlLoadInterface? = null
    /**
     * Dialog of the most recently opened popup window; it is dismissed when that popup's page
     * closes itself.
     */
    private var subWebDialog : Dialog? = null
    var mSubWebView : WebView? = null

    private fun initSettings() {
        with(this) {
            isFocusable = true
            isFocusableInTouchMode = true
            // Web content debugging is on only when the host app is built debuggable; the call is
            // static, so it affects every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

            settings.javaScriptEnabled = true
            settings.saveFormData = false
            settings.savePassword = false
            settings.allowFileAccess = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            // Together with setSupportMultipleWindows, this lets window.open reach onCreateWindow
            // below instead of navigating this view.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.textZoom = 100
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                // String-based callback: http and https URLs fall through to default loading, and
                // anything else is consumed and handed to handleScheme.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if(view != null && url != null){
                        val isNetWorkUrl = URLUtil.isNetworkUrl(url)
                        if(!isNetWorkUrl){
                            handleScheme(this@CustomWebView, url)
                            return true
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, url)
                }

                // Request-based variant; a null request turns into the string "null", which is not
                // a network URL, so it also goes to handleScheme.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    if(view != null){
                        val url = request?.url.toString()
                        val isNetWorkUrl = URLUtil.isNetworkUrl(url)
                        if(!isNetWorkUrl){
                            handleScheme(this@CustomWebView, url)
                            return true
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }
            }
            webChromeClient = object: WebChromeClient(){
                // Called when the popup page closes itself: the dialog is dismissed, the popup
                // WebView destroyed and the reference cleared so the next popup starts fresh.
                override fun onCloseWindow(window: WebView?) {
                    super.onCloseWindow(window)
                    subWebDialog?.dismiss()
                    window?.destroy()
                    mSubWebView = null
                }

                // Builds a new popup WebView for each window the page opens and shows it in a
                // full-screen Dialog. It wires the popup's clients and the AndroidAppSSO bridge,
                // then hands the WebView back through the transport in resultMsg; returning true
                // tells the engine a window was created.
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {

                    // Overwrites any earlier popup reference; only the settings listed below
                    // differ from WebView defaults.
                    mSubWebView = WebView(context)
                    mSubWebView?.settings?.run {
                        javaScriptEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(true)
                        cacheMode = WebSettings.LOAD_NO_CACHE
                    }

                    subWebDialog = Dialog(context).apply {
                        setContentView(mSubWebView!!)

                        // Both dimensions are forced to MATCH_PARENT, and the params are assigned
                        // back so the window applies them.
                        window?.attributes?.let { params ->

                            params.width = WindowManager.LayoutParams.MATCH_PARENT
                            params.height = WindowManager.LayoutParams.MATCH_PARENT

                            window?.attributes = params
                        }
                    }

                    mSubWebView?.webChromeClient = SubWebChromeClient(this@CustomWebView)
                    mSubWebView?.webViewClient = SubWebViewClient()
                    // Script in the popup calls the object named AndroidAppSSO; its task results
                    // reach handleSubWebView on this view via SubWebViewCallback.
                    mSubWebView?.addJavascriptInterface(WebViewResultType(SubWebViewCallback(this@CustomWebView)), "AndroidAppSSO")

                    // Destroys the popup WebView whenever the dialog goes away, whether through
                    // onCloseWindow or the user dismissing it.
                    subWebDialog?.setOnDismissListener(DialogInterface.OnDismissListener { di: DialogInterface ->
                        mSubWebView?.destroy()
                    })

                    subWebDialog?.show()

                    (resultMsg?.obj as WebViewTransport).webView = mSubWebView
                    // Sending the message gives the transport, now holding mSubWebView, back to
                    // the engine, which then loads the new window's content into it.
                    resultMsg?.sendToTarget()
                    return true
                }
            }
        }

    }

    @Suppress("unused")
    fun enableUserIVI() {
        // Every call appends the suffix again to whatever agent string is current.
        settings.userAgentString = settings.userAgentString + iviUserAgent
    }
    /**
     * SubWebView Callback Handle
     */
    fun handleSubWebView(taskType: String, result: String?) {
        // Only an empty or whitespace-only result returns early; a null result passes this check.
        if (result?.isBlank() == true) return

        if (taskType == CLOSE_WEB_VIEW) {
            // Builds the text {success:true}, which is spliced into the script as a JavaScript
            // object literal.
            val responseMsg = StringBuffer().run {
                append("{success:")
                append(true)
                append("}")
            }
            val scriptMsg = "javascript:tidSDK.closeTask('popupWebview', $responseMsg);"
            // load posts the navigation to the view's queue, so this method can be reached from a
            // thread other than the UI thread.
            load(scriptMsg)
        } else {
            // eventLog 관련 & click 이벤트 관련
            // Step1. String 처리
            val taskResult = Gson().fromJson(result, HashMap::class.java) as HashMap<String, Any>
            // Step2. 결과값 전달
            if (taskType == OPEN_TASK_EVENT_LOG) {
                // eventlog
                TidAuthLib.getInstance().getEventLogInterfaceResult()?.onResponse(taskResult)
            } else if (taskType == OPEN_TASK_CLICK_LOG) {
                // click
                TidAuthLib.getInstance().getClickLogInterfaceResult()?.onResponse(taskResult)
            }
        }
    }

    /**
     * Tests run in a fixed order, with tel, sms and mailto first; a later branch is reached only
     * if every earlier one failed. Intent, market and tid.sdk.web URLs for this app's package must
     * match whole regexes containing no whitespace. Activities are started only when the view's
     * context is an Activity.
     */
    private fun handleScheme(view: CustomWebView, url: String?) {
        if (url.orEmpty().startsWith(TASK_TEL)) {
            // call
            val callIntent = Intent(ACTION_CALL)
            callIntent.data = Uri.parse(url)
            // The call starts only if CALL_PHONE is already granted; otherwise the tel link is
            // dropped without asking for the permission.
            if (view.context is Activity && view.context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PERMISSION_GRANTED) {
                view.context.startActivity(callIntent)
            }
        } else if (url.orEmpty().startsWith(TASK_SMS)) {
            // sms
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            if (view.context is Activity) {
                view.context.startActivity(smsIntent)
            }
        } else if (url.orEmpty().startsWith(TASK_MAIL)) {
            // mail
            val mailIntent = Intent(ACTION_SEND, Uri.parse(url)).apply {
                this.type = MAIL_TYPE
                // For mailto:X the recipient extra becomes [X]; replace removes every occurrence
                // of mailto:, not only the leading one.
                this.putExtra(EXTRA_EMAIL, arrayOf(url.orEmpty().replace(TASK_MAIL, "")))
            }
            if (view.context is Activity) {
                view.context.startActivity(mailIntent)
            }
        } else if (url != null && """^intent:?\w*://\S+$""".toRegex().matches(url)) {
            // intent scheme
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.component = null
                intent.selector = null
                val pkg = intent.getPackage()
                // If the URI names a package with a launcher activity, that activity is started;
                // otherwise the parsed intent itself is started.
                val launchIntent = pkg?.run {
                    view.context.packageManager.getLaunchIntentForPackage(pkg)
                }

                if (view.context is Activity) {
                    if (launchIntent != null) {
                        view.context.startActivity(launchIntent)
                    }
                    if (launchIntent == null) view.context.startActivity(intent)
                }
            } catch (e: Exception) {
                Debug.e("Intent Error : " + e.message)
            }
        } else if (url != null && """^market://\S+$""".toRegex().matches(url)) {
            // market scheme
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.component = null
                intent.selector = null
                if (view.context is Activity) view.context.startActivity(intent)
            } catch (e: Exception) {
                Debug.e("Intent Error : " + e.message)
            }
        } else if (url != null && """^tid.sdk.web://${view.context.packageName}/\S+$""".toRegex().matches(url)) {
            // load custom url for apps
            urlLoadInterface?.onTidResourceResult(TYPE_RESOURCE, url)
        } else if (url != null && url.startsWith(Utils.getRedirectScheme(view.context).toString())) {
            // tid scheme
            urlLoadInterface?.let {
                // For the app's redirect scheme, the path picks the callback: a path containing
                // /reOpenInApp reports TYPE_REOPEN_INAPP and /resource reports TYPE_RESOURCE. Any
                // other path is treated as a login result.
                if (Uri.parse(url).path?.contains("/reOpenInApp") == true) {
                    // re-opening in app
                    it.onTidLoginResult(TYPE_REOPEN_INAPP, url)
                } else if (Uri.parse(url).path?.contains("/resource") == true) {
                    // get resource
                    it.onTidResourceResult(TYPE_RESOURCE, url)
                } else {
                    it.onTidLoginResult(TYPE_LOGIN, url)
                }

            }
        } else if (url != null && url.startsWith(OPEN_BROWSER)) {
            // openbrowser scheme. Open in a separate layer.
            if (CustomTabHelper.getPackageNameToUse(context).orEmpty().isNotEmpty()) {
                // When a Custom Tabs browser package is found, only the URI's host is passed as
                // INTENT_LOAD_URL to TidCustomTabActivity.
                try {
                    val openUrl = Uri.parse(url).host ?: ""
                    val intent = Intent(view.context, TidCustomTabActivity::class.java)
                    intent.putExtra("INTENT_LOAD_URL", openUrl)
                    // CLEAR_TOP with SINGLE_TOP reuses an existing TidCustomTabActivity at the top
                    // of the task instead of stacking another.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    view.context.startActivity(intent)

                } catch (e: ActivityNotFoundException) {
                    Debug.e("ActivityNotFoundException !!! ${e.message}")

                }
            } else {
                // Without a Custom Tabs browser, the URL goes to the external browser path.
                view.openInBrowser(url)
            }
        } else if (url != null && url.startsWith(EXTERNAL_BROWSER)) {
            view.openInBrowser(url)
        } else {
            // A null URL also ends here, since the prefix checks above fail on the empty string
            // and every other branch requires non-null.
            urlLoadInterface?.onUnknownUrl(TYPE_UNKNOWN, url)
        }
    }

    /**
     * TYPE_* values tag UrlLoadInterface callbacks, OPEN_TASK_* and CLOSE_WEB_VIEW are task names
     * compared in handleSubWebView, and the remaining strings are scheme prefixes matched in
     * handleScheme.
     */
    companion object {
        const val TYPE_LOGIN = "LOGIN"
        const val TYPE_INTENT = "INTENT"
        const val TYPE_MARKET = "MARKET"
        const val TYPE_RESOURCE = "RESOURCE"
        const val TYPE_CALL = "CALL"
        const val TYPE_MAIL = "MAIL"
        const val TYPE_SMS = "SMS"
        const val TYPE_UNKNOWN = "UNKNOWN"
        const val TYPE_REOPEN_INAPP = "REOPEN_INAPP"

        const val OPEN_TASK_EVENT_LOG = "eventLog"
        const val OPEN_TASK_CLICK_LOG = "clickLog"
        const val OPEN_BROWSER = "openbrowser://"
        const val EXTERNAL_BROWSER = "externalbrowser://"
        const val CLOSE_WEB_VIEW = "closeWebview"
        const val CLOSE_TASK = "closeTask"

        const val TASK_TEL = "tel:"
        const val TASK_SMS = "sms:"
        const val TASK_MAIL = "mailto:"
        const val MAIL_TYPE = "message/rfc822"

        /**
         * Starts with a semicolon so it joins directly onto the existing agent string when
         * enableUserIVI appends it.
         */
        const val iviUserAgent = ";In-Vehicle automotive;oidc-qr"

        fun logEvaluateResult(value: String?) {
            Debug.d("evaluateJavascript Value : $value")
        }
    }

    /**
     * The host becomes the whole URI of an ACTION_VIEW intent. A URL without a host makes
     * Uri.parse throw, and the error is caught and logged.
     */
    private fun openInBrowser(url: String) {
        try {
            // the URL to open is carried in the host part of the scheme
            val convertUrl = Uri.parse(url).host
            val intent = Intent(ACTION_VIEW, Uri.parse(convertUrl))
            if (context is Activity) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Debug.e("Intent Error : " + e.message)
        }
    }

    @Suppress("unused")
    fun setOnUrlEvent(onUrlEvent: UrlLoadInterface?) {
        // Replaces any earlier listener; passing null stops all scheme callbacks.
        urlLoadInterface = onUrlEvent
    }

    fun load(url: String) {
        // Posting runs loadUrl on the view's own thread, whatever thread calls load.
        post { loadUrl(url) }
    }

    @Suppress("unused")
    fun sendJavaScriptInterface(script: String?) {
        // Null or empty scripts are ignored; unlike load, this calls loadUrl directly on the
        // calling thread.
        if(script.isNullOrEmpty()) return
        loadUrl(script)
    }

}
