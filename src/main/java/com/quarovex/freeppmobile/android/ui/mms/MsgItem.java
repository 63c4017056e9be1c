/*
 * Contract for one conversation row: its view, content binding, batch-selection state and refresh
 * of download progress.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.view.View;

import com.quarovex.freeppmobile.android.entity.BaseMsg;

import java.util.List;

public interface MsgItem {
	public View getItemView();

	public void setCheckItem(BaseMsg baseMsg, boolean open, List<BaseMsg> checkList);

	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService);

	public void setProgressValue(String msgSerialNum);
}
