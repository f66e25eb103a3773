/*
 * Sends one server transaction per handle call and reports the outcome to the plugin listener as a
 * JSON object with a header and a body. handle reads the request parameters, shows a progress
 * indicator when asked, encrypts the message body unless the trcode is exempt, and enqueues an
 * asynchronous Retrofit call that responseCallback completes. Errors raised before the call is
 * enqueued are turned into an error object and reported from the finally block. The callback later
 * reads the trcode, callback and showProgress fields, so it sees whatever the most recent handle
 * call stored in them. A successful LOGIN response also captures the cookie store through flags
 * that handle sets.
 */
package com.galvetia.bizmob.core.plugin.base

import com.google.gson.JsonObject
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.util.CipherHelper
import com.galvetia.bizmob.core.util.config.AppConfig
import com.galvetia.bizmob.core.util.http.ApiServices
import com.galvetia.bizmob.core.util.http.RetrofitFactory
import com.galvetia.bizmob.core.util.log.Logger2
import org.apache.http.client.HttpResponseException
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.conn.HttpHostConnectException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

class HttpPlugin : BMCPlugin() {

    private val TAG = "HttpPlugin"

    private var trcode: String? = null
    private var readTimeout: Int = 0
    private var showProgress: Boolean = false

    /**
     * Reporting from the finally block happens only when this is false, and only the catch in
     * handle sets it to false.
     */
    private var success = true
    /**
     * Holds the error object that the catch builds for the finally block to report; successful
     * responses are delivered straight from responseCallback.
     */
    private var response: JSONObject = JSONObject()

    private var requestStartTime: Long = 0

    /**
     * Asks PROGRESS_CONTROLLER to close the indicator, but only when the current request asked for
     * progress; the listener only logs the reply.
     */
    private fun hideProgress() {
        if (showProgress) {
            try {
                val obj = JSONObject()
                val param = JSONObject()
                param.put("type", "close")
                obj.put("id", "PROGRESS_CONTROLLER")
                obj.put("param", param)
                BMCManager.execNativeCall("PROGRESS_CONTROLLER", obj, object : PluginEventListener {
                    override fun onPluginEvent(event: String, callback: String, result: JSONObject?) {
                        Logger2.debug(TAG, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = $result")
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mirrors hideProgress with type "show"; it runs only when showProgress was set true by
     * handle.
     */
    private fun showProgress() {
        if (showProgress) {
            try {
                val obj = JSONObject()
                val param = JSONObject()
                param.put("type", "show")
                obj.put("id", "PROGRESS_CONTROLLER")
                obj.put("param", param)
                BMCManager.execNativeCall("PROGRESS_CONTROLLER", obj, object : PluginEventListener {
                    override fun onPluginEvent(event: String, callback: String, result: JSONObject?) {
                        Logger2.debug(TAG, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = $result")
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * If data has no "param", nothing is sent and nothing is reported, because success stays true.
     */
    public override fun handle(data: JSONObject?) {

        try {
            if (data!!.has("param")) {
                val requestParam = data.getJSONObject("param")
                trcode = requestParam.getString("trcode")
                if (requestParam.has("callback")) {
                    // Kept in the inherited field so the asynchronous callback can report to the
                    // same callback name.
                    callback = requestParam.getString("callback")
                }

                // Both read_timeout and progress are required; a missing one throws, which the
                // catch reports as error code CE0001.
                if (requestParam.has("read_timeout")) {
                    readTimeout = requestParam.getInt("read_timeout")
                    // Written to the shared RetrofitFactory before the API service is created
                    // further down.
                    RetrofitFactory.readTimeoutMs = readTimeout.toLong()
                } else {
                    throw Exception("read_timeout not found")
                }
                if (requestParam.has("progress")) {
                    // ZZ0006 never shows progress, whatever the request says.
                    showProgress = if (trcode == "ZZ0006") false else requestParam.getBoolean("progress")
                } else {
                    throw Exception("progress not found")
                }
                showProgress()
                // Recorded after showProgress so the finally block can measure how long the
                // indicator has been visible.
                requestStartTime = System.currentTimeMillis()
                val messageObj = requestParam.getJSONObject("message")
                // LOGIN clears the stored cookies and sets enabled, so onResponse saves the cookie
                // manager's store after the first successful reply.
                when (trcode!!) {
                    "LOGIN" -> {
                        // 로그인 시 쿠키 저장소를 비우고, 응답을 받으면 다시 저장한다
                        RetrofitFactory.cookieStore = null
                        RetrofitFactory.enabled = true
                    }
                }
                val settings = manager.settingsManager!!
                // Example: trcode "LOGIN" gives the base URL followed by "LOGIN.json". This URL is
                // only logged; the request itself goes through postTrcode with the trcode.
                requestParam.put("requestURL", CoreDefaults.getBaseUrl() + trcode + ".json")
                var message = messageObj.toString()

                val requestURL = requestParam.getString("requestURL")
                Logger2.info(TAG, "USE_ENCRYPTED_COMM : " + AppConfig.useEncryptedComm)
                Logger2.info(TAG, "requestURL : $requestURL")
                Logger2.info(TAG, "before encrypt, message : $message")

                if (AppConfig.useEncryptedComm) {
                    // 세션 초기화 및 로그인 전문은 암호화하지 않는다
                    when (trcode) {
                        "ZZ0010", "ZZ0008", "ZZ0006", "LOGIN" -> {
                        }
                        else -> {
                            // With encryption on, the message must contain a JSON "body".
                            // Otherwise getJSONObject throws and the catch reports CE0001. The
                            // encrypted string replaces the body object, and message is serialized
                            // again.
                            val body = messageObj.getJSONObject("body")
                            val key = BMCInit.cipherKey
                            val body_str = body.toString()
                            messageObj.put("body", CipherHelper.encrypt(key, body_str))
                            message = messageObj.toString()
                            Logger2.info(TAG, "after encrypt, message : $message")
                        }
                    }
                }
                val baseSettings = manager.settingsManager!!
                val baseUrl = CoreDefaults.getBaseUrl()
                val serviceApi = ApiServices.createApiService(activity, baseUrl)
                // The server receives a single field, "message", holding the whole message as a
                // JSON string.
                val param = HashMap<String, Any?>()
                param["message"] = message
                val call = serviceApi.postTrcode(trcode!!, param)
                // The call runs asynchronously and responseCallback handles the result, so handle
                // returns with success still true and the finally block reports nothing.
                call!!.enqueue(responseCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val obj = JSONObject()
            val header = JSONObject()
            try {
                obj.put("header", header)
                obj.put("body", JSONObject())
                header.put("result", false)
                // The order of the branches matters: SocketTimeoutException and the Apache
                // connection exceptions are IOException subclasses, so they must be tested before
                // the general IOException branch.
                when (e) {
                    is HttpResponseException -> {
                        // Example: status 500 becomes "HE0500".
                        header.put("error_code", "HE0" + e.statusCode)
                        header.put("error_text", e.message)
                    }
                    is ConnectTimeoutException -> {
                        header.put("error_code", "NE0001")
                        header.put("error_text", e.message)
                    }
                    is HttpHostConnectException -> {
                        header.put("error_code", "NE0001")
                        header.put("error_text", e.message)
                    }
                    is SocketTimeoutException -> {
                        header.put("error_code", "NE0002")
                        header.put("error_text", "SocketTimeoutException")
                    }
                    is IOException -> {
                        header.put("error_code", "NE0003")
                        header.put("error_text", e.message)
                    }
                    is NullPointerException -> {
                        header.put("error_code", "CE0001")
                        header.put("error_text", "NullPointerException")
                    }
                    else -> {
                        header.put("error_code", "CE0001")
                        header.put("error_text", e.message)
                    }
                }
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
            response = obj
            success = false
        } finally {
            if (!success) {
                // If the failure came before requestStartTime was set, elapsed is the whole epoch
                // time and no sleep happens.
                val elapsed = System.currentTimeMillis() - requestStartTime

                // 요청 후 최소 200ms가 지난 뒤 프로그레스를 닫는다
                if (elapsed < 200 && elapsed > 0) {
                    try {
                        // Example: a failure 50 ms after the start sleeps 150 ms on the calling
                        // thread before the indicator closes.
                        Thread.sleep(200 - elapsed)
                    } catch (e: InterruptedException) { }
                }

                try {
                    hideProgress()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Delivers the error object built in the catch under the callback name read from
                // the request, if one was read.
                listener!!.onPluginEvent("callback", callback, response)
            }
        }
    }


    /**
     * Shared by every request this instance sends; it reads trcode and callback at reply time
     * rather than at send time.
     */
    private var responseCallback: Callback<JsonObject> = object : Callback<JsonObject> {
        // Builds the same header-and-body error shape as the catch in handle, taking the code from
        // the Throwable's type.
        private fun postFailure(me: HttpPlugin, t: Throwable) {
            try {
                Logger2.debug(me.TAG, "response onFailure " + t.message)
                val obj = JSONObject()
                val header = JSONObject()
                obj.put("header", header)
                obj.put("body", JSONObject())
                header.put("result", false)
                when (t) {
                    is HttpException -> {
                        // Example: a Retrofit HttpException with code 404 becomes "HE0404".
                        header.put("error_code", "HE0" + t.code())
                        header.put("error_text", t.message)
                    }
                    is ConnectException -> {
                        header.put("error_code", "NE0001")
                        header.put("error_text", t.message)
                    }
                    is HttpHostConnectException -> {
                        header.put("error_code", "NE0001")
                        header.put("error_text", t.message)
                    }
                    is SocketTimeoutException -> {
                        header.put("error_code", "NE0002")
                        header.put("error_text", "SocketTimeoutException")
                    }
                    is IOException -> {
                        header.put("error_code", "NE0003")
                        header.put("error_text", t.message)
                    }
                    is NullPointerException -> {
                        header.put("error_code", "CE0001")
                        header.put("error_text", "NullPointerException")
                    }
                    else -> {
                        header.put("error_code", "CE0001")
                        header.put("error_text", t.message)
                    }
                }
                // Goes to the listener of the HttpPlugin passed in, under its current callback
                // name.
                me.listener!!.onPluginEvent("callback", me.callback, obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Reached for non-2xx replies; example: 401 gives "HE0401" with fixed text, and the
        // server's body is not included.
        private fun postHttpError(response: Response<JsonObject>, me: HttpPlugin) {
            val obj = JSONObject()
            val header = JSONObject()

            try {
                obj.put("header", header)
                obj.put("body", JSONObject())
                header.put("result", false)
                header.put("error_code", "HE0" + response.code())
                header.put("error_text", "HTTP Response Error")
                me.listener!!.onPluginEvent("callback", me.callback, obj)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            try {
                hideProgress()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val me = this@HttpPlugin
            // The listener call is posted to the plugin's handler rather than made on the Retrofit
            // callback thread.
            me.handler.post { postFailure(me, t) }
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

            // hide progressbar
            try {
                hideProgress()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                // If closing the progress indicator throws IllegalStateException, the reply is
                // dropped and the listener is not called.
                return
            }

            try {
                if (response.isSuccessful) {
                    // Runs once after a successful LOGIN: the cookie store is saved and the flag
                    // is cleared, so later replies leave it alone.
                    if (RetrofitFactory.enabled) {
                        val cookieStore = RetrofitFactory.cookieManager!!.cookieStore
                        RetrofitFactory.cookieStore = cookieStore
                        RetrofitFactory.enabled = false
                    }
                    val responseBody = response.body()
                    // The Gson body is converted to org.json by serializing it and parsing the
                    // resulting string.
                    val obj = JSONObject(responseBody.toString())

                    Logger2.debug(TAG, "HttpResponse ($trcode), response obj = $obj")

                    var header: JSONObject? = null
                    if (obj.has("header")) {
                        header = obj.getJSONObject("header")
                    }
                    val code = trcode

                    // 암호화 미 사용시 복호화 불필요
                    if ((!AppConfig.useEncryptedComm)
                            || code == "ZZ0010"
                            || code == "ZZ0008"
                            || code == "ZZ0006"
                            || code == "LOGIN") {
                        listener!!.onPluginEvent("callback", callback, obj)
                    } else {
                        // 응답 받은 body 복호화
                        if (!obj.has("body")) {
                            // A reply without a body cannot be decrypted, so it is forwarded
                            // unchanged.
                            listener!!.onPluginEvent("callback", callback, obj)
                            return
                        }
                        val encodeString = obj.getString("body")
                        var body = ""
                        try {
                            // If decryption throws, body stays "", and JSONObject("") fails below
                            // and goes to postFailure, which reports CE0001.
                            body = CipherHelper.decrypt(BMCInit.cipherKey, encodeString)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            val objBody = JSONObject(body)
                            val objDecrypted = JSONObject()
                            // The reply is rebuilt with the original header and the decrypted
                            // body; if there was no header, org.json's put with null leaves the
                            // key out.
                            objDecrypted.put("header", header)
                            objDecrypted.put("body", objBody)

                            listener!!.onPluginEvent("callback", callback, objDecrypted)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            postFailure(this@HttpPlugin, e)
                        }

                    }
                    return
                }
                Logger2.debug(TAG, "response 실패")

                val me = this@HttpPlugin
                // Non-2xx status: the error is built and delivered through the handler, like
                // onFailure.
                me.handler.post { postHttpError(response, me) }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }
    }
}
