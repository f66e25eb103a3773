/*
 * Lets the user pick one or more files of any type through the system content picker. handle
 * launches a chooser under request code 6384. onActivityResult turns the returned URIs into two
 * parallel arrays, the paths resolved by OverlayWindow.getFilePath and the raw URI strings, and
 * sends them through listener as a callback event. If no picker app exists, or the pick is
 * cancelled, the callback reports result false.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.OverlayWindow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileBrowserPlugin : BMCPlugin() {
    override fun handle(data: JSONObject?) {
        try {
            // getJSONObject throws when param is missing, so the JSONException branch logs it and
            // no callback is sent.
            val param = data!!.getJSONObject("param")
            if (param.has("callback")) {
                callback = param.getString("callback")
            }

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*" // 모든 파일 타입을 허용하려면 "*/*" 사용
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            // The request code 6384 must match the check in onActivityResult.
            val chooser = Intent.createChooser(intent, "file")

            try {
                startActivityForResult(chooser, 6384)
            } catch (ex: ActivityNotFoundException) {
                val resultJson = JSONObject()
                resultJson.put("result", false)
                resultJson.put("message", "지원하는 파일브라우져가 존재하지 않습니다.")
                listener!!.onPluginEvent("callback", callback, resultJson)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 6384 && Activity.RESULT_OK == resultCode) {
            val resultJson = JSONObject()
            val filePaths = JSONArray()
            val pathUris = JSONArray()
            // clipData is filled when the picker returned several files. A single pick arrives
            // only in data.data.
            if (data!!.clipData != null) {
                for (i in 0 until data.clipData!!.itemCount) {
                    val selectedFileUri = data.clipData!!.getItemAt(i).uri
                    val realPath = OverlayWindow.getFilePath(activity!!, selectedFileUri)
                    // Both arrays are filled in the same step, so entry i of file_path and entry i
                    // of uri_path describe the same picked file.
                    filePaths.put(realPath)
                    pathUris.put(selectedFileUri.toString())
                }
            } else {
                val selectedFileUri = data.data
                val realPath = OverlayWindow.getFilePath(activity!!, selectedFileUri!!)
                filePaths.put(realPath)
                pathUris.put(selectedFileUri.toString())
            }
            try {
                resultJson.put("result", true)
                resultJson.put("file_path", filePaths)
                resultJson.put("uri_path", pathUris)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            listener!!.onPluginEvent("callback", callback, resultJson)
        } else {
            val resultJson = JSONObject()
            try {
                resultJson.put("result", false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            listener!!.onPluginEvent("callback", callback, resultJson)
        }

        // The base class handler runs only after the callback has been sent.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
