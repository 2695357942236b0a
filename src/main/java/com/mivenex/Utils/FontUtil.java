package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Typefaces from assets/fonts/<name>, cached; null when the font is missing. */
public class FontUtil {
	static Map<String, Typeface> _fonts = new HashMap<>();

	public static Typeface getFont(Context context, String name) {
		if (!_fonts.containsKey(name)) {
			Typeface tf = null;
			try {
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed load caches null, so a missing font is not looked up again.
			_fonts.put(name, tf);
		}
		return _fonts.get(name);
	}
}
