/*
 * Stores the request's param and, for a SET_APP request, hands it to the hosting screen on the web
 * view's thread. A fragment host receives it through handleParams and an activity host through
 * handleJson. pendingParam carries the value from handle to the posted applySetApp.
 */
package com.galvetia.bizmob.core.plugin.base

import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import org.json.JSONException
import org.json.JSONObject

class SetAppPlugin : BMCPlugin() {
    private var pendingParam: JSONObject? = null

    public override fun handle(json: JSONObject?) {
        try {
            val id = json!!.getString("id")

            if (json.has("param")) {
                pendingParam = json.getJSONObject("param")

                // Requests with other ids only replace pendingParam. A fragment host that uses its
                // secondary web view is skipped, so nothing is applied.
                if (id == "SET_APP" && host != null) {
                    if (host is Fragment && !(attachedFragment as BMCBaseFragment).useSecondaryWebView) {
                        scheduleSetApp()
                    } else if (host !is Fragment) {
                        scheduleSetApp()
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun scheduleSetApp() {
        webView!!.post { applySetApp() }
    }

    private fun applySetApp() {
        // The activity branch is skipped when the activity is finishing, so a post that arrives
        // late is dropped.
        if (host is Fragment && attachedFragment != null) {
            (attachedFragment as BMCBaseFragment).handleParams(pendingParam!!)
        } else if (activity != null && !activity!!.isFinishing) {
            (activity as BMCActivity).handleJson(pendingParam)
        }
    }
}
