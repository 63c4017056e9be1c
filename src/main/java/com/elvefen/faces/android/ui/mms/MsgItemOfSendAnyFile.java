/*
 * Wraps one inflated row view. The constructor finds its children and installs three listeners
 * once. setItemContent rebinds the row to a message each time the list reuses it, so the listeners
 * read the current mMsgObj, not a captured one. setProgressValue updates the row only when the
 * serial number matches the bound message. setCheckItem switches multi-select mode, in which
 * mIsOpen turns off open, long press and resend. The long press casts the context to
 * MsgListActivity, so the context must be that activity.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Chat-list row for a file the user sent: name, size, send status (a resend button once it
 * failed) and the upload progress. A tap opens the local file.
 */
public class MsgItemOfSendAnyFile extends MsgOfBase implements MsgItem {

	/**
	 * Keys are lower-case extensions without the dot; only these eight map to a specific type.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("jpg", "image/*");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("mp3", "audio/*");
		MIME_TYPES.put("mp4", "video/*");
	}

	/** The MIME type to open a file of the given extension with; any other extension gives all types. */
	public static String getMap(String extension) {
		String type = extension == null ? null : MIME_TYPES.get(extension.toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	private View mRootView;
	private Context mContext;
	private View mContentBackground;
	private TextView mFileName;
	private TextView mFileSize;
	private View mUploadLayout;
	private TextView mUploadProgress;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private TextView mNameTV;
	private ImageView mHeaderPhoto;
	private CheckBox mCheckBox;
	private BaseMessage mMsgObj;
	/**
	 * True while the list is in multi-select mode; only setCheckItem sets it.
	 */
	private boolean mIsOpen = false;
	private boolean mIsGroup = false;

	public MsgItemOfSendAnyFile(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;
		mContentBackground = mRootView.findViewById(R.id.layout_mms_content);
		mFileName = (TextView) mRootView.findViewById(R.id.txt_fileName);
		mFileSize = (TextView) mRootView.findViewById(R.id.txt_fileSize);
		mUploadLayout = mRootView.findViewById(R.id.ll_mms_download);
		mUploadProgress = (TextView) mRootView.findViewById(R.id.tv_download_percent);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) mRootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) mRootView.findViewById(R.id.btn_resend);
		mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);

		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// In select mode a long press is consumed but does nothing, so it neither starts
				// selection again nor falls through to the click listener.
				if (mIsOpen) {
					return true;
				}
				((MsgListActivity) mContext).showCheckBox(mMsgObj);
				((MsgListActivity) mContext).setLongClick(false);
				return true;
			}
		});
		mContentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing opens while no local path is recorded; whether the file still exists is
				// not checked here.
				if (mMsgObj == null || TextUtils.isEmpty(mMsgObj.getFileLocal())) {
					return;
				}
				File file = new File(mMsgObj.getFileLocal());
				String name = file.getName();
				// Takes what follows the last dot, or an empty string if there is no dot.
				// "report.final.PDF" gives "PDF", which getMap lower-cases.
				String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI is built from the local path; the chosen type decides which apps are
				// offered.
				intent.setDataAndType(Uri.fromFile(file), getMap(extension));
				try {
					// startActivity throws when no app handles the intent; catching it keeps the
					// tap silent.
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app opens this type
				}
			}
		});
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item order matters: index 0 resends and index 1 deletes, as the handler below
				// expects.
				String[] items = new String[] { mContext.getString(R.string.STRID_050_009),
						mContext.getString(R.string.STRID_050_008) };
				DialogFactory.createSingleChoiceDialog(mContext, null, items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == 0) {
							MessageManager.getInstance().reSendMms(mMsgObj);
						} else if (which == 1) {
							// The local file is removed only if the delete reported at least one
							// row, so a delete that removed nothing keeps the file.
							long deleteCount = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(),
									mMsgObj.getConvId(), mMsgObj.getMyProfileId());
							if (deleteCount > 0 && mMsgObj.getFileLocal() != null) {
								FileUtil.deleteFile(mMsgObj.getFileLocal());
							}
						}
					}
				}).show();
			}
		});
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		// Stored so the listeners, installed once in the constructor, act on the message this
		// reused row now shows.
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		mMsgObj.setGroup(isGroup);
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		// The progress block is hidden on each bind; setProgressValue shows it again when an
		// upload update arrives for this message.
		mUploadLayout.setVisibility(View.GONE);
		// Status 5: sending failed, the resend button replaces status and time
		if (5 == mMsgObj.getSenderStatus()) {
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		} else {
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
			// Status 2 shows empty status text; every other status goes through getSendMsgStatus
			// with the read count and the group flag.
			mSendStatus.setText(mMsgObj.getSenderStatus() == 2 ? ""
					: getSendMsgStatus(mMsgObj.getSenderStatus(), mMsgObj.getReadCount(), mIsGroup));
		}
		// The name falls back to the raw profile ID when the local profile map is missing or has
		// no entry for it.
		MyProfile profile = NIMProfileManager.getInstance().getCurrentLocalProfiles() == null ? null
				: NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
		mNameTV.setText(profile != null ? profile.getName() : mMsgObj.getMyProfileId());
		loadDisplayHeaderImg(mHeaderPhoto, mMsgObj.getMyProfileId());

		String fileName;
		double size;
		// A local file that still exists supplies the name and size. Otherwise the name stored
		// with the message is used, or a fixed string when that is empty, and the stored length
		// gives the size.
		if (!TextUtils.isEmpty(mMsgObj.getFileLocal()) && new File(mMsgObj.getFileLocal()).exists()) {
			fileName = FileChooser.getFileName(mMsgObj.getFileLocal());
			size = FileChooser.getFileSize(mMsgObj.getFileLocal());
		} else {
			fileName = TextUtils.isEmpty(mMsgObj.getFileName()) ? mContext.getString(R.string.STRID_050_067)
					: mMsgObj.getFileName();
			size = mMsgObj.getLength();
		}
		try {
			// Names may be URL-encoded, so "my%20file.txt" becomes "my file.txt" and "+" also
			// becomes a space. A malformed escape throws IllegalArgumentException, and the name is
			// then shown as it is.
			fileName = URLDecoder.decode(fileName, "utf-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// shown as it is
		}
		mFileName.setText(fileName);
		mFileSize.setText(computeUnit(size));
		// Rebinding reapplies select mode from mIsOpen, so a reused row keeps taps off while
		// selection is open.
		mContentBackground.setClickable(!mIsOpen);
		mContentBackground.setLongClickable(!mIsOpen);
	}

	@Override
	public void setProgressValue(String serialNum, int progress) {
		// Progress events arrive for any message; the serial number check keeps a recycled row
		// from showing another message's upload.
		if (mMsgObj == null || !TextUtils.equals(mMsgObj.getMsgSerialNum(), serialNum)) {
			return;
		}
		// At 100 or more the block hides and the text resets to 0% for the next upload. Below 100
		// the percentage takes the place of the time.
		if (progress >= 100) {
			mUploadProgress.setText("0%");
			mUploadLayout.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.VISIBLE);
		} else {
			mUploadLayout.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.GONE);
			mUploadProgress.setText(progress + "%");
		}
	}

	@Override
	public void setCheckItem(BaseMessage msgItem, boolean isOpen, List<BaseMessage> checkList) {
		mIsOpen = isOpen;
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			// The box is checked when checkList contains this message, by BaseMessage equality; a
			// null list leaves it unchecked.
			mCheckBox.setChecked(checkList != null && checkList.contains(msgItem));
			// Resend is made unclickable while selecting, so a tap cannot open the resend or
			// delete dialog during multi-select.
			mResendBnt.setClickable(false);
		} else {
			mCheckBox.setVisibility(View.GONE);
			mResendBnt.setClickable(true);
		}
		mContentBackground.setClickable(!mIsOpen);
		mContentBackground.setLongClickable(!mIsOpen);
	}
}
