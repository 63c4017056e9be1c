/*
 * Walks device setup end to end on top of PushSocketRig's push socket and backend server. The flow
 * covers a faked Wi-Fi connection, a camera played by a LanriNia instance that answers over SSDP
 * and commands, and the pairing screen's states. It then covers the server's pair push and the
 * stored device. The same test goes on to the device's schedules, a friends sync that lists the
 * camera in the Friends tab, and removal from the device's details. That removal is first refused
 * after the server's copy is dropped, then accepted after pairing again. onHomeWifi runs before
 * each test, so both tests see the app connected to HomeNet.
 */
package com.elvefen.faces.android.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.LanriNia.LanriNia;
import com.LanriNia.LanriNiaCommand;
import com.LanriNia.callback.LanriNiaCallback;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.push.service.PushSocketRig;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendActivity;
import com.elvefen.faces.android.ui.device.SchedulerActivity;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.utility.nim.WifiUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Adding a device: the Wi-Fi the device is to join, then the devices found on the LAN (SSDP through
 * the smart_link stand-in), then pairing with the one the user picks until the server (the stand-in
 * backend) confirms the binding, and the paired device's schedules, its row in the Friends tab and its details,
 * whose removal the server refuses once another phone has removed the device, and which goes once removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest extends PushSocketRig {

    @Before
    public void onHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The SSID is set on the manager that WifiUtil holds, since that one comes from the first
        // application of the JVM and may differ from this test's.
        shadowOf(appWifi()).setConnectionInfo(info);
        // The active network is a connected Wi-Fi network, so the app's connectivity checks see
        // Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The Wi-Fi manager the app's WifiUtil holds (taken once, from the first application of this JVM). */
    private static WifiManager appWifi() {
        try {
            // mWifiManager is static, so it is read with a null target; a missing field turns into
            // an AssertionError.
            Field manager = WifiUtil.class.getDeclaredField("mWifiManager");
            manager.setAccessible(true);
            return (WifiManager) manager.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A camera on the LAN that answers each command with its ids. */
    private static void cameraOnTheLan(String id) {
        // A one-slot array lets the callback reach the LanriNia instance it is passed to, which a
        // local variable could not do before it is assigned.
        final LanriNia[] device = new LanriNia[1];
        device[0] = new LanriNia(new LanriNiaCallback() {
            public void onLogCallback(String tag, int priority, String message) { }
            public void onDisconnected(String peerId, int slot, int reason) { }
            public void onSsdpNeighborChanged() { }
            // Every command is echoed back with the same cmd and serial, and a value naming the
            // given devid and the fixed did D-42 that the later checks use.
            public void onReceivedCommand(String peerId, int slot, LanriNiaCommand cmd) {
                device[0].sendCommand(peerId, new LanriNiaCommand().setCmd(cmd.getCmd()).setSerial(cmd.getSerial())
                        .setVal("{\"devid\":\"" + id + "\",\"did\":\"D-42\"}"), null);
            }
        });
        // Advertises over SSDP on port 1900 with the given id and the Camera type, which the app
        // lists as "Camera (cam-01)".
        device[0].ssdpSetPort(1900);
        device[0].ssdpSetUserAccount(id, "Camera");
        device[0].setDevType("Camera");
        device[0].ssdpEnable(1);
    }

    private static String status(Activity screen) {
        // tv_search_status holds the pairing screen's progress text, which the test polls.
        return ((TextView) screen.findViewById(R.id.tv_search_status)).getText().toString();
    }

    @Test
    public void theUserPicksTheWifiFindsTheCameraAndPairsIt() throws Exception {
        // me[1] is the id that the pair push and the friend list request take; me[2] is the key
        // used to look up the store's mobile account.
        String[] me = register();
        logInAndConnect(me);
        cameraOnTheLan("cam-01");
        Activity screen = StartScreens.open(WifiSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        assertTrue(((TextView) screen.findViewById(R.id.tv_current_wifi)).getText().toString().endsWith("HomeNet"));

        ((EditText) screen.findViewById(R.id.et_password_input)).setText("wifi-pass");
        // With a password typed, next moves on to searching; the one-second idle gives SSDP time
        // to find the camera.
        screen.findViewById(R.id.btn_next).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        ListView devices = (ListView) screen.findViewById(R.id.lv_device_list);
        assertEquals("Select the device to pair", status(screen));
        assertEquals("Camera (cam-01)", devices.getAdapter().getItem(0));

        // Picking the first row starts pairing; the status turns to "Paired..." once the camera
        // answers, while the binding still waits on the server.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        pumpUntil("the camera has the account", () -> status(screen).startsWith("Paired"));
        assertEquals("Paired with cam-01. Waiting for the server to confirm.", status(screen));

        // the camera binds itself to the account on the server, which tells the app: the pairing ends
        assertTrue(server.push().pairDevice(me[1], "D-42", "shed-cam", "camera", "ipc-1", "cam-01"));
        // The server's pair push ends the pairing, and afterwards the device is stored with its
        // main robot named shed-cam.
        pumpUntil("the pairing ends", screen::isFinishing);
        pumpUntil("the device and its robot are stored", () -> DeviceManager.getInstance().getDevice("D-42") != null
                && DeviceManager.getInstance().getDevice("D-42").getMainRobot() != null);
        assertEquals("shed-cam", DeviceManager.getInstance().getDevice("D-42").getMainRobot().getName());

        // its schedules open
        Activity scheduler = StartScreens.open(SchedulerActivity.class.getName(), new Intent()
                .putExtra("key.device.id", "D-42").putExtra("key.device.name", "shed-cam"), Duration.ZERO);
        // The schedule screen is given the device id and name as extras; a set adapter shows that
        // its list has loaded.
        RecyclerView schedules = scheduler.findViewById(R.id.schedule_listview);
        pumpUntil("the schedules are listed", () -> schedules.getAdapter() != null);

        // a friends sync (as a later log-in's) brings no robot among the friends: the Friends tab lists the
        // camera under its name, and its row opens the camera's details
        AtomicBoolean friendsSynced = new AtomicBoolean();
        // The callback only records whether a message with what 9130001 arrived on the friends
        // topic, and it returns false so the message is not marked handled.
        Handler.Callback friendsSync = msg -> { friendsSynced.compareAndSet(false, msg.what == 9130001); return false; };
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", friendsSync);
        NIMFriendManager.getInstance().requestGetFriendList(me[1]);
        pumpUntil("the friends are synced", friendsSynced::get);
        // Unsubscribed as soon as the sync is seen, so the callback does not outlive this step.
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", friendsSync);
        Activity friends = StartScreens.open(FriendActivity.class.getName(), null, Duration.ZERO);
        pumpUntil("the Friends tab lists the camera", () -> StartScreens.visibleTexts(friends).contains("shed-cam"));
        ListView list = friends.findViewById(R.id.contact_list);
        // Rows start after the list's headers; the loop steps to the first BaseDevice item, which
        // is the camera.
        int row = list.getHeaderViewsCount();
        while (!(list.getItemAtPosition(row) instanceof BaseDevice)) row++;
        assertEquals("shed-cam", ((BaseDevice) list.getItemAtPosition(row)).getAlias());
        // The device row has an empty avatar URL.
        assertEquals("", ((BaseDevice) list.getItemAtPosition(row)).getItemAvatarUrl());
        // The clicked child is found by subtracting the first visible position, because getChildAt
        // counts visible children only.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        Intent details = shadowOf(friends).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
        Activity detail = StartScreens.open(DetailActivity.class.getName(), details, Duration.ZERO);
        assertEquals("shed-cam", ((TextView) detail.findViewById(R.id.tv_robot_name)).getText().toString());
        assertEquals("D-42", ((TextView) detail.findViewById(R.id.tv_device_id)).getText().toString());

        // another phone of the account has removed the camera meanwhile, unknown to this one: its removal is refused
        synchronized (server.store()) {
            server.store().accountOf("mobile", me[2]).devices.clear();
        }
        // The toast count taken before the click lets the poll wait for a new toast rather than
        // match an old one.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(R.id.btn_remove_device).performClick();
        // The progress dialog shows while the request is out, and it must be gone once the refusal
        // toast has shown.
        assertTrue(BaseActivity.mProgressDialog.isShowing());
        pumpUntil("the refusal is told", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(detail.getString(R.string.STRID_999_102), ShadowToast.getTextOfLatestToast());
        assertFalse(BaseActivity.mProgressDialog.isShowing());

        // paired again, its removal goes through: the server tells the account's phones, and the details close
        assertTrue(server.push().pairDevice(me[1], "D-42", "shed-cam", "camera", "ipc-1", "cam-01"));
        // With the device back on the server, removal succeeds: the details close and the local
        // device is gone.
        detail.findViewById(R.id.btn_remove_device).performClick();
        pumpUntil("the details close", detail::isFinishing);
        assertNull(DeviceManager.getInstance().getDevice("D-42"));
        assertFalse(BaseActivity.mProgressDialog.isShowing());
    }

    @Test
    public void nextWithoutThePasswordOfAProtectedWifiAsksForIt() throws Exception {
        Activity screen = StartScreens.open(WifiSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        // Listed with WPA2-PSK capabilities, so HomeNet counts as a protected network.
        android.net.wifi.ScanResult protectedNet = new android.net.wifi.ScanResult();
        protectedNet.SSID = "HomeNet";
        protectedNet.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(appWifi()).setScanResults(java.util.Collections.singletonList(protectedNet));

        // Next is pressed with the password field left empty.
        screen.findViewById(R.id.btn_next).performClick();

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter password!", message.getText().toString());
        // No search status view exists, so the screen stayed on the Wi-Fi step.
        assertNull(screen.findViewById(R.id.tv_search_status));
    }
}
