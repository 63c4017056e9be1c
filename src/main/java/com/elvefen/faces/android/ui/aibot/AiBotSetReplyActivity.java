/*
 * Lets the user edit the current profile's AI bot auto-reply settings: an on/off switch, a reply
 * text and four reply-scene toggles. The stored profile for Util.getCurrentProfileId() is read
 * once in onCreate into boolean fields. The toggles flip those fields and redraw their images, so
 * the views only mirror the fields. Save validates the fields, writes them back into the profile
 * and pushes a SetProfileBot command through CommandManager, keeping the returned id. The activity
 * listens on NIMHttpCallbackManager, and when the response with that tag arrives,
 * handleSetProfileBotResult stores the profile on success and closes the screen in every case.
 */
package com.elvefen.faces.android.ui.aibot;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetProfileBot;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

public class AiBotSetReplyActivity extends BaseActivity implements NIMHttpUICallbackListener{
    private ImageView mIvBack;
    private RelativeLayout mRlAutoReply;
    private RelativeLayout mRlCommunity;
    private RelativeLayout mRlData;
    private Button btn_save;
    private ScrollView mScrollView;
    private EditText etContent;
    private ImageView ivAutoState;
    private LinearLayout ll_msg;
    private LinearLayout ll_voip;
    private LinearLayout ll_video_chat;
    private LinearLayout ll_group;
    private ImageView iv_msg;
    private ImageView iv_voip;
    private ImageView iv_video_chat;
    private ImageView iv_group;
    private Context mContext;
    /**
     * Holds the id that CommandManager.pushCommand returned for the last save. callBackUIListener
     * compares it with each response's tag, so it handles only the reply to this screen's own
     * request.
     */
    private int currentRequestId;
    /**
     * These are working copies of the switch and the four scene checkboxes. They start false and
     * stay false when no profile or no reply scene is stored, and only saveAiBotProfile writes
     * them back into mAiBotProfile.
     */
    private boolean autoStateValue = false;
    private boolean setMsgValue = false;
    private boolean setVoipValue = false;
    private boolean setVideoChatValue = false;
    private boolean setGroupValue = false;

    private AiBotProfile mAiBotProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered before any command is pushed, so the SetProfileBot response can reach
        // callBackUIListener.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        // Must run before findViews, which reads mAiBotProfile and the flags to set the initial
        // text and check images.
        initDataAiBotProfile();
        setContentView(R.layout.activity_aibot_set_reply);

        findViews();
    }

    private void initDataAiBotProfile() {
        // The query may return null; findViews and saveAiBotProfile both check for that, and
        // saving then shows an error toast instead of sending.
        mAiBotProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid(Util.getCurrentProfileId());
        if (mAiBotProfile != null) {
            autoStateValue = mAiBotProfile.isIsAutoReply();
            if (mAiBotProfile.getReplyScene() != null) {
                setMsgValue = mAiBotProfile.getReplyScene().isReceivemsg();
                setVoipValue = mAiBotProfile.getReplyScene().isReceivevoip();
                setVideoChatValue = mAiBotProfile.getReplyScene().isReceivevideo();
                setGroupValue = mAiBotProfile.getReplyScene().isReceivegroupfocus();
            }
        }
    }

    private void findViews() {
        findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
        mIvBack = (ImageView) findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        etContent = (EditText) findViewById(R.id.et_content);
        // Lets a multi-line reply scroll inside the ScrollView. While the text can scroll, the
        // parent is told not to intercept the gesture, and that hold is released on ACTION_UP.
        // Returning false keeps the EditText's own touch handling.
        etContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_content) {
                    if (canVerticalScroll(etContent)) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                return false;
            }
        });
        // Stored reply text is shown only when it is non-empty; otherwise the field keeps what the
        // layout gives it.
        if (mAiBotProfile != null) {
            if (!TextUtils.isEmpty(mAiBotProfile.getReplyContent())) {
                etContent.setText(mAiBotProfile.getReplyContent());
            }
        }



        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setBackgroundColor(ThemeUtils.getColorByIndex());
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks apply only when auto reply is on: then the text must be non-empty and at
                // least one scene must be selected. With auto reply off, the current text and
                // scenes are saved unchecked, even if empty.
                if (autoStateValue) {
                    if (TextUtils.isEmpty(etContent.getText().toString())) {
                        showAlertDialogWithOK("", getString(R.string.STRID_075_037), null);
                        return;
                    }
                    if (!setMsgValue
                            && !setVoipValue
                            && !setVideoChatValue
                            && !setGroupValue) {
                        showAlertDialogWithOK("", getString(R.string.STRID_075_038), null);
                        return;
                    }

                }

                // Without a connection the screen closes without sending, so unsaved edits are
                // dropped.
                if (HttpUtil.isInternetAvailable()) {
                    saveAiBotProfile();
                } else {
                    Print.toast(getString(R.string.STRID_999_098));
                    finish();
                }

            }
        });





        //Auto reply
        ivAutoState = (ImageView) findViewById(R.id.iv_auto_state);
        // The switch image is redrawn from the flag after each toggle, so the flag is the only
        // source of the on/off state.
        showAutoStateCheckBox(ivAutoState, autoStateValue);
        ivAutoState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoStateValue = !autoStateValue;
                showAutoStateCheckBox(ivAutoState, autoStateValue);
            }
        });



        //set message scene
        ll_msg = (LinearLayout) findViewById(R.id.checkbox_msg);
        TextView tv_msg = (TextView) ll_msg.findViewById(R.id.name);
        tv_msg.setText(R.string.STRID_075_025);

        iv_msg = (ImageView) ll_msg.findViewById(R.id.checkedimg);
        // Each scene row reuses one layout with a name label and a checkedimg image; only the
        // image has a click listener that toggles the flag.
        showCheckBox(iv_msg, setMsgValue);
        iv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMsgValue = !setMsgValue;
                showCheckBox(iv_msg, setMsgValue);
            }
        });

        //set voip scene
        ll_voip = (LinearLayout) findViewById(R.id.checkbox_voip);
        TextView tv_voip = (TextView) ll_voip.findViewById(R.id.name);
        tv_voip.setText(R.string.STRID_075_026);
        iv_voip = (ImageView) ll_voip.findViewById(R.id.checkedimg);
        showCheckBox(iv_voip, setVoipValue);
        iv_voip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoipValue = !setVoipValue;
                showCheckBox(iv_voip, setVoipValue);
            }
        });

        //set Video chat scene
        ll_video_chat = (LinearLayout) findViewById(R.id.checkbox_video_chat);
        TextView tv_video_chat = (TextView) ll_video_chat.findViewById(R.id.name);
        tv_video_chat.setText(R.string.STRID_075_027);
        iv_video_chat = (ImageView) ll_video_chat.findViewById(R.id.checkedimg);
        showCheckBox(iv_video_chat, setVideoChatValue);
        iv_video_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoChatValue = !setVideoChatValue;
                showCheckBox(iv_video_chat, setVideoChatValue);
            }
        });

        //set group scene
        ll_group = (LinearLayout) findViewById(R.id.checkbox_group);
        TextView tv_group = (TextView) ll_group.findViewById(R.id.name);
        tv_group.setText(R.string.STRID_075_028);
        iv_group = (ImageView) ll_group.findViewById(R.id.checkedimg);
        showCheckBox(iv_group, setGroupValue);
        iv_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupValue = !setGroupValue;
                showCheckBox(iv_group, setGroupValue);
            }
        });
    }

    /**
     * Picks the checked or unchecked image and tints it with the theme color in both states. The
     * filter goes onto the drawable that setImageResource just loaded, so the two calls must stay
     * in this order.
     */
    private void showCheckBox(ImageView iv, Boolean checkValue) {
        if (checkValue) {
            iv.setImageResource(R.drawable.message_management_btn_check_1_h);
        } else {
            iv.setImageResource(R.drawable.message_management_btn_check_1_n);

        }
        iv.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Unlike showCheckBox, this method tints only the on image; the off image keeps its own
     * colors.
     */
    private void showAutoStateCheckBox(ImageView iv, Boolean checkValue) {
        if (checkValue) {
            iv.setImageResource(R.drawable.ico_switch_on);
            iv.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
        } else {
            iv.setImageResource(R.drawable.ico_switch_off);
        }
    }

    /**
     * Writes the edited values into mAiBotProfile before sending, so the in-memory profile already
     * differs from the stored one until success is confirmed. Without mAiBotProfile or its reply
     * scene nothing is sent and an error toast is shown.
     */
    private void saveAiBotProfile() {
        if (mAiBotProfile == null || mAiBotProfile.getReplyScene() == null) {
            Print.toast(getString(R.string.STRID_999_011));
            return;
        }
        // The progress dialog stays up until handleSetProfileBotResult hides it.
        showProDlg(null);

        mAiBotProfile.setIsAutoReply(autoStateValue);
        mAiBotProfile.setReplyContent(etContent.getText().toString());
        // The reply scene object is changed in place, and setReplyScene sets that same object back
        // on the profile.
        AiBotProfile.ReplySceneBean replySceneBean = mAiBotProfile.getReplyScene();

        replySceneBean.setReceivemsg(setMsgValue);
        replySceneBean.setReceivevoip(setVoipValue);
        replySceneBean.setReceivevideo(setVideoChatValue);
        replySceneBean.setReceivegroupfocus(setGroupValue);
        mAiBotProfile.setReplyScene(replySceneBean);

        String pid = Util.getCurrentProfileId();
        String bid = mAiBotProfile.getBid();
        SetProfileBot setProfileBot = new SetProfileBot(pid, mAiBotProfile, 0);


        // The returned id is kept so that callBackUIListener can match the response by its tag.
        currentRequestId = CommandManager.getInstance().pushCommand(setProfileBot);


    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        // Responses to other requests reach this same listener, so null responses, other tags and
        // missing results are ignored.
        if (response == null) {
            return;
        }
        if (this.currentRequestId != response.getTag()) {
            return;
        }
        // The request id identifies the command type and is compared with HttpUiMessage constants;
        // this method handles only the SetProfileBot type.
        int commandId = Integer.valueOf(response.getRequestId());

        if (response.getResult() == null) {
            return;
        }
        String type = response.getResult().getType();

        // 10144: SetProfileBot command
        if (commandId == HttpUiMessage.TYPE_SET_PROFILE_BOT) {
            handleSetProfileBotResult(type, response);
        }
    }

    /**
     * Always finishes the activity, whatever the result. On "SetProfileBot.Success" the
     * already-updated mAiBotProfile is persisted through AiBotProfileManager. Any other type, or
     * an exception such as the one a null type raises, shows the error toast instead, and the
     * profile is not persisted.
     */
    private void handleSetProfileBotResult(String type, NIMReqResponse response){
        try {
            hideProDlg();
            if (type.equals("SetProfileBot.Success")){
                AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(mAiBotProfile);
            }else {
                Print.toast(getString(R.string.STRID_999_011));
            }
        }catch (Exception e){
            e.printStackTrace();
            Print.toast(getString(R.string.STRID_999_011));
        }finally {
            finish();
        }

    }

    /**
     * 解决EditText多行内容与ScrollView的滑动冲突
     *
     * @param editText
     * @return
     */
    private boolean canVerticalScroll(EditText editText) {
        // 滚动的距离
        int scrollY = editText.getScrollY();
        // 控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        // 控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        // 控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // Content that exactly fills the visible area cannot scroll. For example, a layout height
        // of 600 and a visible height of 400 give a difference of 200.
        if (scrollDifference == 0) {
            return false;
        }

        // With a difference of 200, scrollY 0 passes through 0 < 199, and any scrollY above 0
        // passes the first test, so content taller than the view returns true. Content shorter
        // than the view gives a negative difference: with -100 and scrollY 0, both 0 > 0 and 0 <
        // -101 fail, so the method returns false.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }
}
