/*
 * Shows a date separator row. For each bound message it formats msgCreateTime twice, once with
 * date and year and once as the weekday, and joins the two with a space. It has no selection or
 * progress behaviour.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;

import java.util.List;
import java.util.Locale;

public class MsgItemOfTimeTip implements MsgItem
{
	private Context mContext;
	private View mRootView;
	private BaseMsg mMsgObj;
	private TextView mContentTV;
	public MsgItemOfTimeTip(Context c, View rootView)
	{
		this.mContext = c;
		this.mRootView = rootView;
		this.mContentTV = (TextView)rootView.findViewById(R.id.txt_msgGroupTime);
	}
	
	public View getItemView()
	{
		return this.mRootView;
	}

	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService)
	{
		this.mMsgObj = msgObj;
		// msgCreateTime is read as epoch milliseconds by DateUtils.formatDateTime, which also
		// applies the device locale. String.format only joins the two parts.
		String time = String.format(Locale.US, "%s %s", 
				DateUtils.formatDateTime(mContext, mMsgObj.msgCreateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
				DateUtils.formatDateTime(mContext, mMsgObj.msgCreateTime, DateUtils.FORMAT_SHOW_WEEKDAY));
		this.mContentTV.setText(time);
	}


	@Override
	public void setProgressValue(String msgSerialNum) {
	}


	/**
	 * Left empty, so a time tip never shows a check box or reacts to selection mode.
	 */
	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen,List<BaseMsg> checkList) {
		
	}
}
