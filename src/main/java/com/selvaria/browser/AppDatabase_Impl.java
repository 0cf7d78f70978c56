/*
 * Defines the Room database implementation behind AppDatabase, holding two tables: VideoMetadata,
 * keyed by filename, and PhotoMetadata, keyed by uriString. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops and validates those tables and forwards lifecycle
 * events to the registered callbacks. The delegate's onOpen stores the open database and starts
 * the invalidation tracker, which watches both tables. The two DAO accessors create their
 * implementation lazily, once per database instance.
 */
package com.selvaria.browser;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Cached DAO, built on first use by videoMetadataDao(); volatile so the unlocked fast-path
     * read sees a fully published instance.
     */
    private volatile VideoMetadataDao _videoMetadataDao;

    private volatile PhotoMetadataDao _photoMetadataDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate is built with schema version 4, and the two hash strings passed after it
        // are handed to RoomOpenHelper along with it.
        RoomOpenHelper helper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(4) {

            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // media_type has no NOT NULL constraint, so it can hold null, while every other
                // VideoMetadata column is required; onValidateSchema expects the same nullability.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `VideoMetadata` (`filename` TEXT NOT NULL, `duration` INTEGER NOT NULL, `media_type` INTEGER, `full_width` INTEGER NOT NULL, PRIMARY KEY(`filename`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `PhotoMetadata` (`uriString` TEXT NOT NULL, `media_type` INTEGER, PRIMARY KEY(`uriString`))");
                // The master table keeps a single row with id 42 holding the identity hash, the
                // same string passed as the first hash argument below. INSERT OR REPLACE keeps
                // that row unique when this runs again.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f957647d641e8b98e6a523c98d05d2eb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Runs on destructive migration: both tables are dropped, then each registered
                // callback is told, in list order.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `VideoMetadata`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `PhotoMetadata`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase must be set before the invalidation tracker is initialised, so the
                // tracker and the callbacks below work on the newly opened database.
                AppDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                AppDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Triggers used for FTS syncing are removed before migrations run; onPostMigrate
                // has nothing to restore because neither table uses FTS.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Builds the expected column set and compares it with what TableInfo.read finds on
                // disk. A difference in type, nullability or primary-key position (1 marks the key
                // column, 0 the others) fails validation, and the message shows both forms.
                HashMap<String, TableInfo.Column> videoMetadataColumns = new HashMap<>(4);
                videoMetadataColumns.put("filename", new TableInfo.Column("filename", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                videoMetadataColumns.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                videoMetadataColumns.put("media_type", new TableInfo.Column("media_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                videoMetadataColumns.put("full_width", new TableInfo.Column("full_width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                TableInfo videoMetadataInfo = new TableInfo("VideoMetadata", videoMetadataColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo existingVideoMetadata = TableInfo.read(supportSQLiteDatabase, "VideoMetadata");
                // VideoMetadata is checked first; on a mismatch PhotoMetadata is never inspected.
                if (!videoMetadataInfo.equals(existingVideoMetadata)) {
                    return new RoomOpenHelper.ValidationResult(false, "VideoMetadata(com.selvaria.browser.VideoMetadata).\n Expected:\n" + videoMetadataInfo + "\n Found:\n" + existingVideoMetadata);
                }
                HashMap<String, TableInfo.Column> photoMetadataColumns = new HashMap<>(2);
                photoMetadataColumns.put("uriString", new TableInfo.Column("uriString", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                photoMetadataColumns.put("media_type", new TableInfo.Column("media_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                TableInfo photoMetadataInfo = new TableInfo("PhotoMetadata", photoMetadataColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo existingPhotoMetadata = TableInfo.read(supportSQLiteDatabase, "PhotoMetadata");
                // The result is valid only when both tables matched, since a VideoMetadata
                // mismatch has already returned.
                if (photoMetadataInfo.equals(existingPhotoMetadata)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "PhotoMetadata(com.selvaria.browser.PhotoMetadata).\n Expected:\n" + photoMetadataInfo + "\n Found:\n" + existingPhotoMetadata);
            }
        }, "f957647d641e8b98e6a523c98d05d2eb", "894e4ecd348bdc7622e3c9fa8f87258f");
        // The configured factory produces the SQLite helper; the RoomOpenHelper built above is its
        // callback, so create, open and migration events pass through the delegate.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name);
        builder.callback(helper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No view mappings or shadow tables, only the two entity tables, so a write to either
        // table invalidates observers of that table.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "VideoMetadata", "PhotoMetadata");
    }

    @Override
    public void clearAllTables() {
        // Must not run on the main thread, because it deletes every row and may then VACUUM the
        // file.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction, so either both tables are emptied or, if one
            // fails, neither is.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `VideoMetadata`");
            writableDatabase.execSQL("DELETE FROM `PhotoMetadata`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, even after a failed delete: a full WAL checkpoint first, then
            // VACUUM only when no outer transaction is still open, because VACUUM cannot run
            // inside a transaction.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public VideoMetadataDao videoMetadataDao() {
        VideoMetadataDao videoMetadataDao;
        // Double-checked locking: the volatile read skips the lock once the DAO exists, and the
        // check under the lock stops two threads from each building their own instance.
        if (this._videoMetadataDao != null) {
            return this._videoMetadataDao;
        }
        synchronized (this) {
            if (this._videoMetadataDao == null) {
                this._videoMetadataDao = new VideoMetadataDao_Impl(this);
            }
            videoMetadataDao = this._videoMetadataDao;
        }
        return videoMetadataDao;
    }

    @Override
    public PhotoMetadataDao photoMetadataDao() {
        PhotoMetadataDao photoMetadataDao;
        // Same lazy, once-only construction as videoMetadataDao, guarded by the same monitor
        // (this).
        if (this._photoMetadataDao != null) {
            return this._photoMetadataDao;
        }
        synchronized (this) {
            if (this._photoMetadataDao == null) {
                this._photoMetadataDao = new PhotoMetadataDao_Impl(this);
            }
            photoMetadataDao = this._photoMetadataDao;
        }
        return photoMetadataDao;
    }
}
