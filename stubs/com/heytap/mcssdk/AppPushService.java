// Stand-in for the OPPO (HeyTap) push SDK's AppPushService: the newer entry point of the push
// system into the app; it takes messages exactly as PushService does.
package com.heytap.mcssdk;

public class AppPushService extends PushService {
}
