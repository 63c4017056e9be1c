/*
 * Binds one sent image message to a reused list row and handles taps on it. The constructor looks
 * up the row's child views and attaches touch, click, long-click and resend handlers, all of which
 * read mMsgObj, so setItemContent must run before the user can touch the row. setItemContent fills
 * in the time and status, shows download progress and the resend button where the status calls for
 * them, paints a placeholder and then asks the image cache for a thumbnail through showThumbnail.
 * A tap collects the serial numbers of every image message in the conversation and opens
 * ViewImageActivity at this message's position. setCheckItem switches the row in and out of batch
 * selection, and setItemContent reapplies that mode.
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
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;
import com.quarovex.freeppmobile.android.utility.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMsgShowTime and getSendMsgStatus are called without a qualifier and are not defined here, so
 * they come from MsgOfBase.
 */
public class MsgItemOfSendImage extends MsgOfBase implements MsgItem {
	
	public static final String TAG = MsgItemOfSendImage.class.getSimpleName();
	
	private Context mContext;
	private View mRootView;
	
	private View mContentBackground;
	private ImageView mPic;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private CheckBox mCheckBox;
	private ImageView m_CoverPicSend;
	
	private View mDownloadLayout;
	private TextView mDownloadProgress;
	
	private BaseMsg mMsgObj;
	
	private MmsManager m_mmsManager;
	private List<BaseMsg> m_msgsList;
	private ArrayList<String> m_msgSerialNum;
	
	/**
	 * Position of this message among the conversation's image messages, sent to the viewer; it
	 * falls back to 0 when the serial number is not found.
	 */
	private int m_index;
	private boolean mIsGroup = false;
	private boolean mIsService = false;
	
	/**
	 * Guards against opening the viewer twice from repeated taps; it is cleared on every exit from
	 * showFullSizeImage and again in setItemContent.
	 */
	private boolean mHasClick = false;
	/**
	 * Mirrors batch selection mode as set by setCheckItem, so that setItemContent can restore
	 * matching clickability on a recycled row.
	 */
	private boolean mIsOpen = false;
	
	public MsgItemOfSendImage(Context context, View rootView){
		mContext = context;
		mRootView = rootView;
		m_msgsList = new ArrayList<BaseMsg>();
		m_msgSerialNum = new ArrayList<String>();
		m_mmsManager = MmsManager.getInstance();
		
		mContentBackground = rootView.findViewById(R.id.layout_mms_content);
		m_CoverPicSend = (ImageView) rootView.findViewById(R.id.img_cover_send);
		mPic = (ImageView) rootView.findViewById(R.id.img_smallPic);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) rootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) rootView.findViewById(R.id.btn_resend);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		//下载进度
		mDownloadLayout = rootView.findViewById(R.id.layout_mms_content_download);
		mDownloadProgress = (TextView) rootView.findViewById(R.id.txt_download_percent);
		
		// While the picture is pressed, a cover view the size of the picture is shown over it, and
		// any other action hides it; returning false leaves the event unconsumed so the click and
		// long-click handlers still run.
		mPic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()){
					case MotionEvent.ACTION_DOWN:
						// The cover is sized on each press because mPic's size depends on the
						// thumbnail currently shown.
						ViewGroup.LayoutParams para = m_CoverPicSend.getLayoutParams();
						para.width = mPic.getWidth();
						para.height = mPic.getHeight();
						m_CoverPicSend.setLayoutParams(para);
						m_CoverPicSend.setVisibility(View.VISIBLE);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						m_CoverPicSend.setVisibility(View.GONE);
						break;
					default:
						m_CoverPicSend.setVisibility(View.GONE);
						break;
				}
				return false;
			}
		});
		
		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// The context must be a MsgListActivity, otherwise this cast throws
				// ClassCastException.
				MsgListActivity activity = (MsgListActivity) mContext;
				
				// With batch mode enabled a long press starts multi-selection with this message;
				// otherwise it opens the context menu for it.
				if(ConvMMSUtil.isEnableBatch()){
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
			public void onClick(View v) {
				MsgListActivity activity = (MsgListActivity) mContext;
				// Taps do nothing unless getPopWindowStatues returns true, and a message with
				// status 1 is ignored.
				if (activity.getPopWindowStatues()){
					switch(mMsgObj.status){
						case 1:
							break;						
						default :
							if(!mHasClick){
								mHasClick = true;
								m_msgsList = m_mmsManager.queryImageMessages(mMsgObj.convId);
								m_msgSerialNum.clear();
								for (int i = 0; i < m_msgsList.size(); ++i) {
									m_msgSerialNum.add(m_msgsList.get(i).msgSerialNum);
								}
								// Example: the conversation's serials are [a, b, c] and this
								// message is b, so m_index is 1; if b were absent, indexOf gives
								// -1 and m_index becomes 0.
								m_index = m_msgSerialNum.indexOf(mMsgObj.msgSerialNum);
								if (m_index == -1) {
									m_index = 0;
								}
								showFullSizeImage();
							}	
							break;
					}					
				}			
			}
		});
		
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgListActivity activity = (MsgListActivity) mContext;
				if (activity.getPopWindowStatues()){
					// Resend needs the local file; without it a toast is chosen by whether
					// external storage is reported available.
					if (!TextUtils.isEmpty(mMsgObj.filePath) && new File(mMsgObj.filePath).exists()){
						v.setVisibility(View.GONE);
						MmsManager.getInstance().reSendMms(mMsgObj.msgSerialNum, mIsGroup, mIsService);
					}else if (!SDCardUtil.getExternalStorageCard()){
						MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.conv_send_mms_sd_error));
					}else {
						MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
					}
				}
			}
		});
	}
	
	private void showFullSizeImage() {
		// The viewer opens when either a local path or forward data exists; a non-forwarded
		// message whose file is gone only shows a toast. If forward is empty, filePath is known to
		// be non-empty at that point, so the File check has a path.
		if (!TextUtils.isEmpty(mMsgObj.filePath) || !TextUtils.isEmpty(mMsgObj.forward)) {
			if(TextUtils.isEmpty(mMsgObj.forward) && !new File(mMsgObj.filePath).exists()) {
				if(!SDCardUtil.getExternalStorageCard()){
					MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.conv_send_mms_sd_error));
				}else {
					MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
				}
				mHasClick = false;
				return;
			} 
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Passes the conversation, the group and service flags, the local path, the serial
			// number and the list index to ViewImageActivity.
			bundle.putString("conv_id", mMsgObj.convId);
			bundle.putBoolean("is_group", mIsGroup);
			bundle.putBoolean("is_service", mIsService);
			bundle.putString("image_path", mMsgObj.filePath);
			bundle.putString("message_id", mMsgObj.msgSerialNum);
			bundle.putInt("message_id_index", m_index);
			intent.putExtras(bundle);
			intent.setClass(mContext, ViewImageActivity.class);
			mContext.startActivity(intent);
			mHasClick = false;
		} else {
			mHasClick = false;
		}
	}
	
	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean IsGroup, boolean IsService) {
		// The row may be reused for another message, so the tap guard and the cover overlay are
		// reset first.
		mHasClick = false;
		mMsgObj = msgObj;
		mIsGroup = IsGroup;
		mIsService = IsService;
		m_CoverPicSend.setVisibility(View.GONE);
		mCreateTime.setText(getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		
		// originalStatus stays 0 when forward is empty, is not valid JSON, or is an empty array
		// (getJSONObject(0) then throws JSONException); otherwise it is read from the first
		// forward entry.
		int originalStatus = 0;
		if(!TextUtils.isEmpty(msgObj.forward)){
			try {
				JSONArray jsonArry = new JSONArray(msgObj.forward);
				JSONObject obj = jsonArry.getJSONObject(0);
				originalStatus = obj.getInt(ConvMMSUtil.FROWARD_STATUS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mSendStatus.setText(getSendMsgStatus(msgObj.status,originalStatus));
		
		// Progress is hidden by default and shown only for status 12, e.g. process 40 displays
		// "40%"; statuses 14 and 15 reset process to 0 on the message object itself.
		mDownloadLayout.setVisibility(View.GONE);
		switch(mMsgObj.status){
		case 12:
			mDownloadLayout.setVisibility(View.VISIBLE);
			mDownloadProgress.setText(new StringBuilder(String.valueOf(mMsgObj.process)).append("%").toString());
			break;
		case 14:
		case 15:
			mMsgObj.process = 0;
			break;
		}
		
		// Status 5 replaces the time and status text with the resend button.
		if(5 == msgObj.status){
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		}else{
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}
		
		//设置默认图片
		Bitmap btm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_mms_receive_right);
		// The placeholder is painted before showThumbnail so a recycled row never keeps the
		// previous message's picture.
		mPic.setImageBitmap(ImageUtil.maskBitmap(btm, R.drawable.bg_mms_send_normal));
		mPic.setScaleType(ImageView.ScaleType.CENTER);
		
		//显示缩略图
		showThumbnail();
		
		// The selection mode is reapplied here because setCheckItem may have run while this row
		// showed another message.
		if (mIsOpen) {
			mResendBnt.setClickable(false);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
		} else {
			mResendBnt.setClickable(true);
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
		}
	
	}
	
	@Override
	public void setProgressValue(String serialNum){
	}
	
	
	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		mIsOpen = isOpen;
		if (isOpen) {
			mResendBnt.setClickable(false);
			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// The checkbox reflects whether checkList contains baseMsg, as decided by
			// List.contains.
			if (checkList != null && checkList.size() > 0 && checkList.contains(baseMsg)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			mResendBnt.setClickable(true);
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			// Leaving selection mode also hides the press cover in case it was left visible.
			m_CoverPicSend.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.GONE);
		}
	}
	
	private void showThumbnail() {
		// A forwarded message with server data but no local file and no thumbnail on disk keeps
		// the placeholder; if the "<serial>-thumb" HTTP task reports FINISHED, MmsManager is asked
		// to retrieve the thumbnail again, and the method returns without querying the cache.
		if(!TextUtils.isEmpty(mMsgObj.server) && TextUtils.isEmpty(mMsgObj.filePath)&& !TextUtils.isEmpty(mMsgObj.forward)){
			if(TextUtils.isEmpty(mMsgObj.thumbPath) || !new File(mMsgObj.thumbPath).exists()){
				//设置默认图片
				Bitmap btm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_mms_receive_right);
				mPic.setImageBitmap(ImageUtil.maskBitmap(btm, R.drawable.bg_mms_send_normal));
				mPic.setScaleType(ImageView.ScaleType.CENTER);
				//需要重新判断缩略图是否存在，是否需要下载
				NewHttpKit.Status status = Freepp.http_kit.query(new StringBuilder(String.valueOf(mMsgObj.msgSerialNum)).append("-thumb").toString());
				if (status == NewHttpKit.Status.FINISHED) {
					MmsManager.getInstance().retriveThumbImg(mMsgObj);
				}
				return;
			}
		}
		
		ImageRequest imageReq = new ImageRequest();
		imageReq.type = 516;
		// Forwarded messages are identified by forwardID, all others by their serial number.
		imageReq.requester = mMsgObj.isForwardMsg ? mMsgObj.forwardID : mMsgObj.msgSerialNum;
		// The thumbnail path is preferred and the full file path is used when no thumbnail path is
		// set.
		imageReq.key = TextUtils.isEmpty(mMsgObj.thumbPath) ? mMsgObj.filePath : mMsgObj.thumbPath;
		// Bounds are fractions of the screen: on a 1080 by 1920 screen the request allows 432 by
		// 768 at most and 216 by 384 at least.
		imageReq.width = ScreenUtil.getInstance().getWidth() * 2 / 5;
		imageReq.m_minWidth = ScreenUtil.getInstance().getWidth() * 1 / 5;
		imageReq.height = ScreenUtil.getInstance().getHeight() * 2 / 5;
		imageReq.m_minHeight = ScreenUtil.getInstance().getHeight() * 1 / 5;
		imageReq.m_picId = R.drawable.bg_mms_send_normal;
		 
		ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(imageReq);	
		// On a cache hit the cached image is redrawn as a bitmap; on a miss the plain placeholder
		// resource replaces the masked one.
		if (null != imgResult && null != imgResult.getBitmap()){
			Bitmap image = ImageUtil.drawableToBitmap(imgResult.newDrawable(mContext));
			mPic.setImageBitmap(image);
			mPic.setScaleType(ImageView.ScaleType.CENTER);
		}else{
			mPic.setImageResource(R.drawable.bg_mms_receive_right);
		}
	}
}
