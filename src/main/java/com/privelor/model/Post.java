/*
 * Post with embedded author, media fields, like and comment counters and like and bookmark flags.
 */
package com.privelor.model;

public class Post {
    public long id;
    public long authorId;
    public User author;
    public String caption;
    public String mediaType;
    public String mediaUrl;
    public int likesCount;
    public int commentsCount;
    public boolean isLiked;
    public boolean isBookmarked;
    public String createdAt;
}
