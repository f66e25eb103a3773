/*
 * Serves image requests from a web layer: it reads size, GPS and orientation data for a list of
 * files, rotates or mirrors one image to a requested EXIF orientation, or resizes images by exact
 * size, by one side or down to a byte limit. handle first asks for the storage or media permission
 * and runs handleRequest at once when it is already granted; otherwise onRequestPermissionsResult
 * replays the request saved in pluginData. handleRequest dispatches on the request id and sends
 * one callback event with the result. Every path that writes an image afterwards copies the source
 * EXIF tags onto the new file and sets the orientation tag again.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields hold state across calls on one instance, so the order handle,
 * onRequestPermissionsResult, handleRequest matters. The flip flags, callback and showProgress set
 * by one request are still there for the next one.
 */
class ImagePlugin : BMCPlugin() {
    /**
     * Holds the param object of the latest request and is also used to build the error JSON in
     * handle; before the first handleRequest it is still null.
     */
    private var param: JSONObject? = null
    /**
     * Set to true only as a side effect of exifOrientationToDegrees and read by applyExifFlip to
     * pick a mirror step; transposed works the same way.
     */
    private var flipped = false
    private var transposed = false
    /**
     * Built in handle and read again in onRequestPermissionsResult to match the request code and
     * to show the guide dialog on denial.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * Keeps the whole incoming request so it can be run later, after the permission result
     * arrives.
     */
    private var pluginData: JSONObject? = null
    private var resultObject = JSONObject()
    /**
     * Gates both progress-dialog helpers; only resizeImages changes it, from the optional
     * "progress" flag, and the value stays in place for later requests.
     */
    private var showProgress = true
    /**
     * File-size threshold used to pick a decode sample size when the caller gives none: a file
     * over this many bytes is decoded at 1/(size / threshold) scale.
     */
    private var maxSampleBytes = (10 * 1024 * 1024).toLong() // 10MB
    /**
     * Request code passed to the permission builder; onRequestPermissionsResult compares the
     * incoming code against the one the built request reports.
     */
    private val requestCode = 142

    override fun handle(data: JSONObject?) {
        try {
            pluginData = data
            if (data!!.has("param")) {
                // Android 13 and later split storage access into media permissions, so image reads
                // need READ_MEDIA_IMAGES there and READ_EXTERNAL_STORAGE below it.
                val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                val builder = PermissionRequest.PermissionRequesterBuilder(activity!!, requestCode, *permissions)
                builder.activity = activity
                builder.fragment = attachedFragment
                builder.plugin = this
                builder.message = activity!!.getString(ResourceIds.getStringId(activity!!, "txt_required_permission_guide"))
                // The close button of the permission guide ends the request with a callback whose
                // result is false, so the web side gets an answer instead of waiting.
                builder.setNegativeButton(
                    activity!!.getString(ResourceIds.getStringId(activity!!, "txt_close"))
                ) { _, _ ->
                    var resultObject: JSONObject? = null
                    try {
                        resultObject = JSONObject()
                        resultObject.put("result", false)
                        resultObject.put("error_message", "permission denied")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    listener!!.onPluginEvent(
                        "callback",
                        this@ImagePlugin.callback,
                        resultObject
                    )
                }
                permissionRequest = builder.build()
                // When the permission is already held, the request runs at once; otherwise it
                // waits for onRequestPermissionsResult, which runs pluginData later.
                if (permissionRequest!!.checkAndRequestPermissions()) {
                    handleRequest(data)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val resultObject = WebUtils.buildErrorJson(param, e.message)
                listener!!.onPluginEvent("error", "", resultObject)
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Only the first grant result is checked, because the request asks for a single permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionRequest!!.getRequestCode()) {
            // On grant the saved request is replayed; on denial the guide dialog is shown again,
            // whose close button sends the failure callback.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleRequest(pluginData)
            } else {
                permissionRequest!!.showDialog()
            }
        }
    }

    /**
     * Reads "id" and "param" from the request and sends one callback with the result; getString
     * and getJSONObject throw JSONException when a key is absent.
     */
    fun handleRequest(data: JSONObject?) {
        val id = data!!.getString("id")
        var resultArray = JSONArray()
        var resultObject = JSONObject()
        param = data.getJSONObject("param")
        // An id that matches no branch still sends a callback, with an empty result object.
        when (id) {
            "GET_IMAGE_INFO" -> {
                resultArray = getImageInfo(param!!)
                resultObject.put("result", true)
                resultObject.put("list", resultArray)
            }
            "ROTATE_IMAGE" -> {
                // Rotation is wrapped in the progress dialog here, while RESIZE_IMAGE shows and
                // dismisses it inside resizeImages.
                showProgressDialog()
                resultObject = rotateImage(param!!)
                dismissProgressDialog()
            }
            "RESIZE_IMAGE" -> {
                resultArray = resizeImages(param!!)
                resultObject.put("result", true)
                resultObject.put("list", resultArray)
            }
        }
        // Each helper may replace the callback field from its own "callback" param, so the reply
        // goes to that name when one was given.
        listener!!.onPluginEvent("callback", callback, resultObject)
    }

    /**
     * Builds one item per input entry with path, index, file_size and a detail object. A failed
     * entry still gets an item with result false, so the output list keeps the input length and
     * order.
     */
    private fun getImageInfo(param: JSONObject): JSONArray {
        var filePaths = JSONArray()
        val list = JSONArray()
        if (param.has("callback")) {
            callback = param.getString("callback")
        }
        if (param.has("file_path")) {
            filePaths = param.getJSONArray("file_path")
        }
        val filePathsLen = filePaths.length()
        var i = 0
        while (i < filePathsLen) {
            val bmpFactoryOptions = BitmapFactory.Options()
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; per
            // BitmapFactory, an undecodable file leaves them at -1 instead of throwing.
            bmpFactoryOptions.inJustDecodeBounds = true
            val filePathObj = filePaths.getJSONObject(i)
            val sourcePathType = if (filePathObj.has("source_path_type")) {
                 filePathObj.getString("source_path_type")
            } else {
                ""
            }
            val sourcePath = if (filePathObj.has("source_path")) {
                filePathObj.getString("source_path")
            } else {
                ""
            }
            val filePathIndex = if (filePathObj.has("index")) {
                filePathObj.getString("index")
            } else {
                ""
            }
            // Missing source_path_type, source_path or index fall back to empty strings before the
            // path is resolved.
            val filePath = FileUtil.resolvePath(sourcePathType, sourcePath)
            val info = JSONObject()
            val item = JSONObject()
            item.put("path", filePath)
            item.put("detail", info)
            item.put("index", filePathIndex)
            try {
                BitmapFactory.decodeFile(filePath, bmpFactoryOptions)
                val imageWidth = bmpFactoryOptions.outWidth
                val imageHeight = bmpFactoryOptions.outHeight
                info.put("width", imageWidth)
                info.put("height", imageHeight)
                val file = File(filePath)
                var fileSize: Long = 0
                var fileExt: String? = ""
                val uri = Uri.fromFile(file)
                // The extension comes from the file URI, not from the file contents, so only the
                // name decides whether EXIF is read below.
                fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                if (file.exists()) {
                    fileSize = file.length()
                }
                item.put("file_size", fileSize)
                // Only the JPEG name extensions jpg, jpeg, jpe, jfif and jif get GPS and
                // orientation read; every other file still counts as success with size data only.
                if (fileExt.equals("jpg", ignoreCase = true) || fileExt.equals(
                        "jpeg",
                        ignoreCase = true
                    )
                    || fileExt.equals("jpe", ignoreCase = true) || fileExt.equals(
                        "jfif",
                        ignoreCase = true
                    )
                    || fileExt.equals("jif", ignoreCase = true)
                ) {
                    val exifInterface = ExifInterface(filePath)
                    val latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
                    val longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
                    var latitude = 0.0
                    var longitude = 0.0
                    // A reference tag other than N, S, E or W, or none at all, leaves that
                    // coordinate at 0.0; S and W negate the value, e.g. S with 10.51 gives -10.51.
                    if (latitudeRef == "N") {
                        latitude = dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!!)
                    } else if (latitudeRef == "S") {
                        latitude = 0 - dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!!)
                    }
                    if (longitudeRef == "E") {
                        longitude = dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!!)
                    } else if (longitudeRef == "W") {
                        longitude = 0 - dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!!)
                    }
                    // The orientation is kept as the raw tag string; with org.json, putting a null
                    // value removes the key, so a JPEG without the tag has no "orientation" in
                    // detail.
                    val orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)
                    info.put("latitude", latitude)
                    info.put("longitude", longitude)
                    info.put("orientation", orientation)
                    item.put("result", true)
                } else {
                    item.put("result", true)
                }
                list.put(item)
            } catch (e: Exception) {
                item.put("result", false)
                list.put(item)
                e.printStackTrace()
            }
            i++
        }
        return list
    }

    /**
     * Converts an EXIF rational triple "d/d,m/m,s/s" to decimal degrees: "10/1,30/1,3600/100"
     * gives 10 + 30/60 + 36/3600 = 10.51. Fewer than three parts or a missing slash throws, which
     * the caller catches as a failed item.
     */
    private fun dmsToDegrees(stringDMS: String): Double {
        val dms = Regex(",").split(stringDMS, 3)
        val deg = Regex("/").split(dms[0], 2)
        val min = Regex("/").split(dms[1], 2)
        val sec = Regex("/").split(dms[2], 2)
        return deg[0].toDouble() / deg[1].toDouble() + min[0].toDouble() / min[1].toDouble() / 60 + sec[0].toDouble() / sec[1].toDouble() / 3600
    }

    /**
     * Maps an EXIF orientation code to the clockwise angle that brings the pixels upright, and
     * marks mirror cases in flipped or transposed for applyExifFlip. A code outside the eight
     * known values returns 0 and sets no flag.
     */
    private fun exifOrientationToDegrees(exifOrientation: Int): Int {
        var rotation = 0
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> {
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                flipped = true
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                flipped = true
                rotation = 180
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                transposed = true
                rotation = 90
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                transposed = true
                rotation = 270
            }
        }
        return rotation
    }

    /**
     * Decodes the source at a sample size and writes it to copyFilePath in the given format and
     * quality, returning whether compress succeeded. Any exception returns false, which
     * resizeAndSaveImage treats as the sampling step not having happened.
     */
    private fun saveCompressedBitmap(
        originFilePath: String,
        copyFilePath: String,
        format: Bitmap.CompressFormat,
        quality: Int,
        sampleSize: Int
    ): Boolean {
        var rt = false
        try {
            val exifInterface = ExifInterface(originFilePath)
            // The orientation is read before decoding because decoding drops EXIF; it is written
            // back onto a JPEG copy below.
            val exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inScaled = false
            // An explicit sampleSize wins; 0 means derive one from file size, e.g. a 25 MB file
            // with the 10 MB threshold gives 25/10 = 2 by integer division, halving each side.
            if (sampleSize != 0) {
                options.inSampleSize = sampleSize
            } else {
                val file = File(originFilePath)
                var fileSize: Long = 0
                if (file.exists()) {
                    fileSize = file.length()
                }
                // A file of exactly maxSampleBytes or less is decoded at full size.
                if (fileSize > maxSampleBytes) {
                    options.inSampleSize = (fileSize / maxSampleBytes).toInt()
                } else {
                    options.inSampleSize = 1
                }
            }
            // decodeFile returns null for data it cannot decode, so compress on it throws and the
            // catch leaves the result false.
            val bmpResize = BitmapFactory.decodeFile(originFilePath, options)
            val out = FileOutputStream(copyFilePath)
            rt = bmpResize.compress(format, quality, out)
            bmpResize.recycle()
            out.close()
            // Only JPEG copies get the orientation tag back, since EXIF is not written here for
            // PNG output.
            if (format == Bitmap.CompressFormat.JPEG) {
                val copyExif = ExifInterface(copyFilePath)
                copyExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
                copyExif.saveAttributes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rt
    }

    /**
     * 이미지를 리사이즈 한다.
     * @param copyFlag - 원본파일명과 다르게 저장할지 여부
     * @param srcFilePath - 요청경로의 파일경로
     * @param dstDirPath - 이미지 저장경로
     * @param dstWidth - 변환할 이미지 가로픽셀
     * @param dstHeight - 변환할 이미지 세로픽셀
     * @param compressQuality - Jpeg 압축률 0~100
     * @param resizeFileSize - 이미지 최대용량크기, dstWidth와 dstHeight가 모두 0일때 이 값이 유효하다.
     * @return String - 변환된 파일경로
     */
    private fun resizeAndSaveImage(
        copyFlag: Boolean,
        srcFilePath: String,
        dstDirPath: String,
        dstWidth: Int,
        dstHeight: Int,
        compressQuality: Int,
        resizeFileSize: Long,
        sampleSize: Int
    ): String {
        // With copyFlag false the result overwrites the source in place; with it true the file
        // goes to dstDirPath as name_resize.ext. On an early failure the path returned is the one
        // chosen so far.
        var savedFilePath = srcFilePath
        val srcFileNameExt = srcFilePath.substring(
            srcFilePath.lastIndexOf("/") + 1,
            srcFilePath.length
        )
        val exifInterface: ExifInterface
        try {
            val exifOrientation: Int?
            val extIndex: Int
            val ext: String
            val ext_lower: String
            val compressFormat: Bitmap.CompressFormat
            try {
                // A name with no dot gives lastIndexOf -1 and substring throws, so such a file
                // returns unchanged through the catch below without being touched.
                extIndex = srcFileNameExt.lastIndexOf(".")
                val fileName = srcFileNameExt.substring(0, extIndex)
                ext = srcFileNameExt.substring(extIndex, srcFileNameExt.length)
                ext_lower = ext.lowercase()
                compressFormat =
                    if (ext_lower == ".png") {
                        Bitmap.CompressFormat.PNG
                    } else {
                        Bitmap.CompressFormat.JPEG // jpeg나 기타 (bmp)기타 타입에 대해서..
                    }
                // The target folder is created on demand before the first write to it.
                if (copyFlag) {
                    val outdir = File(dstDirPath)
                    if (!outdir.exists()) outdir.mkdirs()
                    savedFilePath = "$dstDirPath/$fileName" + "_resize" + ext
                }
            } catch (ex: java.io.IOException) {
                ex.printStackTrace()
                return savedFilePath
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return savedFilePath
            }
            // The source orientation and tags are captured before any write, because with copyFlag
            // false the source file itself is overwritten next.
            try {
                exifInterface = ExifInterface(srcFilePath)
                exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (ex: java.io.IOException) {
                ex.printStackTrace()
                return savedFilePath
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return savedFilePath
            }
            // Modes are tried in order after the sampled copy: both width and height for an exact
            // stretch, one side for aspect-kept scaling, and otherwise the byte limit, which is
            // used only when both sizes are 0.
            var isSampleResize = false
            // 1. 샘플링되었는지 확인부터
            isSampleResize = saveCompressedBitmap(srcFilePath, savedFilePath, compressFormat, compressQuality, sampleSize)

            //2. 실제 해상도로 다시 작게 하는 부분
            if (!isSampleResize) {
                // Reached when the sampled write reported failure; only the EXIF copy and
                // orientation are applied to whatever is at the target path.
                val copyExif = ExifInterface(savedFilePath)
                copyExifAttributes(exifInterface, copyExif) // 모든 entry를 카피. resize때문에 WIDTH HEIGHT값은 타겟사이즈 요구값의 exif를 가진다.
                copyExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
                copyExif.saveAttributes()
            } else if (dstHeight > 0 && dstWidth > 0) {
                // Both sides positive scales to exactly dstWidth by dstHeight, so the aspect ratio
                // follows the request, not the source.
                val src = BitmapFactory.decodeFile(savedFilePath)
                val dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true)
                val out = FileOutputStream(savedFilePath)
                dst.compress(compressFormat, compressQuality, out)
                dst.recycle()
                out.close()
                val copyExif = ExifInterface(savedFilePath)
                copyExifAttributes(exifInterface, copyExif) // 모든 entry를 카피. resize때문에 WIDTH HEIGHT값은 타겟사이즈 요구값의 exif를 가진다.
                copyExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
                copyExif.saveAttributes()
            } else if (dstHeight > 0 || dstWidth > 0) {
                // scaleAndSaveImage rereads the original source and builds the same target path
                // from the same arguments, so it overwrites the sampled copy; its return value is
                // not needed.
                scaleAndSaveImage(copyFlag, srcFilePath, dstDirPath, dstWidth, dstHeight, compressQuality, sampleSize)
                val copyExif = ExifInterface(savedFilePath)
                copyExifAttributes(exifInterface, copyExif) // 모든 entry를 카피, resize때문에 WIDTH HEIGHT값은 타겟사이즈 요구값의 exif를 가진다.
                copyExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
                copyExif.saveAttributes()
            } else if (resizeFileSize > 0 && File(savedFilePath).length() > resizeFileSize) {
                val sampResize = BitmapFactory.Options()
                sampResize.inPreferredConfig = Bitmap.Config.ARGB_8888
                sampResize.inScaled = false
                // This first decode is kept so the final image is scaled from it once, instead of
                // from the repeatedly recompressed file.
                val preSampledBitmap = BitmapFactory.decodeFile(savedFilePath, sampResize)
                val RESIZE_FACTOR = 0.8
                var compressedWidth = 0.0f
                var compressedHeight = 0.0f
                var fileSize = File(savedFilePath).length()
                //원하는 용량이 나올때까지 계속 오리지널 이미지 비율에서 0.8 부터 축소하여 나간다.
                while (fileSize > resizeFileSize) {
                    // Each pass decodes the file just written and shrinks it to 80%, so sizes
                    // compound: 4000x3000 becomes 3200x2400, then 2560x1920, until the file fits
                    // the limit.
                    val src = BitmapFactory.decodeFile(savedFilePath, sampResize)
                    val imgWidth = sampResize.outWidth
                    val imgHeight = sampResize.outHeight
                    compressedWidth = (imgWidth * RESIZE_FACTOR).toFloat()
                    compressedHeight = (imgHeight * RESIZE_FACTOR).toFloat()
                    val dst = Bitmap.createScaledBitmap(
                        src,
                        compressedWidth.toInt(),
                        compressedHeight.toInt(),
                        true
                    )
                    val out = FileOutputStream(savedFilePath)
                    dst.compress(compressFormat, compressQuality, out)
                    dst.recycle()
                    out.close()
                    val copyExif = ExifInterface(savedFilePath)
                    copyExifAttributes(
                        exifInterface,
                        copyExif
                    ) // 모든 entry를 카피. width height roration exif등을 카피한다. (이후에 resize때문에 WIDTH HEIGHT값은 타겟사이즈 요구값의 exif를 가지게 된다.)
                    copyExif.setAttribute(
                        ExifInterface.TAG_ORIENTATION,
                        exifOrientation.toString()
                    )
                    copyExif.saveAttributes()
                    val tmpFile = File(savedFilePath)
                    if (tmpFile.exists()) {
                        fileSize = tmpFile.length()
                    }
                }
                // The last loop size is applied once to the first decode; after two passes above
                // this writes 2560x1920 scaled straight from the 4000x3000 decode.
                val targetResize = Bitmap.createScaledBitmap(
                    preSampledBitmap,
                    compressedWidth.toInt(),
                    compressedHeight.toInt(),
                    true
                )
                val out = FileOutputStream(savedFilePath)
                targetResize.compress(compressFormat, compressQuality, out)
                targetResize.recycle()
                out.close()
                val copyExif = ExifInterface(savedFilePath)
                copyExifAttributes(
                    exifInterface,
                    copyExif
                ) // 모든 entry를 카피. width height roration exif등을 카피한다. (이후에 resize때문에 WIDTH HEIGHT값은 타겟사이즈 요구값의 exif를 가지게 된다.)
                copyExif.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    exifOrientation.toString()
                )
                copyExif.saveAttributes()
            }
            //Notifiy Image saved to Media (Image Gallery)
            MediaScannerConnection.scanFile(
                activity, arrayOf(savedFilePath), null
            ) { path: String?, uri: Uri? ->
            }
        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            return savedFilePath
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            return savedFilePath
        }
        // The returned path is reported as target_path even when a step failed, in which case it
        // may point at the untouched source.
        return savedFilePath
    }

    /**
     * 가로 또는 세로 기준 크기에 맞춰 매트릭스 변환으로 이미지를 축소하여 저장한다.
     */
    private fun scaleAndSaveImage(
        copyFlag: Boolean,
        srcFilePath: String,
        dstDirPath: String,
        dstWidth: Int,
        dstHeight: Int,
        compressQuality: Int,
        sampleSize: Int
    ): String {
        // Scales by one side while keeping the aspect ratio and writes to the same target path
        // that resizeAndSaveImage builds; exceptions are logged and the path is still returned.
        var savedFilePath = srcFilePath
        val srcFileNameExt = srcFilePath.substring(
            srcFilePath.lastIndexOf("/") + 1,
            srcFilePath.length
        )
        val file = File(srcFilePath)
        try {
            var inputStream: InputStream = FileInputStream(file)
            var opts: BitmapFactory.Options = BitmapFactory.Options()
            // The first pass over the stream reads only the bounds to plan the target box; the
            // stream is then reopened for the real decode.
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, opts)
            inputStream.close()
            val imageWidth = opts.outWidth
            val imageHeight = opts.outHeight
            val width: Int
            val height: Int
            // When dstWidth is set it becomes the longer side: 4000x3000 with 1000 gives 1000x750,
            // and 3000x4000 with 1000 gives 750x1000.
            if (dstWidth > 0) {
                if (imageWidth > imageHeight) {
                    width = dstWidth
                    height = (imageHeight - (imageWidth - dstWidth).toFloat() / imageWidth * imageHeight).toInt()
                } else {
                    width = (imageWidth - (imageHeight - dstWidth).toFloat() / imageHeight * imageWidth).toInt()
                    height = dstWidth
                }
            } else {
                // When only dstHeight is set it becomes the shorter side: 4000x3000 with 1000
                // gives 1333x1000, and 3000x4000 with 1000 gives 1000x1333.
                if (imageWidth > imageHeight) {
                    width = (imageWidth - (imageHeight - dstHeight).toFloat() / imageHeight * imageWidth).toInt()
                    height = dstHeight
                } else {
                    width = dstHeight
                    height = (imageHeight - (imageWidth - dstHeight).toFloat() / imageWidth * imageHeight).toInt()
                }
            }
            inputStream = FileInputStream(file)
            opts = BitmapFactory.Options()

            // 1. 샘플링되었는지 확인부터
            if (sampleSize != 0) {
                // Sample size follows the same rule as saveCompressedBitmap: explicit value, else
                // file length / maxSampleBytes above the threshold, else 1.
                opts.inSampleSize = sampleSize
            } else {
                if (file.length() > maxSampleBytes) {
                    opts.inSampleSize = (file.length() / maxSampleBytes).toInt()
                } else {
                    opts.inSampleSize = 1
                }
            }
            // A null decode fails the assertion in setRectToRect, and the catch leaves nothing
            // written.
            val bitmap = BitmapFactory.decodeStream(inputStream, null, opts)
            val xForm: Matrix = Matrix()
            // CENTER fit uses one uniform scale, the smaller of box/bitmap on each axis, so a
            // 2000x1500 sampled bitmap into a 1000x750 box gets 0.5 and becomes 1000x750.
            xForm.setRectToRect(
                RectF(
                    0f, 0f, bitmap!!.width.toFloat(),
                    bitmap.height.toFloat()
                ),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            val values = FloatArray(9)
            xForm.getValues(values)
            val exif = ExifInterface(srcFilePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
            // The scale is read back from the matrix values and applied to the decoded bitmap's
            // own size, so the box is met even when sampling already shrank it.
            val targetBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * values[Matrix.MSCALE_X]).toInt(), (bitmap.height * values[Matrix.MSCALE_Y]).toInt(),
                true
            )
            val extIndex = srcFileNameExt.lastIndexOf(".")
            val fileName = srcFileNameExt.substring(0, extIndex)
            val ext = srcFileNameExt.substring(extIndex, srcFileNameExt.length)
            val outdir: File
            if (copyFlag) {
                outdir = File(dstDirPath)
                if (!outdir.exists()) outdir.mkdirs()
                savedFilePath = "$dstDirPath/$fileName" + "_resize" + ext
            }
            val out = FileOutputStream(savedFilePath)
            // The output format follows the source extension, PNG for .png in any case and JPEG
            // otherwise, and the quality is passed to compress.
            targetBitmap.compress(
                if (ext.equals(".PNG", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                compressQuality, out
            )
            targetBitmap.recycle()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return savedFilePath
    }

    /**
     * 이미지를 리사이즈 한다.
     * @param param.callback - 콜백으로 응답할 웹함수
     * @param param.copy_flag - 원본 이미지 복사하여 리사이징 하는 false(default)
     * @param param.image_paths - Array 이미지 파일명 목록
     * @param param.width - 변환할 이미지 가로픽셀
     * @param param.height - 변환할 이미지 세로픽셀
     * @param param.compress_rate - Jpeg 압축률 0~100
     * @param param.file_size - 이미지 최대용량크기 param.width와 param.height가 모두 0일경우만 적용
     * @param param.target_path_type  변환된 이미지가 저장될 경로 타입
     * @param param.target_path  변환된 이미지가 저장될 경로
     * @return param.list[i].origin_path - String 변환 전 파일 경로
     * param.list[i].target_path - String 변환 후 파일 경로
     */
    private fun resizeImages(param: JSONObject): JSONArray {
        // Reads all options with defaults, resolves the target folder once, then resizes each
        // entry in turn and reports origin_path and target_path for each, in input order.
        var sourceFilePaths = JSONArray()
        val resultArray = JSONArray()
        if (param.has("callback")) {
            callback = param.getString("callback")
        }
        if (param.has("image_paths")) {
            sourceFilePaths = param.getJSONArray("image_paths")
        }
        var copyFlag = false
        if (param.has("copy_flag")) {
            copyFlag = param.getBoolean("copy_flag")
        }
        // This flag stays on the instance, so a request with progress false also hides the dialog
        // for later rotate requests.
        if (param.has("progress")) {
            showProgress = param.getBoolean("progress")
        }
        var targetWidth = 0
        if (param.has("width")) {
            val obj = param["width"]
            // Width and height accept a JSON number or a numeric string; a fraction such as 640.7
            // is truncated to 640, and an empty string or other type gives 0.
            targetWidth = if (obj is Double) param.getDouble("width")
                .toInt() else if (obj is Int) param.getInt("width") else if (obj is String && param.getString(
                    "width"
                ) != ""
            ) param.getString("width")
                .toInt() else 0
        }
        var targetHeight = 0
        if (param.has("height")) {
            val obj = param["height"]
            targetHeight = if (obj is Double) param.getDouble("height")
                .toInt() else if (obj is Int) param.getInt("height") else if (obj is String && param.getString(
                    "height"
                ) != ""
            ) param.getString("height")
                .toInt() else 0
        }
        var compressQuality = 0
        if (param.has("compress_rate")) {
            val obj = param["compress_rate"]
            // A fractional compress_rate is read as a ratio and scaled, e.g. 0.8 becomes quality
            // 80, while an integer or string is used as given.
            compressQuality = if (obj is Double) (param.getDouble("compress_rate") * 100).toInt() else if (obj is Int) param.getInt(
                "compress_rate"
            ) else if (obj is String && param.getString("compress_rate") != "") param.getString(
                "compress_rate"
            ).toInt() else 0
        }

        var resizeFileSize: Long = 0

        // 사용자가 지정한 바이트용량에 맞추어 압축하는 타겟용량값으로 작업한다.(param.width와 param.height가 있는 경우 무시)
        if (param.has("file_size")) {
            val obj = param["file_size"]
            // file_size is taken from a Long, Int or numeric string; a fractional number falls
            // through to 0, which turns the byte-limit mode off.
            resizeFileSize = if (obj is Long) param.getLong("file_size")
                .toLong() else if (obj is Int) param.getInt("file_size")
                .toLong() else if (obj is String && param.getString("file_size") != "") param.getString(
                "file_size"
            ).toLong() else 0L
        }
        var sampleSize = 0
        if (param.has("sampleSize")) {
            // sampleSize 0, the default, lets the file-size rule choose the decode sample size.
            sampleSize = param.getInt("sampleSize")
        }
        var targetStoragePath = ""
        if (param.has("target_path")) {
            targetStoragePath = param.getString("target_path")
        }
        // pathType에 따라 저장할 위치값을 조절해 준다.
        var targetPathType = ""
        if (param.has("target_path_type")) {
            targetPathType = param.getString("target_path_type")
        }
        // The resolved target folder is used only when copy_flag is true; otherwise each image is
        // rewritten in place.
        val targetStoragePathfinal = FileUtil.resolvePath(targetPathType, targetStoragePath)

        //Do File Copy & Resize
        showProgressDialog()
        val count = sourceFilePaths.length()
        var idx: Int
        idx = 0
        while (idx < count) {
            val filePathObj = sourceFilePaths.getJSONObject(idx)
            val sourcePathType = if (filePathObj.has("source_path_type")) {
                filePathObj.getString("source_path_type")
            } else {
                ""
            }
            val sourcePath = if (filePathObj.has("source_path")) {
                filePathObj.getString("source_path")
            } else {
                ""
            }
            val srcFilePath = FileUtil.resolvePath(sourcePathType, sourcePath)
            // Each call returns its output path even on failure, so every source gets one result
            // entry.
            val dstFilePath = resizeAndSaveImage(copyFlag ,srcFilePath, targetStoragePathfinal, targetWidth, targetHeight, compressQuality, resizeFileSize, sampleSize)
            val item = JSONObject()
            item.put("origin_path", srcFilePath)
            item.put("target_path", dstFilePath)
            resultArray.put(item)
            idx++
        }
        dismissProgressDialog()
        return resultArray
    }

    /* Exif Orientation 값에 따라 비트맵을 반전시킨다.*/
    private fun applyExifFlip(source: Bitmap?, exifOrientation: Int): Bitmap? {
        // Mirrors the bitmap for the requested orientation: flip mirrors left-right with scale(-1,
        // 1), tran mirrors top-bottom with scale(1, -1). On OutOfMemoryError the input bitmap is
        // returned unchanged.
        var bitmap = source
        var operation = "none"
        // For orientations without a built-in mirror, the flipped and transposed flags left by
        // earlier exifOrientationToDegrees calls decide whether to mirror.
        when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_180 -> operation =
                if (flipped) "flip" else "none"
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL -> operation =
                "flip"
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> operation =
                if (transposed) "tran" else "none"
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> operation =
                "tran"
        }
        if (bitmap != null) {
            val matrix = Matrix()
            // With operation none the matrix stays identity, and createBitmap may hand back the
            // same bitmap, which the identity check below handles.
            if (operation == "flip") matrix.setScale(-1f, 1f) else if (operation == "tran") matrix.setScale(1f, -1f)
            try {
                val modified = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    false
                )
                // The source is recycled only when a new bitmap was made, so the caller never
                // receives a recycled bitmap.
                if (bitmap != modified) {
                    bitmap.recycle()
                    bitmap = modified
                }
            } catch (e: OutOfMemoryError) {
            }
        }
        return bitmap
    }

    // rotate the Bitmap
    private fun rotateBitmap(source: Bitmap?, angle: Int): Bitmap? {
        // Rotates about the center by angle degrees; 0 or a null bitmap returns the input, and
        // OutOfMemoryError also keeps it.
        var bitmap = source
        if (angle != 0 && bitmap != null) {
            val matrix = Matrix()
            // createBitmap moves the rotated result to the origin, so a 90 or 270 degree turn
            // swaps width and height, e.g. 4000x3000 becomes 3000x4000.
            matrix.setRotate(angle.toFloat(), bitmap.width / 2.toFloat(), bitmap.height / 2.toFloat())
            try {
                val modified = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                // Only a distinct new bitmap causes the old one to be recycled.
                if (bitmap != modified) {
                    bitmap.recycle()
                    bitmap = modified
                }
            } catch (e: OutOfMemoryError) {
            }
        }
        return bitmap
    }

    /**
     * 이미지를 회전 시킨다.
     * @param param.source_path_type 원본 이미지 경로 타입
     * @param param.source_path 원본 이미지 경로
     * @param param.target_path_type 변환된 이미지가 저장될 경로 타입
     * @param param.target_path 변환된 이미지가 저장될 경로
     * @param param.orientation - 적용할 Exif Orientation 값 (기본값 1)
     * @return result - 작업 성공 시 true, 그 외 false
     * path - 앱 저장소 저장 경로
     */
    private fun rotateImage(param: JSONObject): JSONObject {
        // First turns the pixels upright using the source orientation, then undoes the rotation of
        // the requested orientation and applies its mirror, and saves JPEG at quality 100 with the
        // orientation tag set to the request, so a viewer that applies the tag shows the image
        // upright.
        val resultObject = JSONObject()
        var sourcePath: String
        if (param.has("callback")) {
            callback = param.getString("callback")
        }
        var sourceStoragePath = ""
        if (param.has("source_path")) {
            sourceStoragePath = param.getString("source_path")
        }
        // pathType에 따라 저장할 위치값을 조절해 준다.
        var sourcePathType = ""
        if (param.has("source_path_type")) {
            sourcePathType = param.getString("source_path_type")
        }
        sourcePath = FileUtil.resolvePath(sourcePathType, sourceStoragePath)
        var targetStoragePath = ""
        if (param.has("target_path")) {
            targetStoragePath = param.getString("target_path")
        }
        // pathType에 따라 저장할 위치값을 조절해 준다.
        var targetPathType = ""
        if (param.has("target_path_type")) {
            targetPathType = param.getString("target_path_type")
        }
        var targetPath: String
        targetPath = FileUtil.resolvePath(targetPathType, targetStoragePath)
        // The requested orientation defaults to 1, normal; a non-numeric string throws
        // NumberFormatException, which handle turns into an error event.
        var orientation = ExifInterface.ORIENTATION_NORMAL
        if (param.has("orientation")) {
            orientation = param.getString("orientation").toInt()
        }
        try {
            // The source EXIF is opened before decoding so its tags can be copied onto the target
            // afterwards.
            val originExifInterface = ExifInterface(sourcePath)
            var angle = exifOrientationToDegrees(
                originExifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
            )
            // decodeFile returns null for unreadable data, so it is turned into an IOException to
            // reach the false result below.
            var bitmap: Bitmap? = BitmapFactory.decodeFile(sourcePath) ?: throw IOException("cannot decode $sourcePath")
            bitmap = rotateBitmap(bitmap, angle)
            // Add logic for apply flip & transpose
            // Unrotate the bitmap
            angle = exifOrientationToDegrees(orientation)
            // Rotating by 360 minus the requested angle undoes it: a source tagged 6 turns 90
            // degrees upright, and a request of 8 (270) adds 90 more.
            if (angle != 0) bitmap = rotateBitmap(
                bitmap,
                360 - angle
            )
            bitmap = applyExifFlip(bitmap, orientation)
            // The folder part of the target path is created first; a path with no slash gives an
            // empty folder name.
            val outputDir = File(targetPath.substring(0, targetPath.lastIndexOf("/") + 1))
            if (!outputDir.exists()) outputDir.mkdirs()
            val out = FileOutputStream(targetPath)
            // Output is always JPEG, whatever the target extension, and the bitmap is recycled
            // once written.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
            bitmap.recycle()
            out.close()
            // Tags copied from the source would carry its orientation, so the requested value is
            // set after the copy.
            val copyExif = ExifInterface(targetPath)
            copyExifAttributes(originExifInterface, copyExif)
            copyExif.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                orientation.toString()
            )
            copyExif.saveAttributes()
            //Notifiy Image saved to Media (Image Gallery)
            MediaScannerConnection.scanFile(
                activity, arrayOf(targetPath), null
            ) { path: String?, uri: Uri? ->
            }
            resultObject.put("result", true)
            resultObject.put("path", targetPath)
        } catch (e: IOException) {
            e.printStackTrace()
            resultObject.put("result", false)
            resultObject.put("path", "")
        }
        return resultObject
    }

    /**
     * Copies every tag the source has, by walking the public constant fields named TAG_ of
     * ExifInterface by reflection and reading each static value as the tag name.
     */
    private fun copyExifAttributes(origin: ExifInterface, target: ExifInterface) {
        for (field in ExifInterface::class.java.fields) {
            // Only TAG_ constants hold tag names; other constants are skipped.
            if (!field.name.startsWith("TAG_")) continue
            val value = try {
                // A field whose value is not a String fails the cast and is skipped.
                field[null] as String
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }
            // Image width and length are left out so the target keeps the dimensions of the
            // resized pixels, not those of the source.
            if (value == "ImageLength" || value == "ImageWidth") continue
            // A tag the source lacks is skipped instead of being written as null.
            val attributeValue = origin.getAttribute(value) ?: continue
            target.setAttribute(value, attributeValue)
        }
    }

    /**
     * Shows the converting message in secondaryDialog only when showProgress is on and a dialog
     * exists; the work is posted to handler, so it runs later, on that handler's thread.
     */
    private fun showProgressDialog() {
        if (showProgress) {
            // The cast assumes secondaryDialog is a ProgressDialog, since setMessage and show are
            // called through it.
            handler.post(Runnable {
                if (secondaryDialog != null) {
                    secondaryDialog!!.setTitle("")
                    (secondaryDialog as ProgressDialog).setMessage(
                        activity!!.getString(
                            ResourceIds.getStringId(
                                activity!!,
                                "txt_image_converting"
                            )
                        )
                    )
                    (secondaryDialog as ProgressDialog).show()
                }
            })
        }
    }

    /**
     * Dismissal is posted to the same handler as the show, so it runs after any show posted before
     * it.
     */
    private fun dismissProgressDialog() {
        if (showProgress) {
            handler.post(Runnable {
                if (secondaryDialog != null) {
                    secondaryDialog!!.dismiss()
                }
            })
        }
    }

}
