package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;

/**
 * A sheet of choices sliding from the bottom of the screen with a cancel button under it:
 * new ActionSheetDialog(ctx).builder().addSheetItem(...).show(). Picking an item closes the
 * sheet, then calls its listener.
 */
public class ActionSheetDialog {
	/**
	 * ARGB colours for the item text.
	 */
	public enum SheetItemColor {
		Blue(0xFF037BFF), Red(0xFFFD4A2E);

		final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		// which: the item's position in the sheet, from 0.
		void onClick(int which);
	}

	final Context _context;
	Dialog _dialog;
	LinearLayout _items;
	TextView _cancel;
	View.OnClickListener _cancelClick;
	/**
	 * The number of items added so far; it also gives each new item its index.
	 */
	int _count = 0;

	public ActionSheetDialog(Context context) {
		_context = context;
	}

	int dp(float v) {
		return DensityUtil.dip2px(_context, v);
	}

	GradientDrawable round() {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(10));
		return bg;
	}

	TextView row(String text, int color) {
		TextView tv = new TextView(_context);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		tv.setMinHeight(dp(50));
		return tv;
	}

	/**
	 * Must be called before the other methods, because it creates _dialog, _items and _cancel,
	 * which they use.
	 */
	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(_context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(8), 0, dp(8), dp(8));

		_items = new LinearLayout(_context);
		_items.setOrientation(LinearLayout.VERTICAL);
		_items.setBackground(round());
		// The items sit in a ScrollView, so a long list scrolls while the cancel button stays
		// below it.
		ScrollView scroll = new ScrollView(_context);
		scroll.addView(_items);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		String cancel = Lang.get("lang.common.keys.cancel");
		// Falls back to "Cancel" when the language has no text for it.
		_cancel = row(cancel.isEmpty() ? "Cancel" : cancel, SheetItemColor.Blue.color);
		_cancel.setBackground(round());
		_cancel.setOnClickListener(v -> {
			// dismiss, not cancel, so the listener set by setCancelClick does not run a second
			// time; _cancelClick is called once, directly.
			_dialog.dismiss();
			if (_cancelClick != null)
				_cancelClick.onClick(v);
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(8);
		root.addView(_cancel, lp);

		_dialog = new Dialog(_context);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(root);
		Window w = _dialog.getWindow();
		if (w != null) {
			// A transparent window lets the rounded corners and the side padding show.
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			w.setGravity(Gravity.BOTTOM);
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		_dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		_dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		final int which = _count++;
		// A 1 px divider goes between items, never above the first one.
		if (which > 0) {
			View line = new View(_context);
			line.setBackgroundColor(0xFFDDDDDD);
			_items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// A null colour means blue.
		TextView tv = row(text, (color == null ? SheetItemColor.Blue : color).color);
		tv.setOnClickListener(v -> {
			// The sheet is closed before the listener runs.
			_dialog.dismiss();
			if (listener != null)
				listener.onClick(which);
		});
		_items.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	// Also run when the sheet is closed by back or a touch outside it.
	public ActionSheetDialog setCancelClick(View.OnClickListener listener) {
		// Needs builder first. Back or a touch outside calls the listener with the cancel button
		// as its view.
		_cancelClick = listener;
		_dialog.setOnCancelListener(d -> {
			if (_cancelClick != null)
				_cancelClick.onClick(_cancel);
		});
		return this;
	}

	public void show() {
		// With no items, only the cancel button shows.
		_items.setVisibility(_count > 0 ? View.VISIBLE : View.GONE);
		_dialog.show();
	}
}
