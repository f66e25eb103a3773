// Stand-in for the T-ID sign-in SDK's Utils: URL coding, the app's redirect scheme, the app key hash
// and the error log (written to the log only; the SDK's log server is not here).
package com.skt.tid.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

object Utils {
    fun encodeUTF8(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")

    fun decodeUTF8(value: String?): String? = value?.let {
        try { URLDecoder.decode(it, "UTF-8") } catch (e: IllegalArgumentException) { it }
    }

    /** The scheme part of the redirect URI, e.g. "tid.com.example.app://". */
    fun getRedirectScheme(context: Context): String = "tid.${context.packageName}://"

    /** Base64 of SHA-256 over the app's first signing certificate and the request nonce; "" without one. */
    @Suppress("DEPRECATION")
    fun getAppKeyHashValue(packageName: String, nonce: String?, packageManager: PackageManager): String {
        val signature = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
        } catch (e: PackageManager.NameNotFoundException) { null } ?: return ""
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(signature.toByteArray())
        digest.update(nonce.orEmpty().toByteArray())
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }

    fun sendErrorLog(context: Context, error: Throwable, data: String?, url: String?, code: String?, step: String?) {
        Debug.e("error log [$code/$step] ${context.packageName} $url: ${error.message} $data")
    }
}
