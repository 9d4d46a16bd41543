/*
 * Stand-in for Sinch's VerificationListener (com.sinch.verification), which is not served here.
 */
package com.sinch.verification;

public interface VerificationListener {

    void onInitiated();

    void onInitiationFailed(Exception exception);

    void onVerified();

    void onVerificationFailed(Exception exception);
}
