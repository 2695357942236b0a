// Stand-in for the OPPO (HeyTap) push SDK's PushService: the service the push system starts to
// hand messages to the app. An Intent with the extras "type" (COMMAND, APP or SPT_DATA) and
// "content" starting the app's subclass is turned into a message for processMessage.
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String content = intent.getStringExtra("content");
            if ("COMMAND".equals(type)) {
                processMessage(this, new CommandMessage(content));
            } else if ("APP".equals(type)) {
                processMessage(this, new AppMessage(content));
            } else if ("SPT_DATA".equals(type)) {
                processMessage(this, new SptDataMessage(content));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The stand-in shows no notifications and keeps no state, so the default handling is empty. */
    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
