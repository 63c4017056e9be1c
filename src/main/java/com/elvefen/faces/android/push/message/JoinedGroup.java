/*
 * Models a push event for joining a group, which build parses from a JSON payload. gid comes from
 * the top level, while name, adminPid and the public flag come from the nested "info" object and
 * go into an Info instance. The receiving pid and a time string are attached last, with the time
 * converted to epoch milliseconds. It reports type "PFL" and has no JSON form, so getJson returns
 * null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class JoinedGroup extends PushMessage {

	private String gid;
	private String myPid;
	private long mTime;

	/**
	 * Info is an inner, non-static class, so it is created here with this instance as its owner;
	 * build relies on it being non-null.
	 */
	private Info info;

	public JoinedGroup() {
		info = new Info();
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
	 * DateUtil.covertTimestamp turns the string into a Timestamp; when it returns null the time
	 * falls back to 0 instead of throwing, so 0 marks a time that could not be converted.
	 */
	public void setTime(String t) {
		Timestamp ts = DateUtil.covertTimestamp(t);
		this.mTime = ts == null ? 0 : ts.getTime();
	}

	/**
	 * Passes an empty time string, so the stored time is whatever covertTimestamp makes of it, or
	 * 0 if that yields null.
	 */
	public static JoinedGroup build(JSONObject jsonObj, String myPid) {
		return build(jsonObj, myPid, "");
	}

	public static JoinedGroup build(JSONObject jsonObj, String myPid, String t) {
		JoinedGroup joinedGroup = new JoinedGroup();
		joinedGroup.setGid(HttpUtil.getString(jsonObj, "gid"));
		JSONObject infoObj = HttpUtil.getJsonObject(jsonObj, "info");
		joinedGroup.getInfo().setName(HttpUtil.getString(infoObj, "name"));
		joinedGroup.getInfo().setAdminPid(HttpUtil.getString(infoObj, "adminPid"));
		joinedGroup.getInfo().setIsPublic(HttpUtil.getBoolean(infoObj, "public"));
		joinedGroup.setMyPid(myPid);
		joinedGroup.setTime(t);
		return joinedGroup;
	}

	@Override
	public String getEventType() {
		return "JoinedGroup";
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
