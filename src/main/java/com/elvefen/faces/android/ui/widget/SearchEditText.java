/*
 * Keeps the clear button in the right compound-drawable slot only while there is text, updating it
 * from its own onTextChanged. onTouchEvent treats a finger lifted over that slot as a clear, and
 * emptying the text removes the button again through the same watcher.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvefen.faces.android.R;

/**
 * Search box: shows a clear button at the right edge while it holds text; a tap on the button
 * empties the box and tells the OnClearButtonClickedEvent listener.
 */
public class SearchEditText extends EditText implements TextWatcher {

    public interface OnClearButtonClickedEvent {
        void onClearButtonClicked();
    }

    private Drawable mClearDrawable;
    private OnClearButtonClickedEvent mOnClearButtonClickedEvent;

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.devices_ic_search_clear);
        // setCompoundDrawables draws only within the bounds already set, so the intrinsic size is
        // applied once here.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(this);
        // Covers text set by the superclass constructor before the watcher was added.
        showClearButton(length() > 0);
    }

    public void setOnClearButtonClickedEvent(OnClearButtonClickedEvent event) {
        mOnClearButtonClickedEvent = event;
    }

    private void showClearButton(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right slot changes.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            setText("");
            if (mOnClearButtonClickedEvent != null) {
                mOnClearButtonClickedEvent.onClearButtonClicked();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        showClearButton(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
