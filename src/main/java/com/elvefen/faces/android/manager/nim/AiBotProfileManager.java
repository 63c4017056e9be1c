/*
 * Keeps the current AI bot profile in memory, stores bot profiles through a DAO, and syncs the
 * local store with the server's bot list. The constructor registers this object with
 * NIMHttpCallbackManager. requestGetProfileBotList records each command under its tag before
 * queuing it, and callBackListener acts only on responses whose tag was recorded, removing the tag
 * first. A successful list reply deletes local bots whose ids are not in the reply and then
 * inserts the returned bots, while an empty list clears all local bots.
 */
package com.elvefen.faces.android.manager.nim;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.elvefen.faces.android.db.nimdao.AiBotProfileDao;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetProfileBotList;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiBotProfileManager implements NIMHttpCallbackListener {

    private static final String TAG = "AiBotProfileManager";
    /**
     * Created lazily by getInstance with a check before and inside the class lock.
     */
    private static AiBotProfileManager instance;
    /**
     * Tags of outstanding commands. An entry is removed when its response arrives, so it stays in
     * the map if no response ever comes.
     */
    private Map<Integer, Command> mRequestCommandMap;
    /**
     * Cached current profile. It is loaded on first read and replaced by
     * insertOrUpdateCurAiBotProfile and setmAiBotProfile.
     */
    private AiBotProfile mAiBotProfile = null;
	private AiBotProfileDao aiBotProfileDao;


	private AiBotProfileManager() {
        NIMHttpCallbackManager.getInstance().registListener(this);
        mRequestCommandMap = new HashMap<Integer, Command>();
    }

    public static AiBotProfileManager getInstance() {
        if (instance == null) {
            synchronized (AiBotProfileManager.class) {
                if (instance == null) {
                    instance = new AiBotProfileManager();
                }
            }
        }
        return instance;
    }

	/**
	 * Creates the DAO on first use and reuses it afterwards.
	 */
	private AiBotProfileDao getAiBotProfileDao() {
		if(aiBotProfileDao==null)
			aiBotProfileDao = new AiBotProfileDao();
		return aiBotProfileDao;
	}

	/**
	 * If the lookup for the current profile id returns null, the cache stays null and the next
	 * call queries the database again.
	 */
	public AiBotProfile getAiBotProfile() {
        if (null == mAiBotProfile) {
            mAiBotProfile = queryAiBotProfileByPid(Util.getCurrentProfileId());
        }
        return mAiBotProfile;
    }

	/**
	 * Replaces only the cached profile. It neither writes to the database nor notifies
	 * subscribers.
	 */
	public void setmAiBotProfile(AiBotProfile aiBotProfile) {
		mAiBotProfile = aiBotProfile;
	}

	/**
	 * The cache is updated and the change message is posted even when the insert fails. The caller
	 * sees the failure only through the returned value.
	 */
	public boolean insertOrUpdateCurAiBotProfile(AiBotProfile aiBotProfile)
	{
		boolean result = getAiBotProfileDao().insertAiBotProfile(aiBotProfile);
		mAiBotProfile = aiBotProfile;
		notifyChangeProfile(NIMProfileUiMessage.MSG_AI_BOT_PROFILE_CHANGE_WHAT);
		return result;
	}

	public boolean insertAiBotProfile(AiBotProfile aiBotProfile)
	{
		return getAiBotProfileDao().insertAiBotProfile(aiBotProfile);
	}

	/**
	 * Returns false only for a null or empty list. The result of each single insert is ignored, so
	 * true does not mean every row was stored.
	 */
	public boolean insertAiBotProfileList(List<AiBotProfile> aiBotProfileList)
	{
		if(aiBotProfileList==null || aiBotProfileList.isEmpty())
			return false;
		for(AiBotProfile aiBotProfile:aiBotProfileList)
		{
			insertAiBotProfile(aiBotProfile);
		}
		return true;
	}

	public void deleteAllAibotProfile()
	{
		getAiBotProfileDao().deleteAllAibotProfile();
	}

	public void deleteNotExistAibot(List<String> ids)
	{
		getAiBotProfileDao().deleteNotExistAibot(ids);
	}

	public AiBotProfile queryAiBotProfileByPid(String ownerPid)
	{
		return getAiBotProfileDao().queryAiBotProfile(ownerPid);
	}

	public AiBotProfile queryAllAiBotProfile()
	{
		return getAiBotProfileDao().queryAllAiBotProfile();
	}

    /**
     * The command is stored under its tag before it is queued, so that a response arriving quickly
     * can still be matched in callBackListener.
     */
    public void requestGetProfileBotList() {
        Print.d(TAG, "getFriendList !!!");
        Command command = new GetProfileBotList();
        mRequestCommandMap.put(command.getTag(), command);
        CommandManager.getInstance().pushCommand(command);
    }


    @Override
    public void callBackListener(NIMReqResponse nimReqResponse) {
        // Responses whose tags were not recorded here are ignored. The tag is removed before
        // dispatch, so a repeated response with the same tag is ignored too.
        if (nimReqResponse != null && mRequestCommandMap.containsKey(nimReqResponse.getTag())) {
            mRequestCommandMap.remove(nimReqResponse.getTag());
            int reqId = nimReqResponse.getRequestId();
            Print.d(TAG, "tag : " + nimReqResponse.getTag());
            // request id of GetProfileBotList
            if (reqId == HttpUiMessage.TYPE_GET_PROFILE_BOT_LIST) {
                handleGetProfileBotListResult(nimReqResponse);
            }
        }
    }

    private void handleGetProfileBotListResult(NIMReqResponse nimReqResponse) {
        try {
            // Only the "GetProfileBotList.Success" type is processed. Any other type leaves the
            // local data unchanged.
            switch (nimReqResponse.getResult().getType()) {
                case "GetProfileBotList.Success":
                    String result = nimReqResponse.getResult().getValue();
                    JSONObject jobj = new JSONObject(result);
                    JSONArray jsonArray = jobj.getJSONArray("profilebots");
                    // For example, if the server returns bots A and B, ids becomes [A, B], local
                    // rows for other bots are deleted, and then A and B are inserted. Deleting
                    // before inserting keeps newly returned bots from being removed.
                    if (jsonArray.length() > 0) {
                        List<AiBotProfile> list = JSON.parseArray(jsonArray.toString(), AiBotProfile.class);
                        List<String> ids = new ArrayList<>();
                        for(AiBotProfile aiBotProfile : list)
                        {
                            ids.add(aiBotProfile.getBid());
                        }

						deleteNotExistAibot(ids);
						insertAiBotProfileList(list);
                    } else {
						// An empty "profilebots" array means the user has no bots, so every local
						// bot row is removed.
						deleteAllAibotProfile();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(nimReqResponse.getResult(), "SetUserSetting");
        }
    }

    /**
     * Sends only the what code, with an empty bundle, so subscribers must read the changed data
     * from the manager themselves.
     */
    public static void notifyChangeProfile(int msgType) {
        Message message = Message.obtain();
        message.what = msgType;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        sendMessage(message);
    }

    private static void sendMessage(final Message message) {
        UiEventCenter.post("NIM_PROFILE_TOPIC", message);
    }
}
