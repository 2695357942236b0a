// Stand-in for the Xiaomi MiPush SDK's MiPushMessage: a pushed message. Nothing is pushed to this
// build, so none is ever made; the app's receiver only names the type.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private MiPushMessage() {
    }
}
