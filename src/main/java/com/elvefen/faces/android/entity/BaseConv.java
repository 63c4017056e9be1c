/*
 * Conversation record whose public fields are filled and read by other code; it also carries the
 * last message, the unread count and the member numbers. getKey returns convId as the Indexable
 * key, so lookups by key use the server-side conversation id rather than the local id.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.db.dao.Indexable;

import java.util.ArrayList;
import java.util.List;

public class BaseConv implements Indexable {
	public long id;
	public String convId; // server
	public int convType = -1;
	public String convName;

	public String createrNumber;

	public long createTime;

	public String regNumber;

	public String regFreePPID;
	public int maxUsersCnt;

	public int isRemind = -1;

	public long lastMsgId;
	public long lastMsgTime;
	public BaseMsg lastMsg;

	public String server;

	public boolean isService;

	public long lastQuitTime;

	public String convBgImg;

	public long unReadMsgCnt;

	/**
	 * Starts as an empty list, so members can be added without a null check.
	 */
	public List<String> convUserNumbers = new ArrayList<String>();

	@Override
	public String toString() {
		return "BaseConv [id=" + id + ", convId=" + convId + ", convName=" + convName + ", convType=" + convType
				+ ", createrNumber=" + createrNumber + ", createTime=" + createTime + ", regNumber=" + regNumber
				+ ", regFreePPID=" + regFreePPID + ", isRemind=" + isRemind + ", lastMsgId=" + lastMsgId
				+ ", lastMsgTime=" + lastMsgTime + ", server=" + server + ", maxuserscnt=" + maxUsersCnt
				+ ", lastQuitTime=" + lastQuitTime + ", convBgImg=" + convBgImg + "]";
	}

	@Override
	public String getKey() {
		return convId;
	}
}
