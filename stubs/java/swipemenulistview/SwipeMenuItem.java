package swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the swipemenulistview library (not served): one button of a row's swipe menu,
 * its size in pixels and icon.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private int mWidth;
    private int mHeight;
    private Drawable mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Only the resource-id form exists here; the library's SwipeMenuItem also accepts a Drawable
     * directly.
     */
    public void setIcon(int resId) {
        mIcon = ContextCompat.getDrawable(mContext, resId);
    }

}
