/*
 * Reads a session timeout in seconds from the bridge request, stores it in the shared
 * SessionManager and replies with the value now in effect. Any failure is only printed, and no
 * callback is sent.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.session.SessionManager
import org.json.JSONObject

class SessionTimeoutPlugin : BMCPlugin() {
    public override fun handle(json: JSONObject?) {
        val responseData = JSONObject()

        try {
            val param = json!!.getJSONObject("param")
            val timeout = if (param.has("session_timeout")) param.getInt("session_timeout") else 1800

            // A negative value keeps the previous timeout, so the reply then reports the old
            // setting.
            if (timeout >= 0) {
                SessionManager.timeoutSeconds = timeout
            }

            responseData.put("session_timeout", SessionManager.timeoutSeconds)
            sendCallback(true, responseData, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
