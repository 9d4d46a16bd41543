/*
 * Stand-in for Firebase Storage's StorageMetadata (com.google.firebase.storage), which is not served
 * here: what an upload tells about the stored file.
 */
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {

    private final Uri downloadUrl;

    StorageMetadata(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Uri getDownloadUrl() {
        return downloadUrl;
    }
}
