/*
 * Provides AES/CBC/PKCS5Padding encryption and decryption of strings carried as unwrapped Base64,
 * plus a lowercase-hex SHA-512 digest. The companion functions take the raw key string on each
 * call, build the key and cipher fresh, and keep no state between calls. decryptWithIv is reached
 * through the shared instance and takes its IV from the caller instead of the fixed one.
 */
package com.galvetia.bizmob.core.util

import android.util.Base64
import android.util.Base64.DEFAULT
import android.util.Base64.NO_WRAP
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The private constructor leaves the companion's instance field as the only way to reach
 * decryptWithIv.
 */
class CipherHelper private constructor() {
    companion object {
        @JvmField
        val instance = CipherHelper()

        // AES/CBC with an all-zero IV; input is Base64 without line wraps
        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun decrypt(cipherKey: String, body: String): String {
            // The key bytes come from the platform default charset, and AES accepts only 16, 24 or
            // 32 of them; any other length makes init throw InvalidKeyException.
            val key = SecretKeySpec(cipherKey.toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
            var encryptBytes = body.toByteArray()
            // DEFAULT is zero, so the flags amount to NO_WRAP. A body that is not valid Base64
            // makes decode throw IllegalArgumentException, which is not among the declared
            // exceptions.
            encryptBytes = Base64.decode(encryptBytes, DEFAULT or NO_WRAP)
            // A wrong key or corrupted ciphertext usually fails in doFinal with
            // BadPaddingException. A length that is not a multiple of 16 fails with
            // IllegalBlockSizeException.
            return String(
                cipher.doFinal(encryptBytes), Charset.forName("UTF-8")
            )
        }

        // AES/CBC with an all-zero IV; output is Base64 without line wraps
        @JvmStatic
        fun encrypt(cipherKey: String, body: String): String? {
            val k: Key = SecretKeySpec(cipherKey.toByteArray(), "AES")
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.ENCRYPT_MODE, k, IvParameterSpec(ByteArray(16)))
            // Base64 output is plain ASCII, so decoding it with the default charset gives the same
            // text on any device.
            return String(
                Base64.encode(
                    c.doFinal(
                        body.
                        toByteArray(Charset.forName("UTF-8"))
                    ), DEFAULT or NO_WRAP
                )
            )
        }

        @JvmStatic
        fun hashSha512(str: String): String {
            // If getInstance throws, the exception is printed and the method returns whatever was
            // built up to that point instead of throwing.
            var result = ""
            try {
                val digest = MessageDigest.getInstance("SHA-512")
                digest.update(str.toByteArray())
                val messageDigest = digest.digest()
                for (data in messageDigest) {
                    // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes "ff"
                    // and byte 10 becomes "a". The loop then pads "a" to "0a", which gives 128 hex
                    // characters for the 64-byte digest.
                    var h = Integer.toHexString(0xFF and data.toInt())
                    while (h.length < 2) h = "0$h"
                    result += h.substring(h.length - 2)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return result
        }
    }

    /**
     * The IV is the UTF-8 bytes of iv and must be exactly 16 bytes, or init throws
     * InvalidAlgorithmParameterException. The key is read as UTF-8 here, unlike the companion
     * functions.
     */
    fun decryptWithIv(cipherKey: String, iv: String, encodedStr: String): String? {
        val encryptedBytes = encodedStr.toByteArray()
        val decodedBytes = Base64.decode(encryptedBytes, NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val key = SecretKeySpec(cipherKey.toByteArray(charset = Charset.forName("utf-8")), "AES")
        val ivByte = iv.toByteArray(charset = Charset.forName("utf-8"))
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ivByte))
        val decryptedBytes = cipher.doFinal(decodedBytes)
        // The plaintext is decoded with the platform default charset, not the explicit UTF-8 used
        // in decrypt.
        val decryptedText = String(decryptedBytes)

        return decryptedText
    }

}
