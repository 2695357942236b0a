/*
 * Builds a status image plus a companion TextView in the same bounds. create shows
 * status.default.normal, and updateField decides visibility from the value returned by
 * FormatterHelper. When shown, updateField picks the status.<value> subnode (or status.default)
 * and sets that entry's normal image as the background. _act, _imgNor and _imgSel track the chosen
 * status entry.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgSt extends IViewCreator {
	LImageView _view;
	TextView _label;
	/**
	 * This declaration hides the inherited _node, so create and updateField read and write this
	 * copy.
	 */
	TreeNode _node;
	TreeNode _act;
	String _imgNor;
	String _imgSel;
	int _idx;
	
	public void onResize()
	{
		super.initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_view.setLayoutParams(lp);
	}

	public int create(int idx,MyRelativeLayout parent, TreeNode av, Rect rect, float scale) {
		super.create(idx,parent, av, rect, scale);
		_view = new LImageView(parent.getContext());
		_label = new TextView(parent.getContext());
		_idx = idx;
		// Unlike the other creators here, _trans is taken from the parent layout.
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = av;
		_parent = parent;
		
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		
		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_act = _node.node("status.default");
		_view.setImage(_imgNor); 
		// The image and the label are hidden together.
		if (av.get("visibile.default").equals("1") != true ) {
			_view.setVisibility(View.GONE);
			_label.setVisibility(View.GONE);
		}  
		parent.addView(_view,lp);  
		parent.addView(_label,lp);  
 
		return 0;
	}
	@Override
	public boolean setField(TreeNode fields) {
		return true;
	}
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean updateField(TreeNode fields) {
		TreeNode cv = _node.node("visibile");
		String ff = _node.get("field");
		int shv = 0;
		if (ff.isEmpty() ==false ) {
			// Visibility is keyed on the formatted value, while the status lookup below uses the
			// raw field value.
			String fdt = FormatterHelper.get(_node, fields);
			if (fdt.isEmpty())
				fdt = "default";
			String vis = cv.get(fdt);
			if (vis.isEmpty())
				vis = cv.get("default");
			if (vis.equals("1")||vis.equalsIgnoreCase("true")) {
				// Visibility is set without checking the current state first, unlike the other
				// creators.
				_view.setVisibility(View.VISIBLE);
				_label.setVisibility(View.VISIBLE); 
				shv = 1;
			}
			else {
				_view.setVisibility(View.GONE);
				_label.setVisibility(View.GONE);
			}
		}
		if (shv == 0) return true;
		TreeNode ci = _node.node("status");
		ff = _node.get("field");
		if (ff.isEmpty()) return true;
		String fdt = fields.get(ff);
		if (fdt.isEmpty()) fdt = "default";
		// A status entry is used only if its normal image is non-empty. For example, value "2"
		// with status.2.normal "on.png" selects status.2, while value "9" with no such entry
		// selects status.default.
		String ist = ci.get(fdt+".normal");
		if (ist.isEmpty() == false) {
			_act = ci.node(fdt);
		} else {
			_act = ci.node("default");
		} 
		_imgNor = _act.get("normal");
		_imgSel = _act.get("selected");
		// An empty normal name leaves the previous background in place.
		if (_imgNor.isEmpty() != true)
			_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}
}
