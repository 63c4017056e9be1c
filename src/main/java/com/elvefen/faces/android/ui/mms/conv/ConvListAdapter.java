package com.elvefen.faces.android.ui.mms.conv;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for the conversation list; each row shows name, avatar, unread count, last message or
 * draft, send status and time, looked up by convId in the maps passed in.
 */
public class ConvListAdapter extends BaseAdapter {

	private static final String TAG = ConvListAdapter.class.getSimpleName();

	private IndexedList                mAllConvsData;
    private Map<String, Draft>         mDrafts;
    
	private ItemViewBuffer             mItemBuffer;
	private Context                    mContext;
	
	public ConvListAdapter(Context context, IndexedList list, Map<String, Draft> drafts) {
		mContext      = context;
		mAllConvsData = list;
		mDrafts       = drafts;
	}

	/** The list to show from now on (the conversations that pass the search filter). */
	public void RefreshList(IndexedList list) {
		mAllConvsData = list;
	}
	
	@Override
	public int getCount() {
		return mAllConvsData.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllConvsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.mms_conv_list_item,null);
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		} else {
			mItemBuffer = (ItemViewBuffer)convertView.getTag();
		}

		// Items are cast to Conversation, so the IndexedList must hold only Conversation objects.
		Conversation convObj = (Conversation)mAllConvsData.get(position);
		
		Draft draft = mDrafts.get(convObj.getConvId());
		
		// The last message tells the send status: status 5 = failed, status 1 = sending
		BaseMessage lastMsg = convObj.getLastMsg();
		boolean failed = lastMsg != null && lastMsg.getDirection() == 1 && lastMsg.getSenderStatus() == 5;
		boolean sending = lastMsg != null && lastMsg.getDirection() == 1 && lastMsg.getSenderStatus() == 1;
		
		// set header image and name; the avatar view is tagged with the thumbnail path so that a
		// downloaded avatar finds its row
		if(convObj.getConvType() == 2){
			mItemBuffer.convNameTV.setText(GroupManager.getInstance().getGroupConvNameWithMemberNum(convObj.getConvId(), convObj));
		} else {
			mItemBuffer.convNameTV.setText(Util.getNameOrAlias(convObj.getConvId(), convObj.getMyProfileId()));
		}
		mItemBuffer.headerPhotoView.setTag(AvatarManager.getAvatarThumbPath(convObj.getConvId()));
		ImageUtil.showOrDownloadAvatar(TAG, mItemBuffer.headerPhotoView, convObj);
		
		
		// 有未读短信
		if(convObj.getUnReadMsgCnt() > 0){
			mItemBuffer.unReadMsgCntTV.setVisibility(View.VISIBLE);
			// Counts above 99 are capped at "99", so 150 unread shows "99".
			mItemBuffer.unReadMsgCntTV.setText(convObj.getUnReadMsgCnt() > 99 ? "99":String.valueOf(convObj.getUnReadMsgCnt()));
		} else {
			mItemBuffer.unReadMsgCntTV.setVisibility(View.GONE);
		}
		
		//最后一条消息  草稿
		if(draft != null && !TextUtils.isEmpty(draft.text)) {
			// A failed message wins over a sending one, and both win over the editing icon when a
			// draft has text.
			if(failed){
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_failed_xh);
			}else if(sending){
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_sending_xh);
			} else {
				mItemBuffer.lastMsgContentTV.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_editing_xh);
			}
			setLastMsgContent(convObj);
		} else if(draft == null && lastMsg != null) {
			checkMsgListStatus(failed, sending);
			
			setLastMsgContent(convObj);
		} else {
			mItemBuffer.lastMsgContentTV.setVisibility(View.GONE);
			mItemBuffer.msgStatusIcon.setVisibility(View.GONE);
		}
		
		// 最后1条短信时间
		if(convObj.getLastMsgTime() > 0){
			// the last message time is in seconds
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(convObj.getLastMsgTime() * 1000));
			mItemBuffer.lastmsgTimeTV.setVisibility(View.VISIBLE);
			mItemBuffer.lastmsgTimeTV.setText(time);
		} else {
			mItemBuffer.lastmsgTimeTV.setVisibility(View.GONE);
		}
		
		// 下划线
		if(position == mAllConvsData.size() - 1){
			mItemBuffer.underLine.setVisibility(View.GONE);
			mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
		} else {
			mItemBuffer.underLine.setVisibility(View.VISIBLE);
			mItemBuffer.wholeLine.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Shows the failed icon if any message failed, else the sending icon, else hides the icon, so
	 * a recycled row never keeps a stale icon.
	 */
	private void checkMsgListStatus(boolean failed, boolean sending) {
		if(failed){
			mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
			mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_failed_xh);
		}else if(sending){
			mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
			mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_sending_xh);
		} else {
			mItemBuffer.msgStatusIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Always makes the content view visible, undoing a GONE left by a recycled row.
	 */
	private void setLastMsgContent(Conversation convObj) {
		BaseMessage lastMsg = convObj.getLastMsg();
		// 最后1条消息
		mItemBuffer.lastMsgContentTV.setVisibility(View.VISIBLE);
		mItemBuffer.lastMsgContentTV.setText(lastMsg == null ? "" : lastMsg.getLastMsgContent(mContext, lastMsg));
		// 最后1条消息内容左侧图片
		int contentLeftDrawableResid = lastMsg == null ? 0 : lastMsg.getLastMsgIconRes();
		mItemBuffer.lastMsgContentTV.setCompoundDrawablesWithIntrinsicBounds(contentLeftDrawableResid, 0, 0, 0);
	}
	
	/**
	 * Holds the row's child views as the view tag so findViewById runs only once per inflated row.
	 */
	private class ItemViewBuffer {
		RelativeLayout rootView;
		ImageView      headerPhotoView;
		TextView       convNameTV;
		TextView       unReadMsgCntTV;
		TextView       lastMsgContentTV;
		TextView       lastmsgTimeTV;
		ImageView      underLine;
		ImageView      wholeLine;
		ImageView      msgStatusIcon;
		
		public ItemViewBuffer(View convertView) {
			rootView         = (RelativeLayout)convertView.findViewById(R.id.root);
			headerPhotoView  = (ImageView)convertView.findViewById(R.id.headerphoto);
			convNameTV       = (TextView)convertView.findViewById(R.id.name);
			unReadMsgCntTV   = (TextView)convertView.findViewById(R.id.txt_msg_count_unread);
			lastMsgContentTV = (TextView)convertView.findViewById(R.id.msgcontent);
			lastmsgTimeTV    = (TextView)convertView.findViewById(R.id.lastmsgtime);
			underLine        = (ImageView)convertView.findViewById(R.id.underline);
			wholeLine        = (ImageView)convertView.findViewById(R.id.whole_underline);
			msgStatusIcon    = (ImageView)convertView.findViewById(R.id.msg_status_icon);
		}
	  
	}
}
