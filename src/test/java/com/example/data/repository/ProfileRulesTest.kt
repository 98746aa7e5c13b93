/*
 * Exercises the real TunnelRepositoryImpl held by the Robolectric application. The tests cover
 * import of plain JSON, the encrypted wrapper and bare ciphertext, the rejection of JSON that
 * lacks a name or a server, duplication, and the rule that one profile at most is default. The app
 * seeds profiles of its own at start-up, so every name here begins with "R ". The default checks
 * filter on that prefix so seeded rows never count.
 */
package com.example.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.RullzyeTunnelApplication
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The profile rules the Profiles screen rests on, through the app's TunnelRepositoryImpl. Profiles
 * saved here carry an SNI: the app's start-up pass rewrites TLS rows with a blank SNI from a stale
 * read, which can race with a test's default flags.
 */
@RunWith(AndroidJUnit4::class)
class ProfileRulesTest {

    /**
     * A getter, so each use reads the repository of the current application instance rather than
     * one captured when the test object was built.
     */
    private val repository get() = RullzyeTunnelApplication.instance.tunnelRepository

    @Test
    fun importsPlainJsonEncryptedWrapperAndBareEncryptedText() = runBlocking {
        // The JSON gives only name, server, port and protocol. The protocol string matches the
        // enum constant of the same name.
        val plain = repository.importProfileFromJson("""{"name":"R Plain","server":"plain.test","port":8080,"protocol":"VMESS"}""")
        assertEquals(listOf("R Plain", "plain.test", 8080, ProtocolType.VMESS), repository.getProfileById(plain.id)!!.let {
            listOf(it.name, it.server, it.port, it.protocol)
        })

        val original = TunnelProfile(name = "R Wrapped", server = "wrapped.test", password = "pw", mtu = 1400, tls = false)
        // The true argument makes the export produce the wrapped, encrypted form. Zeroing the
        // timestamps and taking the new id shows that every other field survives the round trip.
        val wrapped = repository.importProfileFromJson(repository.exportProfileToJson(original, true))
        assertEquals(original.copy(id = wrapped.id, createdAt = 0, updatedAt = 0), wrapped.copy(createdAt = 0, updatedAt = 0))

        // Ciphertext from the app's own CryptoManager with no wrapper around it. Import must
        // decrypt it before parsing, then read the server from the JSON inside.
        val bare = RullzyeTunnelApplication.instance.cryptoManager.encrypt("""{"name":"R Bare","server":"bare.test"}""")
        assertEquals("bare.test", repository.importProfileFromJson(bare).server)
    }

    @Test
    fun importRejectsJsonWithoutNameOrServer() {
        // Each JSON lacks one of the two required fields. runBlocking rethrows the
        // IllegalArgumentException from the suspend call, so assertThrows sees it.
        listOf("""{"name":"R No Server"}""", """{"server":"no-name.test"}""").forEach { json ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.importProfileFromJson(json) } }
        }
    }

    @Test
    fun duplicateIsNamedCopyAndNotDefault() = runBlocking {
        // The source is saved as default, so the checks below show two things: the copy does not
        // inherit the flag, and the source keeps it.
        val id = repository.saveProfile(TunnelProfile(name = "R Original", server = "orig.test", sni = "orig.test", isDefault = true))
        val copy = repository.getProfileById(repository.duplicateProfile(id))!!
        // The copy's name is the source name followed by " (Copy)".
        assertEquals("R Original (Copy)", copy.name)
        assertFalse(copy.isDefault)
        assertTrue(repository.getProfileById(id)!!.isDefault)
    }

    @Test
    fun setDefaultLeavesOnlyThatProfileDefault() = runBlocking {
        val first = repository.saveProfile(TunnelProfile(name = "R First", server = "first.test", sni = "first.test", isDefault = true))
        val second = repository.saveProfile(TunnelProfile(name = "R Second", server = "second.test", sni = "second.test"))
        // The first profile was saved as default, yet after this call the second is the only
        // default among the "R " profiles.
        repository.setDefaultProfile(second)
        val defaults = repository.getAllProfiles().first().filter { it.isDefault && it.name.startsWith("R ") }
        assertEquals(listOf(second), defaults.map { it.id })
        // Saving an existing profile marked default also clears the old default.
        repository.saveProfile(repository.getProfileById(first)!!.copy(isDefault = true))
        assertEquals(listOf(first), repository.getAllProfiles().first().filter { it.isDefault && it.name.startsWith("R ") }.map { it.id })
    }
}
