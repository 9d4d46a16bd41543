/*
 * On each incoming push message, vibrates the device briefly, sets a pending-notification flag in
 * the default shared preferences and sends a local "notification" broadcast tagged with a type.
 * The body text decides both which flag is set and which type the broadcast carries, so in-process
 * receivers and later readers of the preferences see the same classification.
 */
package com.FenbeTia.FenbeTia_android.services

import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager

import com.FenbeTia.FenbeTia_android.MainActivity
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    private val TAG = javaClass.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 200 ms on every message, whatever its type.
        v.vibrate(200)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEditor = sharedPrefs.edit()
        // Receivers registered with LocalBroadcastManager must filter on this exact action string
        // to get the broadcast.
        val notifyIntent = Intent("notification")
        // A data-only message has no notification, and so no body.
        val notifyBody = remoteMessage?.notification?.body
        // Any body containing "message" counts as a message notification; everything else, a
        // missing body too, is treated as another type.
        if (notifyBody?.contains("message") == true) {
            // Flags are only ever set to true here, and nothing in this class clears them.
            prefsEditor.putBoolean("pendingMessageNotification", true)
            notifyIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, MainActivity.NOTIFICATION_TYPE_MESSAGE)
        } else {
            prefsEditor.putBoolean("pendingUserNotification", true)
            notifyIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, MainActivity.NOTIFICATION_TYPE_OTHER)
        }
        // apply() updates the in-memory preferences at once, so a receiver that reads them after
        // the broadcast already sees the flag.
        prefsEditor.apply()
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent)
    }
}
