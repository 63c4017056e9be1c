/*
 * Runs profile searches in parallel for group members and sorts each reply by its request id. A
 * successful search stores the member profile in GroupManager and may queue an avatar download
 * into the same batch. Every search reply posts a Bundle to the group UI topic through
 * UiEventCenter.
 */
package com.elvefen.faces.android.http.command;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParallelSearchProfiles extends ParallelCommands{
	public final static int REQUEST_SEARCH_GROUP_MEMBER = 0x10103;

	public ParallelSearchProfiles(List<Command> commandList) {
		super(commandList);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse response) {
		// Request types not listed below return false, so the parent retries them or drops them.
		int apiType = Integer.valueOf(response.getRequestId());
		switch(apiType){
		case REQUEST_SEARCH_GROUP_MEMBER:
			Print.d(TAG,"[PARALLEL_SEARCH_GROUP_MEMBER]");
			return handleSearchProfileByPid(response);
		// Avatar replies always count as handled, whatever AvatarManager makes of them.
		case HttpUiMessage.TYPE_DOWNLOAD_AVATAR:
			Print.d(TAG,"[TYPE_DOWNLOAD_AVATAR]");
			AvatarManager avatarManager = AvatarManager.getInstance();
			avatarManager.handleDownloadAvatar(response);
			return true;
		case HttpUiMessage.TYPE_GET_ROBOT_INFO:
			// Whether a robot-info reply is retried depends only on what DeviceManager returns.
			return DeviceManager.getInstance().handleGetRobotInfoResponse(response);
		default:
			return false;

		}
	}
	

	/**
	 * Returns true in every case, so a search reply is never retried. Failures are only reported
	 * through checkServerErrorAndSendMessage.
	 */
	private boolean handleSearchProfileByPid(NIMReqResponse response) {
		try {
			String reqType = response.getResult().getType();
			String gid = (String) (response.getTransmissionValue().get("gid"));
			String pid = (String) (response.getTransmissionValue().get("pid")); // pid in
																				// request value

			int resCode = -1;
			// The hashCode switch plus equals check amounts to a plain string comparison. Only an
			// exact "SearchProfile.Success" sets resCode to 0. Any other type leaves it at -1, so
			// nothing is stored or posted.
			switch (reqType.hashCode()) {
			case 654529974:
				if (reqType.equals("SearchProfile.Success")) {
					resCode = 0;
				}
				break;

			}

			
			switch (resCode) {

			case 0:

				JSONObject jsonObject = new JSONObject(response.getResult().getValue());

				Print.d(TAG, "群组SearchProfile.Success服务器拿到的数据  ：   " + jsonObject);
				if (jsonObject.has("result")) {
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					// Only the first entry of "result" is used. An empty array throws here and
					// falls through to the error path.
					JSONObject object = jsonArray.getJSONObject(0);

					GroupManager.getInstance().buildAndAddGroupMemberProfile(object, gid);
					// If no profile is stored under this pid, profile is null and the next line
					// throws, which also ends in the error path.
					BaseProfile profile = GroupManager.getInstance().getCurrentGroupMemberProfilesByGid(gid).get(pid); // get profile
					String avatarUrl = profile.getAvatarUrl(); 
					String avatarFilePath = AvatarManager.getAvatarPath(profile.getPid()); // get file path
					Map<String, Object> transmission = new HashMap<String, Object>();
					transmission.put("filepath",avatarFilePath);
					if (!TextUtils.isEmpty(avatarUrl)) {
						Command command = new DownloadAvatar(avatarUrl, avatarFilePath, transmission, HttpUiMessage.TYPE_DOWNLOAD_AVATAR);
						// The download is added to the map before it executes, for two reasons.
						// First, callBackListener will recognise its reply tag. Second, the map
						// does not empty when this search entry is removed, so the batch waits for
						// the avatar too.
						addCommand(command); // 將命令加到現在的命令佇列隊伍中
						command.execute();
					}
					
				}
				// Posted even when the reply has no "result" key, with reqType as the request
				// code.
				createBundleAndNotifyForSearch(GroupUiMessage.MSG_SEARCH_PROFILE_WHAT, reqType, gid, pid);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			checkServerErrorAndSendMessage(GroupUiMessage.MSG_SEARCH_PROFILE_WHAT, response.getResult(), "SearchProfile");
		}

		return true;
	}
	
	
	/**
	 * The Bundle carries the reply type under "key.request.code", plus the group and profile ids,
	 * so the receiver can tell which search finished.
	 */
	protected void createBundleAndNotifyForSearch(int commandType, String responseType, String gid, String pid) {
		Bundle bundle = new Bundle();
		bundle.putString("key.request.code", responseType);
		bundle.putString("key.group.id", gid);
		bundle.putString("key.profile.id", pid);

		notifyProfileSynResult(commandType, bundle);
	}

	protected void checkServerErrorAndSendMessage(int commandType, NIMReqResponse.Result result, String tag) {
		// A null result is reported as "Parsing Error"; otherwise the server's own type string is
		// sent as the request code.
		if (result == null) {
			createSyncResultBundleAndNotify(commandType, "Parsing Error");
		} else {
			createSyncResultBundleAndNotify(commandType, result.getType());
		}

		HttpUtil.showError(result, tag);
	}
	
	protected void createSyncResultBundleAndNotify(int commandType, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("key.request.code", message);

		notifyProfileSynResult(commandType, bundle);
	}
	
	protected void notifyProfileSynResult(int commandType, Bundle bundle) {
		Message msg = Message.obtain();
		msg.what = commandType;
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	/**
	 * All messages from this class go to the "NIM_GROUP_TOPIC" topic.
	 */
	protected void sendMessage(Message message) {
		UiEventCenter.post("NIM_GROUP_TOPIC", message);
	}

	@Override
	public int getApiType() {
		return PARALLEL_SEARCH_PROFILES;
	}

}
