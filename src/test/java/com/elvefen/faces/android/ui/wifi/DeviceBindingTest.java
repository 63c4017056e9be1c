package com.elvefen.faces.android.ui.wifi;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.LanriNia.LanriNia;
import com.LanriNia.LanriNiaCommand;
import com.LanriNia.callback.LanriNiaCallback;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.push.service.PushSocketRig;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.device.DeviceShareActivity;
import com.elvefen.faces.android.ui.device.SchedulerActivity;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.elvefen.faces.android.utility.nim.WifiUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Adding a device: the Wi-Fi the device is to join, then the devices found on the LAN (SSDP through
 * the smart_link stand-in), then pairing with the one the user picks until the server (the stand-in
 * backend) confirms the binding, and the paired device's schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest extends PushSocketRig {

    @Before
    public void onHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(appWifi()).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The Wi-Fi manager the app's WifiUtil holds (taken once, from the first application of this JVM). */
    private static WifiManager appWifi() {
        try {
            Field manager = WifiUtil.class.getDeclaredField("mWifiManager");
            manager.setAccessible(true);
            return (WifiManager) manager.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A camera on the LAN that answers each command with its ids. */
    private static void cameraOnTheLan(String id) {
        final LanriNia[] device = new LanriNia[1];
        device[0] = new LanriNia(new LanriNiaCallback() {
            public void onLogCallback(String tag, int priority, String message) { }
            public void onDisconnected(String peerId, int slot, int reason) { }
            public void onSsdpNeighborChanged() { }
            public void onReceivedCommand(String peerId, int slot, LanriNiaCommand cmd) {
                device[0].sendCommand(peerId, new LanriNiaCommand().setCmd(cmd.getCmd()).setSerial(cmd.getSerial())
                        .setVal("{\"devid\":\"" + id + "\",\"did\":\"D-42\"}"), null);
            }
        });
        device[0].ssdpSetPort(1900);
        device[0].ssdpSetUserAccount(id, "Camera");
        device[0].setDevType("Camera");
        device[0].ssdpEnable(1);
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_search_status)).getText().toString();
    }

    @Test
    public void theUserPicksTheWifiFindsTheCameraAndPairsIt() throws Exception {
        String[] me = register();
        logInAndConnect(me);
        cameraOnTheLan("cam-01");
        Activity screen = StartScreens.open(WifiSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        assertTrue(((TextView) screen.findViewById(R.id.tv_current_wifi)).getText().toString().endsWith("HomeNet"));

        ((EditText) screen.findViewById(R.id.et_password_input)).setText("wifi-pass");
        screen.findViewById(R.id.btn_next).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        ListView devices = (ListView) screen.findViewById(R.id.lv_device_list);
        assertEquals("Select the device to pair", status(screen));
        assertEquals("Camera (cam-01)", devices.getAdapter().getItem(0));

        devices.performItemClick(devices.getChildAt(0), 0, 0);
        pumpUntil("the camera has the account", () -> status(screen).startsWith("Paired"));
        assertEquals("Paired with cam-01. Waiting for the server to confirm.", status(screen));

        // the camera binds itself to the account on the server, which tells the app: the pairing ends
        assertTrue(server.push().pairDevice(me[1], "D-42", "shed-cam", "camera", "ipc-1", "cam-01"));
        pumpUntil("the pairing ends", screen::isFinishing);
        pumpUntil("the device and its robot are stored", () -> DeviceManager.getInstance().getDevice("D-42") != null
                && DeviceManager.getInstance().getDevice("D-42").getMainRobot() != null);
        assertEquals("shed-cam", DeviceManager.getInstance().getDevice("D-42").getMainRobot().getName());

        // its schedules open
        Activity scheduler = StartScreens.open(SchedulerActivity.class.getName(), new Intent()
                .putExtra("key.device.id", "D-42").putExtra("key.device.name", "shed-cam"), Duration.ZERO);
        RecyclerView schedules = scheduler.findViewById(R.id.schedule_listview);
        pumpUntil("the schedules are listed", () -> schedules.getAdapter() != null);

        // it is shared with three groups: the server refuses it one (I left that group on another phone),
        // the sharing screen lists the two that took it
        String home = server.store().addGroup(me[1], "Home");
        String shed = server.store().addGroup(me[1], "Shed");
        String farm = server.store().addGroup(me[1], "Farm");
        GroupManager.getInstance().requestGetGroupEntries();
        pumpUntil("the groups are stored", () -> GroupManager.getInstance().getGroupDao().getGroup(farm) != null
                && GroupManager.getInstance().getGroupDao().getGroup(home) != null && GroupManager.getInstance().getGroupDao().getGroup(shed) != null);
        server.store().group(shed).members.remove(me[1]);
        String rid = DeviceManager.getInstance().getDevice("D-42").getMainRobot().getRid();
        Activity sharing = StartScreens.open(DeviceShareActivity.class.getName(), new Intent().putExtra("rid", rid), Duration.ZERO);
        sharing.findViewById(R.id.btn_function).performClick();
        Intent picker = shadowOf(sharing).getNextStartedActivityForResult().intent;
        shadowOf(sharing).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(ShareActivity.INTENT_KEY_SELECTED_CONV_GROUP, home + " " + shed + " " + farm + " "));
        RecyclerView shared = sharing.findViewById(R.id.rv_shared_group_list);
        pumpUntil("the shared groups are listed", () -> shared.getAdapter() != null && shared.getAdapter().getItemCount() == 2);
    }

    @Test
    public void nextWithoutThePasswordOfAProtectedWifiAsksForIt() throws Exception {
        Activity screen = StartScreens.open(WifiSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        android.net.wifi.ScanResult protectedNet = new android.net.wifi.ScanResult();
        protectedNet.SSID = "HomeNet";
        protectedNet.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(appWifi()).setScanResults(java.util.Collections.singletonList(protectedNet));

        screen.findViewById(R.id.btn_next).performClick();

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter password!", message.getText().toString());
        assertNull(screen.findViewById(R.id.tv_search_status));
    }
}
