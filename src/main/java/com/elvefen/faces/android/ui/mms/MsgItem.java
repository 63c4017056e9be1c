/*
 * Contract for a message-list row: it exposes its view, binds a message, shows transfer progress
 * and reflects its check state.
 */
package com.elvefen.faces.android.ui.mms;

import android.view.View;

import com.elvefen.faces.android.entity.nim.BaseMessage;

import java.util.List;

public interface MsgItem {


    public View getItemView();

    public void setItemContent(BaseMessage msgObj, boolean flag);

    public void setProgressValue(String msgId, int progress);

    public void setCheckItem(BaseMessage msgObj, boolean bIfCheck, List<BaseMessage> lstMsgs);
}
