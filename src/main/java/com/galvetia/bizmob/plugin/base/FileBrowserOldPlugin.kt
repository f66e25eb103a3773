/*
 * Starts FileBrowserActivity for a file pick and, when it returns, sends the chosen path to the
 * web side as a callback event through listener.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.Intent

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.view.filebrowser.FileBrowserActivity

import org.json.JSONException
import org.json.JSONObject

class FileBrowserOldPlugin: BMCPlugin() {
    public override fun handle(data: JSONObject?) {
        try {
            // Without a param object, no browser opens and no callback is ever sent.
            if(data!!.has("param")) {
                val param = data.getJSONObject("param")
                if(param.has("callback")) {
                    callback = param.getString("callback")
                }

                val intentFileBrowser = Intent(activity, FileBrowserActivity::class.java)
                startActivityForResult(intentFileBrowser, fileRequestCode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)

        var path: String? = ""

        // The event always reports result true. file_path stays an empty string when the user
        // cancels or another request code arrives.
        if (reqCode == fileRequestCode && resCode == Activity.RESULT_OK) {
            path = intent!!.getStringExtra("filePath")
        }

        val data = JSONObject()
        try {
            data.put("result", true)
            data.put("error_message", "")
            // If the activity returned no filePath extra, path is null, and org.json's put with a
            // null value leaves file_path out.
            data.put("file_path", path)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        listener!!.onPluginEvent("callback", callback, data)
    }

    companion object {

        private var fileRequestCode = 8211
    }
}
