/*
 * Implements DraftDao with Room's runtime helpers. Writes go through an insertion adapter or a
 * shared prepared DELETE statement, each inside a transaction. Reads run pooled RoomSQLiteQuery
 * statements whose cursors are mapped field by field onto Draft. Every acquired statement and
 * cursor is released in a finally block, so pooled objects are returned even when a query throws.
 * Column names and binding positions must stay in step with Draft's fields and the drafts table.
 */
package com.privelor.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DraftDao_Impl implements DraftDao {
  private final RoomDatabase __db;

  // Builds the INSERT statement and binds a Draft to it; the same adapter is reused for every
  // insert.
  private final EntityInsertionAdapter<Draft> __insertionAdapterOfDraft;

  // A DELETE statement shared between calls: acquire hands out the compiled statement and release
  // returns it for reuse.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DraftDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDraft = new EntityInsertionAdapter<Draft>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. A nonzero id
        // is inserted as given, and OR ABORT makes a duplicate id fail instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `drafts` (`id`,`mediaPath`,`kind`,`caption`,`effect`,`speed`,`audioTitle`,`audioUrl`,`isImage`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Draft entity) {
        // Binding positions 1 to 10 follow the column list in createQuery, so reordering one
        // requires reordering the other.
        statement.bindLong(1, entity.id);
        if (entity.mediaPath == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.mediaPath);
        }
        if (entity.kind == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.kind);
        }
        if (entity.caption == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.caption);
        }
        if (entity.effect == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.effect);
        }
        // speed is a float field that is bound as a double and read back with getFloat.
        statement.bindDouble(6, entity.speed);
        if (entity.audioTitle == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.audioTitle);
        }
        if (entity.audioUrl == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.audioUrl);
        }
        // SQLite has no boolean type, so isImage is stored as 1 or 0.
        final int _tmp = entity.isImage ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.createdAt);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM drafts WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Draft d) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the new row, which is the generated id when d.id was 0. The
      // transaction commits only if this call does not throw.
      final long _result = __insertionAdapterOfDraft.insertAndReturnId(d);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is borrowed from the shared holder and released in the outer finally, even if
    // binding or execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Deleting an id that does not exist changes no rows and raises no error; the affected-row
        // count is discarded.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<Draft> all() {
    final String _sql = "SELECT * FROM drafts ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, before the loop. A missing column throws instead of
      // reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
      final int _cursorIndexOfEffect = CursorUtil.getColumnIndexOrThrow(_cursor, "effect");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audioTitle");
      final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
      final int _cursorIndexOfIsImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isImage");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      // The list is sized to the cursor's row count up front.
      final List<Draft> _result = new ArrayList<Draft>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Draft _item;
        _item = new Draft();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Nullable text columns are checked with isNull, so a stored NULL stays null in the
        // entity.
        if (_cursor.isNull(_cursorIndexOfMediaPath)) {
          _item.mediaPath = null;
        } else {
          _item.mediaPath = _cursor.getString(_cursorIndexOfMediaPath);
        }
        if (_cursor.isNull(_cursorIndexOfKind)) {
          _item.kind = null;
        } else {
          _item.kind = _cursor.getString(_cursorIndexOfKind);
        }
        if (_cursor.isNull(_cursorIndexOfCaption)) {
          _item.caption = null;
        } else {
          _item.caption = _cursor.getString(_cursorIndexOfCaption);
        }
        if (_cursor.isNull(_cursorIndexOfEffect)) {
          _item.effect = null;
        } else {
          _item.effect = _cursor.getString(_cursorIndexOfEffect);
        }
        _item.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        if (_cursor.isNull(_cursorIndexOfAudioTitle)) {
          _item.audioTitle = null;
        } else {
          _item.audioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
        }
        if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
          _item.audioUrl = null;
        } else {
          _item.audioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsImage);
        // Any nonzero stored value reads back as true.
        _item.isImage = _tmp != 0;
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // release returns the RoomSQLiteQuery to Room's pool for reuse by later queries.
      _statement.release();
    }
  }

  @Override
  public Draft byId(final long id) {
    final String _sql = "SELECT * FROM drafts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder takes the requested id.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaPath = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaPath");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
      final int _cursorIndexOfEffect = CursorUtil.getColumnIndexOrThrow(_cursor, "effect");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audioTitle");
      final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
      final int _cursorIndexOfIsImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isImage");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final Draft _result;
      // Only the first row is read, and because id is the primary key there is at most one. When
      // there is no row, the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        _result = new Draft();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMediaPath)) {
          _result.mediaPath = null;
        } else {
          _result.mediaPath = _cursor.getString(_cursorIndexOfMediaPath);
        }
        if (_cursor.isNull(_cursorIndexOfKind)) {
          _result.kind = null;
        } else {
          _result.kind = _cursor.getString(_cursorIndexOfKind);
        }
        if (_cursor.isNull(_cursorIndexOfCaption)) {
          _result.caption = null;
        } else {
          _result.caption = _cursor.getString(_cursorIndexOfCaption);
        }
        if (_cursor.isNull(_cursorIndexOfEffect)) {
          _result.effect = null;
        } else {
          _result.effect = _cursor.getString(_cursorIndexOfEffect);
        }
        _result.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        if (_cursor.isNull(_cursorIndexOfAudioTitle)) {
          _result.audioTitle = null;
        } else {
          _result.audioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
        }
        if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
          _result.audioUrl = null;
        } else {
          _result.audioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsImage);
        _result.isImage = _tmp != 0;
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM drafts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, so the 0 fallback is reached only if the cursor comes
      // back empty.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every Draft field maps directly to a SQLite type.
    return Collections.emptyList();
  }
}
