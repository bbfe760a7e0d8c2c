/*
 * Collects the API response bodies as static nested classes, one per JSON shape. Most wrap one
 * object or list under a single field, so callers read e.g. Posts.posts or ChatWrap.chat and must
 * check it for null; primitive counts and flags come out as 0 or false when absent.
 */
package com.privelor.model;

import java.util.List;

/** Typed response envelopes used by the client. */
public final class Responses {

    /**
     * Only the nested classes are used; the container is never instantiated.
     */
    private Responses() {}

    // === Auth ===
    public static class Ok {
        public boolean ok;
    }

    public static class ResetCode {
        public String code;
        public boolean ok;
    }

    // === Content ===
    public static class PostWrap   { public Post post; }
    public static class Posts      { public List<Post> posts; }
    public static class ReelWrap   { public Reel reel; }
    public static class Reels      { public List<Reel> reels; }
    public static class Bookmarked { public boolean bookmarked; }
    public static class Comments     { public List<Comment> comments; }
    public static class CommentWrap  { public Comment comment; }

    // === Chats / Messaging ===
    public static class Unread        { public int count; }
    public static class Chats         { public List<Chat> chats; }
    public static class ChatWrap      { public Chat chat; }
    /**
     * Besides the chat, gives the peer's last read and last delivered ids and a group key string.
     */
    public static class ChatDetail    {
        public Chat chat;
        public long peerLastReadId;
        public long peerLastDeliveredId;
        public String groupKey;
    }
    /**
     * A message list with a hasMore flag and the same peer read and delivered ids as ChatDetail.
     */
    public static class Messages  {
        public List<Message> messages;
        public boolean hasMore;
        public long peerLastReadId;
        public long peerLastDeliveredId;
    }
    public static class MessageWrap   { public Message message; }

    // === Calls ===
    public static class Calls         { public List<Call> calls; }
    /**
     * Wraps CallData, which holds only id and status, not the full Call model.
     */
    public static class CallWrap      { public CallData call; }
    public static class CallData {
        public long id;
        public String status;
    }

    // === Users / follow ===
    public static class Users     { public List<User> users; }
    public static class UserWrap  { public User user; }

    // === Stories / Notifications ===
    public static class Stories       { public List<Story> stories; }
    public static class StoryWrap     { public Story story; }
    public static class Notifications { public List<Notification> notifications; }

    // === Media ===
    public static class MediaUpload {
        public String url;
        public String type;
    }

    // === Explore ===
    public static class Hashtag        { public String tag; public int count; }
    /**
     * Holds plain tag strings and, separately, trending tags with their counts.
     */
    public static class Hashtags       { public List<String> hashtags; public List<Hashtag> trending; }

    // === Highlights ===
    public static class HighlightWrap { public Highlight highlight; }
    public static class Highlights { public List<Highlight> highlights; }

    // === Meetings ===
    public static class Meetings       { public List<Meeting> meetings; }
    public static class MeetingWrap    { public MeetingDetail meeting; }
    public static class GroupCallStatus {
        public boolean active;
        public Meeting meeting;
    }

    // === Admin ===
    public static class AdminOverview {
        public int users, posts, reels, stories, messages, chats, calls, reports;
        public AdminSockets sockets;
    }
    public static class AdminSockets { public int online; }
    /**
     * Host name, platform string and interface name and address pairs, with the same socket
     * counter.
     */
    public static class AdminNetwork {
        public java.util.List<AdminIface> ifaces;
        public String host;
        public String platform;
        public AdminSockets sockets;
    }
    public static class AdminIface {
        public String name;
        public String address;
    }

    // === Meetings (upgrade) ===
    public static class UpgradeMeeting {
        public String roomName;
        public long roomId;
    }
}
