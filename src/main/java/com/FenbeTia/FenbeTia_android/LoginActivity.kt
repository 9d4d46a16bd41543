/*
 * Hosts the sign-in screens and moves the user to MainActivity once Firebase reports a signed-in
 * user. onCreate puts StarterFragment into login_container without a back stack entry.
 * launchFragment stacks each later screen on top, tagged and named by its class's simple name, so
 * Back removes them in reverse order. It implements the listener interfaces of four fragments so
 * they can call back into it. startApplication waits for a current user, empties the back stack,
 * starts MainActivity in a new task and finishes this activity.
 */
package com.FenbeTia.FenbeTia_android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.FenbeTia.FenbeTia_android.fragments.AuthenticationFragment
import com.FenbeTia.FenbeTia_android.fragments.ForgotPasswordFragment
import com.FenbeTia.FenbeTia_android.fragments.PhoneNumberFragment
import com.FenbeTia.FenbeTia_android.fragments.StarterFragment
import com.FenbeTia.FenbeTia_android.fragments.WelcomeScreenFragment
import com.google.firebase.auth.FirebaseAuth

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class LoginActivity : AppCompatActivity(),
    AuthenticationFragment.OnFragmentInteractionListener,
    PhoneNumberFragment.OnFragmentInteractionListener,
    ForgotPasswordFragment.OnFragmentInteractionListener,
    WelcomeScreenFragment.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.login_container, StarterFragment())
            .commit()
    }

    /**
     * Wrapping the base context lets the Calligraphy default font from FenbeTia apply to views
     * inflated here.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * add keeps the previous fragment in the container under the new one; popping the back stack
     * entry removes only the added fragment.
     */
    fun launchFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
            .add(R.id.login_container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    // start the application
    fun startApplication() {
        // Firebase calls the listener once right after registration with the current state and
        // again on each change. Removing it as soon as a user is present means the switch to
        // MainActivity happens only once.
        FirebaseAuth.getInstance().addAuthStateListener(object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(auth: FirebaseAuth) {
                // remove from listening
                if (auth.currentUser != null) {
                    auth.removeAuthStateListener(this)

                    // Clear the entire back stack
                    for (i in 0..supportFragmentManager.backStackEntryCount) {
                        supportFragmentManager.popBackStackImmediate()
                    }

                    val i = Intent(this@LoginActivity, MainActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // With NO_HISTORY, MainActivity is not kept in the history stack once the user
                    // leaves it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(i)
                    // Finishing takes LoginActivity off the task, so Back from MainActivity does
                    // not return here.
                    finish()
                }
            }
        })
    }
}
