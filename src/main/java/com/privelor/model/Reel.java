package com.privelor.model;

/**
 * Short video post with author, audio, effect, optional product fields and like, bookmark and
 * follow flags.
 */
public class Reel {
    public long id;
    public long authorId;
    public User author;
    public String videoUrl;
    public String thumbnailUrl;
    public String caption;
    public String audioTitle;
    public String audioUrl;
    public String effect;
    /**
     * speed and duetOfId are boxed, so absent values stay null, while the int counters fall back
     * to 0.
     */
    public Float speed;
    public Long duetOfId;
    public String productName;
    public String productPrice;
    public String productCurrency;
    public String productUrl;
    public int likesCount;
    public int commentsCount;
    public boolean isLiked;
    public boolean isBookmarked;
    public boolean isFollowingAuthor;
    public String createdAt;
}
