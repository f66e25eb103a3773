/*
 * Checks or requests the Android permission to draw over other apps and reports the outcome to a
 * web callback. When type is check, handle answers at once; otherwise it opens the system overlay
 * settings screen for this package. onActivityResult then rereads the permission when that screen
 * returns with the same request code. If the permission is granted on return, a LauncherFacade is
 * built, the device is registered and a launch is made with a key chosen by build type, all before
 * the result is sent.
 */
package com.galvetia.bizmob.plugin.project

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import com.pririra.launcher.LauncherConstants
import com.pririra.launcher.LauncherFacade
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.log.Logger2
import com.skshieldus.skcs.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Check Draw Overlay 플러그인
 *
 * 사용 예)
 * bmc.plugin('CheckDrawOverlayPlugin', 'handle', {
 * callback:'drawOverlayCallback',
 * type : 'check'
 * });
 */

class CheckDrawOverlayPlugin : BMCPlugin() {

    /**
     * Kept on the instance, so a call without type reuses the value left by an earlier call. A
     * null or empty value, and any value other than check, both open the settings screen.
     */
    private var type: String? = null
    private var resultJson: JSONObject? = null
    /**
     * Ties the settings request in handle to its answer in onActivityResult; results with other
     * codes go only to super.
     */
    private val requestCode = 1000

    /*
   * (non-Javadoc)
   * @see com.galvetia.bizmob.core.plugin.BMCPlugin#handle(org.json.JSONObject)
   */
    override fun handle(jsonObject: JSONObject?) {
        try {
            val jsonParam = jsonObject!!.getJSONObject("param")

            /**callback */
            if (jsonParam.has("callback")) {
                callback = jsonParam.getString("callback")
            }
            /**type */
            if (jsonParam.has("type")) {
                type = jsonParam.getString("type")
            }

            if (TextUtils.isEmpty(type)) {
                // 그리기 가능 여부 사용자 창 출력
                val mIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity!!.packageName))
                startActivityForResult(mIntent, requestCode)
            } else if (type == "check") {
                resultJson = JSONObject()
                resultJson!!.put("result", Settings.canDrawOverlays(activity!!.applicationContext))
                if (!TextUtils.isEmpty(callback))
                    listener!!.onPluginEvent("callback", callback, resultJson)
            } else {
                val mIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity!!.packageName))
                startActivityForResult(mIntent, requestCode)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
        if (reqCode == requestCode) {
            try {
                // The answer comes from canDrawOverlays rather than resCode, so a user backing out
                // of settings still gets the current state reported.
                val isAllow = Settings.canDrawOverlays(BMCInit.appContext)
                if(isAllow){
                    // A failure while constructing the facade is printed and yields null, which
                    // skips registration and launch but still sends the result below.
                    val launcherFacade = try {
                        LauncherFacade(BMCInit.appContext, { resultCode, msg ->
                            Logger2.debug("CheckDrawOverlayPlugin", "resultCode = $resultCode, msg = $msg")
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    launcherFacade?.let {
                        it.registerDevice("${activity!!.getString(R.string.app_name)}", activity!!.getString(R.string.pririra_scheme), isAllow)

                        // Only a buildType of exactly dev uses secondKey; every other build type,
                        // including null, uses firstKey.
                        if (BMCInit.buildType == "dev") {
                            it.launch(activity!!.getString(R.string.pririra_scheme), LauncherConstants.secondKey)
                        } else {
                            it.launch(activity!!.getString(R.string.pririra_scheme), LauncherConstants.firstKey)
                        }
                    }
                }

                resultJson = JSONObject()
                resultJson!!.put("result", isAllow)
                if (!TextUtils.isEmpty(callback))
                    listener!!.onPluginEvent("callback", callback, resultJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

}
