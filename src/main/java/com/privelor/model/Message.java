/*
 * Chat message whose body travels as ciphertext, with reactions, reply link and edit, delete and
 * expiry strings.
 */
package com.privelor.model;

import java.util.Map;

public class Message {
    public long id;
    public String uuid;
    public long chatId;
    public long senderId;
    public User sender;
    public String ciphertext;
    public String type;
    public Map<String, Double> reactions;
    /**
     * Boxed so a message without a reply target stays null instead of 0.
     */
    public Long replyToId;
    public String createdAt;
    public String editedAt;
    public String deletedAt;
    public String expiresAt;
    transient public boolean pending; // local-only, not serialized

    public String clientId;
}
