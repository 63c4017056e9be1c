/*
 * Builds image messages, doodles included, for a conversation. Two short overloads fill idDoodle
 * with 0 and pass everything else to the full builders. The full builders check inputs, read the
 * file size and take the sender from the current AccountManager account, returning null with a
 * warning on any failure. The mime comes from ConvMMSUtil.getFileMime with selector 1, where the
 * audio builders pass 2. Incoming images are built only from caller values and keep the given mime
 * and doodle flag.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * The class model is responsible for image message.
 *
 */
public class MsgOfImage extends BaseMsg{
	
	private static final String TAG = MsgOfImage.class.getSimpleName();

	/**
	 * Forward-aware send with idDoodle 0, delegated to the seven-argument overload.
	 */
	public static MsgOfImage buildSendImageMsg(Context context, String convid, String imagePath, long originFileSize, String forward, boolean isForward) {
		return buildSendImageMsg(context, convid, imagePath, originFileSize, 0, forward, isForward);
	}
	
	/**
	 * Plain send with idDoodle 0, delegated to the four-argument overload.
	 */
	public static MsgOfImage buildSendImageMsgOne(Context context, String convid, String imagePath) {
		return buildSendImageMsgOne(context, convid, imagePath, 0);
	}
	
	/**
	 * Builds an outgoing image from a file that must exist and have a positive size. idDoodle is
	 * stored unchanged in isDoodle and is not range-checked.
	 */
	public static MsgOfImage buildSendImageMsgOne(Context context, String convid, String imagePath, int idDoodle) {
		MsgOfImage msg = null;
		if (context == null || TextUtils.isEmpty(convid)
				|| TextUtils.isEmpty(imagePath)) {
			Print.w(TAG, String.format(
					"buildSendImageMsg: Some parameters are empty. " +
							"convid=%s, imagePath=%s, idDoodle=%d",
							convid, imagePath, idDoodle));
			return msg;
		}

		long fileSize = ConvMMSUtil.getFileSize(imagePath);
		if (fileSize <= 0) {
			Print.w(TAG, "buildSendImageMsg: Image's size is zero.");
			return msg;
		}

		Account regInfo = AccountManager.getInstance().getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId) || TextUtils.isEmpty(regInfo.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;

		msg = new MsgOfImage();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		msg.mime = ConvMMSUtil.getFileMime(imagePath, 1);
		// direction 1 and status 1 with type 1 mark an outgoing image; received images use 2, 8
		// and 6.
		msg.direction = 1;
		msg.status = 1;
		msg.fileSize = fileSize;
		msg.fileName = ConvMMSUtil.getFileName(imagePath);
		msg.filePath = imagePath;
		msg.msgCreateTime = System.currentTimeMillis();
		// msgTime is the creation time in whole seconds; for example, 7999 ms gives 7.
		msg.msgTime = msg.msgCreateTime / 1000;
		msg.type = 1;
		msg.isDoodle = idDoodle;

		return msg;
	}

	/**
	 * Full forward-aware sender. With isForward true an empty imagePath is accepted and
	 * originFileSize becomes the size. A non-empty path is always measured and must be positive,
	 * even when isForward is true.
	 */
	public static MsgOfImage buildSendImageMsg(Context context, String convid, String imagePath, long originFileSize, int idDoodle, String forward, boolean isForward) {
		MsgOfImage msg = null;
		long fileSize = 0;
		if (context == null || TextUtils.isEmpty(convid)
				|| (TextUtils.isEmpty(imagePath) && !isForward)) {
			Print.w(TAG, String.format(
					"buildSendImageMsg: Some parameters are empty. " +
							"convid=%s, imagePath=%s, idDoodle=%d",
							convid, imagePath, idDoodle));
			return msg;
		}else{
			// Example: imagePath empty, isForward true and originFileSize 2048 give fileSize 2048
			// with no disk access. With imagePath set, the file is read even when forwarding.
			if(TextUtils.isEmpty(imagePath) && isForward){
				fileSize=originFileSize;
			}else{
				fileSize = ConvMMSUtil.getFileSize(imagePath);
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

		msg = new MsgOfImage();
		msg.convId = convid;
		msg.msgSerialNum =ConvMMSUtil.createMsgSerialNum(freeppid);;
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		// In the forwarded case imagePath may be empty when it is passed to the mime and name
		// helpers.
		msg.mime = ConvMMSUtil.getFileMime(imagePath, 1);
		msg.direction = 1;
		msg.status = 1;
		msg.fileSize = fileSize;
		msg.fileName = ConvMMSUtil.getFileName(imagePath);
		msg.filePath = imagePath;
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = msg.msgCreateTime / 1000;
		msg.type = 1;
		msg.isDoodle = idDoodle;
		msg.forward=forward;
		msg.isForwardMsg=isForward;

		return msg;
	}
	
	/**
	 * Builds an incoming image. The required fields match the file receiver, and idDoodle, server
	 * and forward are copied as given with no account lookup.
	 */
	public static MsgOfImage buildReceiveImageMsg(String convid, String msgSerialNum,
			String senderNumber, String mime, String fileName, long fileSize,
			long msgTime, String server, int idDoodle, String forward) {
		MsgOfImage msg = null;
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgSerialNum)
				|| TextUtils.isEmpty(senderNumber) || TextUtils.isEmpty(mime)
				|| TextUtils.isEmpty(fileName) || fileSize <= 0) {
			Print
					.w(
							TAG,
							String
									.format(
									"buildReceiveImageMsg: Some parameters are empty. " +
											"convid=%s, msgid=%s, senderNumber=%s, " +
											"mime=%s, fileName=%s, fileSize=%d, " +
											"msgTime=%d, server=%s, idDoodle=%d",
											convid, msgSerialNum, senderNumber, mime, fileName,
											fileSize,  msgTime, server, idDoodle));
			return msg;
		}
		
		msg = new MsgOfImage();
		msg.convId = convid;
		msg.msgSerialNum = msgSerialNum;
		msg.senderNumber = senderNumber;
		msg.mime = mime;
		msg.direction = 2;
		msg.status = 8;
		msg.fileName = fileName;
		msg.fileSize = fileSize;
		msg.msgCreateTime = System.currentTimeMillis();
		// A msgTime of zero or less is replaced by the local clock in seconds.
		msg.msgTime = (msgTime <= 0 ? (msg.msgCreateTime / 1000) : msgTime);
		msg.server = server;
		msg.type = 6;
		msg.isDoodle = idDoodle;
		msg.forward=forward;
		// isForwardMsg follows from whether forward is non-empty.
		msg.isForwardMsg= !TextUtils.isEmpty(forward);
		return msg;
	}
	
	
}
