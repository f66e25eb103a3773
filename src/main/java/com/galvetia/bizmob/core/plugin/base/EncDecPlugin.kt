/*
 * Turns one JSON plugin request into one of three things: AES/CBC encryption or decryption, base64
 * encoding or decoding, or a SHA-256/SHA-512 hex digest. It reports the outcome through the
 * listener. handle reads type, value, key and callback from the request's "param" object and
 * dispatches on type to one helper method. It then packs result, result_value and error_message
 * into a JSON object. The AES pair shares the same transformation and fixed IV, so text from
 * encryptAes256 decrypts only with decryptAes256 under the same key. The helpers keep no state,
 * but handle needs listener set before it runs.
 */
package com.galvetia.bizmob.core.plugin.base

import android.text.TextUtils
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.config.AppConfig
import com.galvetia.bizmob.core.util.log.Logger2
import org.apache.commons.codec.binary.Base64
import org.json.JSONException
import org.json.JSONObject
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES, base64, SHA256, SHA512 등의 암호화 방식을 사용하는 Plugin 클래스
 */
class EncDecPlugin : BMCPlugin() {

    /**
     * AES256 CBC 복호화
     *
     * @param enStr - 암호화된 문자열
     * @param key - 암호화 키
     */
    private fun decryptAes256(key: String, enStr: String): String {

        // The key string's platform-default bytes are used directly as the AES key, so it must
        // encode to 16, 24 or 32 bytes. A 32-byte key gives AES-256, and any other length makes
        // cipher.init throw, which handle turns into an error response.
        val keyBytes = key.toByteArray()
        val keySpec = SecretKeySpec(keyBytes, "AES") // Mode 안써줌

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        // The IV is 16 bytes, the AES block size, and must match the IV in encryptAes256 byte for
        // byte or the first decrypted block comes out garbled.
        val decIV = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(decIV))

        // The input is base64-decoded with commons-codec, PKCS5 padding is stripped and the
        // plaintext is read as UTF-8. A wrong key or damaged input usually throws at doFinal
        // rather than returning an empty string.
        return String(cipher.doFinal(Base64.decodeBase64(enStr.toByteArray())), Charset.forName("UTF-8"))
    }

    /**
     * Plugin의 id에 해당하는 로직들을 처리
     *
     * @param jsonObject - Plugin 호출 명세<br></br>
     * { 'id': ', 'param': {}, callback': '', 'option': {}, }}
     */
    override fun handle(jsonObject: JSONObject?) {
        // The response carries the same three keys on success and on failure, so the callback can
        // always read result, result_value and error_message.
        val resultObject = JSONObject()
        var callback = ""

        var result = false
        var resultValue: String? = ""
        // Starts as the encryption failure text, which the encode branches leave unchanged when
        // they return empty. For example, "des256enc" with value "" encodes to "" and reports
        // result false with this message.
        var errorMessage = "암호화에 실패하였습니다."

        // Any exception below lands in the catch, which reports result false with the exception
        // text. This covers a null request, a missing key, a bad key length and a padding error.
        try {
            val param = if (jsonObject!!.has("param"))
                jsonObject.getJSONObject("param")
            else
                JSONObject()

            // The callback name is read from inside "param", not from the top-level request, and
            // stays empty when absent.
            if (param.has("callback")) callback = param.getString("callback")
            val value = if (param.has("value")) param.getString("value") else ""
            val type = if (param.has("type")) param.getString("type") else ""

            // Without a "key" in param, the key comes from the ENCDECKEY config entry, and
            // getString throws if that entry is missing.
            val key = if (param.has("key"))
                param.getString("key")
            else
                AppConfig.getConfig()!!.getString("ENCDECKEY")

            when (type) {
                "aes256dec" -> {
                    // An empty result here can only come from an empty plaintext, since decryption
                    // failures throw instead.
                    resultValue = decryptAes256(key, value)
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    } else {
                        errorMessage = "복호화에 실패하였습니다."
                    }
                }
                "aes256enc" -> {
                    resultValue = encryptAes256(key, value)
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    }
                }
                "des256dec" -> {
                    // This branch does plain base64 decoding. base64Decode returns null on
                    // malformed input, which TextUtils.isEmpty treats as failure.
                    resultValue = base64Decode(value, "UTF-8")
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    } else {
                        errorMessage = "복호화에 실패하였습니다."
                    }
                }
                "des256enc" -> {
                    // Produces Android DEFAULT base64, which ends in a newline; for example, "abc"
                    // becomes "YWJj\n".
                    resultValue = base64Encode(value, "UTF-8")
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    }
                }
                "sha256" , "sha512" -> {
                    // Any "salt" entry, even an empty one, selects saltedHashDigest; type passes
                    // through as "sha256" or "sha512".
                    resultValue = if (param.has("salt")) {
                        val salt = param.getString("salt")
                        saltedHashDigest(value, type, salt.toByteArray())
                    } else {
                        hashDigest(value, type)
                    }
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    }
                }
                else -> {
                    // An unknown type ends here, as does the default "" when param has no type.
                    errorMessage = "type이 잘못 정의 되었습니다."
                    result = false
                    resultValue = ""
                }
            }

            resultObject.put("result", result)
            resultObject.put("result_value", resultValue)
            resultObject.put("error_message", errorMessage)
        } catch (e: Exception) {
            // The inner try guards only the JSON puts. If they fail, the trace is printed and the
            // callback still fires with whatever resultObject holds.
            try {
                result = false
                resultValue = ""
                resultObject.put("result", result)
                resultObject.put("result_value", resultValue)
                resultObject.put("error_message", e.toString())
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

        }

        // 콜백함수 호출
        listener!!.onPluginEvent("callback", callback, resultObject)
    }

    /**
     * AES256 CBC 암호화
     *
     * @param key - 암호화 키
     * @param plainText - 암호화 하기 위한 문자열
     */
    fun encryptAes256(key: String, plainText: String): String {

        // The same key rule as in decryptAes256 applies: the key string must encode to 16, 24 or
        // 32 bytes.
        val keyBytes = key.toByteArray()
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val encIV = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(encIV))

        // PKCS5 padding always adds at least one byte and rounds up to a 16-byte multiple. So
        // "hello" (5 bytes) becomes one 16-byte block, and an empty string still gives 16 bytes.
        val encryptedPlainText = cipher.doFinal(plainText.toByteArray(Charset.forName("UTF-8")))
        // commons-codec output is unchunked, so 16 ciphertext bytes become 24 base64 characters
        // with no line breaks.
        val encodedEncryptedPlainText = Base64.encodeBase64(encryptedPlainText)

        return String(encodedEncryptedPlainText)
    }

    /**
     * base64 디코딩
     *
     * @param str - 디코딩 문자열
     * @param charset - 사용하지 않음 (UTF-8로 처리)
     */
    fun base64Decode(str: String, charset: String): String? {
        return try {
            // DEFAULT decoding accepts the newline-wrapped output of base64Encode. The bytes
            // become text in the platform default charset, and the charset argument is never read.
            val bytes = android.util.Base64.decode(str.toByteArray(), android.util.Base64.DEFAULT)
            String(bytes)
        } catch (e: Exception) {
            Logger2.error("base64Decrypt", "exception message = " + e.message)
            null
        }
    }

    /**
     * base64 인코딩
     *
     * @param str - 인코딩 문자열
     * @param charset - 사용하지 않음 (UTF-8로 처리)
     */
    fun base64Encode(str: String, charset: String): String? {
        return try {
            // DEFAULT wraps the output every 76 characters and appends a final newline; the input
            // bytes come from the platform default charset.
            android.util.Base64.encodeToString(str.toByteArray(), android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            Logger2.error("base64Encrypt", "exception message = " + e.message)
            null
        }
    }

    /**
     * hash digest 생성
     *
     * @param source - digest를 생성할 문자열
     * @param type - algorithm type으로 sha256 혹은 sha512 문자열
     */
    fun hashDigest(source: String, type: String): String? {
        try {
            // Only "sha256", in any case, picks SHA-256; every other type falls through to
            // SHA-512.
            if (type.equals("sha256", ignoreCase = true)) {
                val sha256 = MessageDigest.getInstance("SHA-256")
                sha256.update(source.toByteArray())
                // BigInteger(1, ...) reads the 32-byte digest as a positive number, which drops
                // leading zero bytes. %064x pads the result back to 64 hex digits, so a digest
                // starting 0x00 0x1f yields "001f…" rather than "1f…".
                return String.format("%064x", BigInteger(1, sha256.digest()))
            } else {
                val sha512 = MessageDigest.getInstance("SHA-512")
                sha512.update(source.toByteArray())
                // A 64-byte digest gives 128 hex digits, hence the %0128x width.
                return String.format("%0128x", BigInteger(1, sha512.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when the platform lacks the algorithm, and handle then reports an empty
        // result as failure.
        return null
    }

    /**
     * salted hash digest 생성
     *
     * @param source - digest를 생성할 문자열
     * @param type - algorithm type으로 sha256 혹은 sha512 문자열
     * @param salt - salt의 byte array
     */
    fun saltedHashDigest(source: String, type: String, salt: ByteArray): String? {
        val byteSource = source.toByteArray()
        // The salt is appended after the source bytes; for example, source "abc" with salt "xy"
        // hashes the bytes of "abcxy".
        val mixedBytes = byteSource + salt

        try {
            if (type.equals("sha256", ignoreCase = true)) {
                val sha256 = MessageDigest.getInstance("SHA-256")
                sha256.update(mixedBytes)
                return String.format("%064x", BigInteger(1, sha256.digest()))
            } else {
                val sha512 = MessageDigest.getInstance("SHA-512")
                sha512.update(mixedBytes)
                return String.format("%0128x", BigInteger(1, sha512.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return null
    }
}
