package com.mivenex.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.export.UtilsDialog;

/** Runtime permission requests. */
public class PermissionUtils {
	/**
	 * Asks for permission unless it is granted. When Android says the user should be told why
	 * (he refused before), the confirm lang.permission.alert comes first; declining it closes the
	 * current screen if finishActivity is set.
	 */
	public static void requestPermission(final Activity activity, final int requestId, final String permission,
			final boolean finishActivity) {
		if (activity == null
				|| ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			return;
		// With no rationale due, which includes the first request, Android is asked directly.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
			return;
		}
		// The first handler runs on confirm and asks again. The second runs on decline.
		UtilsDialog.showConfirm("lang.permission.alert", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
			}
		}, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (finishActivity)
					ControllerHelper.popControler(true);
			}
		});
	}
}
