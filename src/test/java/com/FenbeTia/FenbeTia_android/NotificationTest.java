/*
 * Feeds pushes straight to the app's FirebaseMessagingService and checks the effects on the device
 * and on MainActivity. A body ending in "sent you a message" vibrates the phone and sets
 * pendingMessageNotification, which lights the messages circle. This happens unless the messages
 * tab is already open, and opening that tab clears both the circle and the flag. Any other body, a
 * null body or a message with no notification part sets pendingUserNotification and lights the
 * user circle. The flags live in the default SharedPreferences, which is where the service and the
 * screen meet.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.FenbeTia.FenbeTia_android.services.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTest {

    @Test
    public void messagePushVibratesAndLightsTheMessagesCircleUntilTheTabIsOpened() {
        signUp("ben@example.com", "secret1");
        MainActivity main = startMain(true);
        assertEquals(View.GONE, view(main, R.id.messagesNotificationCircle).getVisibility());

        push("Sarah sent you a message");
        // The shadow vibrator records the length of the last vibration: 200 ms.
        assertEquals(200, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(preferences().getBoolean("pendingMessageNotification", false));
        assertEquals(View.VISIBLE, view(main, R.id.messagesNotificationCircle).getVisibility());
        assertEquals(View.GONE, view(main, R.id.userNotificationCircle).getVisibility());

        // Opening the messages tab must clear the circle and write the flag back as false. The
        // default of true makes the check fail if the key were simply missing.
        openTab(main, 3);
        assertEquals(View.GONE, view(main, R.id.messagesNotificationCircle).getVisibility());
        assertFalse(preferences().getBoolean("pendingMessageNotification", true));
    }

    @Test
    public void messageOnTheMessagesPageLightsNothingAndAnyOtherBodyLightsTheUserCircle() {
        signUp("ben@example.com", "secret1");
        MainActivity main = startMain(true);
        // With the messages tab already open, a new message needs no marker.
        openTab(main, 3);

        push("Sarah sent you a message");
        assertEquals(View.GONE, view(main, R.id.messagesNotificationCircle).getVisibility());
        assertEquals(View.GONE, view(main, R.id.userNotificationCircle).getVisibility());

        // A body that is not about a message lights the user circle instead.
        push("Sarah started following you");
        assertTrue(preferences().getBoolean("pendingUserNotification", false));
        assertEquals(View.VISIBLE, view(main, R.id.userNotificationCircle).getVisibility());
    }

    @Test
    public void dataOnlyPushOrOneWithoutABodyLightsTheUserCircle() {
        signUp("ben@example.com", "secret1");
        MainActivity main = startMain(true);
        // A message with no notification part; there is no body to match, so it is counted as a
        // user notification.
        deliver(new RemoteMessage(null));
        assertTrue(preferences().getBoolean("pendingUserNotification", false));
        assertEquals(View.VISIBLE, view(main, R.id.userNotificationCircle).getVisibility());
        // A notification with a null body must not be taken for a chat message.
        push(null);
        assertEquals(View.GONE, view(main, R.id.messagesNotificationCircle).getVisibility());
    }

    /** Delivers a notification to the app's messaging service as the device does. */
    private static void push(String body) {
        // Wraps the body in a notification part, the shape a notification push has.
        deliver(new RemoteMessage(new RemoteMessage.Notification(body)));
    }

    private static void deliver(RemoteMessage message) {
        // Each delivery builds and creates a fresh service, so nothing carries over between pushes
        // except what is stored in preferences. idle then runs the UI work it posted.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(message);
        idle();
    }

    private static SharedPreferences preferences() {
        // The same default preferences the flags are stored in.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
