/*
 * Polls the device list until it holds the device with the given did, trying at most three times
 * with a 10-second pause between tries. Each reply from the current GetDeviceList is parsed. A
 * miss queues a new GetDeviceList until the counter reaches 3, and then the command is failed. A
 * hit copies the server result into reqResponse.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polling GetDeviceList until list return robot profile.
 * 
 */

public class PollingDevices extends SequenceCommands {
	private static final String TAG = "PollingDevices";

	public static final String POLLING_DEVICES_FAIL = "PollingDevices.Fail";

	/**
	 * Counts unsuccessful replies. It is raised before being compared with 3, so replies 1 and 2
	 * queue a retry and reply 3 fails the poll, which makes three requests in all.
	 */
	private int mTimesOfGetDeviceList;
	private String mDid;

	public PollingDevices(String did) {
		mDid = did;
		mTimesOfGetDeviceList = 0;
		GetDeviceList getDeviceList = new GetDeviceList(Integer.MAX_VALUE);
		addCommand(getDeviceList);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse response) {
		// Replies that do not carry the current command's tag are refused without advancing the
		// sequence.
		if (response.getTag() != getCurrentCommand().getTag()) {
			return false;
		}

		int apiType = response.getRequestId();
		Print.d(TAG, "apiType:" + apiType);
		switch (apiType) {
		case HttpUiMessage.TYPE_GET_DEVICE_LIST:
			handleGetDeviceListResponse(response);
			break;

		default:
			break;
		}
		// The sequence is advanced only after handling, so any retry that
		// handleGetDeviceListResponse queued has already been added. The method returns false in
		// every case.
		doNextCommand();
		return false;
	}

	@Override
	protected void handleCommandError(int errorCode) {
		super.handleCommandError(errorCode);
		// Positive error codes are left to the superclass alone. Zero or negative codes also clear
		// the remaining commands and mark the reply as POLLING_DEVICES_FAIL.
		if (errorCode > 0) {
			return;
		}

		/*
		 * clear all commands when error happened
		 */
		removeAllCommands();

		reqResponse.setErrorType(POLLING_DEVICES_FAIL);
	}

	@Override
	public String getType() {
		return PollingDevices.class.getSimpleName();
	}

	@Override
	public int getApiType() {
		return API_TYPE_POLLING_DEVICES;
	}

	private void handleGetDeviceListResponse(NIMReqResponse response) {
		Print.d(TAG, "handleGetDeviceListResponse");
		String getDeviceListType = response.getResult().getType();
		int resCode = -1;

		// Denied (1) and IndexOutOfRange (2) have no case of their own below. Like any unknown
		// type, they take the default branch and are retried.
		switch (getDeviceListType.hashCode()) {
		case 369374918:
			if (getDeviceListType.equals("GetDeviceList.IndexOutOfRange")) {
				resCode = 2;
			}
			break;
		case 1119035967:
			if (getDeviceListType.equals("GetDeviceList.Denied")) {
				resCode = 1;
			}
			break;
		case 1205759455:
			if (getDeviceListType.equals("GetDeviceList.Success")) {
				resCode = 0;
			}
			break;
		}

		switch (resCode) {
		case 0:
			JSONObject jsonObject = new JSONObject();

			try {
				// If parsing fails, the empty JSONObject made above is passed to buildDevice
				// instead.
				jsonObject = new JSONObject(response.getResult().getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<BaseDevice> list = DeviceManager.getInstance().buildDevice(jsonObject);

			/*
			 * check device list if already has the target robot profile, so
			 * get device list success
			 */
			if (list != null) {
				boolean getRobotSuccess = false;
				for (BaseDevice device : list) {
					// TextUtils.equals treats two nulls as equal and a single null as unequal, so
					// it cannot throw on a device without a did.
					if (TextUtils.equals(device.getDid(), mDid)) {
						getRobotSuccess = true;
						break;
					}
				}

				if (!getRobotSuccess) {
					if (++mTimesOfGetDeviceList < 3) {
						try {
							// The sleep blocks the calling thread for the full 10 seconds. If it
							// is interrupted, no retry is queued and the counter stays raised.
							Thread.sleep(10000);
							addCommand(new GetDeviceList(Integer.MAX_VALUE));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						handleCommandError(Command.COMMAND_ERROR_POLLING_DEVICES);
					}
				} else {
					/*
					 * get the target robot in device list
					 */
					reqResponse.setResult(response.getResult());
				}
			} else {
				if (++mTimesOfGetDeviceList < 3) {
					try {
						Thread.sleep(10000);
						addCommand(new GetDeviceList(Integer.MAX_VALUE));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					handleCommandError(Command.COMMAND_ERROR_POLLING_DEVICES);
				}
			}
			break;
		default:
			/*
			 * if not success, then sleep 10s, try 3 times
			 */
			if (++mTimesOfGetDeviceList < 3) {
				try {
					Thread.sleep(10000);
					addCommand(new GetDeviceList(Integer.MAX_VALUE));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				handleCommandError(Command.COMMAND_ERROR_POLLING_DEVICES);
			}
			break;
		}
	}

}
