/*
 * Places calls and opens the SMS composer for TEL and SMS bridge requests, replying through
 * listener with a result flag. handle copies number, message and callback into fields that later
 * calls and the permission flow read, and values absent from a request keep whatever an earlier
 * request set. A TEL request with direct false opens the dialer, which needs no permission.
 * Otherwise CALL_PHONE is requested through PermissionRequest, and callPhone runs either at once
 * or from onRequestPermissionsResult once the permission is granted.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONException
import org.json.JSONObject

class TelephonyPlugin : BMCPlugin() {
    /**
     * Built for each direct TEL request. onRequestPermissionsResult reads it to match the request
     * code and to show the denial dialog.
     */
    private var permissionRequest: PermissionRequest? = null

    private val permissionRequestCode = 155

    private var phoneNumber = ""
    private var smsMessage = ""

    override fun handle(json: JSONObject?) {
        try {
            val id = json!!.getString("id")

            if (json.has("param")) {
                val param = json.getJSONObject("param")

                if (param.has("message")) {
                    smsMessage = param.getString("message")
                }
                if (param.has("number")) {
                    phoneNumber = param.getString("number")
                }
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }

                if (id == "TEL") {
                    if (param.has("direct") && param.getBoolean("direct").not()) {
                        val sendIntent = Intent(Intent.ACTION_DIAL)
                        // Dashes are stripped, so "010-1234-5678" dials "01012345678".
                        sendIntent.data = Uri.parse("tel:" + phoneNumber.replace("-", ""))
                        startActivityForResult(sendIntent, 9000)
                        // Success is reported as soon as the dialer is launched, not when the
                        // dialer returns.
                        listener!!.onPluginEvent("callback", callback, JSONObject().put("result", true))

                    } else {
                        val builder = PermissionRequest.PermissionRequesterBuilder(
                            activity!!, permissionRequestCode, Manifest.permission.CALL_PHONE
                        )
                        builder.activity = activity
                        builder.fragment = attachedFragment
                        builder.plugin = this@TelephonyPlugin
                        builder.message = activity!!.getString(ResourceIds.getStringId(activity!!, "txt_phone_permission_guide"))
                        // Choosing close in the permission dialog sends the callback result false
                        // with a permission denied message.
                        builder.setNegativeButton(activity!!.getString(ResourceIds.getStringId(activity!!, "txt_close"))) {
                            di: DialogInterface, i: Int ->
                            var response: JSONObject? = null
                            try {
                                response = JSONObject()
                                response.put("result", false)
                                response.put("error_message", "permission denied")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            listener!!.onPluginEvent("callback", callback, response)
                        }

                        permissionRequest = builder.build()
                        // When the permission is already held, the call starts now. Otherwise the
                        // reply comes later through onRequestPermissionsResult.
                        if (permissionRequest!!.checkAndRequestPermissions()) {
                            callPhone()
                        }
                    }

                } else if (id == "SMS") {
                    // Without an app for the sms scheme, nothing opens and the callback gets
                    // result false.
                    if (hasSmsHandler()) {
                        val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber.replace("-", "")))
                        var start = 0
                        var end = smsMessage.length - 1
                        var flagFound = false

                        // Trims characters up to and including space from both ends. start moves
                        // past the leading ones, and once a visible character is found, end moves
                        // back past the trailing ones. For example, "  hi\n" leaves start 2 and
                        // end 3, giving "hi". An all-blank or empty message ends with start past
                        // end and an empty body.
                        while (start <= end) {
                            val ch = smsMessage[if (flagFound) end else start]
                            if (flagFound) {
                                if (ch <= ' ') end-- else break
                            } else {
                                if (ch <= ' ')start++ else flagFound = true
                            }
                        }

                        sendIntent.putExtra("sms_body", smsMessage.subSequence(start, end + 1).toString())
                        startActivityForResult(sendIntent, 9001)
                        listener!!.onPluginEvent("callback", callback, JSONObject().put("result", true))

                    } else {
                        val response = JSONObject()
                        response.put("result", false)
                        listener!!.onPluginEvent("callback", callback, response)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing id, is only printed, and no callback is sent.
            e.printStackTrace()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == this@TelephonyPlugin.permissionRequest!!.getRequestCode()) {
            // A denied or empty result shows the permission dialog, whose close button reports the
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone()
            } else {
                permissionRequest!!.showDialog()
            }
        }
    }

    /**
     * Asks the package manager for activities that accept a SENDTO intent on an sms: URI, and
     * returns true when at least one activity resolves.
     */
    private fun hasSmsHandler(): Boolean {
        val pm = activity!!.packageManager
        val actions = pm.queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")), 0)
        val apps = arrayListOf<ActivityInfo>()
        var packName = ""

        for (i in actions.indices) {
            packName = actions[i].activityInfo.applicationInfo.packageName
            apps.add(actions[i].activityInfo)
        }

        return packName != ""
    }

    /**
     * Runs the same check as hasSmsHandler, but for ACTION_CALL on a tel: URI.
     */
    private fun hasCallHandler(): Boolean {
        val pm = activity!!.packageManager
        val actions = pm.queryIntentActivities(Intent(Intent.ACTION_CALL, Uri.parse("tel:")), 0)
        val apps = arrayListOf<ActivityInfo>()
        var packName = ""

        for (i in actions.indices) {
            packName = actions[i].activityInfo.applicationInfo.packageName
            apps.add(actions[i].activityInfo)
        }

        return packName != ""
    }

    /**
     * Relies on phoneNumber and callback set by an earlier handle call. It starts the call with
     * request code 9000 and reports result true, or reports result false when no app can place
     * calls.
     */
    fun callPhone() {
        if (hasCallHandler()) {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:" + phoneNumber.replace("-", ""))
            startActivityForResult(callIntent, 9000)
            listener!!.onPluginEvent("callback", callback, JSONObject().put("result", true))
        } else {
            var response: JSONObject? = null
            try {
                response = JSONObject()
                response.put("result", false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            listener!!.onPluginEvent("callback", callback, response)
        }
    }
}
