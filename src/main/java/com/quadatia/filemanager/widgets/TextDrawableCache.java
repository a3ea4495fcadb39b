/*
 * Keeps one TextDrawable for each distinct combination of typeface, text, size resource and color,
 * through a single shared instance. A call builds a key from its arguments, returns the stored
 * drawable on a hit, and on a miss creates the drawable by resolving the size resource and stores
 * it.
 */
package com.quadatia.filemanager.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Objects;

/**
 * Allows for reusing text drawables to save redundant processing.
 */
public class TextDrawableCache {

    /**
     * Entries are only ever added here, so the map grows with each new combination.
     */
    private HashMap<CacheKey, TextDrawable> cache;

    /**
     * Created on the first getInstance call.
     */
    private static TextDrawableCache instance = null;

    private TextDrawableCache() {
        cache = new HashMap<CacheKey, TextDrawable>();
    }

    public static TextDrawableCache getInstance() {
        if (instance == null) {
            instance = new TextDrawableCache();
        }
        return instance;
    }


    public TextDrawable getTextDrawable(Context context, Typeface typeface, String text,
                                        int textSizeRes, int color) {
        CacheKey key = new CacheKey();
        key.typeface = typeface;
        key.text = text;
        key.textSizeRes = textSizeRes;
        key.color = color;


        // A hit returns the very same TextDrawable every earlier caller got, so a change to its
        // bounds is seen by all of them.
        TextDrawable result = cache.get(key);
        if (result == null) {
            // The dimension resource is resolved only on a miss, with the Context given by that
            // call.
            result = new TextDrawable(text, typeface, context.getResources()
                    .getDimension(textSizeRes), color);
            cache.put(key, result);
        }

        return result;
    }

    private static class CacheKey {
        Typeface typeface;
        String text;
        int textSizeRes;
        int color;

        @Override
        public boolean equals(Object obj) {
            CacheKey other = (CacheKey) obj;
            return Objects.equals(typeface, other.typeface) && Objects
                    .equals(text, other.text) && textSizeRes == other.textSizeRes && color == other.color;
        }

        @Override
        public int hashCode() {
            // The hash uses the same four fields as equals, which HashMap needs for lookups to
            // match.
            return Objects.hash(typeface, text, textSizeRes, color);
        }

    }
}
