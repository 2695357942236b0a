// Stand-in for the vivo push SDK's PushClient: turns vivo push on for the app. With no vivo push
// service here, the registration id is made on the device, and sent as a broadcast to the app's
// OpenClientPushMessageReceiver subclass.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class PushClient {

    /** onStateChanged code when turnOnPush comes before initialize. */
    private static final int STATE_NOT_INITIALIZED = 1002;
    private static final String TAG = "PushClient";

    private static PushClient instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    /**
     * Tells the listener 0 on the main looper and sends the registration id, a UUID made from the
     * package name and the device's ANDROID_ID.
     */
    public void turnOnPush(final IPushActionListener listener) {
        if (!initialized) {
            handler.post(() -> listener.onStateChanged(STATE_NOT_INITIALIZED));
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = "vivo/" + context.getPackageName() + "/" + androidId;
        final String regId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        handler.post(() -> {
            listener.onStateChanged(0);
            deliverRegId(regId);
        });
    }

    private void deliverRegId(String regId) {
        Intent query = new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        if (receivers.isEmpty()) {
            Log.w(TAG, "no receiver declares " + OpenClientPushMessageReceiver.ACTION_RECEIVE + "; reg id dropped");
            return;
        }
        for (ResolveInfo info : receivers) {
            context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId));
        }
    }
}
