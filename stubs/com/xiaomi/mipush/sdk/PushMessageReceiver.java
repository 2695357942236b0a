// Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver: the app's subclass receives MiPush
// command results as broadcasts sent by MiPushClient (action MiPushClient's RECEIVE_MESSAGE,
// "com.xiaomi.mipush.RECEIVE_MESSAGE", which the subclass must declare in the manifest).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_ARGUMENTS = "arguments";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_REASON = "reason";

    /** A register result goes to onReceiveRegisterResult and then, like every command, to onCommandResult. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MiPushClient.RECEIVE_MESSAGE.equals(intent.getAction()) || !intent.hasExtra(EXTRA_COMMAND)) {
            return;
        }
        List<String> arguments = intent.getStringArrayListExtra(EXTRA_ARGUMENTS);
        MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                arguments != null ? arguments : new ArrayList<>(),
                intent.getLongExtra(EXTRA_RESULT_CODE, ErrorCode.SUCCESS), intent.getStringExtra(EXTRA_REASON));
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
            onReceiveRegisterResult(context, message);
        }
        onCommandResult(context, message);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
