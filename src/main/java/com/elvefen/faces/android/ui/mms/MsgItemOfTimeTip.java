/*
 * Shows a date separator in the chat list built from the message's creation time. Selection and
 * progress calls have no effect on this row.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;

import java.util.List;
import java.util.Locale;

public class MsgItemOfTimeTip implements MsgItem {

	private BaseMessage mMsgObj;
	private Context mContext;
	private View mRootView;
	private TextView mContentTV;

	public MsgItemOfTimeTip(Context context, View rootView) {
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

		// The string joins two parts with a space: the date with year from DateUtils, then the
		// weekday name. Both parts are built from the same creation timestamp with the context's
		// locale settings, and Locale.US only affects the joining format.
		String str = String.format(Locale.US, "%s %s", DateUtils.formatDateTime(mContext, mMsgObj.getMsgCreateTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR), DateUtils.formatDateTime(mContext, mMsgObj.getMsgCreateTime(), DateUtils.FORMAT_SHOW_WEEKDAY));
		mContentTV.setText(str);
	}

	@Override
	public void setCheckItem(BaseMessage message, boolean isOpenCheckBox, List<BaseMessage> selectedMsgList) {
		// do nothing
	}

	@Override
	public void setProgressValue(String mmsSerialNum, int value) {
		// do nothing
	}
}
