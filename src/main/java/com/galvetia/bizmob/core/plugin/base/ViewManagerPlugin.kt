/*
 * Turns JSON commands from a web page into screen navigation on the hosting activity: pushing a
 * new web fragment, reloading the attached one, popping a fragment, and driving a slide-out menu
 * drawer. handle reads "id" and "param", keeps any service name for later error responses, and
 * routes each id to one private method. showWeb copies selected param fields into a Bundle for a
 * newly built fragment. replaceWeb writes the same kinds of fields into the attached fragment's
 * existing arguments and then loads the target page into the web view. Menu commands act only when
 * the activity is a BMCSlideFragmentActivity, and they are posted to the handler.
 */
package com.galvetia.bizmob.core.plugin.base

import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import com.galvetia.bizmob.core.view.fragment.BMCWebFragment
import org.json.JSONException
import org.json.JSONObject

class ViewManagerPlugin : BMCPlugin() {
    private val callbackKey = "callback"
    private val dataKey = "data"
    private val targetPageKey = "target_page"
    private val messageKey = "message"
    private val paramKey = "param"
    /**
     * Keeps its value across calls, so a REPLACE_WEB without target_page loads whatever page an
     * earlier call set, or "" at first.
     */
    private var targetPage = ""
    /**
     * Assigned by showWeb, replaceWeb and popView before they read it; reading it before any of
     * them has run throws UninitializedPropertyAccessException.
     */
    private lateinit var currentParam: JSONObject
    /**
     * Overwritten only when a request carries service_name, so the error response in
     * sendDataMenuViewOnUi may name the service of an earlier request.
     */
    private var serviceName = ""

    override fun handle(data: JSONObject?) {
        try {
            // A null data throws NullPointerException, which the JSONException handler below does
            // not catch; "param" is required for every id.
            val id = data!!.getString("id")
            val param = data.getJSONObject(paramKey)
            if(data.has("service_name")){
                this.serviceName = data.getString("service_name")
            }

            // Ids not listed here are ignored without any response.
            when (id) {
                "SHOW_WEB" -> showWeb(data)
                "REPLACE_WEB" -> replaceWeb(data)
                "POP_VIEW" -> popView(data)
                "SHOW_MENU_VIEW" -> showMenuView(param)
                "CLOSE_MENU_VIEW" -> closeMenuView(param)
                "CREATE_MENU_VIEW" -> createMenuView(param)
                "SEND_DATA_MENU_VIEW" -> sendDataMenuView(param)
            }
        } catch (e: JSONException) {
            // JSONExceptions thrown inside showWeb, replaceWeb or popView also end here, so their
            // remaining steps are skipped.
            e.printStackTrace()
        }

    }

    private fun showWeb(data: JSONObject) {
        currentParam = data.getJSONObject(paramKey)
        val bnd = Bundle()

        if (currentParam.has(messageKey)) {
            val msg = currentParam.getJSONObject(messageKey)

            // Defaults to 0 when bizMOBLayout or its frameCount is absent; message
            // {"bizMOBLayout":{"frameCount":2}} stores 2.
            var frameCount = 0

            if (msg.has("bizMOBLayout")) {
                val bizMOBLayout = msg.getJSONObject("bizMOBLayout")

                if (bizMOBLayout.has("frameCount")) {
                    frameCount = bizMOBLayout.getInt("frameCount")
                }
            }

            bnd.putString(dataKey, msg.toString())
            bnd.putInt("frameCount", frameCount)
        } else {
            // Without a message, data is an empty string and frameCount is not stored at all.
            bnd.putString(dataKey, "")
        }

        if (currentParam.has(targetPageKey)) {
            bnd.putString(targetPageKey, currentParam.getString(targetPageKey))
        }

        if (currentParam.has("orientation")) {
            bnd.putString("orientation", currentParam.getString("orientation"))
        }

        if (currentParam.has(callbackKey)) {
            bnd.putString(callbackKey, currentParam.getString(callbackKey))
        }

        if (currentParam.has("method")) {
            bnd.putString("method", currentParam.getString("method"))
        }

        if (currentParam.has("target_page_param")) {
            // Here target_page_param must be a JSON object, otherwise getJSONObject throws and no
            // fragment is pushed.
            bnd.putString("target_page_param", currentParam.getJSONObject("target_page_param").toString())
        }

        if (currentParam.has("page_name")) {
            bnd.putString("page_name", currentParam.getString("page_name"))
        }

        if (currentParam.has("hardware_accelator")) {
            bnd.putBoolean("hardware_accelator", currentParam.getBoolean("hardware_accelator"))
        }

        if (currentParam.has("animation")) {
            bnd.putBoolean("animation", currentParam.getBoolean("animation"))
        }

        if (currentParam.has("effect")) {
            bnd.putString("effect", currentParam.getString("effect"))
        }

        if (currentParam.has("fixlayer")) {
            // fixlayer may be an object, which is serialised to text, or any other value, which is
            // read as a string.
            if (currentParam.get("fixlayer") is JSONObject) {
                bnd.putString("fixlayer", currentParam.getJSONObject("fixlayer").toString())
            } else {
                bnd.putString("fixlayer", currentParam.getString("fixlayer"))
            }
        }

        try {
            // The fragment class is instantiated reflectively through its no-argument constructor;
            // a null class throws NullPointerException, which these catches do not cover.
            val fragment = BMCInit.settingsActivityClass!!.newInstance() as BMCBaseFragment

            // Arguments are attached before pushFragment so the fragment has them when it starts.
            fragment.setArguments(bnd)

            (activity as BMCFragmentActivity).pushFragment(fragment, currentParam)
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Edits the attached fragment's own arguments instead of creating a fragment; attachedFragment
     * and its arguments must be non-null, and it must be a BMCWebFragment.
     */
    private fun replaceWeb(data: JSONObject) {
        currentParam = data.getJSONObject(paramKey)

        if (currentParam.has(targetPageKey)) {

            targetPage = currentParam.getString(targetPageKey)

            if (currentParam.has(callbackKey)) {
                attachedFragment!!.arguments!!.putString(callbackKey, currentParam.getString(callbackKey))
            }

            if (currentParam.has(messageKey)) {
                attachedFragment!!.arguments!!.putString(dataKey, currentParam.getString(messageKey))
            } else {
                attachedFragment!!.arguments!!.putString(dataKey, "")
            }

            if (currentParam.has("orientation")) {
                attachedFragment!!.arguments!!.putString("orientation", currentParam.getString("orientation"))
            }

            attachedFragment!!.arguments!!.putString("dataKey", "")

            if (currentParam.has("method")) {
                attachedFragment!!.arguments!!.putString("method", currentParam.getString("method"))
            }

            if (currentParam.has("target_page_param")) {
                attachedFragment!!.arguments!!.putString("target_page_param", currentParam.getString("target_page_param"))
            }

            if (currentParam.has("page_name")) {
                attachedFragment!!.arguments!!.putString("page_name", currentParam.getString("page_name"))
            }

            if (currentParam.has("hardware_accelator")) {
                attachedFragment!!.arguments!!.putBoolean("hardware_accelator", currentParam.getBoolean("hardware_accelator"))
            }

            // Unlike showWeb, animation and effect are always written here, defaulting to false
            // and "none".
            val isAnim = if (currentParam.has("animation")) {
                currentParam.getBoolean("animation")
            } else {
                false
            }
            attachedFragment!!.arguments!!.putBoolean("animation", isAnim)

            val animType = if (currentParam.has("effect")) {
                currentParam.getString("effect")
            } else {
                "none"
            }

            attachedFragment!!.arguments!!.putString("effect", animType)

            (attachedFragment as BMCWebFragment).loadPageNameFromArguments()
        }

        // Posted to the handler so loadUrl runs there; it runs even when target_page was absent.
        handler.post {
            if (webView != null) {
                val result = ResourceUtil.resolveImagePath(targetPage)

                // A null path from resolveImagePath leaves the current page loaded.
                if (result != null) {
                    webView!!.loadUrl(result)
                }
            }
        }
    }

    /**
     * The whole param object goes to closeFragment.
     */
    private fun popView(data: JSONObject) {
        currentParam = data.getJSONObject(paramKey)
        (activity as BMCFragmentActivity).closeFragment(currentParam)
    }

    /**
     * Activities of any other type ignore this command silently.
     */
    private fun showMenuView(param: JSONObject) {
        if (activity is BMCSlideFragmentActivity) {
            handler.post { showMenuViewOnUi(param) }
        }
    }

    private fun showMenuViewOnUi(param: JSONObject) {
        try {
            // Used when message has no speed; a missing message or target_view throws, is printed,
            // and the drawer stays closed.
            var speed = 600
            val message = param.getJSONObject(messageKey)

            if (message.has("speed")) {
                speed = message.getInt("speed")
            }

            // 메뉴뷰가 overlap 방식일때
            if (param.has("slide_overlap") && param.getBoolean("slide_overlap")) {
                (activity as BMCSlideFragmentActivity).animationType = "overlap"
            } else {
                (activity as BMCSlideFragmentActivity).animationType = "push"
            }

            (activity as BMCSlideFragmentActivity).openDrawer(param.getString("target_view"), message, speed)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun closeMenuView(param: JSONObject) {
        if (activity is BMCSlideFragmentActivity) {
            handler.post { closeMenuViewOnUi(param) }
        }
    }

    private fun closeMenuViewOnUi(param: JSONObject) {
        val bundle = Bundle()

        // A missing message or target_view is only printed, and the drawer is not closed.
        try {
            bundle.putString(messageKey, param.getJSONObject(messageKey).toString())

            (activity as BMCSlideFragmentActivity).closeDrawer(param.getString("target_view"), param.getJSONObject(messageKey))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun createMenuView(param: JSONObject) {
        if (activity is BMCSlideFragmentActivity) {
            handler.post { createMenuViewOnUi(param) }
        }
    }

    private fun createMenuViewOnUi(param: JSONObject) {
        try {
            (activity as BMCSlideFragmentActivity).configureDrawer(param)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun sendDataMenuView(param: JSONObject) {
        if (activity is BMCSlideFragmentActivity) {
            handler.post { sendDataMenuViewOnUi(param) }
        }
    }

    private fun sendDataMenuViewOnUi(param: JSONObject) {
        val bundle = Bundle()
        // callback, message and target_view are all required; a missing one throws and leads to
        // the error response below.
        try {
            bundle.putString(callbackKey, param.getString(callbackKey))
            bundle.putString(messageKey, param.getJSONObject(messageKey).toString())
            (activity as BMCSlideFragmentActivity).sendCallback(
                    param.getString("target_view"),
                    param.getString(callbackKey),
                    param.getJSONObject(messageKey)
            )
        } catch (e: Exception) {
            e.printStackTrace()

            var msg = "error"

            // Only a NullPointerException gets the specific message; any other failure reports
            // "error".
            if (e is NullPointerException) {
                msg = "view is null"
            }
            var response = JSONObject()

            try {
                response.put("service_name", serviceName)
                response.put("param", param)
                response.put("error_message", msg)
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

            // Sent under the stored serviceName, which may be "" if no request has supplied one.
            BMCManager.sendResponse("error", serviceName, response)
        }
    }


}
