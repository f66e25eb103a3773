/*
 * Provides static helpers reached through the companion: OS and device labels from Build, SHA-256
 * hashing to lowercase hex, and AES-CBC encryption. AESencrypt and AESdecrypt derive the same key
 * from aes256Key through generateAESKey and share one layout, IV then ciphertext, so each reverses
 * the other.
 */
package com.jalverex.adtauthsdk.util

import android.os.Build
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.DigestException
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * <pre>
 *      String 관련 유틸리티 함수 모음
 * </pre>
 *
 */
class Strings {
    companion object {
        /**
         * Lowercase hex digits, indexed by nibble values 0 to 15, for bytesToHex.
         */
        private val digits = "0123456789abcdef"
        val aes256Key = "AES256_KEY_PLACEHOLDER"
        val iv = IvParameterSpec(byteArrayOf(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16))

        /**
         * String 첫글자를 대문자로 변환
         *
         * @param s
         * @return java.lang.String
         */
        private fun capitalize(s: String?): String {
            // Null or empty input yields the empty string. Otherwise only the first character
            // changes, so "pixel" becomes "Pixel".
            if (s == null || s.length == 0) {
                return ""
            }
            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first) + s.substring(1)
            }
        }

        /**
         * Android OS 버전 정보 반환
         *
         * @return java.lang.String
         */
        fun getAndroidVersion(): String {
            // The release is appended with no separator, so release 13 gives "Android13".
            return "Android" + Build.VERSION.RELEASE
        }

        /**
         * 기기(Device) 정보를 반환
         *
         * @return java.lang.String
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // A case-insensitive prefix check in the default locale. When the model already starts
            // with the manufacturer name, only the model is used so the name is not repeated.
            return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
                capitalize(model)
            } else {
                capitalize(manufacturer) + model
            }
        }

        /**
         * byte[] -> Hex 변환 함수
         *
         * @param ba
         * @return java.lang.String
         */
        private fun bytesToHex(ba: ByteArray): String {
            val str = StringBuilder(ba.size * 2)
            for (b in ba) {
                // Masking before shifting keeps both indexes in 0..15 even for negative bytes: for
                // byte -1, (-1 and 0xf0) shr 4 is 15 and -1 and 0x0f is 15, giving "ff".
                str.append(digits[b.toInt() and 0xf0 shr 4]).append(digits[b.toInt() and 0x0f])
            }
            return str.toString()

        }

        /**
         * SHA-256(보안 해시 알고리즘) 변환 함수
         *
         * @param value
         * @return java.lang.String
         */
        fun toSha256(value: String): String {
            val ba: ByteArray
            try {
                val digester = MessageDigest.getInstance("SHA-256")
                // The 32-byte digest becomes 64 lowercase hex characters.
                digester.update(value.toByteArray())
                ba = digester.digest()
            } catch (e: CloneNotSupportedException) {
                throw DigestException("couldn't make digest of patial content")
            }

            return bytesToHex(ba)
        }



        // AES 암호 복호화 (앞 16바이트는 암호화 때의 IV)
        fun AESdecrypt(encryptedText: String): String {
            // The decoded bytes must hold the 16-byte IV followed by ciphertext. Shorter input
            // makes the IV constructor throw, and a wrong key or damaged data makes doFinal throw.
            val bytes = Base64.decode(encryptedText, Base64.DEFAULT)
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.DECRYPT_MODE, generateAESKey(aes256Key), IvParameterSpec(bytes, 0, 16))

            return String(c.doFinal(bytes, 16, bytes.size - 16), StandardCharsets.UTF_8)
        }

        // AES 암호화 변환 함수 (매번 새 임의 IV, 암호문 앞에 붙인다)
        fun AESencrypt(text: String): String {
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.ENCRYPT_MODE, generateAESKey(aes256Key))
            // With PKCS5 padding, a 5-byte text becomes 16 ciphertext bytes, so 32 bytes are
            // Base64 encoded.
            return Base64.encodeToString(c.iv + c.doFinal(text.toByteArray(StandardCharsets.UTF_8)), Base64.DEFAULT)
        }

        // 키 생성
        fun generateAESKey(key: String) : SecretKeySpec {
            val keyBytes = key.toByteArray(StandardCharsets.UTF_8)
            val sha = MessageDigest.getInstance("SHA-256")
            // Any key string hashes to 32 bytes, so the cipher always gets a 256-bit AES key
            // whatever the string's length.
            val hashedBytes = sha.digest(keyBytes)
            return SecretKeySpec(hashedBytes, "AES")
        }
    }
}
