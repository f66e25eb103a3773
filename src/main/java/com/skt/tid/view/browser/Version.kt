/*
 * Parses version strings into arrays of numbers and orders them part by part. VersionParser takes
 * every run of digits, ignores all other characters and drops trailing zeros, so "1.2.0" and
 * "v1.2" both give [1, 2] and compare equal. equals, hashCode and toString all work on that array.
 */
package com.skt.tid.view.browser

import kotlin.text.Regex

/**
 * Version 구조체
 */
class Version(val numericParts: LongArray) : Comparable<Version> {
    companion object {
        val PARSER = VersionParser()
    }

    class VersionParser {
        private val regex: Regex by lazy {
            Regex(pattern = "[^0-9]+")
        }

        /**
         * null gives an empty version, which prints as "0"; a digit run beyond the Long range
         * makes toLong throw NumberFormatException.
         */
        fun parse(string: String?): Version {
            if (string == null) return Version(longArrayOf())

            val stringParts: Array<String> =
                regex.split(input = string, limit = 0).toTypedArray()
            val tmpParts = LongArray(stringParts.size)

            var lenForVersion = 0
            for (part in stringParts) {
                // A leading non-digit, as in "v3", splits off an empty first element, which is
                // skipped here.
                if (part.isEmpty()) continue
                tmpParts[lenForVersion] = part.toLong()
                lenForVersion++
            }

            // 끝에 붙은 0 부분은 버전 길이에서 제외
            while ((--lenForVersion) >= 0 && tmpParts[lenForVersion] <= 0L) { }

            // The loop above leaves lenForVersion at the last non-zero part, or at -1 when every
            // part is zero: "3.0.0" gives [3] and "0.0" gives an empty array.
            val realParts = LongArray(lenForVersion + 1)
            System.arraycopy(tmpParts, 0, realParts, 0, lenForVersion + 1)

            return Version(realParts)
        }
    }


    /**
     * Compares the shared prefix first; if that is equal, the longer array is greater, so 1.2 <
     * 1.2.1 and 1.3 > 1.2.9.
     */
    override operator fun compareTo(other: Version): Int {
        for (i in numericParts.indices) {
            if (i >= other.numericParts.size) break

            val left = numericParts[i]
            val right = other.numericParts[i]

            val diff = if (left < right) { -1 } else if (left > right) { 1 } else { 0 }

            if (diff != 0) return diff
        }

        val lenA = numericParts.size.toLong()
        val lenB = other.numericParts.size.toLong()

        return if (lenA < lenB) {
            -1
        } else if (lenA > lenB) {
            1
        } else {
            0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false

        return if (other is Version) {
            compareTo(other) == 0
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        var hash = 0
        for (part in numericParts) {
            hash = hash * 92821 + part.toInt()
        }
        return hash
    }

    override fun toString(): String {
        if (numericParts.isEmpty()) {
            return "0"
        }

        return StringBuilder().apply {
            append(this@Version.numericParts[0])
            for (i in 1 until this@Version.numericParts.size) {
                append('.')
                append(this@Version.numericParts[i])
            }
        }.toString()
    }
}
