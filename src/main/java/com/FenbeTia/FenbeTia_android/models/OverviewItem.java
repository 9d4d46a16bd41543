/*
 * Holds a title, a placeholder, a list of string-to-string option maps and an optional flag. The
 * four-argument constructor sets all of them and they are only read afterwards; the empty
 * constructor leaves the references null and optional false.
 */
package com.FenbeTia.FenbeTia_android.models;

import java.util.ArrayList;
import java.util.HashMap;

public class OverviewItem {

    private String title;
    private String placeholder;
    private ArrayList<HashMap<String, String>> selection;
    private boolean optional;

    public OverviewItem() { }

    public OverviewItem(String title, String placeholder, ArrayList<HashMap<String, String>> selection, boolean optional) {
        this.title = title;
        this.placeholder = placeholder;
        this.selection = selection;
        this.optional = optional;
    }

    public String getTitle() {
        return title;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public ArrayList<HashMap<String, String>> getSelection() {
        return selection;
    }

    public boolean isOptional() {
        return optional;
    }
}
