/*
 * Declares the queries and writes Room runs against tunnel_profiles: observing, fetching,
 * inserting, updating, deleting and counting profiles, and moving the default flag.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.ProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    /**
     * The Flow lists default profiles first (isDefault 1 before 0), then sorts by name, and emits
     * again whenever the table changes.
     */
    @Query("SELECT * FROM tunnel_profiles ORDER BY isDefault DESC, name ASC")
    fun getAllProfiles(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM tunnel_profiles WHERE id = :id")
    suspend fun getProfileById(id: Long): ProfileEntity?

    @Query("SELECT * FROM tunnel_profiles WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefaultProfile(): ProfileEntity?

    @Query("SELECT * FROM tunnel_profiles ORDER BY id ASC")
    suspend fun getAllProfilesSync(): List<ProfileEntity>

    /**
     * If a row with the same id exists, it is replaced. The returned Long is the row id of the
     * stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: ProfileEntity): Long

    @Update
    suspend fun updateProfile(profile: ProfileEntity)

    @Query("DELETE FROM tunnel_profiles WHERE id = :id")
    suspend fun deleteProfileById(id: Long)

    /**
     * Clears the flag on every row. setDefaultProfile below touches only the given id, so calling
     * this first leaves exactly one default.
     */
    @Query("UPDATE tunnel_profiles SET isDefault = 0")
    suspend fun clearDefaultFlags()

    @Query("UPDATE tunnel_profiles SET isDefault = 1 WHERE id = :id")
    suspend fun setDefaultProfile(id: Long)

    @Query("SELECT COUNT(*) FROM tunnel_profiles")
    suspend fun getCount(): Int
}
