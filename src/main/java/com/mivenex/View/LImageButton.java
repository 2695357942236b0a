package com.mivenex.View;

import android.content.Context;
import android.widget.ImageButton;

import com.mivenex.Utils.AssetsUtil;

/** ImageButton whose background is an asset image named by setImage. */
public class LImageButton extends ImageButton {
	public LImageButton(Context context) {
		super(context);
	}

	public void setImage(String name) {
		// Set as the background, so the picture stretches to the button's size.
		setBackground(AssetsUtil.getDrawable(getContext(), name));
	}
}
