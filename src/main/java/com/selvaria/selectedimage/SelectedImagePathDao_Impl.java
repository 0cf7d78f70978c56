/*
 * Implements the selected-image DAO against Room. Three statement adapters, built once in the
 * constructor, bind a SelectedImageObject's index and its Uri, converted to text, into insert,
 * delete and update SQL. Each write method runs its adapter inside a transaction that commits only
 * if the adapter call returns. The two reads map each row back by building the object from the
 * parsed Uri and then setting its index. findAll reruns that mapping whenever the table changes,
 * while findAllDream runs it once on the calling thread.
 */
package com.selvaria.selectedimage;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvaria.browser.UriTypeConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SelectedImagePathDao_Impl implements SelectedImagePathDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SelectedImageObject> __insertionAdapterOfSelectedImageObject;

  private final EntityDeletionOrUpdateAdapter<SelectedImageObject> __deletionAdapterOfSelectedImageObject;

  private final EntityDeletionOrUpdateAdapter<SelectedImageObject> __updateAdapterOfSelectedImageObject;

  public SelectedImagePathDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSelectedImageObject = new EntityInsertionAdapter<SelectedImageObject>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `selected_image_table` (`mIndex`,`mUri`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SelectedImageObject value) {
        // Positions follow the column list above: 1 is mIndex, 2 is mUri.
        statement.bindLong(1, value.getIndex());
        final String _tmp = UriTypeConverterUtil.uriToString(value.mUri);
        // A Uri that converts to null is stored as SQL NULL instead of failing the bind.
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
      }
    };
    this.__deletionAdapterOfSelectedImageObject = new EntityDeletionOrUpdateAdapter<SelectedImageObject>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by mUri, so every row with that Uri text is removed whatever its
        // index. A null Uri binds NULL, and since NULL = NULL is never true in SQL, such an object
        // deletes nothing.
        return "DELETE FROM `selected_image_table` WHERE `mUri` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SelectedImageObject value) {
        final String _tmp = UriTypeConverterUtil.uriToString(value.mUri);
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
      }
    };
    this.__updateAdapterOfSelectedImageObject = new EntityDeletionOrUpdateAdapter<SelectedImageObject>(__db) {
      @Override
      public String createQuery() {
        // mUri is both set and matched with the same value, so in effect only mIndex changes. An
        // object whose Uri is not stored matches no row and nothing is updated.
        return "UPDATE OR ABORT `selected_image_table` SET `mIndex` = ?,`mUri` = ? WHERE `mUri` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SelectedImageObject value) {
        statement.bindLong(1, value.getIndex());
        final String _tmp = UriTypeConverterUtil.uriToString(value.mUri);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        final String _tmp_1 = UriTypeConverterUtil.uriToString(value.mUri);
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
      }
    };
  }

  @Override
  public void saveAll(final List<SelectedImageObject> paths) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSelectedImageObject.insert(paths);
      // Marking success before endTransaction is what commits. If insert throws, this line is
      // skipped and the finally block rolls back, so saveAll stores all items or none.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(final SelectedImageObject path) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSelectedImageObject.insert(path);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<SelectedImageObject> paths) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete statement once per element, all within this one
      // transaction.
      __deletionAdapterOfSelectedImageObject.handleMultiple(paths);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SelectedImageObject path) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSelectedImageObject.handle(path);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<SelectedImageObject>> findAll() {
    final String _sql = "SELECT * FROM selected_image_table ORDER BY mIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells the invalidation tracker what to watch. Any write to
    // selected_image_table reruns the callable while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[] {"selected_image_table"}, false, new Callable<List<SelectedImageObject>>() {
      @Override
      public List<SelectedImageObject> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "mIndex");
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
          // getCount sizes the list up front; an empty table yields an empty list, not null.
          final List<SelectedImageObject> _result = new ArrayList<SelectedImageObject>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SelectedImageObject _item;
            final Uri _tmpUri;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUri);
            _tmpUri = UriTypeConverterUtil.stringToUri(_tmp);
            // Objects start from the Uri alone and get their stored index afterward, so whatever
            // index the constructor sets is overwritten.
            _item = new SelectedImageObject(_tmpUri);
            final long _tmpIndex;
            _tmpIndex = _cursor.getLong(_cursorIndexOfIndex);
            _item.setIndex(_tmpIndex);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object must outlive every rerun of the callable, so it is returned to Room only
      // when the callable itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<SelectedImageObject> findAllDream() {
    final String _sql = "SELECT * FROM selected_image_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "mIndex");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
      final List<SelectedImageObject> _result = new ArrayList<SelectedImageObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SelectedImageObject _item;
        final Uri _tmpUri;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUri);
        _tmpUri = UriTypeConverterUtil.stringToUri(_tmp);
        _item = new SelectedImageObject(_tmpUri);
        final long _tmpIndex;
        _tmpIndex = _cursor.getLong(_cursorIndexOfIndex);
        _item.setIndex(_tmpIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the query runs once, so the statement is released right after the cursor closes.
      _statement.release();
    }
  }
}
