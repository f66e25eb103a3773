/*
 * Shows the request's message as a toast. A duration of "long" gives a long toast, and any other
 * or missing value gives a short one.
 */
package com.galvetia.bizmob.core.plugin.base

import android.widget.Toast
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class ShowMessagePlugin : BMCPlugin() {
    private val paramKey = "param"

    override fun handle(json: JSONObject?) {
        try {
            val params = json!!.getJSONObject(paramKey)

            // A missing message shows an empty toast.
            val message = if (params.has("message")) params.getString("message") else ""
            val duration = if (params.has("duration")) params.getString("duration") else ""

            val iDuration = if (duration == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT

            // The toast is posted through the web view so that it is created on the UI thread,
            // which Toast requires.
            webView!!.post { showToast(message, iDuration) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun showToast(strMessage: String, duration: Int) {
        Toast.makeText(activity, strMessage, duration).show()
    }
}
