/*
 * Uploads local files in one multipart HTTP POST and passes the server's JSON reply back through
 * the plugin listener. handle checks the request id and runs uploadFiles. uploadFiles resolves
 * each listed file, adds it to a ProgressMultipartEntity whose listener pushes percentages to the
 * shared progress dialog, and posts the body to the base URL's upload path. An exception thrown
 * along the way is caught in handle, which sends a failure result to the same callback name and
 * dismisses the dialog. All dialog work is posted to handler, and the progress field holds the
 * highest percentage shown so far.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.ProgressDialog
import android.util.Log
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.http.HttpClientHolder
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.util.EntityUtils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset

class UploadPlugin : BMCPlugin() {

    /**
     * Holds the request's param object; it is only set on the error path in handle, where it is
     * read for the callback name.
     */
    private var params: JSONObject? = null

    fun uploadFiles(jsonData: JSONObject?) {

        // jsonData must be non-null and carry a param object with list and callback, otherwise the
        // thrown exception lands in handle's catch.
        val param = jsonData!!.getJSONObject("param")
        val url = CoreDefaults.getBaseUrl() + "upload/"

        Logger2.info("UploadPlugin", "uploadURL: $url")
        val fileInfoList = param.getJSONArray("list")

        // The dialog is shown before the body is built; this method only dismisses it after a 200
        // response, and otherwise handle's catch does.
        postProgressAction("SHOW_PROGRESS")
        val reqEntity: ProgressMultipartEntity
        reqEntity = ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                null, Charset.forName("UTF-8"),
                object: ProgressMultipartEntity.ProgressListener {
                    override fun onProgress(bytes: Long, totalLength: Float) {
                        try {
                            // A zero-byte report marks the start of a write, so the high-water
                            // mark is reset and the percentages start over.
                            if (bytes == 0L) {
                                progress = 0
                            }
                            // Example: 512000 bytes of 2048000 gives 25; only values above the
                            // last shown percentage are posted, so the dialog gets at most one
                            // update per whole-percent rise.
                            val progressValue = (bytes / totalLength * 100).toInt()
                            if (progress < progressValue) {
                                handler.post(object: Runnable {
                                    override fun run() {
                                        if (primaryDialog != null){
                                            (primaryDialog as ProgressDialog).setProgress(progressValue)
                                        }
                                    }
                                })
                                // The posted runnable uses its own captured progressValue, so
                                // changing this field afterwards does not affect that update.
                                progress = progressValue
                            }
                        } catch (e: Exception) {
                            // Errors while reporting progress are only printed, so they do not
                            // abort the upload.
                            e.printStackTrace()
                        }

                    }
                })
        val size = fileInfoList.length()
        // Each list entry needs file_name, source_path and source_path_type; FileUtil turns the
        // type and path into the local file path.
        for (i in 0 until size) {
            val fileInfo = fileInfoList.getJSONObject(i)
            val fileInputName = (i + 1).toString()
            val fileName = fileInfo.getString("file_name")
            val sourcePath = fileInfo.getString("source_path")
            val sourcePathType = fileInfo.getString("source_path_type")
            val file = File(FileUtil.resolvePath(sourcePathType, sourcePath))

            // A missing file aborts the whole request before anything is sent, and handle's catch
            // reports it.
            if (!file.exists()) {
                throw FileNotFoundException()
            }
            val result = String(fileName.toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
            Logger2.info("UploadPlugin", "status code = $fileName : $result")
            // The part name is the entry's file_name, so entries that share a name produce several
            // parts under that one name.
            reqEntity.addPart(result, FileBody(file))
        }
        val httpPost = HttpPost(url)
        httpPost.entity = reqEntity
        // HttpClientHolder must already hold a client; a null value throws here.
        val client = HttpClientHolder.httpClient!!
        val responses = client.execute(httpPost)

        val statusCode = responses.statusLine.statusCode
        Logger2.info("UploadPlugin", "status code = $statusCode")
        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (statusCode != 200) {
            throw Exception("Http Error $statusCode")
        }
        val responseString = EntityUtils.toString(responses.entity, "UTF-8")
        postProgressAction("DISMISS_PROGRESS")
        val callback = param.getString("callback")
        // The response body must parse as a JSON object; WebUtils.putResult wraps it with a true
        // flag before the listener gets it under the request's callback name.
        val result = WebUtils.putResult(true, JSONObject(responseString), "")
        listener!!.onPluginEvent("callback", callback, result)
    }

    override fun handle(jsonData: JSONObject?) {
        try {
            val pluginId = jsonData!!.getString("id")

            // Only the FILE_UPLOAD id does anything; other ids return without any callback.
            if (pluginId == "FILE_UPLOAD") {
                uploadFiles(jsonData)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                params = jsonData!!.getJSONObject("param")
                // An empty callback name is sent when param has none.
                var callback = ""
                if (params!!.has("callback")) {
                    callback = params!!.getString("callback")
                }
                val result = JSONObject()
                result.put("result", false)
                // The exception object itself is stored, not only its message.
                result.put("exception_msg", e)
                listener!!.onPluginEvent("callback", callback, result)
            } catch (je: JSONException) {
                je.printStackTrace()
            }

            // Dismissal is still attempted when building or sending the failure callback threw a
            // JSONException.
            try {
                postProgressAction("DISMISS_PROGRESS")
            } catch (je: JSONException) {
                je.printStackTrace()
            }

        }

    }

    /**
     * Runs on the handler's thread so the dialog is only touched there; unknown type strings do
     * nothing, and both branches skip when primaryDialog is null.
     */
    private fun postProgressAction(type: String) {
        handler.post(object: Runnable {
            override fun run() {
                if (type == "SHOW_PROGRESS") {
                    if (primaryDialog != null) {
                        primaryDialog!!.setTitle("")
                        (primaryDialog as ProgressDialog).setMessage(activity!!.getString(ResourceIds.getStringId(activity!!, "pleaseWait")))
                        (primaryDialog as ProgressDialog).show()
                    }
                } else if (type == "DISMISS_PROGRESS") {
                    // The bar is reset to zero before dismissing, so the next upload starts from
                    // an empty bar.
                    if (primaryDialog != null) {
                        (primaryDialog as ProgressDialog).setProgress(0)
                        (primaryDialog as ProgressDialog).dismiss()
                    }
                }
            }
        })
    }

    /**
     * Highest percentage posted to the dialog during the current upload.
     */
    private var progress: Int = 0

    /**
     * Retrofit callback: a successful body is turned into text, parsed as a JSON object and sent
     * to the listener, and then the dialog is dismissed.
     */
    private val uploadCallback = object: Callback<Any> {

        override fun onFailure(call: Call<Any>, t: Throwable) {
            TODO("Not yet implemented")
        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            try {
                if (response.isSuccessful) {
                    Log.i("httpRetrofitHandler", "success")
                    Log.d("body==>", "" + response.body())
                    Log.d("isSuccessful==>", response.isSuccessful.toString())
                    Log.d("message==>", response.message() + "")
                    Log.d("raw==>", "" + response.raw())
                    Log.d("raw().networkResponse()", "" + response.raw().networkResponse)
                    Logger2.debug("TAG", "HttpResponse response obj = " + response.body())
                    // body().toString() must yield JSON object text, otherwise the JSONException
                    // is caught below and neither the callback nor the dismissal happens.
                    val result = WebUtils.putResult(true, JSONObject(response.body().toString()), "")
                    listener!!.onPluginEvent("callback", this@UploadPlugin.callback, result)
                    postProgressAction("DISMISS_PROGRESS")
                } else {
                    Logger2.debug("TAG", "response 실패")
                    handler.post {
                        // Builds the error result for a failed HTTP response
                        val json = JSONObject()
                        val header = JSONObject()
                        try {
                            json.put("header", header)
                            json.put("body", JSONObject())
                            header.put("result", false)
                            // Example: a 404 response gives the error code HE0404.
                            header.put("error_code", "HE0" + response.code())
                            header.put("error_text", "HTTP Response Error")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
