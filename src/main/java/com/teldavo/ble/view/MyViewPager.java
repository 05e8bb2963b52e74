package com.teldavo.ble.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the main tabs: pages change only through setCurrentItem (the bottom bar), not by
 * swiping, so horizontal drags reach the pages' own views (charts, switches).
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves every touch to the child views, including horizontal drags.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pager ignores drags it would otherwise turn into page changes; setCurrentItem still
        // switches pages.
        return false;
    }
}
