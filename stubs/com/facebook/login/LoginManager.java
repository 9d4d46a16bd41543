/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), which is not served here.
 * logInWithReadPermissions starts the Facebook login screen (com.facebook.FacebookActivity) for
 * result from the fragment, with request code REQUEST_CODE and the permissions in EXTRA_PERMISSIONS.
 * Whoever plays Facebook answers that intent:
 * - RESULT_OK with EXTRA_TOKEN, EXTRA_USER_ID, EXTRA_NAME and EXTRA_EMAIL (strings): the login
 *   succeeded; the callback gets an AccessToken holding them.
 * - RESULT_CANCELED: the login was cancelled.
 * - anything else (or OK without a token): the login failed.
 * The fragment hands the result to its CallbackManager, which gives it to the callback registered
 * here.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 6401;
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (resultCode == Activity.RESULT_OK && token != null) {
                // Success needs only RESULT_OK and a token string, so the user id, name and e-mail
                // may be null; unlike the SDK's LoginManager, this stub does not make the new
                // token the current one.
                callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                        data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL))));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Facebook login ended with result " + resultCode + " and no token"));
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
