/*
 * Caches Typefaces loaded from assets, keyed by string resource ID, so each font file is read
 * once.
 */
package com.telvofen.time.ui.icon;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static Map<Integer, Typeface> typefaceHolder = new HashMap<>();

    private TypefaceManager() {
    }

    public static Typeface getTypeface(Context context, int font) {
        if (typefaceHolder.containsKey(font)) {
            return typefaceHolder.get(font);
        }
        // The resource string is used as the asset path; the result is cached under the resource
        // ID.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(font));
        typefaceHolder.put(font, typeface);
        return typeface;
    }
}
