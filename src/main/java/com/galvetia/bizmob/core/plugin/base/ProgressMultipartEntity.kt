/*
 * Wraps the multipart request body's output stream so that every write reports the running byte
 * count, together with the entity's content length as a float, to a ProgressListener. writeTo
 * passes super.writeTo a ProgressOutputStream. That stream forwards each write to the real stream
 * first, and only then updates its counter and calls the listener.
 */
package com.galvetia.bizmob.core.plugin.base

import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntity
import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.charset.Charset

class ProgressMultipartEntity (mode: HttpMultipartMode?,
                               subtype: String?,
                               charset: Charset?,
                               private val progressListener: ProgressListener) : MultipartEntity(mode, subtype, charset) {

  override fun writeTo(outstream: OutputStream) {
    // contentLength is read once per writeTo call, and each call creates a fresh
    // ProgressOutputStream, so the byte count restarts at zero on every write-out.
    super.writeTo(ProgressOutputStream(outstream, progressListener, contentLength.toFloat()))
  }

  interface ProgressListener {
    fun onProgress(bytes: Long, totalLength: Float)
  }

  class ProgressOutputStream(stream: OutputStream,
                             private val listener: ProgressListener,
                             private val totalLength: Float) : FilterOutputStream(stream) {
    private var bytesWritten: Long = 0
    override fun write(b: ByteArray, off: Int, len: Int) {
      out.write(b, off, len)
      // This counts only the len bytes written, not the array size, so three 4096-byte writes
      // report 4096, 8192 and 12288.
      bytesWritten += len.toLong()
      listener.onProgress(bytesWritten, totalLength)
    }
    override fun write(b: Int) {
      out.write(b)
      bytesWritten++
      listener.onProgress(bytesWritten, totalLength)
    }
  }
}
