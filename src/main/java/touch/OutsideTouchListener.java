/*
 * Routes touches that land outside a dialog's content area to the dialog itself. The content
 * bounds are shifted by the left and top of the given activity rectangle. A touch inside them is
 * left to the content; any other goes to Dialog.onTouchEvent as a copy. The copy is rewritten as
 * ACTION_OUTSIDE on release and, below API 28, as an ACTION_DOWN placed past the window touch slop
 * so it falls outside the window.
 */
package touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final int touchSlop;
    private final int top;
    private final int left;
    private final Dialog dialog;

    public OutsideTouchListener(Dialog dialog, Rect activityRect) {
        this.dialog = dialog;
        left = activityRect.left;
        top = activityRect.top;

        final ViewConfiguration vc = ViewConfiguration.get(dialog.getContext());
        touchSlop = vc.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View contentView = view.findViewById(android.R.id.content);
        int sx = left + contentView.getLeft();
        int ex = sx + contentView.getWidth();
        // Example: an activity top of 50 and a content top of 0 with a height of 600 give a
        // vertical range from 50 to 650.
        int sy = top + contentView.getTop();
        int ey = sy + contentView.getHeight();
        RectF contentRect = new RectF(sx, sy, ex, ey);
        if (contentRect.contains(event.getX(), event.getY())) {
            return false;
        }

        final MotionEvent translatedEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            translatedEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < 28) {
            translatedEvent.setAction(MotionEvent.ACTION_DOWN);
            translatedEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        view.performClick();

        return dialog.onTouchEvent(translatedEvent);
    }
}
