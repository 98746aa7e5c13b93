/*
 * Defines how tunnel profiles are stored and moved: a Flow of all profiles for observers, lookups
 * by id or the default, saving, deleting and duplicating, and JSON export and import with optional
 * encryption. Export and import list their checked crypto and JSON exceptions with @Throws so Java
 * callers see them; Kotlin callers get no compile-time check and must catch them on their own.
 */
package com.example.domain.repository

import com.example.domain.model.TunnelProfile
import kotlinx.coroutines.flow.Flow
import org.json.JSONException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface TunnelRepository {
    fun getAllProfiles(): Flow<List<TunnelProfile>>
    suspend fun getProfileById(id: Long): TunnelProfile?
    suspend fun getDefaultProfile(): TunnelProfile?
    suspend fun saveProfile(profile: TunnelProfile): Long
    suspend fun deleteProfile(id: Long)
    suspend fun setDefaultProfile(id: Long)

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    suspend fun exportProfileToJson(profile: TunnelProfile, encrypt: Boolean): String

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * Declares one more checked exception than export, InvalidAlgorithmParameterException, so
     * callers of import must handle it as well.
     */
    suspend fun importProfileFromJson(jsonOrEncrypted: String): TunnelProfile
    suspend fun duplicateProfile(id: Long): Long
    suspend fun ensureDefaultProfilesExist()
}
