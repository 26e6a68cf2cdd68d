package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Wraps a horizontally scrolling list that sits inside a ViewPager2: while a horizontal drag can
 * still move the list, the pager is kept from taking it; at the list's end the pager pages.
 */
public class NestedScrollableHost extends FrameLayout {

    private final int touchSlop;
    private float startX;
    private float startY;

    public NestedScrollableHost(Context context) {
        this(context, null);
    }

    public NestedScrollableHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleInterceptTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    private void handleInterceptTouchEvent(MotionEvent event) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null || findParentPager() == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - startX;
            float dy = event.getY() - startY;
            if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                if (Math.abs(dy) > Math.abs(dx)) {
                    // A vertical drag belongs to the outer lists.
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    // The list keeps the drag while it can scroll that way.
                    getParent().requestDisallowInterceptTouchEvent(child.canScrollHorizontally(dx > 0 ? -1 : 1));
                }
            }
        }
    }

    private ViewPager2 findParentPager() {
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof ViewPager2)) {
            parent = parent.getParent();
        }
        return (ViewPager2) (parent instanceof ViewPager2 ? parent : null);
    }
}
