/*
 * Room entity for the drafts table. An id of 0 lets the database assign one on insert, and
 * createdAt orders the newest-first listing.
 */
package com.privelor.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "drafts")
public class Draft {
    @PrimaryKey(autoGenerate = true) public long id;
    public String mediaPath;
    public String kind;
    public String caption;
    public String effect;
    public float speed;
    public String audioTitle;
    public String audioUrl;
    public boolean isImage;
    public long createdAt;
}
