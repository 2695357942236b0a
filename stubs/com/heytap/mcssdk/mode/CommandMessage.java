// Stand-in for the OPPO (HeyTap) push SDK's CommandMessage: a command result handed to PushService.
package com.heytap.mcssdk.mode;

public class CommandMessage {

    private final String content;

    public CommandMessage(String content) {
        this.content = content;
    }
}
