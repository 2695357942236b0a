package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** A toast with an icon (asset image) and a message. */
public class UtilsTips {
	public static void showTips(final String msg, final String image) {
		// Posted to the main thread, so this can be called from any thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			MyApplication ctx = MyApplication.getInstance();
			LinearLayout box = new LinearLayout(ctx);
			box.setGravity(Gravity.CENTER_VERTICAL);
			// An empty image name shows only the text; the icon is 24 dp square.
			if (!image.isEmpty()) {
				ImageView icon = new ImageView(ctx);
				icon.setImageDrawable(AssetsUtil.getDrawable(ctx, image));
				box.addView(icon, DensityUtil.dip2px(ctx, 24), DensityUtil.dip2px(ctx, 24));
			}
			TextView text = new TextView(ctx);
			text.setText(msg);
			box.addView(text);
			Toast t = new Toast(ctx);
			t.setView(box);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		});
	}
}
