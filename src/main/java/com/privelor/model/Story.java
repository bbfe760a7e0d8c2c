/*
 * Story with author, media URL, expiry string and seen flag.
 */
package com.privelor.model;

import com.google.gson.annotations.SerializedName;

public class Story {
    public long id;
    public long authorId;
    // Serialized as "author".
    @SerializedName(value = "author")
    public User user;
    public String mediaUrl;
    public String expiresAt;
    public boolean seen;
}
