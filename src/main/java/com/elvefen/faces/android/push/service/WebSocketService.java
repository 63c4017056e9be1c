/*
 * Keeps one process-wide WebSocket connection to a messaging server and sends JSON messages over
 * it with acknowledgement tracking and retries. A background thread does the connecting: it reads
 * uid, cid, token and ttl from DaemonConfig and broadcasts a token request if the token is empty
 * or expired. Otherwise it resolves a ws/wss target from a cached redirect URL or from the
 * Location of an HTTP 301 reply, then connects asynchronously. Failures, the 15 s connect timer
 * and adapter callbacks feed reconnectProcessRetry, which backs off, calls reconnectProcess and so
 * initializeWebSocket again; connect failures also rotate curHost through a fixed list.
 * sendMessage queues work on a single priority executor, and MSG entries stay in a tag-keyed map
 * until an incoming text carries their tag, a 90 s TimeoutTask fires or retries run out, each
 * ending in an ACTION_SENDMSG_RESULT broadcast.
 */
package com.elvefen.faces.android.push.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.http.CommonHttpParams;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.system.FreeppBroadcastProcessService;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.JsonUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class WebSocketService
{
    /**
     * The tag is the simple class name followed by the Class object's hash code, so it is not a
     * fixed string across process runs.
     */
    private static final String TAG = WebSocketService.class.getSimpleName() + WebSocketService.class.hashCode();
    /**
     * Per-message send retry limit: once a message's retryCount goes above 6, sending is cancelled
     * and a failure is broadcast.
     */
    private static final int MAXIMUM_RETRY = 6;
    private static WebSocketService mInstance;
    private WebSocket mWebSocket;
    /**
     * Messages awaiting an acknowledgement, keyed by tag; sendMessage puts only MSG messages here,
     * so ack, timeout and cancel handling applies to MSG messages only.
     */
    private HashMap<Integer, WebSocketMessage> mWebSocketMessageHashMap;
    private Context mContext;
    /**
     * mRedirectURL is the ws/wss address handed to createSocket; the three error strings only hold
     * the last library error messages for logging.
     */
    private String mRedirectURL = "";
    private String mError = "";
    private String mConnectError = "";
    private String mSendError = "";
    private WebSocketInitThread mWebSocketInitThread;
    
    private String mUid;
    private String mCid;
    private String mToken;
    private long mTtl;
    
    /**
     * Count of pings sent without a later pong or text message; doPing treats any value above zero
     * as a lost ping.
     */
    private int mPingLock = 0;
    /**
     * Changed only through exchangeLock and cleared by disconnectWebSocket; guarded by mLockObj
     * inside exchangeLock.
     */
    private boolean mConnectionLock = false;
    private final Object mLockObj = new Object();
    
    /**
     * One-shot 15 s connect timer and its task; both are rebuilt for every attempt because
     * stopSocketConnectTimer cancels and nulls them.
     */
    private Timer webSocketConnectTimer = null;
    private WebSocketConnectTimeoutTask webSocketConnectTimeoutTask = null;
    
    /**
     * While set, no connect attempt starts; mLastGetTokenTime limits getToken to one broadcast per
     * 2 s and lets initializeWebSocket drop a flag older than 60 s.
     */
    private boolean isGettingToken = false;
    private long mLastGetTokenTime = 0;
    
    /**
     * Moves CONNECT_FAIL -> CONNECTING -> CONNECT_SUCCESS; a CONNECTING value makes
     * initializeWebSocket and ConnectWebSocketServer return early.
     */
    private WebSocketStatus mWebSocketConnectStatus;
    /**
     * Connection-level retry counter for reconnectProcessRetry, reset by onConnected and by
     * reconnectProcess(0); MAX_RETRY is the value at which retrying stops.
     */
    private int retryCount = 0;
    static final int MAX_RETRY = 5;
    /**
     * curHost is the base URL used for the next attempt; curUrls is the rotation order: the
     * configured host first, then two fixed fallback addresses.
     */
    private String curHost;
    private List<String> curUrls;
    
    public static final String ACTION_WEBSOCK_RECV_MSG = "com.quarovex.freeppmobile.android.websocket.receive.message";
    
    public static final String ACTION_SENDMSG_RESULT = "com.quarovex.freeppmobile.android.result.sendmessage";
    
    /**
     * Pause in milliseconds before each sendText.
     */
    private static final long DELAY_TIME = 200;
    
    /**
     * Per-message back-off used by waitingAndRetry: retry 1 waits 1 s, 2 waits 2 s, 3 waits 4 s,
     * and any later retry waits 8 s.
     */
    private static final long RETRY_WAITING_TIME_1 = 1000;
    private static final long RETRY_WAITING_TIME_2 = 2 * 1000;
    private static final long RETRY_WAITING_TIME_3 = 4 * 1000;
    private static final long RETRY_WAITING_TIME_4 = 8 * 1000;
    
    /**
     * Passed to createSocket as the connect timeout in milliseconds.
     */
    public static final int TIMEOUT_TIMER = 30 * 1000;
                                                            
    /**
     * The configured host is added to curUrls first, so host rotation starts from it. Status
     * starts as CONNECT_FAIL so that initializeWebSocket's status checks let the first connect
     * thread start.
     */
    private WebSocketService(Context context)
    {
        mContext = context;
        mWebSocketMessageHashMap = new HashMap<Integer, WebSocketMessage>();
        curHost = HttpUtil.getCurrentWebSocketHost();
        curUrls = new ArrayList<>();
        curUrls.add(curHost);
        curUrls.add(String.format(Locale.getDefault(), "https://%s:%d/msg/", "203.0.113.1", 443));
        curUrls.add(String.format(Locale.getDefault(), "https://%s:%d/msg/", "203.0.113.2", 443));
        isGettingToken = false;
        mLastGetTokenTime = 0;
        retryCount = 0;
        setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
        initializeWebSocket();
    }
    
    public WebSocketStatus getWebSocketConnectStatus()
    {
        return mWebSocketConnectStatus;
    }
    
    public void setWebSocketConnectStatus(WebSocketStatus mWebSocketConnectStatus)
    {
        this.mWebSocketConnectStatus = mWebSocketConnectStatus;
    }
    
    public boolean isGettingToken()
    {
        return isGettingToken;
    }
    
    public void setGettingToken(boolean isGettingToken)
    {
        this.isGettingToken = isGettingToken;
    }
    
    /**
     * Double-checked locking creates the instance once; the Context from the first call is kept
     * and later calls' contexts are ignored.
     */
    public static WebSocketService getInstance(Context context)
    {
        if (mInstance == null)
        {
            synchronized (WebSocketService.class)
            {
                if (mInstance == null)
                {
                    FileLog.log(TAG, "websocket修改为单例模式V1.3: new WebSocketService对象");
                    mInstance = new WebSocketService(context);
                    // Clearing the cached redirect URL once per process makes the first connect
                    // perform the HTTP redirect lookup.
                    DaemonConfig.getInstance().put("WebsocketRedirectURL", "");
                }
            }
        }
        return mInstance;
    }
    
    /**
     * Decides whether a new connect thread is needed and starts it after tearing the old
     * connection down. It returns without action while a token request is pending or a connect is
     * in progress.
     */
    private void initializeWebSocket()
    {
        FileLog.log(TAG, "[initializeWebSocket]");
        
        // This comparison must run before the fields below are re-read, because isConfigChanged
        // compares the stored config against these cached fields.
        boolean isConfigChanged = isConfigChanged();
        if (isConfigChanged)
        {
            isGettingToken = false;
        }
        
        // Release a getting-token flag that has stayed set for more than a minute
        if (isGettingToken && System.currentTimeMillis() - mLastGetTokenTime > 60000)
        {
            isGettingToken = false;
        }
        
        mUid = DaemonConfig.getInstance().getString("key.user.id", "");
        mCid = DaemonConfig.getInstance().getString("key.client.id", "");
        mToken = DaemonConfig.getInstance().getString("key.token", "");
        mTtl = DaemonConfig.getInstance().getLong("key.ttl", 0L);
        
        FileLog.log(TAG, "UID: " + mUid + " | CID: " + mCid + " | Token: " + maskToken(mToken) + " | ttl = " + mTtl);
        // A reconnect is needed if there is no socket, it is closed, the credentials changed, or
        // the status is not CONNECT_SUCCESS even though the socket reports open.
        if (mWebSocket == null
                || !mWebSocket.isOpen()
                || isConfigChanged
                || getWebSocketConnectStatus() != WebSocketStatus.CONNECT_SUCCESS)
        {
            
            if (isGettingToken)
            {
                FileLog.log(TAG, "get tokening..., don't start the connect thread");
                return;
            }
            
            if (getWebSocketConnectStatus() == WebSocketStatus.CONNECTING)
            {
                FileLog.log(TAG, "websocket is connecting, don't start the connect thread");
                return;
            }
            
            FileLog.log(TAG, "prepare for start WebSocketInitThread, 中断之前的连接线程");
            // The timer is stopped and the old socket disconnected with its listeners cleared, the
            // old init thread interrupted and the connection lock released before the new thread
            // starts.
            stopSocketConnectTimer();
            disconnectWebSocket();
            mWebSocketInitThread = new WebSocketInitThread();
            mWebSocketInitThread.start();
            
        }
    }
    
    /***
     * Thread That Initializing WebSocket
     * 
     * @see Thread
     */
    private class WebSocketInitThread extends Thread
    {
        /**
         * ConnectWebSocketServer is synchronized on the service, so two init threads run their
         * attempts one after the other.
         */
        @Override
        public void run()
        {
            super.run();
            FileLog.log(TAG, "enter WebSocketInitThread");
            ConnectWebSocketServer();
        }
    }
    
    /**
     * Runs on the Timer thread 15 s after an attempt starts. If onConnected has not yet marked
     * success, it marks the attempt failed and enters reconnectProcessRetry, whose back-off sleep
     * then runs on this Timer thread.
     */
    public class WebSocketConnectTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (mWebSocket != null
                    && mWebSocket.isOpen()
                    && getWebSocketConnectStatus() == WebSocketStatus.CONNECT_SUCCESS)
            {
                FileLog.log(TAG, "websocket connect is ok, don't execute the reconnect Process");
                return;
            }
            
            setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
            FileLog.log(TAG, "websocket timeout");
            mPingLock = 0;
            reconnectProcessRetry();
        }
    }
    
    /**
     * Performs one connect attempt, which ends in one of two ways: early return, or an
     * asynchronous connect whose result arrives in the adapter callbacks. It is synchronized on
     * the instance, the same monitor as waitingAndRetry and the ping counter methods, so they wait
     * for each other.
     */
    private synchronized void ConnectWebSocketServer()
    {
        FileLog.log(TAG, "enter ConnectWebSocketServer function");
        try
        {
            if (getWebSocketConnectStatus() == WebSocketStatus.CONNECTING)
            {
                FileLog.log(TAG, "websocket is connecting, the function return");
                return;
            }
            
            if (mWebSocket != null && mWebSocket.isOpen()
                    && getWebSocketConnectStatus() == WebSocketStatus.CONNECT_SUCCESS)
            {
                FileLog.log(TAG, "websocket connect is ok, the function return");
                return;
            }
            
            if (TextUtils.isEmpty(curHost))
            {
                // Reached when curHost was empty. A host read here may not be in curUrls, in which
                // case the next rotation moves to the list's first entry.
                curHost = HttpUtil.getCurrentWebSocketHost();
            }
            
            if (isConfigChanged())
            {
                isGettingToken = false;
            }
            
            mUid = DaemonConfig.getInstance().getString("key.user.id", "");
            mCid = DaemonConfig.getInstance().getString("key.client.id", "");
            mToken = DaemonConfig.getInstance().getString("key.token", "");
            
            String URLtoConnect = curHost + mUid + "/" + mCid + "/" + mToken;
            
            // Reset the stored redirect URL when the uid has changed
            if (!DaemonConfig.getInstance().getString("WebsocketLastUID", "").equals(mUid))
            {
                FileLog.log(TAG, "uid改变，重置预存的WebsocketRedirectURL");
                DaemonConfig.getInstance().put("WebsocketRedirectURL", "");
            }
            // The uid is stored on every attempt, so the redirect URL is only cleared on the first
            // attempt after the uid changes.
            DaemonConfig.getInstance().put("WebsocketLastUID", mUid);
            
            FileLog.log(TAG, "old URLtoConnect=" + maskToken(URLtoConnect));
            // Whether the plain http protocol is forced
            boolean forceUseHttp = DaemonConfig.getInstance().getBoolean("key.force.use.http", false);
            FileLog.log(TAG, "forceUseHttp=" + forceUseHttp);
            if (forceUseHttp)
            {
                URLtoConnect = URLtoConnect.replace("https://", "http://").replace(":443", ":80");
            }
            FileLog.log(TAG, "real URLtoConnect=" + maskToken(URLtoConnect));
                                                                   
            if (isGettingToken)
            {
                FileLog.log(TAG, "get tokening..., the function return");
                return;
            }
            
            // Without uid or cid no connection is attempted; status stays as it was and no retry
            // is scheduled.
            if (TextUtils.isEmpty(mUid) || TextUtils.isEmpty(mCid))
            {
                FileLog.log(TAG, "The mUid OR mCid was empty..., the function return");
                return;
            }
            
            // ttl is compared against the current time in epoch seconds; the default 0 always
            // counts as expired, so a missing ttl leads to getToken.
            long ttl = DaemonConfig.getInstance().getLong("key.ttl", 0L);
            if (((System.currentTimeMillis() / 1000) >= ttl)
                    || TextUtils.isEmpty(mToken))
            {
                FileLog.log(TAG, "ttl=" + ttl + ", mToken=" + maskToken(mToken) + ", The token was expired OR The token was empty..., call getToken(),"
                        + "the function return");
                getToken();
                return;
            }
            
            // CONNECTING is set before the timer starts, so a second call made while this attempt
            // is in flight returns at the top.
            setWebSocketConnectStatus(WebSocketStatus.CONNECTING);
            
            // A cancelled java.util.Timer cannot schedule again, so the old one is discarded and a
            // new Timer and task are created; after stopSocketConnectTimer both are null, so both
            // get created here.
            stopSocketConnectTimer();
            
            if (webSocketConnectTimer == null)
                webSocketConnectTimer = new Timer();
            if (webSocketConnectTimeoutTask == null)
                webSocketConnectTimeoutTask = new WebSocketConnectTimeoutTask();
            
            if (webSocketConnectTimer != null && webSocketConnectTimeoutTask != null)
                webSocketConnectTimer.schedule(webSocketConnectTimeoutTask, 15 * 1000);
            
            // If there is no redirect URL, we will send HTTP request to address, and get the redirect URL.
            String redirectUrl = DaemonConfig.getInstance().getString("WebsocketRedirectURL", "");
            // A cached redirect URL is reused only if it contains "/msg/", the marker used below
            // to cut off the old credentials.
            if (redirectUrl.isEmpty() || redirectUrl.indexOf("/msg/") == -1)
            {
                FileLog.log(TAG, "websocket connecting...URLtoConnect = " + maskToken(URLtoConnect));
                
                // For an http(s) URL, a GET for the URL is sent to the HttpUtil host and port
                // (port 80 for plain http), and only a 301 reply is accepted as the source of the
                // socket address.
                if (URLtoConnect.startsWith("http://")
                        || URLtoConnect.startsWith("https://"))
                {
                    HttpHost httpHost = null;
                    if (URLtoConnect.startsWith("https://"))
                    {
                        httpHost = new HttpHost(HttpUtil.getCurrentHttpHost(), HttpUtil.getCurrentPort(), "https");
                    }
                    else
                    {
                        httpHost = new HttpHost(HttpUtil.getCurrentHttpHost(), 80);
                    }
                    
                    HttpGet get = new HttpGet(URLtoConnect);
                    get.setHeader("User-Agent", CommonHttpParams.UserAgent.getUserAgent());
                    HttpResponse response = HttpUtil.getHttpClient().execute(httpHost, get);
                    
                    {
                        FileLog.log(TAG, "Connect to http protocol socket for redirect. ::" + maskToken(URLtoConnect));
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == 301)
                        {
                            if (URLtoConnect.startsWith("https://"))
                            {
                                mRedirectURL = response.getFirstHeader("Location").getValue().replace("https://", "wss://");
                            }
                            else
                            {
                                mRedirectURL = response.getFirstHeader("Location").getValue().replace("http://", "ws://");
                            }
                            FileLog.log(TAG, "Redirect to site. ::" + maskToken(mRedirectURL));
                        }
                        else
                        {
                            FileLog.log(TAG, "Redirect Fail :: " + response.toString());
                            FileLog.log(TAG, "Redirect Fail code :: " + statusCode);
                            // Any non-301 reply ends the attempt: fail status, timer stopped, next
                            // host selected, then back-off retry, lock release and closing the
                            // response entity.
                            setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
                            stopSocketConnectTimer();
                            
                            // Switch to the next host when the redirect fails
                            if (curUrls != null && curUrls.size() > 0)
                            {
                                // Rotation example: with three URLs and curHost at index 2, (2 +
                                // 1) % 3 = 0 selects the first entry; a curHost not in the list
                                // gives index -1 and also lands on 0.
                                int index = curUrls.indexOf(curHost);
                                index = (index + 1) % curUrls.size();
                                curHost = curUrls.get(index);
                                DaemonConfig.getInstance().put("WebsocketRedirectURL", "");
                                FileLog.log(TAG, "statusCode != 301，host switch to :: " + curHost);
                            }
                            
                            reconnectProcessRetry();
                            exchangeLock(false);
                            HttpUtil.closeHttpEntity(response.getEntity());
                            return;
                        }
                        HttpUtil.closeHttpEntity(response.getEntity());
                    }
                }
                else
                {
                    // If this URL is starts with WSS.
                    mRedirectURL = URLtoConnect;
                    FileLog.log(TAG, "WS target path::" + maskToken(mRedirectURL));
                }
                
                // Save redirected URL into shared preference.
                DaemonConfig.getInstance().put("WebsocketRedirectURL", mRedirectURL);
                FileLog.log(TAG, "websocket connecting...WS target path::new=" + maskToken(mRedirectURL));
            }
            else
            {
                // If we got a redirect address already, we will try to connect the server immediate
                int index = redirectUrl.indexOf("/msg/") + "/msg/".length();
                redirectUrl = redirectUrl.substring(0, index);
                mRedirectURL = redirectUrl + mUid + "/" + mCid + "/" + mToken;
                FileLog.log(TAG, "websocket connecting...WS target path::old=" + maskToken(mRedirectURL));
            }
            
            // Listeners are cleared before disconnecting so the old socket's onDisconnected does
            // not start another retry cycle.
            if (mWebSocket != null && mWebSocket.isOpen())
            {
                mWebSocket.clearListeners();
                mWebSocket.disconnect();
                FileLog.log(TAG, "websocket disconnect by ConnectWebSocketServer");
            }
            
            // A new WebSocket is built for every attempt because a neovisionaries WebSocket
            // instance can be connected only once; connectAsynchronously returns at once and the
            // outcome arrives through onConnected or onConnectError.
            mWebSocket = new WebSocketFactory()
                    .setVerifyHostname(true)
                    .createSocket(URI.create(mRedirectURL), TIMEOUT_TIMER);
            
            mWebSocket.addListener(mWebSocketAdapter);
            
            mWebSocket.connectAsynchronously();
            FileLog.log(TAG, "WEBSOCKET CONNECTING :: " + maskToken(mRedirectURL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FileLog.log(TAG, "Exception occur::" + e.getMessage());
            // On any exception, the same path as a failed redirect runs: fail status, timer
            // stopped, next host with the cached redirect cleared, then back-off retry.
            setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
            stopSocketConnectTimer();
            
            // Switch to the next host on any exception as well
            if (curUrls != null && curUrls.size() > 0)
            {
                int index = curUrls.indexOf(curHost);
                index = (index + 1) % curUrls.size();
                curHost = curUrls.get(index);
                DaemonConfig.getInstance().put("WebsocketRedirectURL", "");
                FileLog.log(TAG, "websocket Exception occur:: host switch to :: " + curHost + ", Exception message= " + e.getMessage());
            }
            reconnectProcessRetry();
            mConnectError = e.getMessage();
            
            if (!TextUtils.isEmpty(e.getMessage()))
            {
                if (e.getMessage().contains("The status code of the opening handshake response is not '101 Switching Protocols'. The status line is: HTTP/1.1 40"))
                {
                    // Handshake rejected with a 40x status; no further handling.
                }
            }
        }
        finally
        {
            // Runs after the early returns as well, so the connection lock is released on every
            // exit.
            exchangeLock(false);
        }
    }
    
    /**
     * Shared listener attached to each new socket; the library invokes it on its own threads, so
     * blocking work here, such as the retry sleeps, holds up that thread.
     */
    private WebSocketAdapter mWebSocketAdapter = new WebSocketAdapter()
    {
        
        // Any text counts as proof of life for the ping counter. A text with a positive tag that
        // is in the map counts as an ack, and every non-empty text is also forwarded to the
        // processing service.
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception
        {
            super.onTextMessage(websocket, text);
            pingLockDec();
            FileLog.log(TAG, "Receive Message => MSG::" + text);
            
            // 删除好友时，发送消息失败时的处理
            if (text.contains("reject")
                    || text.contains("peerNF"))
            {
                // reject and peerNF replies carry their tag in their own format, so each has its
                // own parser, and the message is reported as failed with the delete flag.
                int deleteRejectTag = 0;
                if (text.contains("reject"))
                {
                    Print.e(TAG, "删除好友：删除好友发送消息失败reject:  ");
                    deleteRejectTag = JsonUtil.parseTagValdeleteReject(text);
                }
                else
                {
                    Print.e(TAG, "删除好友：删除分身份发送消息失败peerNF:   ");
                    deleteRejectTag = JsonUtil.parseTagValdeletePeerNF(text);
                }
                deleteAckMsg(deleteRejectTag);
            }
            else
            {
                int tag = JsonUtil.parseTagVal(text);
                // A tag of 0 or less means the text has no usable tag and is not treated as an
                // ack.
                if (tag > 0)
                {
                    if (mWebSocketMessageHashMap.containsKey(tag))
                    {
                        FileLog.log(TAG, "ACK RECEIVED, REMOVE TAG " + tag + " FROM QUEUE");
                        
                        WebSocketMessage webSocketMessage = mWebSocketMessageHashMap.get(tag);
                        
                        // Only MSG messages have a timeout task; cancelling it stops the 90 s
                        // failure broadcast.
                        if (webSocketMessage.getMessageType() == WebSocketMessage.MessageType.MSG)
                        {
                            FileLog.log(TAG, "webSocketMessage" + webSocketMessage);
                            webSocketMessage.cancelTimeoutTask();
                        }
                        
                        mWebSocketMessageHashMap.remove(tag);
                        
                        // Send broadcast to notify others.
                        Intent intent = new Intent(ACTION_SENDMSG_RESULT);
                        intent.putExtra("tag", tag);
                        intent.putExtra("isSuccess", true);
                        mContext.sendBroadcast(intent);
                    }
                }
            }
            
            // Acks are forwarded too; the processing service receives every non-empty text,
            // whatever the ack handling above did.
            if (!TextUtils.isEmpty(text))
            {
                Intent intent = new Intent(mContext, FreeppBroadcastProcessService.class);
                intent.setAction(ACTION_WEBSOCK_RECV_MSG);
                intent.putExtra("receive.message.content", text);
                // Android 8.0 and later require startForegroundService here
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mContext.startForegroundService(intent);
                }
                else
                {
                    mContext.startService(intent);
                }
            }
        }
        
        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception
        {
            super.onFrameSent(websocket, frame);
        }
        
        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data)
                throws Exception
        {
            super.onTextMessageError(websocket, cause, data);
            FileLog.log(TAG, "onTextMessageError:" + cause.toString());
        }
        
        // A disconnect resets the ping counter, marks failure and enters the back-off retry, which
        // sleeps on this callback thread before reconnecting.
        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer)
                throws Exception
        {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            mPingLock = 0;
            setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
            stopSocketConnectTimer();
            FileLog.log(TAG, "WebSocket Disconnected. Closed by server:" + closedByServer);
            reconnectProcessRetry();
        }
        
        // Success resets retryCount, so the next failure starts again with a 1 s back-off, and
        // clears any pending token flag.
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
        {
            mPingLock = 0;
            super.onConnected(websocket, headers);
            
            setWebSocketConnectStatus(WebSocketStatus.CONNECT_SUCCESS);
            
            FileLog.log(TAG, "Websocket Connected, Dump Connection Header :: " + headers.toString());
            
            stopSocketConnectTimer();
            
            // Reset the retry count once connected
            retryCount = 0;
            isGettingToken = false;
            
            // Send Ping After WebSocket Connected.
            mWebSocket.sendPing();
            
            // Release Connecting Lock
            exchangeLock(false);
        }
        
        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception
        {
            super.onConnectError(websocket, exception);
            mPingLock = 0;
            setWebSocketConnectStatus(WebSocketStatus.CONNECT_FAIL);
            stopSocketConnectTimer();
            FileLog.log(TAG, "WebSocket connect error. exception=" + exception.getMessage());
            reconnectProcessRetry();
        }
        
        // Only records the message; reconnecting is left to onDisconnected and onConnectError.
        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception
        {
            super.onError(websocket, cause);
            FileLog.log(TAG, "Error!!! " + cause.getMessage());
            mError = cause.getMessage();
        }
        
        // The failed frame's payload is parsed for its tag; only tags still in the map (MSG
        // messages) are retried, up to MAXIMUM_RETRY, then cancelled.
        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception
        {
            super.onSendError(websocket, cause, frame);
            FileLog.log(TAG, "Send message mError. Reason::" + cause.getMessage());
            FileLog.log(TAG, "Error Contained Text::" + frame.getPayloadText());
            
            mSendError = cause.getMessage();
            
            // Resend the message after a back-off wait.
            int tag = JsonUtil.parseTagVal(frame.getPayloadText());
            if (tag > 0)
            {
                if (mWebSocketMessageHashMap.containsKey(tag))
                {
                    FileLog.log(TAG, "onSendError retry. TAG::" + tag);
                    WebSocketMessage webSocketMessage = mWebSocketMessageHashMap.get(tag);
                    webSocketMessage.increaseRetryCount();
                    
                    if (webSocketMessage.getRetryCount() <= MAXIMUM_RETRY)
                    {
                        waitingAndRetry(webSocketMessage);
                    }
                    else
                    {
                        cancelSendingMessage(webSocketMessage);
                    }
                }
            }
        }
        
        // A pong answers the last ping and is broadcast to other components; if the socket is no
        // longer open, a reconnect starts with a fresh retry count.
        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
        {
            super.onPongFrame(websocket, frame);
            FileLog.log(TAG, "WebSocket recv pong package");
            mContext.sendBroadcast(new Intent("com.quarovex.freeppmobile.android.pong.receive"));
            
            pingLockDec();
            if (!websocket.isOpen())
            {
                FileLog.log(TAG, "WebSocket lost pong package, reconnectProcess...");
                reconnectProcess();
            }
        }
        
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception
        {
            super.onStateChanged(websocket, newState);
            switch (newState)
            {
                default:
                    FileLog.log(TAG, "Websocket get new status :: " + newState.name());
                    break;
            }
        }
    };
    
    /**
     * Removes the entry without cancelling its timeout task; when that task fires it finds no
     * entry and does nothing. The failure broadcast carries isdelete = 1 so receivers can tell it
     * from a timeout.
     */
    private void deleteAckMsg(int tag)
    {
        mWebSocketMessageHashMap.remove(tag);
        FileLog.log(TAG, "删除好友已删除方发送消息给删除方时，" + tag);
        
        // Send Broadcast
        Intent intent = new Intent(ACTION_SENDMSG_RESULT);
        intent.putExtra("tag", tag);
        intent.putExtra("isSuccess", false);
        intent.putExtra("isdelete", 1);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Passing 0 makes reconnectProcess reset the connection retry counter.
     */
    public void reconnectProcess()
    {
        reconnectProcess(0);
    }
    
    /**
     * Passing true acquires the lock only if it is free and returns false if it is held; passing
     * false always leaves the lock free and returns true.
     */
    private boolean exchangeLock(boolean connectionState)
    {
        synchronized (mLockObj)
        {
            if (mConnectionLock)
            {
                if (connectionState)
                {
                    Print.d(TAG, "Exchange Connecting Key Fail, Skip Connecting Procedure.");
                    return false;
                }
                else
                {
                    Print.d(TAG, "Exchange Connecting Key Success.");
                    mConnectionLock = false;
                    return true;
                }
            }
            else
            {
                Print.d(TAG, "Exchange Connecting Key Success.");
                mConnectionLock = connectionState;
                return true;
            }
        }
    }
    
    /**
     * Tears down the socket, interrupts a running init thread and frees the connection lock; with
     * no socket or thread only the lock is reset.
     */
    public void disconnectWebSocket()
    {
        if (mWebSocket != null)
        {
            mWebSocket.disconnect();
            mWebSocket.clearListeners();
            FileLog.log(TAG, "websocket disconnect by disconnectWebSocket");
        }
        
        if (mWebSocketInitThread != null)
        {
            mWebSocketInitThread.interrupt();
        }
        
        mConnectionLock = false;
    }
    
    /**
     * Compares DaemonConfig values with the fields cached at the last read. mTtl is refreshed only
     * in initializeWebSocket, so a ttl change stays reported until that method runs again;
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean isConfigChanged()
    {
        String cid = DaemonConfig.getInstance().getString("key.client.id", "");
        String uid = DaemonConfig.getInstance().getString("key.user.id", "");
        String token = DaemonConfig.getInstance().getString("key.token", "");
        long ttl = DaemonConfig.getInstance().getLong("key.ttl", 0L);
        
        final boolean cidMatch = TextUtils.equals(cid, mCid);
        final boolean uidMatch = TextUtils.equals(uid, mUid);
        final boolean tokenMatch = TextUtils.equals(token, mToken);
        final boolean ttlMatch = (ttl == mTtl);
        
        if (!ttlMatch)
            Print.d(TAG, "Connecting profile changed [ttl]::(old) " + mTtl + " ::(new) " + ttl);
        if (!cidMatch)
            Print.d(TAG, "Connecting profile changed [cid]::(old) " + mCid + " ::(new) " + cid);
        if (!uidMatch)
            Print.d(TAG, "Connecting profile changed [uid]::(old) " + mUid + " ::(new) " + uid);
        if (!tokenMatch)
            Print.d(TAG, "Connecting profile changed [session]");
        
        return (!uidMatch || !cidMatch || !tokenMatch || !ttlMatch);
    }
    
    /**
     * Open requires both the library's isOpen and a CONNECT_SUCCESS status set by onConnected.
     */
    public boolean isWebSocketOpen()
    {
        return mWebSocket != null && mWebSocket.isOpen()
                && getWebSocketConnectStatus() == WebSocketStatus.CONNECT_SUCCESS;
    }
    
    /**
     * Only MSG messages are registered for acks and get a 90 s timeout started before queueing;
     * READ, SIG and OTHERS are sent without ack tracking. Returns the tag of the queued message.
     */
    public int sendMessage(WebSocketMessage.MessageType msgType, int tag, String messageJson)
    {
        WebSocketMessage webSocketMessage = new WebSocketMessage();
        switch (msgType)
        {
            case MSG:
                TimeoutTask timeoutTask = new TimeoutTask(tag);
                webSocketMessage = new WebSocketMessage(msgType, tag, messageJson, 0, timeoutTask);
                mWebSocketMessageHashMap.put(tag, webSocketMessage);
                Print.d(TAG, "若是MSG，則assign TimeoutTask");
                webSocketMessage.startTimeoutTask(90000);
                break;
            case READ:
                Print.d(TAG, "若是MSG，則assign TimeoutTask-----------READ");
                webSocketMessage = new WebSocketMessage(msgType, tag, messageJson, 0);
                break;
            case SIG:
                Print.d(TAG, "若是MSG，則assign TimeoutTask-----------SIG");
                webSocketMessage = new WebSocketMessage(msgType, tag, messageJson, 0);
                webSocketMessage.setMessageJson(messageJson);
                break;
            case OTHERS:
                Print.d(TAG, "若是MSG，則assign TimeoutTask-----------OTHERS");
                webSocketMessage = new WebSocketMessage(msgType, tag, messageJson, 0);
                break;
        }
        MessageSendingRunnable messageSendingRunnable = new MessageSendingRunnable(webSocketMessage);
        ExecutorUtil.getSinglePriorityExecutor().execute(messageSendingRunnable);
        
        return webSocketMessage.getTag();
    }
    
    /**
     * Queued on the priority executor; compareTo places messages with more retries first and
     * breaks ties by the smaller tag.
     */
    private class MessageSendingRunnable implements Runnable, Comparable<MessageSendingRunnable>
    {
        private WebSocketMessage webSocketMessage;
        
        MessageSendingRunnable(WebSocketMessage webSocketMessage)
        {
            this.webSocketMessage = webSocketMessage;
        }
        
        @Override
        public void run()
        {
            // Network loss cancels the message at once, which broadcasts a failure only for map
            // entries (MSG).
            FileLog.log(TAG, "Thread tag:" + webSocketMessage.getTag() + " | retryCount:" + webSocketMessage.getRetryCount());
            final boolean isNetworkAvailable = NetworkDetector.isNetworkAvailable();
            FileLog.log(TAG, "MessageSendingRunnable: isNetworkAvailable = " + isNetworkAvailable);
            if (!isNetworkAvailable)
            {
                cancelSendingMessage(webSocketMessage);
                return;
            }
            // A MSG that has exceeded the retry limit is not sent again
            if (webSocketMessage.getMessageType() == WebSocketMessage.MessageType.MSG
                    && webSocketMessage.getRetryCount() > MAXIMUM_RETRY)
            {
                FileLog.log(TAG, "MessageSendingRunnable: message 超时，不发送");
            }
            else if (mWebSocket == null)
            {
                FileLog.log(TAG, "WEBSOCKET SEND WORKER :: Socket not initialized.");
                // A missing socket triggers a connect attempt, and the message is retried after
                // back-off instead of being sent now.
                initializeWebSocket();
                webSocketMessage.increaseRetryCount();
                if (webSocketMessage.getRetryCount() <= MAXIMUM_RETRY)
                {
                    waitingAndRetry(webSocketMessage);
                }
                else
                {
                    cancelSendingMessage(webSocketMessage);
                }
            }
            else if (mWebSocket.isOpen() && getWebSocketConnectStatus() == WebSocketStatus.CONNECT_SUCCESS)
            {
                try
                {
                    try
                    {
                        Thread.sleep(DELAY_TIME);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // sendText hands the frame to the library's writer; write failures are
                    // reported later through onSendError rather than thrown here.
                    mWebSocket.sendText(webSocketMessage.getMessageJson());
                    FileLog.log(TAG, "WEBSOCKET SEND WORKER ::" + webSocketMessage.getMessageJson());
                }
                catch (Exception e)
                {
                    FileLog.log(TAG, "Send Text Failure");
                    webSocketMessage.increaseRetryCount();
                    if (webSocketMessage.getRetryCount() <= MAXIMUM_RETRY)
                    {
                        waitingAndRetry(webSocketMessage);
                    }
                    else
                    {
                        cancelSendingMessage(webSocketMessage);
                    }
                }
            }
            else
            {
                FileLog.log(TAG, "WEBSOCKET SEND WORKER :: Socket disconnected, waiting reconnect. previous mError => Err:" + mError + " conErr:" + mConnectError + " sendErr:" + mSendError);
                
                // Calling reconnectProcess() resets the connection retry counter on every send
                // attempt that finds the socket down.
                reconnectProcess();
                
                webSocketMessage.increaseRetryCount();
                if (webSocketMessage.getRetryCount() <= MAXIMUM_RETRY)
                {
                    waitingAndRetry(webSocketMessage);
                }
                else
                {
                    cancelSendingMessage(webSocketMessage);
                }
            }
        }
        
        @Override
        public int compareTo(@NonNull MessageSendingRunnable another)
        {
            int mRetryCount = webSocketMessage.getRetryCount();
            int mRetryCount_Another = another.webSocketMessage.getRetryCount();
            // Example: a message with 2 retries against one with 0 returns -1, so the retried
            // message sorts first; equal tags return 1 both ways, and 0 is never returned.
            if (mRetryCount < mRetryCount_Another) return 1;
            else if (mRetryCount > mRetryCount_Another) return -1;
            else
            {
                return (webSocketMessage.getTag() < another.webSocketMessage.getTag()) ? -1 : 1;
            }
        }
    }
    
    /**
     * Sleeps on the calling thread (executor worker or library callback) while holding the
     * instance monitor, then queues a new runnable for the same message object.
     */
    private synchronized void waitingAndRetry(WebSocketMessage webSocketMessage)
    {
        FileLog.log(TAG, "WEBSOCKET SEND WORKER :: waitingAndRetry");
        
        // Each MSG retry gets a fresh 90 s ack timeout, so the failure broadcast is pushed back to
        // 90 s after the latest retry.
        if (webSocketMessage.getMessageType() == WebSocketMessage.MessageType.MSG)
        {
            // The new TimeoutTask is stored and started, so each retry of an MSG gets a fresh
            // 90 s ack timer.
            webSocketMessage.cancelTimeoutTask();
            webSocketMessage.setTimeoutTask(new TimeoutTask(webSocketMessage.getTag()));
            webSocketMessage.startTimeoutTask(90000);
        }
        
        // Example: retryCount 1 waits 1 s, 2 waits 2 s, 3 waits 4 s, and 4 to 6 fall to the 8 s
        // default, so six retries wait 31 s in total.
        long waitingTime = RETRY_WAITING_TIME_4;
        switch (webSocketMessage.getRetryCount())
        {
            case 1:
                waitingTime = RETRY_WAITING_TIME_1;
                break;
            case 2:
                waitingTime = RETRY_WAITING_TIME_2;
                break;
            case 3:
                waitingTime = RETRY_WAITING_TIME_3;
                break;
        }
        try
        {
            Thread.sleep(waitingTime);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        MessageSendingRunnable messageSendingRunnable = new MessageSendingRunnable(webSocketMessage);
        ExecutorUtil.getSinglePriorityExecutor().execute(messageSendingRunnable);
    }
    
    /**
     * Both are synchronized on the service, which keeps increments and decrements from different
     * threads from being lost.
     */
    private synchronized void pingLockAdd()
    {
        mPingLock++;
    }
    
    private synchronized void pingLockDec()
    {
        if (mPingLock > 0)
            mPingLock--;
    }
    
    private int getPingLock()
    {
        return mPingLock;
    }
    
    /**
     * Has three outcomes: no socket or a closed socket starts a reconnect; an unanswered earlier
     * ping broadcasts a ping-lost notice; otherwise a counted ping is sent. While the socket still
     * reports open and connected, a lost ping only broadcasts and sends no new ping, so the
     * counter stays until a pong or text arrives.
     */
    public void doPing()
    {
        if (mWebSocket == null || !mWebSocket.isOpen())
        {
            if (mWebSocket == null)
            {
                Print.d(TAG, "doPing() mWebSocket == null");
                initializeWebSocket();
            }
            else
            {
                Print.d(TAG, "doPing() !mWebSocket is not open");
                mWebSocket.disconnect();
                FileLog.log(TAG, "websocket disconnect by doPing 2");
                mPingLock = 0;
                reconnectProcess();
            }
        }
        else if (getPingLock() > 0)
        {
            mContext.sendBroadcast(new Intent("com.quarovex.freeppmobile.android.ping.lost"));
            if (isWebSocketOpen())
            {
                FileLog.log(TAG, "Lost Ping, webSocket is Open, needn't reconnect");
            }
            else
            {
                FileLog.log(TAG, "Lost Ping, Need reconnect");
                if (mWebSocket.isOpen())
                {
                    mWebSocket.disconnect();
                    FileLog.log(TAG, "websocket disconnect by doPing 1");
                }
                mPingLock = 0;
                reconnectProcess();
            }
        }
        else
        {
            FileLog.log(TAG, "WebSocket Do Ping");
            // Send Ping Package
            pingLockAdd();
            mWebSocket.sendPing();
        }
    }
    
    /**
     * Acts only when the tag is still in the map, so non-MSG messages are dropped with no
     * broadcast.
     */
    private void cancelSendingMessage(WebSocketMessage webSocketMessage)
    {
        int tag = webSocketMessage.getTag();
        if (mWebSocketMessageHashMap.containsKey(tag))
        {
            if (webSocketMessage.getMessageType() == WebSocketMessage.MessageType.MSG)
            {
                webSocketMessage.cancelTimeoutTask();
            }
            
            mWebSocketMessageHashMap.remove(tag);
            FileLog.log(TAG, "Retry count is more than maximun. Remove TAG::" + tag);
            
            // Send Broadcast
            Intent intent = new Intent(ACTION_SENDMSG_RESULT);
            intent.putExtra("tag", tag);
            intent.putExtra("isSuccess", false);
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * Fires 90 s after an MSG send or retry if no ack arrived first; tag 0 is ignored.
     */
    public class TimeoutTask extends TimerTask
    {
        private int tag = 0;
        
        public TimeoutTask(int tag)
        {
            this.tag = tag;
        }
        
        @Override
        public void run()
        {
            if (tag == 0)
                return;
            if (mWebSocketMessageHashMap.containsKey(tag))
            {
                WebSocketMessage webSocketMessage = mWebSocketMessageHashMap.get(tag);
                // Setting retryCount to 100 makes any resend of this message that is still queued
                // stop at the retry check in MessageSendingRunnable.
                webSocketMessage.setRetryCount(100);
                mWebSocketMessageHashMap.remove(tag);
                FileLog.log(TAG, "NOT GET ACK TAG::" + tag);
                
                // Send Broadcast
                Intent intent = new Intent(ACTION_SENDMSG_RESULT);
                intent.putExtra("tag", tag);
                intent.putExtra("isSuccess", false);
                mContext.sendBroadcast(intent);
            }
        }
    }
    
    /**
     * Cancels and nulls both timer objects so the next attempt creates new ones; with nothing
     * scheduled it only logs.
     */
    public void stopSocketConnectTimer()
    {
        if (webSocketConnectTimer != null)
        {
            webSocketConnectTimer.cancel();
            webSocketConnectTimer = null;
        }
        if (webSocketConnectTimeoutTask != null)
        {
            webSocketConnectTimeoutTask.cancel();
            webSocketConnectTimeoutTask = null;
        }
        
        FileLog.log(TAG, "websocket timeout task be stopped");
    }
    
    /**
     * Sends at most one token request per 2 s and only if none is pending. The flag is set before
     * the broadcast and cleared by onConnected, a config change, setGettingToken or the 60 s check
     * in initializeWebSocket.
     */
    private void getToken()
    {
        if (!isGettingToken)
        {
            if (System.currentTimeMillis() - mLastGetTokenTime > 2 * 1000)
            {
                isGettingToken = true;
                mLastGetTokenTime = System.currentTimeMillis();
                
                // Ask the token manager for a new token
                Intent intent = new Intent();
                intent.setAction("com.quarovex.freeppmobile.android.action.get.salt");
                mContext.sendBroadcast(intent);
                FileLog.log(TAG, "The token was expired, sendBroadcast TokenManager.ACTION_GET_SALT to get token...");
            }
        }
    }
    
    // Hides the session token in text that is written to the log
    private String maskToken(String text)
    {
        // The empty-token check matters because String.replace with an empty target would insert
        // "***" between every character.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(mToken))
        {
            return text;
        }
        return text.replace(mToken, "***");
    }
    
    /**
     * Waits 2^(old count) × (new count) seconds: 1 s, 4 s, 12 s, then 32 s. When the counter
     * reaches 5, it returns without reconnecting until onConnected or reconnectProcess(0) resets
     * the counter. The sleep blocks whichever thread called it.
     */
    private void reconnectProcessRetry()
    {
        int exponent = retryCount;
        int sleepTime = (int) Math.pow(2, exponent);
        retryCount += 1;
        FileLog.log(TAG, "retry:" + retryCount + ", sleepTime:" + sleepTime);
        
        if (retryCount >= MAX_RETRY)
        {
            return;
        }
        try
        {
            Thread.sleep(sleepTime * retryCount * 1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        reconnectProcess(retryCount);
    }
    
    /**
     * With the network available, restarts the connection through initializeWebSocket and asks the
     * processing service to fetch events. Without network nothing happens, apart from the counter
     * reset when the count is 0.
     */
    public void reconnectProcess(int reconnectCount)
    {
        if (reconnectCount == 0)
        {
            retryCount = 0;
        }
        final boolean isNetworkAvailable = NetworkDetector.isNetworkAvailable();
        FileLog.log(TAG, "reconnectProcess() isNetworkAvailable = " + isNetworkAvailable + " ;reconnectCount=" + reconnectCount);
        if (isNetworkAvailable)
        {
            FileLog.log(TAG, "Start sync events and restart websocket.");
            
            initializeWebSocket();
            Intent intent = new Intent(mContext, FreeppBroadcastProcessService.class);
            intent.setAction("com.quarovex.freeppmobile.android.action.websocket.get.events");
            // Android 8.0 and later require startForegroundService here
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                mContext.startForegroundService(intent);
            }
            else
            {
                mContext.startService(intent);
            }
        }
    }
    
}
