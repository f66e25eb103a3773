/*
 * Handles popup web-view requests from a web page. handle reads the request id and sends
 * SHOW_POPUP_VIEW to showPopup and DISMISS_POPUP_VIEW to dismissPopup. showPopup turns pixel
 * sizes, or screen percentages converted by computePopupSize, into a width and height, copies
 * display options into the message, and asks the host BMCWebFragment to open the popup web view.
 * dismissPopup sends the optional message back through the request's callback. Both store the
 * request's param object in the shared param field before reading it, and each catches its own
 * exceptions.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.res.Configuration
import android.util.DisplayMetrics
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCWebFragment
import org.json.JSONException
import org.json.JSONObject

class PopupViewPlugin : BMCPlugin() {

    /**
     * Overwritten by every show or dismiss request and read only within that same call.
     */
    private var param: JSONObject? = null

    /**
     * PopupView 닫기
     * @param data
     */
    private fun dismissPopup(data: JSONObject?) {
        try {
            param = data!!.getJSONObject("param")
            val parameters = if (param!!.has("message")) param!!.getJSONObject("message") else JSONObject()
            val callbackId = if (param!!.has("callback")) param!!.getString("callback") else ""

            if (host != null) {

                // A null host skips the whole dismissal, so no callback is sent.
                val bmcBaseFragment = attachedFragment as BMCBaseFragment?
                if (bmcBaseFragment!!.isTopPage) {
                    // Only on the top page does a secondary web view with pendingReload set make
                    // the fragment call onWebPageReady, and that happens before the callback.
                    val secondaryWebView = bmcBaseFragment.secondaryWebView
                    if (secondaryWebView != null) {
                        if (secondaryWebView.pendingReload) {
                            bmcBaseFragment.onWebPageReady()
                        }
                    }
                }
                val webFragment = bmcBaseFragment as BMCWebFragment
                // Without "message" the callback gets an empty object.
                webFragment.handleCallback(callbackId, parameters!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns percent of the usable screen along one axis, or 0 for any type other than width or
     * height. A fixed 25dp title bar is subtracted. In landscape the axes are swapped: width comes
     * from heightPixels minus the bar and height from widthPixels. Example: a portrait 1080x1920
     * screen at density 2.0 gives a 50px bar, so height at 50 percent is 1870*50/100 = 935, and
     * width at 33 percent is 1080*33/100 = 356 after integer truncation.
     */
    private fun computePopupSize(type: String, percent: Int): Int {
        val configuration = activity!!.resources.configuration
        val display = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(display)
        val titleBarHeight = Math.ceil(25 * activity!!.resources.displayMetrics.density.toDouble()).toInt()
        var width = 0
        var height = 0
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = display.widthPixels
            height = display.heightPixels - titleBarHeight
        } else {
            width = display.heightPixels - titleBarHeight
            height = display.widthPixels
        }

        if (type == "width") {
            width = width * percent / 100
            return width
        } else if (type == "height") {
            height = height * percent / 100
            return height
        }
        return 0
    }

    /**
     * PopupView 생성
     * @param data
     */
    private fun showPopup(data: JSONObject?) {
        try {
            param = data!!.getJSONObject("param")
            val url = param!!.getString("target_page")
            var popupWidth = if (param!!.has("width")) param!!.getInt("width") else 0
            var popupHeight = if (param!!.has("height")) param!!.getInt("height") else 0

            // width를 계산
            var fullWidth = false
            // A missing or non-positive width falls back to width_percent, which must then be
            // present as a numeric string. Otherwise the thrown exception aborts the popup.
            if (popupWidth <= 0) {
                val widthPercent = param!!.getString("width_percent").toInt()
                // Only exactly 100 marks full width, and the pixel size is still computed and
                // passed along.
                if (widthPercent == 100) fullWidth = true
                popupWidth = computePopupSize("width", widthPercent)
            }
            var fullHeight = false
            if (popupHeight <= 0) {
                val heightPercent = param!!.getString("height_percent").toInt()
                if (heightPercent == 100) fullHeight = true
                popupHeight = computePopupSize("height", heightPercent)
            }

            val message = if (param!!.has("message")) param!!.getJSONObject("message") else JSONObject()
            // These options are copied into message, which is empty when the request has none.
            if (param!!.has("base_size_orientation")) {
                val baseSizeOri = param!!.getString("base_size_orientation")
                message!!.put("base_size_orientation", baseSizeOri)
            }

            if (param!!.has("hardware_accelator")) {
                val hardwareAccelator = param!!.getBoolean("hardware_accelator")
                message!!.put("hardware_accelator", hardwareAccelator)
            }

            if (host != null) {
                val webFragment = host as BMCWebFragment

                // The popup opens only when the fragment is not using its secondary web view and
                // has none yet; in any other case the request is dropped without a reply.
                if (!webFragment.useSecondaryWebView) {
                    if (webFragment.secondaryWebView == null) {
                        webFragment.showPopupWebView(url, popupWidth, popupHeight, message!!, fullWidth,
                                fullHeight)
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unknown ids are ignored. Only JSONException is caught here, because the two helpers catch
     * their own exceptions.
     */
    public override fun handle(data: JSONObject?) {
        try {
            val action = data!!.getString("id")

            // SHOW_POPUP_VIEW
            if (action == "SHOW_POPUP_VIEW") {
                showPopup(data)
            }
            // DISMISS_POPUP_VIEW
            else if (action == "DISMISS_POPUP_VIEW") {
                dismissPopup(data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
