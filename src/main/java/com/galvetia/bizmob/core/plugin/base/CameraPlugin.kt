/*
 * Launches the system camera to capture a photo into a file whose directory and name come from the
 * request's "param" object, then reports the saved path back through sendCallback. handle parses
 * the parameters, builds capturePath, checks that the name stays inside the directory, and asks
 * for camera and image-read permissions. launchCamera runs either straight away or from
 * onRequestPermissionsResult once every permission is granted, and it stores the target details in
 * pictureData, which onActivityResult reads when the capture returns. If rotate is set, the file
 * goes through the ROTATE_IMAGE native call before scanPictureAndReport indexes it and sends the
 * success callback.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class CameraPlugin : BMCPlugin() {

    /**
     * Kept so the permission result handler can start the camera with the same request.
     */
    private var requestData: JSONObject? = null
    private var paramObject: JSONObject? = null
    /**
     * Filled by launchCamera and read by onActivityResult; it carries the directory, name and path
     * across the camera activity round trip.
     */
    private var pictureData: JSONObject = JSONObject()

    /**
     * Default storage root; handle rewrites "external" to "camera" before the path is resolved.
     */
    private var targetDirectoryType: String = "external"
    private var directory: String = ""
    /**
     * Set only from the "directory" key; the "target_directory" fallback leaves it empty.
     */
    private var requestedDirectory: String = ""
    private var pictureName: String = ""
    private var filePath: String = ""
    /**
     * When true, the captured file is rewritten by the ROTATE_IMAGE native call before the result
     * is reported.
     */
    private var rotate: Boolean = true

    private var permissionRequest: PermissionRequest? = null
    /**
     * Matches the permission result to this plugin's request in onRequestPermissionsResult.
     */
    private val permissionRequestCode = 141

    /**
     * Absolute target file path that handle builds with +=, directory first and file name after;
     * launchCamera hands it to the camera app.
     */
    private var capturePath: String = ""

    /**
     * A request without "param" does nothing and sends no callback.
     */
    override fun handle(data: JSONObject?) {
        requestData = data

        try {
            if (data!!.has("param")) {
                paramObject = data.getJSONObject("param")

                if (paramObject!!.has("callback")) {
                    callback = paramObject!!.getString("callback")
                }
                if (paramObject!!.has("target_directory_type")) {
                    targetDirectoryType = paramObject!!.getString("target_directory_type")
                }
                if (paramObject!!.has("directory")) {
                    directory = paramObject!!.getString("directory")
                    requestedDirectory = directory
                } else if (paramObject!!.has("target_directory")) {
                    directory = paramObject!!.getString("target_directory")
                }
                if (paramObject!!.has("picture_name")) {
                    pictureName = paramObject!!.getString("picture_name")
                }
                if (paramObject!!.has("rotate")) {
                    rotate = paramObject!!.getBoolean("rotate")
                }
                // "external" is treated as another name for "camera" before FileUtil.resolvePath
                // turns the type and the directory into the path used below.
                if (targetDirectoryType == "external") {
                    targetDirectoryType = "camera"
                }
                directory = FileUtil.resolvePath(targetDirectoryType, directory)

                // An empty resolved directory falls back to the app-specific Pictures folder from
                // getExternalFilesDir.
                if (directory != "") {
                    capturePath += directory
                    val occurredDir = File(directory)

                    // Creates the directory and any missing parents before the camera writes into
                    // it.
                    if (!occurredDir.exists()) {
                        occurredDir.mkdirs()
                    }
                } else {
                    capturePath += activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                }

                // Snapshot of the directory part only, used as the base for the containment check
                // below.
                val captureDirectory = capturePath
                // A separator is added only if the directory doesn't already end with "/"; e.g.
                // "/sdcard/DCIM" plus "a.jpg" gives "/sdcard/DCIM/a.jpg", and "/sdcard/DCIM/"
                // gives the same without a doubled slash. Without a name, a timestamped
                // "bizMOB_capture<millis>.jpg" is used.
                capturePath += if (pictureName != "") {// directory + picture_name
                    if (capturePath.lastIndexOf("/") + 1 == capturePath.length) {
                        pictureName
                    } else {
                        "/$pictureName"
                    }
                } else { // default
                    if (capturePath.lastIndexOf("/") + 1 == capturePath.length) {
                        "bizMOB_capture" + System.currentTimeMillis() + ".jpg"
                    } else {
                        "/bizMOB_capture" + System.currentTimeMillis() + ".jpg"
                    }
                }

                // Rejects names such as "../x.jpg" whose canonical path leaves captureDirectory;
                // the callback reports failure and no permission prompt or camera launch follows.
                if (!isInsideDirectory(captureDirectory, capturePath)) {
                    sendCallback(false, JSONObject(), "invalid picture_name")
                    return
                }

                // 카메라 퍼미션
                val requestPermissions: Array<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                } else {
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES
                    )
                }
                val permissionRequestBuilder =
                    PermissionRequest.PermissionRequesterBuilder(
                        activity!!,
                        permissionRequestCode,
                        *requestPermissions
                    )
                permissionRequestBuilder.activity = activity
                permissionRequestBuilder.fragment = attachedFragment
                permissionRequestBuilder.plugin = this@CameraPlugin
                permissionRequestBuilder.message =
                    activity!!.getString(
                        ResourceIds.getStringId(
                            activity!!,
                            "txt_camera_permission_guide"
                        )
                    )
                // Closing the permission guide dialog reports failure with an empty result and the
                // message "permission denied".
                permissionRequestBuilder.setNegativeButton(
                    activity!!.getString(
                        ResourceIds.getStringId(
                            activity!!,
                            "txt_close"
                        )
                    )
                ) { _, _ ->
                    var response: JSONObject? = null
                    try {
                        response = JSONObject()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    sendCallback(false, response!!, "permission denied")
                }
                permissionRequest = permissionRequestBuilder.build()

                // A true result starts the camera at once; otherwise the launch waits for
                // onRequestPermissionsResult.
                if (permissionRequest!!.checkAndRequestPermissions()) {
                    launchCamera(data)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            sendCallback(false, JSONObject(), e.message.toString())
        }
    }

    /**
     * Only the capture request code is handled here, and pictureData holds the values saved by
     * launchCamera.
     */
    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        if (reqCode == imageCaptureRequestCode) {
            if (resCode == Activity.RESULT_OK) {
                try {
                    // Makes sure the target directory exists before the captured file is used.
                    if (pictureData.has("directory") && pictureData.has("picture_name")) {
                        val occurredDir = File(pictureData.getString("directory"))

                        if (!occurredDir.exists()) {
                            occurredDir.mkdirs()
                        }
                    }
                    // Copied into the field because scanPictureAndReport reads filePath, possibly
                    // later from inside the rotate listener.
                    filePath = pictureData.getString("file_path")
                    // Source and target paths are equal, so the rotation overwrites the captured
                    // file, and reporting waits until the native call's listener fires.
                    if (rotate) {
                        val rotateParamObject = JSONObject()
                        rotateParamObject.put("source_path_type", "absolute") // absolute
                        rotateParamObject.put("source_path", filePath)
                        rotateParamObject.put("target_path_type", "absolute") // absolute
                        rotateParamObject.put("target_path", filePath)
                        rotateParamObject.put("orientation", "0")
                        rotateParamObject.put("callback", "")

                        val rotateRequestObject = JSONObject()
                        rotateRequestObject.put("id", "ROTATE_IMAGE")
                        rotateRequestObject.put("param", rotateParamObject)
                        manager.execNativeCall("ROTATE_IMAGE", rotateRequestObject,
                            object : PluginEventListener {
                                override fun onPluginEvent(
                                    event: String?,
                                    key: String?,
                                    data: JSONObject?
                                ) {
                                    try {
                                        scanPictureAndReport()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                    } else {
                        scanPictureAndReport()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    sendCallback(false, JSONObject(), e.message.toString())
                    return
                }
            } else {
                // A cancelled or failed capture sends a failure with an empty message, but only
                // when a callback name was set.
                try {
                    if (callback != null) {
                        sendCallback(false, JSONObject(), "")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * If any permission is denied the guide dialog is shown again; only when all are granted does
     * the camera start with the saved request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionRequest!!.getRequestCode()) {
            val rejectedPermissions = mutableListOf<String>()
            // grantResults and permissions are indexed in parallel, so index i of one refers to
            // index i of the other.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    rejectedPermissions.add(permissions[i])
                }
            }
            if (rejectedPermissions.size > 0) {
                permissionRequest!!.showDialog()
            } else {
                launchCamera(requestData)
            }
        }
    }

    fun launchCamera(data: JSONObject?) {
        val tempFile: File

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri: Uri
        // Before Android 7 (N) a file Uri can be passed; from N on, a content Uri from the app's
        // FileProvider with authority "<packageName>.fileprovider" is used, and the read and write
        // grants let the camera app write through it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            tempFile = File(capturePath)
            uri = Uri.fromFile(tempFile)
        } else {
            tempFile = File(capturePath)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            uri = FileProvider.getUriForFile(
                activity!!,
                activity!!.packageName + ".fileprovider",
                tempFile
            )
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, imageCaptureRequestCode)
        try {
            // onActivityResult reads these keys back when the camera returns.
            pictureData.put("directory", directory)
            pictureData.put("picture_name", pictureName)
            pictureData.put("file_path", capturePath)
            // callback may be null, and JSONObject.put with a null value removes the key instead
            // of storing it.
            pictureData.put("callback", callback)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Puts the absolute path into the result, asks MediaScannerConnection to index the file, and
     * sends success without waiting for the scan; nothing is sent when no callback name was given.
     */
    @Throws(JSONException::class)
    private fun scanPictureAndReport() {
        val resultData = JSONObject()
        resultData.put("path", filePath)
        MediaScannerConnection.scanFile(activity, arrayOf(filePath), null) { _, _ -> }

        if (callback != null) {
            sendCallback(true, resultData, "")
        }
    }

    /**
     * Canonicalizes both paths, resolving "." and "..", and walks up the target's parents until
     * one equals the base; e.g. base "/a/b" and target "/a/b/../c.jpg" becomes "/a/c.jpg", whose
     * parents "/a" and "/" never match, so the result is false. An IOException during
     * canonicalization also gives false.
     */
    private fun isInsideDirectory(base: String, target: String): Boolean {
        return try {
            val baseDir = File(base).canonicalFile
            var current: File? = File(target).canonicalFile
            while (current != null) {
                if (current == baseDir) {
                    return true
                }
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        /**
         * Ties onActivityResult back to the capture started in launchCamera.
         */
        private const val imageCaptureRequestCode = 23251
    }
}
