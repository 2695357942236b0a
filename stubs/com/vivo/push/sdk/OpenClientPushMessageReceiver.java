// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: the app's subclass receives the
// registration id as a broadcast sent by PushClient (action "com.vivo.pushclient.action.RECEIVE",
// which the subclass must declare in the manifest).
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    /** The broadcast action, and the extra holding the registration id. */
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";

    @Override
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra(EXTRA_REG_ID);
        if (ACTION_RECEIVE.equals(intent.getAction()) && regId != null) {
            onReceiveRegId(context, regId);
        }
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
