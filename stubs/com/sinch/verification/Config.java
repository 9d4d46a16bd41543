/*
 * Stand-in for Sinch's Config (com.sinch.verification), which is not served here: the context and
 * application key that a verification is made with.
 */
package com.sinch.verification;

import android.content.Context;

public final class Config {

    private final Context context;
    private final String applicationKey;

    private Config(Context context, String applicationKey) {
        this.context = context;
        this.applicationKey = applicationKey;
    }

    public static final class Builder {

        private Context context;
        private String applicationKey;

        Builder() {
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Config build() {
            return new Config(context, applicationKey);
        }
    }
}
