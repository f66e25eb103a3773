/*
 * Serves files under a configurable base directory through a ContentProvider whose only working
 * operation is openFile; every other provider operation throws UnsupportedOperationException. The
 * companion holds process-wide authority and baseDirectory values that change only through its
 * setters, and resolvePath joins relative paths onto baseDirectory. openFile resolves the URI
 * path, canonicalizes both the file and the base directory, and rejects anything outside the base
 * before opening the file read-only.
 */
package com.galvetia.bizmob.core.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class BMCLocalFileProvider : ContentProvider() {
  companion object {
    var authority = "provider.load.localfile.bizmob"
      private set
    var baseDirectory = "/data/data/com.galvetia.bizmob.core/"
      private set

    /**
     * Relative paths are joined to baseDirectory by plain concatenation, so baseDirectory must end
     * with a separator. For example, "a.txt" becomes "/data/data/com.galvetia.bizmob.core/a.txt".
     */
    fun resolvePath(path: String?): String? {
      val uri: Uri = Uri.parse(path)

      // isAbsolute is true only when the string has a scheme, so a content URI path such as
      // "/a.txt" has no scheme and becomes baseDirectory followed by "/a.txt".
      if (!uri.isAbsolute) {
        return baseDirectory + path
      }
      return path
    }

    fun setAuthority(providerName: String) {
      authority = providerName
    }

    fun setBaseDirectory(providerPath: String) {
      baseDirectory = providerPath
    }
  }

  override fun onCreate(): Boolean {
    return true
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    throw UnsupportedOperationException("Not supported by this provider")
  }

  override fun getType(uri: Uri): String? {
    throw UnsupportedOperationException("Not supported by this provider")
  }

  override fun insert(uri: Uri, contentValues: ContentValues?): Uri {
    throw UnsupportedOperationException("Not supported by this provider")
  }

  @Throws(FileNotFoundException::class)
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
    val filePath = resolvePath(uri.path)
    // filePath already ends in the last segment, so it names the file itself.
    val file = File(filePath!!)

    try {
      // canonicalPath resolves ".." segments and symbolic links, so a path containing ".." is
      // judged by where it actually leads rather than by its text.
      val canonicalPath = file.canonicalPath
      val basePath = File(baseDirectory).canonicalPath
      // The trailing separator stops a sibling directory such as ".../com.galvetia.bizmob.core2" from
      // passing the prefix check.
      val basePrefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator

      // require throws IllegalArgumentException for a file outside the base; the catch below
      // converts only IOException from canonicalization into FileNotFoundException.
      require(filePath != null && (canonicalPath == basePath || canonicalPath.startsWith(basePrefix)))
    }
    catch (e: IOException) {
      e.printStackTrace()
      throw FileNotFoundException(uri.toString())
    }
    // The mode argument is not used here; the descriptor is always opened read-only.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
    throw UnsupportedOperationException("Not supported by this provider")
  }

  override fun update(uri: Uri, contentValues: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    throw UnsupportedOperationException("Not supported by this provider")
  }
}
