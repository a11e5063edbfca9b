/*
 * ViewPager whose swipe paging can be switched off: while pagingEnabled is false, touch
 * interception is refused, so the pager never starts a page drag.
 */
package com.torvaza;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(pagingEnabled){
            return super.onInterceptTouchEvent(ev);
        }

        // Declining interception leaves each touch to the child views.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
    public boolean getPagingEnabled() {
        return pagingEnabled;
    }
}
