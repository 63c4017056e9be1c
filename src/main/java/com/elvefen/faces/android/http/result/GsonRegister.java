/*
 * Gson fills this registration reply by setting the private fields from their serialized names, so
 * the class needs no setters. Any key missing from the reply leaves its field null, or 0 for ttl,
 * and a reply with no "actInfo" leaves getActInfo null.
 */
package com.elvefen.faces.android.http.result;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills this from the value of a "Register.Success" result: the new account's uid and pid, and
 * the activation info (how the pincode is sent, how long it lives, and the info to activate with).
 */
public class GsonRegister {
	@SerializedName("uid")
	private String uid;
	@SerializedName("pid")
	private String pid;
	@SerializedName("actInfo")
	private ActInfo actInfo;

	public String getUid() {
		return uid;
	}

	public String getPid() {
		return pid;
	}

	public ActInfo getActInfo() {
		return actInfo;
	}

	public static class ActInfo {
		@SerializedName("type")
		private String type;
		/**
		 * Read as an int, so a ttl in the reply too large for an int makes Gson fail the whole
		 * parse.
		 */
		@SerializedName("ttl")
		private int ttl;
		@SerializedName("info")
		private String info;

		public String getType() {
			return type;
		}

		public int getTtl() {
			return ttl;
		}

		public String getInfo() {
			return info;
		}
	}
}
