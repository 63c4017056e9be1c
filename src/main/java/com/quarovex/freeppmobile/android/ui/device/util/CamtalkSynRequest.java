/*
 * Queues HTTP requests and sends them one at a time on a single background thread, which holds a
 * wake lock while each one runs. Callers enqueue through execute or uiRetrieveMessage. The thread
 * hands each request to processRequest, which picks a path by type; some types first ask the root
 * server for a cs address through getCsIP. doHttpRequest builds and sends the POST or GET,
 * processResponse turns the reply into a Result, and doExecuteResult stores settings, chains
 * follow-up requests or posts a ReqResponse to HttpCallbackManager. The fields request and
 * requestBean expose the in-flight call so interuptAllRequest and cancelReq can abort it or flag
 * it from other threads.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.content.Intent;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.http.BaseRequest;
import com.quarovex.freeppmobile.android.http.CommonHttpParams;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.PostRequest;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.http.Result;
import com.quarovex.freeppmobile.android.http.ServerException;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.device.CamtalkDeviceSquareActivity;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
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
import org.apache.http.protocol.HTTP;

public class CamtalkSynRequest implements CamtalkHttpApi {

	public static final String CONTACT_FILE_NAME = "test.txt";
	public static final String ZIPPED_FILE_NAME = "c.zip";
	
	
	/**上次值接成功的时间*/
	private long lastGetMessageSuccessTime = 0;
	/**收取离线消息的间隔时间*/
	private static final long GET_MESSAGE_INTERVAL_TIME = 10 * 60 * 1000; 
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Unbounded queue drained only by mDispatichRequestThread, so put never waits for capacity and
	 * requests run in arrival order.
	 */
	private final LinkedBlockingQueue<BaseRequest> workQueue = new LinkedBlockingQueue<BaseRequest>();
	private WakeLockPhone mWakeLock = new WakeLockPhone();
	/**
	 * Created with the instance and started in the constructor, so every instance owns its own
	 * consumer thread.
	 */
	private SendRequestThread mDispatichRequestThread = new SendRequestThread();
	/**
	 * The HTTP call currently being executed; doHttpRequest sets it before sending and clears it
	 * in its finally block, and interuptAllRequest aborts it.
	 */
	private HttpRequestBase request;
	/**
	 * The request most recently taken from the queue; the cancel methods flag it when it matches.
	 */
	private BaseRequest requestBean;
	
	public CamtalkSynRequest(){
		mDispatichRequestThread.start();
	}
	
	/**
	 * Appends to the queue tail; put only throws when the calling thread is interrupted, and then
	 * the request is logged and dropped.
	 */
	public void execute(BaseRequest request){
		Print.v(TAG, "requestBufferSize = "+workQueue.size());
		try {
			workQueue.put(request);	
		}catch (InterruptedException e) {
			Print.w(TAG, "thread id = "+ mDispatichRequestThread.getId());
			Print.w(TAG, "thread runing = "+ mDispatichRequestThread.isAlive());
			Print.w(TAG, "thread state = "+ mDispatichRequestThread.getState());
			Print.w(TAG, "execute" , e);	
		}
		
	}

	/**
	 * Throttles message fetches to one per ten minutes: with the last mark at 0, a call at 599,999
	 * ms is skipped and one at 600,001 ms is queued. The mark is set before the request runs, so a
	 * fetch that later fails still blocks further fetches for ten minutes.
	 */
	public void uiRetrieveMessage(BaseRequest request){
		long nowTime = System.currentTimeMillis();
		if(nowTime - lastGetMessageSuccessTime > GET_MESSAGE_INTERVAL_TIME){
			FileLog.log(TAG, "uiRetrieveMessage do getMessage");
			lastGetMessageSuccessTime = nowTime;
			execute(request);
		}else{
			FileLog.log(TAG, "time Less than ten minutes.");
		}
	}
	
	
	private class SendRequestThread extends Thread{
		 
		SendRequestThread() {
			super("SynHTTPRequestThread");
		}
		
		@Override
		public void run() {
			super.run();
			try {
				// Loops until the thread is interrupted; take blocks while the queue is empty.
				while (!isInterrupted()) {
					requestBean = workQueue.take();
					if(null == requestBean){
						Print.w(TAG, "BlockingQueue take elment is null.");
						continue;
					}

					// The wake lock is taken per request, and the finally block releases it even
					// when processRequest throws.
					mWakeLock.wake();
					try {
						processRequest(requestBean);
					}finally{
						mWakeLock.release();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void processRequest(BaseRequest req){
		switch (req.type) {
		// Contact upload: it is skipped with no callback when there is no zip file or no contact
		// ids. Putting the zip into req.files makes doHttpRequest send a multipart body.
		case 20055:
			SynToServerImpl.SynToServiceBean contactBean = SynToServerImpl.getInstance().getContactObj();
			if(contactBean == null || contactBean.zipFile == null
					 || contactBean.contactIds == null || contactBean.contactIds.isEmpty()){
				break;
			}
			req.files.put("bk", contactBean.zipFile);
			// The ids travel in extraData and come back to the caller as the callback's
			// transmission value.
			req.extraData.put("contactIds", contactBean.contactIds);
			Result synRes = doHttpRequest(req);
			doExecuteResult(req, synRes);	
			break;
		case 20062:
			Print.i(TAG, "CHECK_PROFILE");
			// cc and mn are removed from params, so they are used only for the cs lookup and are
			// not sent to the profile server.
			String cpcc = req.params.remove("cc");
			String cpmn = req.params.remove("mn");
			ReqResponse checkProCs = getCsIP(req.type, req.requestId, cpcc, cpmn);
			// If the lookup fails, no callback is posted for this request.
			if(checkProCs.getResultCode() == 0){
				String csAddress = (String) checkProCs.getHttpValue().get("cs");
				Print.i(TAG, "csAddress = "+csAddress);
				req.host = new HttpHost(csAddress);
				Result createPro = doHttpRequest(req);	
				doExecuteResult(req, createPro);		
			}
			break;
			
		case 20019:
			// Only cc is removed; mn stays in params and is sent with the main request.
			String rootcc = req.params.remove("cc");
			String rootmn = req.params.get("mn");
			ReqResponse getCs = getCsIP(req.type, req.requestId, rootcc, rootmn);
			if(getCs.getResultCode()== 0){
				// The host comes from camtalkHttpKit, which getCsIP re-initialized with the new cs
				// address on success.
				req.host = CamtalkDeviceSquareActivity.camtalkHttpKit.getCsHost();
				Result result = doHttpRequest(req);
				// Null means the request was canceled, so no callback is posted.
				if(result == null){
					break;
				}
				ReqResponse finalresult = new ReqResponse(req.type, req.requestId);
				if(result.values != null){
					finalresult.setHttpValue(result.values);
				}
				finalresult.getHttpValue().put("oper_result", String.valueOf(result.opCode));
				HttpCallbackManager.getInstance().reqResponse(finalresult);
			}else{
				ReqResponse result = new ReqResponse(req.type, req.requestId);
				if(getCs.getHttpValue()!= null){
					result.setHttpValue(getCs.getHttpValue());			
				}
				result.getHttpValue().put("oper_result", String.valueOf(getCs.getResultCode()));
				HttpCallbackManager.getInstance().reqResponse(result);
			}
			break;
		// Sent like the default case; the fetch-specific work happens in doExecuteResult.
		case 20063:
			doExecuteResult(req, doHttpRequest(req));
			break;
		default:
			doExecuteResult(req, doHttpRequest(req));
			break;
		}
	}
	
	/**
	 * Drops every queued request of the given type. It is called after a successful message fetch
	 * so that duplicate fetches already waiting are not sent.
	 */
	private void removeMoreGetMessageRequest(int type){
		for (Iterator<BaseRequest> iterator = workQueue.iterator(); iterator.hasNext();) {
			BaseRequest next = iterator.next();
			if(next != null){
				if(type == next.type){
					Print.d(TAG, "remove more getMessage rquest.");
					iterator.remove();
				}
			}	
		}
	}
	
	/**
	 * get.cs.ip 从root cs 获得csIP
	 * @param requestId
	 * @param cc
	 * @param number
	 */
	private ReqResponse getCsIP(int type,String requestId,String cc, String number) {
		// Asks the root host which cs server serves this number; the response is returned to
		// processRequest.
		PostRequest requestCsAdd = new PostRequest(type,requestId, CamtalkHttpKit.getRootHost(), "/rootcs/2.0/get_cs_address.php");
		requestCsAdd.params.put("mobile", number);
		requestCsAdd.params.put("cc", cc);
		// Placeholder response, so the catch blocks still have an object to mark when the call
		// throws before returning.
		ReqResponse result = new ReqResponse(type, requestId);
		try {	
			result = requestCsAdd.doHttpRequest();
			// On success the address is saved in config and the cs client is initialized, so later
			// requests can use getCsHost().
			if(result.getResultCode() == 0){
				String csIp = (String) result.getHttpValue().get("cs");
				Freepp.getConfig().put("key.cs.ip", csIp );
				CamtalkDeviceSquareActivity.camtalkHttpKit.initCsClient(csIp);
			}else if(result.getResultCode() == 22000){
				String pmsCode = (String) result.getHttpValue().get("pmsid");
				BaseRequest qryPms = CamtalkHttpUtil.getPublishNoticeRequest(pmsCode, cc, number);
				Result getpms = doHttpRequest(qryPms);
				if(getpms.opCode == 0){
					String notice = getpms.values.get("pms");
					Intent pubNotice = new Intent("action.remind.public.notice");
					pubNotice.putExtra("key.notice.text", notice);
					pubNotice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(pubNotice);
					result.getHttpValue().put("pms", notice);
				}
			}
		}catch (ClientProtocolException e) {
			// Failures are mapped into oper_result: 9998 for protocol and number-format errors,
			// -9999 for I/O and other errors, -404 for ServerException.
			FileLog.log(TAG, String.format("%s=%s",type, e.toString()));
			Print.w(TAG, "ClientProtocolException", e);
			result.getHttpValue().put("oper_result", String.valueOf(9998));
		}catch (IOException e) {
			FileLog.log(TAG, String.format("%s=%s",type, e.toString()));
			Print.w(TAG, "IOException", e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		}catch (NumberFormatException e) {
			FileLog.log(TAG, String.format("%s=%s",type, e.toString()));
			Print.w(TAG, "NumberFormatException", e);
			result.getHttpValue().put("oper_result", String.valueOf(9998));
		}catch (ServerException e) {
			FileLog.log(TAG, String.format("%s=%s",type, e.toString()));
			Print.w(TAG, "ServerException", e);
			result.getHttpValue().put("oper_result", String.valueOf(-404));
		}catch (Exception e){
			FileLog.log(TAG, String.format("%s=%s",type, e.toString()));
			Print.w(TAG, "Exception", e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		}
		return result;
	}
	
	/**
	 * A null result means the request was canceled before or during sending. The isCancel check
	 * covers a cancel that arrives after the reply.
	 */
	private void doExecuteResult(BaseRequest req,Result result) {
		if(result == null){
			Print.w(TAG, "this request is cancel, so ignore.");
			return;
		}
		if(req.isCancel){
			Print.w(TAG, "this request was canceled!");
			return;
		}
		
		// Used only by the acknowledge request built in the 20063 branch.
		HashMap<String,String> params = new HashMap<String,String>();

		switch (req.type) {
		case 20062:
			// Profile check: on success the server addresses and ports are parsed from the reply,
			// saved to config, and then used to start the push and heartbeat clients.
			if(result.opCode == 0){
				try {
				String rsIp = result.values.get("rs_server");
				String rsPort = result.values.get("rs_port");
				String fpsIp = result.values.get("fps_server");
				// A missing or non-numeric port throws here and is reported as a failed check.
				// The file server port defaults to 80 and is parsed only when a file server
				// is given.
				int fpsPort = Integer.parseInt(result.values.get("fps_server_port"));
				String mobileIp = result.values.get("mobile_api_server");
				int mobilePort = Integer.parseInt(result.values.get("mobile_api_server_port"));
				String pushIp = result.values.get("push_api_server");
				int pushPort = Integer.parseInt(result.values.get("push_api_server_port"));
				// Client features default to 0 when the field is absent or empty.
				int clientFeatures = 0;
				String clientFeatureStr = result.values.get("client_features");
				if(!TextUtils.isEmpty(clientFeatureStr)){
					clientFeatures = Integer.parseInt(clientFeatureStr);
				}
				String fileServerIp = result.values.get("file_server");
				int fileServerPort = 80;
				if(!TextUtils.isEmpty(fileServerIp)){
					fileServerPort = Integer.parseInt(result.values.get("file_server_port"));
				}else{
					Print.w(TAG, "FileServer is null.");
				}

				// The sub-client is set up first, and the NotifiProcess and heartbeat calls run
				// only after every address and port has been written to config.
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
				
				NotifiProcess.setHttpClientIp();
				NotifiProcess.fpsCreateClient();
				NotifiProcess.fpsConnect();
				Freepp.startHeartbeat();
				} catch (NumberFormatException e) {
					Print.w(TAG, "NumberFormatException", e);
					// A parse failure turns a success into 9998, and that code is what the
					// callback below reports.
					result.opCode = 9998;
				}
			}else{
				Print.w(TAG, "check profile error code = "+ result.opCode);
			}
			// Posted on both success and failure, with the final opCode in oper_result.
			ReqResponse response = new ReqResponse(20062, req.requestId);
			if(result.values != null){
				response.setHttpValue(result.values);
			}
			response.getHttpValue().put("oper_result", String.valueOf(result.opCode));
			HttpCallbackManager.getInstance().reqResponse(response);
			break;	
			
		case 20055:
			// Server values are copied only on success, but oper_result and the contact ids are
			// always returned.
			ReqResponse contactRes = new ReqResponse(20055, req.requestId);
			if(result.opCode == 0 && result.values != null){
				contactRes.setHttpValue(result.values);
			}
			contactRes.setTransmissionValue(req.extraData);
			contactRes.getHttpValue().put("oper_result", String.valueOf(result.opCode));
			HttpCallbackManager.getInstance().reqResponse(contactRes);
			break;
		case 20063:
			// A failed fetch posts a callback and stops; a successful fetch posts no callback from
			// here.
			if(result.opCode != 0){
				Print.w(TAG, "getMessage  failed.");
				ReqResponse getRes = new ReqResponse(20063, req.requestId);
				if(result.values != null){
					getRes.setHttpValue(result.values);
				}
				getRes.getHttpValue().put("oper_result", String.valueOf(result.opCode));
				HttpCallbackManager.getInstance().reqResponse(getRes);
				return;
			}
			NotifiProcess.notifyGetMessageSucess();
			// Parses the delivered messages and returns the highest serial number, which the
			// acknowledgement below sends.
			long maxSerNo = ProcessGetMessageResults.getInstance().parseMsgResults(result);
			HttpHost mecHost = CamtalkDeviceSquareActivity.camtalkHttpKit.getMecHost();
			if(mecHost == null){
				Print.w(TAG, "reciver getMessage but MecHost is null.");
				return ;
			}
			String session = AccountManager.getSession();
			if(TextUtils.isEmpty(session)){
				Print.w(TAG, "reciver getMessage but session is null.");
				return;
			}
			// The throttle mark and queue pruning happen only after the push host and session are
			// confirmed.
			lastGetMessageSuccessTime = System.currentTimeMillis();
			removeMoreGetMessageRequest(20063);

			// A serial of 0 or less means there is nothing to acknowledge.
			if(maxSerNo <= 0){
				Print.i(TAG, "valueInt = " + maxSerNo + ", so give up ack.");
				return ;
			}
			
			// The acknowledgement is sent on this same thread right away, and its result re-enters
			// doExecuteResult as type 20064.
			BaseRequest ackrequest = new PostRequest(20064, req.requestId, mecHost, "/pushservice/2.0/ack_message.php");
			params.put("session", session);
			params.put("srcappname", "ipphone");
			params.put("serial", String.valueOf(maxSerNo));
			ackrequest.params = params;
			Result ack = doHttpRequest(ackrequest);
			doExecuteResult(ackrequest, ack);
			break;
		case 20064:
			// Ack code 10012 starts a new message fetch through Freepp.http_kit.
			if(10012 == result.opCode){
				Freepp.http_kit.retrieveMessage();
			}else if(result.opCode != 0){
				Print.w(TAG, "AckMessage maybe error code = "+ result.opCode);
			}else{
				Print.v(TAG, "ack message ok code = "+ result.opCode);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A non-OK HTTP status gives -404 with null values and messages. Otherwise oper_result from
	 * the parsed body becomes opCode.
	 */
	private Result processResponse(int type,HttpResponse response) throws UnsupportedEncodingException, IllegalStateException, IOException {
		Result result = new Result();
		Map<String,String> values = null;
		List<String> messages = null;
		if(CamtalkHttpUtil.isHttpResponseOk(response)){
			switch (type) {
			// Message fetches also collect the individual messages into the list alongside the
			// values.
			case 20063:
				values = new HashMap<String, String>();
				messages = new ArrayList<String>();
				CamtalkHttpUtil.parseToMessage(response,values, messages);
				// A missing or non-numeric oper_result throws NumberFormatException, which
				// doHttpRequest catches and turns into -9999.
				result.opCode = Integer.parseInt(values.get("oper_result"));
				break;
		
			default:
				values = CamtalkHttpUtil.parseToValue(response);
				result.opCode = Integer.parseInt(values.get("oper_result"));
				break;
			}
		}else{
			result.opCode = -404;
		}
		result.values = values;
		result.messages = messages;
		return result;
	}

	/**
	 * Empties the queue, flags the taken request and aborts the HTTP call in flight. The aborted
	 * call then fails inside doHttpRequest, and if it belongs to the flagged request, the final
	 * isCancel check returns null so no callback is posted.
	 */
	public void interuptAllRequest(){
		workQueue.clear();
		
		if(requestBean != null){
			requestBean.isCancel = true;
		}
		
		if (this.request != null){
			try {
				this.request.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * remove request from BlockingQueue, if it is already running, mark it as canceled.
	 * @param requestId
	 * @return whether a matching request was found
	 */
	public boolean cancelReq(String requestId){
		// Only the first queued match is removed, and cancelTask is called on it. If none is
		// queued, a running request with that id is flagged instead; otherwise the method returns
		// false.
		boolean isCancel = true;
		for(Iterator<BaseRequest> it = workQueue.iterator(); it.hasNext();){
			BaseRequest req = it.next();
			if(requestId.equals(req.requestId)){
				it.remove();
				req.cancelTask();
				return isCancel;
			}
		}
		
		if(requestBean != null && requestId.equals(requestBean.requestId)){
			requestBean.isCancel = true;;
		}else{
			isCancel = false;;
		}
		return isCancel;
	}
	
	
	/**
	 * Returns null for a request that was already canceled. Otherwise POST requests with no files
	 * are sent as a UTF-8 form, POST requests with files as multipart, and every other request as
	 * a GET of req.url.
	 */
	private Result doHttpRequest(BaseRequest req){
		if(req.isCancel){
			return null;
		}
		Result result = new Result(); 
		HttpResponse response = null;
		try {
			FileLog.log(TAG, req.type);
			if(req instanceof PostRequest){
				HttpPost postRequst = new HttpPost(req.url);
				postRequst.setParams(CommonHttpParams.getHttpParams());
				if(req.files == null){
					List<NameValuePair> namesAndValues = new ArrayList<NameValuePair>();
					for(Iterator<String> it = req.params.keySet().iterator(); it.hasNext();){
						String key = it.next();
						String value = req.params.get(key);
						FileLog.log(TAG, key);
						namesAndValues.add(new BasicNameValuePair(key, value));
					}
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(namesAndValues, HTTP.UTF_8);
					postRequst.setEntity(formEntity);
				}else{
					MultipartEntity multipartEntity = new MultipartEntity();
					
					// In multipart mode each parameter becomes a UTF-8 text part, followed by one
					// part per file under its map key.
					for(Iterator<String> it = req.params.keySet().iterator();it.hasNext();){
						String key = it.next();
						String value = req.params.get(key);
						FileLog.log(TAG, key);
						StringBody strBody = new StringBody(value, Charset.forName(HTTP.UTF_8));
						multipartEntity.addPart(key, strBody);
					}
					
					for(Iterator<String> it = req.files.keySet().iterator();it.hasNext();){
						String key = it.next();
						File file = req.files.get(key);
						FileBody fileBody = new FileBody(file);
						multipartEntity.addPart(key, fileBody);
					}
					
					postRequst.setEntity(multipartEntity);
				}
				// Stored in the field before executing, so interuptAllRequest can abort it while
				// it blocks.
				request = postRequst;
			}else{
				request = new HttpGet(req.url);
			}
			// req.url is sent to req.host, so the url can be a path relative to that host.
			response = CamtalkHttpUtil.getHttpClient().execute(req.host, 
					request);
			
			result = processResponse(req.type, response);

		} catch (Exception e) {
			// Any failure, including an abort or a parse error, sets opCode to -9999.
			FileLog.log(TAG, "type = "+ req.type +", message = "+e.getMessage());
			Print.w(TAG, "doInBackground", e);	
			if(request != null && request.isAborted()){
				Print.w(TAG, "request was abort.");
			}
			result.opCode = -9999;
		} finally{
			// Cleared whatever the outcome, and the response entity is closed so its connection is
			// released.
			this.request = null;
			if (response != null){
				CamtalkHttpUtil.closeHttpEntity(response.getEntity());
			}
		}

		// A cancel raised during sending discards the result, even when the server already handled
		// the request.
		if(req.isCancel){
			result = null;
		}
		return result;
	}
}
