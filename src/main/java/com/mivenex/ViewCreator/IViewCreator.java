package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * A widget built from its config node. Positions "left", "top", "width", "height" are in the
 * screen's configured units and scale by rate to pixels inside the parent rect; a missing width or
 * height takes the rest of the rect.
 */
public abstract class IViewCreator {
	public int _vidx;
	public String _name = "";
	protected TreeNode _node;
	protected MyRelativeLayout _parent;
	protected Rect _prect = new Rect();
	protected String _trans = "";
	protected View _gv;
	protected float _rate = 1;
	/**
	 * Pixel position and size, filled in by initSize.
	 */
	protected float il, it, iw, ih;

	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float rate) {
		_vidx = vidx;
		_parent = parent;
		_node = node;
		// Copied, so later changes to the caller's rect do not move this widget.
		_prect = new Rect(prect);
		_rate = rate;
		_trans = parent.trans();
		return 0;
	}

	public void initSize() {
		TreeNode n = _node;
		// Example: prect left 0, "left" 100, rate 1.5 gives il 150. A missing width gives iw =
		// prect.right - il.
		il = _prect.left + n.getFloat("left") * _rate;
		it = _prect.top + n.getFloat("top") * _rate;
		iw = n.has("width") ? n.getFloat("width") * _rate : _prect.right - il;
		ih = n.has("height") ? n.getFloat("height") * _rate : _prect.bottom - it;
	}

	public View getView() {
		return _gv;
	}

	public void onResize() {
	}

	public String getLabel() {
		return null;
	}

	public boolean updateField(TreeNode fields) {
		return true;
	}

	public boolean setField(TreeNode fields) {
		return true;
	}

	public boolean verify() {
		return true;
	}

	public void flashing(int times, int ms) {
	}

	public void viewDidAppear() {
	}

	public void changeLang(TreeNode lang) {
	}
}
