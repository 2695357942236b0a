// Stand-in for the OPPO (HeyTap) push SDK's SubscribeResult: one entry of a tag, alias or account
// request result. This build makes no such requests, so the app only names the type.
package com.heytap.mcssdk.mode;

public class SubscribeResult {

    private SubscribeResult() {
    }
}
