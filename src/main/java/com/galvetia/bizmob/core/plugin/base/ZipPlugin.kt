/*
 * Zips a directory or unzips an archive on request and reports the outcome through the plugin
 * listener. handle resolves the source and target paths with FileUtil.resolvePath, defaulting each
 * path type to "external". It then creates the target's parent directory and calls zipDirectory or
 * unzipFile. Any failure becomes a false result, and the finally block sends {"result",
 * "file_path"} under the request's callback.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.file.ZipUtil
import com.galvetia.bizmob.core.util.log.Logger2
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ZipPlugin : BMCPlugin() {
    private val logTag = "ZipPlugin"

    override fun handle(jsonData: JSONObject?) {
        //파라미터 분석
        var param: JSONObject
        var result = false
        var targetPath = ""
        val finallyResult = JSONObject()
        try {
            param = jsonData!!.getJSONObject("param")
            // If "callback" is missing, getString throws before this assignment, so whether a
            // response goes out depends on the value callback already holds.
            callback = param.getString("callback")
            // A missing source_path becomes "" before it is resolved.
            var srcPath = if (param.has("source_path")) param.getString("source_path") else ""
            val srcPathType = if (param.has("source_path_type")) param.getString("source_path_type") else "external"
            srcPath = FileUtil.resolvePath(srcPathType, srcPath)

            //zip file
            if (jsonData.getString("id") == "ZIP_FILE") {
                targetPath = if (param.has("target_path")) param.getString("target_path") else ""
                val targetPathType = if (param.has("target_path_type")) param.getString("target_path_type") else "external"
                targetPath = FileUtil.resolvePath(targetPathType, targetPath)
            } else if (jsonData.getString("id") == "UNZIP_FILE") { //unzip file
                targetPath = if (param.has("target_directory")) param.getString("target_directory") else ""
                val targetPathType = if (param.has("target_directory_type")) param.getString("target_directory_type") else "external"
                targetPath = FileUtil.resolvePath(targetPathType, targetPath)
            } else {
                // The finally block still runs on this return, so a set callback receives an empty
                // object.
                return
            }
            try {
                // Failures here are ignored; unzipFile creates its target directory itself.
                ensureParentDirectory(targetPath)
            } catch (e: Exception) {
            }
            if (jsonData.getString("id") == "ZIP_FILE") {
                result = zipDirectory(srcPath, targetPath)
            } else if (jsonData.getString("id") == "UNZIP_FILE") {
                result = unzipFile(srcPath, targetPath)
            }

            // 결과 리턴
            if (result) {
                // Zipping to a resolved path P sends {"result":true,"file_path":P}.
                finallyResult.put("result", true)
                finallyResult.put("file_path", targetPath)
            } else {
                finallyResult.put("result", false)
                finallyResult.put("file_path", "")
            }
        } catch (e: Exception) {
            try {
                //에러 리턴
                finallyResult.put("result", false)
                // Unlike the plain false case, file_path holds the target path if it was resolved
                // before the failure, otherwise "".
                finallyResult.put("file_path", targetPath)
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        } finally {
            //결과 전송 (callback 이 없는 요청에는 응답하지 않는다)
            if (callback != null) listener!!.onPluginEvent("callback", callback, finallyResult)
        }
    }

    /**
     * Never returns false: a missing archive or any unzip error is thrown, so handle's catch
     * reports the failure.
     */
    @Throws(IOException::class)
    fun unzipFile(zipPath: String, targetPath: String): Boolean {
        val zip = File(zipPath)
        val targetDir = File(targetPath)

        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        if (!zip.exists()) {
            Logger2.info(logTag, "file not found : " + zip)
            throw IOException("File not found : $zip")
        }
        return try {
            ZipUtil.unzip(zip, targetDir)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * The existing target is deleted before the source is checked, so a missing source still
     * removes an old archive and returns false; only IOException is turned into false.
     */
    fun zipDirectory(srcDir: String, targetPath: String): Boolean {
        val file = File(srcDir)
        val targetFile = File(targetPath)

        if (targetFile.exists()) {
            targetFile.delete()
        }

        if (!file.exists()) {
            return false
        }
        return try{
            ZipUtil.zipDirectory(file, targetFile)
            true
        }catch (e: IOException){
            e.printStackTrace()
            false
        }

    }

    /**
     * For "/a/b/c.zip" the parent is "/a/b"; with no slash, or only a leading one as in "/c.zip",
     * the parent is "".
     */
    private fun ensureParentDirectory(target_file_name: String): String {
        val lastIdx = target_file_name.lastIndexOf('/')
        val parentDir = if (lastIdx > 0) target_file_name.substring(0, lastIdx) else ""
        val parentFile = File(parentDir)

        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }

        return parentDir
    }
}
