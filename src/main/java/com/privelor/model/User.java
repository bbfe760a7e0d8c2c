/*
 * User profile: identity, role and admin flag, public key, bio, avatar, follow and presence state,
 * and profile counters.
 */
package com.privelor.model;

import com.google.gson.annotations.SerializedName;

public class User {
    public long id;
    public String uuid;
    public String username;
    public String email;
    public String role;
    public String publicKey;
    public String bio;
    public String avatarUrl;
    public boolean isAdmin;
    public boolean isFollowing;
    /** Presence. Accepts both "online" and "isOnline". */
    @SerializedName(value = "online", alternate = {"isOnline"})
    public boolean online;
    /**
     * Kept as a raw string; nothing here parses it.
     */
    public String lastSeenAt;

    /** Counters (Profile stats). Default 0 if absent. */
    public int postsCount;
    public int followersCount;
    public int followingCount;
    public int likesCount;
}
