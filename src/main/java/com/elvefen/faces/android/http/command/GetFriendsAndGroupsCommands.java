/*
 * Runs the friend and group step of a sync. The constructor asks the friend manager directly for
 * the current profile's friend list and queues only one request, for all groups from startTime.
 * Responses are matched by tag against the current command. A friend-list success hands the
 * friendList array to the friend manager, sets "refreshflag" and clears the server-changed flag
 * for that profile; any other result only raises a toast.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步时，请求好友列表和获取群组列表
 */
public class GetFriendsAndGroupsCommands extends SequenceCommands {
	public static final int QUANTUM_OF_GET_FRIEND = 20;
	private int unitOfGetFriend;

	GetFriendsAndGroupsCommands(String startTime) {
		super();
		// Integer division of 20 by the profile count: with 3 profiles unitOfGetFriend is 6. With
		// none, the field keeps its default 0, because the check avoids a division by zero.
		int profileCount = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().toArray().length;
		if (0 != profileCount) {
			unitOfGetFriend = QUANTUM_OF_GET_FRIEND / profileCount;
		}
		NIMFriendManager.getInstance().requestGetFriendList(Util.getCurrentProfileId(),"");
		addCommand(new RequestGetAllGroups(startTime, Integer.MAX_VALUE, 0, true, true));
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse reqResponse) {
		int commandTag = reqResponse.getTag();
		if (commandTag != getCurrentCommand().getTag()) {
			return false;
		}
		// The group case advances and returns true; the friend-list case and any other id fall
		// through to doNextCommand and return false.
		switch (reqResponse.getRequestId()) {
		case HttpUiMessage.TYPE_GET_FRIEND_LIST:
			Print.d(TAG, "GetFriendsAndGroupsByProfileCommands [TYPE_GET_FRIEND_LIST]");
			handleGetFriendListResponse(reqResponse);
			break;
		case HttpUiMessage.TYPE_REQUEST_GET_ALL_GROUP:
			Print.d(TAG, "GetFriendsAndGroupsByProfileCommands [TYPE_REQUEST_GET_ALL_GROUP]");
			doNextCommand();
			return true;
		default:
			break;
		}

		doNextCommand();
		return false;
	}

	private void handleGetFriendListResponse(NIMReqResponse reqResponse) {
		try {
			String index = reqResponse.getResult().getType();
			boolean success;
			// IndexOutOfRange, Denied and unknown result types all count as failure.
			switch (index) {
				case "GetFriendList.Success": {
					success = true;
					break;
				}
				case "GetFriendList.IndexOutOfRange": {
					success = false;
					break;
				}
				case "GetFriendList.Denied": {
					success = false;
					break;
				}
				default: {
					success = false;
					break;
				}
			}
			if (success) {
				JSONObject friendList = new JSONObject(reqResponse.getResult().getValue());
				if (friendList.has("friendList")) {
					JSONArray friend = friendList.getJSONArray("friendList");
					NIMFriendManager.parseGetFriendListSuccess(friend, reqResponse.getPid());
					Freepp.getConfig().put("refreshflag", 1);
				}
				// The total is only logged; it does not drive any further paging.
				if (friendList.has("total")) {
					Print.d(TAG, "friendList total : " + friendList.getInt("total"));
				}
				NIMFriendManager.getInstance().setIsServerFriendListChange(reqResponse.getPid(), false);
			} else {
				Print.toastForHttpCallback(index, "GetFriendList");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getApiType() {
		return API_TYPE_GET_FRIENDS_AND_GROUPS;
	}
}
