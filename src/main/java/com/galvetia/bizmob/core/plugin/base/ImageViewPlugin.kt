/*
 * Opens the image viewer screen for a file named by request parameters and relays the viewer's
 * result to the listener. handle reads the parameters, then resolves the file path by one of three
 * rules: an external-storage path, a path resolved from source_path and its type, or a path under
 * the app data path. For the two rules that set a base directory, it checks that the canonical
 * path stays inside that directory. If the file is missing, it reports result false immediately.
 * Otherwise it starts ImageViewerActivity for a result, and onActivityResult parses the returned
 * "message" extra as JSON for the listener.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.Intent
import android.os.Environment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.res.ImageLoader
import com.galvetia.bizmob.core.view.image.ImageViewerActivity
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class ImageViewPlugin : BMCPlugin() {

    private val paramKey = "param"

    override fun handle(data: JSONObject?) {
        var targetPath: String
        var isExternal: Boolean
        var sourcePath: String?
        var sourcePathType: String?
        var orientation = ""
        try {
            // A missing "param" object or a wrongly typed value returns without calling the
            // listener.
            val params = data!!.getJSONObject(paramKey)

            targetPath = if (params.has("target_path")) params.getString("target_path") else ""
            isExternal = if (params.has("is_external")) params.getBoolean("is_external") else false
            if (params.has("callback")) {
                callback = params.getString("callback")
            }
            sourcePath = if (params.has("source_path")) params.getString("source_path") else ""
            sourcePathType = if (params.has("source_path_type")) params.getString("source_path_type") else ""

            if (params.has("orientation")) {
                orientation = params.getString("orientation")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        try {
            var baseDir: String? = null
            // Example: with is_external true, "pics/a.jpg" becomes the external storage root, then
            // "/", then "pics/a.jpg"; paths already under that root are kept.
            if (isExternal) {
                baseDir = Environment.getExternalStorageDirectory().absolutePath
                if (!targetPath.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                    targetPath = Environment.getExternalStorageDirectory().absolutePath + "/" + targetPath
                }
            } else {
                if (!sourcePath.isNullOrEmpty()) {
                    // When source_path is given, target_path is ignored and baseDir stays null, so
                    // only existence is checked below.
                    targetPath = FileUtil.resolvePath(sourcePathType!!, sourcePath)
                } else {
                    baseDir = ImageLoader.appDataPath
                    if (!targetPath.startsWith(ImageLoader.appDataPath)) {
                        // The app data path and target_path are joined directly, with no separator
                        // added.
                        targetPath = ImageLoader.appDataPath + targetPath
                    }
                }
            }

            val intent = Intent(activity, ImageViewerActivity::class.java)
            intent.putExtra("imgPath", targetPath)
            intent.putExtra("orientation", orientation)
            intent.putExtra("callback", callback)
            intent.putExtra("useCloseButton", true)
            // The containment check is skipped when baseDir is null; otherwise the file must both
            // lie inside baseDir and exist.
            val isExist = (baseDir == null || isInsideDir(baseDir, targetPath)) && FileUtil.existsFile(targetPath)

            if (isExist) {
                // onActivityResult below does not check the request code.
                startActivityForResult(intent, 23257)
            } else {
                try {
                    val resJObj = JSONObject()
                    resJObj.put("result", false)
                    resJObj.put("error_message", "The file does not exit. path = $targetPath")
                    listener!!.onPluginEvent("callback", callback, resJObj)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is added to
     * the prefix, so "/data/app2/x" is not treated as inside "/data/app".
     */
    private fun isInsideDir(base: String, path: String): Boolean {
        val basePath = File(base).canonicalFile.path
        val targetPath = File(path).canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath == basePath || targetPath.startsWith(prefix)
    }

    /**
     * The viewer's "message" extra must be a JSON object string; if it cannot be parsed, the
     * listener receives null instead.
     */
    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)

        var jObj: JSONObject? = null

        try {
            val message = intent!!.getStringExtra("message")
            jObj = JSONObject(message)
        } catch (e: JSONException) {
            e.printStackTrace()
            listener!!.onPluginEvent("callback", callback, null)
            return
        }

        listener!!.onPluginEvent("callback", callback, jObj)
    }
}
