/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase), which is not served here:
 * the values that FenbeTia.onCreate reads from its strings.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String storageBucket;

    private FirebaseOptions(String apiKey, String applicationId, String storageBucket) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
        this.storageBucket = storageBucket;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String storageBucket;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /**
         * No check here; the library's build throws when the application id is empty.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(apiKey, applicationId, storageBucket);
        }
    }
}
