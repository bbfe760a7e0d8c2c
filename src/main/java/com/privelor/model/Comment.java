/*
 * Plain data holder for one comment and its embedded author.
 */
package com.privelor.model;

public class Comment {
    public long id;
    public long authorId;
    public User author;
    public String text;
    public String createdAt;
}
