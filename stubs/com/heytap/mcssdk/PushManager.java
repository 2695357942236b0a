// Stand-in for the OPPO (HeyTap) push SDK's PushManager: registers the app for OPPO push. With no
// push service here, the registration id is made on the device from the app key.
package com.heytap.mcssdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.mcssdk.callback.PushCallback;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class PushManager {

    /** onRegister codes when registering cannot be done. */
    private static final int CODE_NOT_SUPPORTED = -1;
    private static final int CODE_INVALID_ARGUMENT = -2;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 0x4f50;

    private static PushManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Context> registeredContext = new WeakReference<>(null);

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** OPPO push runs only on OPPO, realme and OnePlus phones. */
    public boolean isSupportPush(Context context) {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return maker.equals("oppo") || maker.equals("realme") || maker.equals("oneplus");
    }

    /**
     * callback.onRegister comes on the main looper: code 0 with a UUID made from the app key, the
     * package name and the device's ANDROID_ID, or a negative code with "".
     */
    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        registeredContext = new WeakReference<>(context);
        final int code;
        final String registerId;
        if (!isSupportPush(context)) {
            code = CODE_NOT_SUPPORTED;
            registerId = "";
        } else if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            code = CODE_INVALID_ARGUMENT;
            registerId = "";
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = "oppo/" + appKey + "/" + context.getPackageName() + "/" + androidId;
            code = 0;
            registerId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        }
        handler.post(() -> callback.onRegister(code, registerId));
    }

    /**
     * On Android 13 and later, asks for POST_NOTIFICATIONS through the activity given to register
     * when it is not granted yet.
     */
    public void requestNotificationPermission() {
        Context context = registeredContext.get();
        if (Build.VERSION.SDK_INT < 33 || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }
}
