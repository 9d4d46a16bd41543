/*
 * Represents a chat message tied to a listing and its owner, with an author, a caller-supplied
 * timestamp and a seen flag. Each message carries either text content or a Location. The two
 * constructors differ only in their second argument, and each leaves the other payload null.
 */
package com.FenbeTia.FenbeTia_android.models;

public class Message {

    String author_id;
    String content;
    /**
     * A boxed Boolean, so it is null after the no-argument constructor and false after either of
     * the other constructors.
     */
    Boolean seen;
    String listing_id;
    String listing_user;
    long created_at;
    Location location;

    public Message() { }

    /**
     * Creates a message object
     */

    public Message(String author_id, String content, String listing_id, String listing_user, long created_at) {
        this.author_id = author_id;
        this.content = content;
        this.seen = false;
        this.listing_id = listing_id;
        this.listing_user = listing_user;
        this.created_at = created_at;
    }

    /**
     * The Location variant leaves content null, so readers must check which of content and
     * location is set.
     */
    public Message(String author_id, Location location, String listing_id, String listing_user, long created_at) {

        this.author_id = author_id;
        this.location = location;
        this.seen = false;
        this.listing_id = listing_id;
        this.listing_user = listing_user;
        this.created_at = created_at;
    }

    public String getAuthor_id() {
        return author_id;
    }
    public String getContent() {
        return content;
    }
    public long getCreated_at() {
        return created_at;
    }
    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
    public Location getLocation() {
        return location;
    }

    public String getListing_user() {
        return listing_user;
    }

    public String getListing_id() {
        return listing_id;
    }

    public Boolean getSeen() { return seen; }
}
