/*
 * Handles a JSON command whose "id" picks an action; only "BADGE_BUTTON" does anything. Its
 * "param" object is posted through the plugin's handler to a static helper that sets a badge on
 * the hosting web fragment. JSON errors are printed and not reported back.
 */
package com.galvetia.bizmob.plugin.base

import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCWebFragment
import org.json.JSONException
import org.json.JSONObject

class SetAppPlugin : BMCPlugin() {
    public override fun handle(data: JSONObject?) {
        try {
            val servType = data!!.getString("id")
            // Without a "param" object nothing runs, even for a known id.
            if (!data.has("param")) return
            val param = data.getJSONObject("param")
            when (servType) {
                "BADGE_BUTTON" -> postBadgeUpdate(param)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun postBadgeUpdate(param: JSONObject) {
        handler.post { applyBadgeButton(param, this) }
    }

    companion object {
        private fun applyBadgeButton(param: JSONObject, plugin: SetAppPlugin) {
            try {
                // Missing keys fall back to an empty id, a count of 0 and an empty callback, so a
                // bare param still reaches setBadgeCount.
                val id = if (param.has("button_id")) param.getString("button_id") else ""
                val count = if (param.has("count")) param.getInt("count") else 0
                val callback = if (param.has("callback")) param.getString("callback") else ""
                // A host that is not a Fragment makes the call a no-op.
                if (plugin.host is Fragment) {
                    val fragment = (plugin.fragment as BMCWebFragment?)!!
                    fragment.setBadgeCount(id, count, callback)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
