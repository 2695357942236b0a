package com.mivenex.View;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Content layout of a screen: _iw/_ih are its real pixel size, _vw/_vh the configured size the
 * widget positions are given in.
 */
public class MyRelativeLayout extends RelativeLayout {
	public int _iw, _ih, _vw, _vh, _title_height;
	/**
	 * Given to every widget built in this layout; "" when there is none.
	 */
	public String _trans = "";

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public String trans() {
		return _trans;
	}
}
