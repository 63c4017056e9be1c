package com.elvefen.faces.android.ui.mms.mass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.mms.ConfirmImageActivity;
import com.elvefen.faces.android.ui.mms.MassMsgFragmentItem;
import com.elvefen.faces.android.ui.mms.RecordPopupWindow;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.mass.datetimeutils.widget.DateTimePicker;
import com.elvefen.faces.android.ui.mms.sticker.MassEmojiStickerFragment;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.ui.moments.MomentPostTextActivity;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.ui.video.VideoUtils;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.SharedPrefsStrListUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.google.gson.Gson;
import com.lansosdk.videoeditor.LanSoEditor;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorEncodeChangedListener;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.roryhool.commonvideolibrary.MediaHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Besides handling clicks, it is the RecordPopupWindow listener: the popup calls
 * onRecordDialogDismiss, which sends or drops the recording just as a finger lift on the record
 * button does.
 */
public class MassActivity extends BaseFragmentActivity implements View.OnClickListener, RecordPopupWindow.OnNotSupportLongPressListener {
    private String TAG = MassActivity.class.getSimpleName();
    public static final String MASS_TYPE = "mass_type";
    private static final String INTENT_KEY_ID = "key.mass.id";
    public static final String INTENT_NAME_NUMBER = "name_number";
    /**
     * Set in onCreate and used as the Toast context in the send-button branch, so it refers to the
     * most recently created instance.
     */
    public static MassActivity instance; // 对象

    /**
     * In this class it is only written in onDestroy, where it is reset to false.
     */
    public static boolean m_isRefresh = false;
    private FrameLayout m_recordLayout;
    private ClipboardManager m_clipboardManager;
    private InputMethodManager m_inputMethodManager;
    private ImageView m_sendBnt;
    private ImageView m_selectedFaceBnt;
    private ImageButton m_selectedOthersBnt;
    private ResizeLayout m_rootView; // 检测输入法弹出的自定义布局
    private LinearLayout m_recordBtnLayout;
    private ImageView m_recordBtn; // 录音按钮, 长按松开完成录音
    private ImageView m_recordIcon; // 关闭录音覆盖层后, 录音按钮menu
    private TextView m_recordText;
    private TextView m_recordTipTv;
    /**
     * Only format2 is assigned, in initDatePicker; it formats the time shown in mTvCurrentTime.
     */
    private SimpleDateFormat format1;
    private SimpleDateFormat format2;
    private DateTimePicker dateTimePicker2;
    /**
     * date1 is the moment the picker was built and is its lower bound; date2 is the chosen send
     * time that every scheduled-send check compares against the clock.
     */
    private Date date1;
    private Date date2;
    private TextView mTvCurrentTime;
    private FrameLayout mFlSelectTime;
    private EditText mEtMessage;
    private CheckBox mCkboxFixedTime;
    /**
     * Mirrors the fixed-time checkbox, and the send paths and the response handlers read it to
     * decide whether date2 counts as a schedule.
     */
    private boolean isCheckeds;
    private Button mBtnCtn;
    private String namenumber;
    private String name;
    private int namenumbersize;
    private RelativeLayout mShowMore;
    private TextView mTvMore;
    private static final int SHRINK_UP_STATE = 1;
    private static final int SPREAD_STATE = 2;
    /**
     * Static, so the expanded or collapsed state of the friend-name list carries over to the next
     * MassActivity in the same process.
     */
    private static int mState = SHRINK_UP_STATE;
    private TextView mTvFriendName;
    private LinearLayout title;
    private String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    public final static int INTENT_RESULT_CHOOSE_PICTURE = 4;
    /**
     * Request code for ConfirmImageActivity; its result holds the final image path, which is then
     * compressed and sent as an Image broadcast.
     */
    public final static int INTENT_RESULT_CONFIRM_IMAGE = 7;
    /**
     * Request code for the system camera; the photo is written to m_takePhotoTempName, which
     * therefore has to survive until the result arrives.
     */
    public final static int INTENT_RESULT_TAKE_PHOTO = 5;
    private TextView mTvNameNumber;
    private LinearLayout mLl;
    private View m_footerLayout;
    private View m_sendMsgLayout;
    private SmiliesEditText m_smiliesEditText;
    private View m_attachZoneLayout; // 扩展页布局
    private MassEmojiStickerFragment m_stickerFragment; // 表情子页
    private MassMsgFragmentItem m_attachFragmentItem; // 拓展栏子页
    private FragmentManager m_fragmentManager;


    private MassHandler m_uiHandler;
    private MessageCallBack m_messageCallBack = new MessageCallBack();

    /**
     * Request codes passed to ActivityCompat.requestPermissions, so that
     * onRequestPermissionsResult knows which action to resume once the user answers.
     */
    private static final int READ_PERMISSION_FROM_CAMERA = 44;
    private static final int READ_PERMISSION_FROM_ALBUM = 55;
    private static final int READ_PERMISSION_FROM_AUDIO = 33;
    private static final int CAMERA_PERMISSION_MAKECALL = 66;

    private View m_stickerLayout; // 表情页装载页
    private View m_attachLayout; // 拓展栏装载页
    private ImageView m_voiceImage; // 语音按钮
    private AudioManager m_audioManager; // 音频管理器
    private Sensor m_sensor;
    private SensorManager m_sensorManager;
    private float m_minProximity;
    private View m_footerRecordLayout;

    /**
     * Running counter behind generateNextTag; static, so it keeps growing across activity
     * instances for the life of the process.
     */
    private static int genTagNum;

    /**
     * Adds a random step to the counter and returns it, so tags increase with each call.
     * Math.random() * 10 + 1 lies in [1, 11), and its ceiling is 1 to 11; for example 0.35 gives
     * 4.5, whose ceiling is 5, so the tag rises by 5. The % 1000 leaves values below 11 unchanged,
     * and the compound += narrows the double back to int.
     */
    public static int generateNextTag() {
        genTagNum += Math.ceil(Math.random() * 10 + 1) % 1000;
        return genTagNum;
    }

    private String id;
    private String massId;
    private String[] ids;
    private String idss;
    private List<String> idList;
    private String mass_type;
    /**
     * 0 means no button is pending, 1 means the voice button and 2 means the sticker button; the
     * keyboard listener reads it when the keyboard closes and then resets it to 0.
     */
    private int m_pressButton; // 触发键盘是点击的哪个表情按钮
    private List<String> mSelectedFriendIDList;
    private String masstext;
    private boolean m_isOpen = false;
    /**
     * Because onResume runs again after returning from the camera, gallery or confirm screens,
     * this flag keeps the launch panel from being reopened each time.
     */
    private boolean m_massTypeApplied = false; // mass_type 对应的面板是否已处理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so that the window resizes when the keyboard opens;
        // ResizeLayout relies on that resize to report keyboard state to the listener installed in
        // onClick().
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass);
        instance = this;
        // The order matters: initView creates the views, fragments and m_uiHandler that listener()
        // and the event callbacks use, and getStringExtr runs last to set mass_type and idList
        // before onResume reads them.
        initView(); // 加载界面
        subEventCenter();
        listener();
        getStringExtr();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path across the activity being recreated while the camera app is
        // in front; onRestoreInstanceState puts it back so the INTENT_RESULT_TAKE_PHOTO branch
        // still finds the file.
        if (!TextUtils.isEmpty(m_takePhotoTempName)){
            outState.putString("img", m_takePhotoTempName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted because getLineCount() returns 0 until the TextView has been laid out; running
        // after layout gives the real count, and more than two lines shows the expand toggle.
        mTvFriendName.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = mTvFriendName.getLineCount();
                Print.e(TAG, "文本内容的行数:    " + lineCount);
                if (lineCount > 2) {
                    mShowMore.setVisibility(View.VISIBLE);
                } else {
                    mShowMore.setVisibility(View.GONE);
                }
            }
        });

        // mass_type comes from the launching intent and picks which input panel opens. The check
        // runs on the first resume only.
        if (mass_type != null && !m_massTypeApplied) {
            m_massTypeApplied = true;
            // Audio goes through checkVoiceLayout, so the permission request and the record layout
            // behave as if the voice button had been tapped.
            if ("Audio".equals(mass_type)) {
                checkVoiceLayout();
            } else if ("Image".equals(mass_type)) {
                // Same toggle as the btn_choose_file click, but it also resets the voice icon
                // before opening the attachment panel.
                if (null != m_attachFragmentItem) {
                    ;
                } else {
                    Print.d(TAG, "create mms fragment which is null");
                    m_attachFragmentItem = new MassMsgFragmentItem();
                }
                if (m_attachZoneLayout.getVisibility() == View.GONE) {
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                    changeFragmentState(true, 2);
                    m_attachFragmentItem.show();
                } else {
                    m_attachFragmentItem.hide();
                    changeFragmentState(false, 2);
                }

            } else if ("Text".equals(mass_type)) {
                // Hides any open panel first, then focuses the editor and asks for the soft
                // keyboard, so the user lands ready to type.
                changeFragmentState(false, 1);
                m_smiliesEditText.setFocusable(true);
                m_smiliesEditText.setFocusableInTouchMode(true);
                m_smiliesEditText.requestFocus(); // 请求焦点
                m_inputMethodManager.showSoftInput(m_smiliesEditText, 0); // 显示软键盘
            } else if ("Sticker".equals(mass_type)) {
                // Repeats the btn_choose_face branch; setting m_pressButton to 2 lets the keyboard
                // listener open the sticker page once the keyboard has finished closing.
                m_pressButton = 2;
                if (m_stickerLayout.getVisibility() == View.GONE) {
                    // 创建表情子页
                    if (null != m_stickerFragment) {
                        ;
                    } else {
                        m_stickerFragment = new MassEmojiStickerFragment();
                    }
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                    m_selectedFaceBnt.setImageResource(R.drawable.btn_mms_keyboard);
                    changeFragmentState(true, 1);
                } else {
                    changeFragmentState(false, 1);
                    m_selectedFaceBnt.setImageResource(R.drawable.ic_mms_choose_face);
                    m_inputMethodManager.showSoftInput(m_smiliesEditText, 0); // 显示软键盘
                    m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera temp path saved in onSaveInstanceState and removes the key so it is
        // not restored a second time.
        if(savedInstanceState.containsKey("img")){
            m_takePhotoTempName = savedInstanceState.getString("img");
            savedInstanceState.remove("img");
        }
        if (savedInstanceState.containsKey("service")){
            savedInstanceState.remove("service");
        }
    }

    // 加载界面设计
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // The title bar takes its color from ThemeUtils at creation only; a later theme change is
        // not applied to this screen.
        findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());

        mTvFriendName = (TextView) findViewById(R.id.tv_friend_name);
        // A scrolling movement method lets the name list scroll inside the TextView once
        // setMaxLines limits it to 2 or 9 lines.
        mTvFriendName.setMovementMethod(ScrollingMovementMethod.getInstance());
        mShowMore = (RelativeLayout) findViewById(R.id.show_more);
        mTvMore = (TextView) findViewById(R.id.tv_more);
        m_rootView = (ResizeLayout) findViewById(R.id.resizelayout);
        mTvNameNumber = (TextView) findViewById(R.id.tv_name_number);
        title = (LinearLayout) findViewById(R.id.ll_back);
        mTvPrompting = (TextView) findViewById(R.id.txt_prompting);
        mLl = (LinearLayout) findViewById(R.id.ll);
        // 消息布局
        m_footerLayout = findViewById(R.id.layout_footer);
        m_sendMsgLayout = findViewById(R.id.layout_sendmsg);

        // 表情切换按键
        m_selectedFaceBnt = (ImageView) findViewById(R.id.btn_choose_face);
        // 编辑栏
        m_smiliesEditText = (SmiliesEditText) findViewById(R.id.Editor_msg_content);
        m_sendBnt = (ImageView) findViewById(R.id.btn_send);

        m_attachZoneLayout = findViewById(R.id.layout_attach);
        m_attachLayout = findViewById(R.id.layout_attach_fragment);
        m_stickerLayout = findViewById(R.id.layout_emoji_fragment);
        m_voiceImage = (ImageView) findViewById(R.id.iv_mms_voice);
        m_recordLayout = (FrameLayout) findViewById(R.id.layout_records);
        m_recordBtn = (ImageView) findViewById(R.id.iv_record_button);
        m_recordText = (TextView) findViewById(R.id.tv_record_message);
        m_recordBtnLayout = (LinearLayout) findViewById(R.id.layout_record_button);
        // 关闭录音覆盖层后, 录音按钮menu
        m_recordIcon = (ImageView) findViewById(R.id.record_icon);
        m_recordTipTv = (TextView) findViewById(R.id.txt_record);
        m_footerRecordLayout = findViewById(R.id.layout_record);

        m_selectedOthersBnt = (ImageButton) findViewById(R.id.btn_choose_file);

        // 以下定时的代码
        mCkboxFixedTime = (CheckBox) findViewById(R.id.checkbox_fixed_time);
        mFlSelectTime = (FrameLayout) findViewById(R.id.fl_selectTime);
        mTvCurrentTime = (TextView) findViewById(R.id.tv_currentTime);
        // Checking the box reveals the time row and opens the picker right away at date2;
        // unchecking only hides the row, so date2 keeps its last value but is ignored while
        // isCheckeds is false.
        mCkboxFixedTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckeds = isChecked;
                if (isCheckeds) {
                    mFlSelectTime.setVisibility(View.VISIBLE);
                    ShowTimeView();
                } else {
                    mFlSelectTime.setVisibility(View.GONE);
                }
            }
        });

        mFlSelectTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowTimeView();
            }
        });
        // Must run before any send, because sendMessage and the response handlers call
        // date2.getTime() even when the checkbox is unchecked.
        initDatePicker();

        // 录音窗口
        m_recordPopupWindow = new RecordPopupWindow(this, m_rootView); // 录音窗口显示
        m_recordPopupWindow.setOnNotSupportLongPressListener(this);
        // 剪切板初始化
        m_clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // 输入法管理初始化
        m_inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 初始化Fragment管理者
        m_fragmentManager = getSupportFragmentManager();
        // 创建表情子页
        m_stickerFragment = new MassEmojiStickerFragment();
        FragmentTransaction transaction = m_fragmentManager.beginTransaction();
        transaction.add(R.id.layout_emoji_fragment, m_stickerFragment);
        transaction.commit();
        // 创建拓展子页
        m_attachFragmentItem = new MassMsgFragmentItem();
        FragmentTransaction transaction2 = m_fragmentManager.beginTransaction();
        transaction2.add(R.id.layout_attach_fragment, m_attachFragmentItem);
        transaction2.commit();
        // Holds the activity weakly, so background jobs that post results after the activity is
        // gone leave it free to be collected.
        m_uiHandler = new MassHandler(this); // 消息处理器

        // Screen size read from the shared config, defaulting to 0; createRect uses these numbers
        // to size the slide-to-cancel areas, so a 0 gives zero-width rects.
        m_screenHeight = Freepp.getCommonConfig().getInt(
                "key.screen.height", 0);
        m_screenWidth = Freepp.getCommonConfig().getInt(
                "key.screen.whit", 0);
    }

    /**
     * All five topics deliver to the same callback, which sends them into processHandlerMsg;
     * unSubEventCenter must list the same topics so that onDestroy removes every subscription.
     */
    private void subEventCenter() {
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("SMILIES_EDITTEXT_IN_EVENT_CENTER", m_messageCallBack);
        UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", m_messageCallBack);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("NIM_PROGRESS_UPDATE_TOPIC", m_messageCallBack);
    }

    private void unSubEventCenter() {
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("SMILIES_EDITTEXT_IN_EVENT_CENTER", m_messageCallBack);
        UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_PROGRESS_UPDATE_TOPIC", m_messageCallBack);
    }

    /**
     * Dispatcher for both m_uiHandler and the event-center callback, keyed on msg.what. The four
     * bundle strings are read up front and stay null when the message carries no data.
     */
    void processHandlerMsg(Message msg) {
        Bundle bundle = msg.getData();
        String serialNum = null;
        String conversationId = null;
        String curPid = null;
        String memberId = null;
        if (null != bundle) {
            serialNum = bundle.getString("key.message.id");
        }
        if (null != bundle) {
            conversationId = bundle.getString("key.conversation.id");
        }
        if (null != bundle) {
            curPid = bundle.getString("key.profile.id");
        }
        if (null != bundle) {
            memberId = bundle.getString("key.member.id");
        }
        Print.d(TAG, "processHandlerMsg--msg.what=" + msg.what);
        switch (msg.what) {
            case MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH: {
                msg.getData().getString("key.message.id");
            }
            break;
            // 登录失败或图片处理失败
            case MessageUiMessage.MSG_SEND_SD_NOT_EXIST:
            case MessageUiMessage.IMAGE_COMPRESS_FAILED: {
                hideProDlg();
                Print.toast(getString(R.string.STRID_050_094));
            }
            break;

            // 弹出录音窗口
            case MessageUiMessage.MSG_OPEN_RECORD_LAYOUT: {
                m_recordLayout.setVisibility(View.VISIBLE);
            }
            break;
            // 弹出表情页
            case MessageUiMessage.MSG_OPEN_STICKER_LAYOUT: {
                m_stickerFragment.show();
                m_stickerLayout.setVisibility(View.VISIBLE);
            }
            break;

            // 图片已选好，进入确认页
            case MessageUiMessage.SHOW_CONFIRM_WINDOW:{
                hideProDlg();
                showConfirmSendPhotoDialog(msg.obj.toString(), msg.arg1);
            }
            break;
            // 图片处理完成
            case MessageUiMessage.SHOW_MASS_IMAGE: {
                sendCameraImage(bundle.getString("newImagePath"));
            }
            break;
            // 视频处理完成
            case MessageUiMessage.SHOW_MASS_VIDEO: {
                hideProDlg();
                sendCameraVideo(bundle.getString("newImagePath"));
            }
            break;
        }
    }

    /**
     * direct_send is false, so ConfirmImageActivity returns its result under
     * INTENT_RESULT_CONFIRM_IMAGE instead of sending on its own.
     */
    private void showConfirmSendPhotoDialog(String images, int selectedFrom) {
        Print.d(TAG, "[ShowConfirmImage]" + images);
        Intent confirmImage = new Intent(this, ConfirmImageActivity.class);
        confirmImage.putExtra("images", images);
        confirmImage.putExtra("from", selectedFrom);
        confirmImage.putExtra("direct_send", false);
        startActivityForResult(confirmImage, INTENT_RESULT_CONFIRM_IMAGE);
    }

    /**
     * The send button doubles as the attachment button: with empty text and the keyboard closed,
     * its click toggles the attachment panel.
     */
    private void listener() {
        mShowMore.setOnClickListener(this);
        title.setOnClickListener(this);
        m_voiceImage.setOnClickListener(this);
        m_selectedFaceBnt.setOnClickListener(this);
        m_sendBnt.setOnClickListener(this);
        onClick();
    }

    /**
     * Private helper, not the View.OnClickListener override; it installs the keyboard-state,
     * editor touch, editor focus and record-button listeners.
     */
    private void onClick() {
        // ResizeLayout reports each keyboard open or close. The send icon follows the text: with
        // the keyboard closed and no text it turns into the attachment icon. A panel requested
        // while the keyboard was open is shown only now, through m_uiHandler.
        m_rootView.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener() {
            @Override
            public void getKeyBoardStatus(boolean isOpen, int keyBoardHeight) {
                m_isOpen = isOpen;
                String text = m_smiliesEditText.getText().toString().trim();
                if (isOpen) {
                    if (!TextUtils.isEmpty(text)) {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_n);
                    } else {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                    }
                } else {
                    if (!TextUtils.isEmpty(text)) {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_n);
                    } else {
                        m_sendBnt.setImageResource(R.drawable.btn_choose_file);
                    }

                    if (m_pressButton == 1) { // 按了语音键盘
                        m_uiHandler.sendEmptyMessage(MessageUiMessage.MSG_OPEN_RECORD_LAYOUT); // 弹出录音窗口
                    } else if (m_pressButton == 2) { // 按了表情键盘
                        m_uiHandler.sendEmptyMessage(MessageUiMessage.MSG_OPEN_STICKER_LAYOUT); // 弹出表情页
                    }
                }
                // Reset after every report so that a later keyboard close does not reopen a panel
                // the user asked for earlier.
                m_pressButton = 0; // 重置为未按
            }
        });

        // 编辑框拦截单击事件
        m_smiliesEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the record popup is showing, taps on the editor are consumed so that
                // recording is not disturbed.
                if (m_recordPopupWindow.getPopupWindowStatue()) {
                    return true;
                }
                // Flag 0 closes the sticker, attachment and record panels. Returning false lets
                // the EditText handle the touch too, so it still gains focus and brings up the
                // keyboard.
                changeFragmentState(true, 0);
                m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                String text = m_smiliesEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_n);
                } else {
                    m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                }
                v.requestLayout();
                return false;
            }
        });

        // 编辑框焦点监听
        m_smiliesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 监听文字框
                    ListenText();
                } else {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // 录音
        m_recordBtnLayout.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Recomputed on every event because the keyboard and panels can move the record
                // layout between gestures.
                createRect();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // 两次按下间隔过短时不开始录音
                        if (m_btnRect.contains(x, y)) {
                            // Presses less than 500 ms after the previous press are ignored. For
                            // example, a press at 1000 ms followed by one at 1300 ms gives 300, so
                            // m_isOnTouch becomes false and the MOVE and UP handling is skipped
                            // for that gesture. m_touchTime is updated on every press, so tapping
                            // fast keeps pushing the window forward.
                            if (event.getDownTime() - m_touchTime > 500) {
                                setClickable(false);
                                m_isOnTouch = true;
                                m_isContain = true;
                                if (!m_recording) {
                                    m_recordBtn.setImageResource(R.drawable.message_detail_toolbar_btn_record_p);
                                    m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_079));
                                    m_recordText.setText(R.string.STRID_050_076);
                                    // m_recording guards against starting a second recording while
                                    // one is running; initRecordParam sets it back to false.
                                    m_recording = !m_recording;
                                    String audioSerialNum = AudioHelper.getInstance().getPlayingMmsSerialNum();
                                    if (!TextUtils.isEmpty(audioSerialNum)) {
                                    } else {
                                    }
                                    m_recordPopupWindow.startRecord(v, m_recordLocation); // 开始录音
                                }
                            } else {
                                m_isOnTouch = false;
                            }
                        } else {
                            m_isContain = false;
                        }
                        m_touchTime = event.getDownTime();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only gestures that began inside the button and passed the 500 ms check
                        // update the popup; the three checks run in order, so when rects overlap
                        // the last match sets m_moveRect.
                        if (m_isContain && m_isOnTouch) {
                            if (m_layoutRect.contains(x, y)) { // 在录音Layout区域内
                                m_moveRect = 0; // 准备录音
                                // 设置录音提示文件消息等
                                m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_079));
                                m_recordPopupWindow.setRecordChange(m_moveRect);
                            }
                            if (m_tipMoveRect.contains(x, y)) {
                                m_moveRect = 1; // 上移取消录音
                                m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_079));
                                m_recordText.setText(R.string.STRID_050_077);
                                m_recordPopupWindow.setRecordChange(m_moveRect);
                            }
                            // Slid far enough up: m_moveRect 2 marks the recording to be
                            // discarded, and showSendMsgDialog deletes the file instead of sending
                            // it.
                            if (m_tipCancelRect.contains(x, y)) {
                                m_moveRect = 2; // 松开取消录音
                                m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_078));
                                m_recordText.setText(R.string.STRID_050_077);
                                m_recordPopupWindow.setRecordChange(m_moveRect);
                                m_recordPopupWindow.setpopupSize();
                            }
                            m_recordBtn.setImageResource(R.drawable.message_detail_toolbar_btn_record_p);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // performClick keeps the accessibility click contract that a custom
                        // onTouch on a clickable view is expected to honour; setClickable(true)
                        // re-enables the toolbar controls disabled on DOWN.
                        v.performClick();
                        setClickable(true);
                        if (m_isContain && m_isOnTouch) {
                            m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_079));
                            m_recordText.setText(R.string.STRID_050_077);
                            m_recordBtn.setImageResource(R.drawable.message_detail_toolbar_btn_record_n);
                            int viewMode = m_recordPopupWindow.getRecordViewMode();
                            // A record view mode above 0 means the popup is in a recording state;
                            // only then is it dismissed and its file processed.
                            if (m_recordPopupWindow != null && m_recordPopupWindow.getRecordViewMode() > 0) {
                                m_recordPopupWindow.dismiss(); // 隐藏录音窗口
                                int duration = m_recordPopupWindow.getAudioLength(); // 录音时长
                                String path = m_recordPopupWindow.getRecordFilePath(); // 录音文件路径
                                // Recordings with no path, or whose length is not above 0.5, are
                                // not sent; initRecordParam still resets the record UI.
                                if (path == null || duration <= 0.5f) {
                                } else {
                                    showSendMsgDialog(path, true, duration);
                                }
                                initRecordParam(); // 初始化录音参数
                            }
                        }

                        break;
                }
                return true;
            }
        });
    }

    private RecordPopupWindow m_recordPopupWindow; // 录音窗口
    private long m_touchTime;
    private Rect m_btnRect = new Rect();
    /**
     * m_btnRect and m_layoutRect are filled from getHitRect, so their coordinates are relative to
     * each view's parent.
     */
    private Rect m_layoutRect = new Rect(); // 编辑框区域
    private Rect m_tipMoveRect = new Rect(); // 触发mean类型录音区域
    private Rect m_tipCancelRect = new Rect(); // 触发cancel类型录音区域
    private boolean m_isContain = false;
    private boolean m_isOnTouch = true;

    /**
     * Ends a recording. If the gesture ended in the cancel area (m_moveRect 2) the file is deleted
     * when isdelete is true. Otherwise, with network, it sends as Audio; if a fixed time is
     * checked but date2 has already passed, a dialog offers either sending now or reopening the
     * time picker.
     */
    private void showSendMsgDialog(String path, boolean isdelete, int duration) {
        if (m_moveRect == 2) { // 如果上滑取消，则删除录音文件，不发送
            if (isdelete) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            if (HttpUtil.isInternetAvailable()) {
                if (isCheckeds) {
                    if (System.currentTimeMillis() > date2.getTime()) {
                        showAlertDialogWithOKAndCancel("",
                                getString(R.string.STRID_081_059),
                                getString(R.string.STRID_081_060),
                                getString(R.string.STRID_081_061),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendMessage(path, "Audio", duration);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShowTimeView();
                                    }
                                });
                    } else {
                        sendMessage(path, "Audio", duration);
                    }
                } else {
                    sendMessage(path, "Audio", duration);
                }
            }else {
                handleNoNetworkState();
            }
        }
    }

    @Override
    protected void onPause() {
        // Resetting the record UI on pause means the next visit does not show a half-finished
        // cancel state.
        super.onPause();

        // 初始化录音布局参数
        initRecordParam();
    }

    // 复位重置录音参数
    private void initRecordParam() {
        // 清除录音上滑所触发的布局效果
        m_recordTipTv.setSelected(false);
        m_recordIcon.setSelected(false);
        m_recordPopupWindow.setTip(null, false);
        m_recordPopupWindow.changeRecordIcon(false);

        m_recording = false;
        m_moveRect = 0;
        // 恢复录音文字提示为上滑取消录音
        m_recordPopupWindow.setRecordMessage(getString(R.string.STRID_050_079));
        m_recordText.setText(R.string.STRID_050_077);
        // 恢复录音按钮图标
        m_recordBtn.setImageResource(R.drawable.message_detail_toolbar_btn_record_n);
        // 清空录音条
        m_recordPopupWindow.setRecordChange(0);
    }

    @SuppressLint("StringFormatInvalid")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void getStringExtr() {
        id = getIntent().getStringExtra("group_id");
        massId = getIntent().getStringExtra(INTENT_KEY_ID);
        name = getIntent().getStringExtra(INTENT_KEY_SELECTED_USER_NAMES);
        mass_type = getIntent().getStringExtra(MassActivity.MASS_TYPE);
        namenumber = getIntent().getStringExtra(INTENT_NAME_NUMBER);
        namenumbersize = Integer.parseInt(namenumber);
        idss = getIntent().getStringExtra("selected_user_freeppids");
        // Comma split, for example "a,b,c" gives three ids; the copy into an ArrayList gives a
        // list that can grow, is stored in shared prefs under mass_id_list and is later sent as
        // the request's peer list.
        ids = idss.split(",");
        idList = new ArrayList(Arrays.asList(ids));
        SharedPrefsStrListUtil.putStrListValue(this, "mass_id_list", idList);
        // Locale.US keeps the count in ASCII digits whatever the device locale.
        mTvNameNumber.setText(String.format(Locale.US, getString(R.string.STRID_001_008), namenumbersize));
        mTvFriendName.setText(name);
        // The same ids serialized as a JSON array, for example ["a","b","c"].
        members = new Gson().toJson(idList);
    }

    private String members;
    private TextView mTvPrompting;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_more:
                // Toggles between 2 and 9 visible lines; the static mState decides which way, and
                // the toggle text changes to match.
                if (mState == SPREAD_STATE) {
                    // 收起
                    mTvFriendName.setMaxLines(2);
                    mTvFriendName.requestLayout();
                    mTvMore.setText(R.string.STRID_067_002);
                    mState = SHRINK_UP_STATE;
                } else if (mState == SHRINK_UP_STATE) {
                    // 展开
                    mTvFriendName.setMaxLines(9);
                    mTvFriendName.requestLayout();
                    mTvMore.setText(R.string.STRID_067_009);
                    mState = SPREAD_STATE;
                }
                break;
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_mms_voice: {
                checkVoiceLayout();
            }
            break;
            // Send button. Text is sent when there is non-blank text or the keyboard is open;
            // blank text while the keyboard is open only shows a toast. With no text and the
            // keyboard closed, the button toggles the attachment panel instead.
            case R.id.btn_send: {
                String str = m_smiliesEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(str) || m_isOpen) {
                    if (HttpUtil.isInternetAvailable()) {
                        if ("".equals(str)) {
                            Toast.makeText(instance, R.string.STRID_001_009, Toast.LENGTH_SHORT).show();
                        }else  {
                            // Fixed time checked but already passed (for example the picker left
                            // at the moment it was built): the dialog's first listener sends now,
                            // and the second reopens the picker at date2.
                            if (isCheckeds) {
                                if (System.currentTimeMillis() > date2.getTime()) {
                                    showAlertDialogWithOKAndCancel("",
                                            getString(R.string.STRID_081_059),
                                            getString(R.string.STRID_081_060),
                                            getString(R.string.STRID_081_061),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    sendMessage("", "Text", 0);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ShowTimeView();
                                                }
                                            });
                                } else {
                                    sendMessage("", "Text", 0);
                                }
                            } else {
                                sendMessage("", "Text", 0);
                            }
                        }
                    }
                    else {
                        handleNoNetworkState();
                    }
                } else {
                    // A new MassMsgFragmentItem made here is never added by a transaction, because
                    // the one added in initView normally still exists.
                    if (null != m_attachFragmentItem) {
                        ;
                    } else {
                        Print.d(TAG, "create mms fragment which is null");
                        m_attachFragmentItem = new MassMsgFragmentItem();
                    }
                    if (m_attachZoneLayout.getVisibility() == View.GONE) {
                        changeFragmentState(true, 2);
                        m_attachFragmentItem.show();
                    } else {
                        m_attachFragmentItem.hide();
                        changeFragmentState(false, 2);
                    }
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                }
            }
            break;
            case R.id.btn_choose_face: {
                // Records the press so that, if the keyboard is open, the sticker page opens only
                // after it has closed; changeFragmentState(true, 1) shows the page at once only
                // when the keyboard is already shut.
                m_pressButton = 2;
                if (m_stickerLayout.getVisibility() == View.GONE) {
                    // 创建表情子页
                    if (null != m_stickerFragment) {
                        ;
                    } else {
                        m_stickerFragment = new MassEmojiStickerFragment();
                    }
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                    m_selectedFaceBnt.setImageResource(R.drawable.btn_mms_keyboard);
                    changeFragmentState(true, 1);
                } else {
                    // Closing the sticker page gives control back to the keyboard: the face icon
                    // is restored and the soft input is requested.
                    changeFragmentState(false, 1);
                    m_selectedFaceBnt.setImageResource(R.drawable.ic_mms_choose_face);
                    m_inputMethodManager.showSoftInput(m_smiliesEditText, 0); // 显示软键盘
                    m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                }
            }
            break;
            case R.id.btn_choose_file: {
                if (null != m_attachFragmentItem) {
                    ;
                } else {
                    Print.d(TAG, "create mms fragment which is null");
                    m_attachFragmentItem = new MassMsgFragmentItem();
                }
                // Toggles the attachment page by its zone's current visibility; showing it hides
                // the keyboard and any sticker or record panel through changeFragmentState.
                if (m_attachZoneLayout.getVisibility() == View.GONE) {
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                    changeFragmentState(true, 2);
                    m_attachFragmentItem.show();
                } else {
                    m_attachFragmentItem.hide();
                    changeFragmentState(false, 2);
                }

            }
            break;
        }
    }

    /**
     * Screen position of the record button layout, filled by createRect and passed to the popup's
     * startRecord as its anchor point.
     */
    private int[] m_recordLocation = new int[2];
    /**
     * Zone of the finger during a recording: 0 means over the record layout, 1 the move-up hint
     * band, 2 the release-to-cancel band.
     */
    private int m_moveRect = 0;

    /**
     * 计算录音windowPop背景rect
     */
    private void createRect() {
        int screenHeight = 0;
        int screenWidth = 0;
        // 获得录音按钮的范围（相对于父布局的坐标）
        m_recordBtn.getHitRect(m_btnRect);
        // 获得对话框录音按钮区域Rect实例位置（相对于父布局的坐标）
        m_recordBtnLayout.getHitRect(m_layoutRect);
        // 获得对话框录音按钮区域在整个屏幕中的位置（相对于屏幕的坐标）
        m_recordBtnLayout.getLocationOnScreen(m_recordLocation);
        // 获得屏幕尺寸
        screenWidth = this.m_screenWidth;
        screenHeight = this.m_screenHeight;
        m_tipMoveRect.left = 0;
        m_tipMoveRect.right = screenWidth;
        m_tipMoveRect.bottom = m_layoutRect.top;
        m_tipMoveRect.top = m_layoutRect.top - Util.px2dip(this, 50);
        m_tipCancelRect.left = 0;
        m_tipCancelRect.right = screenWidth;
        m_tipCancelRect.bottom = m_tipMoveRect.top;
        // 取消录音提示范围延伸到标题
        m_tipCancelRect.top = -(screenHeight - Util.px2dip(this, 75) - m_recordBtnLayout.getHeight());
    }

    private float m_maxRange = 0;
    /**
     * True from the DOWN that starts a recording until initRecordParam, so repeated DOWN events do
     * not call startRecord again.
     */
    private boolean m_recording = false;
    /**
     * Absolute path the camera writes to; set when the camera is launched, saved across
     * recreation, and cleared once a result is processed.
     */
    public String m_takePhotoTempName = null;
    private int m_screenWidth = 0;
    private int m_screenHeight = 0;

    // 检查语音按钮状态是否可执行
    private void checkVoiceLayout() {
        m_pressButton = 1;
        if (m_recordLayout.getVisibility() == View.GONE) {
            List<String> permissions = PermissionUtil.checkPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(
                        new String[permissions.size()]), READ_PERMISSION_FROM_AUDIO);
            } else {
                m_voiceImage.setImageResource(R.drawable.btn_mms_keyboard);
                changeFragmentState(true, 4);
                if (!m_isOpen) {
                    m_recordLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            hideVoiceLayout();
        }
    }

    /**
     * Also resets the send icon to its disabled image, because hiding the record layout does not
     * raise a keyboard report that would refresh it.
     */
    private void hideVoiceLayout() {
        m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
        m_recordLayout.setVisibility(View.GONE);
        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
    }

    /*
     * 切换表情页、扩展页和录音布局的显示状态
     */
    public void changeFragmentState(boolean isShow, int flag) {
        Print.d(TAG, "changeFragmentState: " + isShow + ", type:" + flag);
        boolean isDismissVoiceLayout = false;
        boolean isDismissAttachLayout = false;
        boolean isDismissSmilieLayout = false;

        switch (flag) {
            // 隐藏键盘操作(点击编辑框会调用)
            case 0: {
                if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
                    isDismissAttachLayout = true;
                }
                if (m_stickerLayout.getVisibility() == View.VISIBLE) {
                    isDismissSmilieLayout = true;
                }
                if (m_recordLayout.getVisibility() == View.VISIBLE) {
                    m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                    isDismissVoiceLayout = true;
                }
            }
            break;
            // 显示表情页
            case 1: {
                if (isShow) {
                    // 键盘显示的状态下，点击按钮，需要将键盘隐藏
                    m_inputMethodManager.hideSoftInputFromWindow(
                            m_smiliesEditText.getWindowToken(), 0);

                    if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
                        isDismissAttachLayout = true;
                    }
                    // With the keyboard still up, the sticker page is not shown here;
                    // MSG_OPEN_STICKER_LAYOUT shows it after the keyboard listener sees the close.
                    if (!m_isOpen) {
                        m_stickerFragment.show();
                        m_stickerLayout.setVisibility(View.VISIBLE);
                    }
                    // When the screen was opened for stickers, the editor is not focused, so the
                    // keyboard does not come up over the sticker page.
                    if (!"Sticker".equals(mass_type)) {
                        m_smiliesEditText.requestFocus(); // 请求焦点
                    }
                    m_selectedFaceBnt.setSelected(true);

                    if (m_recordLayout.getVisibility() == View.VISIBLE) {
                        isDismissVoiceLayout = true;
                    }
                } else {
                    isDismissSmilieLayout = true;
                }
            }
            break;
            // 显示扩展页布局
            case 2: {
                if (isShow) {
                    m_inputMethodManager.hideSoftInputFromWindow(
                            m_smiliesEditText.getWindowToken(), 0);
                    if (m_stickerLayout.getVisibility() == View.VISIBLE) {
                        isDismissSmilieLayout = true;
                    }
                    m_attachZoneLayout.setVisibility(View.VISIBLE);
                    m_attachLayout.setVisibility(View.VISIBLE);
                    m_selectedOthersBnt.setSelected(true);
                    if (m_recordLayout.getVisibility() == View.VISIBLE) {
                        isDismissVoiceLayout = true;
                    }
                } else {
                    isDismissAttachLayout = true;
                }

            }
            break;
            case 3: {
                if (isShow) {
                    if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
                        isDismissAttachLayout = true;
                    }
                    if (m_stickerLayout.getVisibility() == View.VISIBLE) {
                        isDismissSmilieLayout = true;
                    }
                    if (m_recordLayout.getVisibility() == View.VISIBLE) {
                        isDismissVoiceLayout = true;
                    }
                }
            }
            break;
            // 显示录音Layout, 隐藏键盘
            case 4: {
                if (isShow) {
                    m_inputMethodManager.hideSoftInputFromWindow(
                            m_smiliesEditText.getWindowToken(), 2);
                    if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
                        isDismissAttachLayout = true;
                    }
                    if (m_stickerLayout.getVisibility() == View.VISIBLE) {
                        isDismissSmilieLayout = true;
                    }
                }
            }
        }

        // Layout Dismiss
        if (isDismissVoiceLayout) {
            m_recordLayout.setVisibility(View.GONE);
        }
        if (isDismissAttachLayout) {
            m_attachZoneLayout.setVisibility(View.GONE);
            m_attachLayout.setVisibility(View.GONE);
            m_selectedOthersBnt.setSelected(false);
        }
        if (isDismissSmilieLayout) {
            if (m_stickerFragment == null) {
                m_stickerFragment = new MassEmojiStickerFragment();
            }
            m_stickerFragment.hide();
            m_stickerLayout.setVisibility(View.GONE);
            m_selectedFaceBnt.setImageResource(R.drawable.ic_mms_choose_face);
            m_selectedFaceBnt.setSelected(false);
        }
        // Whatever the keyboard or sticker state, every branch here leaves m_footerRecordLayout
        // hidden.
        if (m_rootView.getKeyBoardOpenStatus()) {
            m_footerRecordLayout.setVisibility(View.GONE); // 隐藏录音切换按钮
        } else {
            if (m_stickerLayout.getVisibility() == View.VISIBLE) {
                m_footerRecordLayout.setVisibility(View.GONE);
            } else {
                m_footerRecordLayout.setVisibility(View.GONE); // 隐藏图标覆盖层
            }
        }
    }

    /**
     * Exposes the ResizeLayout keyboard state to the fragments that hold this activity.
     */
    public boolean getKeyBoardOpenStatus() {
        return m_rootView.getKeyBoardOpenStatus();
    }

    /**
     * Called with false when a recording starts and with true on finger lift, so the voice,
     * editor, face and send controls cannot be tapped mid-recording.
     */
    public void setClickable(boolean enable) {
        m_voiceImage.setClickable(enable);
        m_smiliesEditText.setClickable(enable);
        m_selectedFaceBnt.setClickable(enable);
        m_sendBnt.setClickable(enable);
    }

    /**
     * Event-center adapter that sends each topic message into processHandlerMsg; returning false
     * marks it as not consumed.
     */
    class MessageCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            processHandlerMsg(msg);
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing in onDestroy ends event-center deliveries into a destroyed activity.
        unSubEventCenter();
        m_attachFragmentItem = null;
        m_isRefresh = false;
    }

    /**
     * Static nested class with a weak reference, so queued messages do not keep the activity
     * alive; messages arriving after it has been collected are dropped.
     */
    private static class MassHandler extends Handler {
        private WeakReference<MassActivity> mContext;

        MassHandler(MassActivity ctx) {
            mContext = new WeakReference<MassActivity>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mContext != null && mContext.get() != null) {
                mContext.get().processHandlerMsg(msg);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION_FROM_ALBUM: {
                // An empty result, from an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Album permission granted: opens the file chooser for images with
                    // multi-select; the chosen files come back through onActivityResult.
                    FileChooser c = new FileChooser(this);
                    c.showFileChooser("image/*", "Select Images", true);
                } else {
                    Print.toast(getResources().getString(R.string.STRID_000_048));
                }
            }
            break;
            case READ_PERMISSION_FROM_CAMERA: {
                // The camera request can come back with one or more results, depending on how many
                // permissions were asked for; every returned permission must be granted before the
                // camera starts.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ConvMsgUtil.createDirectory(SDCardUtil.IMAGE_PATH);
                        // The file name takes a millisecond timestamp, so each capture gets its
                        // own file under SDCardUtil.IMAGE_PATH, for example a path ending in
                        // takephoto_ followed by the current time and .jpg.
                        m_takePhotoTempName = String.format(
                                Locale.US,
                                "%stakephoto_%d.jpg",
                                SDCardUtil.IMAGE_PATH,
                                System.currentTimeMillis());
                        File takePhotoFile = new File(m_takePhotoTempName);
                        Intent intentFromCapture = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", takePhotoFile));
                        } else {
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(takePhotoFile));
                        }
                        startActivityForResult(intentFromCapture,
                                INTENT_RESULT_TAKE_PHOTO);
                    } else {
                        showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                        Print.toast(getResources().getString(R.string.STRID_000_048));
                    }
                } else if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        ConvMsgUtil.createDirectory(SDCardUtil.IMAGE_PATH);
                        m_takePhotoTempName = String.format(
                                Locale.US,
                                "%stakephoto_%d.jpg",
                                SDCardUtil.IMAGE_PATH,
                                System.currentTimeMillis());
                        File takePhotoFile = new File(m_takePhotoTempName);
                        Intent intentFromCapture = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", takePhotoFile));
                        } else {
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(takePhotoFile));
                        }
                        startActivityForResult(intentFromCapture,
                                INTENT_RESULT_TAKE_PHOTO);
                    } else {
                        showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                        Print.toast(getResources().getString(R.string.STRID_000_048));
                    }
                }
            }
            break;
            case READ_PERMISSION_FROM_AUDIO: {
                // After the first grant, both permissions are checked again because the dialog may
                // have granted only one; any still missing are requested again under the same
                // code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    List<String> permissionList = PermissionUtil.checkPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
                    if (permissionList.size() != 0) {
                        ActivityCompat.requestPermissions(this, (String[]) permissionList.toArray(
                                new String[permissionList.size()]), READ_PERMISSION_FROM_AUDIO);
                    } else {
                        m_voiceImage.setImageResource(R.drawable.btn_mms_keyboard);
                        changeFragmentState(true, 4);
                        if (!m_isOpen) {
                            m_recordLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // On denial, the record layout is closed if open, and the voice and send icons
                    // are reset.
                    if (m_recordLayout.getVisibility() == View.VISIBLE) {
                        m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                        m_recordLayout.setVisibility(View.GONE);
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                    }
                    Print.toast(getResources().getString(R.string.STRID_000_048));
                }
            }
        }
    }

    /**
     * Absolute paths of files returned by the file chooser, rebuilt from scratch for each result.
     */
    private ArrayList<String> m_sendPath = new ArrayList<String>(); // 文件形式传输图片

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Print.d(TAG, "[OnActivityResult]" + requestCode + ", " + resultCode);

        // A cancelled or failed result is still passed to the file chooser, so it can clear its
        // own pending state, before returning.
        if (Activity.RESULT_OK != resultCode) {
            m_attachFragmentItem.getFileChooser().onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // ConfirmImageActivity result: a missing or nonexistent path ends here. Otherwise,
            // after the SD card check, the image goes through ImageUtil.createFile on the serial
            // executor, and the result comes back as SHOW_MASS_IMAGE or IMAGE_COMPRESS_FAILED.
            case INTENT_RESULT_CONFIRM_IMAGE: {
                String images = data.getStringExtra("images");
                m_takePhotoTempName = null;
                if (TextUtils.isEmpty(images) || !new File(images).exists()) {
                    return;
                }
                hideProDlg();
                int nextAction = FileUtil.checkSDCardInfo();
                // A non-zero SD card code is posted to the handler as the message's what, and the
                // send stops.
                if (nextAction != 0) {
                    Message msg = new Message();
                    msg.what = nextAction;
                    m_uiHandler.sendMessage(msg);
                    return;
                }
                final String path = images;
                final int requestCode1 = requestCode;
                // SERIAL_EXECUTOR runs one job at a time, so picking images quickly still
                // compresses them one after another, in order.
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        File file = ImageUtil.createFile(path, requestCode1);
                        String newImagePath = (file != null) ? file.getAbsolutePath() : null;
                        if (TextUtils.isEmpty(newImagePath)) {
                            m_uiHandler.sendEmptyMessage(MessageUiMessage.IMAGE_COMPRESS_FAILED);
                        } else {
                            Message msg1 = new Message();
                            msg1.what = MessageUiMessage.SHOW_MASS_IMAGE;
                            Bundle params = new Bundle();
                            params.putString("newImagePath", newImagePath);
                            msg1.setData(params);
                            m_uiHandler.sendMessage(msg1);
                        }
                    }
                });
            }
                break;
            // Camera result: the path saved before launch goes to the confirm screen with source
            // 2. removeMessages first drops any queued confirm message, so only one confirm screen
            // opens.
            case INTENT_RESULT_TAKE_PHOTO:
                String takePhotoPath = m_takePhotoTempName;
                m_takePhotoTempName = null;
                Message message = new Message();
                message.what = MessageUiMessage.SHOW_CONFIRM_WINDOW;
                message.obj = takePhotoPath;
                message.arg1 = 2; // 来自相机
                m_uiHandler.removeMessages(MessageUiMessage.SHOW_CONFIRM_WINDOW);
                m_uiHandler.sendMessage(message);

                break;
            // Only a single selection whose type is image is forwarded to the confirm screen with
            // source 1. A list length mismatch is logged, and any other selection is ignored here.
            case 3:
                ArrayList<String> mSelectImageOriPathList = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
                ArrayList<String> mSelectFileTypeList = data.getStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST);
                if (mSelectImageOriPathList.size() != mSelectFileTypeList.size()) {
                    Print.e(TAG, "The length of select file lists error!  mSelectFileOrigiPathList=" + mSelectImageOriPathList.size()
                            + " , mSelectFileTypeList=" + mSelectFileTypeList.size());
                } else {
                    if (mSelectImageOriPathList.size() == 1 && mSelectFileTypeList.get(0).equals("image")) {
                        String path = mSelectImageOriPathList.get(0);
                        Message message2 = new Message();
                        message2.what = MessageUiMessage.SHOW_CONFIRM_WINDOW;
                        message2.obj = path;
                        message2.arg1 = 1; // 来自相册
                        m_uiHandler.sendMessage(message2); // 多线程通知
                    }
                }
                break;
            // Result carrying a file name: names ending in mp4 go to the video path, and any other
            // existing file goes through the image path.
            case 10:
                String imgpath = data.getExtras().getString("filename");
                File file = new File(imgpath);
                if (file.exists()) {
                    if (imgpath.endsWith("mp4")) {
                        doSendVideo(imgpath);
                    } else {
                        doSendImage(requestCode, imgpath);
                    }
                }
                break;
            // Camera SDK result: only the first entry of the image list is used, sent as video or
            // image according to isVideo().
            case 200:
                Bundle bundle = data.getExtras();
                CameraSdkParameterInfo info = (CameraSdkParameterInfo) bundle.getSerializable("extra_camerasdk_parameter");
                if (info != null && !info.getImage_list().isEmpty() && info.getImage_list().get(0) != null) {
                    if (info.isVideo()) {
                        doSendVideo((String) info.getImage_list().get(0));
                    } else {
                        doSendImage(requestCode, (String) info.getImage_list().get(0));
                    }
                }
                break;
        }
        // Runs after every OK result, so the file chooser can claim results from its own requests;
        // an empty chosen-files array ends the method.
        if (m_attachFragmentItem.getFileChooser().onActivityResult(requestCode, resultCode, data)) {
            File[] files = m_attachFragmentItem.getFileChooser().getChosenFiles();
            if (files.length == 0)
                return;
            m_sendPath.clear();
            for (int i = 0; i < files.length; i++) {
                m_sendPath.add(files[i].getAbsolutePath());
            }
            int nextAction = FileUtil.checkSDCardInfo();
            if (nextAction != 0) {
                Message msg = new Message();
                msg.what = nextAction;
                return;
            } else {
                ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < m_sendPath.size(); i++) {
                            File file = ImageUtil.createFile(m_sendPath.get(i), 4);
                            String newImagePath = (file != null) ? file.getAbsolutePath() : null;
                        }
                    }
                });

                for (File file : files) {
                    String info = file.getAbsolutePath();
                    Print.d(TAG, "[FilePath]" + info);
                }
            }
        }
    }

    // 处理选图返回
    private void doSendImage(int requestCode, String imgpath) {
        String requestPath = imgpath;
        m_takePhotoTempName = null;
        if (!TextUtils.isEmpty(requestPath) && new File(requestPath).exists()) {
            hideProDlg();
            int nextAction = FileUtil.checkSDCardInfo();
            if (nextAction != 0) {
                Message msg = new Message();
                msg.what = nextAction;
                m_uiHandler.sendMessage(msg);
            } else {
                final String path = requestPath;
                final int requestCode1 = requestCode;
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        File file = ImageUtil.createFile(path, requestCode1);
                        String newImagePath = (file != null) ? file.getAbsolutePath() : null;
                        if (TextUtils.isEmpty(newImagePath)) {
                            m_uiHandler.sendEmptyMessage(MessageUiMessage.IMAGE_COMPRESS_FAILED);
                        } else {
                            Message msg1 = new Message();
                            msg1.what = MessageUiMessage.SHOW_MASS_IMAGE;
                            Bundle params = new Bundle();
                            params.putString("newImagePath", newImagePath);
                            msg1.setData(params);
                            m_uiHandler.sendMessage(msg1);
                        }
                    }
                });
            }
        }
    }

    /**
     * The progress dialog opens before the job, and compressVideo updates its text as progress
     * comes in. The result is checked for existence, because compressVideo returns the source path
     * unchanged when it skips compression.
     */
    private void doSendVideo(String filename) {
        showProDlg(getString(R.string.STRID_000_053));
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String newImagePath = compressVideo(filename, false);
                if (TextUtils.isEmpty(newImagePath) || !new File(newImagePath).exists()) {
                    m_uiHandler.sendEmptyMessage(MessageUiMessage.IMAGE_COMPRESS_FAILED);
                } else {
                    Message msg1 = new Message();
                    msg1.what = MessageUiMessage.SHOW_MASS_VIDEO;
                    Bundle params = new Bundle();
                    params.putString("newImagePath", newImagePath);
                    msg1.setData(params);
                    m_uiHandler.sendMessage(msg1);
                }
            }
        });
    }

    /**
     * Sends a compressed image as an Image broadcast under the same network and fixed-time rules
     * as the other send paths.
     */
    private void sendCameraImage(String images) {
        if (HttpUtil.isInternetAvailable()) {
            final String newImagePath = images;
            if (isCheckeds) {
                if (System.currentTimeMillis() > date2.getTime()) {
                    showAlertDialogWithOKAndCancel("",
                            getString(R.string.STRID_081_059),
                            getString(R.string.STRID_081_060),
                            getString(R.string.STRID_081_061),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessage(newImagePath, "Image", 0);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShowTimeView();
                                }
                            });
                } else {
                    sendMessage(newImagePath, "Image", 0);
                }
            } else {
                sendMessage(newImagePath, "Image", 0);
            }
        }else {
            handleNoNetworkState();
        }
    }

    private void sendCameraVideo(String images) {
        if (HttpUtil.isInternetAvailable()){
            final String newImagePath = images;
            // The duration is read from the compressed file before sending; sendMessage formats it
            // as mm:ss without scaling, and the response handler stores the raw value as the mass
            // time.
            long videoDuration = MediaHelper.GetDuration(Uri.parse(newImagePath));
            if (isCheckeds) {
                if (System.currentTimeMillis() > date2.getTime()) {
                    showAlertDialogWithOKAndCancel("",
                            getString(R.string.STRID_081_059),
                            getString(R.string.STRID_081_060),
                            getString(R.string.STRID_081_061),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessage(newImagePath, "Video", videoDuration);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShowTimeView();
                                }
                            });
                } else {
                    sendMessage(newImagePath, "Video", videoDuration);
                }
            } else {
                sendMessage(newImagePath, "Video", videoDuration);
            }
        } else {
            handleNoNetworkState();
        }
    }

    // 键盘删除文字
    public void deleteText() {
        // 发送KEYCODE_DEL事件
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        m_smiliesEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);

    }

    /**
     * An empty asset path closes the sticker page; otherwise the icon is inserted at the cursor by
     * SmiliesEditText.
     */
    public void handlerEmoji(String assetPath) {
        if (!TextUtils.isEmpty(assetPath)) {
            m_smiliesEditText.insertIcon(assetPath);
        } else {
            changeFragmentState(false, 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                m_pressButton = 0;
                m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
                // Back first closes any open panel and consumes the key; only with every panel
                // closed does it reach the default handler and leave the screen.
                if (m_attachZoneLayout.getVisibility() == View.VISIBLE ||
                        m_stickerLayout.getVisibility() == View.VISIBLE ||
                        m_recordLayout.getVisibility() == View.VISIBLE) {
                    changeFragmentState(false, 0);
                    return true;
                }
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the send icon in step with the text: active when there is non-blank text, disabled
     * when blank with the keyboard open, and the attachment icon when blank with the keyboard
     * closed.
     */
    private void ListenText() {
        m_smiliesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Print.d(TAG, "[beforeTextChanged]" + "text: " + s + " start: "
                        + start + " count:" + count + " lengthAfter:" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Print.d(TAG, "[beforeTextChanged]" + "text: " + s + " start: "
                        + start + " count:" + before + " lengthAfter:" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Print.d(TAG, "[afterTextChanged]" + "text: " + s);
                if (m_isOpen) {
                    if (!TextUtils.isEmpty(m_smiliesEditText.getText().toString().trim())) {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_n);
                    } else {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_d);
                    }
                } else {
                    if (!TextUtils.isEmpty(m_smiliesEditText.getText().toString().trim())) {
                        m_sendBnt.setImageResource(R.drawable.message_detail_toolbar_btn_send_n);
                    } else {
                        m_sendBnt.setImageResource(R.drawable.btn_choose_file);
                    }
                }
            }
        });
    }

    @Override
    public void onRecordDialogDismiss() {
        int duration = m_recordPopupWindow.getRecordDuration(); // 录音时长
        String path = m_recordPopupWindow.getRecordFilePath(); // 录音文件路径

        if (path == null || duration <= 0.5f) {
        } else {
            showSendMsgDialog(path, true, duration);
        }
        initRecordParam();
    }

    // 发送手写图片
    public void HandWriteAndGraffti(String picPath) {
        if (HttpUtil.isInternetAvailable()) {
            if (isCheckeds) {
                if (System.currentTimeMillis() > date2.getTime()) {
                    showAlertDialogWithOKAndCancel("",
                            getString(R.string.STRID_081_059),
                            getString(R.string.STRID_081_060),
                            getString(R.string.STRID_081_061),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessage(picPath, "Image", 0);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShowTimeView();
                                }
                            });
                } else {
                    sendMessage(picPath, "Image", 0);
                }
            } else {
                sendMessage(picPath, "Image", 0);
            }
        }else {
            handleNoNetworkState();
        }
    }

    /**
     * Thumbnail of the last sticker chosen, kept so that RequestHttpMass can store it as the row's
     * path once the server confirms.
     */
    private String stickerPath;

    /**
     * Sends the sticker id in place of a file path, which sendMessage puts into the body's
     * stktype; Sticker goes through the JSON-only request.
     */
    public void sticker(Sticker sticker) {
        String stickerId = sticker.stickerId;
        stickerPath = sticker.getThumbnailPath();
        if (HttpUtil.isInternetAvailable()) {
            final String newImagePath = stickerId;
            if (isCheckeds) {
                if (System.currentTimeMillis() > date2.getTime()) {
                    showAlertDialogWithOKAndCancel("",
                            getString(R.string.STRID_081_059),
                            getString(R.string.STRID_081_060),
                            getString(R.string.STRID_081_061),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessage(newImagePath, "Sticker", 0);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShowTimeView();
                                }
                            });
                } else {
                    sendMessage(newImagePath, "Sticker", 0);
                }
            } else {
                sendMessage(newImagePath, "Sticker", 0);
            }
        }else {
            handleNoNetworkState();
        }
    }


    private String massJson;

    /**
     * Builds the nested request: token and user id at the top, a MSG request whose value carries
     * client id, profile id, tag and an AddUserBroadcast command, and in that command the body
     * plus the peer list from getStringExtr. The result goes to massJson for the request methods.
     */
    public void sendMessage(String path, String type, long time) {

        SendMassbean sendMassbean = new SendMassbean();
        SendMassbean.ReqBean reqBean = new SendMassbean.ReqBean();
        SendMassbean.ReqBean.ValueBeanX valueBeanX = new SendMassbean.ReqBean.ValueBeanX();
        SendMassbean.ReqBean.ValueBeanX.CmdBean cmdBean = new SendMassbean.ReqBean.ValueBeanX.CmdBean();
        SendMassbean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new SendMassbean.ReqBean.ValueBeanX.CmdBean.ValueBean();
        SendMassbean.ReqBean.ValueBeanX.CmdBean.ValueBean.BodyBean bodyBean = new SendMassbean.ReqBean.ValueBeanX.CmdBean.ValueBean.BodyBean();

        sendMassbean.setReq(reqBean);
        String token = Freepp.getConfig().getString("key.token", "");
        String uid = Freepp.getConfig().getString("key.user.id", "");
        sendMassbean.setTok(token);
        sendMassbean.setUid(uid);

        reqBean.setType("MSG");
        reqBean.setValue(valueBeanX);

        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setPid(Util.getCurrentProfileId());
        valueBeanX.setTag(MassActivity.generateNextTag());

        cmdBean.setType("AddUserBroadcast");
        cmdBean.setValue(valueBean);

        valueBean.setBody(bodyBean);
        valueBean.setPeerList(idList);
        long tt = System.currentTimeMillis();// 点击button发送那一刻的时间
        long t = 0;
        // A schedule time is included only when the checkbox is set and date2 is still ahead of
        // the clock; otherwise the server gets no schedule time.
        t = date2.getTime();
        if (tt < t) {
            if (isCheckeds) {
                valueBean.setScheduleTime(DateUtil.convertTimestampToTime(t));
            }
        }

        bodyBean.setType(type);
        if (type.equals("Audio")) {
            // DateFormat.format takes milliseconds, so the recorded length is multiplied by 1000
            // as seconds: 75 becomes 75000 ms, formatted as "01:15".
            bodyBean.setDuration(String.valueOf(DateFormat.format("mm:ss", time * 1000)));
        } else if (type.equals("Sticker")) {
            bodyBean.setStktype(path);
        } else if (type.equals("Image")) {
            bodyBean.setValue(path);
        } else if (type.equals("Text")) {
            // Text is read from the editor at send time, not from path, which callers pass as an
            // empty string.
            bodyBean.setValue(m_smiliesEditText.getText().toString());
        } else if (type.equals("Video")) {
            // Video time is passed to DateFormat.format without scaling, so 75000 gives "01:15".
            bodyBean.setDuration(String.valueOf(DateFormat.format("mm:ss", time)));
            bodyBean.setValue(path);
        }
        Gson gson = new Gson();
        massJson = gson.toJson(sendMassbean);
        // time is turned into a string here so that the response handler can store it as the mass
        // time for Audio and Video rows.
        useHttp(type, path, time + "");


    }


    /**
     * Text and Sticker have no file and are posted as a JSON body; Audio, Image and Video go to
     * the upload URL as multipart with the file attached.
     */
    private void useHttp(String type, String path, String time) {
        if (type.equals("Text") || type.equals("Sticker")) {
            // 弹出加载框
            showProDlg(getString(R.string.STRID_000_043));
            RequestHttpMass(HttpApi.ROOT_REQUEST, type);
        } else {
            // 弹出加载框
            showProDlg(getString(R.string.STRID_000_043));
            RequestHttpMassFile(HttpApi.ROOT_REQUEST_UPLOAD, path, time, type);//传文件
        }
    }


    private void RequestHttpMassFile(String url, final String newImagePath, final String time, final String type) {

        // Multipart request with the built JSON in the json field and the media in the file field;
        // tag(this) links the request to this activity for OkGo's tag-based lookups.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(url))//
                .tag(this)//
                .isMultipart(true)
                .params("json", massJson)
                .params("file", new File(newImagePath))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(final Response<String> response) {
                        // 关闭加载框
                        hideProDlg();
                        Gson gson2 = new Gson();
                        AddUserBroadcastResponseBean responseBean = gson2.fromJson(response.body(), AddUserBroadcastResponseBean.class);

                        // Success needs both a MSG response type and an AddUserBroadcast.Success
                        // result; any other reply shows mLl and a failure toast and keeps the user
                        // on the screen.
                        if (responseBean.getRsp().getType().equals("MSG")) {

                            String types = responseBean.getRsp().getValue().getRlt().getType();
                            if (types.equals("AddUserBroadcast.Success")) {
                                String broadId = responseBean.getRsp().getValue().getRlt().getValue().getBroadId();
                                String setpath;
                                MassDaobean massDaobean = new MassDaobean();
                                long tt = System.currentTimeMillis();// 点击button发送那一刻的时间
                                long t = 0;
                                t = date2.getTime();
                                // The stored state is decided again here from the current clock:
                                // for example, with date2 at 10:00 and the response at 09:59, the
                                // row is Submitted with the schedule time shown as 10:00;
                                // otherwise it is Finished with no schedule time.
                                if (isCheckeds) {
                                    if (tt < t) {
                                        massDaobean.setScheduleTime(data(t));
                                        massDaobean.setState("Submitted");
                                    } else {
                                        massDaobean.setScheduleTime("");
                                        massDaobean.setState("Finished");
                                    }
                                } else {
                                    massDaobean.setScheduleTime("");
                                    massDaobean.setState("Finished");
                                }
                                massDaobean.setBroadId(broadId);
                                massDaobean.setMasstype(type);
                                // Only Audio and Video rows keep the duration string sent with the
                                // request; the other types store an empty mass time.
                                if (type.equals("Audio")) {
                                    massDaobean.setMasstime(time);
                                } else if (type.equals("Video")) {
                                    massDaobean.setMasstime(time);
                                } else {
                                    massDaobean.setMasstime("");
                                }
                                String times = data(System.currentTimeMillis());
                                // For video, the first frame is saved as a jpg under the moments
                                // video folder and its path is stored as the row text, so the list
                                // can show a preview.
                                if (type.equals("Video")) {
                                    if (!TextUtils.isEmpty(newImagePath) && new File(newImagePath).exists()) {
                                        String photoUrl = SDCardUtil.MOMENTS_VIDEO_SAVE_PATH + VideoRecoder2Activity.getDate() + ".jpg";
                                        setpath = VideoUtils.getVideoFirstFramePhotoPath(newImagePath, photoUrl);// 视频首帧图片地址
                                        massDaobean.setMasstext(setpath);
                                    }
                                } else {
                                    massDaobean.setMasstext("");
                                }
                                massDaobean.setMasspath(newImagePath);
                                massDaobean.setIdList(idss);
                                massDaobean.setTime(times);
                                Freepp.getConfig().put("admin_id", Util.getCurrentProfileId());

                                // The row is written to the local database before moving on, and
                                // its broadId ties it to the server's broadcast.
                                MassDao.insertShop(massDaobean);
                                Toast.makeText(MassActivity.this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();

                                // CLEAR_TOP brings back the existing GroupAssistantActivity above
                                // whatever sits below it, and the no_refresh extra is passed with
                                // it; this activity then finishes.
                                Intent intent = new Intent(MassActivity.this, GroupAssistantActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("no_refresh", "no_refresh");
                                startActivity(intent);
                                finish();

                            } else {
                                mLl.setVisibility(View.VISIBLE);
                                Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                                FileLog.log(TAG, "AddUserBroadcast异常2:  " + response.getException());
                            }
                        } else {
                            mLl.setVisibility(View.VISIBLE);
                            Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "AddUserBroadcast异常:  " + response.body());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "AddUserBroadcast失败:  " + response.getException());
                    }

                    @Override
                    public void uploadProgress(Progress progress) {

                    }
                });
    }


    /**
     * JSON-only request for Text and Sticker; on success it saves the same kind of row as the file
     * path, with the editor text as the row text.
     */
    private void RequestHttpMass(String url, final String types) {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(url))//
                .tag(this)//
                .upJson(massJson)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(final Response<String> response) {
                        // 关闭加载框
                        hideProDlg();
                        Gson gson2 = new Gson();
                        AddUserBroadcastResponseBean responseBean = gson2.fromJson(response.body(), AddUserBroadcastResponseBean.class);
                        if (responseBean.getRsp().getType().equals("MSG")) {
                            String type = responseBean.getRsp().getValue().getRlt().getType();
                            if (type.equals("AddUserBroadcast.Success")) {
                                String broadId = responseBean.getRsp().getValue().getRlt().getValue().getBroadId();

                                //添加到数据库
                                String times = data(System.currentTimeMillis());
                                MassDaobean massDaobean = new MassDaobean();
                                long tt = System.currentTimeMillis();// 点击button发送那一刻的时间
                                long t = 0;
                                t = date2.getTime();
                                if (isCheckeds) {
                                    if (tt < t) {
                                        massDaobean.setScheduleTime(data(t));
                                        massDaobean.setState("Submitted");
                                    } else {
                                        massDaobean.setScheduleTime("");
                                        massDaobean.setState("Finished");
                                    }
                                } else {
                                    massDaobean.setScheduleTime("");
                                    massDaobean.setState("Finished");
                                }
                                massDaobean.setBroadId(broadId);
                                massDaobean.setMasstype(types);
                                massDaobean.setMasstime("");
                                massDaobean.setMasstext(m_smiliesEditText.getText().toString());
                                massDaobean.setTime(times);

                                // Text rows have no path; Sticker rows store the thumbnail
                                // recorded in sticker(), because the request itself carried only
                                // the sticker id.
                                if (types.equals("Text")) {
                                    massDaobean.setMasspath("");
                                } else {
                                    massDaobean.setMasspath(stickerPath);
                                }
                                massDaobean.setIdList(idss);
                                Freepp.getConfig().put("admin_id", Util.getCurrentProfileId());
                                MassDao.insertShop(massDaobean);

                                Toast.makeText(MassActivity.this, R.string.STRID_001_017, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(MassActivity.this, GroupAssistantActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("no_refresh", "no_refresh");
                                startActivity(intent);

                            } else {
                                mLl.setVisibility(View.VISIBLE);
                                Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                                FileLog.log(TAG, "AddUserBroadcast(Text + Sticker)异常2:  " + response.getException());
                            }

                        } else {
                            mLl.setVisibility(View.VISIBLE);
                            Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "AddUserBroadcast(Text + Sticker)异常1:  " + response.getException());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        mLl.setVisibility(View.VISIBLE);
                        Toast.makeText(MassActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "AddUserBroadcast(Text + Sticker)失败:  " + response.getException());
                    }


                });
    }

    /**
     * Formats epoch milliseconds in the device's time zone as yyyy-MM-dd HH:mm; for example 0
     * gives 1970-01-01 00:00 in UTC.
     */
    private String data(long ssid) {

        Date date = new Date(ssid);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * Opens the picker at the current date2, so a reopened picker starts from the last choice; its
     * handler writes the new date back to date2.
     */
    private void ShowTimeView() {
        dateTimePicker2.show(date2);
    }

    /**
     * The picker spans now to the first day of the month 36 months ahead, at 00:00. Calendar rolls
     * the extra months into years, so a March start ends on the first of March three years later.
     */
    private void initDatePicker() {

        format2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.CHINA);
        final Calendar calendar = Calendar.getInstance();
        date1 = calendar.getTime(); // 当前时间戳
        // date2 begins as the same moment as date1. Until the user picks a time, any scheduled
        // send finds it already passed and shows the confirm dialog.
        date2 = date1;
        mTvCurrentTime.setText(format2.format(date1));
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 36);//往后36个月
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        Date date3 = calendar.getTime(); // 36个月后的时间戳

        // The handler stores the chosen date and shows it with two spaces between date and time,
        // matching format2.
        dateTimePicker2 = new DateTimePicker(this, new DateTimePicker.ResultHandler() {

            @Override
            public void handle(Date mDate) {
                date2 = mDate;
                mTvCurrentTime.setText(format2.format(mDate));
            }
        }, date1, date3, new DateTimePicker.Builder(this).setLoopScroll(true));

    }

    /**
     * Returns the source path unchanged unless the video library was loaded and
     * MomentPostTextActivity.needCompressVideo asks for compression. In that case the temp folder
     * is set, progress updates go to the progress dialog's message, and executeVideoScaleCompress
     * gives the new path.
     */
    public String compressVideo(String source, boolean isFirstVideoCompressEnabled) {
        String target = source;
        boolean shouldCompress = MomentPostTextActivity.needCompressVideo(source, isFirstVideoCompressEnabled, false);
        if (Freepp.mLanSoEditorLoaded && shouldCompress) {
            LanSoEditor.setTempFileDir(SDCardUtil.MOMENTS_VIDEO_SAVE_PATH);
            VideoEditor editor = new VideoEditor();
            editor.setOnProgessListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor videoEditor, int i) {
                    if (mProgressDialog != null) {
                        TextView msg = (TextView) mProgressDialog.findViewById(R.id.message);
                        msg.setText(getString(R.string.STRID_000_053) + "... " + String.valueOf(i) + "%");
                    }
                }
            });

            editor.setOnEncodeChangedListener(new onVideoEditorEncodeChangedListener() {
                @Override
                public void onChanged(VideoEditor videoEditor, boolean encode) {
                }
            });
            FileLog.log(TAG, "开始压缩...");
            // The 480 and 1024 * 1024 arguments are passed straight to
            // VideoUtils.executeVideoScaleCompress; the path it returns replaces the source as the
            // upload file.
            target = VideoUtils.executeVideoScaleCompress(editor, source, 480, 1024 * 1024);
            FileLog.log(TAG, "压缩后视频路径：" + target);
        }
        return target;
    }

}
