package com.skt.tid.utils.keystore

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypting takes a fresh random GCM nonce from the key store, which the token carries in front
 * of the cipher output; decrypting is given that nonce back.
 */
class CipherKeyHolder(private val key: SecretKey) {
    fun getCipher(mode: Int, nonce: ByteArray? = null): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            if (nonce == null) init(mode, key) else init(mode, key, GCMParameterSpec(128, nonce))
        }

    companion object {
        const val NONCE_SIZE = 12
    }
}
