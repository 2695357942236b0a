/*
 * Wraps the WeChat open SDK for app payment. init runs once: it picks the app id from the
 * application object or falls back to config, creates the IWXAPI on the top activity and registers
 * it, and onRegister retries a failed registration. payReq copies the server's prepay fields into
 * a PayReq, records the pending payment in UtilsVar and hands the request to WeChat. payRsp later
 * reads a result code stored in UtilsVar and shows the matching alert.
 */
package com.mivenex.payment;

import android.util.Log;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayUtil {
	private static IWXAPI _wx;
	/**
	 * True only after registerApp succeeded; onRegister retries while it is false.
	 */
	private static boolean wxreg;
	private static boolean isinit;
	public static String wxappid;
	private static final int TIMELINE_SUPPORTED_VERSION = Build.TIMELINE_SUPPORTED_SDK_INT;
	
	public static void init() {
		if (!isinit) {
			isinit = true;

			// An empty application app id falls back to application.third.weixin.appid from the
			// app config.
			if (MyApplication.getInstance().wxappid().isEmpty()) {
				wxappid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
			} else {
				wxappid = MyApplication.getInstance().wxappid();
			}
			_wx = WXAPIFactory.createWXAPI(ConfigActivity.topActivity(), null);
			if (_wx != null) {
				if (_wx.registerApp(wxappid)) {
					wxreg = true;
				} else {
					wxreg = false;
				}
			}
		}
    }
	
	public static void onRegister() {
		// Requires init to have run first, since wxappid stays null until then.
		if (!wxreg && !wxappid.isEmpty()) {
			if (_wx != null) {
				if (_wx.registerApp(wxappid)) {
					wxreg = true;
				} else {
					wxreg = false;
				}
			}
		}
	}
	
	public static void checkWexin() {
		int wxSdkVersion = _wx.getWXAppSupportAPI();
		// The installed version is shown in hex and compared with the SDK's timeline-support
		// constant.
		if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
			Toast.makeText(MyApplication.getInstance(),
					"wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline supported",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(MyApplication.getInstance(),
					"wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported",
					Toast.LENGTH_LONG).show();
		}
	
	}
	
	public static void openWexin() {
		_wx.openWXApp();
	}
	
	public static boolean payReq(TreeNode rsp) {
    	PayReq req = new PayReq();
    				
    	genPayReq(req, rsp);
    	UtilsVar.setPayJump("1");
		UtilsVar.setPaySsn(rsp.get("sys_ssn"));
		UtilsVar.setPayDate(DateTime.format("Ymd"));		
		// The boolean comes from sendReq; the payment outcome arrives separately and is handled by
		// payRsp.
		return _wx.sendReq(req);
	}
	
	public static void payRsp() {
		int value;
		
		if (UtilsVar.getString("wxpay.flag").length() > 0) {
			// An empty flag means no pending result; a non-numeric value would make parseInt
			// throw.
			value = Integer.parseInt(UtilsVar.getString("wxpay.flag"));
			String msg = UtilsVar.getString("wxpay.msg");

			// Clearing the flag before acting makes each stored result show its alert only once.
			UtilsVar.setString("wxpay.flag", "");
		    switch (value) {
			case BaseResp.ErrCode.ERR_OK:	//成功
				// On success the widget is removed and the payment time is stored per device id,
				// as AliPayUtil does.
				ConfigActivity.topActivity().removeWidget();
				UtilsVar.setString("pay.check." + UtilsField.tid(), "" + System.currentTimeMillis() / 1000);

				UtilsDialog.showAlert("支付成功", "微信支付成功！充值成功！！", "确定", null);

				Log.i("lzhwxpay", "------支付成功------" + msg);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				UtilsDialog.showAlert("支付失败", "用户取消支付！", "确定", null);
				Log.i("lzhwxpay", "----------用户取消支付------" + msg);
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				UtilsDialog.showAlert("支付失败", "发送到微信失败！", "确定", null);
				Log.i("lzhwxpay", "------支付失败------" + msg);
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				UtilsDialog.showAlert("支付失败", "用户没有授权！", "确定", null);
				Log.i("lzhwxpay", "------支付失败------" + msg);
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				UtilsDialog.showAlert("支付失败", "当前微信版本不支持！", "确定", null);
				Log.i("lzhwxpay", "----------当前微信版本不支持------" + msg);
				break;
			default:
				UtilsDialog.showAlert("支付失败", "未知错误！请确认支付结果，请过一段时间查询后再操作！！", "确定", null);
				Log.i("lzhwxpay", "------支付失败------" + msg);
				break;
		    }
		}
	}
	
    private static String buildTransaction(final String type) {
    	// Produces the type followed by the current millisecond count, or just the count when type
    	// is null.
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }
    
    private static void genPayReq(PayReq req, TreeNode rsp) {
    	// Each lowercase server key maps directly onto its PayReq field, with no conversion or
    	// validation.
    	req.appId = rsp.get("appid");
        req.partnerId = rsp.get("partnerid");
        req.prepayId = rsp.get("prepayid");
        req.packageValue = rsp.get("package");
        req.nonceStr = rsp.get("noncestr");
        req.timeStamp = rsp.get("timestamp");
        req.sign = rsp.get("sign");
    }

}
