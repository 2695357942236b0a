// Stand-in for the thirdlogin library's SocialApi: signs in with, and shares to, QQ and WeChat by
// handing over to their apps. Neither app can be reached from this build, so every request ends
// in the listener's onError, on the main looper, unless a test set the next sign-in's answer.
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.IShareMedia;

import java.util.Map;

public class SocialApi {

    private static SocialApi instance;
    private static volatile Map<String, String> nextAuth;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SocialApi(Context context) {
        this.context = context;
    }

    /** The one SocialApi of the application. */
    public static synchronized SocialApi get(Context context) {
        if (instance == null) {
            instance = new SocialApi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void doOauthVerify(Activity activity, final PlatformType platform, final AuthListener listener) {
        final Map<String, String> data = nextAuth;
        nextAuth = null;
        if (data != null) {
            handler.post(() -> listener.onComplete(platform, data));
            return;
        }
        // Sign-in fails here even with the app installed, unless a test set the answer; the
        // library itself hands over to QQ or WeChat.
        final String error = unavailable(platform);
        handler.post(() -> listener.onError(platform, error));
    }

    /** For tests only (the app never calls it): the next doOauthVerify completes once, with data. */
    public static void setNextAuthForTest(Map<String, String> data) {
        nextAuth = data;
    }

    public void doShare(Activity activity, final PlatformType platform, IShareMedia media, final ShareListener listener) {
        final String error = media == null ? "nothing to share" : unavailable(platform);
        handler.post(() -> listener.onError(platform, error));
    }

    /** Why the platform's app cannot take the request. */
    private String unavailable(PlatformType platform) {
        String app = platform == PlatformType.QQ ? "QQ" : "WeChat";
        String pkg = platform == PlatformType.QQ ? "com.tencent.mobileqq" : "com.tencent.mm";
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return app + " cannot be reached from this build";
        } catch (PackageManager.NameNotFoundException e) {
            return app + " not installed";
        }
    }
}
