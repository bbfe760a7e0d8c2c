/*
 * Notification record with its type, raw payload string and read flag.
 */
package com.privelor.model;

public class Notification {
    public long id;
    public long userId;
    public String uuid;
    public String type;
    public String payload;
    public boolean read;
    public String createdAt;
}
