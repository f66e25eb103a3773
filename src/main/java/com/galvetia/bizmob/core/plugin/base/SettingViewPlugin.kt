/*
 * Opens the network settings screen with the request's isDev flag. When that screen returns a
 * type, it brings the login screen forward with that type.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity
import org.json.JSONObject

class SettingViewPlugin : BMCPlugin() {
    public override fun handle(json: JSONObject?) {
        try {
            // A missing param or isDev throws, and the error is only printed, so no screen opens.
            val isDev = json!!.getJSONObject("param").getBoolean("isDev")
            val intent = Intent(activity, NetworkSettingActivity::class.java)
            intent.putExtra("isDev", isDev)
            startActivityForResult(intent, 23254)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The saved settings' choice (kill / restart / refresh) goes to the login host as its kill_type. */
    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        // Nothing happens when the result has no intent or no type extra.
        val type = intent?.getStringExtra("type") ?: return
        activity!!.startActivity(Intent(activity, BMCInit.loginActivityClass).apply {
            putExtra("kill_type", type)
            // CLEAR_TOP with SINGLE_TOP reuses a login activity that is already running and
            // removes the screens above it, so that activity receives kill_type as a new intent
            // instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
    }
}
