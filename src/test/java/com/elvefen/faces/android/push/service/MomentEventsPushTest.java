/*
 * Checks that a friend's like, comment and new moment reach my phone. The friend acts only through
 * its own push socket via friendCommand, while my app is logged in and connected through
 * PushSocketRig. My moment is posted through the app and confirmed in the server's store; the
 * friend then reads it from the friend feed, likes it and comments on it, and the test waits until
 * the app has fetched the moment with both flags set and the notification screen lists two
 * entries. Last, once the friend is synced into my friend list, a moment the friend creates has to
 * show up as a system notification naming the friend.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.moments.MomentsHelper;
import com.elvefen.faces.android.utility.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A friend's like and comment on my moment are pushed to me (MNT), listed among my moment notifications and fetched onto the moment; a friend's new moment is notified. */
@RunWith(RobolectricTestRunner.class)
public class MomentEventsPushTest extends FriendClientRig {
    @Test
    public void aFriendsLikeAndCommentOnMyMomentNotifyMe() throws Exception {
        String[] friend = register();
        String[] me = register();
        friendSocket(friend);
        logInAndConnect(me);
        // Friendship is set straight in the server's store, so my app's own friend list stays
        // empty until requestGetFriendList below syncs it.
        server.store().befriend(me[1], friend[1]);
        MomentsHelper.sendMoment(me[1], "friend", "sunset at the pier", null, null);
        pumpUntil("the server keeps my moment", () -> !server.store().momentContentsOf(me[1]).isEmpty());

        // the friend's phone finds it in the friend's feed, likes it and comments on it
        JSONObject feed = friendCommand(friend, "MNT", "GetTimelineIndexDetail", new JSONObject()
                .put("time", DateUtil.getCurrentTime()).put("limit", 10).put("timelineType", "friend"));
        // Only my moment exists in the friend's feed, so the first timeline entry is the one to
        // like and comment on.
        String mntId = feed.getJSONObject("value").getJSONArray("timeline").getJSONObject(0)
                .getJSONObject("root").getJSONObject("value").getString("id");
        assertEquals("AddRemark.Success", friendCommand(friend, "MNT", "AddRemark",
                new JSONObject().put("targetId", mntId).put("remark", "Like")).getString("type"));
        assertEquals("CommentObject.Success", friendCommand(friend, "MNT", "CommentObject", new JSONObject().put("objectId", mntId)
                .put("private", false).put("comment", new JSONObject().put("content", new JSONObject().put("msg", "lovely")))).getString("type"));

        // The flags turn to 1 only once the app has fetched the moment again after the pushed
        // events.
        pumpUntil("the moment is fetched with both", () -> {
            Moment mine = MomentsManager.getInstance().getMoment(mntId);
            return mine != null && mine.getHasRemark() == 1 && mine.getHasComment() == 1;
        });
        Activity notify = StartScreens.open(".ui.moments.MomentNotifyActivity", null, Duration.ofSeconds(1));
        ListView list = (ListView) notify.findViewById(R.id.lv_moment_notify);
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter holds just the notifications, here the like and the comment.
        pumpUntil("both are listed", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);

        // the friend (synced onto my phone) posts a moment: a notification tells me of it
        NIMFriendManager.getInstance().requestGetFriendList(me[1]);
        // Exactly one friend: the one befriended above.
        pumpUntil("the friend is synced", () -> NIMFriendManager.getInstance().queryAllFriendsProfile(me[1]).size() == 1);
        assertEquals("CreateMoment.Success", friendCommand(friend, "MNT", "CreateMoment", new JSONObject().put("public", true).put("publicType", "friend")
                .put("moment", new JSONObject().put("content", new JSONObject().put("msg", "up the hill")))).getString("type"));
        // The expected text is built from the app's own string resource and the friend's name as
        // the server keeps it, so it matches whatever the app renders.
        String told = app.getString(R.string.STRID_067_057_1, server.store().profile(friend[1]).get("name").getAsString());
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any posted notification whose main text matches counts; others already shown are
        // ignored.
        pumpUntil("the new moment is notified", () -> shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> told.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }
}
