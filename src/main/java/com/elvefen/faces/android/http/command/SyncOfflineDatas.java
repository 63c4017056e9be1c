/*
 * Builds and runs the offline-sync sequence, which queues three paged requests (messages,
 * histories, then events) on its SequenceCommands base and handles each response. A response is
 * handled only when its tag matches the current command. It is then routed by request id to a
 * handler that saves results through ProcessGetMessageResults and advances with doNextCommand. A
 * Retry result on events rebuilds and re-runs the whole queue with a growing delay. The static
 * syncAllStartTime, set when a sync starts, lets the isOfflineMsg helpers sort any message into
 * offline or live.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.sql.Timestamp;

public class SyncOfflineDatas extends SequenceCommands {

    /**
     * Request ids are matched against the response's request id in handleCommandResponse; only the
     * EVENTS, MSGS and HISTORIES ids have a case there.
     */
    public final static int REQUEST_GET_EVENTS = 99991;
    public final static int REQUEST_GET_MSGS = 99992;
    public final static int REQUEST_GET_SINGLE_PROFILE_MSGS = 99994;
    public final static int REQUEST_GET_PROFILE_MSGS = 99993;
    public final static int REQUEST_GET_HISTORIES = 99995;
    public final static int REQUEST_GET_SINGLE_PROFILE_HISTORIES = 99997;
    public final static int REQUEST_GET_PROFILE_HISTORIES = 99996;

    /**
     * Result types the server returns; handleGetEventsResponse treats any type other than Retry or
     * NoNeedExecute like Finish.
     */
    public final static String TYPE_FINISH = "Finish";
    public final static String TYPE_RETRY = "Retry";
    public final static String TYPE_NO_NEED_EXECUTE = "NoNeedExecute";

    /**
     * Page size passed to GetEventsCommands in both queue builders.
     */
    public final static int LIMIT = 100;
    /**
     * Lower bounds chosen by the last addSyncCommands call; they are written back to
     * SyncMessageManager only when msgs or histories answer NoNeedExecute.
     */
    long eventTimestamp, msgTimestamp, historyTimestamp;
    /**
     * Counts Retry results for this instance and is never reset, so the backoff in reset keeps
     * growing across retries.
     */
    int retryCount = 0;

    /**
     * Stays null if the constructor returned early for lack of network.
     */
    Object[] allProfileIds;

    /**
     * Kept so that reset rebuilds the queue with the same range the caller gave; hasTimeRange is
     * set only by the three-argument constructor.
     */
    private String syncStartTime, syncEndTime;
    private boolean hasTimeRange;

    /**
     * Static, so every new sync overwrites it for all callers; until a sync starts it is 0 and no
     * message with a non-negative time counts as offline.
     */
    private static long syncAllStartTime;

    public static long getSyncAllStartTime() {
        return syncAllStartTime;
    }

    /**
     * Treats getMsgTime as seconds and compares it with the sync start in whole seconds; a message
     * from the same second as the start is not offline.
     */
    public static boolean isOfflineMsg(BaseMessage msg) {
        return msg.getMsgTime() < syncAllStartTime / 1000;
    }

    /**
     * Compares in whole seconds: with a start of 1,700,000,000,500 ms and a message at
     * 1,700,000,000,900 ms both give 1,700,000,000, so the message is live. A time that fails to
     * parse becomes 0 and so counts as offline once a sync has started.
     */
    public static boolean isOfflineMsg(Msg msg) {
        Timestamp time = DateUtil.covertTimestamp(msg.getTime());
        long timeStamp = time == null ? 0 : time.getTime();
        return timeStamp / 1000 < syncAllStartTime / 1000;
    }

    public static boolean isOfflineMsg(String strTime) {
        Timestamp time = DateUtil.covertTimestamp(strTime);
        long timeStamp = time == null ? 0 : time.getTime();
        return timeStamp / 1000 < syncAllStartTime / 1000;
    }

    /**
     * Without network it returns before anything is set or queued, so syncAllStartTime keeps its
     * previous value and the queue stays empty.
     */
    public SyncOfflineDatas(Object[] profileUId) {

        if (!HttpUtil.isInternetAvailable()) {
            FileLog.log_w(TAG, "SyncOfflineDatas sync failed --- no network");
            return;
        }

        FileLog.log(TAG, "SyncOfflineDatas sync start 无时间参数");
        this.allProfileIds = profileUId;
        // 记录下开始执行的时间，用于区分是否是离线消息
        syncAllStartTime = System.currentTimeMillis();
        // 添加所有需要sync的功能
        addSyncCommands();
    }

    /**
     * Same as the one-argument form, but the queue uses the caller's start and end strings instead
     * of stored timestamps clamped to fourteen days.
     */
    public SyncOfflineDatas(Object[] profileUId, String startTime, String endTime) {
        if (!HttpUtil.isInternetAvailable()) {
            FileLog.log_w(TAG, "SyncOfflineDatas sync failed --- no network");
            return;
        }

        FileLog.log(TAG, "SyncOfflineDatas sync start 有时间参数");
        this.allProfileIds = profileUId;
        this.syncStartTime = startTime;
        this.syncEndTime = endTime;
        this.hasTimeRange = true;
        // 记录下开始执行的时间，用于区分是否是离线消息
        syncAllStartTime = System.currentTimeMillis();
        // 添加所有需要sync的功能
        addSyncCommands(startTime, endTime);
    }

    @Override
    public int getApiType() {
        return API_TYPE_SYNC_OFFLINE_DATA;
    }

    @Override
    public String getType() {
        return SyncOfflineDatas.class.getSimpleName();
    }

    /**
     * Positive codes only pass through to the base handler; zero or negative codes also drop the
     * queued commands, step the sequence on and end the reconnect mechanism.
     */
    @Override
    protected void handleCommandError(int errorCode) {
        super.handleCommandError(errorCode);

        if (errorCode > 0) {
            return;
        }

        removeAllCommands();
        doNextCommand();
        SyncMessageManager.getInstance().finishReconnectMechanism();
    }

    /**
     * Before the sequence completes, pending read markers are processed and the reconnect lock is
     * released.
     */
    @Override
    protected void beforeCompleteCommand() {
        super.beforeCompleteCommand();

        ProcessGetMessageResults.getInstance().handleReadMsg();

        SyncMessageManager.getInstance().setReconnectLock(false);
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse resp) {

        boolean complete = false;

        int cmdTag = resp.getTag();
        // A response whose tag differs from the current command's, or one arriving with no current
        // command, is ignored, so stale replies cannot advance the queue.
        if (getCurrentCommand() == null || cmdTag != getCurrentCommand().getTag()) {
            return complete;
        }

        Print.d(TAG, "handleCommandResponse : " + toString());

        // 获取当前执行的命令
        int apiType = Integer.valueOf(resp.getRequestId());
        Print.d(TAG, "SyncOfflineDatas apiType : " + apiType);

        // 每个请求返回后延时100毫秒
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Ids without a case here are logged and nothing else happens, so the queue is not
        // advanced for them.
        switch (apiType) {
            case REQUEST_GET_EVENTS:
                handleGetEventsResponse(resp);
                break;

            case REQUEST_GET_MSGS:
                handleGetMsgsResponse(resp);
                break;

            case REQUEST_GET_HISTORIES:
                handleGetHistoriesResponse(resp);
                break;
        }

        // complete is never changed, so every path returns false; the handlers above move the
        // sequence on themselves.
        return complete;
    }

    /**
     * 处理接口 event 返回的结果
     *
     * @param resp 服务器返回的数据
     */
    private void handleGetEventsResponse(NIMReqResponse resp) {
        String resultType = resp.getResult().getType();
        Print.d(TAG, "SyncOfflineDatas get events response, the type is " + resultType);

        // A null type would throw NullPointerException here, because switch on a String
        // dereferences it.
        switch (resultType) {
            case TYPE_FINISH:
            // Finish and every unknown type step to the next command and then ask
            // SyncMessageManager to reset and notify.
            default:
                doNextCommand();
                SyncMessageManager.getInstance().resetDataAndNotify();
                break;

            case TYPE_RETRY:
                // reset blocks this thread for the backoff delay before it rebuilds the queue.
                reset();
                break;

            case TYPE_NO_NEED_EXECUTE:
                Print.w(TAG, "SyncOfflineDatas event callback get no need execute");
                // The remaining commands are dropped before doNextCommand, so the sequence ends at
                // once and reconnect handling is closed.
                removeAllCommands();
                doNextCommand();
                SyncMessageManager.getInstance().finishReconnectMechanism();

                break;
        }

    }

    /**
     * 处理接口 msg 返回的结果
     *
     * @param resp 服务器返回的数据
     */
    private void handleGetMsgsResponse(NIMReqResponse resp) {
        String resultType = resp.getResult().getType();
        Print.d(TAG, "SyncOfflineDatas get msgs response, the type is " + resultType);

        // NoNeedExecute drops the rest of the queue, saves the messages with false and stores the
        // three bounds from addSyncCommands as the last timestamps; in time-range mode those
        // bounds are the stored values, not clamped ones.
        if (TYPE_NO_NEED_EXECUTE.equals(resultType)) {
            Print.w(TAG, "SyncOfflineDatas msg callback get no need execute");
            removeAllCommands();
            ProcessGetMessageResults.getInstance().saveMsgResultsToDb(false);
            SyncMessageManager.getInstance().setLastEventTimeStamp(eventTimestamp);
            SyncMessageManager.getInstance().setLastMsgTimeStamp(msgTimestamp);
            SyncMessageManager.getInstance().setLastHistoryTimeStamp(historyTimestamp);
        } else {
            ProcessGetMessageResults.getInstance().saveMsgResultsToDb(true);
        }

        // Called on both branches; after removeAllCommands it only finishes the sequence.
        doNextCommand();
    }

    /**
     * 处理接口 histories 返回的结果
     *
     * @param resp 服务器返回的数据
     */
    private void handleGetHistoriesResponse(NIMReqResponse resp) {
        String resultType = resp.getResult().getType();
        Print.d(TAG, "SyncOfflineDatas get histories response, the type is " + resultType);

        // Mirrors the msgs handler but also saves history results, passing the same flag to both
        // saves.
        if (TYPE_NO_NEED_EXECUTE.equals(resultType)) {
            Print.w(TAG, "SyncOfflineDatas histories callback get no need execute");
            removeAllCommands();
            ProcessGetMessageResults.getInstance().saveMsgResultsToDb(false);
            ProcessGetMessageResults.getInstance().saveHistoryResultsToDb(false);
            SyncMessageManager.getInstance().setLastEventTimeStamp(eventTimestamp);
            SyncMessageManager.getInstance().setLastMsgTimeStamp(msgTimestamp);
            SyncMessageManager.getInstance().setLastHistoryTimeStamp(historyTimestamp);
        } else {
            ProcessGetMessageResults.getInstance().saveMsgResultsToDb(true);
            ProcessGetMessageResults.getInstance().saveHistoryResultsToDb(true);
        }

        doNextCommand();
    }

    /**
     * retry出现时的处理策略
     */
    private void reset() {
        // The delay in seconds is (retryCount + 1) * 2^retryCount: 1 s before the first rebuild, 4
        // s before the second and 12 s before the third Retry gives up.
        int sleepTime = (int) Math.pow(2, retryCount);

        try {
            Thread.sleep((retryCount + 1) * sleepTime * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        retryCount++;
        FileLog.log(TAG, "retryCount: " + retryCount + " sleepTime: " + sleepTime);

        // The counter is incremented before this check, so the queue is rebuilt and re-run twice.
        // A third Retry releases the command lock and fails with -995. The rebuild uses the same
        // form the sync began with.
        if (retryCount < 3) {
            Print.w(TAG, "SyncOfflineDatas before retry");
            // The old queue is cleared before addSyncCommands recomputes every bound from
            // SyncMessageManager; execute then starts again from the first command.
            removeAllCommands(false);
            if (hasTimeRange) {
                addSyncCommands(syncStartTime, syncEndTime);
            } else {
                addSyncCommands();
            }
            execute();
        } else {
            // 释放命令锁
            CommandManager.getInstance().setLock(false);
            handleCommandError(Command.COMMAND_ERROR_GET_EVENTS_UP_TO_MAX_RETRY);
        }

    }

    /**
     * <p/>
     * 所有需要Sync的功能在这里添加
     */
    private void addSyncCommands() {

        // Set before any command is queued, in both builders.
        SyncMessageManager.getInstance().syncMsgProcessFlag = 1;

        // 两周前，减的毫秒值
        long MAX_LIVE_TIME = 14 * 24 * 60 * 60 * 1000;

        // MAX_LIVE_TIME is 1,209,600,000 ms, which still fits in int arithmetic. currentTime is
        // read once, so all three bounds share the same fourteen-day cutoff.
        long currentTime = System.currentTimeMillis();

        // msg 打包
        msgTimestamp = SyncMessageManager.getInstance().getOnlyAfterTimeStamp();
        // A stored bound of 0, meaning none yet, becomes currentTime minus fourteen days; a newer
        // bound is kept.
        if (msgTimestamp < currentTime - MAX_LIVE_TIME) {
            msgTimestamp = currentTime - MAX_LIVE_TIME;
        }
        // Read fresh for each command, so the three start values may differ slightly.
        String start = SyncMessageManager.getInstance().getCurrentTime();
        FileLog.log(TAG, "同步msg：无时间参数；" + "start=" + start + "onlyAfter=" + DateUtil.convertTimestampToTime(msgTimestamp));

        // Messages take the current time as start, the clamped bound as onlyAfter and the profile
        // ids.
        addCommand(new GetMsgsCommands(start, DateUtil.convertTimestampToTime(msgTimestamp), allProfileIds));

        // history 打包
        historyTimestamp = SyncMessageManager.getInstance().getOnlyAfterTimeStampForHistories();
        if (historyTimestamp < currentTime - MAX_LIVE_TIME) {
            historyTimestamp = currentTime - MAX_LIVE_TIME;
        }
        start = SyncMessageManager.getInstance().getCurrentTime();
        FileLog.log(TAG, "同步history：无时间参数；" + "start=" + start + "onlyAfter=" + DateUtil.convertTimestampToTime(historyTimestamp));

        addCommand(new GetHistoriesCommands(start, DateUtil.convertTimestampToTime(historyTimestamp), allProfileIds));

        // event 打包
        eventTimestamp = SyncMessageManager.getInstance().getOnlyAfetrTimeStampForEvents();
        if (eventTimestamp < currentTime - MAX_LIVE_TIME) {
            eventTimestamp = currentTime - MAX_LIVE_TIME;
        }
        start = SyncMessageManager.getInstance().getCurrentTime();
        FileLog.log(TAG, "同步event：无时间参数；" + "start=" + start + "onlyAfter=" + DateUtil.convertTimestampToTime(eventTimestamp));

        // Events take no profile ids but get the LIMIT page size; this command is queued last.
        addCommand(new GetEventsCommands(start, LIMIT, DateUtil.convertTimestampToTime(eventTimestamp)));
    }

    /**
     * <p/>
     * 所有需要Sync的功能在这里添加
     */
    private void addSyncCommands(String startTime, String endTime) {

        SyncMessageManager.getInstance().syncMsgProcessFlag = 1;

        // msg 打包
        msgTimestamp = SyncMessageManager.getInstance().getOnlyAfterTimeStamp();
        // The caller's startTime takes the start slot and endTime the onlyAfter slot for all three
        // commands, while the stored timestamps are read only for a possible NoNeedExecute
        // write-back.
        GetMsgsCommands getMsgsCommands = new GetMsgsCommands(startTime, endTime, allProfileIds);
        FileLog.log(TAG, "同步msg：有时间参数；" + "start=" + startTime + "onlyAfter=" + endTime);
        addCommand(getMsgsCommands);

        // history 打包
        historyTimestamp = SyncMessageManager.getInstance().getOnlyAfterTimeStampForHistories();

        GetHistoriesCommands getHistoriesCommands = new GetHistoriesCommands(startTime, endTime, allProfileIds);
        FileLog.log(TAG, "同步history：有时间参数；" + "start=" + startTime + "onlyAfter=" + endTime);
        addCommand(getHistoriesCommands);

        // event 打包
        eventTimestamp = SyncMessageManager.getInstance().getOnlyAfetrTimeStampForEvents();
        // LIMIT sits between start and end here, as in the other builder.
        GetEventsCommands getEventsCommands = new GetEventsCommands(startTime, LIMIT, endTime);
        FileLog.log(TAG, "同步event：有时间参数；" + "start=" + startTime + "onlyAfter=" + endTime);
        addCommand(getEventsCommands);

    }

}
