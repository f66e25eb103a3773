/*
 * Launches the signature capture screen with a callback name, target path, size and orientation
 * taken from the request, then forwards the screen's JSON result to the bridge. handle fills in
 * the intent extras, and onActivityResult matches request code 23256. The companion handlers parse
 * the returned message extra and call sendCallback on the web view's thread, reporting either
 * success or a cancel reason.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.signature.SignatureActivity
import org.json.JSONException
import org.json.JSONObject

class SignaturePlugin : BMCPlugin() {
    override fun handle(json: JSONObject?) {

        val intent = Intent(activity, SignatureActivity::class.java)

        var targetPath = ""
        var callback = ""
        // The defaults of 128 by 64 apply when the request gives no width or height.
        var width = 128
        var height = 64
        var orientation = ""

        try {
            val param = json!!.getJSONObject("param")
            callback = param.getString("callback")

            if (param.has("target_path")) {
                targetPath = param.getString("target_path")
            }
            // The path type is applied only to a non-empty target_path, and FileUtil.resolvePath
            // produces the combined path.
            if (param.has("target_path_type") && targetPath.isNotEmpty()) {
                val targetPathType = param.getString("target_path_type")
                targetPath = FileUtil.resolvePath(targetPathType, targetPath)
            }

            if (param.has("width")) {
                width = param.getInt("width")
            }
            if (param.has("height")) {
                height = param.getInt("height")
            }
            // Without an orientation, the screen gets "land".
            orientation = if (param.has("orientation")) {
                param.getString("orientation")
            } else {
                "land"
            }
        } catch (e: Exception) {
            // A parse failure is logged, but the screen still opens with whatever was read so far.
            // For example, a missing callback throws first, so every extra keeps its default and
            // orientation stays empty.
            Logger2.error("", "response::fail::$e")
        }

        intent.putExtra("callback", callback)
        intent.putExtra("target_path", targetPath)
        intent.putExtra("width", width)
        intent.putExtra("height", height)
        intent.putExtra("orientation", orientation)

        startActivityForResult(intent, 23256)
    }

    public override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
        // Results with other request codes, or with result codes other than OK or CANCELED, are
        // ignored.
        if (reqCode == 23256 && resCode == Activity.RESULT_OK) {
            webView!!.post { handleSignatureSigned(intent, this@SignaturePlugin) }
        } else if (reqCode == 23256 && resCode == Activity.RESULT_CANCELED) {
            webView!!.post { handleSignatureCancel(intent, this@SignaturePlugin) }
        }
    }

    companion object {
        /**
         * The plugin is passed in explicitly because these companion functions have no instance of
         * their own.
         */
        private fun handleSignatureSigned(intent: Intent?, plugin: SignaturePlugin) {
            val message = intent!!.getStringExtra("message")
            var response: JSONObject? = null
            try {
                response = JSONObject(message)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            plugin.sendCallback(true, response!!, "")
        }

        private fun handleSignatureCancel(intent: Intent?, plugin: SignaturePlugin) {
            val message = intent!!.getStringExtra("message")
            var response: JSONObject? = null
            try {
                response = JSONObject(message)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The cancel path reports failure with the error text "cancel", while still passing
            // the screen's message as data.
            plugin.sendCallback(false, response!!, "cancel")
        }
    }
}
