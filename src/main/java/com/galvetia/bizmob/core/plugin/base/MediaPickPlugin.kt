/*
 * Lets a web page pick one image or video from the device and get back its path, file name and
 * size. handle reads the callback name and type list, builds a pick intent and starts it under
 * REQ_MEDIA. onActivityResult takes the chosen URI and has getMediaInfo read the path and size
 * through the content resolver. It then sends the result to the listener under the stored
 * callback, which handle set, so handle must run first.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.galvetia.bizmob.core.plugin.BMCPlugin

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaPickPlugin : BMCPlugin() {

    companion object {
        /**
         * Request code used both to start the pick intent and to match its result in
         * onActivityResult.
         */
        private const val REQ_MEDIA = 23252
    }

    override fun handle(data: JSONObject?) {
        try {
            if (data!!.has("param")) {
                val param = data.getJSONObject("param")
                // Stored in the inherited callback field so that onActivityResult can answer the
                // same callback. A missing callback key throws, and nothing is started.
                callback = param.getString("callback")
                var type_list = JSONArray()
                if (param.has("type_list")) {
                    type_list = param.getJSONArray("type_list")
                }
                var type = "image/*"
                if (type_list.length() > 0) {
                    type = ""
                    for (i in 0 until type_list.length()) {
                        val type_item = type_list.getString(i)
                        if (type_item == "image") {
                            type += "image/* "
                        } else if (type_item == "video") {
                            type += "video/* "
                        } else {
                            type += "$type_item "
                        }
                    }
                    type = type.trim { it <= ' ' }
                }

                val intent = Intent(Intent.ACTION_PICK)
                intent.type = type
                intent.putExtra("callback", callback)
                startActivityForResult(intent, REQ_MEDIA)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
        when (reqCode) {
            // Only a REQ_MEDIA result with a non-null intent, RESULT_OK and a stored callback
            // sends anything. A cancelled pick sends nothing.
            REQ_MEDIA -> if (intent != null) {
                if (resCode == Activity.RESULT_OK) {
                    if (callback != null) {
                        val selectedFileUri = intent.data
                        var response = JSONObject()
                        try {
                            // A found row gives result true and an images list holding that one
                            // item. A null gives result false and an empty list. Whatever response
                            // holds after a caught exception is still sent below.
                            val mediaInfo = getMediaInfo(selectedFileUri)
                            val list = JSONArray()
                            if (mediaInfo != null) {
                                response.put("result", true)
                                response.put("images", list)

                                list.put(mediaInfo)

                            } else {
                                response.put("result", false)
                                response.put("images", list)

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        listener!!.onPluginEvent("callback", callback, response)
                    }
                }
            }
        }
    }

    // 이미지 URI 정보 얻음
    fun getMediaInfo(selPhotoUri: Uri?): JSONObject? {
        var mediaInfo: JSONObject? = null
        // Only the file path and size columns are read, and only from the first row.
        val proj = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE)
        var c: Cursor? = null

        try {
            c = activity!!.contentResolver.query(selPhotoUri!!, proj, null, null, null)
            val column_index_data = c!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val column_length = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            if (c.columnCount > 0) {
                c.moveToFirst()

                val uri = c.getString(column_index_data)
                val size = c.getInt(column_length)

                var start = uri.lastIndexOf('/')
                // The name is the text after the last slash, e.g. /sdcard/DCIM/a.jpg gives a.jpg.
                // With no slash, start equals the length and the name is empty.
                start = if (start == -1) uri.length else start + 1
                val filename = uri.substring(start)

                mediaInfo = JSONObject()
                try {
                    mediaInfo.put("uri", uri)
                    mediaInfo.put("filename", filename)
                    mediaInfo.put("size", size.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            // A failure before mediaInfo is built leaves it null, which is reported as result
            // false. This includes a null URI, cursor or activity. The cursor is closed either
            // way.
            e.printStackTrace()
        } finally {
            if (c != null) {
                c.close()
            }
        }
        return mediaInfo
    }
}
