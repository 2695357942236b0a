package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** A short toast at the given gravity, posted to the main thread. */
public class ToastUtil {
	public static void makeText(final String text, final int gravity) {
		// Posted, so it may be called from any thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			Toast t = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
			t.setGravity(gravity, 0, 0);
			t.show();
		});
	}
}
