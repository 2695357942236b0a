package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;

/** Asset image drawn rotated by a degree around a centre point. */
public class RotateImageView extends LImageView {
	float _degree, _cx, _cy;

	public RotateImageView(Context context) {
		super(context);
	}

	public void setDegree(float degree) {
		_degree = degree;
		invalidate();
	}

	public void setCenter(float cx, float cy) {
		_cx = cx;
		_cy = cy;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(_degree, _cx, _cy);
		super.onDraw(canvas);
		canvas.restore();
	}
}
