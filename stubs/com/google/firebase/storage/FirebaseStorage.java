/*
 * Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase.storage), which is not served
 * here. The stored files are the app's own: <files dir>/storage/<storage bucket>/<path>.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    /**
     * Only this path form; the library also has getReference() for the root and
     * getReferenceFromUrl.
     */
    public StorageReference getReference(String location) {
        return new StorageReference(this, location);
    }

    File getFile(String path) {
        return new File(app.getApplicationContext().getFilesDir(),
                "storage/" + app.getOptions().getStorageBucket() + "/" + path);
    }
}
