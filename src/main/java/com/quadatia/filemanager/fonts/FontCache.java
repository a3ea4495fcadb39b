/*
 * Keeps one process-wide map from asset file name to Typeface, and loads a font from the given
 * context's assets only on the first request for that name.
 */
package com.quadatia.filemanager.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, each loaded once.
 */
public class FontCache {
    private static FontCache instance;

    private final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    public Typeface getTypeface(String fontFile, Context context) {
        // The context is used only on a miss; later calls for the same name return the same
        // object.
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
            typefaces.put(fontFile, typeface);
        }
        return typeface;
    }
}
