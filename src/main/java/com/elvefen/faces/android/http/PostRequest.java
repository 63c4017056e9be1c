/*
 * Sends one HTTP POST for a request and turns the reply into a ReqResponse. doHttpRequest builds a
 * multipart body when files are attached, and a UTF-8 URL-encoded form otherwise. It then resolves
 * the host name to an address itself and sends the request to that address, keeping the name in
 * the Host header. Upload progress from the multipart body comes back through transferred and is
 * handed to HttpCallbackManager. cancelTask may be called from another thread and aborts the
 * HttpPost that doHttpRequest stored in mPost.
 */
package com.elvefen.faces.android.http;

import android.text.TextUtils;

import com.elvefen.faces.android.system.DNSConfig;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.UiOtherOperator;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PostRequest extends BaseRequest implements CustomMultipartEntity.ProgressListener{
    private static final String TAG = PostRequest.class
    .getSimpleName();
    /**
     * Set by doHttpRequest and read by cancelTask; it stays null until a request has started, and
     * until then cancelling only raises isCancel.
     */
    private HttpPost mPost;
	
    public PostRequest(int type, int requestId, HttpHost host, String url) {
		super(type, requestId, host, url);
	}
    @Override
    public void cancelTask() {
    	isCancel = true;
    	if(mPost!=null){
    		try {
				mPost.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
	@Override
    public ReqResponse doHttpRequest() throws Exception {
        String url = this.url;
        
        // Stored in the field before sending so cancelTask can abort it while execute blocks.
        mPost = new HttpPost(url);
        FileLog.log(TAG, requestId+"_"+this.url);
        mPost.setParams(CommonHttpParams.getHttpParams());
		
        // A non-null but empty files map takes the plain form path, so no multipart body is built.
        if (files != null && files.size() != 0) {
			CustomMultipartEntity entity = new CustomMultipartEntity(this);
			
			for (String key : params.keySet()) {
				String value = params.get(key);
				FileLog.log(TAG, requestId+"_"+key + ":" + value);
				// In multipart bodies a null parameter value is sent as an empty string part; the
				// form path below passes it through unchanged.
				if (value == null)
					value = "";
				Charset CHARSET = Charset.forName("UTF-8");
				StringBody strBody = new StringBody(value, CHARSET);
				
				entity.addPart(key, strBody);
			}
			
			StringBuilder infor = new StringBuilder();
			for (String key : files.keySet()) {
				File file = files.get(key);
				FileBody fileBody = new FileBody(file);
				entity.addPart(key, fileBody);
				// Gathers each file's name and length into the text given to the entity as its
				// description.
				infor.append("name = ").append(file.getName()).append(", length = ").append(file.length());
			}
			
			entity.setDescription(infor.toString());
			mPost.setEntity(entity);
        } else {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			
			for (String key : params.keySet()) {
				String value = params.get(key);
				FileLog.log(TAG, requestId+"_"+key + ":" + value);
				nvps.add(new BasicNameValuePair(key, value));
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
			mPost.setEntity(entity);
		}
        
        HttpResponse httpResp = null;
        try {
        	// Resolve the domain ourselves, falling back to the last address that worked
        	String domain = host.getHostName();
        	// An empty lookup result falls back to the last address stored for this domain:
        	// DNSConfig in the daemon process, UiOtherOperator's cache otherwise.
        	String newIpAddress = Util.getServerIPByDNSServer(domain);
        	if(TextUtils.isEmpty(newIpAddress)){
        		if(Freepp.isDaemonApplication()){
        			newIpAddress = DNSConfig.getInstance().getString(domain, null);
        		}else{
        			newIpAddress = UiOtherOperator.getIpFromCache(domain);
        		}
        	}
        	Print.d(TAG, String.format(requestId+"_domain is %s, newIpAddress is %s", domain, newIpAddress));
        	// With no address at all, host keeps its name and the client resolves it as usual.
        	// With the HTTPS switch on, the address gets NewHttpKit's HTTPS port and scheme.
        	// Otherwise the original port is kept with the default http scheme, e.g. a host on
        	// port 8080 becomes the resolved address on 8080.
        	if(!TextUtils.isEmpty(newIpAddress)){
        		if(NewHttpKit.returnHttpsSwitch()){
        			host = new HttpHost(newIpAddress,NewHttpKit.getHttpsPort(), "https");
        		}else{
        			int port = host.getPort();
        			host = new HttpHost(newIpAddress, port);
        		}
        	}
        	 // The Host header carries the domain name, so the server sees the name rather than
        	 // the raw address it was reached at.
        	 mPost.addHeader("Host", domain);
        	httpResp =  HttpUtil.getHttpClient().execute(host, mPost);
        	ReqResponse result = HttpUtil.processHttpResponse(this,httpResp);
        	// The address is saved only after a response was received and processed without
        	// throwing, so the cache holds addresses that answered.
        	if(!TextUtils.isEmpty(newIpAddress)){
        		 if(Freepp.isDaemonApplication()){
        			DNSConfig.getInstance().put(domain, newIpAddress);
        		 }else{
        			UiOtherOperator.save(domain, newIpAddress);
        		 }
        	}
			return result;
        } finally {
            // Runs both on success and when an exception escapes, releasing the response entity
            // whenever a response was received.
            if (httpResp != null) {
            	HttpUtil.closeHttpEntity(httpResp.getEntity());
            }
        }
    }
	/** This request answers through ReqResponse (doHttpRequest) only, as the NIM requests answer through NIMReqResponse only. */
	@Override
	public NIMReqResponse doHttpNIMRequest() throws Exception {
		return null;
	}
	@Override
	public void transferred(long num, long total) {
		Print.v(TAG,"num = "+num + ", total = " + total);
		FileUploadProgress fileProgress = new FileUploadProgress(type, requestId, num, total);
		HttpCallbackManager.getInstance().upLoadResponses(fileProgress);
	}
	@Override
	public void infor(String infor, long num, long total) {
		Print.d(TAG,infor+" (num = "+num+", total = " + total +")");
	}
}
