/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase.auth), which is not served
 * here: one account of the FirebaseAuth stand-in. Its provider data lists the "firebase" entry first,
 * then one entry per sign-in method in the order they were added: "password" (uid: the email) and
 * "facebook.com" (uid: the Facebook user id).
 */
package com.google.firebase.auth;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String displayName;
    private final List<String> providers = new ArrayList<>();
    private String email;
    String password;
    String facebookId;

    FirebaseUser(FirebaseAuth auth, String email, String displayName) {
        this.auth = auth;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(new UserInfo("firebase", uid));
        for (String provider : providers) {
            data.add(new UserInfo(provider, provider.equals("facebook.com") ? facebookId : email));
        }
        return data;
    }

    /** The sign-in methods, "password" and/or "facebook.com". */
    public List<String> getProviders() {
        return new ArrayList<>(providers);
    }

    /**
     * Neither the address format nor a recent sign-in is checked here, while the library can fail
     * for either.
     */
    public Task<Void> updateEmail(String email) {
        FirebaseUser owner = auth.findByEmail(email);
        if (owner != null && owner != this) {
            return FirebaseAuth.failed(FirebaseAuth.EMAIL_IN_USE);
        }
        this.email = email;
        return FirebaseAuth.succeeded(null);
    }

    /**
     * The library may also demand a recent sign-in; here only the length is checked.
     */
    public Task<Void> updatePassword(String password) {
        if (password.length() < 6) {
            return FirebaseAuth.failed(FirebaseAuth.WEAK_PASSWORD);
        }
        setPassword(password);
        return FirebaseAuth.succeeded(null);
    }

    /** Adds the credential's Facebook user as a way to sign in to this account. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        AccessToken facebook = AccessToken.getKnown(credential.token);
        if (facebook == null) {
            return FirebaseAuth.failed(FirebaseAuth.UNKNOWN_TOKEN);
        }
        if (auth.findByFacebookId(facebook.getUserId()) != null) {
            return FirebaseAuth.failed("This Facebook account is already linked to an account.");
        }
        linkFacebook(facebook.getUserId());
        return FirebaseAuth.succeeded(new AuthResult(this));
    }

    void setPassword(String password) {
        this.password = password;
        if (!providers.contains("password")) {
            providers.add("password");
        }
    }

    void linkFacebook(String facebookId) {
        this.facebookId = facebookId;
        providers.add("facebook.com");
    }
}
