// Stand-in for Huawei HMS Core's HmsInstanceId: hands out the push token of the app. With no HMS
// service here, the token is made on the device from the app id.
package com.huawei.hms.aaid;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * The token is the hex SHA-256 of the app id, scope, package name and the device's ANDROID_ID,
     * so it stays the same for one app on one device.
     */
    public String getToken(String appId, String scope) throws ApiException {
        // Unlike HMS Core, this stub does not refuse calls made on the main thread.
        if (appId == null || appId.isEmpty()) {
            throw new ApiException("the app id is empty: is client/app_id in agconnect-services.json?");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = appId + "/" + scope + "/" + context.getPackageName() + "/" + androidId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException("SHA-256 is not available: " + e.getMessage());
        }
    }
}
