/*
 * Exercises what the daemon does besides messages, in one test that runs in order on a single
 * logged-in account. The daemon's ping is called directly to get a pong, then again with the
 * stored ttl set in the past until a renewed token with a later ttl is stored, and the server
 * dropping the socket must lead to a second opening. Pushed device pairing, sharing that device
 * with groups through DeviceShareActivity and its picker, and a pushed log request answered by a
 * zip upload follow. Each step waits through pumpUntil, and later steps rely on the device and
 * groups stored by earlier ones.
 */
package com.elvefen.faces.android.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.device.DeviceShareActivity;
import com.elvefen.faces.android.ui.device.SharedGroupAdapter;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * What the server pushes besides messages, and how the daemon keeps its socket (a JVM of its own:
 * the socket and the daemon's config are process singletons).
 */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest extends PushSocketRig {

    /**
     * Counts the entries for this uid in the server's list of opened sockets, which grows with
     * each opening: 1 after log-in, 2 after a reconnect.
     */
    private int socketsOpenedBy(String uid) {
        int n = 0;
        for (String u : server.push().openedSockets()) {
            if (u.equals(uid)) n++;
        }
        return n;
    }

    @Test
    public void theDaemonKeepsItsSessionAndTakesPushedDeviceAndLogEvents() throws Exception {
        String[] me = register();
        logInAndConnect(me);

        // keep-alive: the daemon's periodic ping is answered by a pong the app notes down
        long before = Freepp.lastPongTime;
        // The ping intent is delivered straight to the daemon's onStartCommand instead of through
        // its alarm.
        daemon.onStartCommand(new Intent("com.quarovex.freeppmobile.android.pingService.ping"), 0, 1);
        pumpUntil("the pong is noted", () -> Freepp.lastPongTime > before);
        // the token has run out: the daemon's ping has the token manager log in again for a new one
        String oldToken = Freepp.getConfig().getString("key.token", "");
        // ttl is stored in seconds since the epoch; one second ago makes the current token count
        // as expired.
        long expired = System.currentTimeMillis() / 1000 - 1;
        Freepp.getConfig().put("key.ttl", expired);
        // The ping is sent again each round, since the renewal finishes on the token manager's
        // thread and may not be picked up by one ping.
        pumpUntil("a new token", () -> {
            daemon.onStartCommand(new Intent("com.quarovex.freeppmobile.android.pingService.ping"), 0, 1);
            // the token is stored a moment before its time to live, on the token manager's thread
            return !oldToken.equals(Freepp.getConfig().getString("key.token", ""))
                    && Freepp.getConfig().getLong("key.ttl", 0) > expired;
        });
        // the server drops the socket: the daemon connects again by itself
        server.push().drop(me[0]);
        // Two openings: the one from logInAndConnect and the reconnect after the drop.
        pumpUntil("the socket is opened again", () -> socketsOpenedBy(me[0]) == 2 && server.push().isOnline(me[0]));

        // a device paired with the account is pushed and kept in the app's device list
        assertTrue(server.push().pairDevice(me[1], "d-cam-1", "front door", "camera", "ipc-1", "CAM0001"));
        pumpUntil("the device is stored", () -> DeviceManager.getInstance().getDevice("d-cam-1") != null);
        BaseDevice device = DeviceManager.getInstance().getDevice("d-cam-1");
        assertEquals("front door", device.getAlias());

        // it is shared with the groups picked: the server refuses it one (the user left that group on
        // another phone), the other two list it
        String home = server.store().addGroup(me[1], "Home");
        String shed = server.store().addGroup(me[1], "Shed");
        String barn = server.store().addGroup(me[1], "Barn");
        GroupManager.getInstance().requestGetGroupEntries();
        pumpUntil("the groups and the device's robot are stored", () -> GroupManager.getInstance().getGroupDao().getGroup(home) != null
                && GroupManager.getInstance().getGroupDao().getGroup(shed) != null && GroupManager.getInstance().getGroupDao().getGroup(barn) != null
                && DeviceManager.getInstance().getDevice("d-cam-1").getMainRobot() != null);
        // Conversations exist only for home and barn, which is what puts them on the chats tab
        // checked later.
        for (String gid : new String[] {home, barn}) { // the user has chatted in two of them
            MessageManager.getInstance().creatNewConvOfGroup(gid, GroupManager.getInstance().getGroupDao().getGroup(gid));
        }
        // Shed is left only on the server, after the app has stored it, so the app still offers it
        // while the server refuses the share.
        server.store().group(shed).members.remove(me[1]);
        String rid = DeviceManager.getInstance().getDevice("d-cam-1").getMainRobot().getRid();
        Activity sharing = StartScreens.open(DeviceShareActivity.class.getName(), new Intent().putExtra("rid", rid), Duration.ZERO);
        sharing.findViewById(R.id.btn_function).performClick();
        // DeviceShareActivity starts the picker for a result; the recorded intent is read back
        // rather than launched.
        Intent picker = shadowOf(sharing).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), picker.getComponent().getClassName());
        // the picker opens: it fetches every group's info and members before the user picks
        StartScreens.open(picker.getComponent().getClassName(), picker, Duration.ZERO);
        pumpUntil("the picker has read the groups", () -> GroupManager.getInstance().getGroupMemberPidsByGid(home).contains(me[1])
                && GroupManager.getInstance().getGroupMemberPidsByGid(barn).contains(me[1]));
        // it answers with the ids of the groups picked, each with a space after it
        shadowOf(sharing).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(ShareActivity.INTENT_KEY_SELECTED_CONV_GROUP, shed + " " + home + " " + barn + " "));
        RecyclerView shared = sharing.findViewById(R.id.rv_shared_group_list);
        // Exactly two items: the refused shed group is not listed.
        pumpUntil("the shared groups are listed", () -> shared.getAdapter() != null && shared.getAdapter().getItemCount() == 2);
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) listed.add(((SharedGroupAdapter) shared.getAdapter()).getItem(i).getGroupId());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(home, barn)), listed);
        assertTrue(server.store().group(home).members.contains(rid) && server.store().group(barn).members.contains(rid));
        // both groups are still on the chats tab, each with the user and the device
        java.util.List<String> chats = StartScreens.visibleTexts(StartScreens.open(".ui.mms.conv.ConvListActivity", null, Duration.ofSeconds(1)));
        // The count in brackets is the member count, the user and the device robot added by the
        // share.
        assertTrue(chats.toString(), chats.contains("Home(2)") && chats.contains("Barn(2)"));

        // the server asks for the logs: the app zips its log folder and uploads it
        File logs = new File(Environment.getExternalStorageDirectory(), "FreePP/log");
        // mkdirs is needed since the external storage folder starts empty under Robolectric.
        logs.mkdirs();
        Files.write(new File(logs, "2026-12-01.log").toPath(), "a day of logs".getBytes(StandardCharsets.UTF_8));
        assertTrue(server.push().requestLogs(me[1]));
        pumpUntil("the log archive arrives", () -> server.store().uploadsOf(me[1], "log").size() == 1);
        Map<String, String> entries = new HashMap<>();
        // Entries are read into a map keyed by path, so the check below does not depend on their
        // order in the archive.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.store().uploadsOf(me[1], "log").get(0)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The file sits under log/ in the archive, keeping the folder's own name.
        assertEquals("a day of logs", entries.get("log/2026-12-01.log"));
    }
}
