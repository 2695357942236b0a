/*
 * Application subclass whose startup only defers to the platform's default onCreate.
 */
package com.mivenex.imui;

import android.app.Application;

/**
 * Demo class
 */

public class IMUISampleApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
