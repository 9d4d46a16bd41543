/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook), which is not served here.
 * Initialising starts the SDK afresh, as a new process would: no access token is known yet.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        AccessToken.forgetAll();
    }
}
