/*
 * View subclass with no drawing or state of its own; its constructors only forward to View, so it
 * works from code or layout XML.
 */
package com.mivenex.imui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

	public WaveView(Context context) {
		super(context);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
