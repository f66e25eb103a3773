/*
 * Runs an in-app browser screen: a BmcWebView loads a target page named in the fragment arguments,
 * either as a form POST or a plain GET, under an optional styled title bar, and talks to the
 * native BMCManager through javascript: URLs. onCreateView must run first because
 * onActivityCreated finds every view through rootView before it builds and wires the WebView.
 * BrowserWebViewClient shows and dismisses native progress, hands non-web schemes to other apps,
 * and after each finished page injects device info, stored preferences and first-page events.
 * Native results reach the page through dispatchResponse and handleCallback on the main thread,
 * while BrowserChromeClient handles dialogs, progress, storage quota, geolocation and fullscreen
 * video.
 */
package com.galvetia.bizmob.view

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.util.JsonBuilder
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.webview.BmcWebView

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.util.Locale

import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is also the key listener of its own WebView, so onKey can use the back key to walk
 * the page history before the activity sees it.
 */
class InternalBrowserFragment : BMCBaseFragment(), View.OnKeyListener {
    /**
     * Assigned either in setupTitleBar or in the else branch of onActivityCreated, so it is set on
     * both paths before anything else reads it.
     */
    private lateinit var headerLayout: LinearLayout
    /**
     * Set once in onActivityCreated and installed as the WebView's chrome client.
     */
    private lateinit var chromeClient: BrowserChromeClient
    /**
     * The container the WebView is added to with MATCH_PARENT on both axes.
     */
    private lateinit var mainLayout: LinearLayout
    /**
     * Set in onCreateView; every findViewById in this class goes through it, so those calls need
     * onCreateView to have run first.
     */
    private lateinit var rootView: View
    /**
     * Reassigned to BMCManager on each resume and refresh; callers dereference it with !!, so it
     * is expected never to be null while a page is loading.
     */
    private var manager: BMCManager? = BMCManager
    /**
     * Indexed by windowCount: onCloseWindow decrements the count and then removes the entry at the
     * new count, which is the last one.
     */
    private var callbackList: ArrayList<Any?>? = ArrayList()
    /**
     * Only read and reset in refreshView, where both branches register with the manager in the
     * same way.
     */
    private var reloadPending = false
    /**
     * Only changed in onCloseWindow, which decrements it only while it is above zero, so it never
     * goes negative.
     */
    private var windowCount = 0
    /**
     * Replaced in onActivityCreated by the "method" argument; any value other than "post",
     * compared without case, makes the page load by GET.
     */
    private var httpMethod = "post"
    private var targetUrl = ""
    /**
     * Bound to the main looper so dispatchResponse can be called from any thread and still run
     * loadUrl on the UI thread, which WebView requires.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Loads the image through ResourceUtil with the current activity; an IOException is only
     * printed, so the view keeps its previous background. activity!! throws if the fragment is
     * detached.
     */
    private fun setBackgroundImage(v: View, image: String?) {
        try {
            val bd = ResourceUtil.loadImage(image, activity!!)
            v.background = bd
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each setting is applied only when its string is non-empty, so null or "" leaves the layout's
     * default; Color.parseColor throws IllegalArgumentException for a malformed value such as
     * "red1" but accepts "#RRGGBB" like "#ff0000".
     */
    fun setupTitleBar(
        text: String?,
        textColor: String?,
        titleBgColor: String?,
        closeBtnImage: String?
    ) {
        val act = requireActivity()
        // The !! throws a NullPointerException if the inflated layout has no view with this id.
        headerLayout = rootView.findViewById<LinearLayout>(ResourceIds.getIdId(act, "header_view"))!!
        if (!TextUtils.isEmpty(titleBgColor))
            headerLayout.setBackgroundColor(Color.parseColor(titleBgColor))
        if (!TextUtils.isEmpty(closeBtnImage)) {
            val closeBtn: Button = rootView.findViewById<Button>(ResourceIds.getIdId(act, "title_btn_close"))!!
            setBackgroundImage(closeBtn, closeBtnImage)
            // A tap sends CLOSE_WEB_PAYMENT with the event
            // {"id":"CLOSE_WEB_PAYMENT","param":{"callback":"callback"}}; the listener ignores the
            // reply, so closing the screen is left to the native handler.
            closeBtn.setOnClickListener {
                val evt: JSONObject?
                try {
                    evt = JSONObject()
                    val eventParam = JSONObject()
                    eventParam.put("callback", "callback")
                    evt.put("id", "CLOSE_WEB_PAYMENT")
                    evt.put("param", eventParam)
                    manager!!.execNativeCall(
                        "CLOSE_WEB_PAYMENT",
                        evt,
                        object : PluginEventListener {
                            override fun onPluginEvent(event: String?, key: String?, data: JSONObject?) {
                            }
                        })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // The title view is looked up even when no text is given; with empty text it keeps the
        // layout's text.
        val closeTitle: TextView = rootView.findViewById<TextView>(ResourceIds.getIdId(act, "title"))!!
        if (!TextUtils.isEmpty(text)) {
            closeTitle.text = text
            // The text color is only applied inside the text branch, so a color without a title
            // text is ignored.
            if (!TextUtils.isEmpty(textColor))
                closeTitle.setTextColor(Color.parseColor(textColor))
        }
    }

    /**
     * JSONObject.quote wraps the callback in double quotes and escapes it, an empty result becomes
     * {} and a null or empty serviceInfo becomes {}. Example: callback "cb1", result "",
     * serviceInfo null gives javascript:bizMOBCore.CallbackManager.responser({callback:"cb1"},
     * {message:{}}, {});. The result and serviceInfo strings are inserted as raw JavaScript, so
     * they must already be JSON text.
     */
    override fun dispatchResponse(callback: String?, result: String, serviceInfo: String?) {
        mainHandler.post {
            webView?.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(callback ?: "") +
                    "}, {message:" + result.ifEmpty { "{}" } + "}, " + (if (serviceInfo.isNullOrEmpty()) "{}" else serviceInfo) + ");")
        }
    }
    /**
     * After the base class has handled the callback, this tears down the popup on the UI thread
     * (secondary web view flag off, main view clickable, popup and its scroll hidden and emptied,
     * secondaryWebView cleared, keyboard closed) and then passes data to the page's
     * CallbackManager. Unlike dispatchResponse, the callback name is placed between single quotes
     * as is.
     */
    override fun handleCallback(callback: String, data: JSONObject) {
        super.handleCallback(callback, data)
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the callback arrives.
        val activity = requireActivity()
        activity.runOnUiThread {
            useSecondaryWebView = false
            val act = requireActivity()
            val mainLayout: LinearLayout = rootView.findViewById<LinearLayout>(ResourceIds.getIdId(act, "main_view"))!!
            mainLayout.isClickable = true
            val popScroll: ScrollView = rootView.findViewById<ScrollView>(ResourceIds.getIdId(act, "pop_scroll"))!!
            val popup: LinearLayout = rootView.findViewById<LinearLayout>(ResourceIds.getIdId(act, "popup"))!!
            popup.visibility = ScrollView.GONE
            secondaryWebView = null
            popup.removeAllViews()
            popScroll.visibility = ScrollView.GONE
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the scroll view's window token because it belongs to the same window as the
            // focused popup field.
            imm.hideSoftInputFromWindow(popScroll.windowToken, 0)
            // An empty callback still tears down the popup but sends nothing to the page; a
            // destroyed WebView, which onDestroy sets to null, also skips the call.
            if (webView != null && callback != "") {
                Logger2.debug(
                    "event call",
                    "javascript:bizMOBCore.CallbackManager.responser({callback:'" + callback + "'}, {message:" + data + "});"
                )
                webView!!.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'" + callback + "'}, {message:" + data + "});")
            }
        }
    }

    /**
     * Forwards touches to the given window callback; cb!! throws if none is passed.
     */
    override fun dispatchTouch(cb: Window.Callback?, event: MotionEvent?): Boolean {
        return cb!!.dispatchTouchEvent(event)
    }

    override fun notifyWebView(callback: String, result: String) {}
    /**
     * Runs after onCreateView, so rootView exists. Requires arguments with at least "targetPage";
     * the order matters because the clients must be attached and the title bar set up before the
     * first load starts at the end of this method.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val args = arguments
        // StrictMode.setThreadPolicy applies to the whole current thread, so with permitAll no
        // disk or network access on the main thread is reported from here on, not only inside this
        // fragment.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        val act = requireActivity()
        // A clickable root consumes touches that no child handles, so they do not reach views
        // behind the fragment.
        rootView.isClickable = true
        mainLayout = rootView.findViewById<LinearLayout>(ResourceIds.getIdId(act, "main_view"))!!
        webView = BmcWebView(this)
        webView?.let { webView ->
            webView.setBackgroundColor(Color.parseColor("#ffffff"))
            // args!! throws if the fragment was created without arguments; the key is read with
            // this exact spelling and defaults to false.
            if (args!!.getBoolean("hardwareAccelator", false)) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            // Lets an https page load http subresources such as images and scripts instead of
            // blocking them.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // setAcceptCookie changes the process-wide CookieManager, while third-party cookies
            // are enabled only for this WebView.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            webView.settings.apply {
                // With LOAD_NO_CACHE every load and reload goes to the network and cached copies
                // are not used.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            webView.settings.apply {
                // Overview mode with the wide viewport off shows the page at its own width, while
                // built-in zoom still allows pinch zoom.
                loadWithOverviewMode = true
                useWideViewPort = false
                builtInZoomControls = true
            }
            webView.setVerticalScrollbarOverlay(true)
            webView.settings.javaScriptEnabled = true
            val progress: ProgressBar = rootView.findViewById<ProgressBar>(ResourceIds.getIdId(act, "progress"))!!
            // The progress bar is passed to both clients, but only
            // BrowserChromeClient.onProgressChanged updates it.
            webView.webViewClient = BrowserWebViewClient(this, webView, progress)
            // activity may be null here; the chrome client then gets a null context, which its
            // dialogs and progress view are built from.
            chromeClient = BrowserChromeClient(this, activity, webView, progress)
            webView.webChromeClient = chromeClient
            webView.setOnKeyListener(this)
            val lParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mainLayout.addView(webView, lParams)
            // Bundle.getBoolean returns false for a missing "use_title", so the header is hidden
            // unless it is asked for.
            if (args.getBoolean("use_title")) setupTitleBar(
                args.getString("title", null),
                args.getString("title_txt_color", null),
                args.getString("title_bg_color", null),
                args.getString("close_btn_image", null)
            ) else {
                headerLayout = rootView.findViewById<LinearLayout>(ResourceIds.getIdId(act, "header_view"))!!
                headerLayout.visibility = ScrollView.GONE
            }
            // getString("targetPage")!! throws if the argument is missing; the path is then
            // resolved through ResourceUtil before loading.
            val targetPage =
                ResourceUtil.resolveImagePath(args.getString("targetPage")!!)
            // Defaults to "post" when no method is given; "POST" also posts because the compare
            // ignores case, while "get" or any other value goes to loadUrl.
            httpMethod = args.getString("method", "post")
            if (httpMethod.equals("post", ignoreCase = true)) {
                // Each key of the JSON in targetPageParam becomes one form field, in the order the
                // JSONObject's key iterator returns them. Example: {"a":"1","b":"x y"} becomes the
                // body a=1&b=x+y.
                val postParams: MutableList<NameValuePair> = ArrayList()
                try {
                    val obj = JSONObject(args.getString("targetPageParam"))
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // getString turns non-string values into text, so a number 5 is posted as
                        // "5".
                        postParams.add(BasicNameValuePair(key, obj.getString(key).toString()))
                    }
                    val urlEntity = UrlEncodedFormEntity(postParams)
                    // On a JSON parse or encoding error below, the exception is only printed and
                    // no page is loaded, leaving the WebView empty.
                    webView.postUrl(targetPage!!, EntityUtils.toByteArray(urlEntity))
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else webView.loadUrl(targetPage!!)

            // Any value other than exactly "portrait", including a missing one, locks the screen
            // to landscape.
            orientation = args.getString("orientation")
            if (orientation == "portrait") requireActivity().requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else requireActivity().requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // The base class callback runs only after the WebView is created and the first load has
        // started.
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Inflating with a null parent means the layout root's own layout_* attributes are not
     * applied; the fragment framework attaches the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val act = requireActivity()
        rootView = inflater.inflate(ResourceIds.getLayoutId(act, "internal_browser"), null)
        return rootView
    }

    /**
     * The WebView is torn down and set to null only when it has a URL; afterwards dispatchResponse
     * and handleCallback see null and skip their JavaScript calls. The parent cast expects the
     * WebView to still be attached to a ViewGroup.
     */
    override fun onDestroy() {
        webView?.let {
            if (it.url != null) {
                it.settings.setDisplayZoomControls(false)
                it.settings.setBuiltInZoomControls(false)
                it.clearAnimation()
                it.clearHistory()
                it.clearView()
                it.destroyDrawingCache()
                it.removeAllViews()
                (it.parent as ViewGroup).removeView(it)
                it.destroy()
                webView = null
            }
        }
        super.onDestroy()
    }

    /**
     * Returning true consumes the press; when the page has no history it returns false, so the
     * back key goes on to the activity and can close the screen. webView!! throws if it is called
     * after onDestroy.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only a press of the back key goes back in the page's history; other keys reach the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN && webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }
        return false
    }

    /**
     * Registers with the manager on every resume, so native events are routed here again after
     * another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        manager = BMCManager
        registerWithManager()
    }

    override fun initViews() {}
    /**
     * Called by BrowserWebViewClient.onPageFinished for each real page; here it does nothing.
     */
    override fun onUrlLoading(view: WebView?, url: String?) {}

    /**
     * Both branches reassign the manager and register again; the only difference is that a pending
     * reload flag is cleared.
     */
    override fun refreshView() {
        if (reloadPending) {
            manager = BMCManager
            registerWithManager()
            reloadPending = false
        } else {
            manager = BMCManager
            registerWithManager()
        }
    }

    override fun handleParams(param: JSONObject) {}

    /**
     * Handles page navigation for the main WebView: progress spinners through native calls, scheme
     * routing in shouldOverrideUrlLoading, and script injection after each page finishes.
     */
    inner class BrowserWebViewClient(
        private val fragment: BMCBaseFragment,
        private val webView: BmcWebView?,
        private val progressBar: ProgressBar?
    ) : WebViewClient() {

        private val logTag = "EtudeProgressWebViewClient"
        /**
         * Starts empty and is only ever cleared; onPageFinished skips all finish work for a URL
         * equal to it.
         */
        private var pendingUrl = ""

        /**
         * Sends DISMISS_PROGRESS with the event
         * {"param":{"type":"progress"},"id":"DISMISS_PROGRESS"} and no listener. The catch for
         * Exception also covers a null manager, so a failed dismiss never escapes into the WebView
         * callbacks.
         */
        private fun dismissProgress() {
            try {
                // DISMISS_PROGRESS
                val evt = JSONObject()
                val param = JSONObject()
                param.put("type", "progress")
                evt.put("param", param)
                evt.put("id", "DISMISS_PROGRESS")
                manager!!.execNativeCall("DISMISS_PROGRESS", evt, null)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sends SHOW_PROGRESS with type "default" and the wait message; the listener schedules a
         * dismiss three seconds after the native side answers. Only a JSON error is caught here,
         * and it dismisses at once.
         */
        private fun showProgress() {
            try {
                // SHOW_PROGRESS
                val evt = JSONObject()
                val param = JSONObject()
                param.put("type", "default")

                param.put(
                    "message",
                    "잠시만 기다려 주십시오."
                )

                evt.put("param", param)
                evt.put("id", "SHOW_PROGRESS")
                manager!!.execNativeCall(
                    "SHOW_PROGRESS", evt, ProgressShowCallback(
                        this@InternalBrowserFragment, this
                    )
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                dismissProgress()
            }
        }

        /**
         * Returns true when the URL was handed to another app or the store, so the WebView must
         * not load it, and false to let the WebView try. URLs containing the marker string checked
         * first are rebuilt around their srCode parameter; "intent" URLs are resolved as Android
         * intents; all others are opened with a plain ACTION_VIEW. A URL that fails to parse
         * returns false.
         */
        fun openExternalUrl(url: String): Boolean {
            val parsedIntent: Intent
            try {
                parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                return false
            }
            try {
                if (!url.contains("kb-acp")) {
                    if (url.startsWith("intent")) { // chrome 버젼 방식
                        val packageManager: PackageManager = requireActivity().packageManager
                        // No installed activity accepts the intent: the store is searched by the
                        // intent's package when it names one, and true is returned either way so
                        // the WebView does not load the intent URL.
                        if (packageManager.resolveActivity(parsedIntent, 0) == null) {
                            val packageName = parsedIntent.getPackage()
                            if (packageName != null) {
                                val marketIntent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:$packageName"))
                                startActivity(marketIntent)
                            }
                            return true
                        }
                        // With the BROWSABLE category added and component and selector cleared,
                        // the page cannot name an exact activity, and only activities that declare
                        // the browsable category can receive it.
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        parsedIntent.component = null
                        parsedIntent.selector = null
                        try {
                            // startActivityIfNeeded returns false when this activity itself would
                            // be the target; that result is ignored and true is still returned.
                            requireActivity().startActivityIfNeeded(parsedIntent, -1)
                        } catch (e: ActivityNotFoundException) {
                            return false // Let webview handle the URL
                        }
                        return true
                    }
                    // 구 방식
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // An ActivityNotFoundException here is caught by the outer handler below,
                    // which returns false so the WebView loads the URL.
                    startActivity(intent)
                    return true
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return false
            }
            try {
                // getQueryParameter returns null when srCode is missing, and the string template
                // then writes the literal text "null". Example: srCode=AB12 gives data ending in
                // pay?srCode=AB12& followed by the same scheme prefix.
                val queryString = Uri.parse(url).getQueryParameter("srCode")
                val kbIntent = Intent(Intent.ACTION_VIEW)

                // NEW_TASK starts the target app in its own task instead of stacking it on this
                // activity.
                kbIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                kbIntent.data = Uri.parse("kb-acp://pay?srCode=$queryString&kb-acp://")
                startActivity(kbIntent)
            } catch (ke: Exception) {
                ke.printStackTrace()
                // If the rebuilt URI has no handler, the store page of the target app is opened
                // instead; a failure of that is only printed.
                try {
                    val kbIntent = Intent(Intent.ACTION_VIEW)
                    kbIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    kbIntent.data =
                        Uri.parse("market://details?id=com.kbcard.kbkookmincard")
                    startActivity(kbIntent)
                } catch (ke2: Exception) {
                    ke2.printStackTrace()
                }
            }
            // Returns true even when both starts failed, so the WebView never loads these marker
            // URLs itself.
            return true
        }

        /**
         * Closes the spinner, then skips the bridge setup for URLs equal to pendingUrl and for
         * data:text/html pages. For any other page it marks the BmcWebView as loaded, calls the
         * fragment's onUrlLoading hook and asks the native side for GET_DEVICEINFO with an empty
         * JSON object; DeviceInfoCallback then injects the scripts.
         */
        override fun onPageFinished(view: WebView, url: String) {
            dismissProgress()
            if (url == pendingUrl) {
                pendingUrl = ""
                return
            }

            if (url.startsWith("data:text/html")) {
                return
            }

            (view as BmcWebView).setLoaded(true)
            // Runs before device info is requested, so the hook sees the page before any bridge
            // script has been injected into it.
            fragment.onUrlLoading(view, url)
            try {
                val json = JSONObject()
                manager!!.execNativeCall(
                    "GET_DEVICEINFO",
                    json,
                    DeviceInfoCallback(
                        view, this@InternalBrowserFragment, this
                    )
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            super.onPageFinished(view, url)
        }

        /**
         * Pairs with the dismiss in onPageFinished and onReceivedError; the three-second timer
         * from ProgressShowCallback closes the spinner if neither arrives.
         */
        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
            showProgress()
            super.onPageStarted(view, url, icon)
        }

        /**
         * Closes the spinner on a load error so it does not wait for the timer.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            dismissProgress()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Cancelling makes the WebView stop loading a page with a certificate error, and no prompt
         * is shown to the user.
         */
        override fun onReceivedSslError(view: WebView, sslErrorHandler: SslErrorHandler, sslError: SslError) {
            sslErrorHandler.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // http and https pages are loaded by the WebView itself
            if (url.lowercase(Locale.getDefault()).startsWith("http://") || url.lowercase(Locale.getDefault()).startsWith(
                    "https://"
                )
            ) {
                return false
            } else if (url.lowercase(Locale.getDefault()).startsWith("mcnc://")) {

                fragment.shouldOverrideUrl(view, url)
                return true
            } else if (url.startsWith("ispmobile")) { // isp 처리
                // Opens the app for this scheme with the browsable category; if no app handles it,
                // the install page opens in an external viewer and true is still returned.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra(
                    "com.android.browser.application_id",
                    requireActivity().packageName
                ) // intent 로 현재 화면에 덮어 씌울지 말지
                try {
                    // Request code 0 is used; the reply is not handled in this class.
                    startActivityForResult(intent, 0)
                } catch (e: ActivityNotFoundException) {
                    // ISP 설치 페이지로 이동
                    val installIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp")
                    )
                    startActivity(installIntent)
                }
                return true
            } else if (url.contains("market://") || url.endsWith(".apk") ||
                url.contains("http://market.android.com") || url.contains("vguard") || url.contains(
                    "v3mobile"
                ) || url.contains("ansimclick") || url.contains("smhyundaiansimclick://") || url.contains(
                    "smshinhanansimclick://"
                ) || url.contains("smshinhancardusim://") || url.contains("hanaansim://") || url.contains(
                    "citiansimmobilevaccine://"
                ) || url.contains("droidxantivirus") || url.contains("market://details?id=com.shcard.smartpay") || url.contains(
                    "shinhan-sr-ansimclick://"
                ) || url.contains("lottesmartpay") || url.contains("com.ahnlab.v3mobileplus") || url.contains(
                    "v3mobile"
                ) || url.contains("mvaccine") || url.contains("http://m.ahnlab.com/kr/site/download") || url.contains(
                    "com.lotte.lottesmartpay"
                ) || url.contains("com.lcacApp") || url.contains("lotteappcard://") || url.contains(
                    "eftpay"
                ) || url.contains("cloudpay")

            ) {
                // These are substring matches anywhere in the URL, so a URL that only contains one
                // of the markers also goes to openExternalUrl, whose return value decides whether
                // the WebView loads it.
                return openExternalUrl(url)
            } else if (url.startsWith("smartxpay-transfer://")) { // 신용카드 payLink 처리
                // Opens the pay-link app; when no app handles it, the store page for the app is
                // opened instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra(
                    "com.android.browser.application_id",
                    requireActivity().packageName
                ) // intent 로 현재 화면에 덮어 씌울지 말지
                try {
                    startActivityForResult(intent, 0)
                } catch (e: ActivityNotFoundException) {
                    val installIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=kr.co.uplus.ecredit")
                    )
                    startActivity(installIntent)
                }
                return true
            } else if (url.startsWith("smartxpay-transfer://")) { // 신용카드 payLink 처리
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra(
                    "com.android.browser.application_id",
                    requireActivity().packageName
                ) // intent 로 현재 화면에 덮어 씌울지 말지
                try {
                    startActivityForResult(intent, 0)
                } catch (e: ActivityNotFoundException) {
                    val installIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=kr.co.uplus.ecredit")
                    )
                    startActivity(installIntent)
                }
                return true
            } else if (url.startsWith("lguthepay")) { // 신용카드 payLink 처리
                // Unlike the branches above, no browsable category or browser id extra is added
                // before the app is started.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    startActivityForResult(intent, 0)
                } catch (e: ActivityNotFoundException) {
                    val installIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lguplus.paynow")
                    )
                    startActivity(installIntent)
                }
                return true
            }
            // Any other scheme, such as intent: or tel:, goes to openExternalUrl.
            return openExternalUrl(url)
        }

        /**
         * The native side may answer on any thread, so the reply is posted to the main looper
         * before injectDeviceInfo calls loadUrl on the WebView.
         */
        internal inner class DeviceInfoCallback(
            private val view: WebView,
            private val fragment: InternalBrowserFragment,
            private val client: BrowserWebViewClient
        ) : PluginEventListener {
            override fun onPluginEvent(event: String?, key: String?, data: JSONObject?) {
                Handler(Looper.getMainLooper()).post { injectDeviceInfo(view, data, fragment, client) }
            }
        }

        /**
         * Injects into the page, in order: bizMOB.Device.Info from the native reply,
         * bizMOB.FStorage from the manager's preferences, and on the first page only the onReady
         * event plus either onPush or an external callback. containerId is set from frameCount,
         * for example 3 gives 3 and -1 gives 0. Any exception, such as missing arguments, is only
         * printed and stops the rest of the steps.
         */
        private fun injectDeviceInfo(
            view: WebView,
            info: JSONObject?,
            browser: InternalBrowserFragment,
            client: BrowserWebViewClient
        ) {
            val deviceInfo: String
            try {
                // A null reply still prints as "null", so the page gets bizMOB.Device.Info = null.
                deviceInfo = info.toString()
                view.loadUrl("javascript:bizMOB.Device.Info = $deviceInfo")
                Logger2.info(
                    "BMCWebViewClient",
                    "================================== javascript:bizMOB.Device.Info = $deviceInfo"
                )

                // Fstorage
                view.loadUrl("javascript:bizMOB.FStorage = " + JsonBuilder.preferencesToJson(browser.manager!!.preferences!!))
                // The preferences are converted to JSON a second time only for this log line.
                Logger2.info(
                    "BMCWebViewClient",
                    "================================== javascript:bizMOB.FStorage = " + JsonBuilder.preferencesToJson(browser.manager!!.preferences!!)
                )
                val args = client.fragment.arguments
                if (args!!.getInt("frameCount") > 0) client.fragment.containerId =
                    args.getInt("frameCount") else client.fragment.containerId = 0
                val data = if (args.getString("data") != null) args.getString("data") else ""
                val dataKey = if (args.getString("dataKey") != null) args.getString(
                    "dataKey"
                ) else ""
                // Removed after it is read, so later finished pages read "dataKey" as "".
                args.remove("dataKey")
                val callback = if (args.getString("callback") != null) args.getString(
                    "callback"
                ) else ""
                val externalCallback =
                    if (args.getString("external_callback") != null) args.getString("external_callback") else ""
                val externalData =
                    if (args.getString("external_data") != null) args.getString("external_data") else ""

                // WebView가 생성되고 처음 호출되는 Page인 경우만 WebView에 Callback 전송
                if (client.fragment.pageIndex == 0) {
                    var paramStr: String? = ""

                    // onReady Callback 전송
                    if (data != null) {
                        if (data.length > 0) {
                            paramStr = data
                        } else {
                            paramStr = "{}"
                        }
                        Logger2.debug(
                            "BMCWebViewClient",
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + paramStr + "});"
                        )
                        view
                            .loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:$paramStr});")
                    }
                    // When external_callback is not "onPush", the CallbackManager call is still
                    // made, even with an empty name, which sends callback:'' with external_data or
                    // {}.
                    if (externalCallback == "onPush") {
                        if (externalData!!.length > 0) {
                            paramStr = externalData
                        } else {
                            paramStr = "{}"
                        }
                        Logger2.debug(
                            "BMCWebViewClient",
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:$paramStr});"
                        )
                        view
                            .loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:$paramStr});")
                    } else {
                        if (externalData!!.length > 0) {
                            paramStr = externalData
                        } else {
                            paramStr = "{}"
                        }
                        Logger2.debug(
                            "BMCWebViewClient",
                            "javascript:bizMOBCore.CallbackManager.responser({callback:'" + externalCallback + "'}, {message:" + paramStr + "});"
                        )
                        view
                            .loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'" + externalCallback + "'}, {message:" + paramStr + "});")
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Bounds the spinner's lifetime: once the native side answers SHOW_PROGRESS, a dismiss is
         * scheduled three seconds later, even if the page is still loading.
         */
        internal inner class ProgressShowCallback(
            private val fragment: InternalBrowserFragment, private val client: BrowserWebViewClient
        ) : PluginEventListener {
            override fun onPluginEvent(eventName: String?, eventType: String?, data: JSONObject?) {
                fragment.requireActivity().runOnUiThread { scheduleProgressDismiss(client) }
            }

            private fun scheduleProgressDismiss(client: BrowserWebViewClient) {
                // Handler() with no looper argument binds to the current thread's looper, here the
                // main thread because it runs inside runOnUiThread; each call creates a new
                // handler and earlier timers are not cancelled.
                object : Handler() {
                    override fun handleMessage(msg: android.os.Message) {
                        super.handleMessage(msg)
                        client.dismissProgress()
                    }
                }.sendMessageDelayed(
                    android.os.Message(),
                    3 * 1000.toLong()
                )
            }
        }
    }
    
    /**
     * Chrome client for the main WebView: native-style JS dialogs, the progress bar, storage
     * quota, geolocation and a fullscreen container for custom views such as video.
     */
    inner class BrowserChromeClient(
            private val fragment: BMCBaseFragment, private val context: Context?,
            private val webView: BmcWebView, private val progressBar: ProgressBar?
    ) : WebChromeClient() {
        /**
         * Built lazily on the first request and then reused for the life of this client.
         */
        private var videoProgressView: View? = null
        private var customView: View? = null
        /**
         * Non-null only while a custom view is shown; onShowCustomView adds it to the decor view
         * and onHideCustomView removes it.
         */
        private var customViewContainer: FullscreenContainer? = null
        private var customViewCallback: WebChromeClient.CustomViewCallback? = null
        /**
         * Holds the orientation read when a custom view is shown; onHideCustomView restores it.
         */
        private var savedOrientation = 0
        /**
         * 100 MiB: onExceededDatabaseQuota grants any estimated size below this.
         */
        private val maxQuotaBytes: Long = 100 * 1024 * 1024
        /**
         * Lays the wrapper out centered in a RelativeLayout parent; the same instance is returned
         * on every later call.
         */
        override fun getVideoLoadingProgressView(): View {
            if (videoProgressView == null) {
                val wrapper = LinearLayout(context)
                wrapper.orientation = LinearLayout.VERTICAL
                val rp = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                rp.addRule(RelativeLayout.CENTER_IN_PARENT)
                wrapper.layoutParams = rp
                val progress = ProgressBar(context)
                val linearLayoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                progress.layoutParams = linearLayoutParams
                videoProgressView = wrapper
            }
            return videoProgressView!!
        }

        /**
         * A window that has a URL is cleared, removed from its parent and destroyed. Then, while
         * windowCount is above zero, it is decremented and the last callbackList entry is removed,
         * keeping the list in step with the count.
         */
        override fun onCloseWindow(window: WebView) {
            var window: WebView? = window
            if (window!!.url != null) {
                window.clearAnimation()
                window.clearHistory()
                window.clearView()
                window.destroyDrawingCache()
                window.removeAllViews()
                (window.parent as ViewGroup)
                        .removeView(window)
                window.destroy()
                window = null
            }
            if (windowCount > 0) {
                windowCount--
                callbackList!!.removeAt(windowCount)
            }
            super.onCloseWindow(window)
        }

        /**
         * The default implementation returns false, so the page's request for a new window is not
         * fulfilled.
         */
        override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
        ): Boolean {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        @Suppress("deprecation")
        override fun onExceededDatabaseQuota(
            url: String,
            databaseIdentifier: String,
            currentQuota: Long,
            estimatedSize: Long,
            totalUsedQuota: Long,
            quotaUpdater: WebStorage.QuotaUpdater
        ) {
            // Example: an estimate of 50 MiB is granted as 50 MiB, while 150 MiB keeps the current
            // quota unchanged.
            if (estimatedSize < maxQuotaBytes) {
                quotaUpdater.updateQuota(estimatedSize)
            } else {
                quotaUpdater.updateQuota(currentQuota)
            }
        }

        /**
         * invoke with retain false means the grant is not remembered, so each later request from
         * an origin prompts this method again and is granted again.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            callback.invoke(origin, true, false) // always allow current location access on all sites
        }

        /**
         * Returns early when no custom view is shown; otherwise it removes the container from the
         * decor view, clears the state, tells the WebView the view is hidden and restores the
         * saved orientation.
         */
        override fun onHideCustomView() {
            if (customView == null) return
            val root = fragment.requireActivity().window.decorView as FrameLayout
            root.removeView(customViewContainer)
            customViewContainer = null
            customView = null
            customViewCallback!!.onCustomViewHidden()
            fragment.requireActivity().requestedOrientation = savedOrientation
        }

        /**
         * Returning true means this app shows the dialog and must finish result; OK and back
         * confirm it, and cancelling the dialog cancels it. The key listener returns true for keys
         * other than back, so those keys are consumed and do not reach the dialog.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle("Alert")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int -> result.confirm() }
            builder.setOnCancelListener { result.cancel() }
            builder.setOnKeyListener(DialogInterface.OnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.confirm()
                    return@OnKeyListener false
                } else return@OnKeyListener true
            })
            builder.create()
            builder.show()
            return true
        }

        /**
         * The page's confirm() gets true only from OK; Cancel, back and cancelling the dialog all
         * call result.cancel, which gives false.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle("Confirm")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int -> result.confirm() }
            builder.setNegativeButton(android.R.string.cancel) { _: DialogInterface?, _: Int -> result.cancel() }
            builder.setOnCancelListener { result.cancel() }
            builder.setOnKeyListener(DialogInterface.OnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.cancel()
                    return@OnKeyListener false
                } else return@OnKeyListener true
            })
            builder.create()
            builder.show()
            return true
        }

        /**
         * Left to the WebView's default prompt handling.
         */
        override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult
        ): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        /**
         * Example: at 40 the bar shows 40 and is visible, and at 100 it is hidden; a null bar is
         * skipped.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar?.let {
                it.progress = newProgress
                it.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        
        /**
         * Adds the view in a black, touch-absorbing container on top of the activity's decor view
         * so it covers the whole window; the callback is kept so onHideCustomView can report the
         * close.
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }
            // Read before the view is shown so onHideCustomView can put it back.
            savedOrientation = fragment.requireActivity().requestedOrientation
            val root = fragment.requireActivity().window.decorView as FrameLayout
            customViewContainer = FullscreenContainer(fragment.requireActivity())
            customViewContainer!!.addView(view, ViewGroup.LayoutParams.MATCH_PARENT)
            root.addView(customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT)
            customView = view
            customViewCallback = callback
            fragment.requireActivity().requestedOrientation = savedOrientation
        }

    }

    /**
     * Returning true from onTouchEvent consumes touches the child view does not handle, so they do
     * not reach the fragment under the fullscreen view.
     */
    inner class FullscreenContainer(ctx: Context) : FrameLayout(ctx) {
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true // noop
        }

        init {
            // The black background fills any space the custom view leaves uncovered.
            setBackgroundColor(ctx.resources.getColor(android.R.color.black))
        }
    }
}
