/*
 * A ViewPager whose swiping can be switched off and which can advance its pages on a timer. The
 * flag mCanScroll gates both touch interception and touch handling. showAuto starts a background
 * task that computes the next index with wraparound and signals a main-thread handler, which moves
 * the page. stopAuto shuts that task's executor down.
 */
package com.selvirel.carmayor.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selvirel.carmayor.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScrollViewPager extends ViewPager {
    /**
     * Written by the background task just before it signals the handler, and read by the handler
     * when it turns the page.
     */
    private int currentItem = 0;

    private ScheduledExecutorService executor;

    private boolean mCanScroll = true;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread the handler was created on, not on the executor's thread, so the
            // view is changed from there.
            ScrollViewPager.this.setCurrentItem(currentItem);
        }
    };

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("Recycle")
    public ScrollViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPager, defStyle, 0);
        // Defaults to false, so a pager inflated from XML does not swipe unless the attribute
        // enables it. The one-argument constructor keeps the field's initial true.
        mCanScroll = a.getBoolean(R.styleable.ViewPager_canScroll, false);
    }

    public void showAuto() {
        // Each call creates a new executor and overwrites the field, so stopAuto shuts down only
        // the most recent one.
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first page turn comes five seconds after this call. Each later turn comes five
        // seconds after the previous run finishes.
        executor.scheduleWithFixedDelay(new ShowTask(), 5, 5, TimeUnit.SECONDS);
    }

    public void stopAuto() {
        if (executor != null) {
            // A shut-down executor cannot be restarted, so resuming needs another showAuto call.
            executor.shutdown();
        }
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public boolean isCanScroll() {
        return mCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off this always returns false, so touch events go on to the child views.
        return mCanScroll && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanScroll) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    ((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return super.onTouchEvent(event);
        } else
            return false;
    }

    private class ShowTask implements Runnable {

        @Override
        public void run() {
            if (ScrollViewPager.this.getAdapter() != null) {
                int count = ScrollViewPager.this.getAdapter().getCount();
                // an empty adapter would otherwise stop the scheduled task for good
                if (count > 0) {
                    // Example: with count 3 and current page 2, (2+1)%3 gives 0, so the pager
                    // wraps to the first page.
                    currentItem = (getCurrentItem() + 1) % count;
                    handler.obtainMessage().sendToTarget();
                }
            }
        }
    }

}
