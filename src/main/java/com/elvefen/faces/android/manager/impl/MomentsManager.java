/*
 * Manages moments (posts with optional image, audio or video attachments), their comments and
 * likes, and the timeline events tied to them, for a single shared instance. Each request method
 * builds a Command, records it in mRequestCommandMap under its tag and pushes it to
 * CommandManager. callBackListener later matches the response by tag and hands the command's
 * moment, comment or remark to a handler, which updates MomentsDao and posts UI events on
 * "MOMENTS_MANAGER_TOPIC". Push events from "MNT" refetch the affected moment through GetObjects,
 * whose response parseMoments turns into stored rows. Attachment downloads go through FileManager,
 * and their results come back through handleMessage.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.nimdao.MomentsDao;
import com.elvefen.faces.android.db.nimdao.TimeLineEventDao;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.Remark;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.http.command.AddRemark;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.CommentObject;
import com.elvefen.faces.android.http.command.CreateMoment;
import com.elvefen.faces.android.http.command.CreateMomentWithAudio;
import com.elvefen.faces.android.http.command.CreateMomentWithImage;
import com.elvefen.faces.android.http.command.DeleteComment;
import com.elvefen.faces.android.http.command.DeleteObject;
import com.elvefen.faces.android.http.command.GetObjects;
import com.elvefen.faces.android.http.command.GetTimelines;
import com.elvefen.faces.android.http.command.ModifyMoment;
import com.elvefen.faces.android.http.command.ModifyMomentWithAudio;
import com.elvefen.faces.android.http.command.ModifyMomentWithImage;
import com.elvefen.faces.android.http.command.QueryTimelines;
import com.elvefen.faces.android.http.command.RemoveRemark;
import com.elvefen.faces.android.http.command.ReplyComment;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.MomentPushMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.push.message.CommentAdd;
import com.elvefen.faces.android.push.message.MNT;
import com.elvefen.faces.android.push.message.MomentAdd;
import com.elvefen.faces.android.push.message.MomentDelete;
import com.elvefen.faces.android.push.message.MomentModify;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.push.message.RemarkAdd;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts on three inputs: HTTP command responses (callBackListener), push events (processMsgs) and
 * file-download results delivered on the non-UI file topic (handleMessage).
 */
public class MomentsManager implements NIMHttpCallbackListener, ProcessMessageListener, Handler.Callback {

	private static final String TAG = "MomentsManager";
	
	/**
	 * Created eagerly when the class loads, so the constructor's topic subscription happens before
	 * any caller can reach getInstance.
	 */
	private static MomentsManager m_instance = new MomentsManager();

	private HttpKit m_httpKit;

	/**
	 * Neither DAO is created in the constructor; getMomentsDao and getTimelineDao build each one
	 * on first use and reuse it afterwards.
	 */
	private TimeLineEventDao m_timelineDao;
	private MomentsDao m_momentsDao;

	public static final int MOMENT_LIMIT = 10;

	/**
	 * Builds the DAO on the first call and returns that same instance on every later call.
	 */
	public MomentsDao getMomentsDao() {
		if (m_momentsDao == null) {
			m_momentsDao = new MomentsDao();
		}
		return m_momentsDao;
	}

	private TimeLineEventDao getTimelineDao() {
		if (m_timelineDao == null) {
			m_timelineDao = new TimeLineEventDao();
		}
		return m_timelineDao;
	}

	private Map<Integer, Integer> sendingMomentMap = new HashMap<Integer, Integer>();

	private Map<Integer, Object> sendingQueue = new HashMap<Integer, Object>();
	
	/**
	 * Read only in parseMoments: when a parsed momentId has an entry here, that stored value
	 * becomes the moment's last-modify time; otherwise the current time is used.
	 */
	private HashMap<String, String> lastModifyTime = new HashMap<String, String>();
	
	/**
	 * Holds remote URLs whose image or thumbnail download is in flight, so retrieveThumbnail and
	 * retrieveMomentImage start at most one download per URL. An entry is removed in
	 * handleMessage's success branch, using the URL reported in the result bundle.
	 */
	private HashSet<String> attachDownloadQueue = new HashSet<String>();
	
	/**
	 * Pending commands keyed by their integer tag. Each request method adds an entry, and
	 * callBackListener removes it when a response with the same tag arrives, recovering the
	 * moment, comment or remark the command carries. Responses whose tag is not here are ignored.
	 */
	private Map<Integer,Command> mRequestCommandMap = new HashMap<Integer,Command>();

	public static MomentsManager getInstance() {
		return m_instance;
	}

	/**
	 * A moment whose id is not a UUID has that id parsed as an integer command tag, and it counts
	 * as sending while that tag is still pending in mRequestCommandMap. Any exception, such as a
	 * NumberFormatException from a non-numeric id or a null moment, yields false.
	 */
	public boolean isMomentSending(Moment moment) {
		try {
			boolean isSending = false;
			if (!Util.isUUID(moment.getMomentId())
					&& mRequestCommandMap.containsKey(Integer.valueOf(moment.getMomentId()))) {
				isSending = true;
			}
			Print.d(TAG, "isSending: " + isSending);
			return isSending;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Page size passed to every GetTimelines request built by requestGetTimelines.
	 */
	public static final int GET_TIMELINES_LIMIT = 10;

	/**
	 * Object type sent with DeleteObject, and the default type parseTimelineItem uses when a root
	 * has no "type" field.
	 */
	private static String TYPE_FIELD_MOMENT = "Moment";
	private static String TYPE_FIELD_SHARE = "Sharing";

	/**
	 * Registers this instance, as a Handler.Callback, for file-download results on the non-UI
	 * topic; those messages arrive in handleMessage.
	 */
	private MomentsManager() {
		this.m_httpKit = Freepp.httpKit;
		
		UiEventCenter.subscribeNonUi("NIM_FILE_NON_UI_TOPIC", this);
	}


	// /////////////////////////////////////////////////////////////////////////////
	// public method
	// /////////////////////////////////////////////////////////////////////////////
	public void updateTimelineEventToRead() {
		getTimelineDao().updateTEToRead();
	}
	public List<TimeLineEvent> getDisplayTimelineEvent() {
		return getTimelineDao().queryDisplayTimelineEvent();
	}

	public List<TimeLineEvent> getDisplayTimelineEvent(int limit) {
		return getTimelineDao().queryDisplayTimelineEvent(limit);
	}

	public List<TimeLineEvent> getDisplayTimelineEvent(int offset, int limit) {
		return getTimelineDao().queryDisplayTimelineEvent(offset, limit);
	}

	/**
	 * Counts only unread display events, through the DAO's unread query.
	 */
	public int getDisplayTimelineEventCount() {
		return getTimelineDao().queryUnreadDisplayTECount();
	}

	/**
	 * Uploads a moment's attachments and returns the tag of the create or modify command it
	 * queued, or -4 when any exception is thrown. The first attachment's MIME type picks the path.
	 * Image moments are packed into one tar file, and attachments whose local file no longer
	 * exists are dropped from the moment's list first. Any other type goes to the audio command,
	 * with the first attachment's MIME string as its second argument. For example, with three
	 * images where the second file is missing, the list shrinks to two and the tar holds two
	 * entries in list order.
	 */
	private int prepareUploadAttach(Moment moment, Boolean isModify) {

		try {
			List<Attachment> attachList = moment.getAttachList();
			
			// if upload images
			if (attachList.get(0).getMine().startsWith("image")) {

				// The tar path is fixed, so every image upload overwrites the archive written by
				// the previous one.
				String tarPath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH
						+ "uploadImages.tar";
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tarPath));
				ArchiveOutputStream os = new ArchiveStreamFactory().createArchiveOutputStream("tar", out);

				ArrayList<File> localFileList = new ArrayList<File>();
				
				// Removal goes through the iterator so the list can shrink while it is walked.
				// This keeps the surviving attachments in the same order as the tar entries, which
				// the response handlers rely on when they match URLs by index.
				for(Iterator<Attachment> it = attachList.iterator(); it.hasNext(); ) {
					Attachment attach = it.next();
					File localFile = new File(attach.getPathLocal());
					if( localFile.exists() ) {
						localFileList.add(localFile);
					} else {
						it.remove();
						moment.setAttachList(attachList);
					}
				}
				
				for (File f : localFileList) {
					TarArchiveEntry entry = new TarArchiveEntry(f.getName());
					// A tar header records the entry size, so it must be set before
					// putArchiveEntry and must match the bytes copied below.
					entry.setSize(FileUtil.sizeOfFile(f));
					os.putArchiveEntry(entry);

					BufferedInputStream input = new BufferedInputStream(
							new FileInputStream(f));
					IOUtils.copy(input, os);
					input.close();

					os.closeArchiveEntry();
				}

				// finish writes the tar trailer but leaves the underlying stream open, which is
				// why the file stream is closed separately afterwards.
				os.finish();
				out.close();

				if (isModify) {
					return requestModifyMomentWithImage(moment, tarPath);
				}
				return requestCreateMomentWithImage(moment, tarPath);
			}

			if (isModify) {
				return requestModifyMomentWithAudio(moment, attachList.get(0)
						.getMine());
			}
			return requestCreateMomentWithAudio(moment, attachList.get(0)
					.getMine());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only through the catch above; sendMoment and modifyMoment turn -4 into the "File
		// not exist!" toast.
		return -4;
	}

	/**
	 * Starts an audio download into a new temp file whose name comes from the current time in
	 * milliseconds, so repeated calls never collide and are not deduplicated. The tag is
	 * registered against the attachment's database id, so handleMessage can find the attachment
	 * again when the download completes.
	 */
	public void downloadAttach(Attachment attach) {
		
		if(attach == null) {
			return; 
		}

		Print.d(
				TAG,
				String.format(
						"downloadAttach --enter-- moment=%s",
						attach.toString()));
		
		// Locale.US keeps the %d digits ASCII whatever the device locale is.
		File audioPath = new File(String.format(Locale.US, "%stempaudio_%d.faa", SDCardUtil.MOMENTS_AUDIOS_SAVE_PATH, System.currentTimeMillis()));
		int downloadTag = FileManager.getInstance().downloadFileForMoment(
				attach.getPath(), audioPath.getPath());
		FileManager.getInstance().addMsgDownloadTag(
				String.valueOf(attach.getId()), downloadTag);
	}

	/**
	 * Video counterpart of downloadAttach. It starts nothing when the attachment has no remote
	 * path, although the temp file name is still built.
	 */
	public void downloadAttachVideo(Attachment attach) {
	
		if(attach == null) {
			return; 
		}
		
		Print.d(TAG, String.format("downloadAttach --enter-- moment=%s", attach.toString()));
		
		File audioPath = new File(String.format(Locale.US, "%stempvideo_%d.mp4", SDCardUtil.MOMENTS_VIDEO_SAVE_PATH, System.currentTimeMillis()));
		if(!TextUtils.isEmpty(attach.getPath())){
			int downloadTag = FileManager.getInstance().downloadFileForMoment(attach.getPath(), audioPath.getPath());
			FileManager.getInstance().addMsgDownloadTag(String.valueOf(attach.getId()), downloadTag);
		}
	}
	
	/**
	 * Downloads a thumbnail unless its remote URL is already in flight. The local name is built
	 * from the moment id and attachment id, so a repeated download for the same attachment
	 * overwrites the same file. Completion is handled by the thumbnail case of handleMessage.
	 */
	public void retrieveThumbnail(Attachment attach) {
		
		if(attach == null) {
			return; 
		}

		if(attachDownloadQueue.contains(attach.getThumbnailImagePath())){
			Print.d(TAG, "已經在Queue內了");
			return;
		}
		
		Print.d(
				TAG,
				String.format(
						"retrieveThumbnail --enter-- moment=%s",
						attach.toString()));

		attachDownloadQueue.add(attach.getThumbnailImagePath());
		
		String fileName = SDCardUtil.THUMBNAIL_PATH + "moment_thumb_"
				+ attach.getMomentId() + "_" + attach.getAttachId() + ".jpg";
		int downloadTag = FileManager.getInstance()
				.downloadMomentThumbnail(attach.getThumbnailImagePath(),
						fileName);
		FileManager.getInstance().addMsgDownloadTag(
				String.valueOf(attach.getId()), downloadTag);
	}
	
	/**
	 * Same scheme as retrieveThumbnail, but keyed by the full image URL and saved under the
	 * moments image folder; completion is handled by the image case of handleMessage.
	 */
	public void retrieveMomentImage(Attachment attach) {
		
		if(attach == null) {
			return; 
		}

		if(attachDownloadQueue.contains(attach.getPath())){
			Print.d(TAG, "已經在Queue內了");
			return;
		}
		
		Print.d(
				TAG,
				String.format(
						"retrieveMomentImage --enter-- moment=%s",
						attach.toString()));
		
		attachDownloadQueue.add(attach.getPath());
		
		String targetPath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_temp_"
				+ attach.getMomentId() + "_" + attach.getAttachId() + ".jpg";
		int downloadTag = FileManager.getInstance()
				.downloadMomentImage(attach.getPath(), targetPath);
		FileManager.getInstance().addMsgDownloadTag(
				String.valueOf(attach.getId()), downloadTag);
	}
	
	/**
	 * The methods from here to deleteMomentinDB are thin wrappers that forward to MomentsDao with
	 * unchanged arguments.
	 */
	public List<Moment> getMoments(String ownerId, String hasUpdatedTime, String publicType) {

		return getMomentsDao().queryMoments(ownerId, hasUpdatedTime, publicType);
	}
	
	public List<Moment> getSomeOfMoments(String ownerId, String hasUpdatedTime, int limit, String publicType) {

		return getMomentsDao().querySomeMoments(ownerId, hasUpdatedTime, limit,  publicType);
	}
	
	public Moment getMoment(String momentId) {

		return getMomentsDao().queryMoment(momentId);
	}
	
	public void saveMoment(List<Moment> momentList) {

		getMomentsDao().insertOrUpdateMoments(momentList);
	}

	public void updateMoment(Moment moment) {

		getMomentsDao().updateMomentTable(moment);
	}

	public List<Moment> getMomentsOfSomeone(String ownerId, String authorId) {

		return getMomentsDao().queryMomentsOfSomeone(ownerId, authorId);
	}

	/**
	 * True only when the DAO returns a non-null, non-empty list of failed moments for the owner.
	 */
	public boolean existFailMoments(String ownerId) {
		List<Moment> failMomentList = getMomentsDao().queryFailMoments(ownerId);

		if (failMomentList != null && failMomentList.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Looks the comment up by its server comment id and deletes it by its local row id; nothing
	 * happens when no stored comment matches.
	 */
	public void deleteCommentinDB(String commentId) {

		Comment comment = getMomentsDao().queryComment(commentId);
		if (comment != null) {

			getMomentsDao().deleteComment(comment.getId());
		}
	}

	/**
	 * Returns the row id of the insert; callers cast it to int and store it as the comment's local
	 * id.
	 */
	public long addComment(Comment comment) {
		return getMomentsDao().insertComment(comment);
	}

	public void setHasComment(Moment moment, int hasComment) {

		getMomentsDao().updateHasComment(moment.getMomentId(), hasComment);
	}

	public void updateComment(Comment comment) {
		getMomentsDao().updateComment(comment);
	}

	/**
	 * Removes the per-profile moment counter, so isReceiveMomentNotification returns false
	 * afterwards, and notifies "message" observers.
	 */
	public void resetReceiveMomentNotification(String profileId) {
		Freepp.getConfig().remove("key.moments.count" + "_" + profileId);
		Freepp.notifyChange("message");
	}

	/**
	 * The counter key carries the profile id as a suffix; a missing key reads as 0, which gives
	 * false.
	 */
	public boolean isReceiveMomentNotification(String profileId) {
		return Freepp.getConfig().getInt(
				"key.moments.count" + "_" + profileId, 0) > 0;
	}
	
	/**
	 * remove moment from like list
	 * @param moment
	 */
	public void deleteLike(Moment moment, Remark remark) {

		requestRemoveRemark(remark);
		getMomentsDao().updateHasRemark(moment.getMomentId(),
				moment.getHasRemark() - 1);
		getMomentsDao().updateIsRemarked(moment.getMomentId(), 0);
	}
	
	/**
	 * Deletes only the local row; requestDeleteObject is the path that also tells the server.
	 */
	public void deleteMoment(Moment moment) {
		
		getMomentsDao().deleteMoment(moment.getMomentId());
	}

	public void deleteMomentinDB(String momentId) {

		getMomentsDao().deleteMoment(momentId);
	}
	
	/**
	 * Creates a moment on the server and stores it locally together with its timeline event. With
	 * attachments, the upload goes through prepareUploadAttach; otherwise a plain CreateMoment is
	 * sent. A negative result shows a toast and returns before anything is saved. When offline,
	 * the request methods still return a tag without queuing a command, so the moment is saved
	 * with status -1 and the failure UI event is posted. The timeline event stores the tag string
	 * as its mnt_id.
	 */
	public void sendMoment(Moment moment, TimeLineEvent event) {

		int mntId;
		List<Attachment> attachList = moment.getAttachList();
		if (attachList != null && attachList.size() > 0) {

			mntId = prepareUploadAttach(moment, false);

		} else {

			Print.d(TAG, "CreateMoment !!!");
			mntId = requestCreateMoment(moment);
		}
		// Codes -1 to -4 map to toasts; any other negative value returns without a message.
		if (mntId < 0) {

			switch(mntId) {
			case -4:
				Print.toast("File not exist!");
				break;
			case -3:
				Print.toast("pid error!");
				break;
			case -2:
				Print.toast("Token error!");
				break;
			case -1:
				Print.toast("Account ID error!");
				break;
			}
			return;
		}

		if(!NetworkDetector.isNetworkAvailable()) {
			
			moment.setMomentStatus(-1);
			UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
					MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL, null);
			NewFunctions.setShowNewFuction(16);
			notifyShowHotDot();
		}
		
		event.setMnt_id(String.valueOf(mntId));
		// Saving happens after the offline status is set, so a moment created offline is stored as
		// failed. The inserted row id is copied back onto the in-memory moment.
		long id = saveMoment(moment);
		getTimelineDao().addTimeEvent(event);
		moment.setId((int) id);
	}

	/**
	 * Modify counterpart of sendMoment. It uses the modify commands and updates the existing row
	 * instead of inserting one, and it posts WHAT_MOMENTS_MODIFY_FAIL when offline.
	 */
	public void modifyMoment(Moment moment, TimeLineEvent event) {

		int mntId;
		List<Attachment> attachList = moment.getAttachList();
		if (attachList != null && attachList.size() > 0) {

			mntId = prepareUploadAttach(moment, true);

		} else {

			Print.d(TAG, "CreateMoment !!!");
			mntId = requestModifyMoment(moment);
		}

		if (mntId < 0) {

			switch(mntId) {
			case -4:
				Print.toast("File not exist!");
				break;
			case -3:
				Print.toast("pid error!");
				break;
			case -2:
				Print.toast("Token error!");
				break;
			case -1:
				Print.toast("Account ID error!");
				break;
			}
			return;
		}

		if(!NetworkDetector.isNetworkAvailable()) {
			
			moment.setMomentStatus(-1);
			UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
					MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL, null);
			NewFunctions.setShowNewFuction(16);
			notifyShowHotDot();
		}
		
		event.setMnt_id(String.valueOf(mntId));
		// getInstance() returns this same object, so this is the same DAO getMomentsDao() would
		// return.
		getInstance().getMomentsDao().updateMoment(moment);
		getTimelineDao().addTimeEvent(event);
	}

	/**
	 * The recipient set holds only the owner id, and the public flag is the inverse of the
	 * moment's private flag. The command is recorded and queued only when the network is
	 * available, but its tag is returned in both cases, so callers can store it.
	 */
	public int requestCreateMomentWithImage(Moment moment, String imagePath) {

		List<Attachment> attachList = moment.getAttachList();
		HashSet<String> pids = new HashSet<String>();
		pids.add(moment.getOwnerId());
		Print.d(TAG, "CreateMomentWithImage !!!");
		final Command commandCreateMomentWithImage = new CreateMomentWithImage(
				pids, !moment.isPrivateBool(), moment, moment.getAttachList()
						.get(0).getMine(), imagePath, attachList);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandCreateMomentWithImage.getTag(), commandCreateMomentWithImage);
			CommandManager.getInstance().pushCommand(commandCreateMomentWithImage);
		}
		return commandCreateMomentWithImage.getTag();
	}

	/**
	 * Same online-only queuing as the image variant. The attachment passed is the first one in the
	 * list, and audioPath is whatever the caller supplies; prepareUploadAttach passes the MIME
	 * string.
	 */
	public int requestCreateMomentWithAudio(Moment moment, String audioPath) {

		Print.d(TAG, "CreateMomentWithAudio !!!");
		Attachment attachList = moment.getAttachList().get(0);
		HashSet<String> pids = new HashSet<String>();
		pids.add(moment.getOwnerId());
		final Command commandCreateMomentWithAudio = new CreateMomentWithAudio(
				pids, !moment.isPrivateBool(), moment, audioPath, attachList);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandCreateMomentWithAudio.getTag(), commandCreateMomentWithAudio);
			CommandManager.getInstance().pushCommand(commandCreateMomentWithAudio);
		}
		return commandCreateMomentWithAudio.getTag();
	}

	/**
	 * Plain text moment: message and moment go to CreateMoment, and the command is queued only
	 * when online.
	 */
	public int requestCreateMoment(Moment moment) {

		Print.d(TAG, "CreateMoment !!!");
		
		HashSet<String> pids = new HashSet<String>();
		pids.add(moment.getOwnerId());
		final Command commandCreateMoment = new CreateMoment(pids, !moment.isPrivateBool(), moment.getMsg(), moment);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandCreateMoment.getTag(), commandCreateMoment);
			CommandManager.getInstance().pushCommand(commandCreateMoment);
		}
		return commandCreateMoment.getTag();
	}

	/**
	 * Modify requests carry the owner id and the existing momentId instead of a recipient set. The
	 * command is queued only when online, and the tag is returned either way.
	 */
	public int requestModifyMoment(Moment moment) {

		Print.d(TAG, "requestModifyMoment !!!");
		String owner = moment.getOwnerId();
		final Command commandModifyMoment = new ModifyMoment(owner, moment.getMomentId(),moment.getMsg(), moment);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandModifyMoment.getTag(), commandModifyMoment);
			CommandManager.getInstance().pushCommand(commandModifyMoment);
		}
		return commandModifyMoment.getTag();
	}
	
	public int requestModifyMomentWithAudio(Moment moment, String audioPath) {

		Print.d(TAG, "CreateMomentWithAudio !!!");
		Attachment attachList = moment.getAttachList().get(0);
		
		String owner = moment.getOwnerId();
		final Command commandModifyMomentWithAudio = new ModifyMomentWithAudio(
				owner, moment.getMomentId(), moment.getMsg(), moment, audioPath, attachList);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandModifyMomentWithAudio.getTag(), commandModifyMomentWithAudio);
			CommandManager.getInstance().pushCommand(commandModifyMomentWithAudio);
		}
		return commandModifyMomentWithAudio.getTag();
	}

	/**
	 * Image modify uses the tar path from prepareUploadAttach and the first attachment's MIME
	 * type; the full attachment list goes along so the response handler can fill in server URLs by
	 * index.
	 */
	public int requestModifyMomentWithImage(Moment moment, String imagePath) {

		List<Attachment> attachList = moment.getAttachList();
		String owner = moment.getOwnerId();
		final Command commandModifyMomentWithImage = new ModifyMomentWithImage(
				owner, moment.getMomentId(), moment.getMsg(), moment, moment.getAttachList()
						.get(0).getMine(), imagePath, attachList);
		if (NetworkDetector.isNetworkAvailable()) {
			mRequestCommandMap.put(commandModifyMomentWithImage.getTag(), commandModifyMomentWithImage);
			CommandManager.getInstance().pushCommand(commandModifyMomentWithImage);
		}
		return commandModifyMomentWithImage.getTag();
	}
	
	/**
	 * Marks the moment invalid locally before asking the server to delete it. Unlike create and
	 * modify, this command is queued whatever the network state; its response only posts
	 * WHAT_MOMENTS_DELETE, whatever the result code.
	 */
	public void requestDeleteObject(Moment moment) {

		Print.d(TAG, "DeleteObject !!!");
		
		getMomentsDao().setInvalidMoment(moment.getMomentId());	

		final Command commandDeleteObject = new DeleteObject(moment.getOwnerId(), moment.getMomentId(), TYPE_FIELD_MOMENT);
		mRequestCommandMap.put(commandDeleteObject.getTag(), commandDeleteObject);
		CommandManager.getInstance().pushCommand(commandDeleteObject);
		
	}
	
	/**
	 * Queued whatever the network state. Its response is parsed and stored by
	 * handleGetObjectsResponse through parseMoments.
	 */
	public void requestGetObjects(String profileId, List<List<String>> objectList, Set<String> remarkType) {

		Print.d(TAG, "GetObjects !!!");

		final Command commandGetObjects = new GetObjects(profileId, objectList, remarkType, 1000, 1000);
		mRequestCommandMap.put(commandGetObjects.getTag(), commandGetObjects);
		CommandManager.getInstance().pushCommand(commandGetObjects);
		
	}
	
	/**
	 * The comment is sent first and then inserted locally, and the returned row id is written onto
	 * the same Comment object the command holds. handleCommentResponse can therefore update or
	 * delete that row by id once the server answers.
	 */
	public void requestCommentObject(String origin, Comment comment) {
		
		Print.d(TAG, "CommentObject !!!");
		
		final Command commandCommentObject = new CommentObject(origin,comment.getMomentId(), comment.isPrivateBool(), comment.getMsg(), comment);
		mRequestCommandMap.put(commandCommentObject.getTag(), commandCommentObject);
		CommandManager.getInstance().pushCommand(commandCommentObject);
		
		long momentId = addComment(comment);
		comment.setId((int)momentId);
	}
	
	/**
	 * Reply counterpart of requestCommentObject: it sends the parent comment id, then inserts the
	 * reply locally and stores its row id on the object the command holds.
	 */
	public void requestReplyComment(String origin, Comment comment) {
		
		Print.d(TAG, "ReplyComment !!!");
		
		final Command commandReplyComment = new ReplyComment(origin, comment.getMomentId(), comment.getCommentId(), comment.getMsg(), comment);
		mRequestCommandMap.put(commandReplyComment.getTag(), commandReplyComment);
		CommandManager.getInstance().pushCommand(commandReplyComment);

		long momentId = addComment(comment);
		comment.setId((int)momentId);
	}
	
	/**
	 * Sends a delete only when a stored comment matches the server comment id, and it sends that
	 * stored copy, which carries the local row id. The local row is removed only after a
	 * successful response.
	 */
	public void requestDeleteComment(String origin, Comment comment) {
		
		Comment queryComment = getMomentsDao().queryComment(comment.getCommentId());
		if(queryComment != null) {
			
			Print.d(TAG, "DeleteComment !!!");
			
			final Command commandDeleteComment = new DeleteComment(origin, queryComment.getMomentId(), queryComment.getCommentId(), queryComment);
			mRequestCommandMap.put(commandDeleteComment.getTag(), commandDeleteComment);
			CommandManager.getInstance().pushCommand(commandDeleteComment);
			
		}
	}
	
	/**
	 * Likes optimistically: the remark is stored and the counters are raised through setLike right
	 * after queuing, and handleAddRemarkResponse undoes the count and the remark row if the server
	 * rejects it. The remark's pid is the moment's owner id.
	 */
	public void requestAddRemark(Moment moment) {
		
		Print.d(TAG, "AddRemark !!!");
		
		Remark remark = new Remark();
		remark.setMomentId(moment.getMomentId());
		remark.setPid(moment.getOwnerId());
		remark.setType("Like");
		
		final Command commandAddRemark = new AddRemark(moment.getOwnerId(), moment.getMomentId(), "Like", remark);
		mRequestCommandMap.put(commandAddRemark.getTag(), commandAddRemark);
		CommandManager.getInstance().pushCommand(commandAddRemark);
		setLike(moment, remark);
	}

	/**
	 * Removes the stored remark right after queuing, and handleRemoveRemarkResponse puts it back
	 * and restores the count on failure. Nothing is sent when no stored remark matches the moment
	 * id and pid.
	 */
	public void requestRemoveRemark(Remark remark) {
		
		Remark queryRemark = getMomentsDao().queryRemark(remark.getMomentId(), remark.getPid());
		if(queryRemark != null) {
			
			Print.d(TAG, "RemoveRemark !!!");
		
			final Command commandRemoveRemark = new RemoveRemark(remark.getPid(), remark.getMomentId(), remark.getType(), remark);
			mRequestCommandMap.put(commandRemoveRemark.getTag(), commandRemoveRemark);
			CommandManager.getInstance().pushCommand(commandRemoveRemark);
			getMomentsDao().deleteRemark(remark);
		}
	}
	
	public void requestGetTimelines(String profileId, String from, String tid) {
		Print.d(TAG, "requestGetTimelines !!!");

		final Command commandGetTimelines = new GetTimelines(profileId, from, tid, GET_TIMELINES_LIMIT);
		mRequestCommandMap.put(commandGetTimelines.getTag(), commandGetTimelines);
		CommandManager.getInstance().pushCommand(commandGetTimelines);
	}
	
	public static final int QUERY_TIMELINES_LIMIT = 10;
	/**
	 * Sends an empty string between the key and the limit, and forwards needFlush unchanged into
	 * the command.
	 */
	public void requestQueryTimelines(String profileId, String start, String end, boolean reverse, String key, Boolean needFlush) {
		Print.d(TAG, "requestQueryTimelines !!!");

		final Command commandQueryTimelines = new QueryTimelines(profileId, start, end, reverse, key, "", QUERY_TIMELINES_LIMIT, needFlush);
		mRequestCommandMap.put(commandQueryTimelines.getTag(), commandQueryTimelines);
		CommandManager.getInstance().pushCommand(commandQueryTimelines);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// implement method (NIMHttpCallbackListener)
	// /////////////////////////////////////////////////////////////////////////////
	@Override
	public void callBackListener(NIMReqResponse response) {
		if(response != null && mRequestCommandMap.containsKey(response.getTag()) ) {
			Command cmd = mRequestCommandMap.remove(response.getTag());
			int requestId = response.getRequestId();
			// The result type is the code string, such as "CreateMoment.Success", that each
			// handler compares to decide between success and failure.
			String type = response.getResult().getType();
			Print.d(TAG, "tag : " + response.getTag());
			switch (requestId) {
			
			case HttpUiMessage.TYPE_CREATE_MNT:
				handleCreateMomentResponse(type, response, ((CreateMoment) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_MODIFY_MNT:
				handleModifyMomentResponse(type, response, ((ModifyMoment) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_GET_OBJS:
				handleGetObjectsResponse(type, response);
				break;
				
			case HttpUiMessage.TYPE_DELETE_OBJ:
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
						MomentManagerUiMessage.WHAT_MOMENTS_DELETE, null);
				break;
				
			case HttpUiMessage.TYPE_COMMENT_OBJ:
				handleCommentResponse(type, response, ((CommentObject) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_REPLY_COMMENT:
				handleReplyCommentResponse(type, response, ((ReplyComment) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_DELETE_COMMENT:
				handleDeleteCommentResponse(type, response, ((DeleteComment) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_ADD_REMARK:
				handleAddRemarkResponse(type, response, ((AddRemark) cmd).getObject());
				break;
				
			case HttpUiMessage.TYPE_REMOVE_REMARK:
				handleRemoveRemarkResponse(type, response, ((RemoveRemark) cmd).getObject());
				break;
			case Commands.API_TYPE_GET_TIMELINES:
				handleGetTimelinesResponse(response);
				break;
			case Commands.API_TYPE_QUERY_TIMELINES:
				handleQueryTimelinesResponse(response);
				break;
			case HttpUiMessage.TYPE_GET_TIMELINE_INDEX_DETAIL:
				handleGetTimelineIndexDetailResponse(response);
				break;
				
			case HttpUiMessage.TYPE_CREATE_MNT_WITH_IMAGE:
				handleCreateMomentWithAttachmentResponse(type, response, ((CreateMomentWithImage) cmd).getObject());
				break;
			case HttpUiMessage.TYPE_CREATE_MNT_WITH_AUDIO:
				handleCreateMomentWithAttachmentResponse(type, response, ((CreateMomentWithAudio) cmd).getObject());
				break;
			case HttpUiMessage.TYPE_MODIFY_MNT_WITH_IMAGE:
				handleModifyMomentWithAttachmentResponse(type, response, ((ModifyMomentWithImage) cmd).getObject());
				break;
			case HttpUiMessage.TYPE_MODIFY_MNT_WITH_AUDIO:
				handleModifyMomentWithAttachmentResponse(type, response, ((ModifyMomentWithAudio) cmd).getObject());
				break;				
			default:
				break;
			}
		}

	}

	/**
	 * On success, deletes the local comment row by its row id, posts a refresh carrying the
	 * responder pid, and posts a comment-delete event carrying the moment id (an empty string when
	 * no comment was attached). Any other code only shows the HTTP failure toast.
	 */
	private void handleDeleteCommentResponse(String requestCode, NIMReqResponse response, Comment comment) {

		try {
			if (requestCode.equals("DeleteComment.Success")) {

				String pid = "";
				String id = "";
				pid = response.getPid();
				if(comment != null) {
					getMomentsDao().deleteComment(comment.getId());
					id = comment.getMomentId();
				}
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
						MomentManagerUiMessage.WHAT_MOMENTS_REFRESH, pid);
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
						MomentManagerUiMessage.WHAT_MOMENTS_COMMENT_DELETE, id);
			} else {

				Print.toastForHttpCallback(requestCode, "DeleteComment");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finishes a plain moment creation. The pending timeline row keyed by the local moment id is
	 * removed before the result is checked, so this happens on both success and failure. On
	 * success the moment is marked sent and takes the server id, unless a row with that id is
	 * already stored, in which case the local copy is deleted. On failure it is marked -1 and the
	 * failure and hot-dot events are posted.
	 */
	private void handleCreateMomentResponse(String requestCode,
			NIMReqResponse response, Moment moment) {

		try {
			
			if(moment != null){
				m_timelineDao.deleteSingleTimeline(moment.getMomentId());
			}
			if (requestCode.equals("CreateMoment.Success")) {

				String json = response.getResult().getValue();
				JSONObject create = new JSONObject(json);

				if (create.has("mntIds")) {

					Print.d(TAG, response.getResult().getType() + " json:"
							+ create.getJSONObject("mntIds").toString());
					JSONObject mntIds = create.getJSONObject("mntIds");
					Iterator<?> keys = mntIds.keys();

					if (moment != null) {

						getMomentsDao().updateMomentSendStatus(
								moment.getMomentId(), 1);
						try {
							// Only the value under the first key of "mntIds" is used as the server
							// moment id.
							String momentId = mntIds.optString(keys.next().toString());
							Moment queryMoment = getMomentsDao().queryMoment(momentId);
							if(queryMoment == null) {
								// Renames the stored row from the local id to the server id, and
								// then updates the in-memory moment to match.
								getMomentsDao().updateMomentId(momentId, moment.getMomentId());
								moment.setMomentId(momentId);
							} else {
								getMomentsDao().deleteMoment(moment.getMomentId());
							}
							Thread.sleep(1000);
							// The event carries the local row id, which the id rename leaves
							// unchanged, so listeners can find the moment either way.
							UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
									MomentManagerUiMessage.WHAT_MOMENTS_CREATE, moment.getId());
						} catch (Exception e) {
						
							e.printStackTrace();
						}
					}
				}

			} else {

				Print.toastForHttpCallback(requestCode, "CreateMoment");
				Print.e(TAG, "moment send fail!");
				if (moment != null) {
					
					getMomentsDao().updateMomentSendStatus(
							moment.getMomentId(), -1);
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
							MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL, null);
					NewFunctions.setShowNewFuction(16);
					notifyShowHotDot();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Attachment version of the create handler. Before renaming the moment, it copies the server
	 * URLs from the "attachment" object into the local attachments. "tar" fills path and thumbnail
	 * by index, "video" splits one "url" string, and any other type is treated as audio with an
	 * optional duration. Every attachment is stored with the server moment id before the moment
	 * row itself is renamed.
	 */
	private void handleCreateMomentWithAttachmentResponse(String requestCode, NIMReqResponse response, Moment moment) {

		try {

			if (requestCode.equals("CreateMoment.Success")) {

				m_timelineDao.deleteSingleTimeline(moment.getMomentId());
				String json = response.getResult().getValue();
				JSONObject create = new JSONObject(json);

				if (create.has("mntIds")) {

					Print.e(TAG, response.getResult().getType() + " json:"
							+ create.getJSONObject("mntIds").toString());
					List<Attachment> attachList = moment.getAttachList();
					// set Attachment
					JSONObject attachmentObj = create.getJSONObject("attachment");
					if(attachmentObj != null) {

						String type = attachmentObj.getString("type");
						JSONObject attachObj = attachmentObj.getJSONObject("value");
						
						if(type.equals("tar")) { // images
							
							JSONArray array_url = attachObj.getJSONArray("url");
							JSONArray array_thumbnail = attachObj.getJSONArray("thumbnail");
							
							int size = attachList.size();
							// The loop runs over the local attachment count and indexes both
							// arrays by the same position as the tar entries. If an array is
							// shorter, getString throws JSONException, the outer catch swallows
							// it, and the send status is left as it was.
							for(int i = 0; i < size; i++) {
								
								if( !TextUtils.isEmpty(array_url.getString(i)) ) {
									attachList.get(i).setPath(array_url.getString(i));
								}
								if( !TextUtils.isEmpty(array_thumbnail.getString(i)) ) {
									attachList.get(i).setThumbnailImagePath(array_thumbnail.getString(i));
								}
							}
							
						} else if (type.equals("video")){
							
							String urlString = attachObj.getString("url");
							String urlPath = "";
							String urlThumbnail = "";
							
							if(!TextUtils.isEmpty(urlString)){
								// The video "url" holds the path and the thumbnail separated by a
								// comma. "a,b" gives path "a" and thumbnail "b". A string without
								// exactly one comma, or an empty one, leaves both as empty
								// strings.
								String[] split = urlString.split(",");
								if(split.length == 2){
									for(int i = 0; i < split.length; i++){
										if(i==0) {
											urlPath = split[i];
										}
										if(i==1) {
											urlThumbnail = split[i];
										}
									}
								}
							}
							
							attachList.get(0).setPath(urlPath);
							attachList.get(0).setThumbnailImagePath(urlThumbnail);
							
							if (attachObj.has("duration")) {
								int duration = Attachment
										.parseAudioDuration(attachObj
												.getString("duration"));
								attachList.get(0).setDuration(duration);
							}
						} else {	//audio
							
							String urlString = attachObj.getString("url");
							attachList.get(0).setPath(urlString);
							if (attachObj.has("duration")) {
								int duration = Attachment.parseAudioDuration(
										attachObj.getString("duration"));
								attachList.get(0).setDuration(duration);
							}
						}
					}

					JSONObject mntIds = create.getJSONObject("mntIds");
					Iterator<?> keys = mntIds.keys();

					if (moment != null) {

						getMomentsDao().updateMomentSendStatus(
								moment.getMomentId(), 1);
						try {

							String momentId = mntIds.optString(keys.next().toString());
							Moment momentWithSameId = getMomentsDao().queryMoment(momentId);
							// Attachments get the server moment id before the moment row is
							// renamed, so after this block both point at the same id.
							for (Attachment attach : attachList) {
								attach.setMomentId(momentId);
								getMomentsDao().updateAttachment(attach);
							}

							if (momentWithSameId == null) {

								getMomentsDao().updateMomentId(momentId, moment.getMomentId());
								moment.setMomentId(momentId);
							} else {
								// the moment with same momentId is already in DB, just delete.
								getMomentsDao().deleteMoment(moment.getMomentId());
							}

							Thread.currentThread().sleep(3000);

							UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
									MomentManagerUiMessage.WHAT_MOMENTS_CREATE, moment.getId());
						} catch (Exception e) {
						
							e.printStackTrace();
						}
					}
				}

			} else {

				Print.toastForHttpCallback(requestCode, "CreateMoment");
				Print.e(TAG, "moment send fail!");
				if (moment != null) {

					m_timelineDao.deleteSingleTimeline(moment.getMomentId());
					getMomentsDao().updateMomentSendStatus(moment.getMomentId(), -1);
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC",
							MomentManagerUiMessage.WHAT_MOMENTS_CREATE, null);
					NewFunctions.setShowNewFuction(16);
					notifyShowHotDot();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * On success with a "cmtId": if a comment with that server id is already stored, for example
	 * from a fetched moment, the optimistic local row is deleted; otherwise the local row takes
	 * the server id and status 1. The parent moment is then handed to updateMomentFromServer,
	 * which may refetch it. A failure code marks the local row -1.
	 */
	private void handleCommentResponse(String requestCode, NIMReqResponse response, Comment comment) {

		try {

			if (requestCode.equals("CommentObject.Success")) {

				if(comment != null) {
					String json = response.getResult().getValue();
					JSONObject commentObj = new JSONObject(json);

					if (commentObj.has("cmtId")) {

						Print.e(TAG, response.getResult().getType() + " json:"
								+ commentObj.toString());
						String cmtId = commentObj.optString("cmtId");
	
						Comment commentQuery = getMomentsDao().queryComment(cmtId);
						if(commentQuery != null) {
							getMomentsDao().deleteComment(comment.getId());
						}else {
							comment.setCommentId(cmtId);
							comment.setCommentStatus(1);
							updateComment(comment);
						}
						Moment moment = getMoment(comment.getMomentId());
						updateMomentFromServer(moment);
					}
				}

			} else {

				Print.toastForHttpCallback(requestCode, "CommentObject");
				if(comment != null) {
					getMomentsDao().updateCommentSendStatus(comment.getId(),
							-1);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Same flow as handleCommentResponse for replies: the server id is adopted, or the local
	 * duplicate is dropped, and the moment may be refetched; failure marks the row -1.
	 */
	private void handleReplyCommentResponse(String requestCode, NIMReqResponse response, Comment comment) {

		try {

			if (requestCode.equals("ReplyComment.Success")) {

				if(comment != null) {
					String json = response.getResult().getValue();
					JSONObject replyCommentObj = new JSONObject(json);

					if (replyCommentObj.has("cmtId")) {

						Print.e(TAG, response.getResult().getType() + " json:"
								+ replyCommentObj.toString());
						String cmtId = replyCommentObj.optString("cmtId");
	
						Comment commentQuery = getMomentsDao().queryComment(cmtId);
						if(commentQuery != null) {
							getMomentsDao().deleteComment(comment.getId());
						}else {
							comment.setCommentId(cmtId);
							comment.setCommentStatus(1);
							updateComment(comment);
						}
						Moment moment = getMoment(comment.getMomentId());
						updateMomentFromServer(moment);
					}
				}

			} else {

				Print.toastForHttpCallback(requestCode, "ReplyComment");
				if(comment != null) {
					getMomentsDao().updateCommentSendStatus(comment.getId(),
							-1);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Success needs no work, because requestAddRemark already stored the like. On failure the
	 * stored like count is lowered by one and the remark row is deleted, undoing what setLike did.
	 */
	private void handleAddRemarkResponse(String requestCode, NIMReqResponse response, Remark remark) {

		try {
			if (!requestCode.equals("AddRemark.Success")) {

				Print.toastForHttpCallback(requestCode, "AddRemark");
				Moment moment = getInstance().getMoment(remark.getMomentId());
				moment.setHasRemark(moment.getHasRemark() - 1);
				getInstance().updateMoment(moment);
				getMomentsDao().deleteRemark(remark);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Mirror of the add-remark rollback: on failure the like count is raised by one and the remark
	 * deleted by requestRemoveRemark is stored again.
	 */
	private void handleRemoveRemarkResponse(String requestCode, NIMReqResponse response, Remark remark) {

		try {
			if (!requestCode
					.equals("RemoveRemark.Success")) {

				Print.toastForHttpCallback(requestCode, "RemoveRemark");
				Moment moment = getInstance().getMoment(remark.getMomentId());
				moment.setHasRemark(moment.getHasRemark() + 1);
				getInstance().updateMoment(moment);
				getMomentsDao().insertRemark(remark);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * On success the moment is marked sent (status 1) and WHAT_MOMENTS_MODIFY is posted with its
	 * momentId. A parse failure of the JSON value skips both and is only logged. Any other code
	 * marks the moment -1 and posts the modify-failure and hot-dot events.
	 */
	private void handleModifyMomentResponse(String requestCode, NIMReqResponse response, Moment moment) {

		if (requestCode
				.equalsIgnoreCase("ModifyMoment.Success")) {

			try {

				String json = response.getJsonValue();
				JSONObject modify = new JSONObject(json);
				getMomentsDao().updateMomentSendStatus(moment.getMomentId(), 1);
				Thread.currentThread().sleep(2000);
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
						MomentManagerUiMessage.WHAT_MOMENTS_MODIFY, moment.getMomentId());

			} catch (Exception e) {

				Print.e(TAG, "parse modify moment json an error");
				e.printStackTrace();
			}
		} else {
			
			if (moment != null) {

				getMomentsDao().updateMomentSendStatus(
						moment.getMomentId(), -1);
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
						MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL, null);
				NewFunctions.setShowNewFuction(16);
				notifyShowHotDot();
			}
		}
	}

	/**
	 * Attachment version of the modify handler. It fills server URLs into attachments exactly as
	 * the create handler does, but the moment keeps its existing id, so each attachment is stored
	 * again under that same id.
	 */
	private void handleModifyMomentWithAttachmentResponse(String requestCode, NIMReqResponse response, Moment moment) {

		try {

			if (requestCode.equals("ModifyMoment.Success")) {

				m_timelineDao.deleteSingleTimeline(moment.getMomentId());
				
				String json = response.getResult().getValue();
				JSONObject modifyObj = new JSONObject(json);

				List<Attachment> attachList = moment.getAttachList();
				// set Attachment
				
					JSONObject attachmentObj = modifyObj.getJSONObject("attachment");
					if(attachmentObj != null) {

						String type = attachmentObj.getString("type");
						JSONObject attachObj = attachmentObj.getJSONObject("value");
						
						if(type.equals("tar")) { // images
							
							JSONArray array_url = attachObj.getJSONArray("url");
							JSONArray array_thumbnail = attachObj.getJSONArray("thumbnail");
							
							int size = attachList.size();
							for(int i = 0; i < size; i++) {
								
								if( !TextUtils.isEmpty(array_url.getString(i)) ) {
									attachList.get(i).setPath(array_url.getString(i));
								}
								if( !TextUtils.isEmpty(array_thumbnail.getString(i)) ) {
									attachList.get(i).setThumbnailImagePath(array_thumbnail.getString(i));
								}
							}
							
						} else if (type.equals("video")){
							
							String urlString = attachObj.getString("url");
							String urlPath = "";
							String urlThumbnail = "";
							
							if(!TextUtils.isEmpty(urlString)){
								String[] split = urlString.split(",");
								if(split.length == 2){
									for(int i = 0; i < split.length; i++){
										if(i==0) {
											urlPath = split[i];
										}
										if(i==1) {
											urlThumbnail = split[i];
										}
									}
								}
							}
							
							attachList.get(0).setPath(urlPath);
							attachList.get(0).setThumbnailImagePath(urlThumbnail);
							
							if (attachObj.has("duration")) {
								int duration = Attachment
										.parseAudioDuration(attachObj
												.getString("duration"));
								attachList.get(0).setDuration(duration);
							}
						} else {	//audio
							
							String urlString = attachObj.getString("url");
							attachList.get(0).setPath(urlString);
							if (attachObj.has("duration")) {
								int duration = Attachment.parseAudioDuration(
										attachObj.getString("duration"));
								attachList.get(0).setDuration(duration);
							}
						}
					}

					String momentId = moment.getMomentId();
					getMomentsDao().updateMomentSendStatus(
							momentId, 1);
					for (Attachment attach : attachList) {
						attach.setMomentId(momentId);
						getMomentsDao().updateAttachment(attach);
					}
					Thread.currentThread().sleep(2000);
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
							MomentManagerUiMessage.WHAT_MOMENTS_MODIFY, moment.getMomentId());

			} else {

				Print.toastForHttpCallback(requestCode, "ModifyMoment");
				Print.e(TAG, "moment send fail!");
				if (moment != null) {

					m_timelineDao.deleteSingleTimeline(moment.getMomentId());
					getMomentsDao().updateMomentSendStatus(moment.getMomentId(), -1);
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC",
							MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL, null);
					NewFunctions.setShowNewFuction(16);
					notifyShowHotDot();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Parses and stores the returned moments through parseMoments, then posts a refresh carrying
	 * the responder pid. It returns the parsed list, or null on a failure code or a JSON error.
	 */
	public List<Moment> handleGetObjectsResponse(String requestCode, NIMReqResponse response) {

		if (requestCode.equalsIgnoreCase("GetObjects.Success")) {

			try {

				String json_mntLists = response.getResult().getValue();
				
				String profileId = response.getPid();
				List<Moment> momentList = parseMoments(json_mntLists, profileId);

				Message msg = Message.obtain();
				msg.what = MomentManagerUiMessage.WHAT_MOMENTS_REFRESH;
				msg.obj = profileId;
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", msg);
				
				return momentList;

			} catch (JSONException e) {

				Print.e(TAG, "parse friend moment json an error");
				e.printStackTrace();
			}
		} else {

			Print.toastForHttpCallback(requestCode, "GetObjects");
		}
		return null;
	}

	/**
	 * Only the exact code "GetTimelineIndexDetail.Fail" is forwarded as a failure; any other
	 * result code is forwarded as success.
	 */
	private void handleGetTimelinesResponse(NIMReqResponse response) {
		Print.d(TAG, "handleGetTimelinesResponse !!!");
		String requestCode = response.getResult().getType();
		Print.d(TAG, requestCode);
		if (TextUtils.equals(requestCode, "GetTimelineIndexDetail.Fail")) {
			MomentPushMessage.sendGetTimelinesUiMessage(false, response);
		} else {
			MomentPushMessage.sendGetTimelinesUiMessage(true, response);
		}
	}

	private void handleGetTimelineIndexDetailResponse(NIMReqResponse response) {
	}

	/**
	 * Only the exact code "QueryTimelineIndex.Fail" is reported as a failure; any other code goes
	 * out as success.
	 */
	private void handleQueryTimelinesResponse(NIMReqResponse response) {
		Print.d(TAG, "handleQueryTimelinesResponse !!!");
		String requestCode = response.getResult().getType();
		Print.d(TAG, requestCode);
		if (TextUtils.equals(requestCode, "QueryTimelineIndex.Fail")) {
			MomentPushMessage.sendQueryTimelinesUiMessage(false, response);
		} else {
			MomentPushMessage.sendQueryTimelinesUiMessage(true, response);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// public method
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean handleMessage(Message msg) {
		String code = "";
		String path = "";
		String url = "";
		String tag = "";
		switch (msg.what) {
		case FilePushMessage.MSG_DOWNLOAD_MOMENT_IMAGE_WHAT:
			try {
				Bundle data = msg.getData();
				code = data.getString("key.request.code");
				Print.d(TAG, "code = " + code);
				if ("DownloadFile.Success".equals(code)) {
					path = data.getString("key.path");
					url = data.getString("key.url");
					tag = data.getString("key.id");
					int t = Integer.parseInt(tag);
					String logMsg = "localPath = " + path + ", url=" + url
							+ ", tag=" + t;
					Print.d(TAG, "DOWNLOAD_FILE_SUCCESS, " + logMsg);

					String downId = FileManager.getInstance()
							.getDownloadMsgIdWithTag(t);
					Attachment attach = getMomentsDao().queryAttachmentById(downId);

					// Removes the URL reported by the download, so the image can be requested
					// again; this removal runs even when no attachment is found.
					attachDownloadQueue.remove(url);
					
					if (attach == null) {
						return true;
					}
						
					attach.setPathLocal(path);
					// Stores the downloaded file's local path as the attachment's image path, and
					// the event then hands the updated attachment to the UI.
					getMomentsDao().updateImagePath(attach);

					Message message = Message.obtain();
					message.what = MomentManagerUiMessage.WHAT_MOMENTS_IMAGE_DOWNLOADED;
					message.obj = attach;
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC", message);

				} else {
					Print.toast(Freepp.context.getString(R.string.STRID_050_065));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
			
		case FilePushMessage.MSG_DOWNLOAD_MOMENT_THUMBNAIL_WHAT:
			try {
				Bundle data = msg.getData();
				code = data.getString("key.request.code");
				Print.d(TAG, "code = " + code);
				if ("DownloadFile.Success".equals(code)) {
					path = data.getString("key.path");
					url = data.getString("key.url");
					tag = data.getString("key.id");
					int t = Integer.parseInt(tag);
					String logMsg = "localPath = " + path + ", url=" + url
							+ ", tag=" + t;
					Print.d(TAG, "DOWNLOAD_FILE_SUCCESS, " + logMsg);

					String downId = FileManager.getInstance()
							.getDownloadMsgIdWithTag(t);
					Attachment attach = getMomentsDao().queryAttachmentById(downId);

					// Frees the thumbnail URL in the dedup set, matching the key retrieveThumbnail
					// added, before the attachment lookup.
					attachDownloadQueue.remove(url);
					
					if (attach == null) {
						return true;
					}
						
					attach.setThumbnailImageLocal(path);
					getMomentsDao().updateThumbnailPath(attach);

					Message message = Message.obtain();
					message.what = MomentManagerUiMessage.WHAT_MOMENTS_THUMB_DOWNLOADED;
					message.obj = attach;
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC", message);

				} else {
					Print.toast(Freepp.context.getString(R.string.STRID_050_065));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
			
		case FilePushMessage.MSG_DOWNLOAD_FILE_FOR_MOMENT_WHAT:
			try {
				Bundle data = msg.getData();
				code = data.getString("key.request.code");
				Print.d(TAG, "code = " + code);
				if ("DownloadFile.Success".equals(code)) {
					path = data.getString("key.path");
					url = data.getString("key.url");
					tag = data.getString("key.id");
					int t = Integer.parseInt(tag);
					String logMsg = "localPath = " + path + ", url=" + url
							+ ", tag=" + t;
					Print.d(TAG, "DOWNLOAD_FILE_SUCCESS, " + logMsg);

					String downId = FileManager.getInstance()
							.getDownloadMsgIdWithTag(t);
					// Unlike the two cases above, no queue entry is removed. Audio and video
					// downloads are not deduplicated through attachDownloadQueue.
					Attachment attach = getMomentsDao().queryAttachmentById(downId);

					if (attach == null) {
						return true;
					}
						
					attach.setPathLocal(path);
					// Both paths are stored: the local file path and the URL the download reports,
					// which replaces the remote path saved earlier.
					attach.setPath(url);
					getMomentsDao().updateAttachment(attach);

					Message message = Message.obtain();
					// The attachment's MIME prefix decides whether the UI is told to play video or
					// audio.
					if (attach.getMine().startsWith("video")) {
						message.what = MomentManagerUiMessage.WHAT_MOMENTS_PLAY_VIDEO;
					} else {
						message.what = MomentManagerUiMessage.WHAT_MOMENTS_PLAY_AUDIO;
					}
					message.obj = attach;
					UiEventCenter.post("MOMENTS_MANAGER_TOPIC", message);

				} else {
					Print.toast(Freepp.context.getString(R.string.STRID_050_065));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
		}
		return false;

	}

	// ////////////////////////////////////////////////////////////////////////////
	// inner method
	// ////////////////////////////////////////////////////////////////////////////
	private void updateMomentFromServer(Moment moment) {

		List<Comment> commentList = moment.getCommentList();
		if(commentList == null) {
			MomentsManager.getInstance().getMomentFromServer(moment.getOwnerId(), moment.getMomentId());
			return;
		}
		int count = 0;
		for (Comment comment : commentList) {

			if (comment.getAuthor().equals(moment.getOwnerId())) {
				count++;
			}
		}
		if (count == 1) {
			MomentsManager.getInstance().getMomentFromServer(moment.getOwnerId(), moment.getMomentId());
		}
	}

	/**
	 * Turns a GetObjects result into Moment objects with their comments and likes, fills in
	 * locally stored translations, and saves them all. Each element of "objects" holds a "value"
	 * with "mnt.value" (id, author, authorName, publicType, isFriend, public), "content" (msg,
	 * attachment), "time", "commentList.comments" and "remarkLists.Like.pids". A missing required
	 * object makes getJSONObject throw JSONException, which aborts the whole batch before anything
	 * is saved.
	 */
	public List<Moment> parseMoments(String string,
			String ownerId) throws JSONException {

		HashSet<String> authors = new HashSet<String>();
		
		List<Moment> momentList = new ArrayList<Moment>();

		JSONObject object = new JSONObject(string);
		JSONArray array = object.getJSONArray("objects");

		for (int i = 0; i < array.length(); i++) {

			Moment moment = new Moment();
			JSONObject value = array.getJSONObject(i);
			// value is the array element and content is its "value" child, so
			// value.getJSONObject("value") below is the same object as content.
			JSONObject content = array.getJSONObject(i).getJSONObject("value");
			JSONObject mnt = content.getJSONObject("mnt");

			moment.setMomentStatus(1);
			// parse content
			moment.setMsg(content.getJSONObject("content").optString("msg"));
			moment.setCreateTime(value.getJSONObject("value")
					.optString("time"));
			// parse mnt.value
			moment.setMomentId(mnt.getJSONObject("value")
					.optString("id"));
			moment.setAuthor(mnt.getJSONObject("value")
					.optString("author"));
			// The origin id is taken from the same "author" field as the author.
			moment.setOriginId(mnt.getJSONObject("value")
					.optString("author"));
			moment.setAuthorName(mnt.getJSONObject("value")
					.optString("authorName"));
			
			String publicType = mnt.getJSONObject("value")
					.optString("publicType");
			// A missing or empty publicType is stored as "friend".
			if (TextUtils.isEmpty(publicType)){
				publicType = "friend";
			}
			moment.setPublicType(publicType);
			boolean isFriend = mnt.getJSONObject("value")
					.optBoolean("isFriend");
			moment.setFriend(isFriend);
			
			moment.setOwnerId(ownerId);
			// The private flag is the inverse of "public"; a missing "public" reads as false, so
			// the moment becomes private.
			moment.setIsPrivateBool(!(mnt.getJSONObject("value")
					.optBoolean("public")));
			moment.setIsValid(1);
			if (lastModifyTime.containsKey(moment.getMomentId())) {
				moment.setLastModify(lastModifyTime.get(moment.getMomentId()));
			} else {
				moment.setLastModify(DateUtil.getCurrentTime());
			}

			// set attachment
			if (content
					.getJSONObject("content")
					.has("attachment")) {

				JSONObject attachmentObj = content
						.getJSONObject("content")
						.getJSONObject("attachment");

				Attachment.parseAttachment(moment, attachmentObj);
			}

			List<Comment> commentList = new ArrayList<Comment>();
			List<Remark> remarkList = new ArrayList<Remark>();
			// parse comment json
			JSONObject commentObject = content
					.getJSONObject("commentList");
			JSONArray comments = commentObject
					.optJSONArray("comments");

			if (comments != null && comments.length() > 0) {
				// hasComment is the number of comments in the response, for example 3 when three
				// comments are returned.
				moment.setHasComment(comments.length());

				for (int j = 0; j < comments.length(); j++) {

					JSONObject commentItem = comments.getJSONObject(j);
					Comment comment = new Comment();

					comment.setMomentId(moment.getMomentId());
					comment.setCommentStatus(1);
					comment.setCommentId(commentItem
							.optString("cmtId"));
					comment.setAuthor(commentItem
							.optString("author"));
					comment.setReplyTo(commentItem
							.optString("dst"));
					comment.setMsg(commentItem.getJSONObject(
							"content").optString(
							"msg"));
					// Comment times arrive as strings and are stored as converted timestamps.
					comment.setCreateTime(DateUtil
							.convertTimeToTimestamp(commentItem
									.optString("time")));

					commentList.add(comment);
				}
			} else {
				moment.setHasComment(0);
			}

			// parse remark json
			JSONObject remarkObject = content
					.getJSONObject("remarkLists");

			// When there is no "Like" key, hasRemark and the like flag are not set here.
			if (remarkObject.has("Like")) {
				JSONObject likeObject = remarkObject
						.getJSONObject("Like");
				if (likeObject != null) {
					JSONArray pidObj_like = likeObject
							.getJSONArray("pids");
					moment.setHasRemark(pidObj_like.length());
					// Pids are walked from the end, so remarks are stored in reverse server order.
					// For example, pids [p1, p2, p3] give hasRemark 3 and remarks p3, p2, p1; the
					// moment is marked liked when ownerId is one of them.
					for (int k = pidObj_like.length() - 1; k >= 0; k--) {

						Remark remark = new Remark();
						remark.setMomentId(moment.getMomentId());
						remark.setPid(pidObj_like
								.optString(k));

						if (pidObj_like.optString(k).equals(ownerId)) {
							moment.setLike(true);
						}

						remark.setType("Like");

						remarkList.add(remark);
					}
				} else {
					moment.setHasRemark(0);
				}

			}
			// Lists are attached only when non-empty, so moments without comments or likes keep
			// the Moment defaults.
			if (commentList.size() > 0) {
				moment.setCommentList(commentList);
			}
			if (remarkList.size() > 0) {
				moment.setRemarks(remarkList);
			}

			momentList.add(moment);
		}

		// carry the locally stored translation over to fetched moments with the same momentId
		List<Moment> momentTempList = MomentsManager.getInstance().getMoments(Util.getCurrentProfileId(), "", "friend");
		// Only stored moments of the current profile with public type "friend" are searched; a
		// fetched moment whose id matches one of them takes that row's translation.
		for(int i = 0;i < momentList.size();i++){
			Moment tempSingleMoment = momentList.get(i);
			for(int k = 0;k < momentTempList.size();k++){
				Moment momentsSingle = momentTempList.get(k);
				if(tempSingleMoment.getMomentId().equals(momentsSingle.getMomentId())){
					tempSingleMoment.setMsgTranslate(momentsSingle.getMsgTranslate());
				}
			}
		}
		
		// An empty batch writes nothing; otherwise every moment goes through insert-or-update, so
		// existing rows are refreshed instead of duplicated.
		if (momentList.size() > 0) {
			MomentsManager.getInstance().saveMoment(momentList);
		}
		
		return momentList;
	}

	@Override
	public void processMsg(String from, PushMessage msg) {

	}

	/**
	 * Only pushes whose source is "MNT" are handled, and each message is cast by its event type.
	 * Unknown event types are skipped, and a null or empty list returns at once.
	 */
	@Override
	public void processMsgs(String from, List<PushMessage> msgList) {
		Print.i(TAG, "Moment processMsgs");

		if (msgList == null || msgList.size() == 0) {
			return;
		}

		for (PushMessage msg : msgList) {

			switch (from) {

			case "MNT":
				String eventType = msg.getEventType();
				if (eventType.equals("MomentAdd")) {
					processMomentAdd((MomentAdd) msg);
				} else if (eventType.equals("MomentDelete")) {
					processMomentDelete((MomentDelete) msg);
				} else if (eventType.equals("MomentModify")) {
					processMomentModify((MomentModify) msg);
				} else if (eventType.equals("RemarkAdd")) {
					processMomentRemarkAdd((RemarkAdd) msg);
				} else if (eventType.equals("CommentAdd")) {
					processMomentCommentAdd((CommentAdd) msg);
				}

				break;
			}
		}
	}

	/**
	 * Like push: refetches the liked moment, updates the notification counter and records a
	 * timeline event built from the push.
	 */
	private void processMomentRemarkAdd(RemarkAdd ra) {

		Print.d(TAG, "[processMoment]RemarkAdd");

		String owner = ra.getPid();

		getMomentFromServer(ra.getPid(), ra.getId());
		addReceiveMomentNotification(ra, owner);
		TimeLineEvent timelineEvent = new TimeLineEvent(ra);

		getTimelineDao().addTimeEvent(timelineEvent);

	}

	private void processMomentCommentAdd(CommentAdd ca) {

		Print.d(TAG, "[processMoment]CommentAdd");

		String owner = ca.getPid();

		// For a comment push, the moment to refetch is the comment's root id.
		getMomentFromServer(ca.getPid(), ca.getRootId());
		addReceiveMomentNotification(ca, owner);
		TimeLineEvent timelineEvent = new TimeLineEvent(ca);

		getTimelineDao().addTimeEvent(timelineEvent);
	}

	/**
	 * New-moment push: refetches the moment, records the timeline event, tells the UI which public
	 * type changed and sets a refresh flag for "all" or "friend". Other public types set no flag.
	 */
	private void processMomentAdd(MomentAdd ma) {

		Print.d(TAG, "[processMoment]MomentAdd");

		String owner = ma.getPid();

		getMomentFromServer(ma.getPid(), ma.getId());
		addReceiveMomentNotification(ma, owner);
		TimeLineEvent timelineEvent = new TimeLineEvent(ma);

		getTimelineDao().addTimeEvent(timelineEvent);
		
		Message msg = Message.obtain();
		msg.what = MomentManagerUiMessage.WHAT_MOMENTS_PUBLICTYPE_REFRESH;
		msg.obj = ma.getPublicType();
		UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
				msg);
		if(ma.getPublicType().equals("all")){
			Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", true);
		}else if(ma.getPublicType().equals("friend")){
			Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", true);
		}
	}

	/**
	 * Same steps as processMomentAdd for an edited moment; addReceiveMomentNotification raises no
	 * system notification here, because that happens only for MomentAdd.
	 */
	private void processMomentModify(MomentModify mm) {

		Print.d(TAG, "[processMoment]MomentModify");

		String owner = mm.getPid();

		getMomentFromServer(mm.getPid(), mm.getId());
		addReceiveMomentNotification(mm, owner);
		TimeLineEvent timelineEvent = new TimeLineEvent(mm);
		getTimelineDao().addTimeEvent(timelineEvent);
		
		Message msg = Message.obtain();
		msg.what = MomentManagerUiMessage.WHAT_MOMENTS_PUBLICTYPE_REFRESH;
		msg.obj = mm.getPublicType();
		UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
				msg);
		if(mm.getPublicType().equals("all")){
			Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", true);
		}else if(mm.getPublicType().equals("friend")){
			Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", true);
		}
	}

	/**
	 * Deletion push: updates the counter and deletes the local row only; no timeline event is
	 * recorded and nothing is fetched.
	 */
	private void processMomentDelete(MomentDelete md) {

		addReceiveMomentNotification(md, md.getPid());

		this.deleteMomentinDB(md.getId());
	}
	
	/**
	 * Writes the per-profile counter that isReceiveMomentNotification checks and notifies
	 * "message" observers. Only MomentAdd pushes also broadcast a system notification.
	 */
	public void addReceiveMomentNotification(MNT mnt, String profileId) {

		int notify = Freepp.getConfig().getInt("key.moments.count", 0);
		Freepp.getConfig().put(
				"key.moments.count" + "_" + profileId,
				notify + 1);
		Freepp.notifyChange("message");

		if (mnt instanceof MomentAdd) {

			sendNotifyForMoment(mnt);
		}

	}

	/**
	 * Builds a timeline event from one timeline item: type and value (id, author, public) come
	 * from "root", and origin, time, tid and action from the item itself. The type defaults to
	 * "Moment". Any missing required field returns null instead of a partly filled event.
	 */
	private TimeLineEvent parseTimelineItem(String author, JSONObject item) {
		TimeLineEvent timeLineEvent = new TimeLineEvent();
		try {
			JSONObject root = item.getJSONObject("root");
			String type = root.optString("type", TYPE_FIELD_MOMENT);
			timeLineEvent.setType(type);
			JSONObject value = root.getJSONObject("value");
			timeLineEvent.setMnt_id(value.getString("id"));
			timeLineEvent.setMnt_author(value
					.getString("author"));
			timeLineEvent
					.setMnt_public(value.getBoolean("public"));
			timeLineEvent.setOrigin(item.getString("origin"));
			timeLineEvent.setTime(item.getString("time"));
			timeLineEvent.setTid(item.getString("tid"));
			timeLineEvent.setAction(item.getString("action"));
			timeLineEvent.setOwner(author);
		} catch (Exception e) {
			return null;
		}
		return timeLineEvent;
	}
	
	/**
	 * Posts WHAT_MOMENT_HAVE_NEW_NOTIFY with no payload; every caller in this class first calls
	 * NewFunctions.setShowNewFuction(16).
	 */
	private void notifyShowHotDot() {
		
		Message msg = Message.obtain();
		msg.what = MomentManagerUiMessage.WHAT_MOMENT_HAVE_NEW_NOTIFY;
		UiEventCenter.post("MOMENTS_MANAGER_TOPIC", 
				msg);
	}
	
	/**
	 * Stores the remark and raises the like count from the in-memory value; for example, hasRemark
	 * 2 becomes 3, and isRemarked is set to 1.
	 */
	public void setLike(Moment moment, Remark remark) {

		getMomentsDao().insertRemark(remark);
		int hasRemark = moment.getHasRemark() + 1;
		getMomentsDao().updateHasRemark(moment.getMomentId(), hasRemark);
		getMomentsDao().updateIsRemarked(moment.getMomentId(), 1);
	}
	
	/**
	 * Requests one moment as the object list [["Moment", momentId]], with remark type "Like". An
	 * empty or null id sends nothing.
	 */
	public void getMomentFromServer(String profileId, String momentId) {
		
		if(TextUtils.isEmpty(momentId)) {
			return;
		}
		Print.d(TAG, "momentId=" + momentId);
		List<List<String>> objectList = new LinkedList<List<String>>();
		List<String> moment = new LinkedList<String>();
		Set<String> remark = new HashSet<String>();
		
		moment.add("Moment");
		moment.add(momentId);
		
		remark.add("Like");
		
		objectList.add(moment);
		MomentsManager.getInstance().requestGetObjects(profileId, objectList, remark);
	}
	
	public void setInvalidMomentinDB(String momentId) {
	
		getMomentsDao().setInvalidMoment(momentId);
	}

	/**
	 * Inserts a single moment and returns its new row id, which sendMoment writes back onto the
	 * moment.
	 */
	public long saveMoment(Moment moment) {
		return getMomentsDao().insertMoment(moment);
	}
	
	public void deleteAllMomentsByAuthorId(String authorId){
		getMomentsDao().deleteAllMomentDatasAboutMntByAuthorId(authorId);
	}
	
	/**
	 * Broadcasts a new-moment notification to NotificationReceiver, naming the author by the name
	 * or alias the current profile knows. Nothing is sent when that name is empty or the message
	 * is not a MomentAdd. The intent carries the formatted text and the current profile id as
	 * extras.
	 */
	private void sendNotifyForMoment(MNT msg) {

		String myProileId = Util.getCurrentProfileId();
		String sender = "";
		if (msg instanceof MomentAdd) {

			sender = Util.getNameOrAlias(((MomentAdd) msg).getAuthor(), myProileId);
		}
		if (!TextUtils.isEmpty(sender)) {
			String content = Freepp.context.getString(R.string.STRID_067_057_1, sender);

			Intent intent = new Intent(new Intent(Freepp.context, NotificationReceiver.class));
			intent.setAction("com.quarovex.freeppmobile.android.moment.add.notification");
			intent.putExtra("com.elvefen.faces.key.invitation.notification.content", content);
			intent.putExtra("com.elvefen.faces.key.invitation.notification.profile.id", myProileId);
			Freepp.context.sendBroadcast(intent);
		}
	}
}
