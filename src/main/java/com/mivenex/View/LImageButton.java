package com.mivenex.View;

import android.content.Context;
import android.widget.ImageButton;

import com.mivenex.Utils.AssetsUtil;

/** ImageButton that shows an asset image by name. */
public class LImageButton extends ImageButton {
	public LImageButton(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImage(String name) {
		setImageDrawable(AssetsUtil.getDrawable(getContext(), name));
	}
}
