/*
 * Implements MediaRoomDatabase on top of SQLite with two tables, media_table and
 * selected_image_table, at schema version 3. createOpenHelper hands a RoomOpenHelper delegate to
 * the configured helper factory; that delegate creates, drops and checks the tables and runs the
 * registered callbacks when the database is created or opened. createInvalidationTracker tells
 * observers which tables exist, and clearAllTables empties both of them. The DAO accessors each
 * build one DAO lazily and share the database instance as their lock.
 */
package com.selvaria.browser;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selvaria.selectedimage.SelectedImagePathDao;
import com.selvaria.selectedimage.SelectedImagePathDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MediaRoomDatabase_Impl extends MediaRoomDatabase {
  /**
   * Null until the first mediaDao() call. It is volatile so that the unlocked first read in
   * mediaDao() sees a fully built instance.
   */
  private volatile MediaDao _mediaDao;

  private volatile SelectedImagePathDao _selectedImagePathDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares version 3 and the identity hash kept in room_master_table with the
    // two hash strings passed after this delegate. When they differ it runs the configured
    // migrations, and it calls dropAllTables and then createAllTables where a destructive fallback
    // applies.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only mUri may be null; mId is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media_table` (`mId` INTEGER NOT NULL, `mDate` TEXT NOT NULL, `mUri` TEXT, `mBucketId` INTEGER NOT NULL, `mBucketName` TEXT NOT NULL, `mMimeType` TEXT NOT NULL, PRIMARY KEY(`mId`))");
        // mUri is the primary key, so a given uri is stored at most once. The index created next
        // on mIndex is not unique.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `selected_image_table` (`mIndex` INTEGER NOT NULL, `mUri` TEXT NOT NULL, PRIMARY KEY(`mUri`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_selected_image_table_mIndex` ON `selected_image_table` (`mIndex`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id 42 keeps a single row. Later opens read this hash to
        // notice a schema that changed without a version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cebaed2ce88f9ac010e1fd2e023d3a0e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays. Callbacks then hear of
        // the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `media_table`");
        _db.execSQL("DROP TABLE IF EXISTS `selected_image_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker starts and before callbacks run, so both already see
        // the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrations change the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the schema the entities expect. The Column arguments are name, type, not-null,
        // primary-key position (1 for the first key column, 0 when not a key) and default value.
        // TableInfo.read takes the real schema from the file, and a mismatch returns a failure
        // that carries both descriptions.
        final HashMap<String, TableInfo.Column> _columnsMediaTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMediaTable.put("mId", new TableInfo.Column("mId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTable.put("mDate", new TableInfo.Column("mDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here, which matches the nullable mUri column in createAllTables.
        _columnsMediaTable.put("mUri", new TableInfo.Column("mUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTable.put("mBucketId", new TableInfo.Column("mBucketId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTable.put("mBucketName", new TableInfo.Column("mBucketName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaTable.put("mMimeType", new TableInfo.Column("mMimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaTable = new TableInfo("media_table", _columnsMediaTable, _foreignKeysMediaTable, _indicesMediaTable);
        final TableInfo _existingMediaTable = TableInfo.read(_db, "media_table");
        if (! _infoMediaTable.equals(_existingMediaTable)) {
          return new RoomOpenHelper.ValidationResult(false, "media_table(com.selvaria.browser.MediaEntity).\n"
                  + " Expected:\n" + _infoMediaTable + "\n"
                  + " Found:\n" + _existingMediaTable);
        }
        final HashMap<String, TableInfo.Column> _columnsSelectedImageTable = new HashMap<String, TableInfo.Column>(2);
        _columnsSelectedImageTable.put("mIndex", new TableInfo.Column("mIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSelectedImageTable.put("mUri", new TableInfo.Column("mUri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSelectedImageTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSelectedImageTable = new HashSet<TableInfo.Index>(1);
        // This has to match the index created in createAllTables by name, uniqueness and column.
        // Otherwise validation fails.
        _indicesSelectedImageTable.add(new TableInfo.Index("index_selected_image_table_mIndex", false, Arrays.asList("mIndex")));
        final TableInfo _infoSelectedImageTable = new TableInfo("selected_image_table", _columnsSelectedImageTable, _foreignKeysSelectedImageTable, _indicesSelectedImageTable);
        final TableInfo _existingSelectedImageTable = TableInfo.read(_db, "selected_image_table");
        if (! _infoSelectedImageTable.equals(_existingSelectedImageTable)) {
          return new RoomOpenHelper.ValidationResult(false, "selected_image_table(com.selvaria.selectedimage.SelectedImageObject).\n"
                  + " Expected:\n" + _infoSelectedImageTable + "\n"
                  + " Found:\n" + _existingSelectedImageTable);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cebaed2ce88f9ac010e1fd2e023d3a0e", "177125dcef448e670afd92543b251b1b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables or views. Observers can watch
    // only the two table names given.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "media_table","selected_image_table");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `media_table`");
      _db.execSQL("DELETE FROM `selected_image_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and then VACUUM give the freed space
      // back. VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
      // is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MediaDao mediaDao() {
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      // Double-checked locking: only the first callers take the lock, and they lock on this
      // database, the same lock as selectedImagePathDao().
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }

  @Override
  public SelectedImagePathDao selectedImagePathDao() {
    if (_selectedImagePathDao != null) {
      return _selectedImagePathDao;
    } else {
      synchronized(this) {
        if(_selectedImagePathDao == null) {
          _selectedImagePathDao = new SelectedImagePathDao_Impl(this);
        }
        return _selectedImagePathDao;
      }
    }
  }
}
