/*
 * Sends JSON to HTTP endpoints through Apache HttpClient and wraps the reply. Every method shares
 * one lazily built static client and writes 10-second connect and read timeouts into its
 * parameters. Each method then sends a UTF-8 JSON body with POST, PUT, DELETE or GET and returns a
 * ServerResponse holding the status code and the parsed body. A null uri, or a null JSONObject
 * where one is required, returns null without sending anything. Network and parse exceptions pass
 * straight to the caller. The POST and PUT methods are instance methods, while DELETE and GET are
 * static.
 */
package com.elvefen.faces.android.utility;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkManager {

	private static HttpClient httpclient;
	
	private static final int CONNECTION_TIMEOUT = 10000;
	
	private static final int SOCKET_TIMEOUT = 10000;
	
	private static final String TAG = "NetworkManager";
	
	/**
	 * Not synchronized, so two threads making their first request at the same moment can each
	 * build a client, and the last one assigned wins.
	 */
	private static HttpClient getHttpClient( boolean usingSSL ) {
		
		if( null == httpclient ) {
			if( usingSSL ) {
				Log.d( TAG, "usingSSL" );
				httpclient = CustomSSLSocketFactory.createSSLHttpClient();
			}
			else {
				Log.d( TAG, "not usingSSL" );
				httpclient = new DefaultHttpClient();
			}		
		}
		
		return httpclient;
	}
	
	public ServerResponse postJsonData( String uri, JSONObject jsonObj ) throws Exception {
		
		ServerResponse mServerResponse = null;
		if( null != uri && null != jsonObj ) {
			
			HttpClient httpClient = getHttpClient( 0 == uri.indexOf( "https://" ) );

			Log.d( TAG, "postJsonData() uri=" + uri + ", jsonObj=" + jsonObj.toString() );

			// The timeouts are written into the shared client's parameters on every call, so they
			// also apply to later requests from any method.
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT ); // 連線逾時 毫秒 
			HttpConnectionParams.setSoTimeout( httpParameters, SOCKET_TIMEOUT ); // 讀資料逾時 毫秒

			HttpPost httpRequest = null;
			HttpResponse httpResponse = null;
			int status_code = 0;
			String result = null;
			Object json_obj = null;

			httpRequest = new HttpPost(uri);
			httpRequest.setHeader("Content-Type", "application/json");
			// The body is encoded as UTF-8, and the content type is set on both the request header
			// and the entity.
			StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			se.setContentType("application/json");
			httpRequest.setEntity(se);

			httpResponse = httpClient.execute(httpRequest);

			status_code = httpResponse.getStatusLine().getStatusCode();

			if( null == httpResponse.getEntity() ) {
				Log.d( TAG, "Entity = null" );
				result = null;
			}
			else {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}

			Log.d( TAG, "statusCode=" + status_code + ", result=" + result );

			if( null != result ) {
				if( result.length() > 0 ) {
					// nextValue parses the first JSON value in the body. Malformed text throws
					// JSONException to the caller, and a value that is neither an object nor an
					// array is stored as returned.
					json_obj = new JSONTokener(result).nextValue();
					if( json_obj instanceof JSONObject ) {
						// The casts leave json_obj unchanged, so callers must check its runtime
						// type themselves.
						json_obj = (JSONObject) json_obj;
					}
					else if( json_obj instanceof JSONArray ) {
						json_obj = (JSONArray) json_obj;
					}
					
				}				  
			}

			// A response object is built for every status code, including errors, so callers must
			// check the status code before using the body.
			mServerResponse = new ServerResponse();
			mServerResponse.setStatusCode( status_code );
			mServerResponse.setJsonObj( json_obj );
		}

		return mServerResponse;
	}
	
	/**
	 * The string argument is logged nowhere; when it is null this sends a POST with no body.
	 */
	public ServerResponse postJsonData( String uri, String jsonObj ) throws Exception {
		
		ServerResponse mServerResponse = null;
		if( null != uri ) {
			
			HttpClient httpClient = getHttpClient( 0 == uri.indexOf( "https://" ) );

			Log.d( TAG, "postJsonData() uri=" + uri );

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT ); // 連線逾時 毫秒 
			HttpConnectionParams.setSoTimeout( httpParameters, SOCKET_TIMEOUT ); // 讀資料逾時 毫秒

			HttpPost httpRequest = null;
			HttpResponse httpResponse = null;
			int status_code = 0;
			String result = null;
			Object json_obj = null;

			httpRequest = new HttpPost(uri);
			// With a null string, neither a body nor a Content-Type header is set.
			if( null != jsonObj ) {
				httpRequest.setHeader("Content-Type", "application/json");
				StringEntity se = new StringEntity(jsonObj, HTTP.UTF_8);
				se.setContentType("application/json");
				httpRequest.setEntity(se);
			}

			httpResponse = httpClient.execute(httpRequest);

			status_code = httpResponse.getStatusLine().getStatusCode();

			if( null == httpResponse.getEntity() ) {
				Log.d( TAG, "Entity = null" );
				result = null;
			}
			else {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}

			Log.d( TAG, "statusCode=" + status_code + ", result=" + result );

			if( null != result ) {
				if( result.length() > 0 ) {
					json_obj = new JSONTokener(result).nextValue();
					if( json_obj instanceof JSONObject ) {
						json_obj = (JSONObject) json_obj;
					}
					else if( json_obj instanceof JSONArray ) {
						json_obj = (JSONArray) json_obj;
					}
					
				}				  
			}

			mServerResponse = new ServerResponse();
			mServerResponse.setStatusCode( status_code );
			mServerResponse.setJsonObj( json_obj );
		}

		return mServerResponse;
	}
	
	public ServerResponse putJsonData( String uri, JSONObject jsonObj ) throws Exception {
		ServerResponse mServerResponse = null;
		
		if( null != uri && null != jsonObj ) {

			HttpClient httpClient = getHttpClient( 0 == uri.indexOf( "https://" ) );
			
			Log.d( TAG, "putJsonData() uri=" + uri + ", jsonObj=" + jsonObj.toString() );
			        
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT ); // 連線逾時 毫秒 
			HttpConnectionParams.setSoTimeout( httpParameters, SOCKET_TIMEOUT ); // 讀資料逾時 毫秒
			
			HttpPutWithBody httpRequest = null;
			HttpResponse httpResponse = null;
			int status_code = 0;
			String result = null;
			Object json_obj = null;
			
			// Follows the same request and parse steps as postJsonData, but sends the JSON with
			// PUT.
			httpRequest = new HttpPutWithBody(uri);
			httpRequest.setHeader("Content-Type", "application/json");
			StringEntity  se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			se.setContentType("application/json");
			httpRequest.setEntity(se);
			
			httpResponse = httpClient.execute(httpRequest);
			
			status_code = httpResponse.getStatusLine().getStatusCode();
			
			if( null == httpResponse.getEntity() ) {
				Log.d( TAG, "Entity = null" );
				result = null;
			}
			else {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
	        
			Log.d( TAG, "statusCode=" + status_code + ", result=" + result );
	        
			if( null != result ) {
				if( result.length() > 0 ) {
					json_obj = new JSONTokener(result).nextValue();
					if( json_obj instanceof JSONObject ) {
						json_obj = (JSONObject) json_obj;
					}
					else if( json_obj instanceof JSONArray ) {
						json_obj = (JSONArray) json_obj;
					}					
				}	
				
			}
			
			mServerResponse = new ServerResponse();
			mServerResponse.setStatusCode( status_code );
			mServerResponse.setJsonObj(json_obj);		
		}
		
		return mServerResponse;
	}
	
	/**
	 * Sends the JSON as the body of a DELETE request and returns the same kind of ServerResponse
	 * as the POST methods.
	 */
	public static ServerResponse delJsonData( String uri, JSONObject jsonObj ) throws Exception {
		ServerResponse mServerResponse = null;
		if( null != uri && null != jsonObj ) {

			HttpClient httpClient = getHttpClient( 0 == uri.indexOf( "https://" ) );
			
			Log.d( TAG, "delJsonData() uri=" + uri + ", jsonObj=" + jsonObj.toString() );
			
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT ); // 連線逾時 毫秒 
			HttpConnectionParams.setSoTimeout( httpParameters, SOCKET_TIMEOUT ); // 讀資料逾時 毫秒
			
			HttpDeleteWithBody httpRequest = null;
			HttpResponse httpResponse = null;
			int status_code = 0;
			String result = null;
			Object json_obj = null;
			
			httpRequest = new HttpDeleteWithBody(uri);
			httpRequest.setHeader("Content-Type", "application/json");
			StringEntity  se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			se.setContentType("application/json");
			httpRequest.setEntity(se);
			
			httpResponse = httpClient.execute(httpRequest);
			
			status_code = httpResponse.getStatusLine().getStatusCode();
			
			if( null == httpResponse.getEntity() ) {
				Log.d( TAG, "Entity = null" );
				result = null;
			}
			else {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}

			Log.d( TAG, "statusCode=" + status_code + ", result=" + result );
	      
			if( null != result ) {
				if( result.length() > 0 ) {
					json_obj = new JSONTokener(result).nextValue();
					if( json_obj instanceof JSONObject ) {
						json_obj = (JSONObject) json_obj;
					}
					else if( json_obj instanceof JSONArray ) {
						json_obj = (JSONArray) json_obj;
					}					
				}

			}
	      
			mServerResponse = new ServerResponse();
			mServerResponse.setStatusCode( status_code );
			mServerResponse.setJsonObj(json_obj);
		}

		return mServerResponse;
	}
	
	/**
	 * Sends the JSON as the body of a GET request. Nothing is added to the uri's query string.
	 */
	public static ServerResponse getJsonData( String uri, JSONObject jsonObj ) throws Exception {
		ServerResponse mServerResponse = null;
		if( null != uri && null != jsonObj ) {
			
			HttpClient httpClient = getHttpClient( 0 == uri.indexOf( "https://" ) );
			
			Log.d( TAG, "getJsonData() uri=" + uri + ", jsonObj=" + jsonObj.toString() );

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT ); // 連線逾時 毫秒 
			HttpConnectionParams.setSoTimeout( httpParameters, SOCKET_TIMEOUT ); // 讀資料逾時 毫秒

			HttpGetWithBody httpRequest = null;
			HttpResponse httpResponse = null;
			int status_code = 0;
			String result = null;
			Object json_obj = null;

			httpRequest = new HttpGetWithBody(uri);
			httpRequest.setHeader("Content-Type", "application/json");
			StringEntity  se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			se.setContentType("application/json");
			httpRequest.setEntity(se);

			httpResponse = httpClient.execute(httpRequest);

			status_code = httpResponse.getStatusLine().getStatusCode();

			if( null == httpResponse.getEntity() ) {
				Log.d( TAG, "Entity = null" );
				result = null;
			}
			else {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}

			Log.d( TAG, "statusCode=" + status_code + ", result=" + result );

			if( null != result ) {
				if( result.length() > 0 ) {
					json_obj = new JSONTokener(result).nextValue();
					if( json_obj instanceof JSONObject ) {
						json_obj = (JSONObject) json_obj;
					}
					else if( json_obj instanceof JSONArray ) {
						json_obj = (JSONArray) json_obj;
					}
				}		  
			}

			mServerResponse = new ServerResponse();
			mServerResponse.setStatusCode( status_code );
			mServerResponse.setJsonObj(json_obj);
		}

		return mServerResponse;
	}
}
