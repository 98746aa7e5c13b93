/*
 * Stores, copies, exports and imports tunnel profiles through the DAO, turning ProfileEntity rows
 * into TunnelProfile objects on reads and back on writes. Every path that marks a profile default
 * clears all default flags first and then flags one id. Export writes a flat JSON object and can
 * wrap its CryptoManager-encrypted form in a typed envelope. Import undoes either form, fills
 * missing optional fields with defaults and saves through saveProfile. ensureDefaultProfilesExist
 * seeds two rows into an empty table, and otherwise rewrites matching server, host and sni values
 * of stored rows.
 */
package com.example.data.repository

import com.example.data.database.ProfileDao
import com.example.data.model.ProfileEntity
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.repository.TunnelRepository
import com.example.security.CryptoManager
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Reads map DAO entities to domain objects, and writes pass through the DAO as ProfileEntity.
 */
class TunnelRepositoryImpl(
    private val profileDao: ProfileDao,
    private val cryptoManager: CryptoManager,
    private val moshi: Moshi
) : TunnelRepository {

    /**
     * Each list the DAO flow emits is converted item by item, so an empty table gives an empty
     * list.
     */
    override fun getAllProfiles(): Flow<List<TunnelProfile>> {
        return profileDao.getAllProfiles().map { list ->
            list.map { it.toDomain() }
        }
    }

    /**
     * Null when no row has this id; otherwise the row is converted.
     */
    override suspend fun getProfileById(id: Long): TunnelProfile? {
        return profileDao.getProfileById(id)?.toDomain()
    }

    override suspend fun getDefaultProfile(): TunnelProfile? {
        return profileDao.getDefaultProfile()?.toDomain()
    }

    /**
     * updatedAt is stamped before conversion, so the stored row carries the save time, while
     * createdAt and the other fields pass through as given.
     */
    override suspend fun saveProfile(profile: TunnelProfile): Long {
        val now = System.currentTimeMillis()
        val updatedProfile = profile.copy(updatedAt = now)
        val entity = ProfileEntity.fromDomain(updatedProfile)
        // A positive id means the row already exists and is updated in place; zero or negative
        // inserts a new row, whose id is returned. Either way a default profile becomes the only
        // default.
        return if (profile.id > 0) {
            profileDao.updateProfile(entity)
            // The update has already written isDefault as true; setDefaultProfile then clears
            // every flag and sets only this id.
            if (profile.isDefault) setDefaultProfile(profile.id)
            profile.id
        } else {
            val insertedId = profileDao.insertProfile(entity)
            if (profile.isDefault) {
                // Clearing runs after the insert, so the new row is cleared too; the next call
                // flags it again.
                profileDao.clearDefaultFlags()
                profileDao.setDefaultProfile(insertedId)
            }
            insertedId
        }
    }

    override suspend fun deleteProfile(id: Long) {
        profileDao.deleteProfileById(id)
    }

    /**
     * Copies the stored entity rather than a domain object, so every column carries over. A
     * missing id returns -1; otherwise "Home" becomes "Home (Copy)" and the row is inserted under
     * the id 0 gives it. isDefault is false, so the copy never takes the default. The two
     * timestamps come from separate clock reads and can differ by a millisecond.
     */
    override suspend fun duplicateProfile(id: Long): Long {
        val original = profileDao.getProfileById(id) ?: return -1L
        val copy = original.copy(
            id = 0,
            name = "${original.name} (Copy)",
            isDefault = false,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        return profileDao.insertProfile(copy)
    }

    /**
     * The order matters: clearing after setting would leave no default profile.
     */
    override suspend fun setDefaultProfile(id: Long) {
        profileDao.clearDefaultFlags()
        profileDao.setDefaultProfile(id)
    }

    /**
     * The id, default flag and timestamps are not written, and the password goes in as stored.
     * With encrypt, the whole JSON string becomes the payload of a wrapper whose type value is the
     * marker importProfileFromJson looks for.
     */
    override suspend fun exportProfileToJson(profile: TunnelProfile, encrypt: Boolean): String {
        val json = JSONObject().apply {
            put("app", "Acme Connect")
            put("version", 1)
            put("format", ".rztunnel")
            put("name", profile.name)
            put("protocol", profile.protocol.name)
            put("server", profile.server)
            put("port", profile.port)
            put("username", profile.username)
            put("password", profile.password)
            put("host", profile.host)
            put("sni", profile.sni)
            put("path", profile.path)
            put("tls", profile.tls)
            put("websocket", profile.websocket)
            put("customPayload", profile.customPayload)
            put("dns", profile.dns)
            put("mtu", profile.mtu)
            put("proxy", profile.proxy)
            put("exportedAt", System.currentTimeMillis())
        }

        val jsonString = json.toString()
        return if (encrypt) {
            val encryptedBase64 = cryptoManager.encrypt(jsonString)
            val wrapper = JSONObject().apply {
                put("type", "rztunnel_encrypted")
                put("payload", encryptedBase64)
            }
            // The encrypted wrapper is pretty-printed with an indent of 2, while plain output
            // stays compact.
            wrapper.toString(2)
        } else {
            jsonString
        }
    }

    /**
     * The trimmed input picks one of three branches. Text that starts with a brace and contains
     * the marker anywhere is read as a wrapper, and its payload is decrypted. Text that does not
     * start with a brace is decrypted whole. Anything else is parsed as plain JSON.
     */
    override suspend fun importProfileFromJson(jsonOrEncrypted: String): TunnelProfile {
        val cleaned = jsonOrEncrypted.trim()
        
        val jsonString = if (cleaned.startsWith("{") && cleaned.contains("rztunnel_encrypted")) {
            val wrapper = JSONObject(cleaned)
            val payload = wrapper.optString("payload")
            cryptoManager.decrypt(payload)
        } else if (!cleaned.startsWith("{")) {
            // Not JSON: treat the whole input as an encrypted payload
            cryptoManager.decrypt(cleaned)
        } else {
            cleaned
        }

        // Malformed text, whether given directly or decrypted, makes this constructor throw.
        val root = JSONObject(jsonString)
        
        // Validasi core keys
        if (!root.has("server") || !root.has("name")) {
            throw IllegalArgumentException("Invalid profile format: Missing required fields (name/server)")
        }

        // Only name and server are required. Every other key falls back, so a file with no port or
        // mtu yields 443 and 1500.
        val profile = TunnelProfile(
            name = root.getString("name"),
            protocol = ProtocolType.fromString(root.optString("protocol", "SSH_WEBSOCKET")),
            server = root.getString("server"),
            port = root.optInt("port", 443),
            username = root.optString("username", ""),
            password = root.optString("password", ""),
            host = root.optString("host", ""),
            sni = root.optString("sni", ""),
            path = root.optString("path", "/ssh"),
            tls = root.optBoolean("tls", true),
            websocket = root.optBoolean("websocket", true),
            customPayload = root.optString("customPayload", ""),
            dns = root.optString("dns", "1.1.1.1"),
            mtu = root.optInt("mtu", 1500),
            proxy = root.optString("proxy", "")
        )
        
        // saveProfile inserts or updates depending on the built profile's id. The returned copy
        // carries the id that saveProfile reports.
        val savedId = saveProfile(profile)
        return profile.copy(id = savedId)
    }

    override suspend fun ensureDefaultProfilesExist() {
        val count = profileDao.getCount()
        if (count == 0) {
            // Seed the default SSH WebSocket profile
            val sshProfile = ProfileEntity(
                name = "Acme SSH WebSocket",
                protocol = ProtocolType.SSH_WEBSOCKET.name,
                server = "ssh.acmenet.example",
                port = 443,
                username = "demo_user",
                password = "PASSWORD_PLACEHOLDER",
                host = "ssh.acmenet.example",
                sni = "ssh.acmenet.example",
                path = "/ssh",
                tls = true,
                websocket = true,
                customPayload = "",
                dns = "1.1.1.1",
                mtu = 1500,
                isDefault = true
            )

            // Seed the secondary VMess profile
            val vmessProfile = ProfileEntity(
                name = "Acme VPN (SNI / VMess)",
                protocol = ProtocolType.VMESS.name,
                server = "vpn.acmenet.example",
                port = 443,
                username = "demo_vmess",
                password = "",
                host = "vpn.acmenet.example",
                sni = "vpn.acmenet.example",
                path = "/vmess",
                tls = true,
                websocket = true,
                dns = "8.8.8.8",
                mtu = 1500,
                isDefault = false
            )

            // The SSH row goes in first and is the only seeded row flagged default.
            profileDao.insertProfile(sshProfile)
            profileDao.insertProfile(vmessProfile)
        } else {
            // Point server/host/sni of existing profiles at the bundled hosts where they match the patterns below
            val allProfiles = profileDao.getAllProfilesSync()
            // Each rule tests the original row's values while the copies build up in
            // updatedProfile, and only rows with a change are written back. A protocol string
            // equal to VMESS gets the VPN host, and every other protocol gets the SSH host. The
            // first rule also matches a server already equal to the SSH host, so such a VMESS row
            // is moved to the VPN host. An SSH row there is rewritten to the same value and still
            // counts as changed.
            allProfiles.forEach { profile ->
                var updatedProfile = profile
                var hasChanges = false

                if (profile.server == "ssh.acmenet.example" || profile.server.contains("sg-tunnel") || profile.server.contains("id-tunnel")) {
                    updatedProfile = updatedProfile.copy(
                        server = if (profile.protocol == "VMESS") "vpn.acmenet.example" else "ssh.acmenet.example"
                    )
                    hasChanges = true
                }
                if (profile.host.contains("sg-tunnel") || profile.host.contains("id-tunnel")) {
                    updatedProfile = updatedProfile.copy(
                        host = if (profile.protocol == "VMESS") "vpn.acmenet.example" else "ssh.acmenet.example"
                    )
                    hasChanges = true
                }
                // A row with TLS on but a blank SNI also gets the host for its protocol.
                if (profile.sni.contains("sg-tunnel") || profile.sni.contains("id-tunnel") || (profile.tls && profile.sni.isBlank())) {
                    updatedProfile = updatedProfile.copy(
                        sni = if (profile.protocol == "VMESS") "vpn.acmenet.example" else "ssh.acmenet.example"
                    )
                    hasChanges = true
                }

                if (hasChanges) {
                    profileDao.updateProfile(updatedProfile)
                }
            }
        }
    }
}
