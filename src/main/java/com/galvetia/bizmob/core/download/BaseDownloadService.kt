/*
 * Adds a shared download directory, taken from the download path when the companion first loads.
 * It is a snapshot, so a later setDownloadRoot shows here only after setDownloadDir is called
 * again.
 */
package com.galvetia.bizmob.core.download

import java.io.File
import java.util.regex.Pattern

abstract class BaseDownloadService: AbstractDownloadService() {

    companion object {
        private var downloadDir = File(getDownloadPathInternal())
        fun getDownloadDir(): File {
            return downloadDir
        }
        fun setDownloadDir(file: File) {
            downloadDir = file
        }
    }

    private val tag = toString()
    private val duplicateNamePattern = Pattern.compile("\\((\\d{1,})\\)\\.[a-zA-Z]{3}\$")
    private val numberPattern = Pattern.compile("[0-9]{1,}")


}
