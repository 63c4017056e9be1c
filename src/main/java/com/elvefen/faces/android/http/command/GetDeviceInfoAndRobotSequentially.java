/*
 * Chains a device lookup with robot lookups through the SequenceCommands queue. The constructor
 * queues a single GetDeviceInfo. When its success response arrives, the device is stored and one
 * GetRobotInfo is queued for each robot listed on it. Each accepted response is processed, and
 * then doNextCommand runs the next queued command. Results gather in the shared reqResponse; an
 * error clears the queue, marks that response as failed and sets the device id as its value.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInfoAndRobotSequentially extends SequenceCommands {
	
	public static final String GET_DEVICE_INFO_AND_ROBOTS_FAIL = "GetDeviceInfoAndRobots.Fail";
	
	private static final String TAG = "GetDeviceInfoAndRobotSequentially";
	
	private String mDid;
	
	public GetDeviceInfoAndRobotSequentially(String did) {
		mDid = did;
		
		Command getDeviceInfoCommand = new GetDeviceInfo(did);
		addCommand(getDeviceInfoCommand);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse response) {
		// Responses whose tag differs from the current command's are ignored, so replies to other
		// requests do not advance the queue.
		if (response.getTag() != getCurrentCommand().getTag()) {
			return false;
		}

		int apiType = response.getRequestId();
		Print.d(TAG, "apiType:" + apiType);
		switch (apiType) {
		case HttpUiMessage.TYPE_GET_DEVICE_INFO:
			handleGetDeviceInfoResponse(response);
			break;
		case HttpUiMessage.TYPE_GET_ROBOT_INFO:
			boolean handled = DeviceManager.getInstance()
					.handleGetRobotInfoResponse(response);
			// Each robot result replaces the aggregate result, so after the last robot the result
			// holds that robot's response.
			reqResponse.setResult(response.getResult());
			if (!handled) {
				handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
			}
			break;
		}

		// Runs after both branches, so a robot added by the device branch is sent next.
		doNextCommand();
		return false;
	}

	@Override
	protected void handleCommandError(int errorCode) {
		super.handleCommandError(errorCode);
		// Positive codes stop after the superclass handling; other codes also drop the remaining
		// commands and record the failure with mDid as the result value.
		if (errorCode > 0) {
			return;
		}
		removeAllCommands();
		reqResponse.setErrorType(GET_DEVICE_INFO_AND_ROBOTS_FAIL);
		reqResponse.getResult().setValue(mDid);
	}
	
	private void handleGetDeviceInfoResponse(NIMReqResponse response) {
		Print.d(TAG, "handleGetDeviceInfoResponse");
		
		JSONObject resultObj = new JSONObject();
		try {
			resultObj = new JSONObject(response.getResult().getValue());
		} catch (JSONException e) {
			e.printStackTrace();
			handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
		}

		BaseDevice device = null;
		String type = response.getResult().getType();
		// Only GetDeviceInfo.Success continues. Every other type, including not-found and denied,
		// reports the error and returns before the robot loop, so device is non-null inside the
		// loop.
		switch (type) {
		case "GetDeviceInfo.Success":
			reqResponse.createResult(type);
			device = DeviceManager.getInstance().buildDeviceInfo(resultObj);
			DeviceManager.getInstance().getDeviceDao().insertDevice(device);
			DeviceManager.getInstance().setIsDeviceListChanged(true);
			break;
		case "GetDeviceInfo.DeviceNotFound":
		case "GetDeviceInfo.Denied":
		default:
			handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
			return;
		}

		// Each robot is mapped to the device in storage before its GetRobotInfo is appended, so
		// the mapping exists before any robot reply is handled.
		for (BaseRobot robot : device.getRobotList()) {
			DeviceManager.getInstance().getDeviceRobotMappingDao().insert(mDid, robot.getRid());
			addCommand(new GetRobotInfo(robot.getRid()));
		}
	}	

	@Override
	public int getApiType() {
		return API_TYPE_GET_DEVICE_INFO_AND_ROBOTS;
	}

}
