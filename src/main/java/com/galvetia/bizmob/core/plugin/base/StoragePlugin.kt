/*
 * Writes or removes string settings through manager for SET_FSTORAGE and REMOVE_FSTORAGE requests.
 * Other ids are ignored, and a request without param does nothing.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class StoragePlugin : BMCPlugin() {
    private var storageParam: JSONObject? = null
    private val idKey = "id"
    private val paramKey = "param"
    private val dataKey = "data"
    private val keyKey = "key"
    private val valueKey = "value"

    public override fun handle(json: JSONObject?) {
        try {
            val id = json!!.getString(idKey)

            if (id == "SET_FSTORAGE") {
                saveToStorage(json)
            } else if (id == "REMOVE_FSTORAGE") {
                removeFromStorage(json)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * JSON errors propagate to handle, where they are printed. Entries stored before the bad one
     * stay stored.
     */
    @Throws(JSONException::class)
    private fun saveToStorage(json: JSONObject?) {
        if (json!!.has(paramKey)) {
            storageParam = json.getJSONObject(paramKey)

            val array = storageParam!!.getJSONArray(dataKey)
            val l = array.length()

            for (i in 0 until l) {
                // Each data entry is an object with a key and a value, and both are turned into
                // strings. For example, {"key":"a","value":1} stores "a" as "1".
                manager.putSetting(array.getJSONObject(i).get(keyKey).toString(), array.getJSONObject(i).get(valueKey).toString())
            }
        }
    }

    @Throws(JSONException::class)
    private fun removeFromStorage(json: JSONObject?) {
        if (json!!.has(paramKey)) {
            storageParam = json.getJSONObject(paramKey)

            val array = storageParam!!.getJSONArray(dataKey)
            val l = array.length()

            // Here data holds plain keys. For example, ["a","b"] clears both settings.
            for (i in 0 until l)
                manager.clearSetting(array.get(i).toString())
        }
    }
}
