package com.mivenex.View;

import android.content.Context;
import android.widget.ImageView;

import com.mivenex.Utils.AssetsUtil;

/** ImageView whose background is an asset image named by setImage. */
public class LImageView extends ImageView {
	public LImageView(Context context) {
		super(context);
	}

	public void setImage(String name) {
		// Set as the background, so the picture stretches to the view's size.
		setBackground(AssetsUtil.getDrawable(getContext(), name));
	}
}
