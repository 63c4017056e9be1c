/*
 * Synchronises the local device store with the server's device list as a sequence of commands. The
 * sequence starts with a single list request. On success, each returned device is saved and gets
 * its own info-and-robots command appended to the queue, while stored devices missing from the
 * list are purged. Each response for the current command is dispatched by its request id, and then
 * the sequence advances. A failed list goes through handleCommandError, which for non-positive
 * codes empties the queue and marks the response with SYNC_DEVICES_FAIL.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDevices extends SequenceCommands {

    private static final String TAG = SyncDevices.class.getSimpleName();

    public static final String SYNC_DEVICES_FAIL = "SyncDevices.Fail";

    public SyncDevices() {
        // The list request is the only command queued at construction; the others are added as its
        // result arrives.
        addCommand(new GetDeviceList(Integer.MAX_VALUE));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse reqResponse) {
        // A response whose tag differs from the running command's tag is ignored, and the sequence
        // does not advance.
        if (reqResponse.getTag() != getCurrentCommand().getTag()) {
            return false;
        }

        int apiType = reqResponse.getRequestId();
        Print.d(TAG, "apiType:" + apiType);
        switch (apiType) {
        case API_TYPE_GET_DEVICE_INFO_AND_ROBOTS:
            handleGetDeviceInfoAndRobotResponse(reqResponse);
            break;
        case HttpUiMessage.TYPE_GET_DEVICE_LIST:
            handleGetDeviceListResponse(reqResponse);
            break;
        default:
            break;
        }

        // Commands appended while handling the list are already queued when this advances, so they
        // run next.
        doNextCommand();
        return false;
    }

    @Override
    public String getType() {
        return SyncDevices.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return API_TYPE_SYNC_DEVICES;
    }

    @Override
    protected void handleCommandError(int apiType) {
        super.handleCommandError(apiType);
        // Positive api types return after the base handling; only zero or negative codes abort the
        // sync.
        if (apiType > 0) {
            return;
        }

        // On an error code, drop the remaining commands and finish the sync as failed.
        removeAllCommands();
        reqResponse.setErrorType(SYNC_DEVICES_FAIL);
        doNextCommand();
    }

    private void handleGetDeviceListResponse(NIMReqResponse reqResponse) {
        Print.d(TAG, "handleGetDeviceListResponse");
        // Starts empty, so a value that fails to parse still reaches the switch, and buildDevice
        // then gets an empty object.
        JSONObject deviceArr = new JSONObject();
        if (reqResponse.getResult().getValue() != null) {
            try {
                deviceArr = new JSONObject(reqResponse.getResult().getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch (reqResponse.getResult().getType()) {
            case "GetDeviceList.Success":
                // This map of stored devices is keyed by did. Each device in the fresh list is
                // removed from it, so whatever remains is what gets purged. For example, with A, B
                // and C stored and a server list of A and C, A and C are re-inserted with info
                // commands queued, and B is removed.
                Map oldDeviceList = DeviceManager.getInstance().getDeviceDao().queryAllDevices();
                List<BaseDevice> deviceList = DeviceManager.getInstance().buildDevice(deviceArr);

                for (BaseDevice device : deviceList) {
                    oldDeviceList.remove(device.getDid());
                    DeviceManager.getInstance().getDeviceDao().insertDevice(device);
                    // The changed flag is set only when at least one device comes back. An empty
                    // list still purges every stored device.
                    DeviceManager.getInstance().setIsDeviceListChanged(true);
                    Command c = new GetDeviceInfoAndRobotSequentially(device.getDid());
                    addCommand(c);
                }

                DeviceManager.getInstance().removeAllInfoAboutDevices(new ArrayList<String>(oldDeviceList.keySet()));

                break;
            case "GetDeviceList.IndexOutOfRange":
            case "GetDeviceList.Denied":
            default:
                handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
                break;
            }
        } else {
            // A missing result value also hides the progress dialog before the sync fails.
            BaseActivity.hideProDlg();
            handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
        }

    }

    private void handleGetDeviceInfoAndRobotResponse(NIMReqResponse reqResponse) {
        Print.d(TAG, "handleGetDeviceInfoAndRobotResponse");
        String result = reqResponse.getResult().getType();
        Print.d(TAG, result);
        // On failure the result value holds the did, and that device is deleted from the store.
        // Any other result changes nothing here.
        if (TextUtils.equals(result, "GetDeviceInfoAndRobots.Fail")) {
            String did = reqResponse.getResult().getValue();
            DeviceManager.getInstance().getDeviceDao().deleteDevice(did);
        }
    }
}
