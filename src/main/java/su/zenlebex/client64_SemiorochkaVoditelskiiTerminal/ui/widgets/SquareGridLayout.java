/*
 * Linear layout that adds three custom drawable states (registered, has free, has new orders) and
 * keeps its height at 80 percent of its width. Each setter flips its flag and refreshes the
 * drawable state only on a real change. onCreateDrawableState then merges whichever flags are set,
 * so selectors can style the tile for any combination of them.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class SquareGridLayout extends LinearLayout {

    private static final int[] registeredState = new int[] {R.attr.state_registered};
    private static final int[] hasFreeState = new int[] {R.attr.state_hasfree};
    private static final int[] hasNewOrdersState = new int[] {R.attr.state_hasneworders};
    
    private boolean registered;
    private boolean hasFree;
    private boolean hasNewOrders;
    
    public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots leave room for all three states to be merged at once.
        int[] currentState = super.onCreateDrawableState(extraSpace + 3);
        if (registered) {
            mergeDrawableStates(currentState, registeredState);
        }
        if (hasFree) {
            mergeDrawableStates(currentState, hasFreeState);
        }
        if (hasNewOrders) {
            mergeDrawableStates(currentState, hasNewOrdersState);
        }
        return currentState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the normal measure pass and height is derived from it; for example, a
        // measured width of 500 px gives a height of 400 px.
        Double h = getMeasuredWidth() * 0.80;
        setMeasuredDimension(getMeasuredWidth(), h.intValue());
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass is told the height is 80 percent of the new width, matching onMeasure;
        // for example, w 300 gives 240.
        super.onSizeChanged(w, Double.valueOf(w * 0.80).intValue(), oldw, oldh);
        requestLayout();
    }

    public void setHasNewOrders(boolean hasNewOrders) {
        if (this.hasNewOrders != hasNewOrders) {
            this.hasNewOrders = hasNewOrders;
            refreshDrawableState();
        }
    }
    
    public void setHasfree(boolean hasfree) {
        if (this.hasFree != hasfree) {
            this.hasFree = hasfree;
            refreshDrawableState();
        }
    }

    public void setRegistered(boolean registered) {
        if (this.registered != registered) {
            this.registered = registered;
            refreshDrawableState();
        }
    }
}
