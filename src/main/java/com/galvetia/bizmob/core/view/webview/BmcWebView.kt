/*
 * A WebView that configures itself for the BMC screen hosting it. Each constructor stores one host
 * (fragment, activity or slide activity) and then runs initSettings. initSettings applies fixed
 * WebSettings, exposes BMCManager to page JavaScript, turns on cookies and attaches a
 * BMCWebViewClient and a BmcWebChromeClient built for that host. setFragment later switches the
 * host to a fragment and replaces both clients. Callers can also read flags and a loaded state,
 * and scroll changes go to an optional callback.
 */
package com.galvetia.bizmob.core.view.webview

import android.annotation.SuppressLint
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

class BmcWebView: WebView {
    private var fragmentRef: BMCBaseFragment? = null
    private var bmcActivity: BMCActivity? = null
    private var slideActivity: BMCSlideFragmentActivity? = null
    @JvmField
    public var pendingReload = false
    @JvmField
    public var isDestroyed = false
    @JvmField
    public var hasOverlay = false
    private var isLoaded = false
    public var onScrollChangedCallback: OnScrollChangedCallback? = null
    public var bmcWebChromeClient: BmcWebChromeClient? = null
    /**
     * Throws if the fragment is not attached to an activity. The host field is set before
     * initSettings because initSettings picks the clients from whichever host is non-null.
     */
    constructor(fragment: BMCBaseFragment) : super(fragment.activity!!) {
        fragmentRef = fragment
        initSettings()
    }
    constructor(activity: BMCActivity) : super(activity) {
        bmcActivity = activity
        initSettings()
    }
    constructor(activity: BMCSlideFragmentActivity) : super(activity) {
        slideActivity = activity
        initSettings()
    }

    fun getFragment(): BMCBaseFragment? {
        return fragmentRef
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initSettings() {
        // Passing true clears disk-cached files as well as the memory cache.
        clearCache(true)
        isFocusable = true
        BMCInit.buildType.apply {
            when(this) {
                "dev" -> {
                    // This is a static WebView switch, so in dev builds it enables debugging for
                    // every WebView in the process.
                    setWebContentsDebuggingEnabled(true)
                }
                else -> {
                }
            }
        }
        settings.apply {
            defaultTextEncodingName = "UTF-8"
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            databaseEnabled = true
            builtInZoomControls = true
            useWideViewPort = true
            // With LOAD_NO_CACHE, every load goes to the network instead of the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            textZoom = 100
            setSupportZoom(true)
            displayZoomControls = false
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        // Every page loaded in this view can reach the BMCManager object under the JavaScript name
        // "BMCManager".
        addJavascriptInterface(BMCManager, "BMCManager")
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The CookieManager is shared by the whole app; the third-party cookie setting applies
            // to this view only.
            setAcceptThirdPartyCookies(this@BmcWebView, true)
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The first non-null host wins, checked in the order fragment, activity, slide activity.
        // If all three are null, no clients are installed.
        if (fragmentRef != null) {
            fragmentRef?.apply {
                webViewClient = BMCWebViewClient(this, this@BmcWebView)
                bmcWebChromeClient = BmcWebChromeClient(activity!!, this@BmcWebView)
                webChromeClient = bmcWebChromeClient
            }
        } else if (bmcActivity != null) {
            bmcActivity?.apply {
                webViewClient = BMCWebViewClient(this, this@BmcWebView)
                bmcWebChromeClient = BmcWebChromeClient(this, this@BmcWebView)
                webChromeClient = bmcWebChromeClient
            }
        } else if (slideActivity != null) {
            slideActivity?.apply {
                webViewClient = BMCWebViewClient(this, this@BmcWebView)
                bmcWebChromeClient = BmcWebChromeClient(this, this@BmcWebView)
                webChromeClient = bmcWebChromeClient
            }
        }
    }

    fun isLoadedState(): Boolean {
        return isLoaded
    }

    fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

   /**
    * The callback receives only the new scroll position, after the base class has handled the
    * change.
    */
   override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
        super.onScrollChanged(x, y, oldX, oldY)
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback!!.onScrolled(x, y)
        }
    }

    fun setFragment(fragment: BMCBaseFragment?) {
        this.fragmentRef = fragment
        // A null fragment, or one not attached to an activity, throws here. The existing clients
        // are replaced with new ones built for this fragment.
        this.bmcWebChromeClient = BmcWebChromeClient(fragment!!.activity!!, this)
        this.webViewClient = BMCWebViewClient(fragment, this)
        this.webChromeClient = bmcWebChromeClient
    }

    interface OnScrollChangedCallback {
        fun onScrolled(x: Int, y: Int)
    }
}
