// Stand-in for the touchid fingerprint library's FingerprintVerifyManager: verifies the user's
// fingerprint through Android's FingerprintManager.
package com.touchid.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

@SuppressWarnings("deprecation")
public final class FingerprintVerifyManager {

    private FingerprintVerifyManager() {
    }

    /** 1 when the device has a fingerprint sensor with at least one finger enrolled, else 0. */
    public static int canAuthenticate(Activity activity) {
        FingerprintManager manager = manager(activity);
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            return 0;
        }
        return 1;
    }

    /** Starts listening on the sensor; the callback is told on the main looper. */
    public static void authenticate(Activity activity, final FingerprintCallback callback) {
        FingerprintManager manager = manager(activity);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onHwUnavailable();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoneEnrolled();
            return;
        }
        manager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                switch (errorCode) {
                    case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                    case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                        callback.onHwUnavailable();
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                        callback.onNoneEnrolled();
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                        callback.onUsepwd();
                        break;
                    default:
                        callback.onCancel();
                        break;
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static FingerprintManager manager(Activity activity) {
        return (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }
}
