/*
 * Represents a notification with an author, a type, a timestamp and a seen flag. It can optionally
 * be tied to a listing and optionally carry text. Four constructors cover the combinations of
 * listing_id and content, and any field a constructor does not take stays null.
 */
package com.FenbeTia.FenbeTia_android.models;

public class Notification {

    private String author_id;
    private String listing_id;
    private String type;
    private String content;
    private long created_at;
    private boolean seen;


    public Notification(String author_id, String listing_id, String type, String content, long created_at, boolean seen) {
        this.author_id = author_id;
        this.listing_id = listing_id;
        this.type = type;
        this.content = content;
        this.created_at = created_at;
        this.seen = seen;
    }

    /**
     * Leaves content null.
     */
    public Notification(String author_id, String listing_id, String type, long created_at, boolean seen) {
        this.author_id = author_id;
        this.listing_id = listing_id;
        this.type = type;
        this.created_at = created_at;
        this.seen = seen;
    }

    /**
     * Told apart from the five-argument constructor above by argument order: here the long
     * timestamp comes third and content fourth, and there is no listing_id.
     */
    public Notification(String author_id, String type, long created_at, String content, boolean seen) {
        this.author_id = author_id;
        this.content = content;
        this.type = type;
        this.content = content;
        this.created_at = created_at;
        this.seen = seen;
    }

    /**
     * Sets neither listing_id nor content.
     */
    public Notification(String author_id, String type, long created_at, boolean seen) {
        this.author_id = author_id;
        this.type = type;
        this.created_at = created_at;
        this.seen = seen;
    }

    /**
     * Because seen is a primitive here, it reads false after this constructor, unlike the boxed
     * flag in Message.
     */
    public Notification () {}

    public String getAuthor_id() {
        return author_id;
    }

    public String getListing_id() {
        return listing_id;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getCreated_at() {
        return created_at;
    }

    public boolean isSeen() {
        return seen;
    }

}
