/*
 * Pages through a profile's messages with RequestGetMsgs requests, filtering each page before
 * passing it to ProcessGetMessageResults. An entry with delete info, or with body type "Empty",
 * leads to deletion of its mid through MessageManager. Only entries with a non-empty body type
 * other than "Empty" are stored. Paging, config checkpoints when peer is null, and sleep-and-retry
 * follow the call-history sequence, with the last queued request's arguments kept in fields for
 * replay.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileMsgsCommands extends SequenceCommands {
	/**
	 * Counts consecutive failed attempts. It is cleared after a handled page, and three failures
	 * end the sequence.
	 */
	int retryCount = 0;

	private JSONArray msgJsonArray;
	String peer;
	String onlyAfter;
	int limit;
	String pid;
	String time;

	public GetProfileMsgsCommands(String pid, String peer, String time, int limit, String onlyAfter) {
		Print.d(TAG, "GetProfileMsgsCommands pid : " + pid + " peer : " + peer + " time : " + time + " limit : " + limit + " onlyAfter : " + onlyAfter);
		msgJsonArray = new JSONArray();
		addMsgCommand(pid, peer, time, limit, onlyAfter);
	}

	@Override
	public boolean handleCommandResponse(NIMReqResponse response) {
		int tag = response.getTag();

		// Replies whose tag does not match the current command, or arriving with no current
		// command, are ignored.
		if (getCurrentCommand() == null || (tag != getCurrentCommand().getTag())) {
			return false;
		}

		// A non-numeric request id throws NumberFormatException here.
		int apiType = Integer.valueOf(response.getRequestId());
		Print.d(TAG, "GetProfileMsgsCommand apiType : " + apiType);

		FileLog.log(TAG, "同步msg：Response：" + "GetProfileMsgsCommand commandTag : " + tag);
		// Only replies carrying the GET_MSGS constant that RequestGetMsgs reports as its API type
		// are handled.
		if (apiType == RequestGetMsgs.GET_MSGS) {
			handleGetMsgsResponse(response);
		}

		return false;
	}

	@Override
	protected void handleCommandError(int errorType) {
		super.handleCommandError(errorType);
		// Positive error types end after the superclass handling. Others clear the queue, set
		// "NoNeedExecute" and move on.
		if (errorType > 0) {
			return;
		}
		Print.w(TAG, "GetProfileMsgsCommand handle command error");
		removeAllCommands();
		reqResponse.setErrorType("NoNeedExecute");
		doNextCommand();
	}

	private void handleGetMsgsResponse(NIMReqResponse response) {
		// A null result returns without retrying or advancing, so the sequence stays on the
		// current request.
		if (null == response.getResult()) {
			return;
		}

		String type = response.getResult().getType();
		Print.d(TAG, "GetProfileMsgsCommand the type is " + type);
		if ("GetMsgs.Success".equals(type)) {
			try {
				JSONObject valueJson = new JSONObject(response.getResult().getValue());
				if (valueJson.has("msgs")) {
					JSONArray json = valueJson.getJSONArray("msgs");
					Print.d(TAG, "GetProfileMsgsCommand json: " + json.toString());
					String pid = response.getPid();

					JSONArray filterJsonArray = new JSONArray();
					/* 排除掉被删除的消息或者撤回的消息 */
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject msgJsonObj = json.getJSONObject(i);
							// 判断是否有被删除的消息
							JSONObject deleteInfo = HttpUtil.getJsonObject(json.getJSONObject(i), "delete");
							// 如果有被删除的消息,从数据库里面删除
							if (null != deleteInfo) {
								String mid = HttpUtil.getString(deleteInfo, "mid");
								// 被删除的消息的mid,拿本地mid 去数据库里面找,去删除
								if(!TextUtils.isEmpty(mid)){
									FileLog.log(TAG, "delete::收到被撤回的消息mid=" + mid);
									MessageManager.getInstance().processReceivedDelete(mid);
								}
							}
							JSONObject msgJson = HttpUtil.getJsonObject(json.getJSONObject(i), "msg");// 获取对象"msg"
							JSONObject bodyJson = HttpUtil.getJsonObject(msgJson, "body");
							String bodyType = HttpUtil.getString(bodyJson, "type");
							// An entry with a missing or empty body type is dropped with no
							// deletion. A non-empty type other than "Empty" is kept. "Empty" with
							// a non-empty info.mid deletes that mid locally.
							if (!TextUtils.isEmpty(bodyType)) {
								if (!bodyType.equals("Empty")) {
									filterJsonArray.put(msgJsonObj);
								} else {
									// "msg"里面又一次包含了"info"
									JSONObject infoJson = HttpUtil.getJsonObject(msgJson, "info");
									String mid = HttpUtil.getString(infoJson, "mid");
									if (!TextUtils.isEmpty(mid)) {
										FileLog.log(TAG, "Empty::收到被撤回的消息mid=" + mid);
										MessageManager.getInstance().processReceivedDelete(mid);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Print.e(TAG, "类型为空的消息过滤之后的集合:  " + filterJsonArray);
					// 监测耗时
					long start = System.currentTimeMillis();
					// The page-size test counts the whole server page, so dropped Empty or
					// deleted entries do not end paging early.
					if (json.length() >= SyncOfflineDatas.LIMIT) {
						// The minimum time is computed over the unfiltered page, not
						// filterJsonArray.
						String minimumMsgTime = ProcessGetMessageResults.getInstance().getMinimumMsgTime(json);
						FileLog.log(TAG, "同步：处理...");
						ProcessGetMessageResults.getInstance().parseMsgResults(filterJsonArray, pid);
						FileLog.log(TAG, "同步msg：处理耗时（秒）：" + (System.currentTimeMillis() - start) / 1000);
						// This overwrites the stored request fields, so a later retry replays this
						// follow-up page.
						addMsgCommand(pid, peer, minimumMsgTime, SyncOfflineDatas.LIMIT, onlyAfter);
						if (peer == null) {
							// Only a sync without a peer records its resume point.
							Freepp.getConfig().put("key.last.message.start.time", minimumMsgTime);

							FileLog.log(TAG, "同步msg：>= SyncOfflineDatas.LIMIT；start = " + minimumMsgTime + "onlyAfter=" + onlyAfter);
						} else {
							FileLog.log(TAG, "同步msg：>= SyncOfflineDatas.LIMIT；start = " + minimumMsgTime + "onlyAfter=" + onlyAfter + "peer=" + peer);
						}

					} else {
						FileLog.log(TAG, "同步：处理...");
						ProcessGetMessageResults.getInstance().parseMsgResults(filterJsonArray, pid);
						FileLog.log(TAG, "同步msg：处理耗时（秒）：" + (System.currentTimeMillis() - start) / 1000);
						if (peer == null) {
							// Clearing the start time and storing the sync-all start time mark the
							// global message sync as complete.
							Freepp.getConfig().put("key.last.message.start.time", "");
							Freepp.getConfig().put("key.last.message.time", SyncOfflineDatas.getSyncAllStartTime());
							FileLog.log(TAG, "同步msg：结束");
						} else {
							FileLog.log(TAG, "同步msg：结束 peer=" + peer);
						}
						reqResponse.setErrorType("Finish");
					}
					// A handled page resets the failure count before the next queued command runs.
					retryCount = 0;
					doNextCommand();
				} else {
					Print.e(TAG, "GetProfileMsgsCommand server return value not contain msgs then reset.");
					// A success reply without msgs counts as a failure and retries.
					reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Print.e(TAG, "GetProfileMsgsCommand get msg but cause exception then reset.");
				reset();
			}
		} else {
			Print.e(TAG, "GetProfileMsgsCommand server return value not success.");
			Print.toastForHttpCallback(type, "GetMsgs");
			reset();
		}
	}

	private void reset() {
		// Sleeps (retryCount+1)*1000*2^retryCount ms on the calling thread: 1 s, 4 s, then 12 s,
		// after which retryCount is 3 and the max-retry error is raised.
		int sleepTime = (int) Math.pow(2.0, retryCount);
		try {
			Thread.sleep((retryCount + 1) * 1000 * sleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		retryCount++;

		FileLog.log(TAG, "GetProfileMsgsCommand retryCount : " + retryCount + " sleepTime: " + sleepTime);

		if (retryCount >= 3) {

			// The command manager lock is released before the error is reported.
			CommandManager.getInstance().setLock(false);

			handleCommandError(Command.COMMAND_ERROR_GET_MSGS_UP_TO_MAX_RETRY);
			return;
		} else {
			Print.w(TAG, "GetProfileMsgsCommand before retry");

			// The queue is emptied and the last request is re-added with the stored arguments,
			// then executed again.
			removeAllCommands(false);

			addMsgCommand(pid, peer, time, limit, onlyAfter);
			execute();
		}
	}

	/**
	 * Inner subclass of GetMsgs whose only change is the API type it reports, which is how
	 * handleCommandResponse recognises its replies.
	 */
	public class RequestGetMsgs extends GetMsgs {
		public static final int GET_MSGS = 99994;

		public RequestGetMsgs(String pid, String peer, String time, int limit, String onlyAfter) {
			super(pid, peer, time, limit, onlyAfter, HttpUiMessage.TYPE_GET_MSGS);
		}

		@Override
		public int getApiType() {
			return GET_MSGS;
		}
	}

	/**
	 * Records the arguments of every queued request, so reset replays the latest one.
	 */
	private void addMsgCommand(String pid, String peer, String time, int limit, String onlyAfter) {
		addCommand(new RequestGetMsgs(pid, peer, time, limit, onlyAfter));
		this.pid = pid;
		this.peer = peer;
		this.time = time;
		this.limit = limit;
		this.onlyAfter = onlyAfter;
	}

	@Override
	public int getApiType() {
		return SyncOfflineDatas.REQUEST_GET_PROFILE_MSGS;
	}
}
