/*
 * Models a sale listing. Its full constructor trims the title and description, derives a lowercase
 * copy of the title, and stamps the creation time and a zero view count. Every other field is
 * stored as passed and has a plain getter and setter, so values changed later through setters are
 * not checked against each other.
 */
package com.FenbeTia.FenbeTia_android.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Listing {

    private String title;
    private String description;
    private String price;
    private String author_id;
    private String category;
    /**
     * Starts as an empty map, so an instance built with the no-argument constructor has a non-null
     * map; the full constructor replaces it with whatever is passed, including null.
     */
    private HashMap<String, Integer> category_data = new HashMap<>();
    private String sub_category;
    private ArrayList<String> images;
    private ArrayList<HashMap<String, String>> overview_items;
    private int item_number;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime() in the full constructor.
     */
    private long created_at;
    private int views;
    private String canonical_title;

    public Listing() {
    }

    public Listing(String title, String description, String price, String author_id, String category, HashMap<String, Integer> category_data, String sub_category, ArrayList<String> images,
                   ArrayList<HashMap<String, String>> overview_items, int item_number) {

        // The title and description must not be null, because trim() is called on them; leading
        // and trailing whitespace is removed before they are stored.
        this.title = title.trim();
        this.description = description.trim();
        this.price = price;
        this.author_id = author_id;
        this.category = category;
        this.category_data = category_data;
        this.sub_category = sub_category;
        this.images = images;
        this.overview_items = overview_items;
        this.item_number = item_number;
        // Built from the already-trimmed title, so "  Red Bike " becomes the title "Red Bike" and
        // the canonical_title "red bike".
        this.canonical_title = this.title.toLowerCase();

        // Taken from the device clock when the object is built, not passed in; setCreated_at can
        // overwrite it later.
        this.created_at = new Date().getTime();
        this.views = 0;
    }

    public String getAuthor_id() {
        return author_id;
    }

    public void setAuthor_id(String author_id) {
        this.author_id = author_id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the value as given, without trimming, and leaves canonical_title unchanged; call
     * setCanonical_title as well to keep the two matched.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getCanonical_title() {
        return canonical_title;
    }

    public void setCanonical_title(String canonical_title) {
        this.canonical_title = canonical_title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns the same author_id field as getAuthor_id.
     */
    public String getInstanceor_id() {
        return author_id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategory_data(HashMap<String, Integer> category_data) {
        this.category_data = category_data;
    }

    public HashMap<String, Integer> getCategory_data() {
        return category_data;
    }

    public String getSub_category() {
        return sub_category;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public ArrayList<HashMap<String, String>> getOverview_items() {
        return overview_items;
    }

    public void setOverview_items(ArrayList<HashMap<String, String>> overview_items) {
        this.overview_items = overview_items;
    }

    public int getItem_number() {
        return item_number;
    }

    public void setItem_number(int item_number) {
        this.item_number = item_number;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }
}
