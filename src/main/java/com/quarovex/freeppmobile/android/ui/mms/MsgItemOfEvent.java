/*
 * Row for event messages that only shows the message content text; it has no checkbox or progress,
 * so those two methods do nothing.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;

import java.util.List;

public class MsgItemOfEvent implements MsgItem{
	private Context mContext;
	private View mRootView;
	private BaseMsg mMsgObj;
	private TextView mContentTV;
	
	public MsgItemOfEvent(Context c,View rootView){
		mContext = c;
		mRootView = rootView;
		mContentTV = (TextView) rootView.findViewById(R.id.txt_msgEvent);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService) {
		// The group and service flags are ignored, and the content text is set unchanged.
		mMsgObj = msgObj;
		mContentTV.setText(mMsgObj.content);
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
		
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean open, List<BaseMsg> checkList) {
		
	}

}
