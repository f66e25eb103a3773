/*
 * Encrypts and decrypts strings with an AES/GCM key that the Android keystore holds under the
 * alias given at construction. Both encrypt and decrypt first call loadOrCreateKey, which opens
 * the keystore, creates the key on first use and wraps it in a CipherKeyHolder that supplies the
 * cipher. A token is URL-safe Base64 of the nonce followed by the cipher output. When no key can
 * be loaded, both methods return an empty string instead of throwing.
 */
package com.skt.tid.utils.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.skt.tid.exception.DecryptionException
import com.skt.tid.exception.EncryptionException
import com.skt.tid.utils.Debug
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

/**
 * Holds one AndroidKeyStore AES key per alias; tokens are exchanged as URL-safe Base64 of the
 * GCM nonce followed by the cipher output.
 */
class TokenCipher(private val context: Context, keyStoreAlias: String) {
    private val alias = keyStoreAlias;
    private val cipherName = "EncryptionCipher"

    @Throws(DecryptionException::class)
    fun decrypt(token: String): String {
        var result = ""

        loadOrCreateKey(context)?.let { key ->
            try {
                val decoded = Base64.decode(token, Base64.URL_SAFE)
                // The first NONCE_SIZE bytes are the nonce that encrypt wrote, and they set up the
                // cipher for decryption.
                val cipher = key.getCipher(Cipher.DECRYPT_MODE, decoded.copyOf(CipherKeyHolder.NONCE_SIZE))
                // Only the bytes after the nonce go to the cipher, given as an offset and a length
                // into the same array.
                val decrypted = cipher.doFinal(decoded, CipherKeyHolder.NONCE_SIZE, decoded.size - CipherKeyHolder.NONCE_SIZE)

                result = String(decrypted)
            } catch (e: GeneralSecurityException) {
                Debug.exception(e)
                // Crypto failures, such as a GCM tag mismatch on an altered token, are logged and
                // rethrown wrapped, so callers catch a single type.
                throw DecryptionException(e)
            }
        }

        return result
    }

    @Throws(EncryptionException::class)
    fun encrypt(token: String): String {
        var result = ""

        loadOrCreateKey(context)?.let { key ->
            try {
                val cipher = key.getCipher(Cipher.ENCRYPT_MODE)
                // No nonce is passed in, so the cipher makes its own; cipher.iv reads it back, and
                // it goes in front so that decrypt can recover it.
                val encrypted = cipher.iv + cipher.doFinal(token.toByteArray())
                val encoded = Base64.encodeToString(encrypted, Base64.URL_SAFE)

                result = encoded
            } catch (e: GeneralSecurityException) {
                Debug.exception(e)
                throw EncryptionException(e)

            }
        }

        return result
    }

    /**
     * Returns null after logging when the keystore cannot be opened or the key cannot be created
     * or read; nothing is thrown.
     */
    fun loadOrCreateKey(context: Context): CipherKeyHolder? {
        var keys: CipherKeyHolder? = null
        var store: KeyStore? = null

        try {
            store = KeyStore.getInstance("AndroidKeyStore")
            store.load(null)
        } catch (e: Exception) {
            Debug.e(cipherName, e.message)
        }

        store?.let {
            try {
                if (!it.containsAlias(alias)) {
                    // Generate the key if it is not in the store
                    val keyGen = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore"
                    )
                    // Set the alias of the entry in Android KeyStore where the key will appear
                    // and the constrains (purposes) in the constructor of the Builder
                    val builder = KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_ENCRYPT
                                or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                    // The key is limited to GCM with no padding and requires randomized
                    // encryption, so the keystore refuses a nonce chosen by the caller when
                    // encrypting.
                    keyGen.init(builder.build())

                    keys = CipherKeyHolder(keyGen.generateKey())
                } else {
                    val entry = it.getEntry(alias, null)
                    // If the alias holds something other than a secret key entry, the cast throws
                    // and is caught below, which leaves keys null.
                    keys = CipherKeyHolder((entry as KeyStore.SecretKeyEntry).secretKey)
                }
            } catch (e: Exception) {
                Debug.e("EncryptionKeyGenerator", e.message)
            }
        }

        return keys
    }
}
