// Stand-in for Huawei HMS Core's HmsMessaging: subscribes the app to push topics. With no HMS
// service here, the topics are kept in the app's SharedPreferences "hms_messaging", key "topics".
package com.huawei.hms.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class HmsMessaging {

    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** An empty topic is refused: it is logged and not kept. */
    public void subscribe(String topic) {
        // Returns nothing here; in HMS Core subscribe returns a Task with the outcome.
        if (topic == null || topic.isEmpty()) {
            Log.w("HmsMessaging", "subscribe: the topic is empty");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_messaging", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
    }
}
