/*
 * Opens the request's url in whichever app handles ACTION_VIEW for that URI.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class ShowWebsitePlugin : BMCPlugin() {
    private val paramKey = "param"
    private val urlKey = "url"

    override fun handle(json: JSONObject?) {
        try {
            // A missing param or url throws before any intent is built.
            val params = json!!.getJSONObject(paramKey)
            val websiteUrl = params.getString(urlKey)
            val websiteIntent = Intent(Intent.ACTION_VIEW)
            websiteIntent.data = Uri.parse(websiteUrl)
            activity!!.startActivity(websiteIntent)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
