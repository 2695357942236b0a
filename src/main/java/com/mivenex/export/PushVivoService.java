/*
 * Handles vivo push SDK callbacks. Only a new registration ID leads to any action: it is stored as
 * the push token on channel "vivo", the update flag is set, and device push registration runs.
 */
package com.mivenex.export;

import android.content.Context;

import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.TreeNode;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class PushVivoService extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // the vivo token goes to the server like the other vendors' (see PushXiaomiReceiver)
        UtilsVar.setPushToken(regId);
        UtilsVar.setPushChnl("vivo");
        // Each UtilsVar setter saves the settings store at once, and all three values are written
        // before the registration call.
        UtilsVar.setPushUpdate("1");
        TreeNode node = new TreeNode();
        // One empty TreeNode is passed as both of the first two arguments.
        ActionDevicePushReg.instance().execute(node, node, 0, 0);
    }
}
