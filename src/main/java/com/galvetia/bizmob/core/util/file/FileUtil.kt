/*
 * Copies, moves, deletes, lists and checks files, and turns a storage type plus a relative path
 * into an absolute path. Any path beginning with ImageLoader.assetBasePath is read from the APK
 * assets through the application context instead of the file system. renameFile and copyPath build
 * on copyFileContent and deleteFile, and copyPath creates missing target directories on the way.
 * The object holds no state besides its log tag. All members can be called in any order, but the
 * asset and context-based paths need BMCInit.appContext to be set first.
 */
package com.galvetia.bizmob.core.util.file

import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.download.AbstractDownloadService
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.setting.AppSettings
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ImageLoader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers that accept either a file system path or a path starting with
 * ImageLoader.assetBasePath, which is read from the APK assets instead.
 */
object FileUtil {

    private var TAG = "FileUtil"

    /**
     * Copies one file, by one of two routes. An asset source is streamed in 1024-byte chunks, and
     * any failure is logged and gives false. A file system source gives false when it does not
     * exist, and otherwise is copied with a single channel transferTo from position 0 over its
     * whole size. Exceptions on this route are printed and rethrown, so a caller such as copyPath
     * has to catch them. The target's parent directory must already exist.
     */
    @Throws(IOException::class)
    fun copyFileContent(sourcePath: String, targetPath: String?): Boolean {
        if (sourcePath.startsWith(ImageLoader.assetBasePath)) {
            // The asset name is the source path with assetBasePath removed.
            val assetManager = BMCInit.appContext!!.assets

            try {
                val input = assetManager.open(
                    sourcePath.replace(
                        ImageLoader.assetBasePath,
                        ""
                    )
                )
                val output: FileOutputStream = FileOutputStream(targetPath)

                val buf = ByteArray(1024)
                var len: Int
                while ((input.read(buf).also { len = it }) != -1) {
                    output.write(buf, 0, len) // 파일 복사 loop
                }

                input.close()
                output.flush()
                output.close()
            } catch (e: Exception) {
                Logger2.error(TAG, e.message)
                Logger2.info(TAG, "Failed to copy rect_sky file from asset.")
                return false
            }

            Logger2.info(TAG, "Succeed to copy rect_sky file from asset.")
        } else {
            // Only the file system branch checks that the source exists first; a missing asset
            // shows up as an exception from open instead.
            if (!File(sourcePath).exists()) {
                Logger2.info(TAG, "File not Found : " + sourcePath)
                return false
            }

            val sourceFile = File(sourcePath)
            val targetFile = File(targetPath)

            try {
                val inputStream = FileInputStream(sourceFile)
                val outputStream = FileOutputStream(targetFile)
                val inChannel = inputStream.channel
                val outChannel = outputStream.channel
                inChannel.transferTo(0, inChannel.size(), outChannel)
                outChannel.close()
                inChannel.close()
                outputStream.close()
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
        return true
    }

    @JvmStatic
    fun deleteFile(file: File): Boolean {
        Logger2.info(TAG, "file.getAbsolutePath()" + file.absolutePath)
        if (file.absolutePath === "") {
            Logger2.info(TAG, "Error delete file" + file)
            return false
        }

        if (file.isDirectory()) {
            val children: Array<File> = file.listFiles()
            for (child in children) {
                deleteFile(child)
                Logger2.info(TAG, "delete directory" + child.absolutePath + ", name:" + child.name)
                try {
                    child.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
        } else {
            try {
                Logger2.info(TAG, "delete file" + file.absolutePath + ", name:" + file.name)
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * For a directory source the result is true only when every file under it was copied. Nested
     * directories are created on the way down.
     */
    @JvmStatic
    fun copyPath(source_file_name: String, target_file_name: String): Boolean {
        var result = false
        try {
            val source = File(source_file_name)
            // Creates the target directory when it is missing, then copies each child under the
            // same name, recursing into subdirectories.
            if (source.isDirectory()) {
                val filePathList = source.list()

                val tempFile = File(target_file_name)
                if (!tempFile.exists()) {
                    tempFile.mkdirs()
                }

                // Starts from whether the target really is a directory, so a target that could not
                // be created makes the whole result false.
                var copied = tempFile.isDirectory()
                for (i in filePathList.indices) {
                    val tempSource = source_file_name + "/" + filePathList[i]
                    val tempTarget = target_file_name + "/" + filePathList[i]

                    if (!File(tempSource).isDirectory()) {
                        // The copy call sits on the left of &&, so every child is still copied
                        // after an earlier failure and only the combined result records that
                        // failure.
                        copied = copyFileContent(tempSource, tempTarget) && copied
                    } else {
                        copied = copyPath(tempSource, tempTarget) && copied
                    }
                }
                result = copied
            } else {
                // A single file copy creates the target's parent directories first, because
                // copyFileContent does not. An exception thrown inside it is caught below and
                // leaves result false.
                createParentDirs(target_file_name)
                result = copyFileContent(source_file_name, target_file_name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 특정 경로의 파일을 조회한다. internal, external, assets 경로에 대해 처리함
     *
     * @param filePath
     * @return
     */
    @JvmStatic
    fun existsFile(filePath: String): Boolean {
        var result = false
        if (filePath.startsWith(ImageLoader.assetBasePath)) {
            // check assets file
            val assetManager = BMCInit.appContext!!.assets

            try {
                // An asset is counted as existing when it can be opened. An IOException means it
                // does not.
                assetManager.open(
                    filePath.replace(
                        ImageLoader.assetBasePath,
                        ""
                    )
                )
                result = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            val file = File(filePath)
            result = file.exists()
        }

        return result
    }


    /**
     * 파일을 이동한다. 상위 경로가 다르면 복사한 뒤 원본을 삭제한다.
     * @param source_file_name
     * @param target_file_name
     * @return
     */
    @JvmStatic
    fun renameFile(source_file_name: String, target_file_name: String): Boolean {
        var result = false
        try {
            val sourceFile = File(source_file_name)
            if (sourceFile.exists()) {
                Logger2.info(TAG, "rename to : " + source_file_name + " : " + target_file_name)
                // Compares the parts before the last '/' to decide between an in-place rename and
                // a copy. For example, "/d/a.txt" to "/d/b.txt" is a rename, while "/d/a.txt" to
                // "/e/a.txt" is a copy and delete. A name without any '/' makes substring throw,
                // and the catch turns that into false.
                val splitIndexSource = source_file_name.lastIndexOf("/")
                val splitIndexTarget = target_file_name.lastIndexOf("/")

                if (source_file_name.substring(0, splitIndexSource) ==
                    target_file_name.substring(0, splitIndexTarget)
                ) {
                    // renameTo is used only when both paths share a parent directory; its false
                    // return is reported as failure.
                    if (!sourceFile.renameTo(File(target_file_name))) {
                        Logger2.info(TAG, "fail renameTo : " + source_file_name)
                        return false
                    }
                } else {
                    // Cross-directory move: copy, empty the source tree, then remove the source
                    // itself. A failed copy leaves the source in place and gives false.
                    if (!copyPath(source_file_name, target_file_name)) return false
                    deleteFile(sourceFile)
                    sourceFile.delete()

                }

                result = true
            } else {
                Logger2.info(TAG, "file not exist : " + source_file_name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * 저장 타입과 경로로부터 절대경로를 반환한다.
     * 이미 내부 또는 외부 저장소의 절대경로이면 그대로 반환한다.
     *
     * @param type
     * @param path
     * @return
     */
    @JvmStatic
    fun resolvePath(type: String, path: String): String {
        var result = path
        // Paths that already start with the app data path or the external storage root are
        // returned unchanged, whatever the type.
        if (result.startsWith(ImageLoader.appDataPath)) {
            Logger2.info(TAG, "internal AbsolutePath : " + result)
            return result
        } else if (result.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Logger2.info(TAG, "external AbsolutePath : " + result)
            return result
        } else {
            when (type) {
                "assets" -> {
                    Logger2.info(
                        TAG,
                        ImageLoader.assetBasePath + path
                    )
                    result = ImageLoader.assetBasePath + path
                }

                "external" -> {
                    // On Android R and later, "external" is placed under the app-specific external
                    // files directory; earlier versions use the external storage root. In both
                    // cases a '/' is inserted before the path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        result = BMCInit.appContext!!
                            .getExternalFilesDir(null)!!
                            .getAbsolutePath() + "/" + result
                    } else {
                        result = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/" + result
                    }
                }

                "internal" -> result =
                    ImageLoader.appDataPath + path

                "contents" -> {
                    val bmcSetting: AppSettings? = BMCManager.settingsManager
                    // The contents mode setting is parsed as an Int and passed to
                    // ImageLoader.resolveUrl. A missing settings manager or mode throws a
                    // NullPointerException.
                    result = ImageLoader.resolveUrl(bmcSetting!!.contentsMode!!.toInt(), path)
                }

                "download" -> if (AbstractDownloadService.getDownloadPathInternal()
                        .endsWith("/")
                ) {
                    result = AbstractDownloadService.getDownloadPathInternal() +
                            (if (path.startsWith("/")) path.substring(1) else path)
                } else {
                    result =
                        AbstractDownloadService.getDownloadPathInternal() + (if (path.startsWith("/")) path else ("/$path"))
                }

                "temporary" -> if (AbstractDownloadService.getDownloadPathInternal()
                        .endsWith("/")
                ) {
                    result = AbstractDownloadService.getDownloadPathInternal() +
                            (if (path.startsWith("/")) path.substring(1) else path)
                } else {
                    result =
                        AbstractDownloadService.getDownloadPathInternal() + (if (path.startsWith("/")) path else ("/$path"))
                }

                "absolute" -> result = path
                "camera" -> {
                    // The camera types join with a '/' only when the path lacks a leading one. For
                    // example, pictures directory P with "img.jpg" gives "P/img.jpg", and with
                    // "/img.jpg" it gives "Pimg.jpg" rendered as P + "/img.jpg".
                    val cameraFilePath = BMCInit.appContext!!
                        .getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
                        .getAbsolutePath()

                    if (!path.startsWith("/")) {
                        result = "$cameraFilePath/$result"
                    } else {
                        result = cameraFilePath + result
                    }
                }

                "public_download" -> {
                    val downloadFilePath =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                    if (!path.startsWith("/")) {
                        result = "$downloadFilePath/$result"
                    } else {
                        result = downloadFilePath + result
                    }
                }

                "public_camera" -> {
                    val pictureFilePath =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                    if (!path.startsWith("/")) {
                        result = "$pictureFilePath/$result"
                    } else {
                        result = pictureFilePath + result
                    }
                }

                else -> Logger2.info(TAG, "maybe error : " + result)
            }
        }
        return result
    }

    /**
     * 대상 파일의 상위 디렉토리가 없으면 생성한다.
     */
    fun createParentDirs(target_file_name: String) {
        // The parent is everything before the last '/', for example "/a/b/c.txt" gives "/a/b". A
        // '/' at index 0, or no '/' at all, gives an empty parent path.
        val splitIndex = target_file_name.lastIndexOf('/')
        val targetFileUpperDirectory =
            if (splitIndex > 0) target_file_name.substring(0, splitIndex) else ""

        val upperDirectoryFile: File = File(targetFileUpperDirectory)

        if (!upperDirectoryFile.exists()) {
            upperDirectoryFile.mkdirs()
        }
    }

    @JvmStatic
    fun getDirectoryInfo(filePath: String?): JSONObject {
        var result: JSONObject = JSONObject()
        val arrTemp = JSONArray()
        try {
            val path: File = File(filePath)
            if (path.exists()) {
                result.put("directory_info", arrTemp)
                result.put("result", true)

                val fileList = path.list()
                for (i in fileList.indices) {
                    val jTemp = JSONObject()
                    // Each entry path is the given path joined with the child name, so it is
                    // absolute only when filePath is.
                    val tempFile = File(filePath, fileList[i])
                    if (tempFile.isDirectory()) {
                        jTemp.put("file_path", tempFile.getPath())
                        jTemp.put("is_directory", true)
                        arrTemp.put(jTemp)
                    } else {
                        jTemp.put("file_path", tempFile.getPath())
                        jTemp.put("is_directory", false)
                        arrTemp.put(jTemp)
                    }

                    Logger2.info(TAG, "getDirectoryInfo : " + tempFile.getPath())
                }
            } else {

                Logger2.info(TAG, "notFound : " + null)
                result.put("directory_info", arrTemp)
                result.put("result", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Logger2.info(TAG, result.toString())
        return result
    }

    @JvmStatic
    fun getFileExtension(filename: String): String {
        val dot = filename.lastIndexOf('.')
        // Returns the text after the last '.'. For example, "a.tar.gz" gives "gz", and a name
        // without a dot gives an empty string.
        return filename.substring(if ((dot == -1)) filename.length else (dot + 1))
    }

    @JvmStatic
    fun getMimeType(fullPath: String?): String? {
        // The file name is lowercased before its extension is looked up. The result is null when
        // MimeTypeMap does not know the extension.
        val filename: String = File(fullPath).getName().lowercase()
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(getFileExtension(filename))
    }

    @JvmStatic
    fun isImageFile(filename: String): Boolean {
        val ext: String = getFileExtension(filename).lowercase()
        // The extension match ignores case, so "PHOTO.JPG" counts as an image.
        return ext == "jpg" || ext == "jpeg" || ext == "bmp" || ext == "png"
    }

}
