/*
 * Base fragment for a web page that hands plugin calls from its web view to BMCManager and hands
 * back their results. Before each plugin interaction, activity result, permission result or
 * reshow, registerWithManager points BMCManager at this fragment and its main web view. URLs
 * beginning with "mcnc" are decoded and run as plugin calls. http and https URLs load only if
 * their host passes the allowed-domain list, and file URLs load directly. The plugin field holds
 * the plugin that launched an activity until its result arrives. Subclasses supply view setup,
 * parameter handling and the delivery of callbacks to the page.
 */
package com.galvetia.bizmob.core.view.fragment

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.AppConfig
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.webview.BmcWebView
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * The host activity must be a BMCSlideFragmentActivity, because onActivityCreated and
 * onHiddenChanged cast to it and would throw a ClassCastException otherwise.
 */
abstract class BMCBaseFragment : Fragment() {

    var containerId: Int = 0
    @JvmField
    var webView: BmcWebView? = null
    @JvmField
    var secondaryWebView: BmcWebView? = null
    @JvmField
    var isTopPage: Boolean = false
    /**
     * Chooses which web view receives the onResume event when the fragment is shown again.
     */
    @JvmField
    var useSecondaryWebView: Boolean = false

    @JvmField
    var useBackEvent: Boolean = false
    @JvmField
    var popupUseBackEvent: Boolean = false

    /**
     * Plugin waiting for an activity result; set by startPluginActivity and cleared once
     * onActivityResult has delivered to it.
     */
    open var plugin: BMCPlugin? = null

    open var pendingRequestCode: Int? = null
    open var pendingAction: String? = null

    var pageIndex: Int = 0
        private set

    @JvmField
    var lastUrl: String = ""

    /**
     * Set together with callbackResult by setCallback.
     */
    @JvmField
    var callbackName: String = ""
    @JvmField
    var callbackResult: String = ""

    /**
     * Taken from AppConfig when the fragment is built and applied to the activity on creation and
     * each time the fragment is shown.
     */
    var statusBarBgColor: String = AppConfig.statusBarBgColor
    var statusBarLightMode: Boolean = AppConfig.lightMode
    var statusBarMode: String = AppConfig.statusBarMode
    var isKeepAlive: Boolean = false
        private set

    @JvmField
    var orientation: String? = "none"

    abstract fun initViews()

    abstract fun handleParams(param: JSONObject)

    abstract fun refreshView()

    abstract fun dispatchTouch(cb: Window.Callback?, event: MotionEvent?): Boolean

    open fun onWebPageReady() {}

    open fun handleCallback(callback: String, data: JSONObject) {
    }

    abstract fun onUrlLoading(view: WebView?, url: String?)

    open fun applyScreenOrientation() {
        // The prefix checks run first, so "landscape" maps to LANDSCAPE and the default "none"
        // falls through to UNSPECIFIED. "sensorLandscape" does not start with "land", so it
        // reaches its own branch. A null orientation throws at the !!.
        if (orientation!!.startsWith("land")) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (orientation!!.startsWith("portrait")) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (orientation == "sensorLandscape") {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else if (orientation == "sensorPortrait") {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        registerWithManager()
    }

    /** Makes this page the one BMCManager hands plugin calls and answers to. */
    fun registerWithManager() {
        BMCManager.setActivity(null)
        BMCManager.setCurrentFragment(this)
        BMCManager.setWebView(webView)
    }

    open fun startPluginActivity(task: BMCPlugin?, intent: Intent?, requestCode: Int) {
        // Stored before launching so that onActivityResult can pass the result to this plugin.
        plugin = task
        super.startActivityForResult(intent!!, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Re-registers because another page may have registered itself while the launched activity
        // was in front.
        registerWithManager()

        if (plugin != null) {
            plugin!!.onActivityResult(requestCode, resultCode, data)
            // Cleared so that a later result is not delivered to the same plugin a second time.
            plugin = null
        }
    }

    abstract fun notifyWebView(callback: String, result: String)

    fun onKeyEvent(event: KeyEvent?) {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.initViews()

        val baseActivity = activity as BMCSlideFragmentActivity
        baseActivity.applyStatusBarMode(statusBarMode, statusBarBgColor, statusBarLightMode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // The plugin is not cleared here, so it still receives a later activity result.
        registerWithManager()

        if (plugin != null) {
            plugin!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        System.gc()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            val baseActivity = activity as BMCSlideFragmentActivity
            baseActivity.applyStatusBarMode(statusBarMode, statusBarBgColor, statusBarLightMode)
            Logger2.debug(TAG, " onHiddenChanged, hidden = " + hidden)

            registerWithManager()

            // Only one web view gets the event: the secondary one when enabled, otherwise the main
            // one, each skipped when null.
            if (this.useSecondaryWebView) {

                if(secondaryWebView != null) {
                    WebUtils.evaluateJavascript(this.secondaryWebView!!, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                    Logger2.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                }

            } else {

                if(webView != null) {
                    WebUtils.evaluateJavascript(this.webView!!, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                    Logger2.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                }
            }

        }
    }

    fun setCallback(callback: String, result: String) {
        callbackName = callback
        callbackResult = result
    }

    fun isMcncUrl(url: String): Boolean {
        return url.startsWith("mcnc")
    }

    /**
     * URLs with any other scheme are dropped without loading or reporting.
     */
    fun shouldOverrideUrl(view: WebView?, url: String) {
        if (isMcncUrl(url)) {
            var decodedUrl: String? = null
            try {
                // If decoding fails, decodedUrl stays null and the !! below throws inside the next
                // try, which turns the failure into an error response.
                decodedUrl = URLDecoder.decode(url, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            try {
                registerWithManager()

                BMCManager.execPluginFromUrl(decodedUrl!!)

            } catch (e: Exception) {
                e.printStackTrace()

                // The error response carries empty service_name and param fields and the exception
                // message.
                val errObj = JSONObject()
                try {
                    errObj.put("service_name", "")
                    errObj.put("param", "")
                    errObj.put("error_message", e.message)
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }

                BMCManager.sendResponse("error", "", errObj)
            }

        } else if (url.startsWith("http://") || url.startsWith("https://")) {

            // Only hosts equal to one of the listed domains or inside it may be loaded
            if (UiConfig.allowedDomains != null) {
                // A null or empty list lets every http and https host load.
                if (UiConfig.allowedDomains!!.length() > 0) {
                    val host = Uri.parse(url).host
                    var allowedUrl = false

                    // The loop does not stop at the first match; any one matching entry is enough
                    // to allow the URL.
                    for (urlIdx in 0..UiConfig.allowedDomains!!.length() - 1) {
                        try {
                            val baseUrl = UiConfig.allowedDomains!!.getString(urlIdx)
                            if (isHostInDomain(host!!, baseUrl)) {
                                allowedUrl = true
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    if (!allowedUrl) {
                        Logger2.debug(TAG, "not allowed url")
                        return
                    }
                }
            }

            webView!!.loadUrl(url)
        } else if (url.startsWith("file://")) {
            webView!!.loadUrl(url)
        }
    }

    /**
     * For domain "example.com", the hosts "example.com" and "api.example.com" pass and
     * "badexample.com" fails. For ".example.com", "api.example.com" passes and "example.com"
     * fails.
     */
    private fun isHostInDomain(host: String, domain: String): Boolean {
        if (domain.startsWith(".")) {
            return host.endsWith(domain)
        }
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * Starts the watcher thread, finishes the activity and then kills this process, so later code
     * in the caller does not run.
     */
    fun exitApp() {
        this.startProcessKiller(activity)
        activity!!.finish()

        Process.killProcess(Process.myPid())
    }

    fun startProcessKiller(context: Activity?) {
        // The thread runs waitForAppKill with the given activity, which must not be null.
        val thread = Thread(Runnable { waitForAppKill(context) }, "Process Killer")
        thread.start()
    }

    // Keeps polling until the process itself is killed
    private fun waitForAppKill(appContext: Activity?) {
        // Each pass looks up this process by name. When its importance is IMPORTANCE_EMPTY or
        // higher, the pass asks for the package's background processes to be killed; otherwise it
        // yields and scans again. A pass that finds no entry simply repeats.
        val activityManager = appContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pkgName = appContext.applicationInfo.processName
        while (true) {
            val procList = activityManager.runningAppProcesses
            val iter = procList.iterator()
            while (iter.hasNext()) {
                val proc = iter.next()
                if (proc.processName == pkgName) {
                    if (proc.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY) {
                        activityManager.killBackgroundProcesses(appContext.packageName)
                    } else {
                        Thread.yield()
                    }
                    break
                }
            }
        }
    }

    /**
     * Only stores the flag; the shown code does not read isKeepAlive.
     */
    fun setKeepAlive(keepAlive: Boolean) {
        isKeepAlive = keepAlive
    }

    /**
     * Subclasses deliver a plugin result to the page here; callback and serviceInfo may be null.
     */
    abstract fun dispatchResponse(callback: String?, result: String, serviceInfo: String?)

    companion object {
        private const val TAG = "BMCFragment"
    }
}
