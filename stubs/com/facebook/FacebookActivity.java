/*
 * Stand-in for the Facebook SDK's FacebookActivity (com.facebook), the Facebook login screen, which
 * is not served here. There is no Facebook to log in to, so the screen closes at once and the login
 * ends as cancelled. A test or a try plays Facebook instead by answering the intent that
 * login.LoginManager started (the extras are named there).
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
