/*
 * Owns the title bar and the step container. Every button click lands in onClick, which handles
 * back itself and hands the rest through IFragment to the step currently in the container. Steps
 * are swapped with replaceFragment, and permission results go on to that same current step.
 */
package com.elvefen.faces.android.ui.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Host of the device binding steps (Wi-Fi choice, then device search and pairing): one title bar
 * whose buttons are handed to the step on screen, and the step below it.
 */
public class BindingActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);
        findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
        findViewById(R.id.btn_back).setOnClickListener(this);
        ImageButton function = (ImageButton) findViewById(R.id.btn_function);
        // Hidden until a step shows it; the listener is set now so that its clicks reach onClick
        // either way.
        function.setVisibility(View.GONE);
        function.setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /** Shows the next step; Back returns to the one before. */
    public void replaceFragment(Fragment fragment) {
        // The first step is not put on the back stack, so Back from it leaves the activity, while
        // Back from any later step returns to the step it replaced.
        boolean first = getSupportFragmentManager().findFragmentById(R.id.fl_binding_content) == null;
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_binding_content, fragment);
        if (!first) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fl_binding_content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Goes through onBackPressed, so the back stack of steps is honoured.
            onBackPressed();
            return;
        }
        Fragment fragment = currentFragment();
        // Steps that do not implement IFragment receive no title-bar clicks.
        if (fragment instanceof IFragment) {
            ((IFragment) fragment).onActivityClick(v);
        }
    }

    /** Permission answers asked for by a step through this activity go back to that step. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = currentFragment();
        // Only the step in the container hears the result, after the activity's own handling.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
