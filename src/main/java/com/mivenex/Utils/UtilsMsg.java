package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;

/**
 * Answers from the car server to the waiting steps, and the pushed device status.
 */
public class UtilsMsg {
	// st 0: body is the reply (JSON); st 1: body is the error code of a failed connection.
	public static void process(CmdRequest req, int st, String body) {
		if (st != 0) {
			// On a failed connection the error code is passed on as the reply's ret code.
			response(req._slot, req._mode, body);
			return;
		}
		TreeNode reply = new TreeNode();
		TreeJson.parse(reply, body);
		// Device state in the reply is merged before the waiting step gets the reply, so that step
		// already sees the new fields.
		if (reply.has("body.lloc"))
			merge(reply.node("body"));
		CmdHelper.reply(req._slot, reply);
	}

	public static void response(int slot, int mode, String code) {
		TreeNode out = new TreeNode();
		UtilsField.setRetCode(out, code);
		CmdHelper.sendMessage(slot, 0, out);
	}

	// A pushed status; replies that carry a device's state are merged the same way.
	public static void status(CmdRequest req) {
		TreeNode st = new TreeNode();
		TreeJson.parse(st, req._rsp);
		merge(st);
	}

	// A device's state, {"tid":..,"lloc":{..}, other fields}, merged into that device.
	static void merge(TreeNode st) {
		TreeNode dev = UtilsField.getDevice(st.get("tid"));
		// Status for a device that is not in the list is dropped.
		if (dev == null)
			return;
		dev.copy(st);
		// Online is worked out again after the copy, because gsmol or gpsol may have changed.
		UtilsField.updateOnline(dev.node("lloc"));
		UtilsField.sendUpdate(0, null);
	}
}
