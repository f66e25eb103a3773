package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity
import org.json.JSONObject

class SettingViewPlugin : BMCPlugin() {
    public override fun handle(json: JSONObject?) {
        try {
            val variable = json!!.getJSONObject("param").getBoolean("isDev")
            val intent = Intent(activity, NetworkSettingActivity::class.java)
            intent.putExtra("isDev", variable)
            startActivityForResult(intent, 23254)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
