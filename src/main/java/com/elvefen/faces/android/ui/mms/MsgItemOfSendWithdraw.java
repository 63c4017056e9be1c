/*
 * Shows a one-line notice for a withdrawn message in a chat row. The notice depends on the message
 * direction: a fixed string for a message this user sent, or a formatted string with the other
 * party's name or alias for a message received. Selection and progress calls do nothing.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class MsgItemOfSendWithdraw implements com.elvefen.faces.android.ui.mms.MsgItem {

	private Context mContext;
	private View mRootView;
	private BaseMessage mMsgObj;
	private TextView mContentTV;

	public MsgItemOfSendWithdraw(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;
		mContentTV = (TextView) mRootView.findViewById(R.id.txt_msgGroupTime);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage messageObject, boolean isGroup) {
		mMsgObj = messageObject;
		String str = "", nameOrAlias = "";
		// direction 1 = sent, 2 = received
		if(mMsgObj.getDirection() == 1){
			nameOrAlias = Util.getNameOrAlias(mMsgObj.getMyProfileId(), mMsgObj.getAnotherProfileId());
		}else{
			nameOrAlias = Util.getNameOrAlias(mMsgObj.getAnotherProfileId(), mMsgObj.getMyProfileId());
		}
		
		if (mMsgObj.getDirection() == 1) {
			str = Freepp.context.getString(R.string.STRID_081_086);
		} else if (mMsgObj.getDirection() == 2) {
			str = String.format(Freepp.context.getString(R.string.STRID_081_087),nameOrAlias);
		}
		mContentTV.setText(str);
	}

	@Override
	public void setCheckItem(BaseMessage message, boolean isOpenCheckBox, List<BaseMessage> selectedMsgList) {
	}

	@Override
	public void setProgressValue(String mmsSerialNum, int value) {
		// do nothing
	}

}
