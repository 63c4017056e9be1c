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
import com.elvefen.faces.android.entity.BaseConv;
import com.elvefen.faces.android.entity.BaseMsg;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.entity.SpecialService;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.impl.MmsManager;
import com.elvefen.faces.android.utility.ConvMMSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for the conversation list; each row shows name, avatar, unread count, last message or
 * draft, send status and time, looked up by convId in the maps passed in.
 */
public class ConvListAdapter extends BaseAdapter {

	private IndexedList                mAllConvsData;
	private Map<String, Contact>	   mContacts;
    private Map<String, VcardUiEntity> mVcards;
    private Map<String, Draft>         mDrafts;
    private Map<String, List<BaseMsg>> mLastToTopMags;
    
	private ItemViewBuffer             mItemBuffer;
	private Context                    mContext;
	private MmsManager                 mMmsManager;
	
	public ConvListAdapter(Context context, IndexedList list, 
			Map<String, Contact> contacts, Map<String, VcardUiEntity> vcards, 
			Map<String, Draft> drafts, Map<String, List<BaseMsg>> lasttotopmsgs) {
		mContext      = context;
		mAllConvsData = list;
		mContacts     = contacts;
		mVcards       = vcards;
		mMmsManager   = MmsManager.getInstance();
		mDrafts       = drafts;
		mLastToTopMags= lasttotopmsgs;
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

		// Items are cast to BaseConv, so the IndexedList must hold only BaseConv objects.
		BaseConv convObj = (BaseConv)mAllConvsData.get(position);
		
		Draft draft = mDrafts.get(convObj.convId);
		
		List<BaseMsg> lastToTopMags = mLastToTopMags.get(convObj.convId);
		// Built fresh for every row so status from a recycled view never leaks into this one.
		List<BaseMsg> failMsgs = new ArrayList<BaseMsg>();
		List<BaseMsg> sendingMsgs = new ArrayList<BaseMsg>();
		
		// outgoing messages: status 5 = failed, status 1 = sending
		if(lastToTopMags != null && lastToTopMags.size() > 0){
			for (BaseMsg msg : lastToTopMags) {
				if(msg.direction == 1 && msg.status == 5){
					failMsgs.add(msg);
				}
				if(msg.direction == 1 && msg.status == 1){
					sendingMsgs.add(msg);
				}
			}
		}
		
		// set header image and name
		if(convObj.convType == 1){
			Contact tempContact = mContacts.get(convObj.convId);
			VcardUiEntity tempVcard = mVcards.get(convObj.convId);
			SpecialService tmpService = null;
			if(convObj.isService){
				tmpService = mMmsManager.getSpecialServiceInfo(convObj.convId);
			}
			mItemBuffer.convNameTV.setText(ConvMMSUtil.getMmsShowName(convObj.convId, tempContact, tempVcard, tmpService, convObj.isService));
			ConvMMSUtil.getMmsShowHeaderImg(mItemBuffer.headerPhotoView, convObj.convId, tempContact, tempVcard, tmpService, convObj.isService);
		} else if(convObj.convType == 2){
			String convName = null;
			if(!TextUtils.isEmpty(convObj.convName)){
				convName = convObj.convName;
			}else {
				convName = ConvMMSUtil.getConvName(convObj.convUserNumbers, mContacts, mVcards);
			}
			// The count adds one to the member numbers, e.g. three numbers show as "Name(4)";
			// Locale.US keeps the digits ASCII.
			convName = String.format(Locale.US, "%s(%d)", convName, convObj.convUserNumbers.size()+1);
			
			mItemBuffer.convNameTV.setText(convName);
			mItemBuffer.headerPhotoView.setImageResource(R.drawable.ic_mms_conv_photo);
		}
		
		
		// 有未读短信
		if(convObj.unReadMsgCnt > 0){
			mItemBuffer.unReadMsgCntTV.setVisibility(View.VISIBLE);
			// Counts above 99 are capped at "99", so 150 unread shows "99".
			mItemBuffer.unReadMsgCntTV.setText(convObj.unReadMsgCnt > 99 ? "99":String.valueOf(convObj.unReadMsgCnt));
		} else {
			mItemBuffer.unReadMsgCntTV.setVisibility(View.GONE);
		}
		
		//最后一条消息  草稿
		if(draft != null && !TextUtils.isEmpty(draft.text)) {
			// A failed message wins over a sending one, and both win over the editing icon when a
			// draft has text.
			if(failMsgs != null && failMsgs.size() > 0){
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_failed_xh);
			}else if(sendingMsgs != null && sendingMsgs.size() > 0){
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_sending_xh);
			} else {
				mItemBuffer.lastMsgContentTV.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
				mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_editing_xh);
			}
			setLastMsgContent(convObj);
		} else if(draft == null && convObj.lastMsg != null) {
			checkMsgListStatus(failMsgs, sendingMsgs);
			
			setLastMsgContent(convObj);
		} else {
			mItemBuffer.lastMsgContentTV.setVisibility(View.GONE);
			mItemBuffer.msgStatusIcon.setVisibility(View.GONE);
		}
		
		// 最后1条短信时间
		if(convObj.lastMsgTime > 0){
			String date = ConvMMSUtil.getShowDate(convObj.lastMsgTime, mContext);
			String time = ConvMMSUtil.getShowTime(convObj.lastMsgTime);
			mItemBuffer.lastmsgTimeTV.setVisibility(View.VISIBLE);
			mItemBuffer.lastmsgTimeTV.setText(new StringBuilder(String.valueOf(date)).append(" ").append(time).toString());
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
	private void checkMsgListStatus(List<BaseMsg> failMsgs,
			List<BaseMsg> sendingMsgs) {
		if(failMsgs != null && failMsgs.size() > 0){
			mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
			mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_failed_xh);
		}else if(sendingMsgs != null && sendingMsgs.size() > 0){
			mItemBuffer.msgStatusIcon.setVisibility(View.VISIBLE);
			mItemBuffer.msgStatusIcon.setImageResource(R.drawable.ico_mms_msg_list_sending_xh);
		} else {
			mItemBuffer.msgStatusIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Always makes the content view visible, undoing a GONE left by a recycled row.
	 */
	private void setLastMsgContent(BaseConv convObj) {
		// 最后1条消息
		mItemBuffer.lastMsgContentTV.setVisibility(View.VISIBLE);
		mItemBuffer.lastMsgContentTV.setText(ConvMMSUtil.getContent(mContext, convObj.lastMsg));
		// 最后1条消息内容左侧图片
		int contentLeftDrawableResid = ConvMMSUtil.getContentIconResId(convObj.lastMsg);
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
