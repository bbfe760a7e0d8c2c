/*
 * Room DAO for cached_posts: it reads every post newest first by createdAt, inserts a list
 * replacing rows whose keys already exist, and empties the table.
 */
package com.privelor.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PostDao {

    @Query("SELECT * FROM cached_posts ORDER BY createdAt DESC")
    List<CachedPost> getCachedPosts();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPosts(List<CachedPost> posts);

    @Query("DELETE FROM cached_posts")
    void clearAll();
}
