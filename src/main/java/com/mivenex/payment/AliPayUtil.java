/*
 * Launches an Alipay payment from a server order response and reports its outcome. payReq records
 * the pending payment in UtilsVar, runs the blocking SDK call on a new thread, and posts the
 * result map back through a static Handler. The handler branches on the result status: on "9000"
 * it stores the payment time, shows a success alert and pops the current controller, while any
 * other status only shows a toast.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Map;

public class AliPayUtil {

	static final int SDK_PAY_FLAG = 0;
	static final int SDK_AUTH_FLAG = 1;

	/**
	 * Created without an explicit Looper, so it handles messages on the looper of the thread that
	 * first loads this class, not on the payment thread.
	 */
	private static Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					// The Unix-seconds timestamp is stored under a key built from the current
					// device id, the same key WXPayUtil writes on success.
					UtilsVar.setString("pay.check." + UtilsField.tid(), "" + System.currentTimeMillis() / 1000);
					
					UtilsDialog.showAlert("支付成功", "支付宝支付成功！充值成功！！", "确定", null);
					ControllerHelper.popControler(true);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(MyApplication.getInstance(), "支付结果因为支付渠道原因或者系统原因还在等待支付结果确认", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "6001")) {
					Toast.makeText(MyApplication.getInstance(), "用户支付取消", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "6002")) {
					Toast.makeText(MyApplication.getInstance(), "网络连接出错", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "4000")) {
					Toast.makeText(MyApplication.getInstance(), "支付错误", Toast.LENGTH_SHORT).show();					
				} else {
					Toast.makeText(MyApplication.getInstance(), "其它错误", Toast.LENGTH_SHORT).show();
				}
			}
			default:
				break;
			}
		}
	};

	public static void init() {
	}

	public static void payReq(TreeNode rsp) {
		final String orderInfo = rsp.get("package");
		
		// The jump flag, serial number and date are recorded before the payment starts;
		// PayUtils.checkExpire compares today's date with this stored pay date.
		UtilsVar.setPayJump("1");
		UtilsVar.setPaySsn(rsp.get("sys_ssn"));
		UtilsVar.setPayDate(DateTime.format("Ymd"));

		// PayTask blocks, so it must run off the main thread
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MainActivity._mainAct);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				// The raw result map travels as msg.obj and is wrapped in PayResult by the
				// handler.
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

}
