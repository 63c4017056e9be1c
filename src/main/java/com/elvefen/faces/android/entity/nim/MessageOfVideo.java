/*
 * Models video chat messages: the Msg constructor and the builders fill BaseMessage with video
 * mime, file, thumbnail, length and duration fields. Received data packs the remote file path and
 * an optional thumbnail path into one comma-separated string. That string is split so that the
 * first part becomes filePath and the second becomes thumbPath. Outgoing builders set file
 * download status 2 and take the size either from the local file or from the caller. The list
 * preview shows a bracketed video label, prefixed with the counterpart's name in groups, and
 * reuses MessageOfText.getMsgForWithdraw for recalled messages.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.message.Msg;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class MessageOfVideo extends BaseMessage {
	private static final String TAG = MessageOfVideo.class.getSimpleName();

    /**
     * Chooses the name the same way as the text type, but the body is always the localized video
     * label in brackets, never the file name. Example: in a group, name "X" gives "X : [label]".
     */
    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage recalledMessage) {
    	String videoPrompt = "[" + context.getString(R.string.STRID_051_028) + "]";
		String str = null;
		
		if (getDirection() == 1) {
			str = Util.getNameOrAlias(getMyProfileId(), getAnotherProfileId());
		} else {
			str = Util.getNameOrAlias(getAnotherProfileId(), getMyProfileId());
		}
		
		String s = isGroup() ? (str + " : ") : "";
		videoPrompt = s + videoPrompt;
    	videoPrompt = MessageOfText.getMsgForWithdraw(context, recalledMessage, str, videoPrompt);
    	
    	return videoPrompt;
    }
	
    @Override
    public int getLastMsgIconRes() {
    	return R.drawable.message_list_ico_video;
    }
    
	public MessageOfVideo() {
	}
	
	/**
	 * Reads the file metadata from the Msg body after the base constructor has copied the common
	 * fields. Both download statuses start at 0.
	 */
	public MessageOfVideo(Msg msg) {
		super(msg);
		
		setMime("Video");
		String fileName = msg.getBody().getFileName();
		
		if (!TextUtils.isEmpty(fileName)) {
			try {
				// URL-decodes the file name as UTF-8, so "a%20b.mp4" becomes "a b.mp4". On
				// UnsupportedEncodingException the trace is printed and the encoded name is kept.
				fileName = URLDecoder.decode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		
		setLength(msg.getBody().getLength());
		setFileName(fileName);
		String duration = msg.getBody().getDuration();

		// A null or empty duration string becomes 0; any other value is converted to a long by
		// DateUtil.
		setDuration(TextUtils.isEmpty(duration) ? 0 :DateUtil.convertTimeToLongValue(duration));
		setThumbnailDownloadStatus(0);
		setFileDownloadStatus(0);
		// value holds "filePath" or "filePath,thumbPath"
		String str = msg.getBody().getValue();
		// The escaped comma splits on a literal comma. "v.mp4,t.jpg" sets filePath to "v.mp4" and
		// thumbPath to "t.jpg", while "v.mp4" sets only filePath. Any third part is ignored.
		String[] arr = str.split("\\"+",");
		if (arr.length < 2) {
			setFilePath(arr[0]);
		} else {
			setFilePath(arr[0]);
			setThumbPath(arr[1]);
		}
	}
	
	/**
	 * Used by CREATOR, which restores all state through BaseMessage.readFromParcel.
	 */
	protected MessageOfVideo(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Outgoing builder for a local file: the serial number starts as "", the path goes to
	 * fileLocal and the length is read from disk. Here msgTime is a duration in milliseconds
	 * stored in seconds, so 12500 becomes 12. The message time always comes from the creation
	 * time.
	 */
	public static MessageOfVideo buildSendVideoMsg(String convid, String filePath, String anotherProfileId, String myProfileId, long msgTime) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(filePath)) {
			Print.w(TAG, String.format("buildSendVideoMsg: Some parameters are empty. convid=%s, filePath=%s", convid, filePath));
			return null;
		}
		
		MessageOfVideo msg = new MessageOfVideo();
		msg.setConvId(convid);
		msg.setMsgSerialNum("");
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Video");
		msg.setType(6);
		msg.setDirection(1);
		msg.setSenderStatus(1);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msg.getMsgCreateTime() / 1000);
		msg.setFileLocal(filePath);
		msg.setDuration(msgTime / 1000);
		msg.setLength(FileChooser.getFileSize(filePath));
		msg.setFileDownloadStatus(2);
		// ID type 7 denotes a group conversation
		msg.setGroup(Util.getIDType(convid) == 7 ? true: false);
		
		
		return msg;
		
	}

	/**
	 * Same as the previous builder, but it also records a local thumbnail path and sets thumbnail
	 * download status 2.
	 */
	public static MessageOfVideo buildSendVideoMsg(String convid, String filePath, String thumbPath, String anotherProfileId, String myProfileId, long msgTime) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(filePath)) {
			Print.w(TAG, String.format("buildSendVideoMsg: Some parameters are empty. convid=%s, filePath=%s", convid, filePath));
			return null;
		}
		
		MessageOfVideo msg = new MessageOfVideo();
		msg.setConvId(convid);
		msg.setMsgSerialNum("");
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Video");
		msg.setType(6);
		msg.setDirection(1);
		msg.setSenderStatus(1);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msg.getMsgCreateTime() / 1000);
		msg.setFileLocal(filePath);
		msg.setThumbLocal(thumbPath);
		msg.setDuration(msgTime / 1000);
		msg.setLength(FileChooser.getFileSize(filePath));
		msg.setFileDownloadStatus(2);
		msg.setThumbnailDownloadStatus(2);
		msg.setGroup(Util.getIDType(convid) == 7 ? true: false);
		

		
		return msg;
		
	}
	/**
	 * Only convid is required. filePath goes to fileLocal and fileId goes to filePath, each only
	 * when non-empty, while size and name come from the caller. msgTime is passed to setDuration
	 * without division, and this overload does not call setGroup.
	 */
	public static MessageOfVideo buildSendVideoMsg(String convid, String filePath, String anotherProfileId, String myProfileId, long fileSize,  String fileId,String fileName,String thumbPath, long msgTime) {
		if (TextUtils.isEmpty(convid)) {
			Print.w(TAG, String.format("buildSendVideoMsg: Some parameters are empty. convid=%s, filePath=%s", convid, filePath));
			return null;
		}
		
		MessageOfVideo msg = new MessageOfVideo();
		msg.setConvId(convid);
		msg.setMsgSerialNum("");
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Video");
		msg.setType(6);
		msg.setDirection(1);
		msg.setSenderStatus(1);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msg.getMsgCreateTime() / 1000);
		
		if(!TextUtils.isEmpty(filePath)){
			msg.setFileLocal(filePath);
		}
		if(!TextUtils.isEmpty(fileId)){
			msg.setFilePath(fileId);
		}
		msg.setLength(fileSize);
		msg.setFileDownloadStatus(2);
		msg.setThumbnailDownloadStatus(2);

		msg.setThumbLocal(thumbPath);
		msg.setDuration(msgTime);

		msg.setFileName(fileName);
		
		return msg;
		
	}
	
	/**
	 * Requires convid, id, both profile ids and a non-empty mime, although the stored mime is
	 * always Video. The filePath argument is split like the Msg body value, so it must not be
	 * null.
	 */
	public static MessageOfVideo buildReceiveVideoMsg(String convid, String id, String anotherProfileId, String myProfileId, String mime, String filePath, long msgTime, int readStatus, boolean isGroup, long fileSize, String fileName, String duration) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(id) || TextUtils.isEmpty(anotherProfileId) || TextUtils.isEmpty(myProfileId) || TextUtils.isEmpty(mime)) {
			Print.w(TAG, String.format(Locale.ENGLISH,
					"buildReceiveVideoMsg: Some parameters are empty. convid=%s, msgid=%s, senderNumber=%s, mime=%s, fileName=%s, fileSize=%d, msgTime=%d, server=%s",
					convid, id, anotherProfileId, mime, fileName, fileSize, msgTime, isGroup));
			return null;
		}
		
		MessageOfVideo msg = new MessageOfVideo();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Video");
		msg.setType(12);
		msg.setDirection(2);
		msg.setReadStatus(readStatus);
		msg.setMsgCreateTime(System.currentTimeMillis());
		// Converts milliseconds to seconds, falling back to the creation time when msgTime is not
		// positive.
		msg.setMsgTime(msgTime > 0 ? msgTime / 1000 : msg.getMsgCreateTime() / 1000);
		msg.setGroup(isGroup);
		msg.setFilePath(filePath);
		msg.setLength(fileSize);
		msg.setFileName(fileName);
		msg.setDuration(TextUtils.isEmpty(duration) ? 0 :DateUtil.convertTimeToLongValue(duration));
		String str = filePath;
		String[] arr = str.split("\\"+",");
		if (arr.length < 2) {
			msg.setFilePath(arr[0]);
		} else {
			msg.setFilePath(arr[0]);
			msg.setThumbPath(arr[1]);
		}
		return msg;
	}
	/**
	 * content is required and is written first to both content and filePath. filePath is then
	 * replaced by the first part of the split filePath argument, and any part after the comma
	 * becomes thumbPath.
	 */
	public static MessageOfVideo buildSendVideoMsg(String convid, String id, String content, long msgTime,int senderStatus,String anotherProfileId, String myProfileId,int readCount,long fileSize,String fileName,String filePath,String duration) {
		if (TextUtils.isEmpty(convid) || TextUtils.isEmpty(content)) {
			Print.w(TAG, String.format("buildSendVideoMsg: Some parameters are empty. convid=%s, content=%s", convid, content));
			return null;
		}
		
		MessageOfVideo msg = new MessageOfVideo();
		msg.setMsgSerialNum(id);
		msg.setConvId(convid);
		msg.setMyProfileId(myProfileId);
		msg.setAnotherProfileId(anotherProfileId);
		msg.setMime("Video");
		msg.setType(6);
		msg.setDirection(1);
		msg.setSenderStatus(senderStatus);
		msg.setContent(content);
		msg.setFilePath(content);
		msg.setMsgCreateTime(System.currentTimeMillis());
		msg.setMsgTime(msgTime > 0 ? msgTime/1000 : msg.getMsgCreateTime()/1000);
		msg.setReadCount(readCount);
		

		msg.setLength(fileSize);;

		msg.setFileName(fileName);
		msg.setDuration(TextUtils.isEmpty(duration) ? 0 :DateUtil.convertTimeToLongValue(duration));
		String str = filePath;
		String[] arr = str.split("\\"+",");
		if (arr.length < 2) {
			msg.setFilePath(arr[0]);
		} else {
			msg.setFilePath(arr[0]);
			msg.setThumbPath(arr[1]);
		}
		return msg;
	}
	
	/**
	 * Typed as a BaseMessage creator, while both methods produce MessageOfVideo objects and
	 * arrays.
	 */
	public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
		
		@Override
		public BaseMessage createFromParcel(Parcel source) {
			return new MessageOfVideo(source);
		}

		@Override
		public BaseMessage[] newArray(int size) {
			return new MessageOfVideo[size];
		}
	};
}
