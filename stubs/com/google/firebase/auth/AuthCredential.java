/*
 * Stand-in for Firebase Authentication's AuthCredential (com.google.firebase.auth), which is not
 * served here. Facebook is the only provider the app uses, so a credential is a Facebook access token.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
