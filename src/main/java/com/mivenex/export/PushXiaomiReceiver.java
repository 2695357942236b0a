/*
 * Handles Xiaomi push SDK callbacks; onReceiveRegisterResult is the only callback with a body.
 * When a register command succeeds, its first argument is stored as the push token on channel
 * "xiaomi", the update flag is set, device push registration runs, and an alias from
 * Distribute.distribute() is set. A failed registration is logged.
 */
package com.mivenex.export;

import android.content.Context;
import android.util.Log;

import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushXiaomiReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Takes the first command argument, and null when the list is null or empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // Only a successful result stores anything; a failure just logs and leaves the earlier
            // token in place.
            if (miPushCommandMessage.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
                // Token, channel and the "1" update flag are each saved before the registration
                // call below.
                UtilsVar.setPushToken(mRegId);
                UtilsVar.setPushChnl("xiaomi");
                UtilsVar.setPushUpdate("1");
                TreeNode node=new TreeNode();
                ActionDevicePushReg.instance().execute(node,node,0,0);

                // The alias is set after registration, with null for the callback argument of
                // setAlias.
                MiPushClient.setAlias(context, Distribute.distribute(), null);
                Log.e("push","xiaomi get token " + mRegId);
            } else {
                Log.e("push","xiaomi get token failed");
            }
        } else {
            miPushCommandMessage.getReason();
        }
    }
}
