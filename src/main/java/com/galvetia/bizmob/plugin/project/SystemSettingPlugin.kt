/*
 * Opens Android settings on request. A type of open_setting launches the general settings screen.
 * Any other or missing type opens this app's details page, addressed by a package: URI built from
 * the activity's package name. Failures, including a missing param or activity, are printed, and
 * no reply is sent.
 */
package com.galvetia.bizmob.plugin.project

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.galvetia.bizmob.core.plugin.BMCPlugin

import org.json.JSONObject

class SystemSettingPlugin : BMCPlugin() {

    public override fun handle(data: JSONObject?) {
        try {
            val param = data!!.getJSONObject("param")
            val type = if (param.has("type")) param.getString("type") else "open_app_info"
            if (type == "open_setting") {
                /*
                1. 설정 화면으로 이동
                */
                val intent = Intent(Settings.ACTION_SETTINGS)
                this.activity!!.startActivity(intent)
            } else {
                /*
                2. 해당 App의 설정 화면으로 이동
                */
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + this.activity!!.packageName))
                this.activity!!.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
