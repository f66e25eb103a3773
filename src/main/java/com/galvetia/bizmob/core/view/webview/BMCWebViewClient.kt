/*
 * A WebViewClient that ties a BmcWebView's page events to the screen that owns it: a fragment, an
 * activity or a slide activity, depending on which constructor built it. When a page finishes
 * loading, it asks BMCManager for device info. The reply runs on the main thread and writes the
 * device info and stored preferences into page globals. It then fires the page's onReady, push,
 * callback or onResume events from the host's arguments or intent extras, and for a fragment it
 * reveals the view, with an entry animation, once. Certain load errors are replaced by a generated
 * HTML page of device and app details, and pendingErrorUrl makes the next finish event for that
 * URL a no-op. URL overrides and unhandled keys go to the host; with a slide activity they go to
 * the last entry of BMCInit.fragments.
 */
package com.galvetia.bizmob.core.view.webview

import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.util.JsonBuilder
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Each constructor assigns at most one of fragment, activity and slideActivity, leaving the others
 * null, and the callbacks below branch on whichever one is set.
 */
class BMCWebViewClient: WebViewClient {

    /**
     * The three host fields have private setters, so only the constructors assign them.
     */
    var fragment: BMCBaseFragment? = null
        private set
    var activity: BMCActivity? = null
        private set
    var slideActivity: BMCSlideFragmentActivity? = null
        private set
    val webView: BmcWebView
    /**
     * Starts true and is cleared by injectPageData the first time a fragment load passes the
     * reveal checks, so makeViewVisible and the entry animation happen at most once per client.
     */
    private var animateOnLoad = true
    /**
     * Holds the URL from the last onReceivedError until onPageFinished sees that URL, skips it
     * once and resets this field.
     */
    private var pendingErrorUrl = ""

    constructor(fragment: BMCBaseFragment?, view: BmcWebView){
        this.fragment = fragment
        webView = view
    }

    constructor(activity: BMCActivity?, view: BmcWebView){
        this.activity = activity
        webView = view
    }

    constructor(slideActivity: BMCSlideFragmentActivity?, view: BmcWebView){
        this.slideActivity = slideActivity
        webView = view
    }

    /**
     * Runs on each finished load: it filters out error and data pages, notifies the host, then
     * starts the asynchronous device-info request whose reply injects the page data.
     */
    override fun onPageFinished(view: WebView, url: String) {
        Logger2.info("BMCWebViewClient", "onPageFinished in")

        // error 페이지 처리: onPageFinished가 호출될 때 url이 error url이면 에러가 발생한것이므로 error 페이지를 보여준다.
        if( url.equals( pendingErrorUrl ) ) {
            pendingErrorUrl = ""
            return
        }

        // error 엡 처리후 데이터 페이지 로딩 방지
        if( url.startsWith( "data:text/html" ) ) return

        // For a fragment host this is called for every page that gets past the two filters above,
        // before device info is requested.
        if(fragment != null){
            fragment!!.onUrlLoading(view, url)
        }

        // With a slide activity, the last element of BMCInit.fragments counts as the running
        // fragment; the size check keeps the index from reaching -1.
        if(slideActivity != null && BMCInit.fragments.size > 0){
            val runningFragment = BMCInit.fragments[BMCInit.fragments.size-1]
            runningFragment.onUrlLoading(view, url)
        }

        // The request is asynchronous; the page's globals and events are set only when
        // DeviceInfoCallback is called back. A JSONException is only printed, and super still
        // runs.
        try {
            BMCManager.execNativeCall("GET_DEVICEINFO", JSONObject(),
                    DeviceInfoCallback(view, BMCManager, this, url)
            )
        }catch (e: JSONException){
            e.printStackTrace()
        }

        super.onPageFinished(view, url)
    }

    /**
     * Keeps the view, manager, client and URL from the finish event so the asynchronous reply can
     * inject data into the right page.
     */
    private class DeviceInfoCallback(private val webView: WebView,
                                     private val manager: BMCManager,
                                     private val client: BMCWebViewClient,
                                     private val url: String) : PluginEventListener {

        /**
         * Marks the view loaded, which requires the WebView to be a BmcWebView, then posts the
         * injection to the main looper, where evaluateJavascript and view changes must run.
         */
        override fun onPluginEvent(nodeName: String?, resultCode: String?, data: JSONObject?) {
            (webView as BmcWebView).setLoaded(true)

            Handler(Looper.getMainLooper()).post { injectPageData(webView, data, manager, client, url) }
        }

        /**
         * Turns a stored string into a JavaScript literal. Objects and arrays pass through as JSON
         * text, strings are quoted, numbers and booleans stay bare. Text that fails to parse is
         * quoted whole, as is text with more after its first value, e.g. {"a":1} -> {"a":1},
         * 42 -> 42, hi -> "hi", hi there -> "hi there".
         */
        private fun toJsLiteral(value: String): String {
            return try {
                val tokener = JSONTokener(value)
                val parsed = tokener.nextValue()
                if (tokener.nextClean() != '\u0000') return JSONObject.quote(value)
                // The JSON literal null parses to JSONObject.NULL, falls to the else branch and
                // becomes null.
                when (parsed) {
                    is JSONObject, is JSONArray -> parsed.toString()
                    is String -> JSONObject.quote(parsed)
                    else -> parsed.toString()
                }
            } catch (e: JSONException) {
                JSONObject.quote(value)
            }
        }
        
        /**
         * Steps run in a fixed order: device info, then FStorage, then the host's events, then the
         * fragment reveal. The single try around them means an exception at any step is printed
         * and skips every later step.
         */
        private fun injectPageData(webView: WebView, data: JSONObject?,
                                   manager: BMCManager, client: BMCWebViewClient, url: String) {
            try {
                // The data object is joined into the script as JSON text; a null reply becomes the
                // literal null.
                WebUtils.evaluateJavascript(webView, "javascript:bizMOB.Device.Info = " + data)
                Logger2.info("BMCWebViewClient", "================================== javascript:bizMOB.Device.Info = " + data)

                val preferences = manager.preferences
                // When manager.preferences is null, the let yields null and FStorage is assigned
                // null.
                WebUtils.evaluateJavascript(webView, "javascript:bizMOB.FStorage = " + preferences?.let { JsonBuilder.preferencesToJson(it) })
                Logger2.info("BMCWebViewClient", "================================== javascript:bizMOB.FStorage = " + manager.preferences?.let { JsonBuilder.preferencesToJson(it) })

                // These defaults are overridden only by the fragment branch, and only the fragment
                // reveal below reads them.
                var animationType: String? = "right"
                var animationEnabled = true

                if(client.fragment != null){
                    // The fragment must carry an arguments bundle; without one the !! throws and
                    // the outer catch skips the events and the reveal.
                    client.fragment!!.arguments!!.apply {

                        // getInt returns 0 for a missing key, so an absent, zero or negative
                        // frameCount gives containerId 0.
                        if(getInt("frameCount") > 0){
                            client.fragment!!.containerId = getInt("frameCount")
                        }else{
                            client.fragment!!.containerId = 0
                        }
                        animationEnabled = getBoolean("animation", true)
                        // A missing effect falls back to right, which maps to slide_in_right
                        // below.
                        animationType = if (getString("effect") != null) getString("effect") else "right"

                        var message: String? = ""
                        if(getString("data") != null){
                            message = getString("data")
                        }

                        if(getString("dataKey") != null){
                            getString("dataKey")
                            remove("dataKey")
                        }

                        if(getString("callback") != null){
                            getString("callback")
                        }

                        var callbackName: String? = ""
                        // external_callback and external_data are removed once read. On a later
                        // finish in the same fragment, callbackName stays empty, so the else
                        // branch below fires CallbackManager with callback "" and message {}.
                        if(getString("external_callback") != null){
                            callbackName = getString("external_callback")
                            remove("external_callback")
                        }

                        var externalMessage: String? = ""
                        if(getString("external_data") != null){
                            externalMessage = getString("external_data")
                            remove("external_data")
                        }

                        // push 와 callback 분리
                        if (client.fragment!!.pageIndex == 0) {
                            if (message != null) {
                                if (message.length <= 0) {
                                    message = "{}"
                                }
                                message = toJsLiteral(message)
                                Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                                WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                            }

                            // onPush and onFcmPush are sent to EventManager under those event
                            // names. Any other name, including an empty one, goes to
                            // CallbackManager. Empty external data is sent as {}.
                            if (callbackName == "onPush") {
                                if (externalMessage!!.length <= 0) {
                                    externalMessage = "{}"
                                }
                                externalMessage = toJsLiteral(externalMessage!!)
                                Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + externalMessage + "});")
                                WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + externalMessage + "});")
                            } else if (callbackName == "onFcmPush") {
                                if (externalMessage!!.length <= 0) {
                                    externalMessage = "{}"
                                }
                                externalMessage = toJsLiteral(externalMessage!!)
                                Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + externalMessage + "});")
                                WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + externalMessage + "});")
                            } else {
                                if (externalMessage!!.length <= 0) {
                                    externalMessage = "{}"
                                }
                                externalMessage = toJsLiteral(externalMessage!!)
                                // JSONObject.quote makes the callback name a double-quoted,
                                // escaped string literal, so a name containing quotes cannot end
                                // the literal early.
                                val callbackLiteral = JSONObject.quote(callbackName)
                                Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.CallbackManager.responser({callback:$callbackLiteral}, {message:$externalMessage}, {});")
                                WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.CallbackManager.responser({callback:$callbackLiteral}, {message:$externalMessage}, {});")

                            }
                        }
                    }
                }else if(client.activity != null){
                    // The activity branch reads intent extras instead of fragment arguments;
                    // frameCount, when present, is copied into resultState.
                    val intent = client.activity!!.intent
                    if(intent.hasExtra("frameCount"))
                        client.activity!!.resultState = intent.extras!!.getInt("frameCount")

                    // Unlike the fragment branch, message stays null when there is no data extra,
                    // so onReady fires only when that extra exists.
                    var message: String? = null
                    if(intent.hasExtra("data")){
                        message = intent.extras!!.getString("data")
                    }

                    if(intent.hasExtra("dataKey")){
                        intent.extras!!.getString("dataKey")
                        intent.removeExtra("dataKey")
                    }

                    if(intent.hasExtra("callback")){
                        intent.extras!!.getString("callback")
                    }

                    // errorState 0 gates both events; onResume fires on every finished load that
                    // reaches this point, even when onReady does not.
                    if (client.activity!!.errorState == 0) {

                        if (message != null) {
                            if (message.length <= 0) {
                                message = "{}"
                            }
                            message = toJsLiteral(message)
                            Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                            WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                        }

                        WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                        Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{{}}});")
                    }
                }else if(client.slideActivity != null){
                    // A slide activity always gets onReady with an empty object and no other
                    // event.
                    val message = "{}"
                    Logger2.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                    WebUtils.evaluateJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + message + "});")
                }

                // The reveal needs a first load, a live WebView, no pending reload and no overlay;
                // otherwise the view keeps its current visibility and a later load can try again.
                if(client.fragment != null){
                    if(client.animateOnLoad
                            && !client.webView.isDestroyed && !client.webView.pendingReload && !client.webView.hasOverlay){
                        // Cleared before the activity check, so if the activity is null or
                        // finishing, the view is not revealed and no later load retries.
                        client.animateOnLoad = false

                        val activity = client.fragment!!.activity
                        if(activity != null && !activity.isFinishing){
                            // injectPageData already runs on the main looper, so runOnUiThread
                            // runs makeViewVisible at once, before the animation is set.
                            activity.runOnUiThread { makeViewVisible(client) }
                            // Pages whose URL contains UiConfig.loginUrl are made visible
                            // without an entry animation.
                            if (!url.contains(UiConfig.loginUrl)) {
                                // Only keep-alive fragments get an entry animation; others are
                                // just made visible.
                                if (client.fragment!!.isKeepAlive) {
                                    // Effect names map to anim resource names and must match
                                    // exactly, except for none. Example: top gives slide_in_top,
                                    // NONE gives "" and skips the animation, and TOP or any
                                    // unknown name keeps slide_in_right.
                                    var animationName = "slide_in_right"
                                    if (animationType == "top")
                                        animationName = "slide_in_top"
                                    else if (animationType == "bottom")
                                        animationName = "slide_in_bottom"
                                    else if (animationType == "right")
                                        animationName = "slide_in_right"
                                    else if (animationType == "left")
                                        animationName = "slide_in_left"
                                    else if (animationType == "fade")
                                        animationName = "anim_fade_in"
                                    else if (animationType.equals("none", ignoreCase = true))
                                        animationName = ""

                                    Logger2.debug("BMCWebViewClient", "animationName = " + animationName)
                                    if (animationEnabled && animationName != "") {
                                        if (!(webView as BmcWebView).isDestroyed) {
                                            // The anim resource is looked up by name through
                                            // ResourceIds within the hosting activity.
                                            val animation = AnimationUtils.loadAnimation(activity, ResourceIds.getResourceId(activity, "anim", animationName))
                                            client.fragment!!.view!!.animation = animation
                                            client.fragment!!.view!!.animate()
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        /**
         * Requires the fragment and its view to exist; the !! throws otherwise.
         */
        private fun makeViewVisible(client:BMCWebViewClient) {
            client.fragment!!.view!!.visibility = View.VISIBLE
        }
    }

    /**
     * Records the failing URL for every error so onPageFinished skips it, but builds the
     * replacement page only for file-not-found, timeout and unknown errors.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        pendingErrorUrl = failingUrl

        if(errorCode == ERROR_FILE_NOT_FOUND
                || errorCode == ERROR_TIMEOUT
                || errorCode == ERROR_UNKNOWN) {
            try {
                BMCManager.execNativeCall("GET_DEVICEINFO", JSONObject(), object : PluginEventListener{

                    override fun onPluginEvent(nodeName: String?, resultCode: String?, data: JSONObject?) {
                        try{
                            var appName = ""

                            // Uses the app_name string resource through the host; with a slide
                            // activity, appName stays empty.
                            if(fragment != null){
                                appName = fragment!!.activity!!.getString(ResourceIds.getResourceId(fragment!!.activity!!.applicationContext, "string", "app_name"))
                            }else if(activity != null){
                                appName = activity!!.getString(ResourceIds.getResourceId(activity!!.applicationContext, "string", "app_name"))
                            }

                            // Prefers the fragment's activity, then the activity, then the slide
                            // activity; the !! below requires that one of them is set.
                            val context: Context? = when {
                                fragment != null -> fragment!!.activity
                                activity != null -> activity
                                slideActivity != null -> slideActivity
                                else -> null
                            }

                            val networkErrorMessage = context!!.resources.getString(ResourceIds.getStringId(context, "txt_network_error_msg")) // Network error message

                            // Each device field is read with getString, so a missing key throws a
                            // JSONException, which is printed, and no error page is loaded.
                            val osVersion = "OS version : Android " + data!!.getString("device_os_version")
                            val contentVersion = "Content version : " + data.getString("content_major_version") + "." + data.getString("content_minor_version")
                            val deviceModel = "Device model : " + data.getString("model")
                            val appVersion = "App version : " + data.getString("app_major_version") + "." + data.getString("app_minor_version") + "." + data.getString("app_build_version")

                            // One device or app detail per line, separated by <br>, followed by
                            // the localized network error message.
                            val html = ("<!DOCTYPE html>"
                                    +"<html>"
                                    +"<head>"
                                    +"<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />"
                                    +"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' />"
                                    +"</head>"
                                    +"<body>"
                                    + deviceModel+"<br>"
                                    + osVersion + "<br>"
                                    + "App name : " + appName + "<br>"
                                    + appVersion + "<br>"
                                    + contentVersion + "<br>"
                                    + "App key : " + data.getString("app_key") + "<br><br>"
                                    + networkErrorMessage
                                    + "</body>"
                                    +"</html>")


                            // Posted to the main looper because WebView loading must happen on the
                            // UI thread; view is the WebView that reported the error.
                            Handler(Looper.getMainLooper()).post { loadHtml(view, html) }
                        }catch (e: JSONException){
                            e.printStackTrace()
                        }

                    }

                    private fun loadHtml(webView: WebView, htmlString: String){
                        // loadData gives the page a data: URL, which onPageFinished stops at its
                        // data:text/html check, so no device info or events are injected into the
                        // error page.
                        webView.loadData(htmlString, "text/html; charset=UTF-8", null)
                    }
                })
            }catch (e: JSONException){
                e.printStackTrace()
            }

        }
    }

    /**
     * Every SSL error is cancelled, so a page with a certificate error does not load.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if( url.startsWith( "file://" ) )
            return super.shouldOverrideUrlLoading(view, url)

        Logger2.debug("BMCWebViewClient", "shouldOverrideUrlLoading in, url = $url")

        if(fragment != null){
            fragment!!.shouldOverrideUrl(view, url)
        }else if(activity != null){
            activity!!.handleUrlLoading(view, url)
        }else if(slideActivity != null && BMCInit.fragments.size > 0){
            val runningFragment = BMCInit.fragments[BMCInit.fragments.size-1]
            runningFragment.shouldOverrideUrl(view, url)
        }

        return true
    }

    /**
     * The default handling runs first; the key is then passed to whichever host is set, or with a
     * slide activity to the last fragment in BMCInit.fragments.
     */
    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        super.onUnhandledKeyEvent(view, event)

        if(fragment != null){
            fragment!!.onKeyEvent(event)
        }else if(activity != null){
            activity!!.handleKeyEvent(event)
        }else if(slideActivity != null && BMCInit.fragments.size > 0){
            val runningFragment = BMCInit.fragments[BMCInit.fragments.size-1]
            runningFragment.onKeyEvent(event)
        }
    }
}
