/*
 * Groups several commands into one chain that behaves as a single Command. addCommand stores each
 * one in commandMap by tag and links it to the one before through setNextCommandTag. The current
 * command supplies the JSON body, the type and the token rule. The no-argument constructor also
 * creates one NIMReqResponse for the whole chain and registers with NIMHttpCallbackManager;
 * beforeCompleteCommand hands that response over and unregisters. Subclasses process each response
 * in handleCommandResponse.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class Commands extends Command implements NIMHttpCallbackListener{
	public static final int API_TYPE_SEND_MSG_FILES = 4352; // 0x1100
	public static final int API_TYPE_FORWARD_MSGS = 4353; // 0x1101
	public static final int API_TYPE_GET_TOKEN = 4354; //0x1102
	public static final int API_TYPE_SYNC_OFFLINE_DATA = 4355; //0x1103
	public static final int API_TYPE_REQUEST_GET_STICKER_PKG_LIST = 4356;
	public static final int API_TYPE_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY = 4357;
	public static final int API_TYPE_LOGIN_LOADER_PROCESS = 4358;
	public static final int API_TYPE_REQUEST_GET_BROADCAST_MSGS = 4359;
	public static final int API_TYPE_GET_FRIENDS_AND_GROUPS = 4360;
	public static final int API_TYPE_SYNC_DEVICES = 4361;
	public static final int API_TYPE_GET_DEVICE_INFO_AND_ROBOTS = 4362;
	public static final int API_TYPE_POLLING_DEVICES = 4363;
	public static final int API_TYPE_REFRESH_TOKEN_SSO = 4364;
	public static final int API_TYPE_GET_SERVICES_DATA = 4365;
	public static final int API_TYPE_GET_TIMELINES = 4366;
	public static final int API_TYPE_QUERY_TIMELINES = 4367;
	public static final int API_TYPE_GET_GROUP_MENU_INFO = 4368;
	public static final int API_TYPE_CHECK_AND_CHANGE_PWD = 4369;
	/**
	 * Keyed by tag. Every method that changes or returns the map first locks on it.
	 */
	private Map <Integer, Command> commandMap ;
	static final int MAX_RETRY = 3;
	

	Command lastCommand = null;
	Command currentCommand = null;
	/**
	 * Successor of this whole chain inside an outer chain. It is kept apart from the inherited
	 * nextCommandTag, which addCommand uses to hold the first queued tag.
	 */
	int nextCommandsTag =  COMMAND_NO_COMMAND;
	NIMReqResponse reqResponse = null;

	public Commands() {
		commandMap = new LinkedHashMap <Integer, Command> ();
		// getApiType is called here before subclass field initialisers have run, so it must not
		// depend on subclass fields.
		reqResponse = new NIMReqResponse(getApiType());
		reqResponse.setTag(getTag());
		NIMHttpCallbackManager.getInstance().registListener(this);
	}


	/**
	 * This form uses a HashMap and does not register a listener, create reqResponse or set
	 * currentCommand. Because setNextCommandTag is overridden, the tag is stored in
	 * nextCommandsTag.
	 */
	public Commands(Command command) {
		setNextCommandTag(command.getTag());
		commandMap = new HashMap <Integer, Command> ();
		commandMap.put(command.getTag(), command);
	}

	public void addCommand(Command command) {	
		synchronized (commandMap) {
			// Example: adding A with tag 505 and then B with tag 512 sets nextCommandTag to 505
			// and currentCommand to A, then sets A's next tag to 512, leaving the map as {505: A,
			// 512: B}.
			if (nextCommandTag == COMMAND_NO_COMMAND) {
				nextCommandTag = command.getTag();
				currentCommand = command;
			} else {
				lastCommand.setNextCommandTag(command.getTag());
			}
			commandMap.put(command.getTag(), command);
			lastCommand = command;
		}
	}

	public void removeCommand(int tag) {
		synchronized (commandMap) {
			if(commandMap.containsKey(tag)){
				// Only the map entry is dropped; the previous command's next tag still holds the
				// removed tag.
				commandMap.remove(tag);
			}
		}
	}

	public Map <Integer, Command> getCommandMap(){
		synchronized (commandMap) {
			// Returns the live map, and the lock covers only reading the reference, so callers
			// that iterate must synchronize on the map themselves.
			return commandMap;
		}
	}

	public void removeAllCommands() {
		synchronized (commandMap) {
			commandMap.clear();
			nextCommandTag = COMMAND_NO_COMMAND;
			if(getCurrentCommand() != null){
				// The current command keeps its place, but nothing is queued after it any more.
				getCurrentCommand().setNextCommandTag(COMMAND_NO_COMMAND);
			}
		}
	}

	public void removeAllCommands(boolean run) {
		synchronized (commandMap) {
			commandMap.clear();
			nextCommandTag = COMMAND_NO_COMMAND;
			if(getCurrentCommand() != null){
				getCurrentCommand().setNextCommandTag(COMMAND_NO_COMMAND);
			}
		}
	}
	public JSONObject buildCommand(){
		// Needs a current command, which the first addCommand sets; with none, this throws
		// NullPointerException.
		return getCurrentCommand().buildCommand();
	}

	@Override
	public String getType() {
		return getCurrentCommand().getType();
	}
	
	@Override
	protected boolean needTokenCheck() {
		if (getCurrentCommand() == null) {
			// With no current command there is nothing to check, so execute goes straight to
			// doCommand.
			return false;
		}
		return getCurrentCommand().needTokenCheck();
	}

	@Override
	protected int nextCommandTag() {
		return nextCommandsTag;
	}

	@Override
	protected void setNextCommandTag(int nextCommandTag) {
		this.nextCommandsTag = nextCommandTag;
	}

	public Command getCurrentCommand() {
		return currentCommand;
	}
	
	protected abstract boolean handleCommandResponse(NIMReqResponse reqResponse);
	
	protected void beforeCompleteCommand() {
		NIMHttpCallbackManager.getInstance().reqResponse(reqResponse);
		NIMHttpCallbackManager.getInstance().unRegistListener(this);
	}
	
	protected boolean retryCommand(Command command) {
		if (!(command instanceof IRetryableCommand)) {
			return false;
		}
		IRetryableCommand retryCommand = (IRetryableCommand) command;
		// Returns true only when a retry was actually started.
		if (retryCommand.isNeedRetry()) {
			retryCommand.doRetry();
			return true;
		}
		return false;
	}
}
