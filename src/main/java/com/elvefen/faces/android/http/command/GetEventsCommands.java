/*
 * Pages through server events for offline sync, one request at a time. The constructor queues the
 * first request, and each response carrying an events array is parsed by the shared result
 * processor. A full page (at least SyncOfflineDatas.LIMIT entries) queues another request that
 * starts from the smallest event time in that page, and saves that time to config under the resume
 * key. A shorter page clears the resume key, stores the sync-all start time as the last event time
 * and marks the response "Finish". Missing data, parse errors and non-success results mark it
 * "Retry" instead.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.http.object.EventTimestamp;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONArray;
import org.json.JSONObject;

class GetEventsCommands extends SequenceCommands {

	private JSONArray eventJsonArray;

	/**
	 * The filter given at construction; it is passed unchanged to every follow-up page request.
	 */
	private String onlyAfter;

	GetEventsCommands(String startTime, int limit, String onlyAfter) {
		super();
		Print.d(TAG, "GetEventsCommands time : " + startTime + " limit : " + limit + " onlyAfter : " + onlyAfter);
		eventJsonArray = new JSONArray();
		this.onlyAfter = onlyAfter;
		// Only the first page is queued here; later pages are appended from
		// handleGetEventsResponse.
		addEventCommand(startTime, limit, onlyAfter);
	}

	@Override
	protected boolean handleCommandResponse(NIMReqResponse reqResponse) {
		int commandTag = reqResponse.getTag();
		if (getCurrentCommand() == null) {
			return false;
		}
		if (commandTag == getCurrentCommand().getTag()) {
			int apiType = reqResponse.getRequestId();
			Print.d(TAG, "GetEventsCommands apiType : " + apiType);
			FileLog.log(TAG, "同步event：Response：GetEventsCommands commandTag : " + commandTag);
			switch (apiType) {
				case HttpUiMessage.TYPE_GET_EVENTS:
					handleGetEventsResponse(reqResponse);
					return false;
				default:
					break;
			}
		}

		return false;
	}

	private void handleGetEventsResponse(NIMReqResponse response) {
		Print.d(TAG, "GetEventsCommands handleGetEventsResponse");
		long startTime;
		int compareNumber;
		String index = response.getResult().getType();
		// Maps the result type to a code: 0 for success, 1 for denied, -1 for anything else; only
		// 0 is handled differently below.
		switch (index) {
			case "GetEvents.Success": {
				compareNumber = 0;
				break;
			}
			case "GetEvents.Denied": {
				compareNumber = 1;
				break;
			}
			default: {
				compareNumber = -1;
				break;
			}
		}
		switch (compareNumber) {
		case 0:
			try {
				JSONObject eventList = new JSONObject(response.getResult().getValue());
				if (eventList.has("events")) {
					JSONArray events = eventList.getJSONArray("events");
					startTime = System.currentTimeMillis();
					// A page filled to LIMIT suggests more events remain, so the next request
					// starts at the smallest event time found in this page.
					if (events.length() >= SyncOfflineDatas.LIMIT) {
						String lastStartTime = ProcessGetMessageResults.getInstance().getMinimumEventTime(events);
						FileLog.log(TAG, "同步event：处理...");
						EventTimestamp eventTimestamp = ProcessGetMessageResults.getInstance().parseEventResults(events, null);
						FileLog.log(TAG, "同步event：处理耗时（秒）：" + (System.currentTimeMillis() - startTime) / 1000);
						checkTimestamp(eventTimestamp);
						// Queued before doNextCommand runs at the end of this block, so this is
						// the request sent next.
						addEventCommand(lastStartTime, SyncOfflineDatas.LIMIT, onlyAfter);
						Freepp.getConfig().put("key.last.event.start.time", lastStartTime);
						FileLog.log(TAG, "同步event：>= SyncOfflineDatas.LIMIT；start = " + lastStartTime + "onlyAfter=" + onlyAfter);
					} else {
						Print.d(TAG, "GetEventsCommands quantum of event smaller than limit then back to parent to get msgs. eventJsonArray size:" + eventJsonArray.length());
						FileLog.log(TAG, "同步event：处理...");
						EventTimestamp waitHandEventTimestamp = ProcessGetMessageResults.getInstance().parseEventResults(events, null);
						FileLog.log(TAG, "同步event：处理耗时（秒）：" + (System.currentTimeMillis() - startTime) / 1000);

						// Clearing the resume key and recording the sync-all start time mark this
						// sync pass as complete.
						Freepp.getConfig().put("key.last.event.start.time", "");
						Freepp.getConfig().put("key.last.event.time", SyncOfflineDatas.getSyncAllStartTime());
						FileLog.log(TAG, "同步event：结束");
						checkTimestamp(waitHandEventTimestamp);
						reqResponse.setErrorType("Finish");
					}
					// Runs after both full and short pages; after a short page no further request
					// has been queued.
					doNextCommand();
				} else {
					FileLog.log(TAG, "GetEventsCommands server return value not contain events then return to parent retry.");
					retryParentCommands();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.log(TAG, "GetEventsCommands get event but cause exception then return to parent retry.");
				retryParentCommands();
			}
			break;
		default:
			FileLog.log(TAG, "GetEventsCommands server return denied or orther reason then return to parent retry.");
			Print.toastForHttpCallback(index, "GetEvents");
			retryParentCommands();
			break;
		}
	}

	/**
	 * An empty current event time in the parsed batch marks the response "Finish", even when a
	 * full page has just queued another request.
	 */
	private void checkTimestamp(EventTimestamp eventTimestamp) {
		if(!eventTimestamp.getCurrentEventTime().isEmpty()){
			FileLog.log(TAG, "GetEventsCommands handle event when current eventTime is not null. biggestEventTimestamp:" + eventTimestamp.getBiggestEventTimestamp().toString());

		} else {
			reqResponse.setErrorType("Finish");
		}
	}

	private void addEventCommand(String startTime, int limit, String onlyAfter) {
		addCommand(new RequestGetEvents(startTime, limit, onlyAfter));
	}

	private void retryParentCommands() {
		// Marks the response for retry and still advances the sequence, so the failure is reported
		// rather than waited on.
		reqResponse.setErrorType("Retry");
		doNextCommand();
	}

	@Override
	public int getApiType() {
		return SyncOfflineDatas.REQUEST_GET_EVENTS;
	}

	/**
	 * Subclass of GetEvents that takes the same three arguments; it is the request type queued by
	 * addEventCommand.
	 */
	private class RequestGetEvents extends GetEvents {

		private RequestGetEvents(String startTime, int limit, String offStart) {
			super(startTime, limit, offStart);

		}
	}
}
