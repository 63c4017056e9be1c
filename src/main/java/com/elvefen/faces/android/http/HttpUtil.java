/*
 * Builds one shared Apache HttpClient and turns its responses into request results for the app.
 * The nested initializer sets timeouts, pool limits, an https scheme whose port comes from app
 * config, gzip request and response interceptors and a keep-alive policy, and getHttpClient hands
 * that one client to every caller. processHttpResponse and processNIMHttpResponse check the
 * status, then keep the body as JSON, as key=value lines, or stream it to a file with progress
 * callbacks; the NIM path follows a redirect once. The remaining helpers read JSON fields with
 * fallback values, report connectivity, and read or write the host and port settings in
 * Freepp.getConfig().
 */
package com.elvefen.faces.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {

    static final String TAG = HttpUtil.class.getSimpleName();

    /* http connection Timeout */
	public static final int TIMEOUT_CONNECTION = 15000;
	public static final int TIMEOUT_CONNECTION_FOR_MOMENT = 1000*60; // for moment nim connection timeout value
    /* http socket Timeout */
	public static final int TIMEOUT_SOCKET = 1000*30;
    /**
     * Timeout values here are milliseconds, so 1000*60 is one minute and 1000*30 is thirty
     * seconds.
     */
    public static final int TIMEOUT_SOCKET_FOR_MOMENT = 1000*60; // for moment nim socket timeout value
	/**
	 * Added by the request interceptor only when the caller has not set its own Accept-Encoding.
	 */
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	private static final String REDIRECT_LOCATIONS = "http.protocol.redirect-locations";
	
	//for Accept-Encoding: gzip
	private static class InflatingEntity extends HttpEntityWrapper {
		/**
		 * Wraps an entity whose Content-Encoding lists gzip, so readers of getContent receive
		 * inflated bytes.
		 */
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps the current underlying stream in a new GZIPInputStream, which reads
			// the gzip header at once, so a body that is not gzip fails here with an IOException.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The inflated size differs from the compressed Content-Length, so the length is
			// reported as unknown; processNIMHttpResponse checks for this wrapper type to skip its
			// size comparison.
			return -1;
		}
	}

    /**
     * Builds the client once in its constructor; the static field that holds it means the client
     * is created when HttpUtil is first loaded.
     */
    private static class InitHttpClient {
        private DefaultHttpClient client;

        InitHttpClient() {
            HttpParams params = new BasicHttpParams();
            // A connection gets 15 s to open and each read waits up to 30 s for data.
            HttpConnectionParams.setConnectionTimeout(params, HttpUtil.TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(params, HttpUtil.TIMEOUT_SOCKET);
            HttpConnectionParams.setTcpNoDelay(params, true);
            // Automatic redirects are off, so 3xx answers reach processNIMHttpResponse, which
            // handles 301, 302, 303 and 307 itself.
            HttpClientParams.setRedirecting(params, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Request bodies go out at once without waiting for a 100 Continue reply.
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            // Each route may hold up to 25 pooled connections and the pool as a whole 100, so four
            // busy hosts can each use their full share.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
                @Override
                public int getMaxForRoute(final HttpRoute route) {
                    return 25;
                }
            });
            ConnManagerParams.setMaxTotalConnections(params, 100);

            final SchemeRegistry srf = new SchemeRegistry();
            srf.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            // Reads key.https.port, defaulting to 443; this is a different key from the
            // key.http.port that getCurrentPort reads, and it is read only once, so later config
            // changes do not alter the registered https scheme.
            int port = Freepp.getConfig().getInt("key.https.port", SERVER_PORT);
            srf.register(new Scheme("https", FreeppSocketFactory.getSocketFactory(), port));

            // The thread-safe manager lets the single client run requests from many threads at the
            // same time.
            ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params, srf);
            client = new DefaultHttpClient(connMgr, params);
            // Retries a failed request up to 3 times, including requests whose bytes were already
            // sent.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

            /* http gzip */
            client.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(final HttpRequest request, final HttpContext context) {
                    if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                        request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                    }
                }
            });

            // Response content GZip
            client.addResponseInterceptor(new HttpResponseInterceptor() {
                // Wraps the entity at the first Content-Encoding element named gzip, compared
                // without case: "gzip" or "GZIP" is inflated, "identity" is left alone; a response
                // without an entity is skipped.
                public void process(final HttpResponse response, final HttpContext context) {
                    final HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        return;
                    }
                    final Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null) {
                        final HeaderElement[] codecs = contentEncoding.getElements();
                        for (HeaderElement codec : codecs) {
                            if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                                response.setEntity(new InflatingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            });
            
            client.setKeepAliveStrategy(new  ConnectionKeepAliveStrategy() { 
                // Reads the timeout parameter, in seconds, from the Keep-Alive header. With
                // timeout=30 the test 30-8>0 holds, so 25 is kept and 25000 ms returned; timeout=8
                // gives 8000 ms and timeout=5 gives 5000 ms. A value that does not parse is
                // skipped and later elements are tried; with no usable element the result is 10000
                // ms.
                public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
                    final HeaderElementIterator it = new BasicHeaderElementIterator(
                                    response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                    
                    long timeout;
                    
                    while (it.hasNext()) {
                        final HeaderElement he = it.nextElement();
                        final String param = he.getName();
                        final String value = he.getValue();
                        
                        if (value != null && param.equalsIgnoreCase("timeout")) {
                            try {
                                timeout = Long.parseLong(value);
                                Print.i(TAG, "timeout = " + timeout);
                                // Only values above 8 seconds lose 5, so the client retires the
                                // connection before the server's advertised limit; smaller values
                                // are used unchanged.
                                if (timeout - 8 > 0) {
                                    timeout -= 5;
                                }
                                return timeout * 1000;
                            } catch (final NumberFormatException ignore) {
                            }
                        }
                    }
                    Print.i(TAG, "defaulttimeout = " + 10000);
                    return 10000;
                }
            });
            
        }



        /**
         * Returns the same client instance on every call.
         */
        DefaultHttpClient get() {
            return client;
        }
    }


    public static final int LIMIT = 100;

    /**
     * Default for both key.http.port and key.https.port; it must be a compile-time constant
     * because the static client is built before later fields would otherwise be set.
     */
    public static final int SERVER_PORT = 443;
    /**
     * Defaults used by getCurrentHttpHost and getJSCHttpHost when the config holds no host.
     */
    public static final String SERVER_URL = "pro.gateway.example";
    public static final int JSC_SERVER_PORT = 443;
    public static final String JSC_HOST_URL = "service.gateway.example";

    public static final String NONCE = "nYySrLgZBfqbuJIErU3Z1";
    public static final String WEBSOCKET_URL = String.format(Locale.US,"https://%s:%d/msg/",HttpUtil.getCurrentHttpHost(),HttpUtil.getCurrentPort());



    
    /* Default HttpClient */
    private static final InitHttpClient initHttpClient = new InitHttpClient();
    
    /* default RedirectHandler */
    private static final DefaultRedirectHandler DEFAULT_REDIRECT_HANDLER = new DefaultRedirectHandler();
    
    /*
     * add parameters in to HashMap to restore each params return by gateway
     * */
    static void parseToMessage(HttpResponse response,
    		Map<String, String> params, List<String> messages)
            throws UnsupportedEncodingException, IllegalStateException, IOException {
    	// Reads the body as UTF-8 lines and keeps only lines that split on "=" into exactly two
    	// parts. "a=b" is kept, "a=b=c" gives three parts and is dropped, and "a=" gives one part
    	// because split drops trailing empties. Values under key "msg" are appended to messages in
    	// order; every other pair goes into params, where a later duplicate key replaces an
    	// earlier one.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8192);
        String line = "";
        FileLog.log(TAG, "--------------------------");
        while ((line = reader.readLine()) != null) {
            String[] strs = line.split("=");
            if (strs != null && strs.length == 2) {
                String key = strs[0].trim();
                String value =strs[1].trim();
                // Logging only: a line such as "=b" has an empty key, logs nothing, and is still
                // stored under "".
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                	FileLog.log(TAG, String.format("%s=%s",key,value));
                }else if(!TextUtils.isEmpty(key)){
                	FileLog.log(TAG, String.format("%s, value is null",key));
                }
                if(key.equals("msg")){
                	messages.add(value);
                } else{
                	params.put(key, value);
                }
            }
        }
        
        FileLog.log(TAG, "=========================");
        // Closing the entity after parsing releases its connection back to the pool.
        closeHttpEntity(response.getEntity());
    }
    
    /**
     * Same line parsing as parseToMessage, except that every pair, "msg" included, goes into a new
     * map; an empty body returns an empty map.
     */
    static Map<String, String> parseToValue(HttpResponse response)
            throws UnsupportedEncodingException, IllegalStateException, IOException{
    	BufferedReader reader = new BufferedReader(new InputStreamReader(
    			response.getEntity().getContent(), "UTF-8"), 8192);
    	String line = "";
    	HashMap<String, String> hashMap= new HashMap<String, String>();
    	FileLog.log(TAG, "--------------------------");
        while ((line = reader.readLine()) != null) {
            String[] strs = line.split("=");
            if (strs != null && strs.length == 2) {
                String key = strs[0].trim();
                String value =strs[1].trim();
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                	FileLog.log(TAG, String.format("%s=%s",key,value));
                }else if(!TextUtils.isEmpty(key)){
                	FileLog.log(TAG, String.format("%s, value is null",key));
                }
                hashMap.put(key, value);
            }
        }
        
        FileLog.log(TAG, "=========================");
        closeHttpEntity(response.getEntity());
        return hashMap;
    }
    
    /**
     * Public form of the same parsing; processHttpResponse uses it for non-JSON bodies.
     */
    public static Map<String, String> parseToValue(final BaseRequest request,HttpResponse response)
            throws UnsupportedEncodingException, IllegalStateException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                response.getEntity().getContent(), "UTF-8"), 8192);
        String line = "";
        HashMap<String, String> hashMap = new HashMap<String, String>();
        FileLog.log(TAG, "--------------------------");
        while ((line = reader.readLine()) != null) {
            String[] strs = line.split("=");
            if (strs != null && strs.length == 2) {
                String key = strs[0].trim();
                String value = strs[1].trim();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    FileLog.log(TAG, String.format("%s=%s", key, value));
                } else if (!TextUtils.isEmpty(key)) {
                    FileLog.log(TAG, String.format("%s, value is null", key));
                }
                hashMap.put(key, value);
            }
        }

        FileLog.log(TAG, "=========================");
        closeHttpEntity(response.getEntity());
        return hashMap;
    }
    
    /**
     * For a streaming entity the content stream is closed first, then consumeContent runs. Both
     * IOExceptions are only logged, so the method never throws them and can sit in finally blocks;
     * a null entity is ignored.
     */
    public static void closeHttpEntity(final HttpEntity entity) {
        if (entity != null) {
            if (entity.isStreaming()) {
                try {
                    closeStream(entity.getContent());
                } catch (final IOException ioe) {
                    Print.w(TAG, "closeHttpEntity -- exception info=" + ioe.getMessage(), ioe);
                }
            }
            try {
                entity.consumeContent();
            } catch (final IOException ioe) {
                Print.w(TAG, "closeHttpEntity -- exception info=" + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Only status 200 counts as success; callers treat 201, 204 or any other code as failure.
     */
    public static boolean isHttpResponseOk(final HttpResponse response) {
        final int state = response.getStatusLine().getStatusCode();
        if (state == HttpStatus.SC_OK) {
            return true;
        }
        return false;
    }
    
    /**
     * A null stream is ignored and a failed close is only printed, never rethrown.
     */
    static void closeStream(final Closeable st) {
        if (st != null) {
            try {
                st.close();
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Java picks this overload when the argument's static type is HashMap and the Map overload
     * otherwise; both parse the same way.
     */
    static void parseToMessage(HttpResponse response,
                   HashMap<String, String> params, List<String> messages)
            throws UnsupportedEncodingException, IllegalStateException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                response.getEntity().getContent(), "UTF-8"), 8192);
        String line = "";
        FileLog.log(TAG, "--------------------------");
        while ((line = reader.readLine()) != null) {
            String[] strs = line.split("=");
            if (strs != null && strs.length == 2) {
                String key = strs[0].trim();
                String value = strs[1].trim();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    FileLog.log(TAG, String.format("%s=%s", key, value));
                } else if (!TextUtils.isEmpty(key)) {
                    FileLog.log(TAG, String.format("%s, value is null", key));
                }
                if (key.equals("msg")) {
                    messages.add(value);
                } else {
                    params.put(key, value);
                }
            }
        }

        FileLog.log(TAG, "=========================");

        closeHttpEntity(response.getEntity());
    }

    /**
     * Returns "" when the response, its entity or the Content-Type header is missing, so a later
     * contains("json") test is false.
     */
    private static String getContentType(HttpResponse response) {
        String result = "";
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null && entity.getContentType() != null) {
                result = entity.getContentType().getValue();
            }
        }
        return result;
    }


    /**
     * The older requests' answer (PostRequest): a JSON body is kept as JSON, any other body as the
     * key=value lines of parseToValue; a status other than 200 throws, as for the NIM requests.
     */
    public static ReqResponse processHttpResponse(final BaseRequest request, final HttpResponse response)
            throws Exception {
        // The numeric request id is stored as a string and extraData travels back with the result
        // unchanged.
        final ReqResponse reqResponse = new ReqResponse(request.type, String.valueOf(request.requestId));
        reqResponse.setTransmissionValue(request.extraData);
        if (!isHttpResponseOk(response)) {
            FileLog.log_w(TAG, request.requestId + "_" + request.url + " server return code = "
                    + response.getStatusLine().getStatusCode());
            throw new ServerException("http statusCode is not " + HttpStatus.SC_OK,
                    response.getStatusLine().getStatusCode());
        }
        // A substring match: "application/json; charset=utf-8" takes the JSON path, while
        // "text/plain" or a missing type is parsed as key=value lines.
        if (getContentType(response).contains("json")) {
            reqResponse.setJsonValue(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
        } else {
            reqResponse.setHttpValue(parseToValue(request, response));
        }
        return reqResponse;
    }

    /**
     * 使用NIMReqResponse来封装
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public static NIMReqResponse processNIMHttpResponse(
            final BaseRequest request, 
            final HttpResponse response) throws Exception{
           
            // Carries the request id, extra data and the request type as tag so callbacks can
            // match it to its request.
            final NIMReqResponse nimReqResponse = new NIMReqResponse(request.requestId);           
            nimReqResponse.setTransmissionValue(request.extraData);
            nimReqResponse.setTag(request.type);

            try {
                // Filled by the file branch below and set back at the end; on the JSON path it
                // stays as the response created it.
                Map<String, String> httpValue = nimReqResponse.getHttpValue();

                if (!isHttpResponseOk(response)) {
                    FileLog.log_w(TAG, request.requestId +"_" + request.url + " server return code = " + response.getStatusLine().getStatusCode());
                    // Only 301, 302, 303 and 307 lead to a follow-up request; any other non-200
                    // status throws a ServerException.
                    if (isRedirectRequested(response)) {
                        // The follow-up built below gets isCancel set to true, so a redirect
                        // answering a follow-up ends here instead of chaining; a request whose
                        // isCancel was already true also throws.
                        if(request.isCancel){
                            FileLog.log(TAG, "the second redirect,throw exception");
                            throw new IllegalArgumentException("the task was cancel, by the second redirect" );
                        }
                        // Location must be absolute: getLocationURI accepts a relative URI, but
                        // new URL then throws MalformedURLException.
                        final String newUrl = getLocationURI(response);
                        final URL url = new URL(newUrl);
                        // The scheme, host, port, path and query string of the new location
                        // are all kept.
                        final HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
                        final NIMGetRequest nDownloadRequest = new NIMGetRequest(request.type,request.requestId,httpHost, url.getFile());
                        nDownloadRequest.filePath = request.filePath;
                        nDownloadRequest.extraData = request.extraData;
                        FileLog.log(TAG, "redirect to " + newUrl);
                        // Marks the follow-up so its own redirect stops at the isCancel check
                        // above.
                        nDownloadRequest.isCancel = true;
                        // The follow-up returns its own result, which replaces this one; the
                        // finally block still releases the original response's entity.
                        NIMReqResponse nimReqResponse1=((NIMGetRequest)nDownloadRequest).doHttpNIMRequest();
                        //get ride of redirect conflict
                        if (request.isCancel) {
                            throw new IllegalArgumentException("the task was cancel." );
                        }
                        return nimReqResponse1;

                    } else {
                        // For example 404 or 500 lands here, and the exception carries the status
                        // code.
                        throw new ServerException("http statusCode is not " + HttpStatus.SC_OK, response.getStatusLine().getStatusCode());
                    }
                } 
             // ALL SUCCESS HTTP RESPONSE
                final Header eid = response.getFirstHeader("X-Jsc-Eid");
                // The X-Jsc-Eid and X-Jsc-Sid headers are only logged and never stored in the
                // result.
                final Header sid = response.getFirstHeader("X-Jsc-Sid");
                if (eid != null) {
                    FileLog.log(TAG, "[#X-Jsc-Eid]tag:" +request.type + ",apiType:" + request.requestId +" " + eid.getValue());
                }
                if (sid != null) {
                    FileLog.log(TAG, "[#X-Jsc-Sid]tag:" +request.type + ",apiType:" + request.requestId +" " +  sid.getValue());
                }

                // With no Content-Type the whole body is kept as text through setCgiJsonValue.
                if (response.getEntity().getContentType() == null) { // No CONTENT-TYPE
                    nimReqResponse.setCgiJsonValue(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
                } else {
                    // Tested on the whole header's text, such as "Content-Type: application/json",
                    // so any type containing "json" matches.
                    if (response.getEntity().getContentType().toString().contains("json")) // json data
                    {
                        FileLog.log(TAG, request.requestId + "_Read http json info start=========================");
                        final String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

                        nimReqResponse.setJsonValue(json);
                        FileLog.log(TAG,"[#Response]tag:" +request.type + ",apiType:" + request.requestId + " " + nimReqResponse.getJsonValue());
                        FileLog.log(TAG, request.requestId + "_Read http json info end=========================");
                    } else {
                        // Takes the file length from the first header named exactly
                        // "Accept-Length", else from Content-Length. With Accept-Length: 2048 the
                        // length is 2048 and Content-Length is ignored; a non-numeric value, or
                        // one above Integer.MAX_VALUE, throws NumberFormatException.
                        final Header[] headers = response.getAllHeaders();
                        int fileLen = 0;
                        if (headers != null && headers.length > 0) {
                            for (Header header : headers) {
                                Print.d(TAG, request.requestId +"_" + String.format("parseToFile -- header name=%s, value=%s", header.getName(), header.getValue()));
                                if ("Accept-Length".equals(header.getName())) {
                                    fileLen = Integer.valueOf(header.getValue());
                                    break;
                                }
                            }
                        }
                        // For a gzip body Content-Length is the compressed size while total counts
                        // inflated bytes, which is why the later size check skips InflatingEntity.
                        if (fileLen == 0) {
                            final Header[] length = response.getHeaders("Content-Length");
                            if (length != null && length.length > 0) {
                                fileLen = Integer.parseInt(length[0].getValue());
                            }
                        }
                        Print.i(TAG, request.requestId + "_" +  String.format("parseToFile -- get file Length from header, length=%d" , fileLen));
                        /* save the file from inputStream */
                        int total = 0;
                        File tmpfile = null;
                        // A file is written only when a positive length is known.
                        if (0 < fileLen) {
                            // Writes to filePath + ".tmp" and renames only after the size check,
                            // so filePath appears only for a download of the expected size.
                            tmpfile = new File(request.filePath + ".tmp");
                            final File dir = tmpfile.getParentFile();
                            if (!dir.exists()) {
                                Print.d(TAG, "make directory successfully ? " +dir.mkdirs());
                            }
                            if (!tmpfile.exists()) {
                                Print.d(TAG, " create file successfully ? " +tmpfile.createNewFile());
                            }
                            // FileOutputStream truncates an existing .tmp, so a leftover from an
                            // earlier attempt is overwritten rather than appended to.
                            final FileOutputStream fos = new FileOutputStream(tmpfile);
                            final InputStream in = response.getEntity().getContent();
                            byte allData[] = new byte[1024 * 2];
                            int count = 0;
                            // read returns -1 only at end of stream. Each chunk holds at most 2048
                            // bytes and is followed by one progress event; a 5000-byte body read
                            // in full chunks reports totals 2048, 4096 and 5000 against fileLen.
                            while ((count = in.read(allData)) >= 0) {
                                total += count;

                                fos.write(allData, 0, count);
                                final Object identity = request.extraData != null ? request.extraData.get("identity") : null;
                                final FileDownloadProgress progreess = new FileDownloadProgress(request.type,request.requestId,total,fileLen);
                                NIMHttpCallbackManager.getInstance().downLoadResponses(progreess);
                                // Pauses about 1 ms per chunk; an interrupt ends the download with
                                // InterruptedException, which propagates to the caller.
                                Thread.sleep(1);
                            }
                            fos.flush();
                            closeStream(in);
                            closeStream(fos);
                        }
                        Print.i(TAG, request.requestId + "_" +  String.format("parseToFile -- total=%d, fileLen=%d", total, fileLen));
                        // A stream shorter or longer than the announced length fails the download,
                        // unless the body was inflated from gzip, whose own trailer checks the size.
                        // When no length was announced, fileLen stays 0 and nothing is written, so
                        // this check passes and only the metadata is returned.
                        if (total != fileLen && !(response.getEntity() instanceof InflatingEntity)) {
                            // For example, fileLen 4096 with total 4000 throws here with status
                            // 200 and leaves the .tmp file in place.
                            throw new ServerException("Download file failed, file size error", response.getStatusLine().getStatusCode());

                        }

                        // tmpfile is still null when no length was known, so there is nothing to
                        // rename.
                        if (tmpfile != null) {
                            Print.i(TAG, "Rename successfully? " + tmpfile.renameTo(new File(request.filePath)));
                        }
                        // "0" in oper_result marks success. extraData entries are added afterwards
                        // as strings and can replace oper_result or file_path if they share those
                        // keys, while url is written last and always holds the request URL.
                        httpValue.put("oper_result", "0");
                        httpValue.put("file_path", request.filePath);

                        if(request.extraData!=null){
                            final Set<String> keys = request.extraData.keySet();
                            for(final String key:keys){
                                httpValue.put(key,request.extraData.get(key).toString());
                            }
                        }
                        httpValue.put("url", request.url);
                    }
                }
                nimReqResponse.setHttpValue(httpValue);
            } finally {
                // Runs on every exit, including exceptions and the redirect return, so the entity
                // of this response is always released.
                if (response != null) {
                    closeHttpEntity(response.getEntity());
                }
            }
        
        return nimReqResponse;
    }

    // it will be used in all http process
    public static DefaultHttpClient getHttpClient() {
        // Every caller shares this one client and its connection pool.
        return initHttpClient.get();
    }

    /**
     * Determines if the given HTTP response response status code indicates a
     * redirect.
     *
     * @param response
     *            the HTTP response.
     *
     * @return <code>true</code> if the status code indicates a redirect,
     *         <code>false</code> otherwise.
     */
    private static boolean isRedirectRequested(
            final HttpResponse response) {
        // A null response throws IllegalArgumentException rather than counting as not a redirect.
        if (response == null) {
            throw new IllegalArgumentException("HTTP response may not be null");
        }
        final int status = response.getStatusLine().getStatusCode();
        // 302, 301 and 307 fall through to 303 and return true; other 3xx codes such as 300 or 304
        // return false and end in a ServerException.
        switch (status) {
        case HttpStatus.SC_MOVED_TEMPORARILY:
            
        case HttpStatus.SC_MOVED_PERMANENTLY:

        case HttpStatus.SC_TEMPORARY_REDIRECT:
            
        case HttpStatus.SC_SEE_OTHER:
            return true;
        default:
            return false;
        } // end of switch
    }

    /* http header 301,302,303,307 will be here */
    /* the request will be retry in this location */
    private static String getLocationURI(
            final HttpResponse response) throws ProtocolException {
        if (response == null) {
            throw new IllegalArgumentException("HTTP response may not be null");
        }
        // get the location header to find out where to redirect to
        final Header locationHeader = response.getFirstHeader("location");
        if (locationHeader == null) {
            // got a redirect response, but no location header
            throw new ProtocolException("Received redirect response " + response.getStatusLine()
                    + " but no location header");
        }
        final String location = locationHeader.getValue();
        Print.d(TAG, "Redirect requested to location '" + location + "'");

        // rfc2616 demands the location value be a complete URI
        // Location = "Location" ":" absoluteURI
        URI uri;
        try {
            // Parsing only checks the syntax, and a bad value becomes a ProtocolException; the raw
            // header string is what gets returned.
            uri = new URI(location);
        } catch (final URISyntaxException ex) {
            throw new ProtocolException("Invalid redirect URI: " + location, ex);
        }
        return location;
    }


    /**
     * Returns null when the key is missing or its value cannot be read as a string; a null json
     * raises a NullPointerException, which the generic catch prints before null is returned.
     */
    public static String getString(JSONObject json, String field) {
        String result = null;
        try {
            result = json.getString(field);
        } catch (JSONException e) {
            Print.w(TAG,"getString not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 when the key is missing or not numeric, so a stored -1 cannot be told apart from
     * a missing key. org.json coerces values, so "42" gives 42 and 3.9 gives 3.
     */
    public static int getInt(JSONObject json, String field) {
        int result = -1;
        try {
            result = json.getInt(field);
        } catch (JSONException e) {
        	
            Print.w(TAG,"getInt not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same rules as getInt, with -1 as the long fallback.
     */
    public static long getLong(JSONObject json, String field) {
        long result = -1;
        try {
            result = json.getLong(field);
        } catch (JSONException e) {
            Print.w(TAG,"getLong not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Missing or unreadable keys give false; org.json also accepts the strings "true" and "false"
     * in any case.
     */
    public static boolean getBoolean(JSONObject json, String field) {
        boolean result = false;
        try {
            result = json.getBoolean(field);
        } catch (JSONException e) {
            Print.w(TAG,"getBoolean not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static JSONObject getJsonObject(JSONObject json, String field) {
        JSONObject result = null;
        try {
            result = json.getJSONObject(field);
        } catch (JSONException e) {
            Print.w(TAG,"getJsonObject not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static JSONObject getJsonObject(JSONArray json, int index) {
	JSONObject result = null;
	try {
	    // An index out of range raises JSONException and returns null after a warning; an element
	    // that is not an object fails the cast, is printed by the generic catch, and also returns
	    // null.
	    result = (JSONObject) json.get(index);
	} catch (JSONException e) {
            Print.w(TAG,"getJsonObject not find key =16843240");
        } catch (Exception e) {
            e.printStackTrace();
        }
	return result;
    }


    /**
     * Returns null when the key is missing or its value is not an array.
     */
    public static JSONArray getJsonArray(JSONObject json, String field) {
        JSONArray result = null;
        try {
            result = json.getJSONArray(field);
        } catch (JSONException e) {
            Print.w(TAG,"getJsonArray not find key =" + field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    

    /**
     * Uses Freepp.context, so it works only once that context is set; the result is a boxed
     * Boolean.
     */
    public static Boolean isInternetAvailable() {
        final ConnectivityManager conMgr = (ConnectivityManager) Freepp.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which gives false.
        return info != null && info.isConnected();
    }

    /**
     * Only TYPE_WIFI counts, so mobile or ethernet networks return false, as does having no active
     * network.
     */
    public static boolean isWifi(final Context context) {

        final ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value is stored in Freepp's config under key.http.host; WEBSOCKET_URL reads it once at
     * class load, so later changes do not reach that default.
     */
    public static String getCurrentHttpHost() {
        return Freepp.getConfig().getString("key.http.host", HttpUtil.SERVER_URL);
    }

    public static void setCurrentHttpHost(String host) {
        Freepp.getConfig().put("key.http.host", host);
    }
    
    public static void setJSCHttpHost(String host) {
        Freepp.getConfig().put("key.jsc.http.host", host);
    }

    public static String getJSCHttpHost() {
        return Freepp.getConfig().getString("key.jsc.http.host", HttpUtil.JSC_HOST_URL);
    }
    
    /**
     * Read from key.jsc.http.port with 443 as the default, separate from the main host's port
     * keys.
     */
    public static int getJSCCurrentPort() {
        return Freepp.getConfig().getInt("key.jsc.http.port", HttpUtil.JSC_SERVER_PORT);
    }
    
    public static void setJSCCurrentPort(int port)
    {
        Freepp.getConfig().put("key.jsc.http.port",port);
    }
    
    
    /**
     * Falls back to WEBSOCKET_URL, which was fixed at class load, when no websocket host has been
     * stored.
     */
    public static String getCurrentWebSocketHost() {
        return Freepp.getConfig().getString("key.web.socket.host", HttpUtil.WEBSOCKET_URL);
    }
    public static void setCurrentWebSocketHost(String host) {
        Freepp.getConfig().put("key.web.socket.host", host);
    }
    
    /**
     * With SSL off this returns 80 whatever key.http.port holds; with SSL on it returns the stored
     * port or 443. The client's https scheme uses key.https.port instead, so changing this value
     * does not move that scheme.
     */
    public static int getCurrentPort() {
        if (Freepp.isUseSSL()) {
            return Freepp.getConfig().getInt("key.http.port", HttpUtil.SERVER_PORT);
        }
        return 80;
    }
    
    /**
     * Returns the stored port whatever the SSL flag is, so a settings screen can show it even
     * while getCurrentPort returns 80.
     */
    public static int getCurrentPortSetting() {
        return Freepp.getConfig().getInt("key.http.port", HttpUtil.SERVER_PORT);
    }

    public static void setCurrentPort(int port) {
        Freepp.getConfig().put("key.http.port", port);
    }
    

    
    /**
     * A null result shows "[trace]Parsing Error"; otherwise the result's type follows the
     * bracketed trace, for example "[login]" plus that type.
     */
    public static void showError(NIMReqResponse.Result result,  String trace){

        if(result == null){
            Print.toastForDebug("[" + trace + "]" + "Parsing Error");
        } else{
            Print.toastForDebug("[" + trace + "]" + result.getType());
        }

    }
    
}
