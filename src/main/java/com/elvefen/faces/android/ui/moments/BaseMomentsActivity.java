/*
 * Base activity for moment screens: it runs the reply bar with its emoji panel and soft keyboard,
 * the add-moment menu with its shadow overlay, and the back key across them. Subclasses hand in
 * their views through createEmojiEditText, createMomentSendView and setShadowFrameLayout before
 * those parts are used. showReplyView opens the bar for a moment or a comment, and the send button
 * builds a comment with MomentsHelper, appends it to the moment and redraws its MomentItem. The
 * flags m_isShowEmojiView and m_isShowKeyboard record which input is up, and buildDisplayNameMap
 * fills the profile map behind the reply hint.
 */
package com.elvefen.faces.android.ui.moments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BaseMomentsActivity extends BaseFragmentActivity implements View.OnClickListener {

    private String TAG = UserMomentActivity.class.getSimpleName();
    protected LinearLayout m_replyRootLinearLayout;
    protected View m_emojiLayout;
    private Button chooseFaceButton;
    public final int PAGE_COUNT = 20;
    protected boolean m_isShowEmojiView = false;
    protected boolean m_isShowKeyboard = false;
    protected boolean m_isFirstShowKeyboard = false;
    private InputMethodManager m_nputMethodManager;
    private SmiliesEditText m_smiliesEditText;
    private Moment m_replyMoment;
    private Comment m_replyComment;
    private MomentAdapter m_adapter;
    private View m_sendMomentView;
    private FrameLayout m_shadowFrameLayout;
    private AudioManager m_audioManager;
    private EmojiFragment m_emojiFragment;
    protected ArrayList<Moment> m_clickDownloadingAudioMomentList = new ArrayList<>();
    /**
     * Profile ids gathered by buildDisplayNameMap, kept free of duplicates by contains checks,
     * each of which scans the whole list.
     */
    private LinkedList<String> m_profileIds;
    /**
     * Profiles keyed by profile id; showReplyView looks up the replied-to author here to build the
     * hint.
     */
    private Map<String, BaseProfile> m_allBaseProfile = new HashMap<>();
    private String m_replyUserId;// 只适用于回复moment评论时

    /**
     * The tap handler uses m_sendMomentView, so createMomentSendView must have run with a non-null
     * view before the shadow can be tapped.
     */
    protected void setShadowFrameLayout(FrameLayout frameLayout) {
        m_shadowFrameLayout = frameLayout;// 点击取消布局
        m_shadowFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_shadowFrameLayout.setVisibility(View.GONE);
                m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(BaseMomentsActivity.this, R.anim.moment_menu_push_out));
                m_sendMomentView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Told whenever the emoji panel is shown or hidden, with the reply bar height plus 190 dp as
     * the panel height; while null, nothing is reported.
     */
    private EmojiBoardStatusiblle m_emojiBoardStatusiblle;

    public void setEmojiBoardStatusiblle(EmojiBoardStatusiblle emojiBoardStatusiblle) {
        this.m_emojiBoardStatusiblle = emojiBoardStatusiblle;
    }

    public interface EmojiBoardStatusiblle {
        void getEmojiBoardStatus(boolean visiblity, int emojiHeight);
    }

    // 新增moment时的选择菜单按钮事件回调
    public static final int MOMENT_CAMERA = 0;
    public static final int MOMENT_ALBUM = 1;
    public static final int MOMENT_TEXT = 2;
    public static final int MOMENT_AUDIO = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler's hide message and showKeyboard use the input method manager fetched here,
        // so they work only after onCreate.
        m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        m_nputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns the field itself, so later buildDisplayNameMap calls show up in the map the caller
     * holds.
     */
    public Map<String, BaseProfile> getAllBaseProfile() {
        return m_allBaseProfile;
    }

    /**
     * The four buttons are found in the activity's whole view tree, not inside view; a null view
     * leaves them without listeners and m_sendMomentView unset.
     */
    protected void createMomentSendView(View view) {
        if (view != null) {
            m_sendMomentView = view;
            ImageView cameraBtn = (ImageView) findViewById(R.id.btn_camera);
            ImageView albumBtn = (ImageView) findViewById(R.id.btn_album);
            ImageView textBtn = (ImageView) findViewById(R.id.btn_text);
            ImageView audioBtn = (ImageView) findViewById(R.id.btn_audio);
            cameraBtn.setOnClickListener(this);
            albumBtn.setOnClickListener(this);
            textBtn.setOnClickListener(this);
            audioBtn.setOnClickListener(this);
        }
    }

    /**
     * The content-view touch handler reads m_replyRootLinearLayout, which is set only when
     * rootView is non-null, so both views should be passed together.
     */
    protected void createEmojiEditText(View rootView, View m_conetntView) {
        if (m_conetntView != null) {
            m_conetntView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the reply bar is open, a touch on the content closes it and is
                    // consumed so the content view does not handle it further.
                    if (m_replyRootLinearLayout.getVisibility() == View.VISIBLE) {
                        hideReplyView();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (rootView != null) {
            // 表情的父layout
            m_emojiLayout = rootView.findViewById(R.id.layout_emoji_fragment);
            // 创建表情布局
            FragmentManager smileyFragmentMgr = getSupportFragmentManager();
            m_emojiFragment = new EmojiFragment();
            FragmentTransaction transaction = smileyFragmentMgr.beginTransaction();
            // The emoji fragment is attached once here; showEmoji and hideEmoji later only toggle
            // it and its container.
            transaction.add(R.id.layout_emoji_fragment, m_emojiFragment);
            transaction.commit();

            // 评论布局
            m_replyRootLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_reply_root);
            chooseFaceButton = (Button) rootView.findViewById(R.id.btn_choose_face);
            chooseFaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap sets the two flags opposite. Example: with the panel closed, a tap
                    // sets emoji true and keyboard false, shows the pressed icon, queues the
                    // keyboard hide and then the panel show.
                    m_isShowEmojiView = !m_isShowEmojiView;
                    m_isShowKeyboard = !m_isShowEmojiView;
                    if (m_isShowEmojiView) {
                        chooseFaceButton.setBackgroundResource(R.drawable.btn_mms_smileface_pressed);
                        hideKeyboard();
                        showEmoji();
                    } else {
                        chooseFaceButton.setBackgroundResource(R.drawable.btn_mms_smileface_normal);
                        hideEmoji();
                        showKeyboard();
                    }
                }
            });

            m_smiliesEditText = (SmiliesEditText) rootView.findViewById(R.id.et_comment);
            m_smiliesEditText.setOnClickListener(this);
            m_smiliesEditText.setEditMaxLength(1000);

            View sendBtn = rootView.findViewById(R.id.btn_send);
            sendBtn.setOnClickListener(this);

        }
    }

    /**
     * A null comment means a reply to the moment itself; otherwise the comment's author is the
     * reply target. locationY is kept for subclasses through getClickedViewY. createEmojiEditText
     * must have run first, since the bar, face button and edit text come from it.
     */
    public void showReplyView(Moment moment, Comment comment, MomentAdapter adapter, int locationY) {
        m_isFirstShowKeyboard = true;
        m_isShowEmojiView = false;// 显示评论布局时，不显示表情竖直view,显示软件盘
        m_isShowKeyboard = true;
        m_replyMoment = moment;
        m_replyComment = comment;
        if (m_replyComment != null) {
            m_replyUserId = m_replyComment.getAuthor();
        } else {
            m_replyUserId = null;
        }
        m_adapter = adapter;
        m_clickedViewY = locationY;
        chooseFaceButton.setBackgroundResource(R.drawable.btn_mms_smileface_normal);
        m_replyRootLinearLayout.setVisibility(View.VISIBLE);
        // Example: replying to the moment leaves m_replyUserId null, so no lookup is made and the
        // plain STRID_067_013 hint is used.
        BaseProfile replyProfile = TextUtils.isEmpty(m_replyUserId) ? null : m_allBaseProfile.get(m_replyUserId);
        if (replyProfile == null) {
            m_smiliesEditText.setHint(R.string.STRID_067_013);
        } else {
            // The author's name comes from m_allBaseProfile (see buildDisplayNameMap); without a
            // stored profile the plain hint is shown instead.
            m_smiliesEditText.setHint(getString(R.string.STRID_067_014) + replyProfile.getName());
        }
        m_smiliesEditText.requestFocus();
        showKeyboard();

    }

    /**
     * Clearing m_replyMoment makes the send button do nothing until showReplyView runs again;
     * m_replyComment is left as is and replaced on the next open.
     */
    protected void hideReplyView() {
        m_isFirstShowKeyboard = false;
        m_replyMoment = null;
        m_replyRootLinearLayout.setVisibility(View.GONE);
        // Only the input that is up gets closed: the keyboard when m_isShowKeyboard is set,
        // otherwise the emoji panel.
        if (m_isShowKeyboard) {
            m_isShowEmojiView = false;
            hideKeyboard();
        } else {
            m_isShowKeyboard = false;
            hideEmoji();
        }
    }

    protected void showEmoji() {
        if (m_emojiFragment == null) {
            m_emojiFragment = new EmojiFragment();
        }
        // Going through the handler queues the show behind any hide-keyboard message already sent,
        // so the keyboard closes before the panel appears.
        m_handler.sendEmptyMessage(0);
    }

    /**
     * Bound to the thread that creates the activity, the main thread; message 0 shows the emoji
     * panel, message 1 hides the soft keyboard.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg_) {
            switch (msg_.what) {
                case 0:
                    m_emojiLayout.setVisibility(View.VISIBLE);
                    m_emojiFragment.show();
                    if (m_emojiBoardStatusiblle != null) {
                        // Example: a 120 px reply bar on a screen where 190 dp converts to 570 px
                        // reports a height of 690.
                        int emojiHeight = m_replyRootLinearLayout.getHeight() + DeviceUtil.dip2px(Freepp.context, 190);
                        m_emojiBoardStatusiblle.getEmojiBoardStatus(true, emojiHeight);
                    }
                    break;
                case 1:
                    m_nputMethodManager.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
                    break;
            }
        }
    };

    private void hideEmoji() {
        // The fragment is hidden only if it is showing, but the container is hidden and the
        // callback told on every call.
        if (m_emojiFragment != null && !m_emojiFragment.isHidden()) {
            m_emojiFragment.hide();
        }
        m_emojiLayout.setVisibility(View.GONE);
        if (m_emojiBoardStatusiblle != null) {
            int emojiHeight = m_replyRootLinearLayout.getHeight() + DeviceUtil.dip2px(Freepp.context, 190);
            m_emojiBoardStatusiblle.getEmojiBoardStatus(false, emojiHeight);
        }
    }

    private void showKeyboard() {
        if (m_smiliesEditText != null) {
            m_nputMethodManager.showSoftInput(m_smiliesEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Posted as message 1 rather than run directly, so it keeps its order relative to an emoji
     * show queued after it.
     */
    protected void hideKeyboard() {
        if (m_smiliesEditText != null) {
            m_handler.sendEmptyMessage(1);
        }
    }

    public void handlerEmoji(String smileyName) {
        if (!TextUtils.isEmpty(smileyName)) {
            m_smiliesEditText.insertIcon(smileyName);
        }
    }

    public void deleteText() {
        // Sends just a key-down delete to the edit text, as if the delete key had been pressed.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        m_smiliesEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
    }

    /**
     * Collects the current user, each moment's origin, each comment author and each non-empty
     * reply target into m_profileIds, skipping null moments; Moments itself must not be null. The
     * profile map is then loaded in full from the DAO rather than filtered by those ids, and
     * putAll replaces entries with the same id.
     */
    public void buildDisplayNameMap(List<Moment> Moments) {
        if (m_profileIds == null) {
            m_profileIds = new LinkedList<>();
        }

        if (!m_profileIds.contains(Util.getCurrentProfileId())) {
            m_profileIds.add(Util.getCurrentProfileId());
        }

        for (Moment moment : Moments) {

            if (moment == null) {
                continue;
            }
            if (!m_profileIds.contains(moment.getOriginId())) {
                m_profileIds.add(moment.getOriginId());
            }

            List<Comment> commentList = moment.getCommentList();
            if (commentList != null) {
                for (Comment cmt : commentList) {
                    if (!m_profileIds.contains(cmt.getAuthor())) {
                        m_profileIds.add(cmt.getAuthor());
                    }
                    if (!TextUtils.isEmpty(cmt.getReplyTo()) && !m_profileIds.contains(cmt.getReplyTo())) {
                        m_profileIds.add(cmt.getReplyTo());
                    }
                }
            }
        }
        Map<String, BaseProfile> profileMap = NIMProfileManager.getInstance().getProfileDao().getAllBaseProfiles();
        m_allBaseProfile.putAll(profileMap);
    }

    /**
     * Back closes, by priority, the emoji panel with the reply bar, then the add-moment menu with
     * its shadow, and otherwise finishes the activity. It returns true only when the menu was
     * closed, and other keys are not passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (m_isShowEmojiView) {
                    m_isShowEmojiView = false;
                    hideEmoji();
                    if (m_replyRootLinearLayout.getVisibility() == View.VISIBLE) {
                        m_replyRootLinearLayout.setVisibility(View.GONE);
                    }
                } else {
                    // m_shadowFrameLayout must be set whenever the menu can be visible, since it
                    // is animated out alongside.
                    if (m_sendMomentView != null && m_sendMomentView.getVisibility() == View.VISIBLE) {
                        m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.moment_menu_push_out));
                        m_sendMomentView.setVisibility(View.GONE);

                        m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.moment_menu_shadow_alpha_out));
                        m_shadowFrameLayout.setVisibility(View.GONE);
                        return true;
                    }
                    finish();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            // Each menu choice closes the menu and opens MomentPostTextActivity with its MOMENT_*
            // value as send_way and request code 2.
            case R.id.btn_camera:

                m_sendMomentView.setVisibility(View.GONE);
                m_shadowFrameLayout.setVisibility(View.GONE);
                intent = new Intent(this, MomentPostTextActivity.class);
                intent.putExtra("send_way", MOMENT_CAMERA);
                startActivityForResult(intent, 2);

                break;

            case R.id.btn_album:
                m_sendMomentView.setVisibility(View.GONE);
                m_shadowFrameLayout.setVisibility(View.GONE);
                intent = new Intent(this, MomentPostTextActivity.class);
                intent.putExtra("send_way", MOMENT_ALBUM);
                startActivityForResult(intent, 2);
                break;

            case R.id.btn_text:
                m_sendMomentView.setVisibility(View.GONE);
                intent = new Intent(this, MomentPostTextActivity.class);
                intent.putExtra("send_way", MOMENT_TEXT);
                startActivityForResult(intent, 2);
                break;

            case R.id.btn_audio:
                m_sendMomentView.setVisibility(View.GONE);
                m_shadowFrameLayout.setVisibility(View.GONE);
                intent = new Intent(this, MomentPostTextActivity.class);
                intent.putExtra("send_way", MOMENT_AUDIO);
                startActivityForResult(intent, 2);

                break;

            // Tapping the edit text switches from the emoji panel to the keyboard and resets the
            // face button icon.
            case R.id.et_comment:
                m_isShowEmojiView = false;// 显示键盘时，不显示表情对话框
                m_isShowKeyboard = true;
                chooseFaceButton.setBackgroundResource(R.drawable.ic_mms_choose_face);
                hideEmoji();
                showKeyboard();
                break;

            case R.id.btn_send:
                String text = m_smiliesEditText.getText().toString();
                // Sending needs an open reply target and non-empty text; with empty text the bar
                // stays open and nothing is sent.
                if (m_replyMoment != null) {
                    if (!TextUtils.isEmpty(text)) {
                        m_smiliesEditText.setText("");
                        // replyMoment
                        Comment cmt = MomentsHelper.replyMoment(m_replyMoment, m_replyComment, text);
                        // The new comment goes into the moment's own list, created when missing,
                        // so the item can be redrawn at once from local data.
                        List<Comment> commentList = m_replyMoment.getCommentList();
                        if (commentList == null) {
                            commentList = new ArrayList<>();
                        }
                        commentList.add(cmt);
                        m_replyMoment.setCommentList(commentList);
                        // Items are looked up by moment id in the adapter given to showReplyView;
                        // a moment with no view there is not redrawn.
                        MomentItem momentItem = (MomentItem) m_adapter.getContentViews().get(m_replyMoment.getMomentId());
                        if (momentItem != null) {
                            momentItem.setItemContent(m_replyMoment, m_adapter);
                        }
                        Print.e(TAG, " replyMoment ok ,refresh UI");
                        hideReplyView();
                    }

                }

                break;

        }
    }

    public void showFirstClickAddButtonDialog() {
        // The flag is stored before the dialog is shown, so the tip appears at most once even if
        // the dialog is dismissed right away.
        if (!Freepp.getConfig().getBoolean("key.moments.first.tip", false)) {
            Freepp.getConfig().put("key.moments.first.tip", true);

            String title = getString(R.string.STRID_000_050);
            String content = getString(R.string.STR_MOMENTS_FIRST_TIP);

            new FreeppAlertDialog.Builder(this).setTitle(title).setMessage(content).setPositiveButton(R.string.STR_KNOW, null).show();
        }
    }

    /**
     * Y position passed to showReplyView, zero until the first reply; subclasses read it through
     * getClickedViewY.
     */
    private int m_clickedViewY = 0;

    protected int getClickedViewY() {
        return m_clickedViewY;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 33 pairs with the record-audio check below; any result other than a single
        // granted entry, including the empty arrays of an interrupted request, counts as denied.
        if (requestCode == 33 && (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // The settings dialog appears only when the system will no longer show a rationale for
            // RECORD_AUDIO.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showPermissionDeniedDialog(R.string.STRID_998_022);//optional record audio permission, don't force user
            }
        }
    }

    private void showPermissionDeniedDialog(int msgID) {
        AlertDialog alertDialog = DialogFactory.createAlertDialogWithGoSetting(this, getString(R.string.STRID_000_050), getString(msgID));
        // A null result from DialogFactory shows nothing; otherwise an outside tap does not
        // dismiss the dialog.
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

    }
}
