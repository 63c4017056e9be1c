/*
 * Layout that infers whether the soft keyboard is open or closed from changes in its own height.
 * onSizeChanged compares the new height with the old one and stores the result in
 * softKeyboardOpen, which getKeyBoardOpenStatus returns. When the state flips, it posts
 * changeFragmentState to the hosting MsgListActivity or MassActivity, and it reports each large
 * change to the KeyBoardStatusListener.
 */
package com.elvefen.faces.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.utility.Print;

public class ResizeLayout extends RelativeLayout
{
    public interface OnResizeListener
    {
        void OnResize(int w, int h, int oldw, int oldh);
    }

    public interface KeyBoardStatusListener
    {
        void getKeyBoardStatus(boolean softKeyboardOpen, int differenceHeight);
    }

    public static final String TAG = ResizeLayout.class.getSimpleName();

    private boolean softKeyboardOpen = false;
    /**
     * Height changes of 250 pixels or less count as ordinary resizes, not keyboard changes.
     */
    private static final int SOFTKEYPAD_MIN_HEIGHT = 250;
    private int height;
    private OnResizeListener mOnResizeListener;
    private Context mContext;
    private KeyBoardStatusListener m_keyBoardStatusListener;

    /**
     * The context must be an Activity, because it is cast to read the window manager; any other
     * context throws ClassCastException.
     */
    public ResizeLayout(Context context)
    {
        super(context);
        mContext = context;
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        this.height = display.getHeight();
    }

    public ResizeLayout(Context context, AttributeSet atts)
    {
        super(context, atts);
        mContext = context;
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        this.height = display.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Print.i(TAG, "onSizeChanged");
        boolean needScroll = false;
        // Example: oldh 1800 and h 1100 give 700, which is above the threshold and a shrink, so
        // the keyboard counts as open. Going back to 1800 also gives 700, now growing, which
        // closes it. A 100-pixel change does nothing.
        int differenceHeight = Math.abs(oldh - h);
        Print.i(TAG, "differenceHeight = " + differenceHeight);

        if (differenceHeight > SOFTKEYPAD_MIN_HEIGHT)
        {
            if (h < oldh)
            {
                Print.i(TAG, "inputmethod open!!!");
                softKeyboardOpen = true;
                needScroll = true;
            }
            else
            {
                Print.i(TAG, "inputmethod close!!!");

                // Growth counts as a close only after an open has been seen. So the first sizing,
                // from oldh 0 to h 1800, posts nothing but still reaches the listener with false
                // and 1800.
                if (softKeyboardOpen == true)
                {
                    softKeyboardOpen = false;
                    needScroll = true;
                }
            }

			 if (needScroll == true) {
				 if (mContext instanceof MsgListActivity)
				 {
					 final MsgListActivity activity = (MsgListActivity)mContext;
					 if (activity != null)
					 {
						 // The Runnable runs later on the UI thread, after onSizeChanged returns,
						 // and reads softKeyboardOpen at that time, not when it was posted.
						 this.post(new Runnable()
						 {
							 @Override
							 public void run() 
							 {
								 activity.changeFragmentState(softKeyboardOpen, 3);
							 }
						 });
					 }
				 }
				 else if (mContext instanceof MassActivity)
				 {
					 final MassActivity activity = (MassActivity)mContext;
					 if (activity != null)
					 {
						 this.post(new Runnable()
						 {
							 @Override
							 public void run() 
							 {
								 activity.changeFragmentState(softKeyboardOpen, 3);
							 }
						 });
					 }
				 }
			 }

         // Called only for changes above the threshold, even when needScroll stays false.
         if (null != m_keyBoardStatusListener)
         {
             m_keyBoardStatusListener.getKeyBoardStatus(softKeyboardOpen, differenceHeight);
         }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnResizeListener(OnResizeListener l)
    {
        mOnResizeListener = l;
    }

    public void setKeyBoardStatusListener(KeyBoardStatusListener l)
    {
        m_keyBoardStatusListener = l;
    }

    public boolean getKeyBoardOpenStatus()
    {
        return softKeyboardOpen;
    }
}
