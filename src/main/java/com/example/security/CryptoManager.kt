package com.example.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for exported profiles. Every instance uses the same app key, so a file exported in one
 * run imports in another; each message gets a fresh random IV, stored before the ciphertext.
 */
class CryptoManager {

    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(KEY_SEED.toByteArray(Charsets.UTF_8)),
        "AES"
    )
    private val random = SecureRandom()

    fun encrypt(plainText: String): String {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /**
     * Throws on empty, foreign or tampered input: the GCM tag check rejects any changed byte.
     */
    fun decrypt(encryptedBase64: String): String {
        val data = Base64.decode(encryptedBase64.trim(), Base64.DEFAULT)
        require(data.size > IV_SIZE) { "Encrypted payload is empty or too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        val plain = cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
        return String(plain, Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_SEED = "com.example.rztunnel.profile-export"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
