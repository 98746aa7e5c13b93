/*
 * Builds the process-wide objects once at start-up and exposes them through the companion
 * instance, which the activity reads. The crypto manager, settings repository, Room database and
 * Moshi are created in that order. The profile repository is then built from the database's DAO,
 * the crypto manager and Moshi, and default profiles are seeded on an IO coroutine.
 */
package com.example

import android.app.Application
import com.example.data.database.AppDatabase
import com.example.data.repository.SettingsRepository
import com.example.data.repository.TunnelRepositoryImpl
import com.example.security.CryptoManager
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RullzyeTunnelApplication : Application() {

    companion object {
        lateinit var instance: RullzyeTunnelApplication
            private set
    }

    lateinit var cryptoManager: CryptoManager
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var tunnelRepository: TunnelRepositoryImpl
        private set

    override fun onCreate() {
        super.onCreate()
        // instance is set first so that code reached later in onCreate can already read it;
        // reading it before this point throws, since it is lateinit.
        instance = this

        // 1. Initialize Crypto
        cryptoManager = CryptoManager()

        // 2. Initialize Settings Repository
        settingsRepository = SettingsRepository(this)

        // 3. Initialize Room Database & Dao
        val database = AppDatabase.getInstance(this)

        // 4. Initialize Moshi
        val moshi = Moshi.Builder().build()

        // 5. Initialize Repositories
        tunnelRepository = TunnelRepositoryImpl(
            database.profileDao(),
            cryptoManager,
            moshi
        )

        // 6. Ensure the default profiles exist, in a background coroutine scope
        CoroutineScope(Dispatchers.IO).launch {
            // The launch is not awaited, so onCreate returns before seeding finishes, and early
            // readers may not see the default profiles yet.
            tunnelRepository.ensureDefaultProfilesExist()
        }
    }
}
