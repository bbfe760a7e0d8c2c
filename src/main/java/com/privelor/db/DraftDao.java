/*
 * Room DAO for drafts: insert returns the new row id, all lists drafts newest first by createdAt,
 * byId finds one draft, delete removes one, and count totals them.
 */
package com.privelor.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DraftDao {
    @Insert long insert(Draft d);
    @Query("SELECT * FROM drafts ORDER BY createdAt DESC") List<Draft> all();
    @Query("SELECT * FROM drafts WHERE id = :id") Draft byId(long id);
    @Query("DELETE FROM drafts WHERE id = :id") void delete(long id);
    @Query("SELECT COUNT(*) FROM drafts") int count();
}
