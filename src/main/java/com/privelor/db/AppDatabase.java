/*
 * The app's Room database: the feed cache (cached_posts) and the media drafts (drafts). get hands
 * out one shared instance built on the application context. Its implementation is the checked-in
 * AppDatabase_Impl, which Room finds by name.
 */
package com.privelor.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {CachedPost.class, Draft.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DB_NAME = "aura_app.db";

    private static volatile AppDatabase instance;

    /**
     * Synchronized on the class, so two threads calling at the same moment cannot each build a
     * database. The application context keeps the static reference from holding an Activity.
     */
    public static AppDatabase get(Context ctx) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(ctx.getApplicationContext(), AppDatabase.class, DB_NAME).build();
                }
            }
        }
        return instance;
    }

    public abstract PostDao postDao();

    public abstract DraftDao draftDao();
}
