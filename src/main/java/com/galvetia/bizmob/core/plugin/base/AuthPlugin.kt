/*
 * Runs a login for the web page using two native calls. handle checks the page's param, saves it
 * in fields and asks for device info with GET_DEVICEINFO. DeviceInfoCallback combines that info
 * with the saved param into a LOGIN request sent through RELOAD_WEB. LoginResultCallback reads the
 * server's reply, applies its tester, remote-wipe and access-limit flags to local settings and
 * content, and answers the page. The fields set in handle are state that both inner callbacks read
 * later, so handle must run first for each request.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.util.DeviceAuthStore
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ImageLoader
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class AuthPlugin : BMCPlugin() {
    /**
     * Name the page gave for its reply; stays null when param has no callback key, and is then
     * passed to the listener as null.
     */
    private var callbackName: String? = null
    private var progressEnabled: Boolean = false
    private var readTimeout: Int = 0
    /**
     * Saved request param; both inner callbacks read auth_info, legacy_trcode and legacy_message
     * from it, so it must be set before GET_DEVICEINFO answers.
     */
    private var paramJson: JSONObject? = null
    
    /**
     * Set to false by a failure in handle; only handle's finally block reads it, to decide whether
     * to answer the page at once.
     */
    private var success: Boolean = true
    private var errorMessage: String? = ""

    /**
     * Validates param and starts the device-info call. A successful start sends no reply here; the
     * callbacks send it. If json has no param key, nothing is sent and no callback fires.
     */
    override fun handle(json: JSONObject?) {
        try {
            if (json!!.has("param")) {
                val param = json.getJSONObject("param")
                paramJson = param
                
                if (paramJson!!.has("callback")) {
                    callbackName = paramJson!!.getString("callback")
                }
                
                // read_timeout and progress are required; a missing one throws here, so the
                // failure reply carries "timeout not found" or "progress not found".
                if (!paramJson!!.has("read_timeout")) {
                    throw Exception("timeout not found")
                }
                readTimeout = paramJson!!.getInt("read_timeout")
                
                if (!paramJson!!.has("progress")) {
                    throw Exception("progress not found")
                }
                progressEnabled = paramJson!!.getBoolean("progress")
                
                // The empty object is the whole request; DeviceInfoCallback receives the device
                // info as its response.
                manager.execNativeCall("GET_DEVICEINFO", JSONObject(), DeviceInfoCallback())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
            // The exception text is copied into the reply's message by the finally block below.
            errorMessage = e.message
        } finally {
            val response = JSONObject()
            try {
                response.put("result", success)
                response.put("message", errorMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Only failures are answered here; a successful start waits for LoginResultCallback to
            // answer instead.
            if (!success) {
                listener!!.onPluginEvent("callback", callbackName, response)
            }
        }
    }

    /**
     * Builds the LOGIN request from the caller's auth_info and the device info. Any exception here
     * answers the page's callback with result false and its message.
     */
    inner class DeviceInfoCallback : PluginEventListener {
        override fun onPluginEvent(eventType: String?, message: String?, response: JSONObject?) {
            val startTime = System.currentTimeMillis()
            try {
                // A missing auth_info, legacy_trcode, legacy_message, password or user_id throws a
                // JSONException, which is answered below with result false.
                val authInfo = paramJson!!.getJSONObject("auth_info")
                val legacyTrcode = paramJson!!.getString("legacy_trcode")
                val legacyMessage = paramJson!!.getJSONObject("legacy_message")
                val password = authInfo.getString("password")
                val userId = authInfo.getString("user_id")
                
                // Builds { param: { trcode, read_timeout, progress, message: { header, body } } };
                // the objects are linked before they are filled, which works because put keeps the
                // object reference.
                val requestWrapper = JSONObject()
                val paramObj = JSONObject()
                val messageObj = JSONObject()
                val headerObj = JSONObject()
                val bodyObj = JSONObject()
                
                requestWrapper.put("param", paramObj)
                paramObj.put("trcode", "LOGIN")
                paramObj.put("read_timeout", readTimeout)
                paramObj.put("progress", progressEnabled)
                paramObj.put("message", messageObj)
                messageObj.put("header", headerObj)
                messageObj.put("body", bodyObj)
                
                // The header holds fixed values for LOGIN: no session id and empty error texts.
                headerObj.put("result", true)
                headerObj.put("error_code", "")
                headerObj.put("error_text", "")
                headerObj.put("info_text", "")
                headerObj.put("message_version", "0.9")
                headerObj.put("login_session_id", "")
                headerObj.put("trcode", "LOGIN")
                
                bodyObj.put("password", password)
                bodyObj.put("legacy_trcode", legacyTrcode)
                bodyObj.put("legacy_message", legacyMessage)
                bodyObj.put("user_id", userId)
                bodyObj.put("os_type", "Android")

                // A null or empty stored authNo is sent as "unknown".
                if (TextUtils.isEmpty(DeviceAuthStore.authNo)) {
                    bodyObj.put("auth_no", "unknown")
                } else {
                    bodyObj.put("auth_no", DeviceAuthStore.authNo)
                }

                // Treats the device as an emulator when the model name contains "sdk"; this is
                // used only if auth_info has no emulator_flag, which takes precedence.
                val emulatorFlag = Build.MODEL.contains("sdk")

                bodyObj.put("manual_phone_number", false)
                // device_id and mobile_number come from the GET_DEVICEINFO response; a null
                // response or a missing key throws, and the login fails.
                bodyObj.put("device_id", response!!.getString("device_id"))
                
                if (authInfo.has("emulator_flag")) {
                    bodyObj.put("emulator_flag", authInfo.getBoolean("emulator_flag"))
                } else {
                    bodyObj.put("emulator_flag", emulatorFlag)
                }
                
                bodyObj.put("app_key", BMCManager.settingsManager!!.appKey)
                bodyObj.put("phone_number", response.getString("mobile_number"))
                
                // The reply to this request goes to LoginResultCallback, which answers the page.
                manager.execNativeCall("RELOAD_WEB", requestWrapper, LoginResultCallback())
            } catch (e: Exception) {
                e.printStackTrace()
                // Answers the page's callback with result false and the exception text.
                listener!!.onPluginEvent("callback", callbackName, JSONObject().put("result", false).put("message", e.message))
            } finally {
                // Pad short runs to at least 200 ms
                val duration = System.currentTimeMillis() - startTime
                // Example: a run of 50 ms sleeps 150 ms, so the handler takes 200 ms. A run of 200
                // ms or more, or one measured as 0 ms, is not padded.
                if (duration < 200L && duration > 0) {
                    try {
                        Thread.sleep(200L - duration)
                    } catch (e: InterruptedException) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Turns the LOGIN reply into the page's callback and applies the server's flags. There are
     * three outcomes: a header with result true is examined further; a header with result false
     * passes the raw reply to the page unchanged; a reply with no header sends an empty object.
     */
    inner class LoginResultCallback : PluginEventListener {
        override fun onPluginEvent(eventType: String?, message: String?, response: JSONObject?) {
            var callbackResult = response
            try {
                val paramObj = JSONObject()
                // Stays empty if the reply has no body; the getBoolean calls below then throw a
                // JSONException, and only an error event is sent.
                var bodyObjInternal = JSONObject()
                
                if (callbackResult!!.has("header")) {
                    val header = callbackResult.getJSONObject("header")
                    if (header.getBoolean("result")) {
                        if (callbackResult.has("body")) {
                            bodyObjInternal = callbackResult.getJSONObject("body")
                        }
                        
                        val appTester = bodyObjInternal.getBoolean("app_tester")
                        // When the server's tester status differs from the stored one, downloaded
                        // content is deleted and both content versions are reset to "0", then the
                        // activity is finished. The checks below still run after finish.
                        if (appTester != BMCManager.settingsManager!!.appTester) {
                            val contentsPath = ImageLoader.appDataPath + ImageLoader.contentsDir + "/"
                            
                            // Toasts must be shown on the main thread, so they are posted to
                            // handler.
                            handler.post {
                                Toast.makeText(activity, 
                                    activity!!.getString(ResourceIds.getStringId(activity!!, "l2t_txt_dataInit")), 
                                    Toast.LENGTH_LONG).show()
                            }
                            
                            val contentsFolder = File(contentsPath)
                            if (contentsFolder.exists()) {
                                FileUtil.deleteFile(contentsFolder)
                            }
                            
                            // Sets both the manager's properties and the putSetting entries, so
                            // the two agree on the new tester status and the zeroed versions.
                            manager.settingsManager!!.appTester = appTester
                            manager.settingsManager!!.contentsMajorVersion = "0"
                            manager.settingsManager!!.contentsMinorVersion = "0"
                            manager.settingsManager!!.putSetting("app_tester", appTester)
                            manager.settingsManager!!.putSetting("contents_major_version", "0")
                            manager.settingsManager!!.putSetting("contents_minor_version", "0")
                            
                            handler.post {
                                Toast.makeText(activity, 
                                    activity!!.getString(ResourceIds.getStringId(activity!!, "l2t_txt_tester")), 
                                    Toast.LENGTH_LONG).show()
                            }
                            
                            activity!!.finish()
                        }

                        // Remote wipe resets all settings, deletes the content folder and shows a
                        // dialog that cannot be cancelled; the activity finishes only when OK is
                        // pressed.
                        if (bodyObjInternal.getBoolean("remote_wipe")) {
                            manager.resetSettings()
                            val contentsPath = ImageLoader.appDataPath + ImageLoader.contentsDir
                            val contentsFolder = File(contentsPath)
                            
                            if (contentsFolder.exists()) {
                                FileUtil.deleteFile(contentsFolder)
                                Logger2.debug("AuthPlugin", "contents folder has deleted.")
                            } else {
                                Logger2.debug("AuthPlugin", "contents folder does not exist.")
                            }
                            
                            handler.post {
                                AlertDialog.Builder(activity)
                                    .setTitle("ERROR")
                                    .setMessage(activity!!.getString(ResourceIds.getStringId(activity!!, "l2t_txt_remoteWipe")))
                                    .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int ->
                                        activity!!.finish()
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .create()
                                    .show()
                            }
                        }

                        // Access limit changes no data; it only shows a dialog that cannot be
                        // cancelled, and its OK finishes the activity.
                        if (bodyObjInternal.getBoolean("access_limit")) {
                            handler.post {
                                AlertDialog.Builder(activity)
                                    .setTitle("ERROR")
                                    .setMessage(activity!!.getString(ResourceIds.getStringId(activity!!, "l2t_txt_accessDenial")))
                                    .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int ->
                                        activity!!.finish()
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .create()
                                    .show()
                            }
                        }

                        // The page receives the embedded legacy_message as its reply. Without it,
                        // the page gets an error event built from the raw reply, followed by an
                        // empty callback object.
                        if (bodyObjInternal.has("legacy_message")) {
                            callbackResult = bodyObjInternal.getJSONObject("legacy_message")
                        } else {
                            val errorResponse = WebUtils.buildErrorJson(paramJson, callbackResult.toString())
                            listener!!.onPluginEvent("error", "", errorResponse)
                            callbackResult = paramObj
                        }
                    }
                } else {
                    callbackResult = paramObj
                }
                // Each path that reaches this line answers the page once through callbackName.
                listener!!.onPluginEvent("callback", callbackName, callbackResult)
            } catch (e: JSONException) {
                // A JSON failure sends only an error event, built from the saved param and the
                // exception text; the page's callback is not called.
                e.printStackTrace()
                try {
                    val errorResponse = WebUtils.buildErrorJson(paramJson, e.message)
                    listener!!.onPluginEvent("error", "", errorResponse)
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
