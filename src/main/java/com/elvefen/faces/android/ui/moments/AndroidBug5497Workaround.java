/*
 * Keeps an activity's content view sized to the window's visible area so the soft keyboard does
 * not cover it. The constructor takes the first child of the content frame, caches its layout
 * params and listens for global layouts; each pass compares the visible-frame height with the
 * previous one and, on a change, sets the child's height and requests a new layout.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    /**
     * The content view must already be set, because the constructor reads the content frame's
     * first child; the registered listener keeps the new instance alive.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Comparing with the last height stops a loop, since requestLayout below triggers another
        // global layout that comes back here unchanged.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: a 1920 px root and a 1100 px visible frame differ by 820, above 1920/4 =
            // 480, so the child becomes 1100 px; a difference of 70 restores 1920.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {// 软件盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {// 主屏幕
                frameLayoutParams.height = usableHeightSansKeyboard;
            }

            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;

        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

}
