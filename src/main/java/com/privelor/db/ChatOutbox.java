/*
 * Holds outgoing chat messages in a local SQLite table, keyed by clientId, until they are removed.
 * put stores or overwrites a queued message, all reads every queued row back as Row objects, and
 * remove drops one row by its clientId.
 */
package com.privelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent outbox for queued chat messages, kept in a local SQLite table.
 */
public final class ChatOutbox extends SQLiteOpenHelper {

    public ChatOutbox(Context ctx) {
        // The schema version is 1. Because onUpgrade is empty, raising the version would leave the
        // existing table as it is.
        super(ctx.getApplicationContext(), "aura_outbox.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE outbox (clientId TEXT PRIMARY KEY, chatId INTEGER, ciphertext TEXT, type TEXT, replyToId INTEGER)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { /* no-op */ }

    public void put(long chatId, String clientId, String ciphertext, String type, Long replyToId) {
        ContentValues v = new ContentValues();
        v.put("clientId", clientId);
        v.put("chatId", chatId);
        v.put("ciphertext", ciphertext);
        v.put("type", type);
        if (replyToId != null) v.put("replyToId", replyToId);
        // Queuing the same clientId again replaces the earlier row, so the table never holds two
        // copies of it.
        getWritableDatabase().insertWithOnConflict("outbox", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String clientId) {
        getWritableDatabase().delete("outbox", "clientId=?", new String[]{clientId});
    }

    public static final class Row {
        public String clientId; public long chatId; public String ciphertext; public String type; public Long replyToId;
    }

    public List<Row> all() {
        List<Row> out = new ArrayList<>();
        // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
        try (Cursor c = getReadableDatabase().query("outbox", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.clientId = c.getString(c.getColumnIndexOrThrow("clientId"));
                r.chatId = c.getLong(c.getColumnIndexOrThrow("chatId"));
                r.ciphertext = c.getString(c.getColumnIndexOrThrow("ciphertext"));
                r.type = c.getString(c.getColumnIndexOrThrow("type"));
                int i = c.getColumnIndex("replyToId");
                // replyToId stays null when the stored column is NULL.
                if (i >= 0 && !c.isNull(i)) r.replyToId = c.getLong(i);
                out.add(r);
            }
        }
        return out;
    }
}
