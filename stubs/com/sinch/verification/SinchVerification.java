/*
 * Stand-in for Sinch's SinchVerification (com.sinch.verification), which is not served here: the
 * entry point that builds a Config and an SMS verification. No verification service is reached;
 * see Verification.
 */
package com.sinch.verification;

public final class SinchVerification {

    private SinchVerification() {
    }

    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createSmsVerification(Config config, String number, VerificationListener listener) {
        return new Verification(config, number, listener);
    }
}
