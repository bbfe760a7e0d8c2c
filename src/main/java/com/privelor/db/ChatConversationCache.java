/*
 * Keeps a local SQLite copy of the chat list, so the list can be shown before the server answers.
 * saveChats replaces the cached list with the one received, archived chats included, keeping the
 * server's order; getAllChats reads it back in that order. Each row holds the chat as JSON, with
 * its archive flag in a column of its own for the filter.
 */
package com.privelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.privelor.model.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight SQLite cache for the conversation list.
 */
public final class ChatConversationCache extends SQLiteOpenHelper {

    private static ChatConversationCache instance;

    public static synchronized ChatConversationCache get(Context ctx) {
        if (instance == null) instance = new ChatConversationCache(ctx.getApplicationContext());
        return instance;
    }

    private static final String DB_NAME = "aura_chats_cache.db";
    private static final int DB_VERSION = 1;

    private final Gson gson = new Gson();

    public ChatConversationCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS chats ("
                + "id INTEGER PRIMARY KEY,"
                + "position INTEGER NOT NULL,"
                + "isArchived INTEGER NOT NULL,"
                + "json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS chats");
        onCreate(db);
    }

    /** Cached chats in the server's order; archived ones only when includeArchived. Never null. */
    public synchronized List<Chat> getAllChats(boolean includeArchived) {
        List<Chat> list = new ArrayList<>();
        String selection = includeArchived ? null : "isArchived = ?";
        String[] args = includeArchived ? null : new String[]{"0"};
        try (Cursor c = getReadableDatabase().query("chats", new String[]{"json"},
                selection, args, null, null, "position ASC")) {
            while (c.moveToNext()) {
                Chat chat = gson.fromJson(c.getString(0), Chat.class);
                if (chat != null) list.add(chat);
            }
        } catch (Exception ignored) {
            // On error, just return whatever we have so far.
        }
        return list;
    }

    /** Replaces the whole cached list with the given chats, in one transaction. */
    public synchronized void saveChats(List<Chat> chats) {
        if (chats == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("chats", null, null);
            int position = 0;
            for (Chat chat : chats) {
                if (chat == null) continue;
                ContentValues cv = new ContentValues();
                cv.put("id", chat.id);
                cv.put("position", position++);
                cv.put("isArchived", chat.isArchived ? 1 : 0);
                cv.put("json", gson.toJson(chat));
                db.insertWithOnConflict("chats", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
