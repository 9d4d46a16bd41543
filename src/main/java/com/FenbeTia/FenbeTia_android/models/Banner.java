/*
 * Holds a banner as an image address and a target address; only the two-argument constructor sets
 * them, and the empty one leaves both null.
 */
package com.FenbeTia.FenbeTia_android.models;

public class Banner {

    private String image_url;
    private String url;

    public Banner() {
    }

    public Banner(String image_url, String url) {
        this.image_url = image_url;
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getUrl() {
        return url;
    }
}
