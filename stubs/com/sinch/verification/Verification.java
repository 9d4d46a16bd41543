/*
 * Stand-in for Sinch's SMS Verification (com.sinch.verification), which is not served here. No SMS
 * is sent: initiate() fails for a number that is not E.164 ('+' and 8 to 15 digits); otherwise it
 * makes a random 4-digit code and logs it where the SMS would arrive, with android.util.Log under
 * the tag "SinchVerification" as "Your verification code is 1234". verify(code) accepts that code
 * only. The listener is called on the main looper.
 */
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;

public final class Verification {

    private static final String LOG_TAG = "SinchVerification";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Config config;
    private final String number;
    private final VerificationListener listener;
    private String code;

    Verification(Config config, String number, VerificationListener listener) {
        this.config = config;
        this.number = number;
        this.listener = listener;
    }

    public void initiate() {
        if (number == null || !number.matches("\\+[0-9]{8,15}")) {
            final Exception exception = new Exception("invalid phone number " + number);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitiationFailed(exception);
                }
            });
            return;
        }
        code = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
        Log.i(LOG_TAG, "Your verification code is " + code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitiated();
            }
        });
    }

    public void verify(final String code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code.equals(Verification.this.code)) {
                    listener.onVerified();
                } else {
                    listener.onVerificationFailed(new Exception("wrong code"));
                }
            }
        });
    }
}
