/*
 * Carries out file requests from the plugin bridge: moving, copying, existence checks, deleting
 * and directory listing. handle reads "id" and "param", turns each path and its path type into a
 * path through FileUtil.resolvePath, and runs the matching FileUtil operation. The outcome goes
 * into one JSON object, which is passed to sendCallback with a success flag read from that
 * object's own "result" key. Deleting an image outside the app's package first removes its
 * MediaStore image row, then deletes the file itself.
 */
package com.galvetia.bizmob.core.plugin.base

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.file.FileUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * 디바이스의 file을 제어하는 Plugin 클래스
 */
class FilePlugin : BMCPlugin() {

    /**
     * Plugin의 id에 해당하는 로직들을 처리한다.
     *
     * @param param - Plugin 호출 명세<br></br>
     * { 'id': ', 'param': {}, callback': '', 'option': {}, }}
     */
    override fun handle(param: JSONObject?) {
        // Only JSONException is caught here. A missing id, param or path member stops the request
        // after printing the trace, and no callback is sent.
        try {
            val id = param!!.getString("id")
            val jsonObjectParams = param.getJSONObject("param")

            var jsonObjectResult = JSONObject()
            when (id) {
                "MOVE_FILE" -> {
                    val strSourcePath = jsonObjectParams.getString("source_path")
                    val strSourcePathType = jsonObjectParams.getString("source_path_type")
                    val strTargetPath = jsonObjectParams.getString("target_path")
                    val strTargetPathType = jsonObjectParams.getString("target_path_type")

                    // Each path is resolved against its own type, so source and target may be in
                    // different storage areas.
                    val sourcePath = FileUtil.resolvePath(strSourcePathType, strSourcePath)
                    val targetPath = FileUtil.resolvePath(strTargetPathType, strTargetPath)

                    /** 파일이동  */
                    jsonObjectResult.put("result", FileUtil.renameFile(sourcePath, targetPath))
                    // file_path reports the target path whether or not the move succeeded, and
                    // COPY_FILE below does the same.
                    jsonObjectResult.put("file_path", targetPath)
                }

                "COPY_FILE" -> {
                    val strSourcePath = jsonObjectParams.getString("source_path")
                    val strSourcePathType = jsonObjectParams.getString("source_path_type")
                    val strTargetPath = jsonObjectParams.getString("target_path")
                    val strTargetPathType = jsonObjectParams.getString("target_path_type")

                    val sourcePath = FileUtil.resolvePath(strSourcePathType, strSourcePath)
                    val targetPath = FileUtil.resolvePath(strTargetPathType, strTargetPath)

                    /** 파일 복사  */
                    jsonObjectResult.put("result", FileUtil.copyPath(sourcePath, targetPath))
                    jsonObjectResult.put("file_path", targetPath)
                }

                "EXISTS_FILE" -> {
                    val strSourcePath = jsonObjectParams.getString("source_path")
                    val strSourcePathType = jsonObjectParams.getString("source_path_type")
                    val sourcePath = FileUtil.resolvePath(strSourcePathType, strSourcePath)

                    /** 파일이나 디렉토리 여부 확인  */
                    val result = FileUtil.existsFile(sourcePath)
                    jsonObjectResult.put("result", result)
                    // file_path is empty when nothing exists at the path, so callers can test
                    // either field.
                    jsonObjectResult.put("file_path", if (!result) "" else sourcePath)
                }

                "REMOVE_FILES" -> {
                    // Every entry of "list" needs source_path and source_path_type, and one
                    // malformed entry aborts the whole request through the outer catch.
                    val jsonArrayFile = jsonObjectParams.getJSONArray("list")

                    val jsonArrayResultList = JSONArray()
                    for (i in 0 until jsonArrayFile.length()) {
                        // A non-object entry throws ClassCastException, which the JSONException
                        // handler does not catch.
                        val jsonObjectFileInfo = jsonArrayFile[i] as JSONObject
                        val sourcePath = jsonObjectFileInfo.getString("source_path")
                        val sourcePathType = jsonObjectFileInfo.getString("source_path_type")

                        val filePath = FileUtil.resolvePath(sourcePathType, sourcePath)

                        /** External Gallery 레퍼런스 삭제  */
                        if (setOf("external", "camera", "download", "absolute", "temporary").contains(sourcePathType)) {
                            try {
                                // Paths containing the app's package name skip the MediaStore step
                                // and are only deleted from disk.
                                if (!filePath.contains(activity!!.packageName)) {
                                    // Without a dot, position is -1 and substring(0) returns the
                                    // whole path, which the position check rejects. For
                                    // "/sdcard/DCIM/a.JPG" the extension is "JPG", which matches
                                    // ignoring case.
                                    val position = filePath.lastIndexOf(".")
                                    val extension = filePath.substring(position + 1)

                                    if (position != -1 && (extension.equals("gif", ignoreCase = true) ||
                                                    extension.equals("jpeg", ignoreCase = true) ||
                                                    extension.equals("jpg", ignoreCase = true) ||
                                                    extension.equals("jpe", ignoreCase = true) ||
                                                    extension.equals("png", ignoreCase = true)
                                            )
                                    ) {
                                        // The MediaStore row is looked up by its _data column,
                                        // compared against the path part of the parsed string.
                                        val fileUriPath = Uri.parse(filePath).path
                                        val cursor = activity!!.contentResolver.query(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                null,
                                                "_data=?",
                                                arrayOf(fileUriPath),
                                                null
                                        )
                                        // When no row matches, reading column 0 throws; the inner
                                        // catch prints it and the file is still deleted below.
                                        cursor!!.moveToNext()
                                        // Column 0 of the first matching row is used as the id
                                        // appended to the images URI for the delete.
                                        var id = cursor.getInt(0).toLong() /** Get the field values  */


                                        /** Delete the row from the table  */
                                        val deleteUri = ContentUris.withAppendedId(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                id
                                        )
                                        activity!!.contentResolver.delete(deleteUri, null, null)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        /** 파일삭제  */
                        val result = FileUtil.deleteFile(File(filePath))
                        // Each file gets its own result entry, in the same order as the request
                        // list.
                        val jsonObjectFileResult = JSONObject()
                        jsonObjectFileResult.put("result", result)
                        jsonObjectFileResult.put("file_path", filePath)

                        jsonArrayResultList.put(jsonObjectFileResult)
                    }

                    // The overall result is true even when some deletions failed, so callers must
                    // check each entry of "list".
                    jsonObjectResult.put("result", true)
                    jsonObjectResult.put("list", jsonArrayResultList)
                }

                "GET_DIRECTORY_INFO" -> {
                    val strSourceDirectory = jsonObjectParams.getString("source_directory")
                    val strSourceDirectoryType = jsonObjectParams.getString("source_directory_type")

                    // The result object is replaced by whatever getDirectoryInfo returns, so its
                    // "result" key drives the callback flag.
                    val sourceDirectory = FileUtil.resolvePath(strSourceDirectoryType, strSourceDirectory)

                    /** 폴더정보 가져오기  */
                    jsonObjectResult = FileUtil.getDirectoryInfo(sourceDirectory)
                }

                else -> {
                }
            }

            // optBoolean gives false when "result" is absent, so an unknown id sends a failed
            // callback with an empty object and an empty message.
            this@FilePlugin.sendCallback(jsonObjectResult.optBoolean("result"), jsonObjectResult, "")

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Only delegates to BMCPlugin, since no request in this class starts an activity.
     */
    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
    }
}
