package com.galvetia.bizmob.core.view.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.view.webview.BmcWebView
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The page fragment: one BmcWebView filling the fragment, loading the page its arguments name
 * (target_page, else "<page_name>.html", through the resource mode). It registers itself and its
 * web view with BMCManager, runs the page's JS callbacks and events, shows one popup web view at
 * a time over the page and answers badge counts.
 */
open class BMCWebFragment : BMCBaseFragment() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var rootView: FrameLayout? = null
    private var popupLayer: FrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireActivity())
        webView = BmcWebView(this)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        rootView = root
        return root
    }

    override fun initViews() {
        val args = arguments ?: Bundle()
        orientation = args.getString("orientation") ?: orientation
        loadPageNameFromArguments()
        if (args.containsKey("hardware_accelator")) {
            webView!!.setLayerType(if (args.getBoolean("hardware_accelator")) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_SOFTWARE, null)
        }
        // Orders the screen and makes this page the one BMCManager answers to.
        applyScreenOrientation()
        val url = ResourceUtil.resolveImagePath(args.getString("target_page") ?: ((args.getString("page_name") ?: "index") + ".html"))
        val pageParam = args.getString("target_page_param")
        val query = if (pageParam.isNullOrEmpty()) "" else toQuery(JSONObject(pageParam))
        Logger2.debug(TAG, "load page $lastUrl : $url")
        when {
            query.isEmpty() -> webView!!.loadUrl(url)
            "post".equals(args.getString("method"), true) -> webView!!.postUrl(url, query.toByteArray())
            else -> webView!!.loadUrl(url + (if (url.contains("?")) "&" else "?") + query)
        }
    }

    private fun toQuery(param: JSONObject): String =
        param.keys().asSequence().joinToString("&") { URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(param.optString(it), "UTF-8") }

    /** The page name NavigationPlugin looks this page up by (page_name, else target_page). */
    fun loadPageNameFromArguments() {
        val args = arguments ?: return
        lastUrl = args.getString("page_name") ?: args.getString("target_page") ?: ""
        orientation = args.getString("orientation") ?: orientation
    }

    override fun handleParams(param: JSONObject) {}

    override fun refreshView() {
        registerWithManager()
    }

    override fun dispatchTouch(cb: Window.Callback?, event: MotionEvent?): Boolean = cb!!.dispatchTouchEvent(event)

    override fun onUrlLoading(view: WebView?, url: String?) {
        Logger2.debug(TAG, "page finished: $url")
    }

    override fun onResume() {
        super.onResume()
        if (BMCInit.fragments.lastOrNull() === this) registerWithManager()
    }

    /** A page revealed by POP_VIEW or navigation gets the callback its closer left (setCallback). */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && callbackName.isNotEmpty()) {
            dispatchResponse(callbackName, callbackResult.ifEmpty { "{}" }, "{}")
            setCallback("", "")
        }
    }

    /** The web view the page's answers go to: the popup while one is shown. */
    private fun activeWebView(): WebView? = if (useSecondaryWebView && secondaryWebView != null) secondaryWebView else webView

    private fun runScript(script: String) {
        mainHandler.post { WebUtils.evaluateJavascript(activeWebView(), script) }
    }

    override fun dispatchResponse(callback: String?, result: String, serviceInfo: String?) {
        val info = if (serviceInfo.isNullOrEmpty()) "{}" else serviceInfo
        runScript("javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(callback ?: "") +
                "}, {message:" + result.ifEmpty { "{}" } + "}, " + info + ");")
    }

    override fun notifyWebView(callback: String, result: String) {
        runScript("javascript:bizMOBCore.EventManager.responser({eventname:" + JSONObject.quote(callback) +
                "}, {message:" + result.ifEmpty { "{}" } + "});")
    }

    /**
     * Closes the popup web view and hands the callback with data to the page below. An empty
     * callback is the back key: while the popup page asked for the back key itself
     * (HARDWARE_BACKBUTTON), it gets onBackButton and stays open.
     */
    override fun handleCallback(callback: String, data: JSONObject) {
        mainHandler.post {
            if (callback.isEmpty() && useSecondaryWebView && popupUseBackEvent) {
                notifyWebView("onBackButton", "{}")
                return@post
            }
            val popup = secondaryWebView
            if (popup != null) {
                rootView?.removeView(popupLayer)
                popup.isDestroyed = true
                popup.destroy()
            }
            popupLayer = null
            secondaryWebView = null
            useSecondaryWebView = false
            popupUseBackEvent = false
            BMCManager.setSecondaryWebView(null)
            registerWithManager()
            if (callback.isNotEmpty()) dispatchResponse(callback, data.toString(), "{}")
        }
    }

    /**
     * Shows url in a popup web view of the given size (or the full width / height) over a dimmed
     * page. Answers to calls made from the popup page go to it until it is closed.
     */
    fun showPopupWebView(url: String, width: Int, height: Int, message: JSONObject, fullWidth: Boolean, fullHeight: Boolean) {
        mainHandler.post {
            val host = activity
            val root = rootView
            if (host == null || root == null) return@post
            val popup = if (host is BMCSlideFragmentActivity) BmcWebView(host) else BmcWebView(this)
            popup.hasOverlay = true
            if (message.has("hardware_accelator")) {
                popup.setLayerType(if (message.getBoolean("hardware_accelator")) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_SOFTWARE, null)
            }
            val layer = FrameLayout(host)
            layer.setBackgroundColor(UiConfig.dialogOutsideColor)
            layer.isClickable = true
            layer.addView(popup, FrameLayout.LayoutParams(
                if (fullWidth) ViewGroup.LayoutParams.MATCH_PARENT else width,
                if (fullHeight) ViewGroup.LayoutParams.MATCH_PARENT else height, Gravity.CENTER))
            root.addView(layer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            popupLayer = layer
            secondaryWebView = popup
            useSecondaryWebView = true
            BMCManager.setSecondaryWebView(popup)
            popup.loadUrl(ResourceUtil.resolveImagePath(url))
        }
    }

    /** BADGE_BUTTON: the page has no native buttons, so the count for the button id goes to its callback. */
    fun setBadgeCount(id: String, count: Int, callback: String) {
        if (callback.isNotEmpty()) {
            dispatchResponse(callback, JSONObject().put("button_id", id).put("count", count).toString(), "{}")
        }
    }

    override fun onDestroy() {
        secondaryWebView?.destroy()
        webView?.isDestroyed = true
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BMCWebFragment"
    }
}
