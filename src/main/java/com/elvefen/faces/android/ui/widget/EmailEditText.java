/*
 * An EditText that can show one image at its right edge, set through the EmailEditText styleable,
 * to mark an email as already existing. setEmailExist switches that image on or off. The text
 * watcher it registers has empty bodies, so edits change nothing.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvefen.faces.android.R;

public class EmailEditText extends EditText implements TextWatcher {

    @SuppressWarnings("unused")
    private static final String TAG = "EmailEditText";

    private int sensingRange = 0;
    private boolean state = true;

    private boolean activated = false;
    private int imgIdVisiable;

    public EmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.EmailEditText, 0, 0);

        try {
            // A missing resource reads as 0, which leaves activated false; setEmailExist with true
            // then sets no right image.
            imgIdVisiable = a.getResourceId(0, 0);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (imgIdVisiable != 0)
                activated = true;

            // Index 2 of the compound drawables is the right-hand slot; its intrinsic width is
            // stored only when a drawable is present.
            Drawable imgEye = getCompoundDrawables()[2];
            if (imgEye != null)
                sensingRange = imgEye.getIntrinsicWidth();
        } finally {
            a.recycle();
        }

        init();
    }

    public EmailEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch as consumed, whatever the superclass returned.
        super.onTouchEvent(event);
        return true;
    }

    public void setEmailExist(boolean isExist) {
        if (isExist) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, imgIdVisiable, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
