/*
 * Implements AppDatabase for Room by supplying the schema at version 1, the checks run when a
 * connection opens, change tracking and a lazily created DAO. Room calls createOpenDelegate when
 * it opens the file: createAllTables runs for a fresh file, onValidateSchema compares the live
 * table against the expected one, and onOpen starts invalidation tracking. The invalidation
 * tracker watches tunnel_profiles, so observed queries re-run after writes. No auto-migrations are
 * declared, so schema changes go through the destructive fallback configured in AppDatabase.
 */
package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first access; Kotlin's default lazy mode is synchronized, so every caller of
   * profileDao gets the same DAO instance.
   */
  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 passed here matches the @Database annotation, and the two hash strings are the
    // identity values Room checks against the one stored in the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "a4c7afa1a1ab48d48bfb73d5e1033af7", "09a581e7cd3ecc4f8cae4dfe0665b473") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL, so each ProfileEntity field must hold a value. Booleans such
        // as tls and isDefault are stored as INTEGER 0 or 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tunnel_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `protocol` TEXT NOT NULL, `server` TEXT NOT NULL, `port` INTEGER NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `host` TEXT NOT NULL, `sni` TEXT NOT NULL, `path` TEXT NOT NULL, `tls` INTEGER NOT NULL, `websocket` INTEGER NOT NULL, `customPayload` TEXT NOT NULL, `dns` TEXT NOT NULL, `mtu` INTEGER NOT NULL, `proxy` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash in row 42 of room_master_table, so a later open can compare it
        // with the hash handed to this delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a4c7afa1a1ab48d48bfb73d5e1033af7')")
      }

      // Only the profile table is dropped. room_master_table stays and is rewritten by
      // createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tunnel_profiles`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Must run on each open so the tracker can record changes to tunnel_profiles made through
      // this connection.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before a migration. This schema declares no FTS
      // tables.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected layout: 19 NOT NULL columns, id as primary key position 1, the rest 0,
      // no defaults, foreign keys or indices. It then compares that layout with the structure read
      // from the file.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTunnelProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTunnelProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("server", TableInfo.Column("server", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("password", TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("sni", TableInfo.Column("sni", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("tls", TableInfo.Column("tls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("websocket", TableInfo.Column("websocket", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("customPayload", TableInfo.Column("customPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("dns", TableInfo.Column("dns", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("mtu", TableInfo.Column("mtu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("proxy", TableInfo.Column("proxy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTunnelProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTunnelProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTunnelProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTunnelProfiles: TableInfo = TableInfo("tunnel_profiles", _columnsTunnelProfiles,
            _foreignKeysTunnelProfiles, _indicesTunnelProfiles)
        val _existingTunnelProfiles: TableInfo = read(connection, "tunnel_profiles")
        // Any difference, such as a nullable name column or an extra column, fails validation, and
        // the message shows both the expected and the found layout.
        if (!_infoTunnelProfiles.equals(_existingTunnelProfiles)) {
          return ValidationResult(false, """
              |tunnel_profiles(com.example.data.model.ProfileEntity).
              | Expected:
              |""".trimMargin() + _infoTunnelProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingTunnelProfiles)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow-table and view maps mean only direct writes to tunnel_profiles mark it as
   * changed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tunnel_profiles")
  }

  public override fun clearAllTables() {
    // false tells Room there are no foreign keys to handle while it deletes all rows from the
    // listed table.
    super.performClear(false, "tunnel_profiles")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers whatever converter classes the DAO reports, keyed by the DAO interface.
    _typeConvertersMap.put(ProfileDao::class, ProfileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty, like createAutoMigrations below, because no auto-migrations are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO described at its field.
   */
  public override fun profileDao(): ProfileDao = _profileDao.value
}
