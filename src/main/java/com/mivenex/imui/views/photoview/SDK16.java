package com.mivenex.imui.views.photoview;

import android.view.View;

/**
 * 封装 API 16 的 View.postOnAnimation 调用
 *
 */
public class SDK16 {
    /**
     * View.postOnAnimation exists from API 16, so callers must run on that level or above.
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
