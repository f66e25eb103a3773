// Stand-in for the T-ID sign-in SDK's TextBuilder (string building for toString()).
package com.skt.tid

object TextBuilder {
    fun start(text: String): StringBuilder = StringBuilder(text)
}
