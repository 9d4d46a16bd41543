/*
 * Drives the login screen through the shared AppTest helpers and checks what each action leads to.
 * A correct login starts MainActivity and finishes the login screen. Empty, malformed or wrong
 * input shows field errors or a snackbar and signs no one in. The reset form sends a mail only to
 * a known address, and the terms button opens a browser view intent. Most tests first call
 * toLogIn, which creates the account, signs it out and opens the login form.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class LogInTest extends AppTest {

    @Test
    public void logInWithEmailAndPasswordStartsMain() {
        LoginActivity login = toLogIn();
        // The leading space and capital letters are deliberate: the login must still succeed, so
        // the email is expected to be trimmed and matched regardless of case before it reaches
        // authentication.
        type(login, R.id.authentication_email_field, " Bob@Example.com");
        type(login, R.id.authentication_password_field, "secret1");
        click(login, "Log in");
        // getNextStartedActivity returns the intent the screen launched; only a successful sign-in
        // is expected to produce one.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen must finish, so going back from MainActivity does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInRefusesEmptyInvalidAndWrongInput() {
        LoginActivity login = toLogIn();
        // The form opened by toLogIn is still empty, so both fields must report their own error in
        // the same click.
        click(login, "Log in");
        assertEquals("Email is required", error(login, R.id.authentication_email_field));
        assertEquals("Password is required", error(login, R.id.authentication_password_field));
        type(login, R.id.authentication_email_field, "bob@example");
        type(login, R.id.authentication_password_field, "secret2");
        click(login, "Log in");
        assertEquals("Invalid email", error(login, R.id.authentication_email_field));
        // No snackbar means a malformed email is rejected locally, before any sign-in request is
        // made.
        assertNull(snackbar(login));

        type(login, R.id.authentication_email_field, "bob@example.com");
        // The password field still holds secret2 from the earlier step, so a valid address now
        // meets a wrong password.
        click(login, "Log in");
        assertEquals("Login failed: The password is wrong.", snackbar(login));
        // A failed attempt must leave no signed-in user behind.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsTheResetToAKnownAddressOnly() {
        LoginActivity login = toLogIn();
        // Switches to the reset form, whose email field is separate from the login form's field.
        click(login, "Forgot password?");
        type(login, R.id.forgot_password_email_field, "bob@example.com");
        click(login, "Reset password");
        assertEquals("A password reset e-mail has been sent to bob@example.com.", snackbar(login));
        // No account was created for this address, so the reset must report a failure instead of a
        // sent mail.
        type(login, R.id.forgot_password_email_field, "nobody@example.com");
        click(login, "Reset password");
        assertEquals("Password reset failed: There is no account with this email address.", snackbar(login));
    }

    @Test
    public void termsButtonOpensTheTermsPage() {
        // startLogin is used instead of toLogIn because the terms button is on the first screen
        // and needs no account.
        LoginActivity login = startLogin();
        click(login, "Terms of service");
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://shop.example/terms", terms.getDataString());
    }

    /** Bob has an account and is signed out; the log-in screen is open. */
    private static LoginActivity toLogIn() {
        // Signing up leaves the new user signed in, so the sign-out and idle that follow are
        // needed for the login screen to open signed out.
        signUp("bob@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        idle();
        LoginActivity login = startLogin();
        // This first click only opens the login form; the tests click "Log in" again to submit it.
        click(login, "Log in");
        return login;
    }
}
