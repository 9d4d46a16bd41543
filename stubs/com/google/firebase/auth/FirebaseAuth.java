/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase.auth), which is not served
 * here. Accounts live in memory, for the current FirebaseApp (a new app starts with none, signed out):
 * e-mail accounts with a password, and Facebook accounts made from what the Facebook login answered
 * for a token (com.facebook.AccessToken.getKnown). Auth state listeners are called on the main looper
 * once when added, then on every sign-in and sign-out; task listeners run there too.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    static final String EMAIL_IN_USE = "Another account already uses this email address.";
    static final String WEAK_PASSWORD = "The password must have at least 6 characters.";
    static final String NO_ACCOUNT = "There is no account with this email address.";
    static final String UNKNOWN_TOKEN = "The Facebook access token is not valid.";

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findByEmail(email) != null) {
            return failed(EMAIL_IN_USE);
        }
        if (password.length() < 6) {
            return failed(WEAK_PASSWORD);
        }
        FirebaseUser user = new FirebaseUser(this, email, null);
        user.setPassword(password);
        accounts.add(user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return failed(NO_ACCOUNT);
        }
        if (!password.equals(user.password)) {
            return failed("The password is wrong.");
        }
        return signIn(user);
    }

    /** Signs in the account of the credential's Facebook user, creating it the first time. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        AccessToken facebook = AccessToken.getKnown(credential.token);
        if (facebook == null) {
            return failed(UNKNOWN_TOKEN);
        }
        FirebaseUser user = findByFacebookId(facebook.getUserId());
        if (user == null) {
            if (facebook.getEmail() != null && findByEmail(facebook.getEmail()) != null) {
                return failed("An account already uses this Facebook account's email address; sign in to it and link Facebook.");
            }
            user = new FirebaseUser(this, facebook.getEmail(), facebook.getName());
            user.linkFacebook(facebook.getUserId());
            accounts.add(user);
        }
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) {
            return failed(NO_ACCOUNT);
        }
        // No e-mail is sent here; the task just succeeds when the account exists.
        return succeeded(null);
    }

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (email.equals(user.getEmail())) {
                return user;
            }
        }
        return null;
    }

    FirebaseUser findByFacebookId(String facebookId) {
        for (FirebaseUser user : accounts) {
            if (facebookId.equals(user.facebookId)) {
                return user;
            }
        }
        return null;
    }

    static <T> Task<T> succeeded(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    static <T> Task<T> failed(String message) {
        Task<T> task = new Task<>();
        // The library fails with FirebaseAuthException subclasses; here every failure is a plain
        // Exception carrying only its message.
        task.setException(new Exception(message));
        return task;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        // Here the user is current as soon as the call returns, unlike the library, where it
        // changes only when the sign-in task completes.
        currentUser = user;
        notifyListeners();
        return succeeded(new AuthResult(user));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            notifyListener(listener);
        }
    }

    // A listener removed before its turn comes is not called.
    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
