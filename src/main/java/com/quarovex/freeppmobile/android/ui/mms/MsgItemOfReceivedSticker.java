/*
 * Binds a received sticker message to a row view, and either displays the sticker or asks
 * StickerManager to fetch it. setItemContent fills the time, sender name and avatar, shows a
 * fallback image, then looks the sticker up by the message content. A ready sticker gets its first
 * frame from the image cache, and one that is not ready triggers a download request. A click plays
 * the animation when the sticker is ready and the view holds an AnimationDrawable, and otherwise
 * repeats the download request. setCheckItem toggles multi-select, and download progress is never
 * shown.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.MsgOfSticker;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MsgItemOfReceivedSticker implements MsgItem {

	/** Logcat输出标识 */
	public final static String TAG = MsgItemOfReceivedSticker.class.getSimpleName();

	// 消息 View
	private View mRootView;
	// 消息
	private BaseMsg mMsgObj;
	// 消息时间
	private TextView mCreateTime;
	// 贴图
	private StickerView mStickerView;

	// 联系人姓名
	private TextView mNameTV;
	// 联系人头像
	private ImageView mHeaderPhoto;

	private View mContentBackground;
	// 选择一条消息的采集段
	private CheckBox mCheckBox;

	private Context mContext;
	private boolean mIsService = false;

	// 是否多选
	private boolean mIsOpen = false;

	/**
	 * Sticker looked up for the bound message in setItemContent; null when StickerManager has none
	 * for that id, which sends both binds and clicks down the download path.
	 */
	private Sticker mSticker;

	public MsgItemOfReceivedSticker(Context context, View view) {
		this.mContext = context;
		this.mRootView = view;

		this.mContentBackground = view.findViewById(R.id.layout_mms_content);
		this.mStickerView = (StickerView) view.findViewById(R.id.img_sticker);
		this.mCreateTime = (TextView) view.findViewById(R.id.txt_receiveTime);
		this.mNameTV = (TextView) view.findViewById(R.id.txt_contactName);
		this.mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
		this.mCheckBox = (CheckBox) view.findViewById(R.id.check_box);

		// 添加长按弹框
		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The cast needs a MsgListActivity context; batch mode starts multi-select from
				// this message, and otherwise the context menu opens.
				MsgListActivity activity = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()) {
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				} else {
					activity.showContextMenu(mMsgObj);
				}
				return false;
			}
		});

		mContentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 点击后直接播放动画
				if (mSticker != null && mSticker.stickerStatus == 2
						&& !TextUtils.isEmpty(mSticker.stickerPath) && new File(mSticker.stickerPath).exists()) {
					// Plays only when the view currently holds an AnimationDrawable; with any
					// other drawable the click does nothing.
					Drawable drawable = mStickerView.getDrawable();
					if (drawable instanceof AnimationDrawable) {
						final AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
						animationDrawable.start();
						mStickerView.startAnim();
					}
				} else {
					Print.d(TAG, "onClick -- Sticker is not exist, so download.");
					// 被动下载
					MsgOfSticker msgOfSticker = new MsgOfSticker();
					// Builds a minimal sticker message from the content and mime only and hands it
					// to StickerManager, the same request setItemContent makes for a sticker that
					// is not ready.
					msgOfSticker.content = mMsgObj.content;
					msgOfSticker.mime = mMsgObj.mime;
					StickerManager.getInstances().onReceivedStickerMessage(msgOfSticker);
				}
			}
		});
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService) {
		this.mMsgObj = msgObj;
		this.mIsService = isService;

		// 设置联系人姓名,头像,和消息内容(文本,已下载图片缩略图或未下载的相关信息)
		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		Contact tempContact = MsgListActivity.m_convContacts.get(msgObj.senderNumber);
		VcardUiEntity tempVcard = MsgListActivity.m_convVcards.get(msgObj.senderNumber);
		mNameTV.setText(ConvMMSUtil.getMmsShowName(msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService));
		ConvMMSUtil.getMmsShowHeaderImg(mHeaderPhoto, msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService);

		// 显示默认图片
		mStickerView.setImageResource(R.drawable.ic_sticker_lose);
		// The message content is used as the sticker id.
		mSticker = StickerManager.getInstances().getStickerByStickerId(mMsgObj.content);

		// Ready means status 2, a non-empty path and the file existing on disk; the click listener
		// applies the same test.
		if (mSticker != null && mSticker.stickerStatus == 2
				&& !TextUtils.isEmpty(mSticker.stickerPath) && new File(mSticker.stickerPath).exists()) {
			Print.d(TAG, String.format(Locale.US, "setItemViews StickerInfo=[%s]", mSticker.toString()));
			// 先显示第一帧
			ImageRequest req = new ImageRequest();
			// The request is keyed by the sticker file path; on a miss the fallback image set
			// above stays.
			req.type = 507;
			req.requester = mMsgObj.msgSerialNum;
			req.key = mSticker.stickerPath;
			ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(req);
			if (result != null && result.getBitmap() != null) {
				mStickerView.setImageBitmap(result.getBitmap());
			}
			// Clickability follows multi-select mode only on this branch; when the sticker is not
			// ready it is left as the previous bind or setCheckItem set it.
			if (mIsOpen) {
				mContentBackground.setClickable(false);
				mContentBackground.setLongClickable(false);
			} else {
				mContentBackground.setClickable(true);
				mContentBackground.setLongClickable(true);
			}
		} else {
			Print.d(TAG, "setItemViews Sticker is not exist.");
			// 被动下载
			MsgOfSticker msgOfSticker = new MsgOfSticker();
			// Every bind of a row whose sticker is not ready repeats this request.
			msgOfSticker.content = mMsgObj.content;
			msgOfSticker.mime = mMsgObj.mime;
			StickerManager.getInstances().onReceivedStickerMessage(msgOfSticker);
		}
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
		// 动画类型贴图不支持下载进度回调更新
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		// Multi-select shows the check box and makes the content area neither clickable, focusable
		// nor long-clickable; leaving it restores click and long click and hides the box.
		mIsOpen = isOpen;
		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// Checked only when checkList contains this message; a null or empty list unchecks it.
			if (checkList != null && checkList.size() > 0 && checkList.contains(baseMsg)) {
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
