/*
 * Process-wide store of fonts keyed by resource id, so a font loaded once is reused by later icon
 * views instead of being loaded again through ResourcesCompat.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<Integer, Typeface> cache = new Hashtable<Integer, Typeface>();

    public static Typeface getTypeface(int resId, Context context) {
        Typeface typeface = cache.get(resId);
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context, resId);
            }
            catch (Exception e) {
                return null;
            }
            cache.put(resId, typeface);
        }

        return typeface;
    }    
}
