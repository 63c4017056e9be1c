/*
 * Pages through call histories one GetCallHistories request at a time and hands each page to
 * ProcessGetMessageResults. A page of at least LIMIT entries queues a follow-up starting at that
 * page's minimum call-log time. A shorter page ends the run and marks the response "Finish". The
 * fields pid, peer, time, limit and onlyAfter always hold the arguments of the last queued
 * request, so a failed or malformed reply can replay it with growing sleeps. When peer is null the
 * progress is written to config keys.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProfileHistoriesCommands extends SequenceCommands {
	/**
	 * Counts consecutive failed attempts. It is cleared after any handled page, and a third
	 * failure ends the sequence.
	 */
	int retryCount = 0;
	private JSONArray callLogsJsonArray;
	int limit;
	String peer;
	String onlyAfter;
	String pid;
	String time;

	/**
	 * The constructor only queues the first request and records its arguments.
	 */
	public GetProfileHistoriesCommands(String pid, String peer, String time, int limit, String onlyAfter) {
		Print.d(TAG, "GetProfileHistoriesCommands pid : " + pid + " peer : " + peer + " time : " + time + " limit : " + limit + " onlyAfter : " + onlyAfter);
		callLogsJsonArray = new JSONArray();
		addHistoriesCommand(pid, peer, time, limit, onlyAfter);
	}

	@Override
	public boolean handleCommandResponse(NIMReqResponse response) {
		int tag = response.getTag();
		// Replies for other commands, or arriving while no command is current, are ignored by
		// comparing tags.
		if (getCurrentCommand() == null || (tag != getCurrentCommand().getTag())) {
			return false;
		}

		// The request id is parsed as an int, so a non-numeric id throws NumberFormatException
		// here.
		int apiType = Integer.valueOf(response.getRequestId());
		Print.d(TAG, "GetProfileHistoriesCommands apiType : " + apiType);
		FileLog.log(TAG, "同步Histories：Response：" + "GetProfileHistoriesCommands commandTag : " + tag);

		if (apiType == HttpUiMessage.TYPE_GET_CALL_HISTORIES) {
			handleGetHistoriesResponse(response);
		}

		// Returns false on every path, including after a reply has been handled.
		return false;
	}

	@Override
	protected void handleCommandError(int errorType) {
		super.handleCommandError(errorType);
		// Positive error types stop after the superclass handling. Any other type clears the
		// queue, flags the response "NoNeedExecute" and advances the sequence.
		if (errorType > 0) {
			return;
		}
		
		Print.w(TAG, "GetProfileHistoriesCommands handle command error");
		removeAllCommands();
		reqResponse.setErrorType("NoNeedExecute");
		doNextCommand();
	}

	private void handleGetHistoriesResponse(NIMReqResponse response) {
		String type = response.getResult().getType();
		Print.d(TAG, "GetProfileHistoriesCommands the type is " + type);
		if ("GetCallHistories.Success".equals(type)) {
			try {
				JSONObject valueJson = new JSONObject(response.getResult().getValue());
				if (valueJson.has("callLogs")) {
					JSONArray callLogJsonArray = valueJson.getJSONArray("callLogs");

					Print.d(TAG, "GetProfileHistoriesCommands json: " + callLogJsonArray.toString());

					String pid = response.getPid();

					long starttime = System.currentTimeMillis();

					// The page-size test decides whether to continue. For example, if LIMIT were
					// 50, a 50-entry page queues another request, while 49 entries end the sync.
					if (callLogJsonArray.length() >= SyncOfflineDatas.LIMIT) {
						// The minimum time is read before parsing, and it becomes the start time
						// of the next request.
						String minimumCallLogTime = ProcessGetMessageResults.getInstance().getMinimumCallLogTime(callLogJsonArray);
						FileLog.log(TAG, "同步history：处理...");
						ProcessGetMessageResults.getInstance().parseHistoryResults(callLogJsonArray, pid);
						FileLog.log(TAG, "同步history：处理耗时（秒）：" + (System.currentTimeMillis() - starttime) / 1000);
						// This overwrites the stored request fields, so a later retry replays this
						// follow-up page, not the original request.
						addHistoriesCommand(pid, peer, minimumCallLogTime, SyncOfflineDatas.LIMIT, onlyAfter);
						if (peer == null) {
							// Only a sync without a peer records its resume point in config.
							Freepp.getConfig().put("key.last.history.start.time", minimumCallLogTime);

							FileLog.log(TAG, "同步history：>= SyncOfflineDatas.LIMIT；start = " + minimumCallLogTime + "onlyAfter=" + onlyAfter);
						} else {

							FileLog.log(TAG, "同步history：>= SyncOfflineDatas.LIMIT；start = " + minimumCallLogTime + "onlyAfter=" + onlyAfter + "peer=" + peer);
						}

					} else {

						FileLog.log(TAG, "同步history：处理...");
						ProcessGetMessageResults.getInstance().parseHistoryResults(callLogJsonArray, pid);
						FileLog.log(TAG, "同步history：处理耗时（秒）：" + (System.currentTimeMillis() - starttime) / 1000);
						if (peer == null) {
							// Clearing the start time and storing the sync-all start time mark the
							// global history sync as complete. syncMsgProcessFlag is set to 2 only
							// on this path.
							Freepp.getConfig().put("key.last.history.start.time", "");
							Freepp.getConfig().put("key.last.history.time", SyncOfflineDatas.getSyncAllStartTime());

							SyncMessageManager.getInstance().syncMsgProcessFlag = 2;
							FileLog.log(TAG, "同步history：结束");
						} else {
							FileLog.log(TAG, "同步history：结束" + "peer=" + peer);
						}
						reqResponse.setErrorType("Finish");
					}
					// A handled page resets the failure count before the next queued command runs.
					retryCount = 0;
					doNextCommand();
				} else {
					Print.e(TAG, "GetProfileHistoriesCommands server return value not contain msgs then reset.");
					// A success reply without callLogs counts as a failure and goes through the
					// retry path.
					reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Print.e(TAG, "GetProfileHistoriesCommands get msg but cause exception then reset.");
				reset();
			}
		} else {
			Print.e(TAG, "GetProfileHistoriesCommands server return value not success.");
			Print.toastForHttpCallback(type, "GetMsgs");
			reset();
		}
	}

	private void reset() {
		// Sleeps (retryCount+1)*1000*2^retryCount ms on the calling thread: 1 s, then 4 s, then 12
		// s. After the third sleep, retryCount reaches 3 and the sequence gives up.
		int sleepTime = (int) Math.pow(2.0, retryCount);
		try {
			Thread.sleep((retryCount + 1) * 1000 * sleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		retryCount++;

		FileLog.log(TAG, "GetProfileHistoriesCommands retryCount : " + retryCount + " sleepTime: " + sleepTime);

		if (retryCount >= 3) {
			// The command manager lock is released before the max-retry error is reported.
			CommandManager.getInstance().setLock(false);
			handleCommandError(Command.COMMAND_ERROR_GET_HISTORIES_UP_TO_MAX_RETRY);
			return;
		} else {
			Print.w(TAG, "GetProfileHistoriesCommands before retry");
			// The queue is emptied and the last request is re-added, so the retry re-sends exactly
			// the stored pid, peer, time, limit and onlyAfter.
			removeAllCommands(false);
			addHistoriesCommand(pid, peer, time, limit, onlyAfter);
			execute();
		}
	}

	/**
	 * Stores the arguments alongside queuing, so reset can rebuild the same request.
	 */
	private void addHistoriesCommand(String pid, String peer, String time, int limit, String onlyAfter) {
		addCommand(new GetCallHistories(pid, peer, time, limit, onlyAfter, HttpUiMessage.TYPE_GET_CALL_HISTORIES));
		this.pid = pid;
		this.peer = peer;
		this.time = time;
		this.limit = limit;
		this.onlyAfter = onlyAfter;
	}

	@Override
	public int getApiType() {
		return SyncOfflineDatas.REQUEST_GET_PROFILE_HISTORIES;
	}
}
