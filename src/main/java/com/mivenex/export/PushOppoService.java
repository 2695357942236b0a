/*
 * Receives the three message kinds of the heytap mcssdk push SDK as a PushService and passes each
 * one to the superclass. The SptDataMessage handler passes the application context in place of the
 * context it was given.
 */
package com.mivenex.export;

import android.content.Context;

import com.heytap.mcssdk.PushService;
import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;

public class PushOppoService extends PushService {
    /**
     * 处理命令消息
     */
    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
        super.processMessage(context, commandMessage);

    }

    /**
     * 处理应用消息
     */
    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        appMessage.getContent();
    }

    /**
     * 处理SptDataMessage消息
     */
    @Override
    public void processMessage(Context context, SptDataMessage sptDataMessage) {
        // The application context lives as long as the process, so the superclass gets a context
        // that does not depend on the caller's lifecycle.
        super.processMessage(context.getApplicationContext(), sptDataMessage);
        sptDataMessage.getContent();
    }
}
