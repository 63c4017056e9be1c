/*
 * Binds a received image message to a row view in the message list. The constructor finds the
 * child views and installs the listeners once. For each message, setItemContent fills the time,
 * sender name and avatar, the download indicators and the thumbnail, and setCheckItem switches
 * multi-select mode, whose mIsOpen flag the next setItemContent also applies. A click gathers
 * every image message in the conversation, finds this one's position and opens ViewImageActivity
 * at it, while setProgressValue refreshes the percent text for the bound message only. All
 * listeners act on whatever message setItemContent bound last.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 该界面主要用于接收方的图片消息<br>
 */
public class MsgItemOfReceivedImage extends MsgOfBase implements MsgItem {

	/**
	 * Replaced on each click with every image message of the conversation from MmsManager;
	 * m_msgSerialNum holds their serial numbers in the same order, and m_index is this message's
	 * position in that order.
	 */
	private List<BaseMsg> m_msgsList; // 保存当前会话聊天的图片源
	private ArrayList<String> m_msgSerialNum; // 保存当前会话聊天图片的对应的消息Id
	private int m_index;

	/**
	 * Message currently bound to this row; null until setItemContent runs, and read by every
	 * listener, so they act on the message bound last.
	 */
	private BaseMsg mMsgObj;
	private View mRootView;
	private ImageView mNewMsgSign; // 该消息有无下载
	private ImageView mPic; // 缩略图
	private ImageView m_CoverPicReceived; // 遮盖图
	private View mDownloadLayout;
	private TextView mDownloadProgress; // 当前下载百分比
	private TextView mCreateTime;
	private TextView mNameTV; // 联系人姓名
	private ImageView mHeaderPhoto; // 联系人头像
	private CheckBox mCheckBox; // 选择一条消息的采集段
	private Context mContext;
	private boolean mIsGroup = false;
	private boolean mIsService = false;

	// 长按控制View
	private View mContentBackground;

	// 是否多选
	private boolean mIsOpen = false;

	private MmsManager m_mmsManager;

	public MsgItemOfReceivedImage(Context context, View view) {
		this.mContext = context;
		this.mRootView = view;

		this.m_msgsList = new ArrayList<BaseMsg>();
		this.m_msgSerialNum = new ArrayList<String>();
		this.m_mmsManager = MmsManager.getInstance();

		this.mContentBackground = view.findViewById(R.id.layout_mms_content);
		this.mPic = (ImageView) view.findViewById(R.id.img_smallPic);

		this.m_CoverPicReceived = (ImageView) view.findViewById(R.id.img_cover_received);

		this.mNewMsgSign = (ImageView) view.findViewById(R.id.img_newMsgTip);
		this.mDownloadLayout = view.findViewById(R.id.layout_mms_content_download);
		this.mDownloadProgress = (TextView) view.findViewById(R.id.txt_download_percent);
		this.mCreateTime = (TextView) view.findViewById(R.id.txt_receiveTime);
		this.mNameTV = (TextView) view.findViewById(R.id.txt_contactName);
		this.mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
		mCheckBox = (CheckBox) view.findViewById(R.id.check_box);

		// 按下缩略图时显示遮盖图
		mPic.setOnTouchListener(new View.OnTouchListener() {
			// On press, sizes the cover image to the thumbnail's current width and height and
			// shows it; release, cancel, outside and any other action hide it again.
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewGroup.LayoutParams para;
					para = m_CoverPicReceived.getLayoutParams();

					para.width = mPic.getWidth();
					para.height = mPic.getHeight();
					m_CoverPicReceived.setLayoutParams(para);
					m_CoverPicReceived.setVisibility(View.VISIBLE);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					m_CoverPicReceived.setVisibility(View.GONE);
					break;

				default:
					m_CoverPicReceived.setVisibility(View.GONE);
					break;
				}

				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs after the cover is toggled.
				return false;
			}
		});

		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The context must be a MsgListActivity, or this cast throws ClassCastException.
				MsgListActivity activity = (MsgListActivity) mContext;
				// With batch mode enabled the press enters multi-select starting from this
				// message; otherwise the activity's per-message context menu is shown.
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
			public void onClick(View v) {
				final MsgListActivity activity = (MsgListActivity) mContext;

				// The full-size viewer opens only when the activity's getPopWindowStatues returns
				// true; otherwise the click does nothing.
				if (activity.getPopWindowStatues()) {
					m_msgsList = m_mmsManager.queryImageMessages(mMsgObj.convId);
					m_msgSerialNum.clear();
					for (int i = 0; i < m_msgsList.size(); i++) {
						m_msgSerialNum.add(m_msgsList.get(i).msgSerialNum);
					}
					// Locates this message among the conversation's images: serials [a, b, c] with
					// this message b give index 1, and a message missing from the query falls back
					// to 0.
					m_index = m_msgSerialNum.indexOf(mMsgObj.msgSerialNum);
					if (m_index == -1)
						m_index = 0;
					showFullSizeImage();
				}
			}
		});
	}

	private void showThumbnail() {
		// With a thumbnail path set and the file on disk, the image is asked from the loader
		// cache; otherwise a masked placeholder is shown and a re-fetch may start.
		if (!TextUtils.isEmpty(mMsgObj.thumbPath) && new File(mMsgObj.thumbPath).exists()) {
			ImageRequest imageReq = new ImageRequest();
			imageReq.type = 508;
			imageReq.requester = mMsgObj.msgSerialNum;
			imageReq.key = mMsgObj.thumbPath;
			// 此处为图片控件设定最大和最小尺寸
			imageReq.width = ScreenUtil.getInstance().getWidth() *  2 / 5;
			imageReq.m_minWidth = ScreenUtil.getInstance().getWidth() *  1 / 5;
			imageReq.height = ScreenUtil.getInstance().getHeight() *  2 / 5;
			imageReq.m_minHeight = ScreenUtil.getInstance().getHeight() *  1 / 5;
			// 此处制定加载该控件的时候没有图片显示那么默认显示mPic原始图片
			imageReq.m_picId = R.drawable.bg_mms_receive_normal;
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(imageReq);
			// A null result, or one without a bitmap, shows the plain placeholder instead.
			if (imgResult != null && imgResult.getBitmap() != null) {
					Bitmap image = imgResult.getBitmap();
					mPic.setImageBitmap(image);
					mPic.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				mPic.setImageResource(R.drawable.bg_mms_receive_left);
			}
		} else {
			/**
			 * 显示消息对应的缩略图,如果该缩略图不存在,那么启动查询
			 */
			Bitmap defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_mms_receive_left);
			mPic.setImageBitmap(ImageUtil.maskBitmap(defaultBitmap, R.drawable.bg_mms_receive_normal));
			mPic.setScaleType(ImageView.ScaleType.CENTER);
			// The thumbnail is re-fetched through MmsManager only when the http kit reports the
			// transfer keyed by the serial number plus "-thumb" as FINISHED; any other status
			// leaves the placeholder.
			if (Freepp.http_kit.query(mMsgObj.msgSerialNum + "-thumb") == NewHttpKit.Status.FINISHED) {
				MmsManager.getInstance().retriveThumbImg(mMsgObj);
			}
		}
	}

	/**
	 * Passes the conversation id, message id, group and service flags, local file path and m_index
	 * to ViewImageActivity, so m_index must be set first, as the click listener does.
	 */
	private void showFullSizeImage() {

		Intent intent = new Intent(mContext, ViewImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("conv_id", mMsgObj.convId);
		bundle.putString("message_id", mMsgObj.msgSerialNum);
		bundle.putBoolean("is_group", mIsGroup);
		bundle.putBoolean("is_service", mIsService);
		bundle.putString("image_path", mMsgObj.filePath);
		bundle.putInt("message_id_index", m_index);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService) {
		this.mMsgObj = msgObj;
		this.mIsGroup = isGroup;
		this.mIsService = isService;
		// Hides the press cover so a cover shown for the previously bound message does not carry
		// over.
		m_CoverPicReceived.setVisibility(View.GONE);
		// 设置联系人姓名,头像,和消息内容(文本,已下载图片缩略图或未下载的相关信息)
		mCreateTime.setText(getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		Contact tempContact = MsgListActivity.m_convContacts.get(msgObj.senderNumber);
		VcardUiEntity tempVcard = MsgListActivity.m_convVcards.get(msgObj.senderNumber);
		mNameTV.setText(ConvMMSUtil.getMmsShowName(msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService));
		ConvMMSUtil.getMmsShowHeaderImg(mHeaderPhoto, msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService);

		// 设置相关状态默认不显示
		mNewMsgSign.setVisibility(View.GONE);
		mDownloadLayout.setVisibility(View.GONE);
		// Both indicators are hidden first, so each status turns on only what it needs; unlisted
		// statuses keep both hidden and leave process untouched.
		switch (mMsgObj.status) {
		case 8:
		case 9:
		case 10:
		case 11:
		case 17:
			// Statuses 8 to 11 and 17 show the new-message sign and then fall through into case
			// 14, which resets process to 0 as well.
			mNewMsgSign.setVisibility(View.VISIBLE);
		case 14:
			mMsgObj.process = 0;
			break;

		case 12: // 正在下载
			mDownloadLayout.setVisibility(View.VISIBLE);
			// Shows the stored percentage, e.g. process 45 gives "45%"; later changes come through
			// setProgressValue.
			mDownloadProgress.setText(mMsgObj.process + "%");
			break;

		case 13:
			// Falls through into case 15, so both 13 and 15 reset process to 0.
			mNewMsgSign.setVisibility(View.GONE);
		case 15:
			mMsgObj.process = 0;
			break;
		}
		// 处理缩略图
		showThumbnail();

		// Reapplies the multi-select clickability from setCheckItem, because mIsOpen persists
		// across binds and this method runs for each message.
		if (mIsOpen) {
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
		} else {
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
		}
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
		// Only the row bound to the given serial number updates; the text shows whatever process
		// value the bound message object holds at call time.
		if (mMsgObj != null && mMsgObj.msgSerialNum != null && mMsgObj.msgSerialNum.equals(msgSerialNum)) {
			mDownloadProgress.setText(this.mMsgObj.process + "%");
		}
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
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
			// Leaving multi-select also hides the press cover.
			m_CoverPicReceived.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
