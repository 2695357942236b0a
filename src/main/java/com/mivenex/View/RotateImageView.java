package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;

import com.mivenex.Utils.AssetsUtil;

/** Asset image drawn rotated by a degree around a centre point. */
public class RotateImageView extends LImageView {
	float _degree, _cx, _cy;

	public RotateImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	// The image is drawn in onDraw, so that it turns.
	@Override
	public void setImage(String name) {
		setImageDrawable(AssetsUtil.getDrawable(getContext(), name));
	}

	public void setDegree(float degree) {
		_degree = degree;
		invalidate();
	}

	public void setCenter(float cx, float cy) {
		_cx = cx;
		// In view pixels. This does not redraw, so set the centre before setDegree, or it shows
		// only on the next draw.
		_cy = cy;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore keep the rotation from carrying over to later drawing on this canvas.
		canvas.save();
		canvas.rotate(_degree, _cx, _cy);
		super.onDraw(canvas);
		canvas.restore();
	}
}
