package com.mivenex.istartcar.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.mivenex.export.UtilsVar;
import com.mivenex.payment.WXPayUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands a payment's result to <package>.wxapi.WXPayEntryActivity: the result goes to
 * wxpay.flag / wxpay.msg, where WXPayUtil.payRsp reads it and tells the user.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent the WeChat SDK cannot handle closes the activity at once.
		if (!WXAPIFactory.createWXAPI(this, WXPayUtil.wxappid).handleIntent(getIntent(), this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// The message is stored first, with null as "", so payRsp finds both values set.
			UtilsVar.setString("wxpay.msg", resp.errStr == null ? "" : resp.errStr);
			// WeChat's error code as text; 0 means the payment succeeded.
			UtilsVar.setString("wxpay.flag", "" + resp.errCode);
			WXPayUtil.payRsp();
		}
		// Any response closes the activity, a payment result or not.
		finish();
	}
}
