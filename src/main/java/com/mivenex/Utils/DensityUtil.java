package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** dp/px conversion, colour parsing and the configured shape ("style.layer") drawables. */
public class DensityUtil {
	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to nearest: 10 dp at density 2.75 is 27.5, giving 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2dip(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	// "RRGGBB" or "#RRGGBB"; an unreadable colour is black.
	public static int getRgb(String color) {
		// Alpha is forced to FF, so "80FF0000" becomes opaque red.
		return 0xFF000000 | (getArgb(color) & 0xFFFFFF);
	}

	// "AARRGGBB", "RRGGBB", with or without '#'.
	public static int getArgb(String color) {
		String c = color.startsWith("#") ? color.substring(1) : color;
		try {
			long v = Long.parseLong(c, 16);
			// Six digits or fewer get alpha FF added. Eight digits are used as-is through the
			// long, so "80FF0000" gives 0x80FF0000.
			return c.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
		} catch (NumberFormatException e) {
			return Color.BLACK;
		}
	}

	// A rounded rectangle: "color", "border.color", "border.width" (dp), "radius" (dp).
	public static Drawable getLayer(TreeNode layer) {
		Context ctx = MyApplication.getInstance();
		GradientDrawable d = new GradientDrawable();
		d.setColor(getArgb(layer.get("color")));
		// A border is drawn only when border.color is set. A missing width reads as 0.
		if (!layer.get("border.color").isEmpty())
			d.setStroke(dip2px(ctx, layer.getFloat("border.width")), getArgb(layer.get("border.color")));
		d.setCornerRadius(dip2px(ctx, layer.getFloat("radius")));
		return d;
	}
}
