/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), which is not served here.
 * A token is made from a Facebook login answer (see login.LoginManager) and keeps what that answer
 * said about the Facebook user: id, name and e-mail. The tokens made since FacebookSdk.sdkInitialize
 * can be looked up with getKnown, which is how the accounts stand-in (com.google.firebase.auth)
 * learns whose token a credential carries.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public final class AccessToken {

    private static final Map<String, AccessToken> known = new HashMap<>();

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    /**
     * Every token built here is kept in a static map under its string, so getKnown can find it;
     * the SDK's AccessToken keeps no such registry and carries no name or e-mail.
     */
    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        known.put(token, this);
    }

    /** The token that a login answer gave, or null if none did. */
    public static AccessToken getKnown(String token) {
        return known.get(token);
    }

    static void forgetAll() {
        known.clear();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
