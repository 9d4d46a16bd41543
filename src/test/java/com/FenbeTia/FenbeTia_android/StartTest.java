package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.FenbeTia.FenbeTia_android.fragments.StarterFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void signedOutStartHandsOverToLoginShowingTheStarterScreen() {
        MainActivity main = startMain(false);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof StarterFragment);
        for (String button : new String[] {"Log in", "Sign up", "Continue with Facebook", "Terms of service"})
            assertNotNull(button, text(login, button));
    }

    @Test
    public void signedInMainScreenHasFiveTabsStoresTheTokenAndSignsOutToLogin() {
        String uid = signUp("ann@example.com", "secret1");
        MainActivity main = startMain(true);

        TabLayout tabs = view(main, R.id.main_tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("users/" + uid + "/FIRToken"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("all_users"));
        assertNull(shadowOf(main).getNextStartedActivity());

        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
