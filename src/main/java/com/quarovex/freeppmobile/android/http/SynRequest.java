/*
 * Runs HTTP requests one at a time on a single background thread. Callers queue BaseRequest
 * objects through execute, and the worker thread takes them in FIFO order, holding a wake lock
 * while it handles each one. processRequest picks a flow by request type. doHttpRequest builds a
 * GET, form POST or multipart POST, resolves the host name to an IP and sends the request;
 * processResponse turns the reply into a Result, and doExecuteResult sends callbacks or follow-up
 * requests. The fields request and requestBean hold the live HTTP call and the current request, so
 * interuptAllRequest and cancelReq can abort or flag them from other threads.
 */
package com.quarovex.freeppmobile.android.http;

import android.content.Intent;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;
import com.quarovex.freeppmobile.android.system.DNSConfig;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;
import com.quarovex.freeppmobile.android.utility.WakeLockPhone;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * @Title: SynRequest.java
 * @Description: 同步请求HTTP
 */
final class SynRequest implements HttpApi {

	public final static String CONTACT_FILE_NAME = "test.txt";
	public final static String ZIPPED_FILE_NAME = "c.zip";
	/**
	 * The HTTP call in flight, set by doHttpRequest and reset to null in its finally block;
	 * interuptAllRequest aborts it from another thread, which makes the client's execute call
	 * throw.
	 */
	private HttpRequestBase request;
	/** 两次收取离线的最小时间间隔(单位毫秒) */
	private static final long GET_MESSAGE_INTERVAL_TIME = 10 * 60 * 1000;
	/**
	 * Time in ms of the last message fetch that was let through or succeeded; uiRetrieveMessage
	 * sets it when it queues a fetch, and doExecuteResult sets it again after a successful 10063
	 * reply.
	 */
	private long lastGetMessageSuccessTime = 0;
	/**
	 * The request the worker took last; it stays set after processing ends, so cancelReq and
	 * interuptAllRequest act on whatever request was taken most recently.
	 */
	private BaseRequest requestBean;

	private String TAG = getClass().getSimpleName();

	/**
	 * Unbounded FIFO queue between callers and the single worker thread; put never waits for
	 * capacity, so execute only catches an interrupt of the calling thread.
	 */
	private final LinkedBlockingQueue<BaseRequest> workQueue = new LinkedBlockingQueue<BaseRequest>();

	private WakeLockPhone mWakeLock = new WakeLockPhone();

	private SendRequestThread mDispatichRequestThread = new SendRequestThread();

	/**
	 * The worker thread starts here and loops until interrupted; each instance owns its own thread
	 * and queue.
	 */
	public SynRequest() {
		mDispatichRequestThread.start();
	}

	@Override
	public void execute(BaseRequest request) {
		Print.v(TAG, "requestBufferSize = " + workQueue.size());
		try {
			workQueue.put(request);
		} catch (InterruptedException e) {
			Print.w(TAG, "thread id = " + mDispatichRequestThread.getId());
			Print.w(TAG, "thread runing = " + mDispatichRequestThread.isAlive());
			Print.w(TAG, "thread state = " + mDispatichRequestThread.getState());
			Print.w(TAG, "execute", e);
		}
	}

	@Override
	public void uiRetrieveMessage(BaseRequest request) {
		long nowTime = System.currentTimeMillis();
		// With the 600,000 ms interval, a last time of 1,000,000 and a current time of 1,500,000
		// differ by 500,000, which is not greater, so the request is dropped; from 1,600,001 on it
		// is queued. The time is stored before the request runs, so a failed fetch still holds off
		// the next one for ten minutes.
		if ((nowTime - lastGetMessageSuccessTime) > GET_MESSAGE_INTERVAL_TIME) {
			FileLog.log(TAG, "uiRetrieveMessage do getMessage");
			lastGetMessageSuccessTime = nowTime;
			execute(request);
		} else {
			FileLog.log(TAG, "time Less than ten minutes.");
		}
	}

	/**
	 * Single consumer of workQueue; take blocks while the queue is empty, and an interrupt ends
	 * the loop and the thread.
	 */
	private class SendRequestThread extends Thread {
		SendRequestThread() {
			super("SynHTTPRequestThread");
		}

		@Override
		public void run() {
			super.run();
			try {
				while (!isInterrupted()) {
					// Stored in the field before processing so that cancel calls can reach the
					// request being handled.
					requestBean = workQueue.take();
					if (requestBean != null) {
						// The wake lock is held only around one request and is released in
						// finally, so it is still released when processing throws.
						mWakeLock.wake();
						try {
							processRequest(requestBean);
						} finally {
							mWakeLock.release();
						}
					} else {
						Print.w(TAG, "BlockingQueue take elment is null.");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理请求<br>
	 * 1.增加到ip地址查询接口<br>
	 * 2.如果ip地址查询success,继续后面的请求<br>
	 * 3.其它直接返回错误code
	 * @param request
	 */
	private void processRequest(BaseRequest request) {
		Result result = null;
		// Types 10019 and 10062 first ask the root server for the CS address through getCsIP,
		// 10055 attaches the contact zip, and all other types go straight to doHttpRequest and
		// doExecuteResult.
		switch(request.type){
		case 10019:
			// cc is removed from params but mn stays, so the later request to the CS host still
			// sends mn. The host comes from the http kit, which getCsIP has just re-initialised
			// with the returned address.
			ReqResponse csResponse = getCsIP(request.type, request.requestId, request.params.remove("cc"), request.params.get("mn"));
			if (csResponse.getResultCode() == 0) {
				request.host = Freepp.http_kit.getCsHost();
				result = doHttpRequest(request);
				if (result == null) {
					Print.w(TAG, "this request is cancel, so ignore.");
					break;
				}
				// Unless cancelled, the caller gets a callback whose "oper_result" holds the final
				// opCode, even when values is null.
				ReqResponse finalResponse = new ReqResponse(request.type, request.requestId);
				if (result.values != null) {
					finalResponse.setHttpValue(result.values);
				}
				finalResponse.getHttpValue().put("oper_result", String.valueOf(result.opCode));
				HttpCallbackManager.getInstance().reqResponse(finalResponse);
			} else {
				// On lookup failure the callback carries the lookup's values and its result code,
				// and the original request is never sent.
				ReqResponse errorResponse = new ReqResponse(request.type, request.requestId);
				if (csResponse.getHttpValue() != null) {
					errorResponse.setHttpValue(csResponse.getHttpValue());
				}
				errorResponse.getHttpValue().put("oper_result", String.valueOf(csResponse.getResultCode()));
				HttpCallbackManager.getInstance().reqResponse(errorResponse);
			}
			break;
		case 10062:
			Print.i(TAG, "CHECK_PROFILE");
			// Here both cc and mn are removed, and the host is built from the "cs" value of the
			// reply. If the lookup fails, this case sends no request and no callback.
			ReqResponse ipResponse = getCsIP(request.type, request.requestId,request.params.remove("cc"), request.params.remove("mn"));
			if(ipResponse.getResultCode() == 0){
				String csAddress = (String) ipResponse.getHttpValue().get("cs");
				Print.i(TAG, "csAddress = " + csAddress);
				request.host = new HttpHost(csAddress);
				result = doHttpRequest(request);
				doExecuteResult(request, result);
			}
			break;
		case 10063:
			result = doHttpRequest(request);
			doExecuteResult(request, result);
			break;
		case 10055:
			// 上传联系人压缩文件
			SynToServerImpl.SynToServiceBean contactObj = SynToServerImpl.getInstance().getContactObj();
			if (contactObj == null) {
				break;
			}
			if (null == contactObj.zipFile || null == contactObj.contactIds || contactObj.contactIds.isEmpty()) {
				break;
			}
			// The zip is sent as multipart part "bk". The ids go into extraData and come back in
			// the 10055 callback as transmission values.
			request.files.put("bk",contactObj.zipFile);
			request.extraData.put("contactIds", contactObj.contactIds);
			result = doHttpRequest(request);
			doExecuteResult(request, result);
			break;
		default:
			result = doHttpRequest(request);
			doExecuteResult(request, result);
			break;
		}
	}

	/**
	 * Drops every queued request of the given type; after a successful message fetch, this keeps
	 * fetches that are already queued from running again.
	 */
	private void removeMoreGetMessageRequest(int type) {
		Iterator<BaseRequest> iterator = workQueue.iterator();
		while (iterator.hasNext()) {
			BaseRequest next = iterator.next();
			if (next != null && type == next.type) {
				Print.d(TAG, "remove more getMessage rquest.");
				iterator.remove();
			}
		}
	}

	/**
	 * Posts mobile and cc to the root host's CS address service. Code 0 stores the "cs" address in
	 * config and re-initialises the CS client. Code 22000 fetches the notice named by "pmsid",
	 * starts the notice activity with its "pms" text and copies that text into the reply. The
	 * reply is returned in every case, so callers read the outcome from getResultCode.
	 */
	private ReqResponse getCsIP(int type, String requestId, String cc, String number){
		//获取服务器地址并缓存，
		PostRequest requestCsAdd = new PostRequest(type, requestId, NewHttpKit.getRootHost(), "/rootcs/2.0/get_cs_address.php");
		requestCsAdd.params.put("mobile", number);
		requestCsAdd.params.put("cc", cc);
		// Built up front so the catch blocks have a response to write into when the request throws
		// before result is assigned; each exception writes its error code under "oper_result".
		ReqResponse result = new ReqResponse(type, requestId);
		try {
			result = requestCsAdd.doHttpRequest();
			if(result.getResultCode() == 0){
				String csIp = (String) result.getHttpValue().get("cs");
				Freepp.getConfig().put("key.cs.ip", csIp);
				Freepp.http_kit.initCsClient(csIp);
			} else if(result.getResultCode() == 22000) {
				BaseRequest publishRequest = HttpUtil.getPublishNoticeRequest((String) result.getHttpValue().get("pmsid"), cc, number);
				// Runs synchronously on the worker thread, inside the handling of the current
				// request.
				Result pnObj = this.doHttpRequest(publishRequest);
				if(pnObj.opCode == 0){
					String pmsValue = pnObj.values.get("pms");
					Intent intent = new Intent("action.remind.public.notice");
					intent.putExtra("key.notice.text", pmsValue);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	Freepp.context.startActivity(intent);
			    	result.getHttpValue().put("pms", pmsValue);
				}
			}
		} catch (ClientProtocolException e) {
			FileLog.log(TAG, String.format("%s=%s", type, e.toString()));
			Print.w(TAG, "ClientProtocolException", e);
			result.getHttpValue().put("oper_result",String.valueOf(9998));
		} catch (IOException e) {
			FileLog.log(TAG, String.format("%s=%s", type, e.toString()));
			Print.w(TAG, "IOException", e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		} catch (NumberFormatException e) {
			FileLog.log(TAG, String.format("%s=%s", type, e.toString()));
			Print.w(TAG, "NumberFormatException", e);
			result.getHttpValue().put("oper_result", String.valueOf(9998));
		} catch (ServerException e) {
			FileLog.log(TAG, String.format("%s=%s", type, e.toString()));
			Print.w(TAG, "ServerException", e);
			result.getHttpValue().put("oper_result", String.valueOf(-404));
		}catch (Exception e) {
			FileLog.log(TAG, String.format("%s=%s", type, e.toString()));
			Print.w(TAG, "Exception", e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		}
		
		return result;
	}
	
	
	/**
	 * Acts on a finished Result according to its type; a null result or a cancelled request ends
	 * here with no callback.
	 */
	private void doExecuteResult(BaseRequest req, final Result result) {
		if (result == null) {
			Print.w(TAG, "this request is cancel, so ignore.");
		} else if (req.isCancel) {
			Print.w(TAG, "this request was canceled!");
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			switch (req.type) {
			case 10063:
				if (result.opCode != 0) {
					Print.w(TAG, "getMessage  failed.");
					ReqResponse getrcverror = new ReqResponse(10063, req.requestId);
					if (result.values != null) {
						getrcverror.setHttpValue(result.values);
					}
					getrcverror.getHttpValue().put("oper_result", String.valueOf(result.opCode));
					HttpCallbackManager.getInstance().reqResponse(getrcverror);
				} else {
					NotifiProcess.notifyGetMessageSucess();
					// parseMsgResults returns the highest serial in the batch, and that serial is
					// what gets acknowledged below.
					long maxSerNo = ProcessGetMessageResults.getInstance().parseMsgResults(result);
					HttpHost host = Freepp.http_kit.getMecHost();
					if (null == host) {
						Print.w(TAG, "reciver getMessage but MecHost is null.");
						break;
					}
					String session = AccountManager.getSession();
	                if (TextUtils.isEmpty(session)) {
	                	Print.w(TAG, "reciver getMessage but session is null.");
	                	break;
					}
	                //保存检查最后的时间的时间戳
	                lastGetMessageSuccessTime = System.currentTimeMillis();
	                // Once a fetch succeeds, any 10063 requests still queued are redundant and are
	                // dropped.
	                removeMoreGetMessageRequest(10063);
					// A serial of 0 or less means there is nothing to acknowledge, so no ack is
					// sent.
					if (0 >= maxSerNo) {
						Print.i(TAG, "valueInt = " + maxSerNo + ", so give up ack.");
						break;
					}
					// The ack is sent and handled inline, recursing once into the 10064 case.
					BaseRequest ackrequest = new PostRequest(10064,
							req.requestId,host, "/pushservice/2.0/ack_message.php");
					params.put("session", session);
					params.put("srcappname", "ipphone");
					params.put("serial", String.valueOf(maxSerNo));
					ackrequest.params = params;
					//do post
					Result ackResult = doHttpRequest(ackrequest);
					doExecuteResult(ackrequest, ackResult);
				}
				break;
			case 10064:
				// Code 10012 from the ack starts a new message fetch.
				if(10012 == result.opCode){
					Freepp.http_kit.retrieveMessage();
				}  else if(result.opCode != 0) {
					Print.w(TAG, "AckMessage maybe error code = " + result.opCode);
				} else {
					Print.v(TAG, "ack message ok code = " + result.opCode);
				}
				break;
			case 10062:
				if(result.opCode == 0){
					try {
					// The required ports go through Integer.parseInt, so a missing or non-numeric
					// value throws NumberFormatException and the opCode becomes 9998. For example,
					// fps_server_port "abc" leads to a callback with oper_result "9998".
					String rsIp = result.values.get("rs_server");
					String rsPort = result.values.get("rs_port");
					String fpsIp = result.values.get("fps_server");
					int fpsPort = Integer.parseInt(result.values.get("fps_server_port"));
					String mobileIp = result.values.get("mobile_api_server");
					int mobilePort = Integer.parseInt(result.values.get("mobile_api_server_port"));
					String pushIp = result.values.get("push_api_server");
					int pushPort = Integer.parseInt(result.values.get("push_api_server_port"));
					// client_features defaults to 0 when its value is empty, and the file port
					// defaults to 80 when file_server is empty.
					int clientFeatures = 0;
					String clientFeatureStr = result.values.get("client_features");
					if(!TextUtils.isEmpty(clientFeatureStr)){
						clientFeatures = Integer.parseInt(clientFeatureStr);
					}
					String fileServerIp = result.values.get("file_server");
					int fileServerPort = 80;
					if(!TextUtils.isEmpty(fileServerIp)){
						fileServerPort = Integer.parseInt(result.values.get("file_server_port"));
					} else {
						Print.w(TAG, "FileServer is null.");
					}
					Freepp.http_kit.initSubClient(mobileIp, mobilePort, pushIp, pushPort);
					Freepp.getConfig().put("key.rs.ip", rsIp);
					Freepp.getConfig().put("key.rs.port", rsPort);
					Freepp.getConfig().put("key.fps.ip", fpsIp);
					Freepp.getConfig().put("key.fps.port", fpsPort);
					Freepp.getConfig().put("key.mobile.ip", mobileIp);
					Freepp.getConfig().put("key.mobile.port", mobilePort);
					Freepp.getConfig().put("key.mec.ip", pushIp);
					Freepp.getConfig().put("key.mec.port", pushPort);
					Freepp.getConfig().put("key.file.ip", fileServerIp);
					Freepp.getConfig().put("key.file.port", fileServerPort);
					Freepp.getConfig().put("key.client.features", clientFeatures);
					// https_port and https_switch are parsed after the other keys are stored. A
					// bad value there leaves those keys written and skips the client start-up
					// below.
					if(!TextUtils.isEmpty(result.values.get("https_port"))){						
						Freepp.getConfig().put("key.https.port", Integer.parseInt(result.values.get("https_port")));
					}
					if(!TextUtils.isEmpty(result.values.get("https_switch"))){
						Freepp.getConfig().put("key.https.switch", Integer.parseInt(result.values.get("https_switch")));
					}
					// The clients start only after all addresses and ports are in config.
					NotifiProcess.setHttpClientIp();
					NotifiProcess.fpsCreateClient();
					NotifiProcess.fpsConnect();
					Freepp.startHeartbeat();
					} catch (NumberFormatException e) {
						Print.w(TAG, "NumberFormatException", e);
						result.opCode = 9998;
					}
				} else {
					Print.w(TAG, "check profile error code = " + result.opCode);
				}
				// The callback is sent on both success and failure and carries the final opCode.
				ReqResponse resposeCheckProfile = new ReqResponse(10062, req.requestId);
				if(result.values != null){
					resposeCheckProfile.setHttpValue(result.values);
				}
				resposeCheckProfile.getHttpValue().put("oper_result", String.valueOf(result.opCode));
				HttpCallbackManager.getInstance().reqResponse(resposeCheckProfile);
				break;
			case 10055:
				ReqResponse synRsp = new ReqResponse(10055, req.requestId);
				// Server values are passed on only on success, but the extraData with contactIds
				// is always attached.
				if (result.opCode == 0 && result.values != null) {
					synRsp.setHttpValue(result.values);
				} 
				synRsp.setTransmissionValue(req.extraData);
				synRsp.getHttpValue().put("oper_result", String.valueOf(result.opCode));
				HttpCallbackManager.getInstance().reqResponse(synRsp);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A non-OK HTTP status gives opCode -404 with null values. Otherwise the body is parsed into
	 * key-value pairs (10063 also collects messages), and opCode is read from "oper_result". A
	 * missing or non-numeric value throws NumberFormatException, which doHttpRequest turns into
	 * -9999.
	 */
	private Result processResponse(int type, HttpResponse httpResponse) throws UnsupportedEncodingException, IllegalStateException, IOException {
		Result result = new Result();
		Map<String, String> values = null;
		List<String> messages = null;
		if(HttpUtil.isHttpResponseOk(httpResponse)){
			switch (type) {
			case 10063:
				values = new HashMap<String, String>();
				messages = new ArrayList<String>();
				HttpUtil.parseToMessage(httpResponse, values, messages);
				result.opCode = Integer.parseInt(values.get("oper_result"));
				break;
			default:
				//此处默认操作只处理简单的结果
				values = HttpUtil.parseToValue(httpResponse);
				result.opCode = Integer.parseInt(values.get("oper_result"));
				break;
			}
		} else {
			result.opCode = -404;
		}
		result.values = values;
		result.messages = messages;
		return result;
	}

	@Override
	public void interuptAllRequest() {
		// Clears pending work, flags the current request so its result is discarded, and aborts
		// the live HTTP call so the worker stops waiting on the network.
		workQueue.clear();
		if (null != requestBean) {
			requestBean.isCancel = true;
		}
		if(request != null){
			try {
				request.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public boolean cancelReq(String requestId) {
		boolean flag = false;
		// A queued match is removed, gets cancelTask and makes the method return true at once.
		// Otherwise a match with the current request is only flagged, so its HTTP call runs to the
		// end but its result is dropped.
		Iterator<BaseRequest> iterator = workQueue.iterator();
		while (iterator.hasNext()) {
			BaseRequest next = iterator.next();
			if (requestId.equals(next.requestId)) {
				iterator.remove();
				next.cancelTask();
				flag = true;
				return flag;
			}
		}
		if (requestBean != null) {
			if (requestId.equals(requestBean.requestId)) {
				requestBean.isCancel = true;
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Returns null when the request is cancelled before or after the call. Otherwise it returns a
	 * Result whose opCode is the server's code, -404 for a non-OK status, or -9999 for any
	 * exception.
	 */
	private Result doHttpRequest(BaseRequest req) {
		Result result = null;
		if (req.isCancel) {
			return result;
		} else {
			result = new Result();
		}
		HttpResponse httpResponse = null;
		try {
			FileLog.log(TAG, req.type);
			if (req instanceof PostRequest) {
				String uri;
				uri = req.url;
				HttpPost httpPost = new HttpPost(uri);
				httpPost.setParams(CommonHttpParams.getHttpParams());

				// If any file is present, the body is multipart: params as UTF-8 text parts, then
				// each file as a part named by its key. Otherwise params are sent as a UTF-8 form.
				if (req.files != null && req.files.size() != 0) {
					MultipartEntity multipartEntity = new MultipartEntity();

					for (String name : req.params.keySet()) {
						String value = req.params.get(name);
						// 参数值可能含会话等敏感信息，日志中不输出
						FileLog.log(TAG, new StringBuilder(String.valueOf(name)).append(":").append("***").toString());
						Charset charset = Charset.forName("UTF-8");
						StringBody stringBody = new StringBody(value, charset);
						multipartEntity.addPart(name, stringBody);
					}
					for (String fileName : req.files.keySet()) {
						File file = req.files.get(fileName);
						FileBody body = new FileBody(file);
						multipartEntity.addPart(fileName, body);
					}
					httpPost.setEntity(multipartEntity);

				} else {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (String name : req.params.keySet()) {
						String value = req.params.get(name);
						// 参数值可能含会话等敏感信息，日志中不输出
						FileLog.log(TAG, new StringBuilder(String.valueOf(name)).append(":").append("***").toString());
						nameValuePairs.add(new BasicNameValuePair(name, value));
					}
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					httpPost.setEntity(entity);
				}
				String newIpAddress = null;
				// Published before execute so that interuptAllRequest can abort it.
				request = httpPost;
				String domain = req.host.getHostName();
				// The domain is first resolved through the DNS helper. If that gives nothing, the
				// daemon process reads DNSConfig and other processes read the UI cache.
				newIpAddress = Util.getServerIPByDNSServer(domain);
				//如果域名解析失败，并且程序是Daemon，优先读取DNS缓存
				if (TextUtils.isEmpty(newIpAddress)) {
					if (Freepp.isDaemonApplication()) {
						newIpAddress = DNSConfig.getInstance().getString(domain, null);
					} else {
						newIpAddress = UiOtherOperator.getIpFromCache(domain);
					}
				}
				Print.d(TAG, String.format("domain is %s, newIpAddress is %s", domain, newIpAddress));
				// With an address, the host becomes that IP, on the https port when the https
				// switch is on, else on the original port. With no address, the original host is
				// kept. In both cases req.host keeps the new value after the call.
				if (!TextUtils.isEmpty(newIpAddress)) {
					if (NewHttpKit.returnHttpsSwitch()) {
						int httpsPort = NewHttpKit.getHttpsPort();
						req.host = new HttpHost(newIpAddress, httpsPort, "https");
					} else {
						int port = req.host.getPort();
						req.host = new HttpHost(newIpAddress, port);
					}
				}
				httpResponse = HttpUtil.getHttpClient().execute(req.host, request);
				result = processResponse(req.type, httpResponse);
				// The address is cached only after a response was processed without an exception.
				if (!TextUtils.isEmpty(newIpAddress)) {
					if (Freepp.isDaemonApplication()) {
						DNSConfig.getInstance().put(domain, newIpAddress);
					} else {
						UiOtherOperator.save(domain, newIpAddress);
					}
				}
			} else {
				String uri = req.url;
				// Here the request is published before resolution, and a Host header keeps the
				// domain while the connection targets the IP.
				request = new HttpGet(uri);
				String newIpAddress = null;
				String domain = req.host.getHostName();
				newIpAddress = Util.getServerIPByDNSServer(domain);
				if (TextUtils.isEmpty(newIpAddress)) {
					if (Freepp.isDaemonApplication()) {
						newIpAddress = DNSConfig.getInstance().getString(domain, null);
					} else {
						newIpAddress = UiOtherOperator.getIpFromCache(domain);
					}
				}
				Print.d(TAG, String.format(req.requestId + "_" + "domain is %s, newIpAddress is %s", domain, newIpAddress));
				if (!TextUtils.isEmpty(newIpAddress)) {
					if (NewHttpKit.returnHttpsSwitch()) {
						int httpsPort = NewHttpKit.getHttpsPort();
						req.host = new HttpHost(newIpAddress, httpsPort, "https");
					} else {
						int port = req.host.getPort();
						req.host = new HttpHost(newIpAddress, port);
					}
				}
				request.addHeader("Host", domain);
				httpResponse = HttpUtil.getHttpClient().execute(req.host, request);
				result = processResponse(req.type, httpResponse);
				if (!TextUtils.isEmpty(newIpAddress)) {
					if (Freepp.isDaemonApplication()) {
						DNSConfig.getInstance().put(domain, newIpAddress);
					} else {
						UiOtherOperator.save(domain, newIpAddress);
					}
				}
			}

		} catch (Exception e) {
			FileLog.log(TAG, "type = " + req.type + ", message = " + e.getMessage());
			Print.w(TAG, "doInBackground", e);
			if(request != null && request.isAborted()){
				Print.w(TAG, "request was abort.");
			}
			// result is non-null at this point, because the null return for a cancelled request
			// happens before the try.
			result.opCode = -9999;
		} finally {
			request = null;
			if (httpResponse != null) {
				HttpUtil.closeHttpEntity(httpResponse.getEntity());
			}
		}

		// Checked again so that a cancel made during the call discards its result.
		if (req.isCancel) {
			result = null;
		}
		return result;
	}
}
