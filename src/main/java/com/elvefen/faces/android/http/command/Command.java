/*
 * Defines the base request that every command here extends. Each instance takes a fresh numeric
 * tag, and its buildCommand supplies the JSON body. execute first rejects the call when the local
 * app version check fails for an api type outside the exempt list. It then rejects it when a token
 * check is needed and the token has expired, and only otherwise runs doCommand, which sends the
 * body through Freepp.httpKit to apiHost under the tag. A positive result is that tag, while zero
 * or a negative code is an error that handleCommandError posts to UiEventCenter.
 */
package com.elvefen.faces.android.http.command;

import android.os.Message;

import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UiEventType;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;

import org.json.JSONObject;

public abstract class Command implements PriorityCommand {
	/**
	 * The class name and identity hash are built into the log tag, so log lines from two commands
	 * of the same class can be told apart.
	 */
	public final String TAG = "[Command]" + getClass().getSimpleName() + hashCode();
	public static final int COMMAND_NO_COMMAND =  -1;
	
	public static final int COMMAND_ERROR_WRONG_PID =  -901;
	public static final int COMMAND_ERROR_API_TOO_OLD = -900;
	public static final int COMMAND_ERROR_JSON_FORMAT = -903;
	public static final int COMMAND_ERROR_WRONG_PASSWORD = -909;
	public static final int COMMAND_ERROR_USER_NOT_FOUND = -910;
	public static final int COMMAND_ERROR_PASSWORD_EXPIRED = -911;
	public static final int COMMAND_ERROR_INVALID_SECURITY_LEVEL = -912;
	
	public static final int COMMAND_ERROR_GET_SERVICES_DATA = -989;
	public static final int COMMAND_ERROR_GET_TIMELINES = -988;
	public static final int COMMAND_ERROR_QUERY_TIMELINES = -987;
	public static final int COMMAND_ERROR_GET_GROUP_MENU_INFO_UP_TO_MAX_RETRY = -986;
	
	
	public static final int COMMAND_ERROR_ATTACH_NOT_EXIST = -902;
	public static final int COMMAND_ERROR_OID_NOT_EXIST = -904;
	public static final int COMMAND_ERROR_REMARK_EMPTY = -905;
	public static final int COMMAND_ERROR_TIME_EMPTY = -906;
	public static final int COMMAND_ERROR_COMMENT_EMPTY = -907;
	public static final int COMMAND_ERROR_COMMENT_ID = -908;
	
	public static final int COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS = -991;
	public static final int COMMAND_ERROR_GET_HISTORIES_UP_TO_MAX_RETRY = -993;
	public static final int COMMAND_ERROR_GET_EVENTS_UP_TO_MAX_RETRY = -995;
	public static final int COMMAND_ERROR_POLLING_DEVICES = -992;
	public static final int COMMAND_ERROR_GET_MSGS_UP_TO_MAX_RETRY = -994;
	public static final int COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY = -990;
	public static final int COMMAND_ERROR_NEED_LOGOUT = -800;
	public static final int COMMAND_ALERT_TEMP_LOGIN = -801;
	public static final int COMMAND_ERROR_GET_TOKEN_UP_TO_MAX_RETRY = -997; // max retry only for get token. 
	public static final int COMMAND_ERROR_NO_AVAILABLE_NETWORK = -996;
	public static final int COMMAND_ERROR_TOKEN_EXPIRED = -998;
	public static final int COMMAND_ERROR_KNOWN_ERROR = -999;
	
	public static final int COMMAND_ALERT_WAITING_SILENT_SIGN_IN = 1001;

	// get token retry
	public static final int COMMAND_GET_TOKEN_SSO_RETRY = 1002;
	
	/**
	 * Shared by all commands and advanced once per new instance. It starts at a random value from
	 * 1 to 1000, or 0 only if Math.random returns exactly 0.
	 */
	private static int genTagNum = (int)Math.ceil(Math.random() * 1000);

	/**
	 * Tag of the command to run after this one, or COMMAND_NO_COMMAND when none follows. Commands
	 * links a chain of requests through it.
	 */
	protected int nextCommandTag = COMMAND_NO_COMMAND;
	/**
	 * Default endpoint path; the audio moment upload replaces it in its constructor.
	 */
	protected String apiHost = "/rest/usr";
	
	protected int tag = 0;

	public Command() {
		// The tag is fixed once here and identifies this request in the send call, in error
		// messages and in the ids that subclasses stamp on entities.
		tag = generateNextTag();
	}
	protected int nextCommandTag() {
		return nextCommandTag;
	}
	protected void setNextCommandTag(int nextCommandTag) {
		this.nextCommandTag = nextCommandTag;
	}

	protected int doCommand() {
		JSONObject json = buildCommand();

		if(json == null ){
			return COMMAND_ERROR_JSON_FORMAT;
		}

		// When the body has a req part, only that part is logged, so the top-level uid and tok
		// stay out of the log.
		FileLog.log_w(getType(), "[JSON]" + (json.has("req") ? json.optJSONObject("req") : json));
		Freepp.httpKit.doCommand(getTag(), getApiType(), apiHost, json);

		// Success is signalled by returning the positive tag; error codes are zero or negative, so
		// the caller can tell the two apart.
		return getTag();
	}

	public final int getTag() {
		return tag;
	}
	
	public int execute() {
		int error = 0;
		
		// these api types may still run when the app version is too old
		if (UpgradeManager.getInstance().checkAppVersionWithLocal() == true &&
				getApiType() != 10104 &&
				getApiType() != 10007 &&
				getApiType() != 10008 && 
				getApiType() != Commands.API_TYPE_GET_TOKEN) 
		 {
			error = COMMAND_ERROR_API_TOO_OLD;
		} else if ((needTokenCheck() == true) && (TokenManager.getInstance().isTokenExpired(this) == true)) {
			error = Command.COMMAND_ERROR_TOKEN_EXPIRED;
		} else {
			error = doCommand();
		}
		// Runs for every outcome, but handleCommandError ignores positive values, so a successful
		// send posts nothing.
		handleCommandError(error);
		return error;
	}
	
	protected void handleCommandError(int error) {
		if (error <= 0) {
			Message msg = new Message();
			// The UI event carries the error code in arg1, the tag in arg2 and this command in
			// obj, so a listener can find the failed request.
			msg.what = UiEventType.WHAT_NIM_ERROR_COMMAND_BASE;
			msg.arg1 = error;
			msg.arg2 = getTag();
			msg.obj = this;
			
			UiEventCenter.post("NIM_COMMAND_ERROR", msg);
			FileLog.log_w(getType(), "tag=" + getTag() + ", apiType=" + getApiType() + ", error=" + error);
		}
	}
	
	public abstract JSONObject buildCommand();
	
	public abstract String getType();
	
	public abstract int getApiType();
	
	protected boolean needTokenCheck() {
		return true;
	}
	
	@Override
	public int getPriority() {
		return 0;
	}

	private final int generateNextTag() {
		// Adds 1 to 11 each time: Math.random()*10+1 lies in [1,11), ceil gives 1 to 11, and %
		// 1000 leaves that unchanged. For example, 500 with a draw of 0.35 gives 4.5, ceil 5, so
		// the new tag is 505.
		genTagNum = genTagNum + (int)(Math.ceil(Math.random() * 10 + 1) % 1000d) ;
		return genTagNum;
	}
}
