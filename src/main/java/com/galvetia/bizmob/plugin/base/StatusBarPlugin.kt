/*
 * Answers a status bar request in one of two ways. By default it reports the system status bar
 * height in pixels. With type "set" it stores mode, colour and light mode on the newest fragment
 * and applies them on the UI thread. Either way the listener gets a "result" flag under the
 * callback name. pluginParam, callback and statusType are fields, so a later call that omits a key
 * reuses the earlier value.
 */
package com.galvetia.bizmob.plugin.base

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import org.json.JSONException
import org.json.JSONObject

class StatusBarPlugin : BMCPlugin() {
    private var pluginParam: JSONObject? = null
    private val identity: String = this.toString()
    private var statusType = ""

    override fun handle(data: JSONObject?) {
        val resultData = JSONObject()
        try {
            // If "param" is absent, the previous call's param is reused; on a first call it is
            // null, so the !! below throws and the result is false.
            if (data!!.has("param")) pluginParam = data.getJSONObject("param")
            if (pluginParam!!.has("callback")) callback = pluginParam!!.getString("callback")
            if (pluginParam!!.has("type")) statusType = pluginParam!!.getString("type")
            // Any type other than "set", including none at all, is treated as a height query.
            if (!statusType.equals("set", ignoreCase = true)) {
                resultData.put("status_height", activity!!.resources.getDimensionPixelSize(activity!!.resources.getIdentifier("status_bar_height", "dimen", "android")))
            } else {
                try {
                    // The most recently opened fragment receives the status bar settings
                    val fragment = BMCInit.fragments[BMCInit.fragments.size - 1] as BMCBaseFragment
                    if (pluginParam!!.has("mode")) fragment.statusBarMode = pluginParam!!.getString("mode")
                    if (pluginParam!!.has("bgColor")) fragment.statusBarBgColor = pluginParam!!.getString("bgColor")
                    if (pluginParam!!.has("lightMode")) fragment.statusBarLightMode = pluginParam!!.getBoolean("lightMode")
                    // The fields are set on the calling thread; only applying them through the
                    // activity is posted to the UI thread.
                    activity!!.runOnUiThread { applyFragmentStyle(this, fragment) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            resultData.put("result", true)
        } catch (e: JSONException) {
            e.printStackTrace()
            resultData.put("result", false)
        } catch (e: Exception) {
            resultData.put("result", false)
        }
        listener!!.onPluginEvent("callback", callback, resultData)
    }

    companion object {
        private fun applyFragmentStyle(plugin: StatusBarPlugin, fragment: BMCBaseFragment) {
            (plugin.activity as BMCSlideFragmentActivity).applyStatusBarMode(fragment.statusBarMode, fragment.statusBarBgColor, fragment.statusBarLightMode)
        }
    }
}
