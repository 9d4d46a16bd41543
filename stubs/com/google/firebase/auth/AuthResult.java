/*
 * Stand-in for Firebase Authentication's AuthResult (com.google.firebase.auth), which is not served
 * here: the account that a sign-in or link ended with.
 */
package com.google.firebase.auth;

/**
 * A class here; an interface in the library.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
