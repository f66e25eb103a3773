/*
 * Opens CrashLogListViewerActivity on the log path given as "logFilePath" in the request's param,
 * falling back to BMCInit.crashLogPath when that key is absent.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity
import org.json.JSONException
import org.json.JSONObject

class CrashLogViewerPlugin : BMCPlugin() {

    public override fun handle(data: JSONObject?) {
        try {
            // A request without a "param" object throws JSONException here, which is only printed,
            // so no viewer opens.
            val param = data!!.getJSONObject("param")
            if (param.has("logFilePath")) {
                val path = param.getString("logFilePath")
                val intent = Intent(activity, CrashLogListViewerActivity::class.java)
                intent.putExtra("logFilePath", path)
                activity!!.startActivity(intent)
            } else {
                val path = BMCInit.crashLogPath
                val intent = Intent(activity, CrashLogListViewerActivity::class.java)
                intent.putExtra("logFilePath", path)
                activity!!.startActivity(intent)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
