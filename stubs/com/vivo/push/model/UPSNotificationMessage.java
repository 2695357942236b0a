// Stand-in for the vivo push SDK's UPSNotificationMessage: a pushed notification. Nothing is
// pushed to this build, so none is ever made; the app's receiver only names the type.
package com.vivo.push.model;

public class UPSNotificationMessage {

    private UPSNotificationMessage() {
    }
}
