/*
 * Builds an image button from a config node. create reads the bounds, the normal and selected
 * image names, alpha and default visibility, then wires touch, click and optional long-click
 * listeners before adding the button to the parent. onResize recomputes the same margins and size
 * after initSize. updateField later shows or hides the button based on a data field's value,
 * looked up in the "visibile" map. Clicks are throttled through _lsact, which the click listener
 * reads and writes.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
	LImageButton _view;
	/**
	 * Image names read once in create; the touch listener swaps between them.
	 */
	String _imgNor;
	String _imgSel;
	public void onResize()
	{
		super.initSize();
		// The MATCH_PARENT arguments are placeholders, since width and height are overwritten with
		// the scaled size below.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_view.setLayoutParams(lp);
	}

	/**
	 * Always returns 0, whereas the label and rotate creators return ih when "hasspace" is "1".
	 */
	public int create(int idx,MyRelativeLayout parent, TreeNode av, Rect rect, float scale) {
		super.create(idx,parent, av, rect, scale);
		_vidx = idx;
		_gv = _view = new LImageButton(parent.getContext());
		_prect = new Rect(rect);
		_node = av;
		_parent = parent;
		initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;

		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		float alpha = _node.getFloat("status.alpha"); 
		// Any value other than exactly "1", including an empty one, starts the button as GONE.
		if (av.get("visibile.default").equals("1") != true )
			_view.setVisibility(View.GONE);

		_view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
		// A normal image name starting with '@' (e.g. "@icon") goes through setImage and gets no
		// touch listener, so it shows no selected state. A plain name such as "btn.png" gets the
		// press-swap listener instead.
		if (_imgNor.isEmpty() ==false && _imgNor.charAt(0)=='@')
			_view.setImage(_imgNor);
		else {
			_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down, button-press, hover-enter and move show the selected image, and every
                    // other action restores the normal one. Returning false leaves the event
                    // unconsumed, so the click and long-click listeners still fire.
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                            || event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getAction() == MotionEvent.ACTION_MOVE) {
                        // An empty selected name keeps the normal background while pressed.
                        if (_imgSel.isEmpty() == false) {
                            _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgSel));
                        }
                    } else {
                        _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _imgNor));
                    }
                    return false;
                }
            });
		}
 
		_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View e) {
				long ts = System.currentTimeMillis();
				// Clicks within 900 ms of the last accepted one are dropped. For example, after a
				// click is accepted at 1000, one at 1500 is ignored (500 < 900) and one at 1950
				// runs (950 ≥ 900).
				if (ts - _lsact < 900)
					return;
				_lsact = ts;
				
				if (_node.has("action")) {
					// The whole node is passed here, while a long click passes only its
					// "longclick" subnode.
					CmdHelper.viewAction(_vidx, _node,null,_trans);
				}
			}
			
		});
		
		if (_node.has("longclick")) {
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View e) {
					if (_node.has("longclick")) {
						CmdHelper.viewAction(_vidx, _node.node("longclick"),null,_trans);
					}
					// Returning false leaves the long press unhandled, so Android still delivers a
					// click on release, subject to the 900 ms throttle.
					return false;
				}
			});
		}
		// An alpha at or below 0.0001 leaves the view's default opacity.
		if (alpha > 0.0001)
			_view.setAlpha(alpha);
		
		parent.addView(_view,lp); 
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
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode fields) {
		// The field's value selects a key in "visibile". An empty value uses "empty" if that key
		// is configured, otherwise "default", and a missing key also falls back to "default". For
		// example, with field "power", value "on" and visibile.on "0", the button becomes GONE.
		// With no field configured, nothing changes.
		TreeNode cv = _node.node("visibile");
		String ff = _node.get("field");
		if (ff.isEmpty() == false) {
			String fdt = fields.get(ff);
			if (fdt.isEmpty()) {
				if (cv.get("empty").isEmpty() == false) {
					fdt = "empty";
				} else
					fdt = "default";
			}
			String vis = cv.get(fdt);
			if (vis.isEmpty()) vis = cv.get("default");
			if (vis.equals("1")||vis.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE)
					_view.setVisibility(View.VISIBLE);
			}
			else {
				if (_view.getVisibility() != View.GONE)
					_view.setVisibility(View.GONE);
			}
		}
		return true;
	}

	/**
	 * Starts at 0, so the first click always passes the 900 ms check.
	 */
	long _lsact = 0;
}
