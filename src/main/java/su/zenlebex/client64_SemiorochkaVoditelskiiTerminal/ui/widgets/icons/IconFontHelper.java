/*
 * Holds the icon font resource used by the icon widgets and applies it to a text view through
 * TypefaceCache.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class IconFontHelper {
    public static int fontResId = R.font.fontawesome;

    public static void applyFont(TextView view, int fontResId, Context context) {
        // An id of 0 skips the font, and a failed load leaves the view's current typeface in
        // place.
        if (fontResId == 0) { return; }
        Typeface iconFont = TypefaceCache.getTypeface(fontResId, context);
        if (iconFont != null) {
            view.setTypeface(iconFont);
        }
    }
}
