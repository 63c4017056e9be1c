package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.nimdao.TimeLineEventDao;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A friend's comment on my moment shows in my moment notifications; my own action does not. */
@RunWith(RobolectricTestRunner.class)
public class MomentNotifyTest {
    /**
     * Builds a comment event on a moment authored by `me`. `origin` is who acted; when it equals
     * `me`, the event is my own action.
     */
    private static TimeLineEvent event(String me, String origin) {
        TimeLineEvent event = new TimeLineEvent();
        // the server gives each event a uuid (32 hex digits)
        event.setTid(String.format("%032x", System.nanoTime()));
        event.setType("Moment");
        event.setAction("comment");
        event.setTime(DateUtil.getCurrentTime());
        event.setOwner(me);
        event.setOrigin(origin);
        event.setMnt_author(me);
        event.setMnt_id("mnt-" + System.nanoTime());
        return event;
    }

    @Test
    public void aFriendsCommentIsListedAmongTheNotifications() throws Exception {
        // A new profile id for each run, so events stored by other tests or runs cannot be
        // counted.
        String me = "p-notified-" + System.nanoTime();
        Freepp.getConfig().put("key.current.profile.id", me);
        new TimeLineEventDao().addTimeEvent(event(me, "p-friend-0002"));
        new TimeLineEventDao().addTimeEvent(event(me, me));
        Activity notify = StartScreens.open(".ui.moments.MomentNotifyActivity", null, Duration.ofSeconds(2));
        ListView list = (ListView) notify.findViewById(R.id.lv_moment_notify);
        // the screen reads the events on its own thread (a busy machine can take seconds)
        com.elvefen.faces.android.ui.contact.ServerSession.waitFor(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }
}
