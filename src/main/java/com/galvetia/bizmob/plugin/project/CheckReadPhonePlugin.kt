/*
 * Reports whether the app holds phone permissions, or sends the user to the app's system settings
 * page and reports again on return. handle defaults type to check and answers at once. Any other
 * type starts the settings screen under request code 2000, and onActivityResult rechecks when that
 * code comes back. On Android versions above Q both paths look at READ_PHONE_STATE and
 * READ_PHONE_NUMBERS, but the immediate check needs both granted while the return path accepts
 * either. At Q and below only READ_PHONE_STATE counts.
 */
package com.galvetia.bizmob.plugin.project

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * [Phone 권한 확인 플러그인]
 *
 * 사용 예) <br>
 * bmc.plugin('CheckReadPhonePlugin', 'handle', {<br>
 * callback:'phoneCallback',<br>
 * type : 'check'<br>
 * }<br>
 */

class CheckReadPhonePlugin : BMCPlugin() {

    private var resultJson: JSONObject? = null
    private val requestCode = 2000

    /*
   * (non-Javadoc)
   * @see com.galvetia.bizmob.core.plugin.BMCPlugin#handle(org.json.JSONObject)
   */
    override fun handle(jsonObject: JSONObject?) {
        try {
            val jsonParam = jsonObject!!.getJSONObject("param")
            // callback
            if (jsonParam.has("callback")) {
                // Stored on the inherited callback field, so onActivityResult can still answer the
                // same web callback after settings returns. An empty name suppresses both replies.
                callback = jsonParam.getString("callback")
            }

            // type
            val type = if (jsonParam.has("type")) jsonParam.getString("type") else "check"
            val sdkVersion = Build.VERSION.SDK_INT
            if (type == "check") {
                resultJson = JSONObject()
                // Example: on API 31 with READ_PHONE_STATE granted and READ_PHONE_NUMBERS denied,
                // this branch gives false, while the same state after returning from settings
                // gives true.
                if (sdkVersion > Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        resultJson!!.put("result", true)
                    } else {
                        resultJson!!.put("result", false)
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        resultJson!!.put("result", true)
                    } else {
                        resultJson!!.put("result", false)
                    }
                }
                if (!TextUtils.isEmpty(callback))
                    listener!!.onPluginEvent("callback", callback, resultJson)
            } else {
                // Any type other than check lands here, including a misspelled one, and no
                // callback is sent until the settings screen returns.
                val packageName = activity!!.packageName
                val mIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                startActivityForResult(mIntent, requestCode)
            }
        } catch (e: Exception) {
            // Any failure, such as null input, a missing param object, a null activity or a null
            // app context, is printed and ends the call with no callback.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
        // The reply ignores resCode and reads the permissions as they stand after the user leaves
        // settings.
        if (reqCode == requestCode) {
            try {
                resultJson = JSONObject()
                val sdkVersion = Build.VERSION.SDK_INT
                if (sdkVersion > Build.VERSION_CODES.Q) {
                    // 둘 중 하나의 권한만 허용되어도 true
                    if (ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        resultJson!!.put("result", true)
                    } else {
                        resultJson!!.put("result", false)
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(BMCInit.appContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        resultJson!!.put("result", true)
                    } else {
                        resultJson!!.put("result", false)
                    }
                }
                if (!TextUtils.isEmpty(callback))
                    listener!!.onPluginEvent("callback", callback, resultJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
