package com.skt.tid.utils.keystore

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The key is made with randomized encryption off and the token carries no IV, so encrypt and
 * decrypt use the same fixed GCM IV.
 */
class CipherKeyHolder(private val key: SecretKey) {
    fun getCipher(mode: Int): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, ByteArray(12))) }
}
