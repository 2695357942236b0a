// Stand-in for the touchid fingerprint library's FingerprintCallback: the outcome of a
// FingerprintVerifyManager.authenticate call.
package com.touchid.fingerprint;

public interface FingerprintCallback {
    void onSucceeded();

    /** A finger was read but not recognised; the sensor keeps listening. */
    void onFailed();

    /** Verification was cancelled or ended by an error. */
    void onCancel();

    /** Too many failed tries locked the sensor: the user should use the password instead. */
    void onUsepwd();

    void onNoneEnrolled();

    void onHwUnavailable();
}
