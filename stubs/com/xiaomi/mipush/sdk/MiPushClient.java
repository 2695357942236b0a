// Stand-in for the Xiaomi MiPush SDK's MiPushClient: registers the app for MiPush and sets its
// alias. With no MiPush service here, the registration id is made on the device from the app id,
// and results are sent as broadcasts to the app's PushMessageReceiver subclass.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    /** The broadcast action the app's PushMessageReceiver subclass must declare. */
    static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private static final String COMMAND_SET_ALIAS = "set-alias";
    private static final long ERROR_INVALID_ARGUMENT = 70000001L;
    private static final String TAG = "MiPushClient";

    private MiPushClient() {
    }

    /**
     * The registration id is a UUID made from the app id, the package name and the device's
     * ANDROID_ID, so it stays the same for one app on one device.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            deliver(context, COMMAND_REGISTER, Collections.emptyList(), ERROR_INVALID_ARGUMENT, "app id or app key is empty");
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = appId + "/" + context.getPackageName() + "/" + androidId;
        String regId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        deliver(context, COMMAND_REGISTER, Collections.singletonList(regId), ErrorCode.SUCCESS, null);
    }

    public static void setAlias(Context context, String alias, String category) {
        if (alias == null || alias.isEmpty()) {
            deliver(context, COMMAND_SET_ALIAS, Collections.emptyList(), ERROR_INVALID_ARGUMENT, "alias is empty");
            return;
        }
        deliver(context, COMMAND_SET_ALIAS, Collections.singletonList(alias), ErrorCode.SUCCESS, null);
    }

    /** Sends the command result to each receiver of the app that declares RECEIVE_MESSAGE. */
    private static void deliver(Context context, String command, List<String> arguments, long resultCode, String reason) {
        Intent query = new Intent(RECEIVE_MESSAGE).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        if (receivers.isEmpty()) {
            Log.w(TAG, "no receiver declares " + RECEIVE_MESSAGE + "; " + command + " result dropped");
            return;
        }
        for (ResolveInfo info : receivers) {
            Intent intent = new Intent(RECEIVE_MESSAGE)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .putExtra(PushMessageReceiver.EXTRA_COMMAND, command)
                    .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<>(arguments))
                    .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(PushMessageReceiver.EXTRA_REASON, reason);
            context.sendBroadcast(intent);
        }
    }
}
