/*
 * Caches typefaces by asset path in a static map, so each path is read from assets once per
 * process. The method is synchronized, so two first calls for the same path cannot both load it.
 */
package com.solrozo.app.mastech.main.data;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, each loaded once.
 */
public class FontManager {

	private static final HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();

	public static synchronized Typeface getFont(Context context, String path) {
		Typeface font = sFonts.get(path);
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), path);
			sFonts.put(path, font);
		}
		return font;
	}
}
