/*
 * Carries two int codes, a category and a sub-category, with no constructor or setters; a new
 * instance reads 0 for both.
 */
package com.FenbeTia.FenbeTia_android.models;

public class CategoryData {

    private int category;
    private int sub_category;

    public int getCategory() {
        return category;
    }

    public int getSub_category() {
        return sub_category;
    }

}
