/*
 * Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage), which is not served
 * here. putBytes writes the bytes to the reference's file (see FirebaseStorage) at once; the download
 * URL is that file's URI, with the upload time as query so that each upload has its own URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path + "/" + pathString);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        File file = storage.getFile(path);
        file.getParentFile().mkdirs();
        // Writes on the calling thread, so the task is already complete when returned; the library
        // uploads in the background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            task.setException(e);
            return task;
        }
        Uri downloadUrl = Uri.fromFile(file).buildUpon()
                .appendQueryParameter("uploaded", String.valueOf(System.currentTimeMillis())).build();
        task.setResult(new UploadTask.TaskSnapshot(new StorageMetadata(downloadUrl)));
        return task;
    }
}
