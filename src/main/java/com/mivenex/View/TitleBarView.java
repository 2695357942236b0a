package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Title bar of a screen: a back button on the left and the title from "titlebar.title" (a
 * language key). A negative "titlebar.height" hides it; "titlebar.left.action" replaces the back
 * action with a configured chain.
 */
public class TitleBarView extends RelativeLayout {
	Button _left;
	TextView _title;
	Rect _rect = new Rect();

	public TitleBarView(Context context) {
		super(context);
		_title = new TextView(context);
		_title.setGravity(Gravity.CENTER);
		_left = new Button(context);
		_left.setText("<");
		// The title is added before the button, so the button lies on top where they overlap and
		// gets the touches there.
		addView(_title);
		addView(_left);
	}

	public void initView(Rect rect) {
		_rect.set(rect);
		// The title spans the whole rect, so it is centred on the bar, not on the space beside the
		// button.
		LayoutParams lp = new LayoutParams(rect.width(), rect.height());
		lp.addRule(ALIGN_PARENT_BOTTOM);
		_title.setLayoutParams(lp);
		// The button is 1.5 times as wide as it is tall; for example, 40 px high gives 60 px wide.
		LayoutParams bp = new LayoutParams(rect.height() * 3 / 2, rect.height());
		bp.addRule(ALIGN_PARENT_BOTTOM);
		_left.setLayoutParams(bp);
	}

	public void setConfig(final ConfigController ctrl, final TreeNode vcfg) {
		// A hidden bar skips the rest of the setup.
		if (vcfg.getInt("titlebar.height") < 0) {
			setVisibility(GONE);
			return;
		}
		_title.setText(Lang.get(vcfg.get("titlebar.title")));
		if (!vcfg.get("titlebar.color").isEmpty())
			setBackgroundColor(DensityUtil.getArgb(vcfg.get("titlebar.color")));
		if (vcfg.has("titlebar.left.action")) {
			// The action runs with the whole "titlebar.left" node.
			setBtnLeftOnclickListener(v -> CmdHelper.viewAction(ctrl.getVid(), vcfg.node("titlebar.left"), null, ctrl.getTrans()));
		}
		if (vcfg.get("titlebar.left.hidden").equals("1"))
			_left.setVisibility(GONE);
	}

	public void setBtnLeftOnclickListener(OnClickListener l) {
		_left.setOnClickListener(l);
	}
}
