/*
 * Stores and reads tunnel profile rows in the SQLite table tunnel_profiles through Room, mapping
 * each row to a ProfileEntity of nineteen columns. Writes go through an insert-or-replace adapter,
 * an update adapter keyed by id, or single prepared statements, each run by performSuspending on a
 * writable connection inside a transaction. Reads prepare a SELECT, resolve column positions by
 * name, step through the rows to rebuild entities, and close the statement in a finally block.
 * getAllProfiles returns a Flow that Room re-runs whenever tunnel_profiles changes, while the
 * other reads return one snapshot. Booleans are kept as 1 or 0, and Int fields are widened to Long
 * for binding.
 */
package com.example.data.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.ProfileEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ProfileDao_Impl(__db: RoomDatabase) : ProfileDao {
  /**
   * Database that every method hands to performSuspending or createFlow; it is set once in init
   * and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Adapter shared by every insertProfile call; its bind fills parameters 1 to 19 in the same
   * order as the column list of the INSERT, so adding or reordering a column means changing both
   * together.
   */
  private val __insertAdapterOfProfileEntity: EntityInsertAdapter<ProfileEntity> =
      object : EntityInsertAdapter<ProfileEntity>() {
        // INSERT OR REPLACE removes any existing row that clashes on a unique or primary key
        // before writing, so such a clash becomes an overwrite rather than an error. nullif(?, 0)
        // turns a bound id of 0 into NULL while any other id is written as given: id 0 binds NULL,
        // id 7 binds 7.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `tunnel_profiles` (`id`,`name`,`protocol`,`server`,`port`,`username`,`password`,`host`,`sni`,`path`,`tls`,`websocket`,`customPayload`,`dns`,`mtu`,`proxy`,`isDefault`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Parameters are 1-based. The booleans tls, websocket and isDefault are bound as 1 for
        // true and 0 for false, and the Int fields port and mtu are widened to Long, since
        // SQLiteStatement binds integers only as Long.
        protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.name)
          statement.bindText(3, entity.protocol)
          statement.bindText(4, entity.server)
          statement.bindLong(5, entity.port.toLong())
          statement.bindText(6, entity.username)
          statement.bindText(7, entity.password)
          statement.bindText(8, entity.host)
          statement.bindText(9, entity.sni)
          statement.bindText(10, entity.path)
          val _tmp: Int = if (entity.tls) 1 else 0
          statement.bindLong(11, _tmp.toLong())
          val _tmp_1: Int = if (entity.websocket) 1 else 0
          statement.bindLong(12, _tmp_1.toLong())
          statement.bindText(13, entity.customPayload)
          statement.bindText(14, entity.dns)
          statement.bindLong(15, entity.mtu.toLong())
          statement.bindText(16, entity.proxy)
          val _tmp_2: Int = if (entity.isDefault) 1 else 0
          statement.bindLong(17, _tmp_2.toLong())
          statement.bindLong(18, entity.createdAt)
          statement.bindLong(19, entity.updatedAt)
        }
      }

  /**
   * Adapter used by updateProfile; it rewrites every column of the row whose id matches the
   * entity's id, including id itself, which is set to the same value.
   */
  private val __updateAdapterOfProfileEntity: EntityDeleteOrUpdateAdapter<ProfileEntity> =
      object : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
        // UPDATE OR ABORT makes a constraint violation abort the statement and raise an error.
        // When no row has the entity's id, the WHERE clause matches nothing and no row changes,
        // and no error is raised.
        protected override fun createQuery(): String =
            "UPDATE OR ABORT `tunnel_profiles` SET `id` = ?,`name` = ?,`protocol` = ?,`server` = ?,`port` = ?,`username` = ?,`password` = ?,`host` = ?,`sni` = ?,`path` = ?,`tls` = ?,`websocket` = ?,`customPayload` = ?,`dns` = ?,`mtu` = ?,`proxy` = ?,`isDefault` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

        // Same 19 bindings as the insert adapter, plus parameter 20, the id again, which fills the
        // WHERE clause; parameters 1 and 20 must carry the same value, or the matched row would be
        // given a different id.
        protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.name)
          statement.bindText(3, entity.protocol)
          statement.bindText(4, entity.server)
          statement.bindLong(5, entity.port.toLong())
          statement.bindText(6, entity.username)
          statement.bindText(7, entity.password)
          statement.bindText(8, entity.host)
          statement.bindText(9, entity.sni)
          statement.bindText(10, entity.path)
          val _tmp: Int = if (entity.tls) 1 else 0
          statement.bindLong(11, _tmp.toLong())
          val _tmp_1: Int = if (entity.websocket) 1 else 0
          statement.bindLong(12, _tmp_1.toLong())
          statement.bindText(13, entity.customPayload)
          statement.bindText(14, entity.dns)
          statement.bindLong(15, entity.mtu.toLong())
          statement.bindText(16, entity.proxy)
          val _tmp_2: Int = if (entity.isDefault) 1 else 0
          statement.bindLong(17, _tmp_2.toLong())
          statement.bindLong(18, entity.createdAt)
          statement.bindLong(19, entity.updatedAt)
          statement.bindLong(20, entity.id)
        }
      }

  /**
   * Stores the constructor's database in the field of the same name; the adapters declared above
   * do not touch it and only receive a connection when they are used.
   */
  init {
    this.__db = __db
  }

  /**
   * Runs the insert on a writable connection inside a transaction (the false and true arguments)
   * and returns the id that insertAndReturnId reports for the written row. With OR REPLACE, saving
   * an entity whose key already exists deletes the old row and inserts a new one instead of
   * updating it in place.
   */
  public override suspend fun insertProfile(profile: ProfileEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfProfileEntity.insertAndReturnId(_connection, profile)
    _result
  }

  /**
   * Runs the update adapter in a write transaction; the changed-row count from handle is dropped,
   * so the caller cannot tell whether the id existed.
   */
  public override suspend fun updateProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProfileEntity.handle(_connection, profile)
  }

  /**
   * Builds a query that Room re-runs after each change to tunnel_profiles, emitting a fresh list
   * every time.
   */
  public override fun getAllProfiles(): Flow<List<ProfileEntity>> {
    // Rows with isDefault 1 sort before rows with 0, then newer updatedAt first: rows A(isDefault
    // 0, updatedAt 300), B(1, 100) and C(0, 200) come out as B, A, C.
    val _sql: String = "SELECT * FROM tunnel_profiles ORDER BY isDefault DESC, updatedAt DESC"
    // The false argument runs the query outside a transaction; the array names the tables whose
    // changes trigger a new emission, so a query that also read another table would need that
    // table listed too.
    return createFlow(__db, false, arrayOf("tunnel_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before stepping, so SELECT * need
        // not return columns in the entity's order; a missing column throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfSni: Int = getColumnIndexOrThrow(_stmt, "sni")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfTls: Int = getColumnIndexOrThrow(_stmt, "tls")
        val _columnIndexOfWebsocket: Int = getColumnIndexOrThrow(_stmt, "websocket")
        val _columnIndexOfCustomPayload: Int = getColumnIndexOrThrow(_stmt, "customPayload")
        val _columnIndexOfDns: Int = getColumnIndexOrThrow(_stmt, "dns")
        val _columnIndexOfMtu: Int = getColumnIndexOrThrow(_stmt, "mtu")
        val _columnIndexOfProxy: Int = getColumnIndexOrThrow(_stmt, "proxy")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileEntity> = mutableListOf()
        // step returns false once no rows remain, so an empty table yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: ProfileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpPort: Int
          // Integer columns come back as Long; toInt keeps only the low 32 bits, so a stored value
          // outside the Int range would read back altered.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpSni: String
          _tmpSni = _stmt.getText(_columnIndexOfSni)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpTls: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTls).toInt()
          // Any nonzero stored value reads as true, not only 1.
          _tmpTls = _tmp != 0
          val _tmpWebsocket: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWebsocket).toInt()
          _tmpWebsocket = _tmp_1 != 0
          val _tmpCustomPayload: String
          _tmpCustomPayload = _stmt.getText(_columnIndexOfCustomPayload)
          val _tmpDns: String
          _tmpDns = _stmt.getText(_columnIndexOfDns)
          val _tmpMtu: Int
          _tmpMtu = _stmt.getLong(_columnIndexOfMtu).toInt()
          val _tmpProxy: String
          _tmpProxy = _stmt.getText(_columnIndexOfProxy)
          val _tmpIsDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow the ProfileEntity constructor's parameter
          // order.
          _item = ProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpServer,_tmpPort,_tmpUsername,_tmpPassword,_tmpHost,_tmpSni,_tmpPath,_tmpTls,_tmpWebsocket,_tmpCustomPayload,_tmpDns,_tmpMtu,_tmpProxy,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Single-row lookup on a read-only connection outside a transaction (the true and false
   * arguments); returns null when no row has the given id.
   */
  public override suspend fun getProfileById(id: Long): ProfileEntity? {
    val _sql: String = "SELECT * FROM tunnel_profiles WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the id into the only placeholder, index 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfSni: Int = getColumnIndexOrThrow(_stmt, "sni")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfTls: Int = getColumnIndexOrThrow(_stmt, "tls")
        val _columnIndexOfWebsocket: Int = getColumnIndexOrThrow(_stmt, "websocket")
        val _columnIndexOfCustomPayload: Int = getColumnIndexOrThrow(_stmt, "customPayload")
        val _columnIndexOfDns: Int = getColumnIndexOrThrow(_stmt, "dns")
        val _columnIndexOfMtu: Int = getColumnIndexOrThrow(_stmt, "mtu")
        val _columnIndexOfProxy: Int = getColumnIndexOrThrow(_stmt, "proxy")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpSni: String
          _tmpSni = _stmt.getText(_columnIndexOfSni)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpTls: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTls).toInt()
          _tmpTls = _tmp != 0
          val _tmpWebsocket: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWebsocket).toInt()
          _tmpWebsocket = _tmp_1 != 0
          val _tmpCustomPayload: String
          _tmpCustomPayload = _stmt.getText(_columnIndexOfCustomPayload)
          val _tmpDns: String
          _tmpDns = _stmt.getText(_columnIndexOfDns)
          val _tmpMtu: Int
          _tmpMtu = _stmt.getLong(_columnIndexOfMtu).toInt()
          val _tmpProxy: String
          _tmpProxy = _stmt.getText(_columnIndexOfProxy)
          val _tmpIsDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpServer,_tmpPort,_tmpUsername,_tmpPassword,_tmpHost,_tmpSni,_tmpPath,_tmpTls,_tmpWebsocket,_tmpCustomPayload,_tmpDns,_tmpMtu,_tmpProxy,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose isDefault is 1, or null when none is flagged. The query has no
   * ORDER BY, so when several rows are flagged the row returned is whichever SQLite reads first.
   */
  public override suspend fun getDefaultProfile(): ProfileEntity? {
    val _sql: String = "SELECT * FROM tunnel_profiles WHERE isDefault = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfSni: Int = getColumnIndexOrThrow(_stmt, "sni")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfTls: Int = getColumnIndexOrThrow(_stmt, "tls")
        val _columnIndexOfWebsocket: Int = getColumnIndexOrThrow(_stmt, "websocket")
        val _columnIndexOfCustomPayload: Int = getColumnIndexOrThrow(_stmt, "customPayload")
        val _columnIndexOfDns: Int = getColumnIndexOrThrow(_stmt, "dns")
        val _columnIndexOfMtu: Int = getColumnIndexOrThrow(_stmt, "mtu")
        val _columnIndexOfProxy: Int = getColumnIndexOrThrow(_stmt, "proxy")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpSni: String
          _tmpSni = _stmt.getText(_columnIndexOfSni)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpTls: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTls).toInt()
          _tmpTls = _tmp != 0
          val _tmpWebsocket: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWebsocket).toInt()
          _tmpWebsocket = _tmp_1 != 0
          val _tmpCustomPayload: String
          _tmpCustomPayload = _stmt.getText(_columnIndexOfCustomPayload)
          val _tmpDns: String
          _tmpDns = _stmt.getText(_columnIndexOfDns)
          val _tmpMtu: Int
          _tmpMtu = _stmt.getLong(_columnIndexOfMtu).toInt()
          val _tmpProxy: String
          _tmpProxy = _stmt.getText(_columnIndexOfProxy)
          val _tmpIsDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpServer,_tmpPort,_tmpUsername,_tmpPassword,_tmpHost,_tmpSni,_tmpPath,_tmpTls,_tmpWebsocket,_tmpCustomPayload,_tmpDns,_tmpMtu,_tmpProxy,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) yields one row even for an empty table, where its value is 0; the else branch
   * returning 0 covers a step that finds no row.
   */
  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tunnel_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column in the result; the count is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-time read of every row with no ORDER BY, so the list order is whatever SQLite returns;
   * unlike getAllProfiles, it does not observe later changes.
   */
  public override suspend fun getAllProfilesSync(): List<ProfileEntity> {
    val _sql: String = "SELECT * FROM tunnel_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfSni: Int = getColumnIndexOrThrow(_stmt, "sni")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfTls: Int = getColumnIndexOrThrow(_stmt, "tls")
        val _columnIndexOfWebsocket: Int = getColumnIndexOrThrow(_stmt, "websocket")
        val _columnIndexOfCustomPayload: Int = getColumnIndexOrThrow(_stmt, "customPayload")
        val _columnIndexOfDns: Int = getColumnIndexOrThrow(_stmt, "dns")
        val _columnIndexOfMtu: Int = getColumnIndexOrThrow(_stmt, "mtu")
        val _columnIndexOfProxy: Int = getColumnIndexOrThrow(_stmt, "proxy")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpSni: String
          _tmpSni = _stmt.getText(_columnIndexOfSni)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpTls: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTls).toInt()
          _tmpTls = _tmp != 0
          val _tmpWebsocket: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWebsocket).toInt()
          _tmpWebsocket = _tmp_1 != 0
          val _tmpCustomPayload: String
          _tmpCustomPayload = _stmt.getText(_columnIndexOfCustomPayload)
          val _tmpDns: String
          _tmpDns = _stmt.getText(_columnIndexOfDns)
          val _tmpMtu: Int
          _tmpMtu = _stmt.getLong(_columnIndexOfMtu).toInt()
          val _tmpProxy: String
          _tmpProxy = _stmt.getText(_columnIndexOfProxy)
          val _tmpIsDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileEntity(_tmpId,_tmpName,_tmpProtocol,_tmpServer,_tmpPort,_tmpUsername,_tmpPassword,_tmpHost,_tmpSni,_tmpPath,_tmpTls,_tmpWebsocket,_tmpCustomPayload,_tmpDns,_tmpMtu,_tmpProxy,_tmpIsDefault,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes inside a write transaction; an id that matches no row deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteProfileById(id: Long): Unit {
    val _sql: String = "DELETE FROM tunnel_profiles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A DELETE returns no rows, so a single step executes it and its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets isDefault to 0 on every row in one statement. It runs in its own transaction, apart from
   * setDefaultProfile, so leaving exactly one flagged row takes this call followed by
   * setDefaultProfile.
   */
  public override suspend fun clearDefaultFlags(): Unit {
    val _sql: String = "UPDATE tunnel_profiles SET isDefault = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flags the row with the given id as default, and an unknown id changes nothing. Other rows keep
   * their flags, so without a prior clearDefaultFlags several rows can be flagged at once, and
   * getAllProfiles then places all of them first.
   */
  public override suspend fun setDefaultProfile(id: Long): Unit {
    val _sql: String = "UPDATE tunnel_profiles SET isDefault = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every column is bound and read directly as a Long or String, so
   * no type converter classes are involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
