/*
 * Named group of a user's stories with a cover URL, whose stories arrive as join rows.
 */
package com.privelor.model;

import java.util.List;

public class Highlight {
    public long id;
    public long userId;
    public String name;
    public String coverUrl;
    /** List of {storyId, story} join rows. */
    public List<Item> stories;

    public static class Item {
        public long storyId;
        public Story story;
    }

    /** First non-null story of the highlight, or null. */
    public Story firstStory() {
        // A null list and a list holding only null rows or rows without a story both give null.
        if (stories == null) return null;
        for (Item it : stories) {
            if (it != null && it.story != null) return it.story;
        }
        return null;
    }
}
