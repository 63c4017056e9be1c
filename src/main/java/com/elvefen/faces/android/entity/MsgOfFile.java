/*
 * Builds file-transfer messages for a conversation: outgoing ones from a local path, or incoming
 * ones from values supplied by the caller. The outgoing builders measure the file, take the sender
 * from the current AccountManager account and label every file application/octet-stream. Incoming
 * messages keep the mime they are given. Any failed check is logged and returns null instead of a
 * message. The forward-aware builder lets a forwarded file be sent with no local path by taking
 * its size from the caller.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * The class model is responsible for file message.
 *
 */
public class MsgOfFile extends BaseMsg {
	
	private static final String TAG = MsgOfFile.class.getSimpleName();

	/**
	 * Builds an outgoing file message from a path that must exist and have a positive size. There
	 * is no forwarding data, and unlike audio there is no duration check.
	 */
	public static MsgOfFile buildSendFileMsgOne(Context context, String convid, String filePath) {
		MsgOfFile msg = null;
		if (context == null || TextUtils.isEmpty(convid)
				|| TextUtils.isEmpty(filePath)) {
			Print.w(TAG, String.format(
					"buildSendFileMsg: Some parameters are empty. " +
					"convid=%s, filePath=%s",
					convid, filePath));
			return msg;
		}

		long fileSize = ConvMMSUtil.getFileSize(filePath);
		if (fileSize <= 0) {
			Print.w(TAG, "buildSendFileMsg: File's size is zero.");
			return msg;
		}

		Account regInfo = AccountManager.getInstance().getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId) || TextUtils.isEmpty(regInfo.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;

		msg = new MsgOfFile();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		// Outgoing files use this generic binary mime whatever the file is, whereas the audio and
		// image builders derive the mime from the path.
		msg.mime = "application/octet-stream";
		msg.fileSize = fileSize;
		msg.fileName = ConvMMSUtil.getFileName(filePath);
		msg.filePath = filePath;
		// status 1, direction 1 and type 3 mark an outgoing file; received files get 8, 2 and 8.
		msg.status = 1;
		msg.direction = 1;
		msg.type = 3;
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = msg.msgCreateTime / 1000;

		return msg;
	}
	
	/**
	 * When isForward is true and filePath is empty, originFileSize becomes the size and no file is
	 * read. Any non-empty path is measured and must be positive. forward and isForwardMsg are
	 * copied onto the result.
	 */
	public static MsgOfFile buildSendFileMsg(Context context, String convid, String filePath, long originFileSize, String forward, boolean isForward) {
		MsgOfFile msg = null;
		long fileSize = 0;
		if (context == null || TextUtils.isEmpty(convid)
				|| (TextUtils.isEmpty(filePath) && !isForward)) {
			Print.w(TAG, String.format(
					"buildSendFileMsg: Some parameters are empty. " +
					"convid=%s, filePath=%s",
					convid, filePath));
			return msg;
		}else{
			if(TextUtils.isEmpty(filePath) && isForward){
				fileSize=originFileSize;
			}else{
				fileSize = ConvMMSUtil.getFileSize(filePath);
				if (fileSize <= 0) {
					Print.w(TAG, "buildSendImageMsg: Image's size is zero.");
					return null;
				}
			}
		}

		Account regInfo = AccountManager.getInstance().getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId) || TextUtils.isEmpty(regInfo.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;

		msg = new MsgOfFile();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		msg.mime = "application/octet-stream";
		msg.fileSize = fileSize;
		// In the forwarded case filePath may be empty, and fileName and filePath are set from it
		// all the same.
		msg.fileName = ConvMMSUtil.getFileName(filePath);
		msg.filePath = filePath;
		msg.status = 1;
		msg.direction = 1;
		msg.type = 3;
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = msg.msgCreateTime / 1000;
		msg.forward=forward;
		msg.isForwardMsg=isForward;
		return msg;
	}
	
	 /**
	  * Builds an incoming file message without reading disk or account state. convid,
	  * msgSerialNum, senderNumber, mime and fileName must be non-empty and fileSize must be
	  * positive; server and forward are optional, and msgTime may be zero.
	  */
	 public static MsgOfFile buildReceiveFileMsg(String convid, String msgSerialNum,
				String senderNumber, String mime, String fileName, long fileSize,
				long msgTime, String server, String forward) {
			MsgOfFile msg = null;
			if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgSerialNum)
					|| TextUtils.isEmpty(senderNumber) || TextUtils.isEmpty(mime)
					|| TextUtils.isEmpty(fileName) || fileSize <= 0) {
				Print
						.w(
								TAG,
								String
										.format(
										"buildReceiveAudioMsg: Some parameters are empty. " +
												"convid=%s, msgid=%s, senderNumber=%s, " +
												"mime=%s, fileName=%s, fileSize=%d, " +
												"msgTime=%d, server=%s",
												convid, msgSerialNum, senderNumber, mime, fileName,
												fileSize,  msgTime, server));
				return msg;
			}
			
			msg = new MsgOfFile();
			msg.convId = convid;
			msg.msgSerialNum = msgSerialNum;
			msg.senderNumber = senderNumber;
			msg.mime = mime;
			msg.fileSize = fileSize;
			msg.fileName = fileName;
			msg.direction = 2;
			msg.status = 8;
			msg.type = 8;
			msg.msgCreateTime = System.currentTimeMillis();
			// A msgTime of zero or less falls back to the current time in seconds; a positive one
			// is kept unchanged.
			msg.msgTime = (msgTime <= 0 ? (msg.msgCreateTime / 1000) : msgTime);
			msg.server = server;
			msg.forward= forward;
			// isForwardMsg is true exactly when forward is non-empty.
			msg.isForwardMsg= !TextUtils.isEmpty(forward)?true:false;
			return msg;
		}
}
