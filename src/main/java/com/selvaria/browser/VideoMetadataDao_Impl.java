/*
 * Room DAO implementation that writes VideoMetadata rows with INSERT OR REPLACE and reads one row
 * back by filename. Both methods run against the same RoomDatabase. insert binds the entity's four
 * fields in column order inside a transaction. findByName binds the filename, reads the first
 * matching row and rebuilds the entity through its constructor. Media types pass through
 * MediaTypeConverter in both directions, and full_width is stored as 1 or 0.
 */
package com.selvaria.browser;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class VideoMetadataDao_Impl implements VideoMetadataDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert; its statement replaces any row with the same
   * filename key.
   */
  private final EntityInsertionAdapter<VideoMetadata> __insertionAdapterOfVideoMetadata;

  public VideoMetadataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoMetadata = new EntityInsertionAdapter<VideoMetadata>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `VideoMetadata` (`filename`,`duration`,`media_type`,`full_width`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoMetadata value) {
        if (value.filename == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filename);
        }
        // Parameter indices start at 1 and follow the column list of the statement.
        stmt.bindLong(2, value.duration);
        // A media type that converts to null is stored as SQL NULL.
        final Integer _tmp = MediaTypeConverter.toInteger(value.mediaType);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final int _tmp_1 = value.full_width ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
      }
    };
  }

  @Override
  public void insert(VideoMetadata videoMetadata) {
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached, so
    // an exception from the insert rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoMetadata.insert(videoMetadata);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VideoMetadata findByName(String filename) {
    final String _sql = "SELECT * FROM VideoMetadata WHERE filename = ? LIMIT 1";
    // The statement comes from a shared pool sized for one argument and is handed back by release
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filename binds SQL NULL, which equality never matches, so the method then returns
    // null.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if the result lacks any of the four columns.
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfFullWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "full_width");
      final VideoMetadata _result;
      // Only the first row is read, and no row gives null.
      if (_cursor.moveToFirst()) {
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final MediaTypeUtil.MediaType _tmpMediaType;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfMediaType);
        }
        _tmpMediaType = MediaTypeConverter.toMediaType(_tmp);
        final boolean _tmpFull_width;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfFullWidth);
        _tmpFull_width = _tmp_1 != 0;
        // The constructor's checks apply to stored data, so a row with a null filename or a
        // negative duration throws here.
        _result = new VideoMetadata(_tmpFilename,_tmpDuration,_tmpMediaType,_tmpFull_width);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
