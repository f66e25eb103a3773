/*
 * Hosts a left and a right side drawer, each holding its own web view, beside the main fragment
 * content. onResume looks up drawerLayout, leftView and rightView once, and configureDrawer,
 * openDrawer and closeDrawer dereference these with !!, so they must run after the first resume.
 * configureDrawer sizes a side as a percentage of screen width, creates its web view once and
 * loads a page. It also installs a drawer listener that shifts the content in "push" mode and
 * sends onOpen and onClose events to the web views. openDrawer and closeDrawer store a JSON
 * payload in leftData or rightData; the listener sends it with the next event and then resets it.
 */
package com.galvetia.bizmob.core.view.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.view.custom.DrawerLayout
import com.galvetia.bizmob.core.view.webview.BmcWebView

import org.json.JSONException
import org.json.JSONObject

open class BMCSlideFragmentActivity : BMCFragmentActivity() {
    /**
     * Only configureDrawer sets this, from "enable_swipe". When true, the listener unlocks a
     * drawer after it opens, so it can be swiped shut, and locks it closed again after it closes.
     */
    var enableSwipe: Boolean = false
        private set
    /**
     * Width percentages are kept so that onConfigurationChanged can turn them back into pixel
     * widths when the screen width changes.
     */
    private var rightWidthPercent: Int = 0
    private var leftWidthPercent: Int = 0

    /**
     * Set once configureDrawer has set up a side, even if no page was loaded. openDrawer,
     * sendCallback and onConfigurationChanged skip a side while it is false.
     */
    private var leftLoaded: Boolean = false
    private var rightLoaded: Boolean = false

    /**
     * Written by the drawer listener on open and close; nothing in this class reads them.
     */
    var leftOpened: Boolean = false
    var rightOpened: Boolean = false

    var leftView: RelativeLayout? = null
    var rightView: RelativeLayout? = null
    var drawerLayout: DrawerLayout? = null
    var leftWebView: BmcWebView? = null
    var rightWebView: BmcWebView? = null
    /**
     * Payload for the next onOpen or onClose event of that side. The listener replaces it with an
     * empty object after each event, so a payload is sent once.
     */
    var leftData: JSONObject = JSONObject()
    var rightData: JSONObject = JSONObject()
    /**
     * Shared by both sides, so the last configureDrawer call decides it. Only "push" moves the
     * content with the drawer; any other value leaves the content still.
     */
    var animationType: String = "push"

    /**
     * Returns 0 when target_view is "left" or "right", and -1 otherwise. With an unknown target
     * the percentage is still stored in rightWidthPercent, and the scrim and listener are still
     * set.
     */
    fun configureDrawer(param: JSONObject): Int {
        var retValue = 0
        // Defaults when a key is missing: left side, 80 percent, empty target page.
        var widthPercent = "80%"
        var targetPage: String? = ""
        var pageUrl: String? = null
        var targetView = "left"

        try {
            if (param.has("target_view")) {
                targetView = param.getString("target_view")
            }
            try {
                if (param.has("width_percent")) {
                    widthPercent = param.getString("width_percent")
                }
                if (param.has("target_page")) {
                    targetPage = param.getString("target_page")
                }
                if (param.has("enable_swipe")) {
                    enableSwipe = param.getBoolean("enable_swipe")
                }
                if (param.has("animation_type")) {
                    animationType = param.getString("animation_type")
                }
                // "75%" becomes "75". Integer.parseInt below needs a whole number, with or without
                // the sign, and no exception it throws is caught.
                if (widthPercent.contains("%")) {
                    widthPercent = widthPercent.replace("%", "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val widthPer = Integer.parseInt(widthPercent)
        val width: Int
        run {
            val wm = windowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val screenWidth = size.x
            // Example: a 1080 px wide screen at 80 gives 1080 * 0.8 = 864 px.
            width = (screenWidth * (widthPer.toFloat() / 100f)).toInt()
        }
        if (targetView == "left") {
            leftWidthPercent = widthPer
        } else {
            rightWidthPercent = widthPer
        }

        // The scrim is the colour laid over the content while a drawer is open.
        if (UiConfig.sideMenuBackgroundVisible) {
            drawerLayout!!.setScrimColor(UiConfig.dialogOutsideColor)
        } else {
            drawerLayout!!.setScrimColor(Color.TRANSPARENT)
        }

        if(drawerLayout != null){
            // The listener is replaced on each call. Configuring both sides installs the same
            // behaviour twice, and the last one stays active.
            drawerLayout!!.setDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // Any drawer whose id is not rightView's is handled as the left one.
                    val side = if (rightView != null && drawerView.id == rightView!!.id) {
                        "right"
                    } else {
                        "left"
                    }
                    if (animationType == "push") {
                        // drawer가 slide 될때 content_wrapper를 움직인다.
                        val content = findViewById<View>(ResourceIds.getIdId(this@BMCSlideFragmentActivity,"content_wrapper"))!!
                        if (side == "left") {
                            // Example: an 864 px left drawer at slideOffset 0.5 moves the content
                            // 432 px right. The right side uses a negative width, so the content
                            // moves left.
                            content.translationX = slideOffset * drawerView.width
                        } else if (side == "right") {
                            content.translationX = slideOffset * -drawerView.width
                        }
                        drawerLayout!!.requestLayout()
                    }
                }

                override fun onDrawerOpened(drawerView: View) {
                    // onOpen goes to the drawer's own web view with the payload openDrawer stored,
                    // and that web view then takes focus.
                    if (leftView != null && drawerView.id == leftView!!.id) {
                        if (enableSwipe) drawerLayout!!.setDrawerLockMode(
                            LOCK_MODE_UNLOCKED,
                            leftView!!
                        )

                        val sendMsg = "javascript:bizMOBCore.EventManager.responser({eventname:'onOpen'}, {message:" + leftData + "});"
                        WebUtils.evaluateJavascript(leftWebView, sendMsg)
                        leftWebView!!.requestFocus()
                        leftData = JSONObject()
                        leftOpened = true
                    }
                    if (rightView != null && drawerView.id == rightView!!.id) {
                        if (enableSwipe) drawerLayout!!.setDrawerLockMode(
                            LOCK_MODE_UNLOCKED,
                            rightView!!
                        )

                        val sendMsg = "javascript:bizMOBCore.EventManager.responser({eventname:'onOpen'}, {message:" + rightData + "});"
                        WebUtils.evaluateJavascript(rightWebView, sendMsg)
                        rightWebView!!.requestFocus()
                        rightData = JSONObject()
                        rightOpened = true
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    // The last entry of BMCInit.fragments is the active page; onClose goes to
                    // its web view, not to the drawer that closed. The list must not be empty
                    // here.
                    val activeFragment = BMCInit.fragments[BMCInit.fragments.size - 1]
                    val activeWebView = activeFragment.webView
                    // Both sides send onClose to the active page's web view, with the payload
                    // closeDrawer stored. If the drawer was closed in another way, the payload is
                    // an empty object.
                    if (leftView != null && drawerView.id == leftView!!.id) {
                        if (enableSwipe) drawerLayout!!.setDrawerLockMode(
                            LOCK_MODE_LOCKED_CLOSED,
                            leftView!!
                        )

                        if (activeWebView != null) {
                            val sendMsg = "javascript:bizMOBCore.EventManager.responser({eventname:'onClose'}, {message:" + leftData + "});"
                            WebUtils.evaluateJavascript(activeWebView, sendMsg)
                        }
                        leftData = JSONObject()
                        leftOpened = false
                    }
                    if (rightView != null && drawerView.id == rightView!!.id) {
                        if (enableSwipe) drawerLayout!!.setDrawerLockMode(
                            LOCK_MODE_LOCKED_CLOSED,
                            rightView!!
                        )

                        if (activeWebView != null) {
                            val sendMsg = "javascript:bizMOBCore.EventManager.responser({eventname:'onClose'}, {message:" + rightData + "});"
                            WebUtils.evaluateJavascript(activeWebView, sendMsg)
                        }
                        rightData = JSONObject()
                        rightOpened = false
                    }
                }

                override fun onDrawerStateChanged(newState: Int) {}
            })
        }

        if (targetView == "left") {
            // The width is applied on every call. The web view is created only on the first call
            // for a side, and later calls reuse it and only load a new page.
            var params: ViewGroup.LayoutParams? = leftView!!.layoutParams
            params!!.width = width
            leftView!!.layoutParams = params
            if (leftWebView == null) {
                leftWebView = BmcWebView(this@BMCSlideFragmentActivity)
                leftWebView!!.hasOverlay = true
                leftWebView!!.setBackgroundColor(Color.WHITE)
                params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                leftView!!.addView(leftWebView, params)
            }

            if (targetPage != null) {
                // targetPage defaults to "", not null, so resolveImagePath is called whenever
                // target_view is known. A page loads only when that call returns a non-null value.
                pageUrl = ResourceUtil.resolveImagePath(targetPage)
            }
            if (pageUrl != null) {
                leftWebView!!.loadUrl(pageUrl)
            }
            leftLoaded = true

        } else if (targetView == "right") {
            var params: ViewGroup.LayoutParams? = rightView!!.layoutParams
            params!!.width = width
            rightView!!.layoutParams = params
            if (rightWebView == null) {
                rightWebView = BmcWebView(this@BMCSlideFragmentActivity)
                rightWebView!!.hasOverlay = true
                rightWebView!!.setBackgroundColor(Color.WHITE)
                params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                rightView!!.addView(rightWebView, params)
            }

            if (targetPage != null) {
                pageUrl = ResourceUtil.resolveImagePath(targetPage)
            }
            if (pageUrl != null) {
                rightWebView!!.loadUrl(pageUrl)
            }
            rightLoaded = true

        } else {
            retValue = -1
        }

        return retValue
    }

    /**
     * Does nothing when the side has no view or is not open. The early return also skips hiding
     * the keyboard, while an unknown targetView still reaches it.
     */
    fun closeDrawer(targetView: String, data: JSONObject) {
        when (targetView) {
            "left" -> {
                if (leftView == null) return
                if (!drawerLayout!!.isDrawerOpen(leftView!!)) return
                // Stored before closing so the listener's onDrawerClosed sends it in the onClose
                // event.
                leftData = data
                drawerLayout!!.closeDrawer(leftView!!)
            }
            "right" -> {
                if (rightView == null) return
                if (!drawerLayout!!.isDrawerOpen(rightView!!)) return
                rightData = data
                drawerLayout!!.closeDrawer(rightView!!)
            }
        }

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides any soft keyboard a drawer page left open, using the drawer layout's window token.
        inputManager.hideSoftInputFromWindow(drawerLayout!!.windowToken, 0)
    }

    /**
     * "center" goes through the top fragment's dispatchResponse, so that fragment must be a
     * BMCWebFragment or the cast fails. The side drawers get the callback script only after
     * configureDrawer has set them up, and any other viewType is ignored.
     */
    fun sendCallback(viewType: String, callback: String, data: JSONObject) {
        val sendMsg = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + callback + "'}, {message:" + data + "}, {});"
        if (viewType == "center") {
            val activeFragment = BMCInit.fragments[BMCInit.fragments.size - 1] as BMCWebFragment
            activeFragment.dispatchResponse(callback, data.toString(), "{}")
        } else if (viewType == "left") {
            if (leftLoaded && leftWebView != null) {
                WebUtils.evaluateJavascript(leftWebView, sendMsg)
            }
        } else if (viewType == "right") {
            if (rightLoaded && rightWebView != null) {
                WebUtils.evaluateJavascript(rightWebView, sendMsg)
            }
        }
    }

    /**
     * Only one drawer may be open at once. Opening a side while the other is open sends an error
     * response through BMCManager and opens nothing. The speed is passed on before any check, even
     * when nothing opens.
     */
    fun openDrawer(viewType: String, data: JSONObject, speed: Int) {
        drawerLayout!!.setDrawerSpeed(viewType, speed)
        // A side that configureDrawer has not set up is ignored without any response.
        if (viewType == "left" && leftLoaded) {
            if (!drawerLayout!!.isDrawerOpen(leftView!!)) {
                if (rightView != null && drawerLayout!!.isDrawerOpen(rightView!!)) {
                    val err = JSONObject()
                    try {
                        err.put("service_name", "")
                        err.put("param", "")
                        err.put("error_message", "right view is showing")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    BMCManager.sendResponse("error", "", err)
                    return
                }

                leftData = data
                drawerLayout!!.openDrawer(leftView!!)
            } else {
                if (rightView != null && rightLoaded && drawerLayout!!.isDrawerOpen(rightView!!)) {
                    val err = JSONObject()
                    try {
                        err.put("service_name", "")
                        err.put("param", "")
                        err.put("error_message", "right view is showing")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    BMCManager.sendResponse("error", "", err)
                }
            }
        } else if (viewType == "right" && rightLoaded) {
            // Mirrors the left branch, with the sides swapped.
            if (!drawerLayout!!.isDrawerOpen(rightView!!)) {
                if (leftView != null && drawerLayout!!.isDrawerOpen(leftView!!)) {
                    val err = JSONObject()
                    try {
                        err.put("service_name", "")
                        err.put("param", "")
                        err.put("error_message", "left view is showing")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    BMCManager.sendResponse("error", "", err)
                    return
                }
                rightData = data
                drawerLayout!!.openDrawer(rightView!!)
            } else {
                if (leftView != null && leftLoaded && drawerLayout!!.isDrawerOpen(leftView!!)) {
                    val err = JSONObject()
                    try {
                        err.put("service_name", "")
                        err.put("param", "")
                        err.put("error_message", "left view is showing")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    BMCManager.sendResponse("error", "", err)
                }
            }
        }
    }

    /**
     * A fragment using a secondary web view handles back itself; a page that asked for the back
     * key (HARDWARE_BACKBUTTON) gets onBackButton. Otherwise the top fragment is
     * popped and the one below is shown and made active. With a single fragment the app exits.
     */
    override fun onBackPressed() {
        val activeFragment = BMCInit.fragments[BMCInit.fragments.size -1]
        if (activeFragment.useSecondaryWebView) {
            (activeFragment as BMCWebFragment).handleCallback("", JSONObject())
        } else if (activeFragment.useBackEvent) {
            // The page asked for the back key itself (HARDWARE_BACKBUTTON useBackEvent).
            activeFragment.notifyWebView("onBackButton", "{}")
        } else if (BMCInit.fragments.size > 1) {
            // Removes the top fragment and shows the one below it in one transaction. The manager
            // is then pointed at that fragment and its web view before the list entry is dropped.
            supportFragmentManager.beginTransaction().remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                .show(BMCInit.fragments[BMCInit.fragments.size - 2])
                .commit()
            BMCManager.setCurrentFragment(BMCInit.fragments[BMCInit.fragments.size - 2])
            BMCManager.setWebView(BMCInit.fragments[BMCInit.fragments.size - 2].webView)
            BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
            // Back presses arrive on the UI thread, so this block runs at once. It tells the
            // now-top fragment that it is visible.
            runOnUiThread {
                val topFragment = BMCInit.fragments[BMCInit.fragments.size - 1]
                topFragment.onHiddenChanged(false)
            }
            val screenFragment = BMCInit.fragments[BMCInit.fragments.size - 1]
            // The revealed page restores its own screen orientation.
            screenFragment.applyScreenOrientation()
        } else {
            exitApp()
            // After exitApp the last entry is removed, which leaves BMCInit.fragments empty.
            BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Pixel widths are recomputed from the stored percentages. Example: 80 percent is 864 px
        // on a 1080 px portrait screen and 1536 px on a 1920 px landscape screen.
        if (rightLoaded || leftLoaded) {
            val wm = windowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val screenWidth = size.x

            var width: Int
            if (rightLoaded && rightView != null) {
                width = (screenWidth * (rightWidthPercent / 100.0f)).toInt()
                val params = rightView!!.layoutParams
                params.width = width
                rightView!!.layoutParams = params
            }

            if (leftLoaded && leftView != null) {
                width = (screenWidth * (leftWidthPercent / 100.0f)).toInt()
                val params = leftView!!.layoutParams
                params.width = width
                leftView!!.layoutParams = params
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The views are looked up only on the first resume. Both drawers start locked closed, so
        // neither can be swiped open; only openDrawer opens them. Swiping shut works only when
        // enable_swipe unlocked the drawer on open.
        if(drawerLayout == null){
            drawerLayout = findViewById<View>(ResourceIds.getIdId(this, "dl_activity_main")) as DrawerLayout
            leftView = findViewById<View>(ResourceIds.getIdId(this, "dl_left_view")) as RelativeLayout
            rightView = findViewById<View>(ResourceIds.getIdId(this, "dl_right_view")) as RelativeLayout
            drawerLayout!!.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)
        }
    }
}
