/*
 * Checks that UiControlBtnByEditTextEnable.control ties a button's enabled state to an EditText.
 * The button is disabled right after wiring while the field is empty, enabled once the field holds
 * text, and disabled again when the field is cleared.
 */
package com.elvefen.faces.android.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiControlBtnByEditTextEnableTest {

    @Test
    public void buttonFollowsWhetherTheFieldHasText() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        Button send = new Button(RuntimeEnvironment.getApplication());
        new UiControlBtnByEditTextEnable().control(field, send);
        // This check runs before any text is set, so control must set the starting state itself
        // and not only react to later edits.
        assertFalse(send.isEnabled());
        field.setText("hi");
        assertTrue(send.isEnabled());
        field.setText("");
        assertFalse(send.isEnabled());
    }
}
