// Stand-in for the OPPO (HeyTap) push SDK's AppMessage: a message for the app handed to PushService.
package com.heytap.mcssdk.mode;

public class AppMessage {

    private final String content;

    public AppMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
