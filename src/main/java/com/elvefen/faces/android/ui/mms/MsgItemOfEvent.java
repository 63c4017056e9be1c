/*
 * Renders system event messages, such as joins, leaves and group setting changes, in a single
 * clickable TextView row. setItemContent builds the text from the message type through ConvMsgUtil
 * helpers, and falls back to the raw content for other types. The progress and check callbacks of
 * MsgItem do nothing here.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;

public class MsgItemOfEvent implements MsgItem, View.OnClickListener {

    private static final String TAG = MsgItemOfEvent.class.getSimpleName();

    private Context mContext;
    private View mRootView;
    private TextView mContentTV;
    private BaseMessage mMsgObj;

    /**
     * The root view must contain R.id.txt_msgEvent, or the listener setup fails.
     */
    public MsgItemOfEvent(Context context, View rootView) {
        this.mContext = context;
        this.mRootView = rootView;
        mContentTV = (TextView) rootView.findViewById(R.id.txt_msgEvent);
        mContentTV.setOnClickListener(this);
    }




    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public void setItemContent(BaseMessage msgObj, boolean isGroup) {
        this.mMsgObj = msgObj;
        // Raw content is the default. It stays in place for any type not listed below, and the
        // text width is then left at its last value.
        SpannableString content = new SpannableString(mMsgObj.getContent());
        // Types 16, 17, 29 and 31 to 34 are built by ConvMsgUtil helpers and wrap their content.
        // Type 24 shows the raw content at full width. For example, a type 17 message shows
        // buildLeftEventText's result, sized to the text.
        if (mMsgObj.getType() == 16) {
            content = ConvMsgUtil.buildJoinEventText(mContext, mMsgObj);
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if  (mMsgObj.getType() == 17) {
            content = new SpannableString(ConvMsgUtil.buildLeftEventText(mContext, mMsgObj));
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (mMsgObj.getType() == 24) {
            content = new SpannableString(mMsgObj.getContent());
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (mMsgObj.getType() == 29) {
            content = ConvMsgUtil.buildSettingGroupEventText(mContext, mMsgObj);
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (mMsgObj.getType() == 31) {
            content = new SpannableString(ConvMsgUtil.buildEventText(mContext, mMsgObj));
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (mMsgObj.getType() == 32) {
            content = new SpannableString(ConvMsgUtil.buildEventText(mContext, mMsgObj));
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (mMsgObj.getType() == 33) {
            content = new SpannableString(ConvMsgUtil.buildEventText(mContext, mMsgObj));
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if(mMsgObj.getType() == 34){
            content = new SpannableString(ConvMsgUtil.buildEventText(mContext, mMsgObj));
            mContentTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        mContentTV.setText(content);
        // LinkMovementMethod makes clickable spans in the built text respond to taps.
        mContentTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setProgressValue(String msgId, int progress) {

    }

    @Override
    public void setCheckItem(BaseMessage msgObj, boolean bIfCheck, List<BaseMessage> lstMsgs) {

    }

    @Override
    public void onClick(View v) {
        Print.d(TAG, "onClick");
    }
}
