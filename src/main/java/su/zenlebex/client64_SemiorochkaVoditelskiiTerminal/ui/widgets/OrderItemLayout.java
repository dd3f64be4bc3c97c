/*
 * Linear layout that adds a custom active drawable state, so selectors on its background can style
 * an order row while setActive(true) is in effect.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class OrderItemLayout extends LinearLayout {

    private static final int[] activeState = new int[] {R.attr.state_active};

    private boolean active;

    public OrderItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves extra slots so mergeDrawableStates has room to add the active state to the base
        // array.
        int[] currentState = super.onCreateDrawableState(extraSpace + 2);
        if (active)
        {
            mergeDrawableStates(currentState, activeState);
        }
        return currentState;
    }

    public void setActive(boolean active) {
        // The drawable refresh is skipped when the value is unchanged.
        if (this.active != active) {
            this.active = active;
            refreshDrawableState();
        }
    }
}
