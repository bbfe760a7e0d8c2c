/*
 * Plain data holder for a chat with its participants, last message, unread count and mute, archive
 * and pin flags.
 */
package com.privelor.model;

import java.util.List;

public class Chat {
    public long id;
    public String type;
    public String name;
    public String groupKey;
    public List<Participant> participants;
    public Message lastMessage;
    public int unreadCount;
    public boolean isMuted;
    public boolean isArchived;
    public boolean isPinned;
    /** Display name; preferred over `name` when set. */
    public String displayName;

    /**
     * Join row linking a chat id to a user id, with the user embedded.
     */
    public static class Participant {
        public long id;
        public long chatId;
        public long userId;
        public User user;
    }
}
