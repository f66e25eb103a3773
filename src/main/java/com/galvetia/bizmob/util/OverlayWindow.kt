/*
 * One provider query supplies both the storage path and the display name. When the path is missing
 * or unreadable, the display name becomes the name of the copy made in the cache.
 */
package com.galvetia.bizmob.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

object OverlayWindow {

    /**
     * 선택한 파일 Uri 의 실제 경로. file Uri 는 그 경로, content Uri 는 저장소의 _data 경로를 쓰고,
     * 없으면 내용을 앱 캐시 폴더로 복사한 파일의 경로를 돌려준다. 읽을 수 없으면 null.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        val resolver = context.contentResolver
        var name: String? = null
        try {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no _data column, which skips
                    // straight to the display name.
                    val dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataIdx >= 0) {
                        val path = cursor.getString(dataIdx)
                        if (!path.isNullOrEmpty() && File(path).canRead()) return path
                    }
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0) name = cursor.getString(nameIdx)
                }
            }
        } catch (e: Exception) {
            // A failing query is only logged, and the copy below is still tried, named from the
            // last path segment.
            e.printStackTrace()
        }
        return try {
            val dir = File(context.cacheDir, "picked")
            dir.mkdirs()
            // File.name keeps only the last part of the name, so the copy stays inside picked; a
            // later pick with the same name overwrites it.
            val fileName = File(name ?: uri.lastPathSegment ?: "file").name
            val target = File(dir, fileName)
            val input = resolver.openInputStream(uri) ?: return null
            input.use { inp -> FileOutputStream(target).use { inp.copyTo(it) } }
            target.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
