package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;

import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend's new name reaches my chat with them and their row in my friend list while I am online (PFL ProfileChange). */
@RunWith(RobolectricTestRunner.class)
public class FriendNamePushTest extends FriendClientRig {
    @Test
    public void aFriendsNewNameReachesMyChatAndFriendsListWhileIAmOnline() throws Exception {
        String[][] ids = meAndAnOnlineFriend();
        String me = ids[0][1];
        String friend = ids[1][1];
        MessageManager.getInstance().addSingleConv(friend, me);
        // The server must accept the change, answering SetProfile.Success, before the test waits
        // for the push.
        assertEquals("SetProfile.Success", friendCommand(ids[1], "PFL", "SetProfile", new JSONObject().put("setting",
                new JSONObject().put("nick", "Ivo").put("name", "Ivo Berg"))).getString("type"));
        pumpUntil("the new name in my chat and friend list", () -> "Ivo Berg".equals(MessageManager.getInstance().getCurrentConversations(me).get(friend).getConvName())
                && NIMFriendManager.getInstance().queryAllFriendsProfile(me).stream() // the Friends tab's rows
                        .anyMatch(row -> friend.equals(row.getPid()) && "Ivo Berg".equals(row.getName())));
        assertEquals("Ivo Berg", MessageManager.getInstance().querySingleConv(friend, me).getConvName());
    }
}
