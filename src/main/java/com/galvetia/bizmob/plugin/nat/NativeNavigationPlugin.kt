/*
 * Routes a web request to the sliding-panel activity, which moves either to a page by name or to a
 * panel by index. handle reads each option from the request's param object, using defaults for any
 * that are absent, and stores the callback name on the plugin. It then hands the message and the
 * whole param object to the activity. Nothing happens when the hosting activity is not a
 * NativeSlideFragmentActivity, and this class sends no callback itself.
 */
package com.galvetia.bizmob.plugin.nat

import com.galvetia.bizmob.base.ntv.NativeSlideFragmentActivity
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * 네이티브 SlidingPanel 네비게이션 플러그인<br><br>
 *
 * 사용 예) <br>
 * 1. 페이지명으로 페이지 이동<br>
 * bmc.plugin('NativeNavigationPlugin', 'handle', { <br>
 * 	page_name:'BFC_STG_SYSSETUPS',<br>
 * 	message:{}, // 전달할 메시지<br>
 * 	callback:'navigationCallback'<br>
 * });<br>
 * 2. 인텍스로 페이지 이동<br>
 * bmc.plugin('NativeNavigationPlugin', 'handle', { <br>
 * 	type: 'index',<br>
 * 	index: 1,<br>
 * 	message:{},<br>
 * 	callback:'navigationCallback'<br>
 * });<br>
 */
class NativeNavigationPlugin : BMCPlugin() {

    /*
   * (non-Javadoc)
   * @see com.galvetia.bizmob.core.plugin.BMCPlugin#handle(org.json.JSONObject)
   */
    public override fun handle(data: JSONObject?) {
        try {

            val jsonParam = data!!.getJSONObject("param")
            val activity = activity as BMCFragmentActivity?

            var pageName = ""
            var message = JSONObject()
            var type = ""
            var index = 0

            // page_name
            if (jsonParam.has("page_name")) {
                pageName = jsonParam.getString("page_name")
            }
            // callback
            if (jsonParam.has("callback")) {
                // Assigns the plugin's inherited callback field, so the name outlives this call,
                // but handle itself never fires it.
                callback = jsonParam.getString("callback")
            }
            // message
            if (jsonParam.has("message")) {
                message = jsonParam.getJSONObject("message")
            }
            // type
            if (jsonParam.has("type")) {
                type = jsonParam.getString("type")
            }
            // index
            if (jsonParam.has("index")) {
                index = jsonParam.getInt("index")
            }

            if (activity is NativeSlideFragmentActivity) {
                // Only the exact string index selects index navigation. An absent or different
                // type, such as page, falls through to page-name navigation, where a missing
                // page_name arrives as an empty string and a missing index as 0.
                if (type == "index") {
                    activity.navigateToIndex(index, message, jsonParam)
                } else {
                    activity.navigateToPage(pageName, message, jsonParam)
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
