/*
 * Keeps a most-recent-first list of viewed reels as a JSON array string in its own
 * SharedPreferences file. record() and remove() each load the whole list through list(), change it
 * in memory and rewrite it through save(). Entries are unique by id, and the list is capped at
 * MAX.
 */
package com.privelor;

import android.content.Context;
import android.content.SharedPreferences;

import com.privelor.model.Reel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchHistory {

    private static final String PREF = "aura_watch";
    private static final String KEY = "reels";
    /**
     * Cap on stored entries; record() trims the oldest entries beyond it.
     */
    private static final int MAX = 80;

    public static final class Entry {
        public long id;
        public String caption;
        public String author;
        public String videoUrl;
        public long seenAt;
    }

    private WatchHistory() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void record(Context ctx, Reel r) {
        // Reels without a positive id are ignored, matching list(), which drops such entries.
        if (ctx == null || r == null || r.id <= 0) return;

        List<Entry> all = list(ctx);
        // The loop runs backwards so that removing by index never skips the next element, and it
        // removes every copy of the id.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == r.id) {
                all.remove(i);
            }
        }

        Entry e = new Entry();
        e.id = r.id;
        e.caption = r.caption;
        e.author = r.author != null ? r.author.username : null;
        e.videoUrl = r.videoUrl;
        e.seenAt = System.currentTimeMillis();

        // The newest entry goes to index 0. Example: with 80 stored entries, adding a new reel
        // gives 81, and the last, oldest one is removed.
        all.add(0, e);
        while (all.size() > MAX) {
            all.remove(all.size() - 1);
        }
        save(ctx, all);
    }

    public static List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array.
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.id = o.optLong("id");
                e.caption = o.optString("caption", null);
                e.author = o.optString("author", null);
                e.videoUrl = o.optString("videoUrl", null);
                e.seenAt = o.optLong("seenAt");
                // Entries with a missing or non-positive id are skipped.
                if (e.id > 0) out.add(e);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void remove(Context ctx, long id) {
        List<Entry> all = list(ctx);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) {
                all.remove(i);
            }
        }
        save(ctx, all);
    }

    public static void clear(Context ctx) {
        prefs(ctx).edit().putString(KEY, "[]").apply();
    }

    private static void save(Context ctx, List<Entry> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : all) {
                JSONObject o = new JSONObject();
                o.put("id", e.id);
                // Nulls are written as empty strings, so a null caption read back through list()
                // comes out as "" rather than null.
                o.put("caption", e.caption == null ? "" : e.caption);
                o.put("author", e.author == null ? "" : e.author);
                o.put("videoUrl", e.videoUrl == null ? "" : e.videoUrl);
                o.put("seenAt", e.seenAt);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }
}
