/*
 * Keeps a local SQLite copy of chat messages so chats can be shown, paged and searched from local
 * storage. toContentValues flattens a Message into one row of the messages table, and getMessages
 * and searchMessages rebuild Message objects from rows, including a minimal sender User. Writes
 * use insert-or-replace on the message id, so saving the same id twice leaves a single row holding
 * the later values. Every data method is synchronized on the helper, so calls through the shared
 * instance from get run one at a time.
 */
package com.privelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privelor.model.Message;
import com.privelor.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lightweight SQLite cache for chat messages.
 */
public final class ChatMessageCache extends SQLiteOpenHelper {

    /**
     * Shared instance, created on the first call to get and reused for every later call.
     */
    private static ChatMessageCache instance;

    /**
     * Synchronized on the class, so two threads calling at the same moment cannot each construct a
     * helper.
     */
    public static synchronized ChatMessageCache get(Context ctx) {
        // Built from the application context, so the static reference does not hold on to
        // whichever Activity or Service was passed in.
        if (instance == null) instance = new ChatMessageCache(ctx.getApplicationContext());
        return instance;
    }

    private static final String DB_NAME = "aura_messages_cache.db";
    // v2: added expiresAt for disappearing messages.
    private static final int DB_VERSION = 2;

    /**
     * SQLiteOpenHelper compares DB_VERSION with the stored version when the database is first
     * opened; a higher value runs onUpgrade, which empties the cache.
     */
    public ChatMessageCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns mirror the keys written by toContentValues. id is the message's own id and
        // serves as the primary key, which is what lets insert-or-replace overwrite an earlier
        // copy.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
                + "id INTEGER PRIMARY KEY,"
                + "chatId INTEGER NOT NULL,"
                + "senderId INTEGER NOT NULL,"
                + "ciphertext TEXT,"
                + "type TEXT,"
                + "replyToId INTEGER,"
                + "senderName TEXT,"
                + "senderAvatar TEXT,"
                + "createdAt TEXT,"
                + "clientId TEXT"
                + "clientId TEXT,"
                + "expiresAt TEXT)");
        // Covers the chatId filter together with the id ordering that getMessages uses for paging.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_id ON messages (chatId, id ASC)");
        // Index on chatId+ciphertext for fast search
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_search ON messages (chatId, ciphertext)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating the table discards every cached row on any version bump.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
        // Add expiresAt for older schemas; failure (column already present) is ignored.
        if (oldVersion < 2) {
            try { db.execSQL("ALTER TABLE messages ADD COLUMN expiresAt TEXT"); }
            catch (Exception ignored) {}
        }
    }

    /** Save a single message to the cache (replaces an existing row with the same id). */
    public synchronized void saveMessage(Message m) {
        // A row needs a positive id because id is the primary key. Null messages and messages
        // without a positive id are skipped silently.
        if (m == null || m.id <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = toContentValues(m);
        // CONFLICT_REPLACE deletes the old row and inserts a new one. Any column that
        // toContentValues leaves out (replyToId, the sender fields, or expiresAt when null) ends
        // up NULL rather than keeping the earlier value.
        db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Save multiple messages to the cache in one transaction. */
    public synchronized void saveMessages(List<Message> list) {
        if (list == null || list.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // One transaction gives one commit for the whole batch. If any insert throws,
        // endTransaction runs without setTransactionSuccessful, and every row of the batch is
        // rolled back.
        db.beginTransaction();
        try {
            for (Message m : list) {
                // Bad entries are skipped individually instead of stopping the batch.
                if (m == null || m.id <= 0) continue;
                ContentValues cv = toContentValues(m);
                db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Load the most recent cached messages for a chat, returned oldest first. */
    public synchronized List<Message> getMessages(long chatId, int limit, Long beforeId) {
        List<Message> list = new ArrayList<>();
        // A non-positive chatId returns an empty list without opening the database.
        if (chatId <= 0) return list;
        SQLiteDatabase db = getReadableDatabase();

        String selection;
        String[] selectionArgs;
        // A positive beforeId restricts the query to older messages. Example: with ids 1 to 10
        // cached, limit 3 and beforeId 8, the query selects ids below 8 newest first (7, 6, 5),
        // and the final reverse turns that into 5, 6, 7.
        if (beforeId != null && beforeId > 0) {
            selection = "chatId = ? AND id < ?";
            selectionArgs = new String[]{String.valueOf(chatId), String.valueOf(beforeId)};
        } else {
            selection = "chatId = ?";
            selectionArgs = new String[]{String.valueOf(chatId)};
        }

        // Sorting by id descending with a LIMIT picks the newest matching rows. A limit of zero or
        // less falls back to 50.
        try (Cursor cursor = db.query(
                "messages",
                null,
                selection,
                selectionArgs,
                null,
                null,
                "id DESC",
                String.valueOf(limit > 0 ? limit : 50)
        )) {
            while (cursor.moveToNext()) {
                Message m = new Message();
                m.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                m.chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
                m.senderId = cursor.getLong(cursor.getColumnIndexOrThrow("senderId"));
                m.ciphertext = cursor.getString(cursor.getColumnIndexOrThrow("ciphertext"));
                m.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                // getColumnIndex returns -1 instead of throwing. Together with the isNull check,
                // this leaves replyToId unset when the row has no reply target.
                int replyIdx = cursor.getColumnIndex("replyToId");
                if (replyIdx >= 0 && !cursor.isNull(replyIdx)) {
                    m.replyToId = cursor.getLong(replyIdx);
                }
                m.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("createdAt"));
                m.clientId = cursor.getString(cursor.getColumnIndexOrThrow("clientId"));
                int expIdx = cursor.getColumnIndex("expiresAt");
                if (expIdx >= 0 && !cursor.isNull(expIdx)) {
                    m.expiresAt = cursor.getString(expIdx);
                }

                String senderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName"));
                String senderAvatar = cursor.getString(cursor.getColumnIndexOrThrow("senderAvatar"));
                // A sender User is attached only when a name or an avatar was cached; its id is
                // copied from senderId.
                if (senderName != null || senderAvatar != null) {
                    User u = new User();
                    u.id = m.senderId;
                    u.username = senderName;
                    u.avatarUrl = senderAvatar;
                    m.sender = u;
                }

                list.add(m);
            }
        } catch (Exception ignored) {
            // On error, just return whatever we have so far.
        }

        // We queried descending; return ascending order for UI
        Collections.reverse(list);
        return list;
    }

    /** Search cached messages in a chat for a query string. */
    public synchronized List<Message> searchMessages(long chatId, String query) {
        List<Message> list = new ArrayList<>();
        // A null or blank query returns nothing. The query is trimmed before it is matched.
        if (chatId <= 0 || query == null || query.trim().isEmpty()) return list;
        SQLiteDatabase db = getReadableDatabase();
        String selection = "chatId = ? AND ciphertext LIKE ?";
        // Wrapping the query in % makes LIKE match it anywhere in ciphertext. Any % or _ inside
        // the query also acts as a LIKE wildcard.
        String[] selectionArgs = {String.valueOf(chatId), "%" + query.trim() + "%"};
        // Returns at most 100 matches, newest first. Unlike getMessages, the list is not reversed.
        try (Cursor cursor = db.query("messages", null, selection, selectionArgs,
                null, null, "id DESC", "100")) {
            while (cursor.moveToNext()) {
                Message m = new Message();
                m.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                m.chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
                m.senderId = cursor.getLong(cursor.getColumnIndexOrThrow("senderId"));
                m.ciphertext = cursor.getString(cursor.getColumnIndexOrThrow("ciphertext"));
                m.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                int replyIdx = cursor.getColumnIndex("replyToId");
                if (replyIdx >= 0 && !cursor.isNull(replyIdx)) m.replyToId = cursor.getLong(replyIdx);
                m.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("createdAt"));
                m.clientId = cursor.getString(cursor.getColumnIndexOrThrow("clientId"));
                int expIdx = cursor.getColumnIndex("expiresAt");
                if (expIdx >= 0 && !cursor.isNull(expIdx)) {
                    m.expiresAt = cursor.getString(expIdx);
                }
                String senderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName"));
                String senderAvatar = cursor.getString(cursor.getColumnIndexOrThrow("senderAvatar"));
                if (senderName != null || senderAvatar != null) {
                    User u = new User(); u.id = m.senderId; u.username = senderName; u.avatarUrl = senderAvatar;
                    m.sender = u;
                }
                list.add(m);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Disappearing messages — purge rows whose expiresAt is in the past.
     */
    public synchronized int purgeExpired() {
        try {
            // The cutoff is the current time, formatted in the device's default time zone. The
            // delete compares strings, so rows are ordered correctly only when expiresAt is stored
            // in this same yyyy-MM-dd'T'HH:mm:ss layout.
            String nowIso = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            // Returns the number of deleted rows; any exception yields 0.
            return getWritableDatabase().delete(
                    "messages", "expiresAt IS NOT NULL AND expiresAt <= ?",
                    new String[]{nowIso});
        } catch (Exception ignored) { return 0; }
    }

    public synchronized void deleteMessage(long messageId) {
        // Non-positive ids are ignored, which matches the rule used when saving.
        if (messageId <= 0) return;
        getWritableDatabase().delete("messages", "id = ?", new String[]{String.valueOf(messageId)});
    }

    public synchronized void clearChat(long chatId) {
        if (chatId <= 0) return;
        // Removes every cached message of the chat in a single delete.
        getWritableDatabase().delete("messages", "chatId = ?", new String[]{String.valueOf(chatId)});
    }

    private ContentValues toContentValues(Message m) {
        ContentValues cv = new ContentValues();
        cv.put("id", m.id);
        cv.put("chatId", m.chatId);
        cv.put("senderId", m.senderId);
        cv.put("ciphertext", m.ciphertext);
        // A null type is stored as "text".
        cv.put("type", m.type != null ? m.type : "text");
        if (m.replyToId != null) {
            cv.put("replyToId", m.replyToId);
        }
        // The sender's name and avatar are copied into the row, so reads can rebuild a sender
        // without another lookup.
        if (m.sender != null) {
            cv.put("senderName", m.sender.username);
            cv.put("senderAvatar", m.sender.avatarUrl);
        }
        cv.put("createdAt", m.createdAt);
        cv.put("clientId", m.clientId);
        if (m.expiresAt != null) cv.put("expiresAt", m.expiresAt);
        return cv;
    }
}
