/*
 * Builds audio message objects for a conversation: outgoing ones from a local recording, or
 * incoming ones from values supplied by the caller. Each static builder checks its inputs. On any
 * failed check it logs a warning and returns null; otherwise it fills the inherited fields of a
 * new instance. The outgoing builders also read the file size from disk and take the sender id and
 * number from the current AccountManager account, so a signed-in account with both values must
 * exist before they are called. The numeric direction, status and type codes set here are what
 * separate outgoing audio from incoming audio.
 */
package com.elvefen.faces.android.entity;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * The class model is responsible for audio message.
 *
 */
public class MsgOfAudio extends BaseMsg {
	
	private static final String TAG = MsgOfAudio.class.getSimpleName();

	/**
	 * Builds an outgoing audio message from a file on disk, with no forwarding data. duration is a
	 * whole number of seconds compared against 0.5, so 0 and any negative value are rejected and 1
	 * is the smallest accepted value. Returns null when the context, conversation id or path is
	 * empty, when the file has no size, or when no usable account is signed in.
	 */
	public static MsgOfAudio buildSendAudioMsgOne(Context context, String convid, String audioPath, long duration) {
		MsgOfAudio msg = null;
		if (context == null || TextUtils.isEmpty(convid)
				|| TextUtils.isEmpty(audioPath) || duration <= 0.5f) {
			Print.w(TAG, String.format(
					"buildSendAudioMsg: Some parameters are empty. " +
							"convid=%s, audioPath=%s, duration=%d",
					convid, audioPath, duration));
			return msg;
		}

		// A size of zero or less from ConvMMSUtil is treated as a missing or empty file, and the
		// build stops.
		long fileSize = ConvMMSUtil.getFileSize(audioPath);
		if (fileSize <= 0) {
			Print.w(TAG, "buildSendAudioMsg: Audio's size is zero.");
			return msg;
		}

		Account regInfo = AccountManager.getInstance().getCurrentAccount();
		if (regInfo == null || TextUtils.isEmpty(regInfo.freeppId) || TextUtils.isEmpty(regInfo.number)) {
			Print.w(TAG, "buildSendAudioMsg: Current account is null, or freeppid or number is empty. ");
			return msg;
		}
		String freeppid = regInfo.freeppId;
		String number = regInfo.number;

		msg = new MsgOfAudio();
		msg.convId = convid;
		// The serial number is generated from the sender's freeppid, so it depends on the account
		// lookup just above.
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		msg.mime = ConvMMSUtil.getFileMime(audioPath, 2);
		msg.fileSize = fileSize;
		msg.fileName = ConvMMSUtil.getFileName(audioPath);
		msg.filePath = audioPath;
		// duration is capped at 60 seconds
		msg.duration = 1000L * duration >= 60000L ? 60L : duration;
		// With duration 75 the cap gives 60, because 75000 >= 60000; 42 is kept as is. direction
		// 1, status 1 and type 2 are this file's codes for outgoing audio, while received audio
		// gets 2, 8 and 7.
		msg.direction = 1;
		msg.status = 1;
		msg.type = 2;
		// msgCreateTime keeps milliseconds and msgTime holds whole seconds; for example, a clock
		// of 1234567 ms gives msgTime 1234.
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = msg.msgCreateTime / 1000;

		return msg;
	}
	
	/**
	 * Forward-aware variant. When isForward is true, an empty audioPath is allowed and
	 * originFileSize is used as the size instead of reading a file. A non-empty path is still
	 * measured on disk and must have a positive size, even when forwarding. The same duration rule
	 * and cap apply as in buildSendAudioMsgOne.
	 */
	public static MsgOfAudio buildSendAudioMsg(Context context, String convid, String audioPath, long originFileSize, long duration, String forward, boolean isForward) {
		MsgOfAudio msg = null;
		long fileSize = 0;
		if (context == null || TextUtils.isEmpty(convid)
				|| (TextUtils.isEmpty(audioPath) && !isForward) || duration <= 0.5f) {
			Print.w(TAG, String.format(
					"buildSendAudioMsg: Some parameters are empty. " +
							"convid=%s, audioPath=%s, duration=%d",
					convid, audioPath, duration));
			return msg;
		}else{
			// Only the case of forwarding with no path skips the disk read; originFileSize is then
			// stored as given.
			if(TextUtils.isEmpty(audioPath) && isForward){
				fileSize=originFileSize;
			}else{
				fileSize = ConvMMSUtil.getFileSize(audioPath);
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

		msg = new MsgOfAudio();
		msg.convId = convid;
		msg.msgSerialNum = ConvMMSUtil.createMsgSerialNum(freeppid);
		msg.senderNumber = number;
		msg.senderFreePPID = freeppid;
		// In the forwarded case audioPath may be empty here, and it is still passed to the mime
		// and file-name helpers and stored as filePath.
		msg.mime = ConvMMSUtil.getFileMime(audioPath, 2);
		msg.fileSize = fileSize;
		msg.fileName = ConvMMSUtil.getFileName(audioPath);
		msg.filePath = audioPath;
		// duration is capped at 60 seconds
		msg.duration = 1000L * duration >= 60000L ? 60L : duration;
		msg.direction = 1;
		msg.status = 1;
		msg.type = 2;
		msg.msgCreateTime = System.currentTimeMillis();
		msg.msgTime = msg.msgCreateTime / 1000;
		// forward and isForwardMsg are the only fields this builder adds beyond
		// buildSendAudioMsgOne.
		msg.forward=forward;
		msg.isForwardMsg=isForward;
		return msg;
	}

	/**
	 * Builds an incoming audio message purely from arguments, with no file system or account
	 * access, so senderFreePPID and filePath stay unset. Every text argument except server and
	 * forward must be non-empty, fileSize must be positive, and duration must be at least 1.
	 */
	public static MsgOfAudio buildReceiveAudioMsg(String convid, String msgSerialNum,
			String senderNumber, String mime, String fileName, long fileSize, long duration,
			long msgTime, String server, String forward) {
		MsgOfAudio msg = null;
		
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(msgSerialNum)
				|| TextUtils.isEmpty(senderNumber) || TextUtils.isEmpty(mime)
				|| TextUtils.isEmpty(fileName) || fileSize <= 0  || duration <= 0.5f) {
			Print
					.w(
							TAG,
							String
									.format(
									"buildReceiveAudioMsg: Some parameters are empty. " +
											"convid=%s, msgid=%s, senderNumber=%s, " +
											"mime=%s, fileName=%s, fileSize=%d, duration=%d, " +
											"msgTime=%d, server=%s",
											convid, msgSerialNum, senderNumber, mime, fileName,
											fileSize, duration, msgTime, server));
			return msg;
		}
		
		msg = new MsgOfAudio();
		msg.convId = convid;
		msg.msgSerialNum = msgSerialNum;
		msg.senderNumber = senderNumber;
		msg.mime = mime;
		// direction 2 with status 8 and type 7 marks received audio.
		msg.direction = 2;
		msg.status = 8;
		msg.fileSize = fileSize;
		msg.fileName = fileName;
		// duration is capped at 60 seconds
		msg.duration = 1000L * duration >= 60000L ? 60L : duration;
		msg.type = 7;
		msg.msgCreateTime = System.currentTimeMillis();
		// A msgTime of zero or less means none was supplied, so the local clock in seconds is
		// used; for example, msgTime 0 with a clock of 5000 ms gives 5.
		msg.msgTime = (msgTime <= 0 ? (msg.msgCreateTime / 1000) : msgTime);
		msg.server = server;
		msg.forward= forward;
		// A non-empty forward string is what marks a received audio message as forwarded.
		msg.isForwardMsg= !TextUtils.isEmpty(forward)?true:false;
		return msg;
	}
}
