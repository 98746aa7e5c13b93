/*
 * Round-trips text through CryptoManager and checks that decryption throws on altered, foreign and
 * empty input. The encrypted output is a Base64 string, decoded here with NO_WRAP to reach the raw
 * bytes.
 */
package com.example.security

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CryptoManagerTest {

    @Test
    fun encryptsWithFreshIvAndAnotherInstanceDecrypts() {
        val text = """{"name":"Pro SG","server":"sg.example"}"""
        // A separate instance is used for each call, so decryption relies on no state held by the
        // instance that encrypted.
        val first = CryptoManager().encrypt(text)
        // Encrypting the same text twice gives different output, so each call adds fresh
        // randomness.
        assertNotEquals(first, CryptoManager().encrypt(text))
        assertEquals(text, CryptoManager().decrypt(first))
    }

    @Test
    fun rejectsTamperedForeignAndEmptyPayloads() {
        val crypto = CryptoManager()
        val sealed = android.util.Base64.decode(crypto.encrypt("secret profile"), android.util.Base64.NO_WRAP)
        // Flips the lowest bit of the last byte; decryption must detect the change and throw
        // instead of returning altered text.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
        val tampered = android.util.Base64.encodeToString(sealed, android.util.Base64.NO_WRAP)
        assertThrows(Exception::class.java) { crypto.decrypt(tampered) }
        // Valid Base64 that this CryptoManager did not produce must also throw.
        assertThrows(Exception::class.java) { crypto.decrypt("bm90IGEgcmVhbCBwYXlsb2FkIGF0IGFsbCwgc29ycnk=") }
        // Empty input throws instead of decrypting to an empty string.
        assertThrows(Exception::class.java) { crypto.decrypt("") }
    }
}
