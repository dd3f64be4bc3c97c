/*
 * Text view that draws glyphs from the icon font set in IconFontHelper, applied in both
 * constructors.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Icon extends AppCompatTextView {

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFontHelper.applyFont(this, getIconFont(), context);
    }

    public Icon(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getIconFont(), context);
    }

    /**
     * Converts dp to pixels by screen density and truncates; for example, 5 dp at density 2.75 is
     * 13.75 and becomes 13.
     */
    public int dpToPx(int dp) {
        float density = getDensity();
        return (int)(dp * density);
    }

    public float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFontHelper.fontResId;
    }
}
