/*
 * Stand-in for Firebase Storage's UploadTask (com.google.firebase.storage), which is not served here:
 * a Task (com.google.android.gms.tasks stand-in) of the upload's snapshot.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
