package com.elvefen.faces.android.http;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * Mutable description of one HTTP call; all fields are public and filled in by the caller after
 * construction.
 */
public class Request {
	public enum Method {
		POST, GET
	}

	/**
	 * Constants are identified by name and ordinal, so inserting or reordering entries changes
	 * ordinal values wherever they are relied on.
	 */
	public enum Type {
		RETRIEVE_CS_ADDR,
		RETRIEVE_PUB_NOTICE,
		NO_VALIDATION_REG,
		UPLOAD_DEBUG,
		REGISTER,
		SMS_VALIDATION_REG,
		VOICE_VALIDATION_REG,
		VOLIDATE,
		LOGIN,
		LOGIN2,
		CHECK_PROFILE,
		SYNC_ALL_CONTACT,
		SYNC_CONTACT,
		FIND_CALLEE,
		DIAL,
		PREPARE_CALL,
		QUERY_CALLEE_RING,
		CHECK_UPGRADE,
		REPORT,
		SEND_MMS,
		CREATE_CONV,
		INVITE_CONV,
		LEAVE_CONV,
		RETRIEVE_CONV_INFO,
		RETRIEVE_SERVICE_INFO,
		RETRIEVE_STKPKG_INFO,
		DOWNLOAD_STKPKG_FILE,
		DOWNLOAD_STICKER,
		RETRIEVE_MESSAGE,
		SEND_MESSAGE,
		ACK_MESSAGE,
		REPLY_MESSAGE,
		DOWNLOAD_APK,
		DOWNLOAD_THUMBNAIL,
		DOWNLOAD_ATTACHMENT,
		DOWNLOAD_STKPKG_SNAPSHOT,
		DOWNLOAD_STKPKG_ICON,
		DOWNLOAD_SERVICE_ICON,
		SYNC_PART_CONTACT,
		LOAD_VCARD,
		UPLOAD_FILE,
		UPLOAD_VCARD_NICK_NAME,
		UPLOAD_VCARD_PHOTO,
		LOAD_VACARD_PHOTO,
		CHECK_MY_VCARD,

		CHECK_ACCOUNT,
		REGISTER_ACCOUNT,
		LOGIN_ACCOUNT,
		UPDATE_EMAIL,
		APPLY_PINCODE,
		FORGET_PASSWORD,
		VALIDATE_PINCODE,
		APPLY_EMAIL,
		VALIDATE_EMAIL,
		CHANGE_PASSWORD,
		RESET_PASSWORD,
		UPLOAD_CALL_LOG,
		SEND_DCN
	}

	/** Request host */
	public HttpHost host;
	/** Request path (doesn't include host name) */
	public String url;
	/** Request parameters */
	public Map<String, String> params;
	/** Request files */
	public Map<String, File> files;
	/** Request type */
	public Type type;
	/** Request method */
	public Method method = Method.POST;
	/** UI callback message */
	public int uiMessage;
	/** ID of the requester */
	public String requesterId;
	/** Optional argument */
	public int arg0;
	/** Optional extra data 1 */
	public Object extra1;
	/**Optional extra data 2*/
	public Object extra2;
	//下载文件路径
	public String filePath;
	//本次请求需要下载文件大小
	public int fileSize;
	
	
	
	/**
	 * Create a new Request instance without a UI callback
	 * 
	 * @param type
	 *            Request type
	 * @param host
	 *            Host
	 * @param url
	 *            Path
	 */
	public Request(Type type, HttpHost host, String url) {
		// Without a UI callback uiMessage stays 0, params and files stay null, and method stays
		// POST.
		this.type = type;
		this.host = host;
		this.url = url;
	}

	/**
	 * Create a new Request instance with a UI callback
	 * 
	 * @param type
	 *            Request type
	 * @param host
	 *            Host
	 * @param url
	 *            Path
	 * @param uiMessage
	 *            UI message ID
	 */
	public Request(Type type, HttpHost host, String url, int uiMessage) {
		// Same as the three-argument form, plus the message ID delivered to the UI when the call
		// completes.
		this.type = type;
		this.host = host;
		this.url = url;
		this.uiMessage = uiMessage;
	}
}
