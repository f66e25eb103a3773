/*
 * Runs storage commands picked by the "id" key: "CLEAR_FSTORAGE" calls resetSettings on the
 * plugin's manager, and any other id does nothing.
 */
package com.galvetia.bizmob.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class StoragePlugin : BMCPlugin() {
    public override fun handle(json: JSONObject?) {
        try {
            val servType = json!!.getString("id")
            when (servType) {
                "CLEAR_FSTORAGE" -> manager.resetSettings()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
