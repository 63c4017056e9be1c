package com.elvefen.faces.android.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.start.StartScreens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact jobs a user does from the contact screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static void befriend(String pid, String name) {
        FriendProfile friend = new FriendProfile();
        friend.setPid(pid);
        friend.setName(name);
        friend.setFriendSetting(new FriendSetting("P100", pid));
        NIMFriendManager.getInstance().addFriend(friend);
    }

    @Test
    public void theContactListShowsFriendsByNameWithNumbersLast() throws Exception {
        Freepp.getConfig().put("key.current.profile.id", "P100");
        befriend("P201", "zoe");
        befriend("P202", "7eleven");
        befriend("P203", "Adam");
        befriend("P204", "bob");

        Activity contacts = StartScreens.open(FriendActivity.class.getName(), null, Duration.ofSeconds(2));

        List<String> shown = new ArrayList<String>();
        Adapter list = ((ListView) contacts.findViewById(R.id.contact_list)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) instanceof FriendProfile) {
                shown.add(((FriendProfile) list.getItem(i)).getItemName());
            }
        }
        assertEquals(Arrays.asList("Adam", "bob", "zoe", "7eleven"), shown);
    }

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
