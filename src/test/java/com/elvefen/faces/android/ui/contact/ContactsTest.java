package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact jobs a user does from the contact screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void aTooLongOrEmptySearchIsNotSent() throws Exception {
        Activity screen = StartScreens.open(PhoneNoSearchActivity.class.getName(), null, Duration.ofSeconds(1));
        EditText search = (EditText) screen.findViewById(R.id.searchphonenoview_edittext);

        search.setText("123456789012345678901");
        assertEquals("The id length must less than 20 characters.", String.valueOf(search.getError()));

        search.setText("");
        StartScreens.idle(Duration.ofSeconds(1));
        assertNull(search.getError());
        assertEquals(0, ((ListView) screen.findViewById(R.id.searchphonenoview_listview)).getAdapter().getCount());
        assertNull(StartScreens.nextStartedActivity());
    }
}
