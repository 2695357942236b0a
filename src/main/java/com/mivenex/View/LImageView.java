package com.mivenex.View;

import android.content.Context;
import android.widget.ImageView;

import com.mivenex.Utils.AssetsUtil;

/** ImageView that shows an asset image by name. */
public class LImageView extends ImageView {
	public LImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImage(String name) {
		setImageDrawable(AssetsUtil.getDrawable(getContext(), name));
	}
}
