/*
 * Opens a map app on a text search for the request's location. The geo URI uses zero coordinates,
 * so the q query alone picks the place.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class ShowMapPlugin : BMCPlugin() {
    private val paramKey = "param"
    private val locationKey = "location"

    override fun handle(json: JSONObject?) {
        try {
            // A missing param or location throws JSONException, which is only printed.
            val map = json!!.getJSONObject(paramKey)
            val uri = Uri.parse("geo:0,0?q=${map.getString(locationKey)}")
            val mapIntent = Intent(Intent.ACTION_VIEW, uri)
            activity!!.startActivity(mapIntent)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
