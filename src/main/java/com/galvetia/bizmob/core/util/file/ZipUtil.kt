/*
 * Packs a file or directory tree into a zip and extracts zip archives into a directory.
 * zipDirectory walks the tree through addToZip, which writes each regular file as an entry named
 * by its path relative to the source. unzip checks every entry's name, first for a dot-prefixed
 * last element and then for whether it resolves inside the target. It creates parent directories
 * through ensureDirectory and writes file contents through copyStream, which closes both streams.
 * Failures surface as IOExceptions from unzip or zipDirectory rather than as a false return.
 */
package com.galvetia.bizmob.core.util.file

import com.galvetia.bizmob.core.util.log.Logger2
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipUtil {

    /**
     * 디렉토리(폴더)를 압축한다.
     *
     * @param sourceFile    압축할 원본 경로
     * @param targetZipFile 압축할 타겟 zip파일 경로
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun zipDirectory(sourceFile: File, targetZipFile: File?): Boolean {
        // Returns true or throws. When the source is a directory, its own name is not part of the
        // entry names; when it is a single file, the only entry is named after that file.
        val fos = FileOutputStream(targetZipFile)
        val zipOut = ZipOutputStream(fos)
        addToZip(sourceFile.absolutePath, zipOut, "")
        zipOut.close()

        return true;
    }

    /**
     * Creates a missing directory and all its parents, and reports mkdirs' result. An existing
     * path counts as success.
     */
    private fun ensureDirectory(directory: File): Boolean {
        var result = true
        if (!directory.exists()) {
            result = directory.mkdirs()
            Logger2.debug(
                TAG,
                "Create Directory : " + result + "   " + directory.absolutePath
            )
            return result
        } else {
            return result
        }
    }

    @Throws(IOException::class)
    private fun copyStream(inputStream: InputStream?, outputStream: OutputStream?) {
        if (inputStream == null || outputStream == null)
            Logger2.info("", "")

        val bufferSize = 8 * 1024
        val buffer = ByteArray(bufferSize)
        var bytesRead = inputStream!!.read(buffer)
        while (bytesRead >= 0) {
            outputStream!!.write(buffer, 0, bytesRead)
            bytesRead = inputStream.read(buffer)
        }

        inputStream.close()
        outputStream!!.close()
    }

    /**
     * @param sourceFile 압축파일
     * @param targetDir  압출 풀릴 폴더
     * @throws IOException
     */
    @JvmStatic
    fun unzip(sourceFile: File, targetDir: File): Boolean {
        // Extracts every accepted entry under targetDir, replacing files that already exist. The
        // zip file is closed on success and on any exception, and the exception is then rethrown.
        if (!sourceFile.exists()) {
            throw IOException(sourceFile.absolutePath + " does not exist")
        }

        if (!ensureDirectory(targetDir)) {
            throw IOException("Could not create directory: " + targetDir)
        }

        val zipFile = ZipFile(sourceFile)
        var entryInputStream: InputStream? = null
        try {
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()

                // 이름이 '.'으로 시작하는 항목은 건너뛴다.
                if (!isValidEntryName(entry.name)) {
                    Logger2.error(TAG, "File Name Error : " + entry.name)
                    continue
                }

                // File(parent, child) resolves the child under the parent even with the leading
                // separator. The canonical-path check then rejects names such as "../x" that climb
                // out of targetDir.
                val entryFile = File(targetDir, File.separator + entry.name)
                // 대상 폴더 밖을 가리키는 항목은 건너뛴다.
                if (!entryFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                    Logger2.error(TAG, "File Name Error : " + entry.name)
                    continue
                }
                val parent = entryFile.parentFile
                // Parent directories are created even when the archive has no entries for them.
                if (!ensureDirectory(parent)) {
                    throw IOException("Could not create directory: " + entryFile.parentFile)
                }

                if (!entry.isDirectory) {
                    // Deleting first means the new content replaces the old file rather than being
                    // written over it.
                    if (entryFile.exists()) {
                        entryFile.delete()
                        if (Logger2.logLevel < 3)
                            Logger2.info(TAG, "Delete File : " + entryFile.absolutePath)
                    }

                    entryInputStream = zipFile.getInputStream(entry)

                    if (entryInputStream == null)
                        Logger2.info("", "")

                    copyStream(
                        entryInputStream,
                        BufferedOutputStream(FileOutputStream(entryFile), DEFAULT_BUFFER_SIZE)
                    )

                    entryInputStream!!.close()
                } else {
                    if (!ensureDirectory(entryFile)) {
                        throw IOException("Could not create directory: " + entryFile)
                    }
                }
            }
            zipFile.close()
        } catch (e: Exception) {
            zipFile.close()
            throw e
        }
        return true
    }

    private const val TAG: String = "ZIPUtil"

    /**
     * Size of the buffer on each extracted file's output stream.
     */
    private val DEFAULT_BUFFER_SIZE = 8 * 1024

    /**
     * Only the text after the last '/' is checked, and a name with no '/' is always accepted. For
     * example, "a/.x" is rejected while ".x" passes.
     */
    private fun isValidEntryName(entryName: String): Boolean {
        var result = true;
        // 마지막 경로 요소가 '.'으로 시작하면 유효하지 않은 이름으로 본다.
        val findIndex = entryName.lastIndexOf("/");
        if (findIndex != -1) {
            val fileName = entryName.substring(findIndex + 1);
            if (fileName.startsWith("."))
                result = false;
        }

        return result;
    }

    @Throws(IOException::class)
    private fun addToZip(srcFolderPath: String, zos: ZipOutputStream, parentPath: String) {
        val file = File(srcFolderPath)
        val fileList = file.list()
        val buffer = ByteArray(1024)
        if (file.isDirectory) {
            for (i in 0 until fileList.size) {
                val childFile = File(file, fileList[i])
                if (childFile.isDirectory()) {
                    val path = childFile.path
                    addToZip(path, zos, parentPath + childFile.name + "/")
                } else {
                    var fis: FileInputStream? = null
                    try {
                        fis = FileInputStream(childFile)
                        zos.putNextEntry(ZipEntry(parentPath + childFile.name))
                        var len: Int

                        while (((fis.read(buffer).also { len = it })) != -1) {
                            zos.write(buffer, 0, len)
                        }
                    } finally {
                        if (fis != null) {
                            fis.close()
                        }
                    }
                }
            }
        } else {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(file)
                zos.putNextEntry(ZipEntry(parentPath + file.name))

                var len: Int
                while (((fis.read(buffer).also { len = it })) != -1) {
                    zos.write(buffer, 0, len)
                }
            } finally {
                fis?.close()
            }
        }
    }
}
