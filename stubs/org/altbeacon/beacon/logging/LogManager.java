// Stand-in for the AltBeacon library's LogManager: formats a message and logs it with android.util.Log.
package org.altbeacon.beacon.logging;

import android.util.Log;

public final class LogManager {

    private LogManager() {
    }

    public static void i(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    /** The message is a String.format pattern only when arguments are given. */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        return args.length == 0 ? message : String.format(message, args);
    }
}
