/*
 * Stand-in for Firebase Authentication's UserInfo (com.google.firebase.auth), which is not served
 * here: one entry of FirebaseUser.getProviderData.
 */
package com.google.firebase.auth;

/**
 * A class here; an interface in the library.
 */
public class UserInfo {

    private final String providerId;
    private final String uid;

    UserInfo(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }
}
