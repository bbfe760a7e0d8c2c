/*
 * Room entity for the cached_posts table: a flattened copy of a feed post, with the author's name
 * and avatar inline, kept so the feed can be shown before the network answers. The id is the
 * server's post id, so caching the same post again replaces its row; cachedAt is the time of
 * that write.
 */
package com.privelor.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_posts")
public class CachedPost {
    @PrimaryKey public long id;
    public String caption;
    public String mediaUrl;
    public String mediaType;
    public long authorId;
    public String authorUsername;
    public String authorAvatarUrl;
    public String createdAt;
    public int likesCount;
    public int commentsCount;
    public boolean isLiked;
    public boolean isBookmarked;
    public long cachedAt;
}
