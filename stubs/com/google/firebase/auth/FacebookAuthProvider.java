/*
 * Stand-in for Firebase Authentication's FacebookAuthProvider (com.google.firebase.auth), which is not
 * served here.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
