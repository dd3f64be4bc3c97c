/*
 * ViewPager that ignores touch, so pages change only when code calls setCurrentItem.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager без перелистывания жестом: страницы меняются только вкладками
 */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never taking the gesture leaves touches to the page's child views.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means a drag is never consumed, so the pager never scrolls by hand.
        return false;
    }
}
