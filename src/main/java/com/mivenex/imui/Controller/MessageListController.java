package com.mivenex.imui.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.TitleController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * The message list screen: its configured widgets, and under them (from config "list.top", in the
 * screen's units) the user's messages. They are loaded by the chain "query" (default
 * actions.msg.list) each time the screen shows; the reply's body.rows items have title, content
 * and sdt (epoch seconds). lang.msg.empty is shown when there are none.
 */
public class MessageListController extends TitleController implements IAction.Delegate {
	LinearLayout _list;

	public MessageListController(Context context) {
		super(context);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		if (_vcfg == null)
			return;
		// Screen units to pixels: with 750 units over 1080 px, a list.top of 100 becomes 144 px.
		float rate = _layout._vw > 0 ? (float) _layout._iw / _layout._vw : 1;
		int top = (int) (_vcfg.getFloat("list.top") * rate);
		_list = new LinearLayout(getContext());
		_list.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(_list);
		// The list fills the rest of the layout below top, never less than 0 px high.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_layout._iw, Math.max(0, _layout._ih - top));
		lp.topMargin = top;
		_layout.addView(scroll, lp);
	}

	// Back closes the screen.
	@Override
	protected void initTitleView() {
		if (_vcfg != null)
			initFormTitleView();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		if (_vcfg == null)
			return;
		String key = _vcfg.get("query");
		// The query runs every time the screen appears, so the list is fresh on each return to it.
		CmdHelper.ctrlAction(key.isEmpty() ? "actions.msg.list" : key, this, _vid, _trans);
	}

	TextView text(String s, float size, int color) {
		TextView tv = new TextView(getContext());
		tv.setText(s);
		tv.setTextSize(size);
		tv.setTextColor(color);
		return tv;
	}

	void showRows(TreeNode rows) {
		if (_list == null)
			return;
		// Each reply replaces the whole list.
		_list.removeAllViews();
		// 12 dp, in pixels for this screen's density.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (String k : rows.enumerator(-1)) {
			TreeNode row = rows.node(k);
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(pad, pad / 2, pad, pad / 2);
			TextView title = text(row.get("title"), 16, Color.BLACK);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			item.addView(title);
			item.addView(text(row.get("content"), 14, Color.DKGRAY));
			item.addView(text(DateTime.format(row.get("sdt"), "Y-m-d h:i", 0), 12, Color.GRAY));
			_list.addView(item);
		}
		// After the loop, so the empty text shows only when there are no rows.
		if (rows.size() == 0) {
			TextView empty = text(Lang.get("lang.msg.empty"), 14, Color.GRAY);
			empty.setPadding(pad, pad, pad, pad);
			_list.addView(empty);
		}
	}

	@Override
	public void beginExecute(int code, TreeNode msg) {
	}

	@Override
	public void finishExecute(int code, TreeNode msg) {
		// A reply without a message leaves the list as it was.
		if (msg != null)
			showRows(msg.node("body.rows"));
	}

	@Override
	public void exceptinExecute(int code, TreeNode msg) {
	}

	@Override
	public void endExecute(int code, TreeNode msg) {
	}
}
