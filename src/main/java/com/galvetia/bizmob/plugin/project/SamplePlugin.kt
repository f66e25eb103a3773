/*
 * Echoes the whole request back through the listener under param's callback name. A missing field
 * or listener is printed, and no reply is sent.
 */
package com.galvetia.bizmob.plugin.project

import com.galvetia.bizmob.core.plugin.BMCPlugin

import org.json.JSONObject

/**
 * Plugin Class for project
 */
class SamplePlugin : BMCPlugin() {

    public override fun handle(data: JSONObject?) {
        try {
            val param = data!!.getJSONObject("param")
            val callback = param.getString("callback")
            this.listener!!.onPluginEvent("callback", callback, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
