/*
 * Receives each non-back title-bar click; the step checks the view's id itself.
 */
package com.elvefen.faces.android.ui.wifi;

import android.view.View;

/**
 * A step of the binding flow shown in BindingActivity; the activity's title-bar buttons are
 * passed to the step on screen.
 */
public interface IFragment {

    void onActivityClick(View view);
}
