package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs action chains. A chain is a config node whose "step" children run in order (a node with
 * an "action" key and no steps is a chain of one). Each step names a registered action; two are
 * built in: "cmd" sends the transaction "code", "show" opens the screen "name" (mode "login":
 * alone). A step answers its
 * slot with sendMessage: status 0 with no error code in "sys_head.ret" goes on to the next step,
 * anything else ends the chain, shows the error code's text and runs the step's "fail" chain.
 */
public class CmdHelper {
	/**
	 * Built on first use; MyApplication adds its own actions to the same map.
	 */
	static TreeMap<String, Class> _reg;
	/**
	 * Steps waiting for an answer, by slot. A slot is removed once answered, so a late or second
	 * answer is ignored.
	 */
	static final Map<Integer, Run> _slots = new HashMap<>();
	/**
	 * Numbering starts at 1, so slot 0 never names a waiting step.
	 */
	static int _nextSlot = 1;
	static final Handler _h = new Handler(Looper.getMainLooper());

	static class Run {
		ArrayList<TreeNode> steps = new ArrayList<>();
		int pos = 0, vid, slot;
		TreeNode fields, last;
		String trans;
		IAction.Delegate deleg;
		IAction action;
		Runnable timer;
	}

	static synchronized TreeMap<String, Class> reg() {
		if (_reg == null) {
			_reg = new TreeMap<>();
			_reg.put("delay", ActionMngDelay.class);
			_reg.put("finish", ActionMngFinish.class);
			_reg.put("alert", ActionDialogAlert.class);
			_reg.put("tips", ActionDialogTips.class);
			_reg.put("input", ActionMngInput.class);
			_reg.put("check", ActionFieldCheck.class);
			_reg.put("compare", ActionFieldCompare.class);
			_reg.put("parse", ActionFieldParser.class);
			_reg.put("touch", ActionFieldTouch.class);
			_reg.put("vibrate", ActionDeviceVibrate.class);
			_reg.put("setstatus", ActionDeviceSetStatus.class);
			_reg.put("start", ActionDeviceStart.class);
			_reg.put("modtips", ActionModuleTips.class);
			_reg.put("login", ActionMngLogin.class);
			_reg.put("paswd", ActionMngSetPaswd.class);
			_reg.put("module", ActionModuleCheck.class);
			_reg.put("thirdauth", ActionThirdAuth.class);
			_reg.put("qq", ActionThirdQQ.class);
			_reg.put("weixin", ActionThirdWexin.class);
			_reg.put("touchid", ActionTouchId.class);
			_reg.put("drawpwd", ActionDrawPwd.class);
			_reg.put("locale", ActionLocaleUpdate.class);
			_reg.put("pushreg", ActionDevicePushReg.class);
			_reg.put("bleconn", ConnBluetooth.class);
			_reg.put("pay", ActionPayOrder.class);
			_reg.put("voice", ActionVoice.class);
			MyApplication.getInstance().initAction(_reg);
		}
		return _reg;
	}

	public static int ctrlAction(String key, int vid, String trans) {
		return ctrlAction(key, null, vid, trans);
	}

	public static int ctrlAction(String key, IAction.Delegate deleg, int vid, String trans) {
		return execute(UtilsApp.gsAppCfg().node(key), vid, deleg, false, trans);
	}

	// A widget's "action": an action key, or the chain itself written under "action".
	public static int viewAction(int vid, TreeNode node, TreeNode argv, String trans) {
		TreeNode chain = node.node("action").size() > 0 ? node.node("action")
				: UtilsApp.gsAppCfg().node(node.get("action"));
		return run(chain, vid, null, trans, argv);
	}

	public static int execute(TreeNode chain, int vid, IAction.Delegate deleg, boolean wait, String trans) {
		if (wait)
			UtilsDialog.showWaiting();
		return run(chain, vid, deleg, trans, null);
	}

	static int run(TreeNode chain, int vid, IAction.Delegate deleg, String trans, TreeNode argv) {
		Run r = new Run();
		for (String k : chain.node("step").enumerator(-1))
			r.steps.add(chain.node("step").node(k));
		// A node with "action" but no steps runs as its own single step.
		if (r.steps.isEmpty() && chain.has("action"))
			r.steps.add(chain);
		if (r.steps.isEmpty()) {
			if (deleg != null)
				deleg.exceptinExecute(-1, null);
			// Empty chain: -1, and the delegate hears a failure without ever getting beginExecute.
			return -1;
		}
		r.vid = vid;
		r.deleg = deleg;
		r.trans = trans == null ? "" : trans;
		r.fields = new TreeNode();
		// Fields start from the named transaction's saved fields, then argv is copied in; the view
		// receives the merged set.
		if (!r.trans.isEmpty())
			r.fields.copy(UtilsApp.gsTrans().node(r.trans));
		if (argv != null)
			r.fields.copy(argv);
		ViewHelper.setField(vid, r.fields);
		if (deleg != null)
			deleg.beginExecute(0, r.fields);
		next(r);
		return 0;
	}

	static void next(Run r) {
		// Every step passed: the delegate gets finish then end, with the last message a step
		// answered with (null if none did).
		if (r.pos >= r.steps.size()) {
			UtilsDialog.hideWaiting();
			if (r.deleg != null) {
				r.deleg.finishExecute(0, r.last);
				r.deleg.endExecute(0, r.last);
			}
			return;
		}
		TreeNode step = r.steps.get(r.pos);
		// Registered before the step starts, so an answer sent from inside execute already finds
		// its slot.
		synchronized (_slots) {
			r.slot = _nextSlot++;
			_slots.put(r.slot, r);
		}
		r.action = null;
		String name = step.get("action");
		if (name.equals("cmd")) {
			// No step timer for cmd: the slot waits for the reply or the request's own failure.
			Command.sendTcp(step.get("code"), step, r.fields, UtilsField.getCmdMode(step), r.slot);
			return;
		}
		if (name.equals("show")) {
			if (step.get("mode").equals("login"))
				ControllerHelper.showLogin(step.get("name"));
			else
				ControllerHelper.show(step.get("name"), r.trans);
			// A show step passes as soon as the screen is opened.
			sendMessage(r.slot, 0, null);
			return;
		}
		// An unknown name gives null, and the call below throws; the step then fails like any
		// other.
		Class cls = reg().get(name);
		try {
			r.action = (IAction) cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			sendMessage(r.slot, -1, null);
			return;
		}
		// Saved first: a step that answers at once starts the next step, which overwrites r.slot.
		int slot = r.slot;
		r.action.execute(step, r.fields, slot, r.vid);
		// Armed only when execute did not answer at once.
		if (hasSlot(slot))
			arm(r, step);
	}

	// A step still waiting when its "timeout" (ms, default 60 s) passes is asked once more if it
	// is a delegate (it may answer or go on waiting); otherwise it fails.
	static void arm(final Run r, final TreeNode step) {
		final int slot = r.slot;
		r.timer = () -> {
			if (!hasSlot(slot))
				return;
			if (r.action instanceof IAction.Delegate) {
				((IAction.Delegate) r.action).exceptinExecute(-1, null);
				if (hasSlot(slot))
					arm(r, step);
			} else {
				sendMessage(slot, -1, null);
			}
		};
		int ms = step.getInt("timeout");
		// Timeout 0 or unset: 60,000 ms.
		_h.postDelayed(r.timer, ms > 0 ? ms : 60000);
	}

	public static boolean hasSlot(int slot) {
		synchronized (_slots) {
			return _slots.containsKey(slot);
		}
	}

	// Stops a waiting step's timeout: it then waits for its answer without limit.
	public static void delSlot(int slot) {
		Run r;
		synchronized (_slots) {
			r = _slots.get(slot);
		}
		// The slot stays registered, so a later answer still moves the chain on.
		if (r != null && r.timer != null)
			_h.removeCallbacks(r.timer);
	}

	public static void sendMessage(int slot, int status, TreeNode msg, boolean hideWaiting) {
		if (hideWaiting)
			UtilsDialog.hideWaiting();
		sendMessage(slot, status, msg);
	}

	public static void sendMessage(final int slot, final int status, final TreeNode msg) {
		// Answers from other threads are reposted, so chains only advance on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_h.post(() -> sendMessage(slot, status, msg));
			return;
		}
		Run r;
		synchronized (_slots) {
			// Removing the slot first turns a second answer for it into a no-op.
			r = _slots.remove(slot);
		}
		if (r == null)
			return;
		if (r.timer != null)
			_h.removeCallbacks(r.timer);
		if (msg != null)
			r.last = msg;
		String ret = msg == null ? "" : msg.get("sys_head.ret");
		// Status 0 with any other ret still fails.
		boolean ok = status == 0 && (ret.isEmpty() || ret.equals("000000"));
		TreeNode step = r.steps.get(r.pos);
		// A 303 command's answer, from the server or the key: its success sound, or its error's.
		if (step.get("action").equals("cmd") && step.get("code").startsWith("303")) {
			if (ok)
				MediaUtil.onSuccess(step.get("code"));
			else if (!ret.isEmpty())
				MediaUtil.onError(ret);
		}
		if (ok) {
			r.pos++;
			next(r);
			return;
		}
		UtilsDialog.hideWaiting();
		if (!ret.isEmpty())
			showError(ret, msg.get("sys_head.msg"));
		if (step.has("fail"))
			execute(step.node("fail"), r.vid, null, false, r.trans);
		if (r.deleg != null) {
			// A failure by error code alone (status 0) reaches the delegate as -1.
			r.deleg.exceptinExecute(status == 0 ? -1 : status, msg);
			r.deleg.endExecute(-1, msg);
		}
	}

	// The error code's text (lang.error.<code>), else the server's message, else the code.
	static void showError(String code, String srvmsg) {
		String text = Lang.get("lang.error." + code);
		if (text.isEmpty())
			text = srvmsg.isEmpty() ? code : srvmsg;
		UtilsDialog.showAlert(Lang.get("lang.common.keys.info"), text, Lang.get("lang.common.keys.ok"), null);
	}

	// The server's reply to a step's request: the step sees it first, then the chain goes on.
	public static void reply(final int slot, final TreeNode result) {
		_h.post(() -> {
			Run r;
			synchronized (_slots) {
				r = _slots.get(slot);
			}
			if (r == null)
				return;
			String ret = result.get("sys_head.ret");
			// finish sees only good replies; a step may still fail the reply by setting
			// sys_head.ret, since sendMessage reads it again.
			if (r.action != null && (ret.isEmpty() || ret.equals("000000")))
				r.action.finish(r.steps.get(r.pos), result);
			// the answer's body fields feed the next steps
			if (ret.isEmpty() || ret.equals("000000"))
				r.fields.copy(result.node("body"));
			// Status 0: the reply's ret decides whether the chain goes on.
			sendMessage(slot, 0, result);
		});
	}

	// New device status arrived: redraw the screens with it.
	public static void runUpdateState() {
		UtilsField.sendUpdate(0, null);
	}
}
