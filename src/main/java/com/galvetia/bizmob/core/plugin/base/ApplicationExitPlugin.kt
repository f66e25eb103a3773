/*
 * Deletes the download folder under the local base directory, after pointing the download service
 * at that same path, then reads an optional "kill_type" from the nested "param" object and starts
 * the login activity class configured in BMCInit with it as an extra.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.download.AbstractDownloadService
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.log.Logger2
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin for exiting from the application.
 *
 *
 * This class deletes the download directory and returns to the
 * [BMCInit] start activity, passing on the requested "kill_type".
 *
 */
class ApplicationExitPlugin : BMCPlugin() {
    private val tag = "ApplicationExitPlugin"

    override fun handle(param: JSONObject?) {

        AbstractDownloadService.setDownloadRoot(BMCLocalFileProvider.baseDirectory + "download")
        val downloadFile = File(BMCLocalFileProvider.baseDirectory + "download")
        if (downloadFile.exists()) {
            FileUtil.deleteFile(downloadFile)
            Logger2.info(tag, "delete : ${BMCLocalFileProvider.baseDirectory}download")
        }

        // Stays empty when "param" or "kill_type" is absent or parsing throws, so the extra is
        // always set.
        var killType = ""

        try {
            if (param != null && param.has("param")) {
                val jsonObject = param.getJSONObject("param")
                if (jsonObject.has("kill_type")) {
                    killType = jsonObject.getString("kill_type")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val rootIntent: Intent = Intent(activity, BMCInit.loginActivityClass).apply {
            putExtra("kill_type", killType)
            // Together these flags finish activities above an existing login activity and hand it
            // this intent instead of creating another instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Throws if neither a fragment nor a BMCActivity is attached.
        activity!!.startActivity(rootIntent)
    }
}
