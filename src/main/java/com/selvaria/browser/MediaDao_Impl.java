/*
 * Implements MediaDao against the SQLite table media_table through Room. Every write runs in an
 * explicit transaction. Every read returns a LiveData that Room's invalidation tracker runs again
 * whenever media_table changes. Each read method acquires one RoomSQLiteQuery up front and binds
 * its arguments once, then reuses that same bound query on every run; the query is released only
 * when its Callable is finalized. Stored text columns are turned back into MediaEntity or Uri
 * values through UriTypeConverterUtil, the reverse of the conversions the insertion adapter
 * applies on the way in.
 */
package com.selvaria.browser;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Gives a concrete implementation of MediaDao whose writes and reads all go through the single
 * RoomDatabase passed to the constructor.
 */
public final class MediaDao_Impl extends MediaDao {

    /**
     * Database handle shared by every statement and query below; each transaction begins and ends
     * on it.
     */
    private final RoomDatabase __db;

    /**
     * Turns one MediaEntity, or each element of a list, into an execution of the six-placeholder
     * insert defined in createQuery.
     */
    private final EntityInsertionAdapter<MediaEntity> __insertionAdapterOfMediaEntity;

    /**
     * A SharedSQLiteStatement compiles its SQL once and hands out that statement through acquire.
     * Each acquire must be paired with release, which both delete methods do in their finally
     * blocks.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteMediaById;

    public MediaDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, MediaEntity mediaEntity) {
                // Parameter indexes 1 to 6 follow the column order in createQuery. Reordering one
                // side without the other would store values in the wrong columns.
                supportSQLiteStatement.bindLong(1, mediaEntity.mId);
                String localDateTimeToString = UriTypeConverterUtil.localDateTimeToString(mediaEntity.mDate);
                // A null from the converter is bound as SQL NULL rather than being passed to
                // bindString.
                if (localDateTimeToString == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, localDateTimeToString);
                }
                String uriToString = UriTypeConverterUtil.uriToString(mediaEntity.mUri);
                if (uriToString == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, uriToString);
                }
                // The bucket id is a primitive long, so it is always bound directly with no null
                // branch.
                supportSQLiteStatement.bindLong(4, mediaEntity.getBucketId());
                if (mediaEntity.getBucketName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, mediaEntity.getBucketName());
                }
                String mimeTypeToString = UriTypeConverterUtil.mimeTypeToString(mediaEntity.getMimeType());
                if (mimeTypeToString == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, mimeTypeToString);
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE means that when a row conflicts with an existing key, the old row is
                // removed and this one is written, instead of the insert failing.
                return "INSERT OR REPLACE INTO `media_table` (`mId`,`mDate`,`mUri`,`mBucketId`,`mBucketName`,`mMimeType`) VALUES (?,?,?,?,?,?)";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row goes. Each LiveData from this DAO then runs
                // again and emits an empty result or a null Uri.
                return "DELETE FROM media_table";
            }
        };
        this.__preparedStmtOfDeleteMediaById = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Removes only the row whose mId equals the bound id. An id with no matching row
                // deletes nothing and raises no error.
                return "DELETE FROM media_table where mId = ?";
            }
        };
    }

    @Override
    public void insert(MediaEntity mediaEntity) {
        // This is Room's check that a blocking DAO call is not made from inside a suspending
        // transaction.
        this.__db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped, and the endTransaction call in
        // finally then rolls the write back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfMediaEntity.insert(mediaEntity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertList(List<MediaEntity> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The whole list goes into one transaction. A failure on any element therefore undoes
            // the earlier elements of the same call, and an empty list writes nothing.
            this.__insertionAdapterOfMediaEntity.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // Runs the base implementation inside a single transaction.
    @Override
    public void replaceAll(List<MediaEntity> list) {
        // Whatever writes super.replaceAll performs commit together. If it throws, the skipped
        // setTransactionSuccessful makes endTransaction undo all of them.
        this.__db.beginTransaction();
        try {
            super.replaceAll(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after endTransaction in
        // finally, so it goes back to the shared slot even when the delete throws.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(statement);
        }
    }

    @Override
    public void deleteMediaById(int id) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteMediaById.acquire();
        // The id is bound before the transaction opens; the int widens to long for bindLong.
        statement.bindLong(1, id);
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteMediaById.release(statement);
        }
    }

    @Override
    public LiveData<List<MediaEntity>> getStoredMediaObject() {
        // The argument count is 0 because the SQL has no placeholders. Ordering is by the stored
        // mDate text, so "newest first" holds only as far as the converter's strings sort in date
        // order.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from media_table ORDER BY mDate DESC", 0);
        // Listing media_table makes any write to that table invalidate this LiveData. The false
        // argument means the query is not wrapped in a transaction when it runs.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<MediaEntity>>() {
            @Override
            protected void finalize() {
                // The query is released in finalize rather than after call, because every later
                // run of call needs the same bound query. It returns to Room's pool only when the
                // Callable is garbage collected.
                statement.release();
            }

            @Override
            public List<MediaEntity> call() throws Exception {
                // With false, the cursor is read directly instead of first being copied into
                // memory.
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    // Column positions are resolved by name on each run. getColumnIndexOrThrow
                    // throws if any of the six columns is missing, which fails the whole read.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mId");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDate");
                    int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mUri");
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMimeType");
                    // Presizing to getCount avoids regrowth. Zero rows yields an empty list, never
                    // null.
                    ArrayList<MediaEntity> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // A NULL mBucketName comes back from getString as null and makes the
                        // MediaEntity constructor throw NullPointerException, which fails this run
                        // of the query.
                        result.add(new MediaEntity(cursor.getInt(idIndex), UriTypeConverterUtil.stringToLocalDateTime(cursor.getString(dateIndex)), UriTypeConverterUtil.stringToUri(cursor.getString(uriIndex)), cursor.getLong(bucketIdIndex), cursor.getString(bucketNameIndex), UriTypeConverterUtil.stringToMimeType(cursor.getString(mimeTypeIndex))));
                    }
                    return result;
                } finally {
                    // Closing in finally frees the cursor even when building an entity throws.
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<List<MediaEntity>> getStoredMediaObject(String[] bucketNames) {
        // The SQL is built at call time because the number of placeholders depends on the array.
        // For {"A","B"} it becomes "SELECT * from media_table where mBucketName IN (?,?) ORDER BY
        // mDate DESC", with argument count 2.
        StringBuilder stringBuilder = StringUtil.newStringBuilder();
        stringBuilder.append("SELECT ");
        stringBuilder.append("*");
        stringBuilder.append(" from media_table where mBucketName IN (");
        int length = bucketNames.length;
        StringUtil.appendPlaceholders(stringBuilder, length);
        stringBuilder.append(") ORDER BY mDate DESC");
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(stringBuilder.toString(), length);
        // Bind indexes start at 1 to match the first placeholder. A null element is bound as NULL,
        // which SQL IN never matches, so it selects no rows.
        int i = 1;
        for (String bucketName : bucketNames) {
            if (bucketName == null) {
                statement.bindNull(i);
            } else {
                statement.bindString(i, bucketName);
            }
            i++;
        }
        // The names were copied into the statement above, so changing the caller's array later
        // does not change what this LiveData queries.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<MediaEntity>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<MediaEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mId");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDate");
                    int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mUri");
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMimeType");
                    ArrayList<MediaEntity> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        result.add(new MediaEntity(cursor.getInt(idIndex), UriTypeConverterUtil.stringToLocalDateTime(cursor.getString(dateIndex)), UriTypeConverterUtil.stringToUri(cursor.getString(uriIndex)), cursor.getLong(bucketIdIndex), cursor.getString(bucketNameIndex), UriTypeConverterUtil.stringToMimeType(cursor.getString(mimeTypeIndex))));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<List<MediaEntity>> getMediaObjectInBucket(long bucketId) {
        // Selects the full rows of one bucket, newest first, using the same mapping as the
        // unfiltered query.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from media_table where mBucketId = ? ORDER BY mDate DESC", 1);
        statement.bindLong(1, bucketId);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<MediaEntity>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<MediaEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mId");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDate");
                    int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mUri");
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMimeType");
                    ArrayList<MediaEntity> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        result.add(new MediaEntity(cursor.getInt(idIndex), UriTypeConverterUtil.stringToLocalDateTime(cursor.getString(dateIndex)), UriTypeConverterUtil.stringToUri(cursor.getString(uriIndex)), cursor.getLong(bucketIdIndex), cursor.getString(bucketNameIndex), UriTypeConverterUtil.stringToMimeType(cursor.getString(mimeTypeIndex))));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<List<AlbumDirectoryObserver.BucketTuple>> getDistinctAlbumId() {
        // DISTINCT applies to the pair, so a bucket id stored with two different names yields two
        // tuples.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT DISTINCT mBucketId,mBucketName from media_table", 0);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<AlbumDirectoryObserver.BucketTuple>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<AlbumDirectoryObserver.BucketTuple> call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    ArrayList<AlbumDirectoryObserver.BucketTuple> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Only the two selected columns are read and no MediaEntity is built. A
                        // NULL bucket name therefore arrives as null here instead of throwing.
                        AlbumDirectoryObserver.BucketTuple bucketTuple = new AlbumDirectoryObserver.BucketTuple();
                        bucketTuple.mBucketId = cursor.getLong(bucketIdIndex);
                        bucketTuple.mBucketName = cursor.getString(bucketNameIndex);
                        result.add(bucketTuple);
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<Uri> getAlbumCover(long bucketId) {
        // DESC with LIMIT 1 selects the bucket's row with the greatest mDate text, and only that
        // row's mUri.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT mUri from media_table where mBucketId = ? ORDER BY mDate DESC LIMIT 1", 1);
        statement.bindLong(1, bucketId);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<Uri>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public Uri call() throws Exception {
                // Stays null when the bucket has no rows, so observers receive null rather than an
                // exception.
                Uri uri = null;
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        // Index 0 is mUri, the only selected column.
                        uri = UriTypeConverterUtil.stringToUri(cursor.getString(0));
                    }
                    return uri;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<Integer> getItemCount(long bucketId) {
        // COUNT always returns exactly one row, so a bucket with no matches yields 0, not null.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(mId) from media_table where mBucketId = ?", 1);
        statement.bindLong(1, bucketId);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<Integer>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    Integer num = null;
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        num = cursor.getInt(0);
                    }
                    return num;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<Uri> getLatestImage() {
        // Only rows whose stored mMimeType text is exactly 'image' match. That text comes from
        // UriTypeConverterUtil.mimeTypeToString, so the literal has to agree with it.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT mUri from media_table where mMimeType = 'image' ORDER BY mDate DESC LIMIT 1", 0);
        // Runs again on every media_table change, so the emitted Uri follows inserts and deletes
        // of image rows.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<Uri>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public Uri call() throws Exception {
                Uri uri = null;
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        uri = UriTypeConverterUtil.stringToUri(cursor.getString(0));
                    }
                    return uri;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<List<MediaEntity>> getAllImages() {
        // Uses the same 'image' text match as getLatestImage, but returns every matching row as an
        // entity, newest first.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from media_table where mMimeType = 'image' ORDER BY mDate DESC", 0);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<MediaEntity>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<MediaEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mId");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDate");
                    int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mUri");
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMimeType");
                    ArrayList<MediaEntity> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        result.add(new MediaEntity(cursor.getInt(idIndex), UriTypeConverterUtil.stringToLocalDateTime(cursor.getString(dateIndex)), UriTypeConverterUtil.stringToUri(cursor.getString(uriIndex)), cursor.getLong(bucketIdIndex), cursor.getString(bucketNameIndex), UriTypeConverterUtil.stringToMimeType(cursor.getString(mimeTypeIndex))));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<Uri> getLatestVideo() {
        // Matches only rows whose stored mMimeType text is exactly 'video'; no video row gives a
        // null Uri below.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT mUri from media_table where mMimeType = 'video' ORDER BY mDate DESC LIMIT 1", 0);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<Uri>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public Uri call() throws Exception {
                // Stays null when no row matches.
                Uri uri = null;
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        uri = UriTypeConverterUtil.stringToUri(cursor.getString(0));
                    }
                    return uri;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<List<MediaEntity>> getAllVideos() {
        // Selects every row stored as 'video', with the same mapping and ordering as the other
        // full-row queries.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from media_table where mMimeType = 'video' ORDER BY mDate DESC", 0);
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"media_table"}, false, new Callable<List<MediaEntity>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<MediaEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(MediaDao_Impl.this.__db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mId");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDate");
                    int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mUri");
                    int bucketIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketId");
                    int bucketNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mBucketName");
                    int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMimeType");
                    ArrayList<MediaEntity> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        result.add(new MediaEntity(cursor.getInt(idIndex), UriTypeConverterUtil.stringToLocalDateTime(cursor.getString(dateIndex)), UriTypeConverterUtil.stringToUri(cursor.getString(uriIndex)), cursor.getLong(bucketIdIndex), cursor.getString(bucketNameIndex), UriTypeConverterUtil.stringToMimeType(cursor.getString(mimeTypeIndex))));
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
