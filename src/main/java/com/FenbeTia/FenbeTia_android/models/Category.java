/*
 * Describes a category by title, image address and a list of sub-categories, each a
 * string-to-string map; the three-argument constructor sets all three, and nothing changes them
 * afterwards.
 */
package com.FenbeTia.FenbeTia_android.models;

import java.util.ArrayList;
import java.util.HashMap;

public class Category {

    private String title;
    private String image_url;
    private ArrayList<HashMap<String, String>> sub_categories;

    public Category() { }

    public Category(String title, String image_url, ArrayList<HashMap<String, String>> sub_categories) {
        this.title = title;
        this.image_url = image_url;
        this.sub_categories = sub_categories;
    }

    public String getTitle() {
        return title;
    }

    public String getImage_url() {
        return image_url;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this category.
     */
    public ArrayList<HashMap<String, String>> getSub_categories() {
        return sub_categories;
    }
}
