/*
 * Models a push event for joining a multi-member group. build copies gid and proposer from the
 * payload, and reads name, adminPid, the public flag and, when present, the member pid list from
 * the nested "info" object into an Info instance. The receiving pid and a time string converted to
 * epoch milliseconds are attached last, and the long overload of setTime sets milliseconds
 * directly. It reports type "PFL" and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinedMultiGroup extends PushMessage {

	private String gid;
	private String myPid;
	private String proposer;
	private long mTime;

	private Info info;

	public JoinedMultiGroup() {
		info = new Info();
	}

	public String getProposer() {
		return proposer;
	}

	public void setProposer(String proposer) {
		this.proposer = proposer;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public Info getInfo() {
		return info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * A null result from covertTimestamp yields 0 instead of an exception.
	 */
	public void setTime(String t) {
		Timestamp ts = DateUtil.covertTimestamp(t);
		this.mTime = ts == null ? 0 : ts.getTime();
	}

	public void setTime(long t) {
		this.mTime = t;
	}

	public static JoinedMultiGroup build(JSONObject jsonObj, String myPid) {
		return build(jsonObj, myPid, "");
	}

	public static JoinedMultiGroup build(JSONObject jsonObj, String myPid, String t) {
		JoinedMultiGroup joinedGroup = new JoinedMultiGroup();
		joinedGroup.setGid(HttpUtil.getString(jsonObj, "gid"));
		JSONObject infoObj = HttpUtil.getJsonObject(jsonObj, "info");
		joinedGroup.getInfo().setName(HttpUtil.getString(infoObj, "name"));
		joinedGroup.getInfo().setAdminPid(HttpUtil.getString(infoObj, "adminPid"));
		joinedGroup.getInfo().setIsPublic(HttpUtil.getBoolean(infoObj, "public"));
		// memberPidList is assigned only when the key exists. Without the key,
		// Info.getMemberPidList returns null; if the key exists but getJsonArray returns null, it
		// returns an empty list.
		if (infoObj.has("memberPidList")) {
			JSONArray array = HttpUtil.getJsonArray(infoObj, "memberPidList");
			List<String> list = new ArrayList<String>();
			if (array != null) {
				// An element for which getString throws is logged and skipped, so the list can be
				// shorter than the array: for three elements where the second throws, the list
				// holds two pids.
				for (int i = 0; i < array.length(); i++) {
					try {
						list.add(array.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			joinedGroup.getInfo().setMemberPidList(list);
		}
		joinedGroup.setProposer(HttpUtil.getString(jsonObj, "proposer"));
		joinedGroup.setMyPid(myPid);
		joinedGroup.setTime(t);
		return joinedGroup;
	}

	@Override
	public String getEventType() {
		return "JoinedMultiGroup";
	}

	@Override
	public String getJson() {
		return null;
	}

	@Override
	public String getType() {
		return "PFL";
	}

	public class Info {
		private String name;
		private String adminPid;
		private boolean isPublic;
		/**
		 * Stays null until build finds memberPidList in the info object.
		 */
		private List<String> memberPidList;

		public List<String> getMemberPidList() {
			return memberPidList;
		}

		public void setMemberPidList(List<String> memberPidList) {
			this.memberPidList = memberPidList;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAdminPid() {
			return adminPid;
		}

		public void setAdminPid(String adminPid) {
			this.adminPid = adminPid;
		}

		public boolean isPublic() {
			return isPublic;
		}

		public void setIsPublic(boolean isPublic) {
			this.isPublic = isPublic;
		}

	}
}
