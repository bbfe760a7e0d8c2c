/*
 * Stores and reads cached feed posts in the cached_posts SQLite table through Room. insertPosts
 * writes a whole list in one transaction with INSERT OR REPLACE, so a row whose id already exists
 * is overwritten rather than rejected. clearAll empties the table with a reused DELETE statement.
 * getCachedPosts reads back every row, newest createdAt first. The insert bindings and the read
 * mapping share the same columns and the same boolean-as-0/1 convention, so a column added in one
 * place must be added in the other.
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
public final class PostDao_Impl implements PostDao {
  // Database handle shared by the insert adapter and the delete statement; every public method
  // checks its transaction state against it before touching SQLite.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CachedPost> __insertionAdapterOfCachedPost;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public PostDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the positional bind order below must match exactly,
    // because placeholders are filled by index 1 to 13.
    this.__insertionAdapterOfCachedPost = new EntityInsertionAdapter<CachedPost>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a duplicate id replaces the old row instead of failing on the primary
        // key, so re-caching a post refreshes it.
        return "INSERT OR REPLACE INTO `cached_posts` (`id`,`caption`,`mediaUrl`,`mediaType`,`authorId`,`authorUsername`,`authorAvatarUrl`,`createdAt`,`likesCount`,`commentsCount`,`isLiked`,`isBookmarked`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedPost entity) {
        statement.bindLong(1, entity.id);
        // Each nullable text column gets this null check, so a missing value is stored as SQL NULL
        // instead of being handed to bindString.
        if (entity.caption == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.caption);
        }
        if (entity.mediaUrl == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.mediaUrl);
        }
        if (entity.mediaType == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.mediaType);
        }
        statement.bindLong(5, entity.authorId);
        if (entity.authorUsername == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.authorUsername);
        }
        if (entity.authorAvatarUrl == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.authorAvatarUrl);
        }
        if (entity.createdAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.createdAt);
        }
        statement.bindLong(9, entity.likesCount);
        statement.bindLong(10, entity.commentsCount);
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false;
        // getCachedPosts reverses this with a non-zero test.
        final int _tmp;
        _tmp = entity.isLiked ? 1 : 0;
        statement.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isBookmarked ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        statement.bindLong(13, entity.cachedAt);
      }
    };
    // A single DELETE statement shared across clearAll calls; acquire and release hand out the
    // same compiled statement each time.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cached_posts";
        return _query;
      }
    };
  }

  @Override
  public void insertPosts(final List<CachedPost> posts) {
    // Room's guard that this blocking call is not used inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list. Either every post is written, or, if any insert
    // throws, setTransactionSuccessful is skipped and endTransaction rolls them all back. An empty
    // list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachedPost.insert(posts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction and released in the outer finally, so it
    // is returned even when the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<CachedPost> getCachedPosts() {
    // Every stored post, newest createdAt first, as PostDao declares. There are no bound
    // arguments, hence the 0 passed to acquire.
    final String _sql = "SELECT * FROM cached_posts ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are both released in the finally block, even if mapping a
    // row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop, so the column order of SELECT *
      // does not matter; a missing column throws at once.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCaption = CursorUtil.getColumnIndexOrThrow(_cursor, "caption");
      final int _cursorIndexOfMediaUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUrl");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfAuthorUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "authorUsername");
      final int _cursorIndexOfAuthorAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "authorAvatarUrl");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likesCount");
      final int _cursorIndexOfCommentsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "commentsCount");
      final int _cursorIndexOfIsLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiked");
      final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
      final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAt");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<CachedPost> _result = new ArrayList<CachedPost>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CachedPost _item;
        _item = new CachedPost();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // SQL NULL maps back to Java null, mirroring the null bindings used on insert.
        if (_cursor.isNull(_cursorIndexOfCaption)) {
          _item.caption = null;
        } else {
          _item.caption = _cursor.getString(_cursorIndexOfCaption);
        }
        if (_cursor.isNull(_cursorIndexOfMediaUrl)) {
          _item.mediaUrl = null;
        } else {
          _item.mediaUrl = _cursor.getString(_cursorIndexOfMediaUrl);
        }
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _item.mediaType = null;
        } else {
          _item.mediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        if (_cursor.isNull(_cursorIndexOfAuthorUsername)) {
          _item.authorUsername = null;
        } else {
          _item.authorUsername = _cursor.getString(_cursorIndexOfAuthorUsername);
        }
        if (_cursor.isNull(_cursorIndexOfAuthorAvatarUrl)) {
          _item.authorAvatarUrl = null;
        } else {
          _item.authorAvatarUrl = _cursor.getString(_cursorIndexOfAuthorAvatarUrl);
        }
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _item.createdAt = null;
        } else {
          _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        _item.likesCount = _cursor.getInt(_cursorIndexOfLikesCount);
        _item.commentsCount = _cursor.getInt(_cursorIndexOfCommentsCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLiked);
        // Any non-zero integer reads as true, so 1 gives true and 0 gives false.
        _item.isLiked = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsBookmarked);
        _item.isBookmarked = _tmp_1 != 0;
        _item.cachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column is a primitive, a boolean or a String.
    return Collections.emptyList();
  }
}
