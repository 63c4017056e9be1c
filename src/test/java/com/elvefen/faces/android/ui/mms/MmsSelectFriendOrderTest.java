/*
 * Checks the order ItemComparatorFriend gives a friend list in which some entries have an empty
 * name: each character of a fixed string becomes one FriendProfile, with '-' becoming an empty
 * name, and after the sort each name is read back, an empty one written as '-'.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;

import com.elvefen.faces.android.entity.nim.FriendProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The friend list of the select screen, sorted as refreshView sorts it, with some friends still nameless. */
@RunWith(RobolectricTestRunner.class)
public class MmsSelectFriendOrderTest {

    @Test
    public void friendsWithoutANameSortLastAndTheListSorts() {
        // 32 friends as the list loads them; "-" is a friend whose name has not come yet
        String names = "MKANWU-BLX-QBISVVJ-MWHVNAY-XYWDT";
        List<FriendProfile> friends = new ArrayList<>();
        for (char c : names.toCharArray()) {
            FriendProfile friend = new FriendProfile();
            friend.setName(c == '-' ? "" : String.valueOf(c));
            friends.add(friend);
        }
        Collections.sort(friends, new MmsSelectActivity.ItemComparatorFriend());
        StringBuilder shown = new StringBuilder();
        for (FriendProfile friend : friends) {
            shown.append(friend.getItemName().isEmpty() ? "-" : friend.getItemName());
        }
        // Of the 32 entries, 28 carry one letter and 4 are empty, so the expected string is the 28
        // letters in alphabetical order with duplicates side by side (two A's, three V's),
        // followed by the four dashes.
        assertEquals("AABBDHIJKLMMNNQSTUVVVWWWXXYY----", shown.toString());
    }
}
