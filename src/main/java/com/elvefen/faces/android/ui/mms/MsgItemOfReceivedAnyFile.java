/*
 * Binds one received file attachment in the message list to its row view and turns taps on the
 * bubble into download, cancel or open actions. The constructor looks up the row's child views
 * once and installs the click and long-click listeners. setItemContent fills those views from a
 * BaseMessage and stores it in mMsgObj, which the listeners read, so it must run before any tap is
 * handled. The message's download status drives both what the row shows and what a tap does: offer
 * a download after a confirm dialog, cancel a running one, or hand a downloaded file to another
 * app chosen by extension. setProgressValue updates the progress text for the matching serial
 * number, and setCheckItem switches the row into multi-select mode through mIsOpen.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MsgItemOfReceivedAnyFile extends MsgOfBase implements MsgItem {

    /**
     * Row view passed in by the caller; every child view is looked up from it, and getItemView
     * returns it unchanged.
     */
    private View mRootView;

    private Context mContext;

    private View mContentBackground;

    private TextView mFileName;

    private TextView mFileSize;

    private ImageView mNewMsgSign;

    private View mDownloadLayout;

    private TextView mDownloadProgress;

    private TextView mCreateTime;

    private TextView mNameTV;

    private ImageView mHeaderPhoto;
    /**
     * Message bound by the last setItemContent call and null until then; both listeners read it
     * without a null check, so binding must happen before the row can be tapped.
     */
    private BaseMessage mMsgObj;

    private boolean mIsService = false;

    private CheckBox mCheckBox;

    /**
     * True while the list is in multi-select mode, as set by setCheckItem; it blocks the
     * long-press action and makes setItemContent keep the bubble non-clickable.
     */
    private boolean mIsOpen = false;

    /**
     * Group flag from the last setItemContent call, kept so the cancel branch of the click
     * listener can rebind with the same value.
     */
    private boolean mIsGroup = false;

    /**
     * Looks up each child view once; none of the lookups are checked, so the row layout must
     * contain every id used here. The name view starts visible and stays so unless its text is
     * never set.
     */
    public MsgItemOfReceivedAnyFile(Context context, View rootView) {
        this.mContext = context;
        this.mRootView = rootView;
        mContentBackground = mRootView.findViewById(R.id.layout_mms_content);
        mFileName = (TextView) mRootView.findViewById(R.id.txt_fileName);
        mFileSize = (TextView) mRootView.findViewById(R.id.txt_fileSize);
        mNewMsgSign = (ImageView) mRootView.findViewById(R.id.img_newMsgTip);
        mDownloadLayout = mRootView.findViewById(R.id.ll_mms_download);
        mDownloadProgress = (TextView) mRootView.findViewById(R.id.tv_download_percent);
        mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
        mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
        mNameTV.setVisibility(View.VISIBLE);
        mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
        mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);

        // The receive background set here is the drawable that later gets the dimming color filter
        // while a download runs.
        mContentBackground.setBackgroundResource(R.drawable.bg_mms_receive);

        // A long press starts multi-select with this message through the hosting MsgListActivity,
        // so the context must be that activity for the casts to succeed.
        mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed, so its release does not also open or download the
                // file.
                if (mIsOpen) {
                    return true;
                }
                ((MsgListActivity) mContext).showCheckBox(mMsgObj);
                ((MsgListActivity) mContext).setLongClick(false);
                return true;
            }
        });
        // The tap action is picked from the download status: cancel while downloading, open once
        // downloaded with a local path, and otherwise ask before downloading.
        mContentBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 4: downloading, 3: download cancelled/failed, 2: downloaded
                if (4 == mMsgObj.getFileDownloadStatus()) {
                    // Status is set to 3 before rebinding, so setItemContent resets the progress
                    // text to 0% and hides the download area; the dimming added when the download
                    // started is then cleared.
                    mMsgObj.setFileDownloadStatus(3);
                    MessageManager.getInstance().cancelCommand(mMsgObj);
                    setItemContent(mMsgObj, mIsGroup);
                    mContentBackground.getBackground().clearColorFilter();
                } else if (2 == mMsgObj.getFileDownloadStatus()
                        && mMsgObj.getFileLocal() != null) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");

                    File file = new File(mMsgObj.getFileLocal());
                    // A lower-cased copy makes extension matching case-insensitive, e.g. CLIP.MP4
                    // matches mp4; only the trailing characters are compared, with no dot
                    // required.
                    String fileString = mMsgObj.getFileLocal().toLowerCase();

                    if (fileString.endsWith("mpg") || fileString.endsWith("mp4")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri videoUri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName()
                                    + ".android7.fileprovider", file);
                            intent.setDataAndType(videoUri, "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "video/*");
                        }
                    } else if (fileString.endsWith("mp3")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri videoUri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName()
                                    + ".android7.fileprovider", file);
                            intent.setDataAndType(videoUri, "audio/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "audio/*");
                        }
                    } else if (fileString.endsWith("bmp") || fileString.endsWith("gif") || fileString.endsWith("jpg")
                            || fileString.endsWith("png")) {
                        // Relaxed VM policy lets file:// URIs be passed to other apps on N and later
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        // All four image extensions use the MIME type that getMap returns for jpg.
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("jpg"));
                    } else if (fileString.endsWith("txt")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("txt"));
                    } else if (fileString.endsWith("html")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("html"));
                    } else if (fileString.endsWith("apk")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("apk"));
                    } else if (fileString.endsWith("pdf")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("pdf"));
                    } else if (fileString.endsWith("pptx")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        // A pptx file uses the type that getMap returns for ppt.
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap("ppt"));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        // Any other extension passes an empty key to getMap, and its result
                        // becomes the intent type.
                        intent.setDataAndType(Uri.fromFile(file), MsgItemOfSendAnyFile.getMap(""));
                    }

                    // Launches whichever app handles the chosen URI and type directly; no chooser
                    // is built.
                    mContext.startActivity(intent);
                } else {
                    // Reached when the file is not downloaded, or when it is marked downloaded but
                    // has no local path; the user confirms before a download starts.
                    DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String downloadUrl = null;
                            if (mMsgObj.getFilePath() != null && !"".equals(mMsgObj.getFilePath())) {
                                downloadUrl = mMsgObj.getFilePath();
                            }
                            if (downloadUrl == null && mMsgObj.getFilePath() != null && !"".equals(mMsgObj.getFilePath())) {
                                downloadUrl = mMsgObj.getFilePath();
                            }
                            // A download starts only when the message has a non-empty file path;
                            // otherwise the dialog just closes.
                            if (downloadUrl != null) {
                                // Shows the progress area, marks status 4 so the next tap cancels,
                                // and dims the bubble with a translucent filter until progress
                                // reaches 100 or the download is cancelled.
                                mDownloadLayout.setVisibility(View.VISIBLE);
                                mCreateTime.setVisibility(View.GONE);
                                mMsgObj.setFileDownloadStatus(4);
                                mContentBackground.getBackground().setColorFilter(
                                        mContext.getResources().getColor(R.color.trgb_33000000), PorterDuff.Mode.SRC_ATOP);
                                MessageManager.getInstance().retrieveAttachment(mMsgObj);
                            }
                            dialog.dismiss();
                        }
                    };
                    DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    // The dialog uses the constructor's context parameter, an empty title, and a
                    // message and OK/Cancel labels taken from string resources.
                    DialogFactory.createAlertDialogWithOKAndCancel(context, "", context.getString(R.string.STRID_052_007),
                            context.getString(R.string.STRID_000_001), context.getString(R.string.STRID_000_002), listenerOK,
                            listenerCancel).show();
                }

            }
        });
    }

    @Override
    public View getItemView() {
        return mRootView;
    }

    /**
     * Rebinds the row to messageObj. Because rows are reused, the new-file sign, download area and
     * time are reset to defaults before the status switch adjusts them. The group flag is also
     * written onto the message itself.
     */
    @Override
    public void setItemContent(BaseMessage messageObj, boolean isGroup) {
        this.mMsgObj = messageObj;
        this.mIsGroup = isGroup;
        mMsgObj.setGroup(mIsGroup);
        mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
        mNewMsgSign.setVisibility(View.GONE);
        mDownloadLayout.setVisibility(View.GONE);
        mCreateTime.setVisibility(View.VISIBLE);
        // Status 0 falls through into 1, so both show the new-file sign. Status 3 resets the
        // progress text so a later download starts from 0%. Status 4 hides the time, and the
        // progress area stays hidden until setProgressValue shows it.
        switch (mMsgObj.getFileDownloadStatus()) {
            case 0: {
                mNewMsgSign.setVisibility(View.VISIBLE);
            }
            case 1: {
                mNewMsgSign.setVisibility(View.VISIBLE);
            }
                break;
            case 2: {
                mNewMsgSign.setVisibility(View.GONE);
                mContentBackground.getBackground().clearColorFilter();
            }
                break;
            case 3: {
                mDownloadProgress.setText("0%");
                mDownloadLayout.setVisibility(View.GONE);
            }
                break;
            case 4: {
                mNewMsgSign.setVisibility(View.GONE);
                mCreateTime.setVisibility(View.GONE);
            }
                break;
            default:
                break;
        }

        String myProfileId = mMsgObj.getMyProfileId();
        String anotherProfileId = mMsgObj.getAnotherProfileId();
        String convId = mMsgObj.getConvId();
        // A group message names its sender through ConvMsgUtil, and DeviceManager may then
        // substitute a robot name. A one-to-one message uses the stored profile name; with no
        // profile, the name view keeps whatever text the reused row last had.
        if (mIsGroup) {
            String senderName = ConvMsgUtil.getMemberName(myProfileId, anotherProfileId, convId,
                    mIsGroup, mMsgObj);
            senderName = DeviceManager.getInstance().getRobotName(anotherProfileId, senderName);
            mNameTV.setText(senderName);
            mNameTV.setVisibility(View.VISIBLE);
        } else {
            BaseProfile profile = NIMProfileManager.getInstance().getProfileDao()
                    .getBaseProfile(anotherProfileId);
            if (profile != null) {
                String senderName = profile.getName();
                mNameTV.setText(senderName);
                mNameTV.setVisibility(View.VISIBLE);
            }
        }
        loadSenderHeaderImg(mHeaderPhoto, mMsgObj);

        String size = null;
        String fileName = null;
        // After a download, the size and name come from the local file. Before that, they come
        // from the message's length and name, with a string resource as the name when it is empty.
        // In both cases size holds a string that is parsed back to a double below.
        if (2 == mMsgObj.getFileDownloadStatus() && !TextUtils.isEmpty(mMsgObj.getFileLocal())) {
            size = String.valueOf(FileChooser.getFileSize(mMsgObj.getFileLocal()));
            fileName = FileChooser.getFileName(mMsgObj.getFileLocal());
        } else {
            size = String.valueOf(mMsgObj.getLength());
            fileName = TextUtils.isEmpty(mMsgObj.getFileName()) ? mContext.getString(R.string.STRID_050_067) : mMsgObj.getFileName();
        }
        try {
            // Names may arrive URL-encoded, e.g. my%20file.pdf becomes my file.pdf, and a plus
            // sign also decodes to a space. Java always supports utf-8, so the catch does not run
            // in practice.
            fileName = URLDecoder.decode(fileName, "utf-8");
            mFileName.setText(fileName);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        mFileSize.setText(computeUnit(Double.parseDouble(size)));
        // Reapplies the multi-select state so that a reused row does not become clickable while
        // selection is open.
        if (mIsOpen) {
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
        } else {
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
        }
    }

	/**
	 * Progress events are matched by serial number, so only the row bound to that message reacts
	 * and reused rows never show another download's progress. At 100 the row returns to its idle
	 * look (progress reset, dimming removed, time shown); any other value shows the percent, e.g.
	 * 42 shows 42%. The message's status is not changed here.
	 */
	@Override
	public void setProgressValue(String serialNum, int progress) {
		if (mMsgObj != null && mMsgObj.getMsgSerialNum() != null && mMsgObj.getMsgSerialNum().equals(serialNum)) {
			if (progress == 100) {
				mDownloadProgress.setText("0%");
				mDownloadLayout.setVisibility(View.GONE);
				mContentBackground.getBackground().clearColorFilter();
				mCreateTime.setVisibility(View.VISIBLE);
			} else {
				mDownloadLayout.setVisibility(View.VISIBLE);
				mCreateTime.setVisibility(View.GONE);
				mDownloadProgress.setText(progress + "%");
			}
		}
	}

	/**
	 * Enters or leaves multi-select. While it is open, the bubble ignores taps and long presses,
	 * and the checkbox is ticked only if msgItem is in a non-empty list. Closing restores clicks
	 * and long clicks and hides the checkbox.
	 */
	@Override
	public void setCheckItem(BaseMessage msgItem, boolean state, List<BaseMessage> list) {
		mIsOpen = state;
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			if (list != null && list.size() > 0 && list.contains(msgItem)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
