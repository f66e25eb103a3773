/*
 * Forwards a navigation request from the page to the hosting BMCFragmentActivity. Type index
 * switches to a fragment by position through moveFragmentView, and any other type opens page_name
 * through navigateToPage, both getting the callback and the serialized message.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity

import org.json.JSONException
import org.json.JSONObject

class NavigationPlugin : BMCPlugin() {

    override fun handle(data: JSONObject?) {
        try {
            val activity = activity as BMCFragmentActivity?

            val serviceName = if (data!!.has("service_name")) data.getString("service_name") else ""
            val param = data.getJSONObject("param")

            // Missing callback or message become empty strings. Param, type and the index or
            // page_name value are required, and a JSON error is only printed.
            val callback = if (param.has("callback")) param.getString("callback") else ""
            val serviceParam = if (param.has("message")) param.getJSONObject("message").toString() else ""

            val type = param.getString("type")
            if (type == "index") {
                // Navigator
                activity!!.moveFragmentView(param.getInt("index"), callback, serviceParam, param)
            } else {
                activity!!.navigateToPage(serviceName, param, param.getString("page_name"), callback, serviceParam)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
