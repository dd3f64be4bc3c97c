/*
 * Button that draws icon-font glyphs, centered, with default side padding when the layout sets
 * none. In the layout editor it shows a bolt glyph as a preview.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class IconButton extends AppCompatButton {

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        IconFontHelper.applyFont(this, getIconFont(), context);
        init();
    }

    public IconButton(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getIconFont(), context);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        // Default padding applies only if all four sides are zero, so padding from XML or a style
        // is kept; it sets 10 dp left and right and 0 on top and bottom.
        if (getPaddingTop() == 0
                && getPaddingBottom() == 0
                && getPaddingStart() == 0
                && getPaddingEnd() == 0) {
            int hPadding = dpToPx(0);
            int vPadding = dpToPx(10);
            setPadding(vPadding, hPadding, vPadding, hPadding);
        }
        if (isInEditMode()) {
            setBoltIcon();
        }
    }

    /**
     * Truncating cast; for example, 10 dp at density 1.5 gives 15 px.
     */
    protected int dpToPx(int dp) {
        float density = getDensity();
        return (int)(dp * density);
    }

    public void setBoltIcon() {
        setText(getContext().getString(R.string.icon_fa_bolt));
    }

    protected float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFontHelper.fontResId;
    }
}
