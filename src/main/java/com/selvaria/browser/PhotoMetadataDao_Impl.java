/*
 * Implements PhotoMetadataDao over a Room database, binding SQL parameters field by field. Inserts
 * go through an insertion adapter inside a transaction, with the media type stored as its ordinal.
 * Lookups read at most one row and rebuild a PhotoMetadata, converting the ordinal back.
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
public final class PhotoMetadataDao_Impl implements PhotoMetadataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PhotoMetadata> __insertionAdapterOfPhotoMetadata;

  public PhotoMetadataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhotoMetadata = new EntityInsertionAdapter<PhotoMetadata>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert that conflicts on a key constraint overwrite the existing row
        // instead of failing.
        return "INSERT OR REPLACE INTO `PhotoMetadata` (`uriString`,`media_type`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoMetadata value) {
        if (value.uriString == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uriString);
        }
        final Integer _tmp;
        // The media type is written as its ordinal, e.g. IMAGE_3D as 2; a null type becomes SQL
        // NULL.
        _tmp = MediaTypeConverter.toInteger(value.mediaType);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final PhotoMetadata photo) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only when setTransactionSuccessful was reached,
    // so a failing insert is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhotoMetadata.insert(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PhotoMetadata findByName(final String uri) {
    // Only the row whose uriString is exactly the argument matches.
    final String _sql = "SELECT * FROM PhotoMetadata WHERE uriString = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uri);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Both column names must exist in the result, or the lookup throws.
      final int _cursorIndexOfUriString = CursorUtil.getColumnIndexOrThrow(_cursor, "uriString");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final PhotoMetadata _result;
      if (_cursor.moveToFirst()) {
        final String _tmpUriString;
        _tmpUriString = _cursor.getString(_cursorIndexOfUriString);
        final MediaTypeUtil.MediaType _tmpMediaType;
        final Integer _tmp;
        // A NULL media_type stays null rather than being read as ordinal 0.
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfMediaType);
        }
        _tmpMediaType = MediaTypeConverter.toMediaType(_tmp);
        // A row with a NULL uriString makes the PhotoMetadata constructor throw.
        _result = new PhotoMetadata(_tmpUriString,_tmpMediaType);
      } else {
        // No matching row returns null, which PhotoMetadataCache treats as a miss.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query is released even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }
}
