package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.payment.AliPayUtil;
import com.mivenex.payment.WXPayUtil;

/**
 * Step "pay": asks the server (cfg "code") for an order of the product the pay screen was opened
 * for (swap "pay.product": "service" or a module id), then hands the order to the payment app
 * named by cfg "method" (alipay, wxpay). The outcome comes later from that app (AliPayUtil,
 * WXPayUtil); a WeChat that cannot take the order ends the step with EC2110.
 */
public class ActionPayOrder implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode map, int slot, int vid) {
		// Product and channel go into the chain's fields, so the order request carries them.
		map.set("product", UtilsApp.gsSwap().get("pay.product"));
		map.set("channel", cfg.get("method"));
		Command.sendTcp(cfg.get("code"), cfg, map, UtilsField.getCmdMode(cfg), slot);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {
		TreeNode order = result.node("body");
		// Any method other than wxpay goes to Alipay.
		if (cfg.get("method").equals("wxpay")) {
			WXPayUtil.init();
			if (!WXPayUtil.payReq(order))
				UtilsField.setRetCode(result, "EC2110");
		} else {
			AliPayUtil.payReq(order);
		}
	}

	@Override
	public String type() {
		return "pay";
	}
}
