/*
 * Opens a local file for the page: images go to the in-app ImageViewerActivity, and other files go
 * to an external app through an ACTION_VIEW intent with a resolved MIME type. handle resolves the
 * path, stores it in targetPath and starts one of the two activities under its own request code.
 * onActivityResult then reports through sendCallback, passing either the viewer's own result
 * message or success with the path. A missing file reports failure at once and starts nothing.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.image.ImageViewerActivity

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class OpenFilePlugin : BMCPlugin() {
    private val TAG = "OpenFilePlugin"
    /**
     * Kept between handle and onActivityResult so that the success reply can include the path. A
     * request without target_path reuses the previous value.
     */
    private var targetPath = ""

    private fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    override fun handle(data: JSONObject?) {
        try {
            val param = data!!.getJSONObject("param")
            if (param.has("target_path")) {
                targetPath = param.getString("target_path")
            }
            var target_path_type = ""
            if (param.has("target_path_type")) {
                target_path_type = param.getString("target_path_type")
            }

            // The path goes through FileUtil.resolvePath together with target_path_type, and the
            // returned path is the one checked, opened and reported.
            targetPath = FileUtil.resolvePath(target_path_type, targetPath)

            try {
                val f = File(targetPath)
                if (f.exists()) {
                    if (FileUtil.isImageFile(targetPath)) {
                        // 이미지 파일인 경우
                        val intent = Intent(activity, ImageViewerActivity::class.java)
                        intent.putExtra("imgName", targetPath)
                        intent.putExtra("useCloseButton", true)
                        startActivityForResult(intent, 23257)
                    } else {
                        var uri = Uri.fromFile(f)
                        // 외부저장소이면 fileProvider 를 타지 않도록 처리
                        val filepath_s = Environment.getExternalStorageDirectory().absolutePath
                        if (!targetPath.startsWith(filepath_s)) {
                            val orgUri = Uri.fromFile(f)
                            val fileProviderUri = BMCLocalFileProvider.authority
                            val orgUriStr = orgUri.toString()
                            val pathSegmentsToAppend = orgUriStr.substring(BMCLocalFileProvider.baseDirectory.length + 7)
                            val newUri = "content://$fileProviderUri/$pathSegmentsToAppend"
                            uri = Uri.parse(newUri)
                        }
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("modal", false)

                        var mime_type = FileUtil.getMimeType(targetPath)
                        val file_ext = FileUtil.getFileExtension(targetPath).lowercase()

                        // .hwp files get application/hwp in place of whatever FileUtil.getMimeType
                        // returned.
                        if (file_ext == "hwp") {
                            mime_type = "application/hwp"
                        }

                        // From Android N on, this replaces the URI chosen above with one from the
                        // app's .fileprovider FileProvider and adds read and write grants. The
                        // rewrite above therefore only takes effect on older versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fileprovider", f)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }

                        intent.setDataAndType(uri, mime_type)
                        Logger2.info(TAG, uri.toString())
                        Logger2.info("OA2", "mime_type:$mime_type")
                        try {
                            startActivityForResult(intent, 23258)
                        } catch (ane: ActivityNotFoundException) {

                            // When no app can open the file, the toast shows the MIME type
                            // followed by the localized txt_please_install text, posted through
                            // handler.
                            val msg = mime_type + activity!!.getString(ResourceIds.getStringId(activity!!, "txt_please_install"))
                            handler.post { showToast(msg) }
                        }

                    }
                } else {
                    Logger2.info(TAG, "File Not found : $targetPath")
                    val failParam = JSONObject()
                    failParam.put("file_path", targetPath)
                    sendCallback(false, failParam, "The file does not exist. path = $targetPath")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)

        val successParam = JSONObject()
        successParam.put("file_path", targetPath)

        when (reqCode) {
            23257 -> {
                var message = JSONObject()
                try {
                    // The image viewer returns a JSON string in the message extra. Its result
                    // field becomes the callback's success flag, and the whole object becomes its
                    // payload.
                    message = JSONObject(intent!!.getStringExtra("message"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                sendCallback(message.getBoolean("result"), message, "")
            }
            // Any return from the external app, whatever resCode is, is reported as success with
            // the file path.
            23258 ->
                sendCallback(true, successParam, "")
        }
    }
}
