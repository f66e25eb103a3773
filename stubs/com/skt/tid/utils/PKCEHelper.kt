// Stand-in for the T-ID sign-in SDK's PKCEHelper (RFC 7636 code verifier and S256 challenge).
package com.skt.tid.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object PKCEHelper {
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    fun generateCodeVerifier(): String =
        Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, FLAGS)

    fun getEncodeSha256(verifier: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)), FLAGS)
}
