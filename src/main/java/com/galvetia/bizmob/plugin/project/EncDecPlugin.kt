/*
 * Turns a JSON request into a SHA hash, a Base64 encoding or decoding, or an AES result, and sends
 * the outcome back through the plugin listener. handle reads callback, value, type, key and salt
 * from the request's param object, picks an operation by type, and counts a null or empty result
 * as failure with an error message. Exceptions from parsing, configuration or the cipher land in
 * the outer catch, which reports false with the exception text instead. In both paths the callback
 * is fired exactly once, at the end.
 */
package com.galvetia.bizmob.plugin.project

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

class EncDecPlugin : BMCPlugin() {

    override fun handle(jsonObject: JSONObject?) {
        var callback = ""
        var type = ""
        var errorMessage = ""
        var result: String? = ""
        var param: JSONObject?
        var isSuccess = false
        var resultJson = JSONObject()

        try {
            param = jsonObject!!.run {
                if (this.has("param")) this.getJSONObject("param") else JSONObject()
            }

            // Missing fields default to empty strings, so an absent value still runs the chosen
            // operation on empty text.
            callback = if (param.has("callback")) param.getString("callback") else ""
            val text = if (param.has("value")) param.getString("value") else ""
            type = if (param.has("type")) param.getString("type") else ""

            // The key is read before type is checked, so a failure fetching ENCDECKEY from
            // AppConfig fails every type, hashes included.
            var key = if (param.has("key")) param.getString("key") else AppConfig.getConfig()!!
                    .getString("ENCDECKEY")
            var salt: ByteArray?

            when (type) {
                "sha256", "sha512" -> {
                    result = if (param.has("salt")) {
                        // Kotlin's toByteArray() encodes the salt as UTF-8.
                        salt = param.getString("salt").toByteArray()
                        hashTextWithSalt(text, type, salt)
                    } else {
                        hashText(text, type)
                    }

                    // TextUtils.isEmpty treats null and "" alike; hashing empty text still
                    // succeeds because a digest is never empty.
                    if (!TextUtils.isEmpty(result)) {
                        isSuccess = true
                        errorMessage = ""
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                "des256enc" -> {
                    // android.util.Base64.DEFAULT adds line breaks, so "abc" comes back as "YWJj"
                    // followed by a newline.
                    result = encodeBase64(text, "UTF-8")

                    if (!TextUtils.isEmpty(result)) {
                        isSuccess = true
                        errorMessage = ""
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                "des256dec" -> {
                    result = decodeBase64(text, "UTF-8")

                    if (!TextUtils.isEmpty(result)) {
                        isSuccess = true
                        errorMessage = ""
                    } else {
                        errorMessage = "복호화에 실패하였습니다."
                    }
                }
                "aes256dec" -> {
                    // Unlike the Base64 helpers, decryptAes256 throws on a bad key, bad padding or
                    // a wrong key, and that is reported by the outer catch.
                    result = decryptAes256(key, text)
                    if (!TextUtils.isEmpty(result)) {
                        isSuccess = true
                        errorMessage = ""
                    } else {
                        errorMessage = "복호화에 실패하였습니다."
                    }
                }
                "aes256enc" -> {
                    result = encryptAes256(key, text)

                    if (!TextUtils.isEmpty(result)) {
                        isSuccess = true
                        errorMessage = ""
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                else -> {
                    errorMessage = "type이 잘못 정의 되었습니다."
                }
            }

            resultJson.put("result", isSuccess)
            // A null result comes only from the Base64 or hash helpers; with Android's org.json,
            // putting null removes the result_value key.
            resultJson.put("result_value", result)
            resultJson.put("error_message", errorMessage)
        } catch (e: Exception) {
            try {
                resultJson.put("result", false)
                resultJson.put("result_value", "")
                resultJson.put("error_message", "$e")
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        }

        // Outside the try, so a null listener throws here; if the failure came before callback was
        // read, the event goes out with an empty callback.
        listener!!.onPluginEvent("callback", callback, resultJson)
    }

    /**
     * AES256 암호화
     * @param key
     * @param str
     * @return
     */
    fun encryptAes256(key: String, str: String): String {
        // The key's UTF-8 bytes must be 16, 24 or 32 long; a 32-character ASCII key gives AES-256,
        // and any other length makes init throw.
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(ByteArray(16)))
        // commons-codec encodes without line breaks; a 5-byte input pads to one 16-byte block and
        // yields 24 Base64 characters.
        return String(
            Base64.encodeBase64(cipher.doFinal(str.toByteArray(Charset.forName("UTF-8")))),
            Charsets.UTF_8
        )
    }

    /**
     * AES256 복호화
     * @param key
     * @param enStr
     * @return
     */
    private fun decryptAes256(key: String, enStr: String): String {
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(ByteArray(16)))
        // commons-codec's decoder skips characters outside the Base64 alphabet, so input with
        // newlines still decodes.
        return String(cipher.doFinal(Base64.decodeBase64(enStr.toByteArray())), Charset.forName("UTF-8"))
    }

    /**
     * base64로 디코딩한다.
     *
     * @param str
     * @param charSet
     * @return
     */
    fun decodeBase64(str: String, charSet: String?): String? {
        var result: String? = null
        result = try {
            // Android's decoder throws IllegalArgumentException on malformed input, which this
            // catch turns into null.
            String(android.util.Base64.decode(str.toByteArray(), android.util.Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            Logger2.error("base64Decrypt", "exception message = " + e.message)
            null
        }
        return result
    }

    /**
     * base64로 인코딩한다.
     *
     * @param str
     * @param charSet
     * @return
     */
    fun encodeBase64(str: String, charSet: String?): String? {
        var result: String? = null
        result = try {
            android.util.Base64.encodeToString(str.toByteArray(), android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            Logger2.error("base64Encrypt", "exception message = " + e.message)
            null
        }
        return result
    }

    /**
     * SHA256, SHA512말고도 BMC에서 지원하는 SHA가 생긴다면
     * 아래 메서드만 수정하면됨.
     * @param source
     * @param type
     * @return
     */
    fun hashText(source: String, type: String): String? {
        return try {
            // Any type other than sha256, ignoring case, is hashed with SHA-512.
            if (type.equals("sha256", ignoreCase = true)) {
                val md = MessageDigest.getInstance("SHA-256")
                md.update(source.toByteArray())
                val byteData = md.digest()
                // BigInteger drops leading zero bytes, so %064x pads back to the full 64 hex
                // characters of a 32-byte digest; SHA-512's 64 bytes need 128.
                String.format("%064x", BigInteger(1, byteData))
            } else {
                val md = MessageDigest.getInstance("SHA-512")
                md.update(source.toByteArray())
                val byteData = md.digest()
                String.format("%0128x", BigInteger(1, byteData))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * SHA256, SHA512말고도 BMC에서 지원하는 SHA가 생긴다면
     * 아래 메서드만 수정하면됨.
     * @param source
     * @param type
     * @param salt
     * @return
     */
    fun hashTextWithSalt(source: String, type: String, salt: ByteArray): String? {
        val strBytes = source.toByteArray()
        // The salt is appended after the text, so text "ab" with salt "cd" hashes the same four
        // bytes as hashText("abcd").
        val combo = ByteArray(strBytes.size + salt.size)
        System.arraycopy(strBytes, 0, combo, 0, strBytes.size)
        System.arraycopy(salt, 0, combo, strBytes.size, salt.size)

        return try {
            if (type.equals("sha256", ignoreCase = true)) {
                val md = MessageDigest.getInstance("SHA-256")
                md.update(combo)
                val byteData = md.digest()
                String.format("%064x", BigInteger(1, byteData))
            } else {
                val md = MessageDigest.getInstance("SHA-512")
                md.update(combo)
                val byteData = md.digest()
                String.format("%0128x", BigInteger(1, byteData))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }
    }
}
