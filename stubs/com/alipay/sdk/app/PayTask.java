// Stand-in for the Alipay SDK's PayTask: pays an order through the Alipay app. No Alipay app can
// be reached here, so every payment ends unpaid, as one the user did not complete.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private static volatile String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocks the calling thread, so call it off the main thread. The map has "resultStatus",
     * "result" and "memo": "4000" for an empty order, else "6001" (not paid), unless a test set
     * the next status with setNextResultForTest.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        String forced = nextResultStatus;
        nextResultStatus = null;
        if (forced != null) {
            answer.put("resultStatus", forced);
            answer.put("memo", "");
        } else if (orderInfo == null || orderInfo.isEmpty()) {
            answer.put("resultStatus", "4000");
            answer.put("memo", "the order info is empty");
        } else {
            // Every non-empty order ends unpaid here; the real SDK opens the Alipay app and
            // answers "9000" when payment succeeds.
            answer.put("resultStatus", "6001");
            answer.put("memo", alipayInstalled() ? "the Alipay app cannot be reached from this build"
                    : "no payment app: Alipay is not installed");
        }
        answer.put("result", "");
        return answer;
    }

    /** For tests only (the app never calls it): the status the next payV2 call answers, once. */
    public static void setNextResultForTest(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private boolean alipayInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
