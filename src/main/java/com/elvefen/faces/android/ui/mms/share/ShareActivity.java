/*
 * Lets the user pick recipients from three tabs (friends, conversations, groups). Then, based on
 * the function type in the launching intent, it does one of three things: returns the picks in a
 * result intent, forwards a stored message, or sends images or text handed in by another app.
 * Loads run on a lazily started QueryHandlerThread and come back through ShareHandler to
 * processHandlerMsg on the UI thread. Messages that arrive while the window is stopped wait in
 * mPendingMsgs until onResume. The adapters share list objects with the activity, so loads refill
 * those lists with clear and addAll. resolveIntent must run before initUI, which reads the flags
 * it sets.
 */
package com.elvefen.faces.android.ui.mms.share;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectedUserAdapter;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Handler.Callback, whose handleMessage reacts to the event-center topics this activity
 * subscribes to in onResume. It also implements the image loader's delayed-completion listener,
 * registered there too, which redraws rows once pictures arrive.
 */
public class ShareActivity extends BaseActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback {

    /**
     * Extra holding one of the FUNC_ constants below. resolveIntent treats a missing extra as
     * FUNC_OUTSIDE_SHARE. The value decides the pick mode, the starting tab and what returnData
     * does with the picks.
     */
    public static final String INTENT_KEY_FUNC_TYPE = "com.elvefen.faces.func_type";

    /**
     * FUNC_INSIDE_SHARE and FUNC_ADD_RULE use single-pick mode (mSelectType 1); every other value,
     * unknown ones included, uses multi-pick mode. The device-share and both rule modes also hide
     * the search area and open on the group tab.
     */
    public static final int FUNC_FORWARD = 0x01;
    public static final int FUNC_INSIDE_SHARE = 0x02;
    public static final int FUNC_OUTSIDE_SHARE = 0x03;
    public static final int FUNC_MOMENT_SHARE = 0x04;
    public static final int FUNC_DEVICE_SHARE = 0x05;
    public static final int FUNC_ADD_RULE = 0x06;
    public static final int FUNC_SHARE_RULE = 0x07;

    public static final String INTENT_KEY_SELECTED_CONV = "com.elvefen.faces.selected_conv";
    public static final String INTENT_KEY_SELECT_TYPE = "com.elvefen.faces.select_type";
    public static final String INTENT_KEY_SELECTED_CONV_GROUP = "com.elvefen.faces.selected_conv_group";
    public static final String INTENT_KEY_MSG_SERIALNUM = "com.elvefen.faces.share_msg_serialnum";
    public static final String INTENT_KEY_PROFILE_ID = "com.elvefen.faces.profile_id";
    public static final String INTENT_KEY_ROBOT_ID = "com.elvefen.faces.robot_id";
    /**
     * Maximum number of picks. A missing extra or -1 means no limit. Any other value turns on the
     * counter on the multi send button and the limit checks in the list click handler.
     */
    public static final String INTENT_KEY_SHARE_LIMIT = "com.elvefen.faces.share_limit";
    /**
     * share图片，参数为bool，默认值false， true为可选择多张图片
     */
    public static final String INTENT_KEY_OUTSIDE_SHARE_ISMUTIL = "key.outside.share.ismutil";

    public final static String INTENT_KEY_TITLE = "key.title";

    /**
     * Default-avatar placeholder id kept as the last entry of mSelectedFriendIDList once the list
     * is built. Code that reports or returns picks either skips this entry or subtracts one for
     * it.
     */
    public final static String SELECTED_DEFAULT_HEADERIMG = "+1";

    /**
     * Request code used when the new-conversation button opens SelectContactListActivity;
     * onActivityResult handles only this code.
     */
    private static final int INTENT_RESULT_APPLY_CONV = 1;
    /**
     * Kind of outside-share payload. Image is the default and also stays in effect for MIME types
     * that are neither image nor text.
     */
    private static final int SHARE_TYPE_IMAGE = 1;
    private static final int SHARE_TYPE_TEXT = 2;

    private String TAG = ShareActivity.class.getSimpleName();

    /**
     * Tab ids for contacts, conversations and groups. refreshView passes the matching number 1, 2
     * or 3 to ShareAdapter.setListData.
     */
    static final int TAG_CONTACT = 1;
    static final int TAG_CONV = 2;
    static final int TAG_GROUP = 3;

    /**
     * Message codes for the query thread. startQuery drops a request whose code is already waiting
     * in the queue, so each code also works as a coalescing key.
     */
    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    private static final int QUERY_TYPE_LOAD_VCARDS_INFO = 2;
    private static final int QUERY_TYPE_SEARCH = 3;
    private static final int QUERY_TYPE_ALLCONVS = 4;

    private static final int QUERY_TYPE_GROUP = 5;
    private static final int QUERY_TYPE_GROUP_SEARCH = 6;

    private GridView mGridView;
    private HorizontalScrollView mHScrollView;
    private LinearLayout mSelectedUserLinearLayout;
    private SelectedUserAdapter mSelectedUserAdapter;
    /**
     * Display names of the picks, added and removed together with their ids in
     * mSelectedFriendIDList.
     */
    private List<String> mSelectedContactNames;
    /**
     * Ids of picked friends, conversations and groups in pick order, followed by
     * SELECTED_DEFAULT_HEADERIMG. SelectedUserAdapter holds this same list, so edits made in place
     * appear after notifyDataSetChanged.
     */
    private List<String> mSelectedFriendIDList;
    /**
     * Pool of loaded friends, conversations and groups that SelectedUserAdapter receives next to
     * the id list. processHandlerMsg appends every load result to it.
     */
    private IndexedList mFreePPContacts;
    /**
     * Width of one grid cell and the gap after it, read from dimension resources in initData and
     * used by setGridViewParams.
     */
    private int mGridViewWidth;
    private int mGridViewHSpecing;

    private TextView mNoDataTV;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private RelativeLayout mOpeLayout;
    private SearchEditText mSearchEditText;
    private Button mNewConversation;
    private ShareAdapter mAdapter;
    private Button mSendBnt;
    private Button mSendMultiBtn;
    private BackgroundColorSpan baColorSpan;

    private RadioGroup radioGroup;
    private RadioButton mContactBnt;
    private RadioButton mgroupBnt;
    private RadioButton mConvBnt;

    /**
     * Worker thread that runs database and group queries. startQuery creates it on first use, and
     * onDestroy quits it.
     */
    private QueryHandlerThread mQueryThread;

    private NIMFriendManager m_friendManager;
    /**
     * Full friend list from the last contacts load. The list object is also the lock for that
     * list: the UI thread holds it while refilling, and SearchAsyncTask holds it while copying.
     */
    private List<FriendProfile> m_friendlist;

    /**
     * Friends matching the search box, sorted by ItemComparatorFriend. The same list object is
     * given to ShareAdapter, so it is only ever refilled in place.
     */
    private List<FriendProfile> m_searchFriendlist;
    private IndexedList mConvsData;

    /**
     * Pids of the loaded friends. startQuery copies them into the LOAD_VCARDS_INFO request.
     */
    private List<String> mE164numbers;

    private ShareHandler mUiHandler;

    private IndexedList mGroupData;
    /**
     * Copy of the last group load seen by processHandlerMsg. In device and rule modes,
     * FilterGroupByKey searches this copy instead of the group manager, because those modes load a
     * pre-filtered group list.
     */
    private IndexedList mAllGroupData = new IndexedList();
    /**
     * Each tab keeps its last-clicked id and a first-load flag. Switching to a loaded tab redraws
     * it; switching to an unloaded one shows the spinner and starts a query.
     */
    private String mSelectedConvIdInContact = null;
    private boolean mFirstLoadContactsFinish = false;

    private String mSelectedConvIdInGroup = null;
    private boolean mFirstLoadGroupFinish = false;

    private String mSelectedConvIdInConv = null;
    /**
     * True when the last clicked conversation has type 2. returnData passes it on as the group
     * flag, except on the contact tab, where it always passes false.
     */
    private boolean mIsSelectedConvGroup = false;
    private boolean mFirstLoadConvsFinish = false;

    private SearchAsyncTask m_searchAsyncTask;

    /**
     * Progress dialog used while images are prepared and while a conversation is created.
     * refreshView, onPause and the compress-result cases dismiss it.
     */
    private AlertDialog mProcessDialog;

    /**
     * Serial number and owner profile of the message to forward in FUNC_INSIDE_SHARE. The
     * conversation query also passes mProfileId when it looks up friend profiles.
     */
    private String mMsgSerialNum = null;
    private String mProfileId = null;
    /**
     * Absolute paths of the resized temporary JPEGs. The background task in
     * processOutSideShareIntent appends them, and returnData sends each one to each target.
     */
    private List<String> mOutSideShareFilePaths = new ArrayList<String>();
    private String m_outSideShareText;
    private int mOutSideShareType = SHARE_TYPE_IMAGE;

    private int mCurrTag = TAG_CONTACT;

    private int mCurrFunc = FUNC_OUTSIDE_SHARE;
    /**
     * mIsWinOpen is true from onResume until onStop. While it is false, ShareHandler stores copies
     * of incoming messages in mPendingMsgs so onResume can resend them.
     */
    private boolean mIsWinOpen = false;
    private List<Message> mPendingMsgs = new ArrayList<Message>();
    private boolean mIsMutilShareImg = false;
    private boolean mIsShareDevice = false;

    /**
     * 1 shows the single send button, and ShareAdapter gets single-pick mode. 2 shows the
     * multi-send section instead. resolveIntent sets it from the function type.
     */
    private int mSelectType = 2;
    private int shareLimit;
    private boolean hasShareLimit = false;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // setContentView has to come first because resolveIntent already looks up views for the
        // title. initData comes last because it attaches adapters to the list and grid found by
        // initUI.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        resolveIntent(savedInstanceState, getIntent());
        initUI();
        setListeners();
        initData();
    }

    @Override
    public void onBackPressed() {
        // Outside shares finish with RESULT_OK and MainActivity.HIDE_VIEW set: true after a text
        // share, false after an image share. Every other mode just finishes without setting a
        // result.
        if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            if (mOutSideShareType == SHARE_TYPE_TEXT) {
                getIntent().putExtra(MainActivity.HIDE_VIEW, true);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                getIntent().putExtra(MainActivity.HIDE_VIEW, false);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window is marked open before replaying, so ShareHandler dispatches the resent
        // messages instead of queuing them again. The queue can then be cleared, since each entry
        // was a copy made only for this replay.
        mIsWinOpen = true;
        for (Message pending : mPendingMsgs) {
            mUiHandler.sendMessage(pending);
        }
        mPendingMsgs.clear();
        // Event-center subscriptions exist only between onResume and onPause, so handleMessage
        // receives no friend, conversation or message events while paused.
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", this);
        ImageAsyncLoader.registerDelayListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.unSubscribe("MMS_IN_EVENT_CENTER", this);
        // Dismissing here means a dialog left up during image preparation or conversation creation
        // does not stay on screen when the user leaves.
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared in onStop, not onPause. Results that arrive while the activity is
        // paused but still visible are therefore applied at once instead of being queued.
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {

        if (mQueryThread != null) {
            // Quitting the looper drops any queries still waiting on the worker thread.
            mQueryThread.quit();
            mQueryThread = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new-conversation request is handled. The picker returns profile ids in one
        // string under selected_user_freeppids, which ConvMsgUtil splits. One id creates a single
        // conversation directly; several ids first ask for a name and then go through applyConv.
        switch (requestCode) {
            case INTENT_RESULT_APPLY_CONV:
                if (data == null) {
                    return;
                }
                final String numbers = data.getStringExtra("selected_user_freeppids");
                if (TextUtils.isEmpty(numbers)) {
                    Print.w(TAG, "onActivityResult: Selected numbers are empty. ");
                    return;
                }
                final List<String> profileIds = ConvMsgUtil.parseProfileIds(numbers);
                if (profileIds.size() == 1) {
                    long newConvId = MessageManager.getInstance().addSingleConv(profileIds.get(0), Util.getCurrentProfileId());
                    // A positive id means the conversation was added, so the conversation list is
                    // queried again; zero or less leaves the list as it is.
                    if (newConvId > 0) {
                        startQuery(QUERY_TYPE_ALLCONVS);
                    }
                } else if (profileIds.size() > 1) {
                    View convName = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
                    final EditText edit = (EditText) convName.findViewById(R.id.edit_txt);
                    edit.setHint(R.string.STRID_051_013);
                    // Conversation names are capped at 20 characters by the input filter.
                    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
                    edit.setCursorVisible(true);
                    edit.setSelected(true);
                    edit.setSelection(edit.getText().toString().trim().length());
                    final AlertDialog dialog = DialogFactory.createAlertDialog(this);
                    dialog.setTitle(R.string.STRID_051_013);
                    dialog.setView(convName);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.STRID_000_001), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyConv(edit.getText().toString().trim(), profileIds);
                        }
                    });
                    // The dialog is not cancelable, so it closes only through its two buttons; the
                    // negative button does nothing beyond closing.
                    dialog.setCancelable(false);
                    dialog.show();
                    // The watcher is attached after show, because AlertDialog buttons exist only
                    // once the dialog is created. It enables the positive button only while the
                    // trimmed name is non-empty.
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int status, List<ImageResult> imageResults) {
        // Any avatar or header-image load redraws the share list. Loads by id also redraw the
        // selected-user grid, so a newly fetched picture shows in both places.
        if (status == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
            mAdapter.notifyDataSetChanged();
        } else if (status == ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID || status == ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM || status == ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH) {
            mAdapter.notifyDataSetChanged();
        }
        if (status == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
            mAdapter.notifyDataSetChanged();
            mSelectedUserAdapter.notifyDataSetChanged();
        }
    }

    private void initUI() {
        LinearLayout titleFrame = (LinearLayout) findViewById(R.id.title_bar);
        titleFrame.setBackgroundColor(ThemeUtils.getColorByIndex());
        mNoDataTV = (TextView) findViewById(R.id.share_emptyView);
        mListView = (ListView) findViewById(R.id.list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingbar);
        mOpeLayout = (RelativeLayout) findViewById(R.id.opelayout);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mNewConversation = (Button) findViewById(R.id.new_conversation);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mContactBnt = (RadioButton) findViewById(R.id.item_left);
        mContactBnt.setText(getString(R.string.STRID_030_002));
        mConvBnt = (RadioButton) findViewById(R.id.item_right);
        mConvBnt.setText(getString(R.string.STRID_053_001));
        mgroupBnt = (RadioButton) findViewById(R.id.item_mid);
        mgroupBnt.setText(getString(R.string.STRID_055_009));
        mSendBnt = (Button) findViewById(R.id.item_send);
        mSendMultiBtn = (Button) findViewById(R.id.item_send_multi);
        mSendMultiBtn.setBackgroundColor(ThemeUtils.getColorByIndex());
        // Single-pick modes show one send button. Multi-pick modes hide it and show the
        // multi_layout section, which contains the multi send button.
        if (mSelectType == 1) {
            mSendBnt.setVisibility(View.VISIBLE);
            findViewById(R.id.multi_layout).setVisibility(View.GONE);
        } else {
            mSendBnt.setVisibility(View.GONE);
            findViewById(R.id.multi_layout).setVisibility(View.VISIBLE);
        }
        mNewConversation.setVisibility(View.GONE);
        
        // With a limit, the multi button starts as "label(0)"; the list click handler rewrites the
        // count after each click.
        if (hasShareLimit) {
            mSendMultiBtn.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), 0));
        }
        // Device and rule modes hide the whole search area (mOpeLayout); the other modes show it
        // on a light background.
        if (mIsShareDevice) {
            mOpeLayout.setVisibility(View.GONE);
        } else {
            mOpeLayout.setVisibility(View.VISIBLE);
            mOpeLayout.setBackgroundResource(R.color.trgb_fff9f9f9);
        }
        mNewConversation.setVisibility(View.GONE);
        // The contact button is checked before setListeners installs the change listener, so no
        // tab-switch logic runs here; initData chooses the starting tab on its own.
        mContactBnt.setChecked(true);
        baColorSpan = new BackgroundColorSpan(getResources().getColor(R.color.trgb_fffff100));

        mGridView = (GridView) findViewById(R.id.selected_gridview);
        mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
        mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);
    }

    /**
     * Sizes the grid to fit every entry, the placeholder included, in one row. Width is entries ×
     * (cell width + gap), with one column per entry. For example, two picks plus the placeholder,
     * 60 px cells and 10 px gaps give 210 px and three columns. After an add, it also posts
     * SELECTED_CONTACT_GRIDVIEW_LAST through mUiHandler.
     */
    private void setGridViewParams(boolean isAddView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        params.width = mSelectedFriendIDList.size() * (mGridViewWidth + mGridViewHSpecing);
        mGridView.setLayoutParams(params);
        mGridView.setNumColumns(mSelectedFriendIDList.size());
        if (isAddView) {
            mUiHandler.sendEmptyMessage(MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST);
        }
    }

    private void setListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Re-checking the tab that is already current returns early, so no reload happens
                // and the search text is not cleared.
                if (checkedId == R.id.item_left && mCurrTag == TAG_CONTACT) {
                    return;
                }
                if (checkedId == R.id.item_right && mCurrTag == TAG_CONV) {
                    return;
                }
                if (checkedId == R.id.item_mid && mCurrTag == TAG_GROUP) {
                    return;
                }
                // Every switch starts from the same state, with the search box, new-conversation
                // button and no-data text hidden; each branch below then shows what its tab needs.
                mOpeLayout.setVisibility(View.VISIBLE);
                mSearchEditText.setVisibility(View.GONE);
                mNewConversation.setVisibility(View.GONE);

                mNoDataTV.setVisibility(View.GONE);
                if (checkedId == R.id.item_left) {
                    // mCurrTag is set before any query or refresh because refreshView ignores
                    // results addressed to a tab that is not current.
                    mCurrTag = TAG_CONTACT;
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mOpeLayout.setBackgroundResource(R.color.trgb_ffd5d5d5);
                    mSearchEditText.setHint(getString(R.string.STRID_051_019));
                    if (!mFirstLoadContactsFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                    } else {
                        refreshView(TAG_CONTACT);

                    }
                    // Clearing the search box fires afterTextChanged. mCurrTag is already updated
                    // at that point, so the listener queues a fresh, unfiltered contact search.
                    mSearchEditText.setText(null);
                } else if (checkedId == R.id.item_right) {
                    mCurrTag = TAG_CONV;
                    mNewConversation.setVisibility(View.VISIBLE);
                    mOpeLayout.setBackgroundResource(R.color.trgb_fff9f9f9);
                    // The conversation tab queries again on every visit. When data from an earlier
                    // load exists, it also redraws that data immediately while the new query runs.
                    if (!mFirstLoadConvsFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_ALLCONVS);
                    } else {
                        startQuery(QUERY_TYPE_ALLCONVS);
                        refreshView(TAG_CONV);
                    }
                } else if (checkedId == R.id.item_mid) {
                    mCurrTag = TAG_GROUP;
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mOpeLayout.setBackgroundResource(R.color.trgb_ffd5d5d5);
                    mSearchEditText.setHint(getString(R.string.STRID_051_025));
                    if (!mFirstLoadGroupFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_GROUP);
                    } else {
                        refreshView(TAG_GROUP);
                    }
                    // Clearing the text runs FilterGroupByKey with an empty key. Every name
                    // contains the empty string, so this restores the full group list.
                    mSearchEditText.setText(null);

                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tab toggles the clicked row. A picked id is removed along with its name; an
                // unpicked one passes the limit check and is inserted just before the placeholder.
                if (mCurrTag == TAG_CONTACT) {
                    if (m_searchFriendlist == null || position >= m_searchFriendlist.size()) {
                        return;
                    }
                    FriendProfile f = m_searchFriendlist.get(position);
                    if (mSelectedFriendIDList.contains(f.getPid())) {
                        mSelectedContactNames.remove(f.getName());
                        mSelectedFriendIDList.remove(f.getPid());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(false);
                    } else {
                        // The size here includes the placeholder. With a limit of 3, [a, b, +1]
                        // (size 3) still accepts a pick, but [a, b, c, +1] (size 4 > 3) is
                        // refused. The contact tab refuses with a toast; the other tabs refuse
                        // with exceedLimitDialog.
                        if (hasShareLimit && mSelectedFriendIDList.size() > shareLimit) {
                            Print.toast(getString(R.string.STRID_051_011));
                            return;
                        }
                        // Removing and re-adding the placeholder keeps it last: [a, +1] becomes
                        // [a, b, +1].
                        mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                        mSelectedFriendIDList.add(f.getPid());
                        mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);

                        mSelectedContactNames.add(f.getName());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(true);
                    }

                    // The clicked id becomes this tab's current target even when the click only
                    // removed it. The single send button, refreshView and returnData all read this
                    // field.
                    mSelectedConvIdInContact = f.getPid();

                    mAdapter.setSelectedConvId(mSelectedConvIdInContact);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();

                } else if (mCurrTag == TAG_CONV) {

                    if (mConvsData == null || position >= mConvsData.size()) {
                        return;
                    }
                    Conversation conv = (Conversation) mConvsData.get(position);
                    if (mSelectedFriendIDList.contains(conv.getConvId())) {
                        mSelectedContactNames.remove(conv.getConvName());
                        mSelectedFriendIDList.remove(conv.getConvId());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(false);
                    } else {
                        if (hasShareLimit && mSelectedFriendIDList.size() > shareLimit) {
                            exceedLimitDialog();
                            return;
                        }
                        mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                        mSelectedFriendIDList.add(conv.getConvId());
                        mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);

                        mSelectedContactNames.add(conv.getConvName());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(true);
                    }

                    mSelectedConvIdInConv = conv.getConvId();
                    // conversation type 2 is a group conversation
                    mIsSelectedConvGroup = conv.getConvType() == 2;

                    // The adapter highlights the conversation clicked last; the grid and list are
                    // redrawn after both selection fields change.
                    mAdapter.setSelectedConvId(mSelectedConvIdInConv);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();

                } else if (mCurrTag == TAG_GROUP) {
                    if (mGroupData == null || position >= mGroupData.size()) {
                        return;
                    }
                    Group group = (Group) mGroupData.get(position);
                    if (mSelectedFriendIDList.contains(group.getGroupId())) {
                        mSelectedContactNames.remove(group.getGroupName());
                        mSelectedFriendIDList.remove(group.getGroupId());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(false);
                    } else {
                        if (hasShareLimit && mSelectedFriendIDList.size() > shareLimit) {
                            exceedLimitDialog();
                            return;
                        }
                        mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                        mSelectedFriendIDList.add(group.getGroupId());
                        mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);

                        mSelectedContactNames.add(group.getGroupName());
                        mSelectedUserAdapter.notifyDataSetChanged();
                        setGridViewParams(true);
                    }

                    mSelectedConvIdInGroup = group.getGroupId();
                    mAdapter.setSelectedConvId(mSelectedConvIdInGroup);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();
                }
                // The counter leaves out the placeholder, so [a, b, +1] shows "label(2)".
                if (hasShareLimit) {
                    int sharedCount = mSelectedFriendIDList.size();
                    if (mSelectedFriendIDList.contains(SELECTED_DEFAULT_HEADERIMG)) {
                        --sharedCount;
                    }
                    mSendMultiBtn.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), sharedCount));
                }
                // Any list click re-enables the single send button, which its own click handler
                // disables before sending.
                mSendBnt.setEnabled(true);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        mNewConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareActivity.this, SelectContactListActivity.class);
                // The picked ids come back through onActivityResult with INTENT_RESULT_APPLY_CONV.
                startActivityForResult(intent, INTENT_RESULT_APPLY_CONV);
            }
        });

        // The cursor stays hidden until the user taps the box.
        mSearchEditText.setCursorVisible(false);
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditText.setCursorVisible(true);
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Contact searches are queued on the worker thread as QUERY_TYPE_SEARCH. Group
            // filtering runs right here on the UI thread. The conversation tab has no search.
            @Override
            public void afterTextChanged(Editable s) {
                if (mCurrTag == TAG_CONTACT) {
                    startQuery(QUERY_TYPE_SEARCH);
                } else if (mCurrTag == TAG_GROUP) {
                    FilterGroupByKey(s.toString());
                }

            }
        });
        mSendBnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled before sending. List clicks, refreshView or the long-text
                // dialog's keep button can enable it again.
                mSendBnt.setEnabled(false);
                // Uses the current tab's last-clicked id. When that id is empty, an alert is shown
                // and nothing is returned or sent.
                String senId = mCurrTag == TAG_CONTACT ? mSelectedConvIdInContact
                        : (mCurrTag == TAG_CONV ? mSelectedConvIdInConv : (mCurrTag == TAG_GROUP ? mSelectedConvIdInGroup : null));
                if (TextUtils.isEmpty(senId)) {
                    showAlertDialogWithOK(getString(R.string.STRID_000_046), getString(R.string.STRID_053_006), null);
                } else {
                    returnData();
                }
            }
        });
        mSendMultiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSendBnt.setEnabled(false);
                // A list holding only the placeholder means nothing was picked, so the alert is
                // shown instead of calling returnData. The button disabled here is the single send
                // button, not this one.
                boolean checkSelectDevice = (mSelectedFriendIDList != null && mSelectedFriendIDList.size() == 1 && mSelectedFriendIDList
                        .contains(SELECTED_DEFAULT_HEADERIMG));
                if (checkSelectDevice) {
                    showAlertDialogWithOK(getString(R.string.STRID_000_046), getString(R.string.STRID_053_006), null);
                } else {
                    returnData();
                }
            }
        });
    }

    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        // An intent without the function extra is handled as an outside share from another app.
        mCurrFunc = intent.getIntExtra(INTENT_KEY_FUNC_TYPE, FUNC_OUTSIDE_SHARE);
        String title = intent.getStringExtra(INTENT_KEY_TITLE);
        if (mCurrFunc == FUNC_INSIDE_SHARE) {
            mMsgSerialNum = intent.getStringExtra(INTENT_KEY_MSG_SERIALNUM);
            mProfileId = intent.getStringExtra(INTENT_KEY_PROFILE_ID);
            mSelectType = 1;
        } else if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            mIsMutilShareImg = intent.getBooleanExtra(INTENT_KEY_OUTSIDE_SHARE_ISMUTIL, false);
            processOutSideShareIntent(intent);
            mSelectType = 2;
        } else if (mCurrFunc == FUNC_MOMENT_SHARE) {
            mSelectType = 2;
        } else if (mCurrFunc == FUNC_DEVICE_SHARE) {
            mSelectType = 2;
            intent.getStringExtra(INTENT_KEY_ROBOT_ID);
            mIsShareDevice = true;
        } else if (mCurrFunc == FUNC_ADD_RULE){
            mSelectType = 1;
            mIsShareDevice = true;
        } else if (mCurrFunc == FUNC_SHARE_RULE){
            mSelectType = 2;
            mIsShareDevice = true;
        } else {
            mSelectType = 2;
        }

        shareLimit = intent.getIntExtra(INTENT_KEY_SHARE_LIMIT, -1);
        if (shareLimit != -1) {
            hasShareLimit = true;
        }

        // A non-empty custom title takes the place of the tab strip. The radio group becomes
        // invisible, and the contact and conversation buttons are disabled and grayed, so the
        // starting tab chosen in initData stays in use.
        if (!TextUtils.isEmpty(title)) {
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText(title);
            findViewById(R.id.radioGroup).setVisibility(View.INVISIBLE);
            findViewById(R.id.item_left).setEnabled(false);
            findViewById(R.id.item_left).setBackgroundColor(Color.GRAY);
            findViewById(R.id.item_right).setEnabled(false);
            findViewById(R.id.item_right).setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * intent.getType() must be non-null here. Image shares read one URI from EXTRA_STREAM, or a
     * list of URIs when the multi extra is set. Text shares only keep EXTRA_TEXT. Any other type
     * keeps the image default and stores no payload.
     */
    private void processOutSideShareIntent(Intent intent) {
        String mime = intent.getType();
        final Bundle bundle = intent.getExtras();
        if (mime.startsWith("image")) {
            mOutSideShareType = SHARE_TYPE_IMAGE;
            final List<Uri> arrayUris = new ArrayList<Uri>();
            if (!mIsMutilShareImg) {
                arrayUris.add((Uri) bundle.getParcelable(Intent.EXTRA_STREAM));
            } else {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                arrayUris.addAll(uris);
            }
            // With no URIs at all, the activity finishes at once.
            if (arrayUris.size() == 0) {
                finish();
                return;
            }

            // Both storage checks run before any work starts, since the resized copies are written
            // under SDCardUtil.IMAGE_PATH. If either fails, a toast is shown and the activity
            // finishes.
            if (!SDCardUtil.getExternalStorageCard()) {
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }

                Print.toast(getString(R.string.STRID_998_019));
                finish();
                return;
            }

            if (!SDCardUtil.diskSpaceAvailable()) {
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                Print.toast(getString(R.string.STRID_998_018));
                finish();
                return;
            }
            if (mProcessDialog != null) {
                mProcessDialog.dismiss();
            }
            mProcessDialog = DialogFactory.createProgressDlg(this, getString(R.string.STRID_000_052));
            mProcessDialog.show();

            // Decoding, resizing and saving run on the shared local executor. The outcome reaches
            // the UI thread as IMAGE_COMPRESS_SUCCESS or IMAGE_COMPRESS_FAILED.
            ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int total = arrayUris.size();
                    for (Uri data1 : arrayUris) {
                        // A bad item stops the loop with break rather than being skipped, so a
                        // single failure makes the whole share fail.
                        if (data1 == null) {
                            break;
                        }
                        Print.e(TAG, "data: " + data1);
                        if (data1.toString().contains("android7.fileprovider")) {
                            data1 = Uri.parse(data1.toString().replaceAll("content://com.quarovex.freeppmobile.android.android7.fileprovider/external_file_path",
                                    "file:///storage/emulated/0/Android/data/com.quarovex.freeppmobile.android/files"));
                        }
                        File file = FileChooser.getFileFromUri(getApplicationContext(), data1);

                        String path = file == null ? null : file.getPath();
                        // Rejects unresolved paths, files that do not exist, and anything under
                        // this app's own data directory.
                        if (TextUtils.isEmpty(path) || !new File(path).exists() || isInAppDataDir(file)) {
                            break;
                        }
                        // Resizes each picture to a 1920 × 1920 bound and saves it as a new JPEG
                        // whose name includes the current time in milliseconds.
                        Bitmap bitmap = ImageUtil.resizeBitmapForce(path, 1920, 1920);
                        if (bitmap == null) {
                            break;
                        }
                        FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                        String tempPhotoPath = String.format(Locale.US, "%stempimage_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());

                        File tmp = null;
                        try {
                            tmp = ImageUtil.saveBitmap(bitmap, tempPhotoPath);
                        } catch (IOException e) {
                            Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
                        }
                        // The bitmap is recycled whether or not the save worked, which frees its
                        // pixels before the next image is decoded.
                        bitmap.recycle();
                        if (tmp == null) {
                            break;
                        }
                        mOutSideShareFilePaths.add(tmp.getAbsolutePath());
                    }
                    // Success requires one saved copy per URI. With three URIs and a failure on
                    // the second, the loop stops holding one path; 1 ≠ 3, so the failure message
                    // is sent.
                    if (mOutSideShareFilePaths.size() == total) {
                        mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_SUCCESS);
                    } else {
                        mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
                    }
                }
            });
        } else if (mime.startsWith("text/")) {
            mOutSideShareType = SHARE_TYPE_TEXT;
            final String shareData = intent.getStringExtra(Intent.EXTRA_TEXT);
            m_outSideShareText = shareData;
        }
    }

    /**
     * Compares canonical paths so that symbolic links and ".." segments are resolved first. The
     * separator is appended so a sibling such as /data/data/app2/x is not matched by
     * /data/data/app. If either path cannot be resolved, the file is treated as inside the data
     * directory.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void initData() {
        // Resets each tab's first-load flag and selected id, so every tab starts unloaded and with
        // nothing picked.
        mFirstLoadContactsFinish = false;
        mSelectedConvIdInContact = null;

        mFirstLoadGroupFinish = false;
        mSelectedConvIdInGroup = null;

        mFirstLoadConvsFinish = false;
        mSelectedConvIdInConv = null;

        // Device and rule modes start on the group tab; all other modes start on the contact tab.
        if(mCurrFunc != FUNC_DEVICE_SHARE && mCurrFunc!= FUNC_ADD_RULE && mCurrFunc!= FUNC_SHARE_RULE)
            mCurrTag = TAG_CONTACT;
        else
            mCurrTag = TAG_GROUP;

        m_friendManager = NIMFriendManager.getInstance();
        // The handler must exist before startQuery below, because the worker thread posts its
        // results through mUiHandler.
        mUiHandler = new ShareHandler(this);

        m_searchFriendlist = new ArrayList<FriendProfile>();
        m_friendlist = new ArrayList<FriendProfile>();
        mE164numbers = new ArrayList<String>();
        mGroupData = new IndexedList();
        mConvsData = new IndexedList();

        // The adapter receives the very list objects the message handlers later clear and refill,
        // which is why those handlers never replace them.
        mAdapter = new ShareAdapter(this, m_searchFriendlist, mConvsData, mGroupData, mSelectType);
        mListView.setAdapter(mAdapter);

        // Group info is requested from the server only when the network is up, with the progress
        // dialog shown and hidden around the call; without a network, BaseActivity's no-network
        // handling runs.
        if (HttpUtil.isInternetAvailable()) {
            showProDlg(getString(R.string.STRID_000_047));
            GroupManager.getInstance().requestGetAllGroupInfos();
            hideProDlg();
        } else {
            handleNoNetworkState();
        }

        // Loads only the starting tab; the other tabs load the first time they are opened.
        int startQueryType = QUERY_TYPE_ALLCONVS;
        if (mCurrTag == TAG_CONTACT) {
            startQueryType = QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO;
        } else if (mCurrTag == TAG_GROUP) {
            startQueryType = QUERY_TYPE_GROUP;
        }
        startQuery(startQueryType);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
        mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);

        mSelectedContactNames = new ArrayList<String>();
        // The id list starts as just the placeholder, and SelectedUserAdapter shares this list and
        // the mFreePPContacts pool.
        mSelectedFriendIDList = new ArrayList<String>();
        // 添加一个默认的头像占位
        mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
        mFreePPContacts = new IndexedList();

        mSelectedUserAdapter = new SelectedUserAdapter(this, mSelectedFriendIDList, mFreePPContacts);
        mGridView.setAdapter(mSelectedUserAdapter);
    }

    /**
     * Uses the current tab's last-clicked id as the single target and mSelectedFriendIDList for
     * multi-pick results. Each function type either returns a result intent or sends and navigates
     * itself; every path finishes the activity except an outside share that has no account or is
     * waiting on the long-text dialog.
     */
    private void returnData() {
        String selectedConv = null;
        if (mCurrTag == TAG_CONTACT) {
            selectedConv = mSelectedConvIdInContact;
        } else if (mCurrTag == TAG_CONV) {
            selectedConv = mSelectedConvIdInConv;
        } else if (mCurrTag == TAG_GROUP) {
            selectedConv = mSelectedConvIdInGroup;
        }

        if (mCurrFunc == FUNC_FORWARD || mCurrFunc == FUNC_MOMENT_SHARE) {
            // Single-pick results carry the conversation id and a group flag, which is always
            // false on the contact tab.
            if (mSelectType == 1) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEY_SELECT_TYPE, mSelectType);
                intent.putExtra(INTENT_KEY_SELECTED_CONV, selectedConv);

                intent.putExtra(INTENT_KEY_SELECTED_CONV_GROUP, mCurrTag == TAG_CONTACT ? false : mIsSelectedConvGroup);

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Multi-pick results join the ids, minus the placeholder, with spaces and then
                // trim: [a, b, +1] becomes "a b".
                String selectFidList = "";
                for (String id : mSelectedFriendIDList) {
                    if (!id.equals(SELECTED_DEFAULT_HEADERIMG)) {
                        selectFidList = selectFidList + (id + " ");
                    }
                }
                selectFidList = selectFidList.trim();
                Intent intent = new Intent();
                // FUNC_FORWARD returns its own select type; FUNC_MOMENT_SHARE returns 3 in its
                // place.
                intent.putExtra(INTENT_KEY_SELECT_TYPE, mCurrFunc == FUNC_FORWARD ? mSelectType : 0x03);
                intent.putExtra(INTENT_KEY_SELECTED_CONV, selectFidList);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (mCurrFunc == FUNC_INSIDE_SHARE) {
            // With a serial number, the stored message is loaded and transmitted to the chosen
            // conversation before navigating there; without one, the activity only opens that
            // conversation.
            if (!TextUtils.isEmpty(mMsgSerialNum)) {
                BaseMessage baseMsg = MessageManager.getInstance().querySingleMsg(mMsgSerialNum, mProfileId);
                String pid = Util.getAccountId();
                // The forward and navigation happen only when an account id exists; in either case
                // the activity then finishes.
                if (!pid.equals("")) {
                    boolean isGroup = (mCurrTag == TAG_CONTACT) ? false : mIsSelectedConvGroup;
                    MessageManager.getInstance().transmitMms(baseMsg, selectedConv, isGroup);
                    Navigator.navigateToMessage(this, selectedConv, false);
                }
            } else {
                Navigator.navigateToMessage(this, selectedConv, false);
            }
            finish();
        } else if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            /*
             * 外部分享，转发。 1: 群组会话不存在时先新建，然后发送。 2: 跳转至该会话。
             */
            if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
                return;
            }
            // Builds the send targets from the picks, leaving out the placeholder.
            List<String> tmpSelectFriendIDList = new ArrayList<String>();
            for (String id : mSelectedFriendIDList) {
                if (!id.equals(SELECTED_DEFAULT_HEADERIMG)) {
                    tmpSelectFriendIDList.add(id);
                }
            }
            boolean waitForConfirm = false;
            for (String id : tmpSelectFriendIDList) {
                // An id that names a known group is sent as a group message. If no conversation
                // exists for it under the current profile, a group conversation is created first.
                Conversation convNew = MessageManager.getInstance().querySingleConv(id, Util.getCurrentProfileId());
                Group group = GroupManager.getInstance().getGroupDao().getGroup(id);
                boolean isGroup = group == null ? false : true;
                if (isGroup && convNew == null) {
                    MessageManager.getInstance().creatNewConvOfGroup(id, group);
                }
                // Every prepared image goes to every target as its own message: two targets and
                // three images send six messages.
                if (mOutSideShareFilePaths != null && mOutSideShareFilePaths.size() > 0 && mOutSideShareType == SHARE_TYPE_IMAGE) {
                    for (String copiedImagePath : mOutSideShareFilePaths) {
                        MessageOfImage mms = MessageOfImage.buildSendImageMsg(id, copiedImagePath, id, Util.getCurrentProfileId());
                        if (mms != null) {
                            mms.setGroup(isGroup);
                            MessageManager.getInstance().sendMms(mms, "");
                        }
                    }
                }
                if (!TextUtils.isEmpty(m_outSideShareText) && mOutSideShareType == SHARE_TYPE_TEXT) {
                    // Text over 1000 characters is not sent in this loop. showDialog asks for
                    // confirmation and sends a truncated copy to selectedConv, and the activity
                    // stays open until the user answers.
                    if (m_outSideShareText.length() > 1000) {
                        showDialog(isGroup, selectedConv, Util.getCurrentProfileId());
                        waitForConfirm = true;
                    } else {
                        MessageOfText text = MessageOfText.buildSendTextMsg(id, m_outSideShareText, id, Util.getCurrentProfileId());
                        if (text != null) {
                            text.setGroup(isGroup);
                            MessageManager.getInstance().sendMms(text, "");
                        }
                    }

                }
            }
            // While a long-text dialog is pending, the method returns here; that dialog's send
            // button then navigates and finishes.
            if (waitForConfirm) {
                return;
            }
            // Opens the current tab's last-clicked conversation, which may be only one of several
            // targets.
            Navigator.navigateToMessage(this, selectedConv, false);
            finish();
        } else if (mCurrFunc == FUNC_DEVICE_SHARE || mCurrFunc == FUNC_ADD_RULE || mCurrFunc == FUNC_SHARE_RULE) {
            // Device and rule modes return the picked ids as one untrimmed string under
            // INTENT_KEY_SELECTED_CONV_GROUP: [g1, g2, +1] gives "g1 g2 ".
            String selectFidList = "";
            for (String id : mSelectedFriendIDList) {
                if (!id.equals(SELECTED_DEFAULT_HEADERIMG)) {
                    selectFidList = selectFidList + (id + " ");
                }
            }
            Print.d(TAG, selectFidList);
            Intent intent = new Intent();
            intent.putExtra(INTENT_KEY_SELECT_TYPE, mSelectType);
            intent.putExtra(INTENT_KEY_SELECTED_CONV_GROUP, selectFidList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Confirmation for text over 1000 characters. The positive button only re-enables the single
     * send button and leaves the activity open. The negative button sends the first 1000
     * characters to selectedConv, opens that conversation and finishes.
     */
    private void showDialog(final boolean isGroup, final String selectedConv, final String pid) {

        FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.STRID_000_002, new FreeppDialogInterface.OnClickListener() {
            @Override
            public void onClick(FreeppDialogInterface dialog, int which) {
                mSendBnt.setEnabled(true);
            }
        });
        builder.setNegativeButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener() {
            @Override
            public void onClick(FreeppDialogInterface dialog, int which) {
                // Truncation is stored back into m_outSideShareText, so the shortened text is what
                // remains afterwards.
                m_outSideShareText = m_outSideShareText.substring(0, 1000);
                MessageOfText text = MessageOfText.buildSendTextMsg(selectedConv, m_outSideShareText, selectedConv, pid);
                if (text != null) {
                    text.setGroup(isGroup);
                    MessageManager.getInstance().sendMms(text, "");
                }
                Navigator.navigateToMessage(ShareActivity.this, selectedConv, false);
                finish();

            }
        });

        FreeppAlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Creates a named group conversation from the picked profile ids. Without a network, nothing
     * is created and the no-network handling runs.
     */
    private void applyConv(final String subjects, final List<String> numbers) {
        if (HttpUtil.isInternetAvailable()) {
            LayoutInflater inflater = getLayoutInflater();
            View message = inflater.inflate(R.layout.mms_progress, null);
            TextView messageView = (TextView) message.findViewById(R.id.message);
            messageView.setText(R.string.STRID_000_053);
            // The progress dialog stays up until refreshView dismisses it after a conversation
            // reload, such as the one the CONV_APPLY branch of handleMessage starts on result 0,
            // or until onPause.
            mProcessDialog = DialogFactory.createProgressDlg(this, getString(R.string.STRID_050_006));
            mProcessDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // createConv runs on its own thread so it does not block the UI thread.
                    MessageManager.getInstance().createConv(numbers, subjects);
                }
            }).start();
        } else {
            handleNoNetworkState();
        }
    }

    /**
     * Starts the worker thread on first use, then hands the request to it; later calls reuse the
     * same thread.
     */
    private void startQuery(int type) {
        if (mQueryThread == null) {
            mQueryThread = new QueryHandlerThread("QueryShareActivityThread");
            mQueryThread.start();
        }
        mQueryThread.startQuery(type);
    }

    /**
     * Redraws only when the given tab is current, so results for a hidden tab stay stored until
     * the user opens it. It enables the single send button exactly when the tab has a target,
     * shows a no-data text for an empty contact or group list, and dismisses both progress
     * indicators.
     */
    void refreshView(int currshowTag) {
        if (mCurrTag != currshowTag) {
            return;
        }
        if (mCurrTag == TAG_CONTACT) {
            if (TextUtils.isEmpty(mSelectedConvIdInContact)) {
                mSendBnt.setEnabled(false);
            } else {
                mSendBnt.setEnabled(true);
            }
            // The first argument tells ShareAdapter which of its three lists to show: 1 friends, 2
            // conversations, 3 groups.
            mAdapter.setListData(1, mSelectedConvIdInContact);
            if (m_searchFriendlist.size() == 0) {
                mNoDataTV.setVisibility(View.VISIBLE);
                mNoDataTV.setText(R.string.STRID_051_017);
            } else {
                mNoDataTV.setVisibility(View.GONE);
            }
        } else if (mCurrTag == TAG_CONV) {
            if (TextUtils.isEmpty(mSelectedConvIdInConv)) {
                mSendBnt.setEnabled(false);
            } else {
                mSendBnt.setEnabled(true);
            }
            mAdapter.setListData(2, mSelectedConvIdInConv);
        } else if (mCurrTag == TAG_GROUP) {
            if (TextUtils.isEmpty(mSelectedConvIdInGroup)) {
                mSendBnt.setEnabled(false);
            } else {
                mSendBnt.setEnabled(true);
            }
            mAdapter.setListData(3, mSelectedConvIdInGroup);
            if (mGroupData.size() == 0) {
                mNoDataTV.setVisibility(View.VISIBLE);
                mNoDataTV.setText(R.string.STRID_051_026);
            } else {
                mNoDataTV.setVisibility(View.GONE);
            }
        }

        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
        mAdapter.notifyDataSetChanged();
        // Scrolling goes through a queued message, so it runs after the list has taken the new
        // data.
        mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
        hideProDlg();
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Handles messages from ShareHandler: query-thread results, search results, image-preparation
     * results and scroll requests. Conversation-related events cause a fresh conversation query.
     */
    void processHandlerMsg(Message msg) {
        Bundle data = msg.getData();
        String convId = data == null ? null : data.getString("key.conversation.id");
        switch (msg.what) {
            // conversation list changed: reload it
            case MmsUiMessage.SPEC_GET_INFO:
            case MmsUiMessage.SPEC_GET_HEADER_IMG:
            case MmsUiMessage.CONV_GET_INFO:
            case MmsUiMessage.CONV_JOIN_USER:
            case MmsUiMessage.CONV_LEAVE_USER:
            case MmsUiMessage.MSG_RECEIVE_MMS:
            case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
            case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            // a conversation was deleted
            case MmsUiMessage.CONV_KICK_OUT:
                // Clears the notification for the removed conversation, forgets it as the
                // conversation-tab target if it was chosen, and reloads the list.
                MessageManager.getInstance().cancelNotify(convId);
                if (TextUtils.equals(mSelectedConvIdInConv, convId)) {
                    mSelectedConvIdInConv = null;
                }
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            // outside share images prepared / failed
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS:
            case MmsUiMessage.IMAGE_COMPRESS_FAILED:
                if (mProcessDialog != null) {
                	// Both the dialog helper and the progress dialog are hidden. A failure then
                	// shows a toast and finishes, because there is nothing to share.
                	hideProDlg();
                    mProcessDialog.dismiss();
                }
                if (msg.what == MmsUiMessage.IMAGE_COMPRESS_FAILED) {
                    Print.toast(getString(R.string.STRID_050_094));
                    finish();
                }
                break;
            // friend profiles loaded
            case MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH:
                // The refill happens under the friend-list lock so a running SearchAsyncTask never
                // copies a half-rebuilt list.
                synchronized (m_friendlist) {
                    m_friendlist.clear();
                    mE164numbers.clear();
                    List<FriendProfile> freeppContacts = (List<FriendProfile>) msg.obj;
                    if (freeppContacts != null && freeppContacts.size() > 0) {
                        for (FriendProfile f : freeppContacts) {
                            m_friendlist.add(f);
                            mE164numbers.add(f.getPid());
                        }
                    }
                }
                mFirstLoadContactsFinish = true;
                // After every contacts load, the search is run again so the visible list reflects
                // the current search text.
                startQuery(QUERY_TYPE_SEARCH);
                break;
            // friend search finished
            case MmsUiMessage.SHARE_QUERY_FINISH:

                // Results are already sorted in onPostExecute and are sorted again here; every
                // batch is also appended to the mFreePPContacts pool.
                m_searchFriendlist.clear();
                m_searchFriendlist.addAll((List<FriendProfile>) msg.obj);
                Collections.sort(m_searchFriendlist,new ItemComparatorFriend());
                mFreePPContacts.addAll((List<FriendProfile>) msg.obj);
                refreshView(TAG_CONTACT);
                break;
            // conversations loaded
            case MmsUiMessage.SHARE_QUERY_CONVS_FINISH:
                // An empty or null result still clears the list and redraws, so stale
                // conversations disappear.
                mFirstLoadConvsFinish = true;
                mConvsData.clear();
                IndexedList conversations = (IndexedList) msg.obj;
                if (conversations != null && conversations.size() > 0) {
                    mConvsData.addAll(conversations);
                    mFreePPContacts.addAll(conversations);
                }
                refreshView(TAG_CONV);
                break;
            // groups loaded
            case MmsUiMessage.SHARE_QUERY_GROUP_FINISH:
                // The group result is copied into mGroupData for display and into mAllGroupData
                // for later filtering.
                mGroupData.clear();
                mAllGroupData.clear();
                IndexedList all_group = (IndexedList) msg.obj;
                if (all_group != null && all_group.size() > 0) {
                    mGroupData.addAll(all_group);
                    mAllGroupData.addAll(all_group);
                    mFreePPContacts.addAll(all_group);
                }
                mFirstLoadGroupFinish = true;
                refreshView(TAG_GROUP);
                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;
            default:
                break;
        }
    }

    /**
     * Read by ShareHandler to decide whether to dispatch a message now or queue it.
     */
    boolean isWinOpen() {
        return mIsWinOpen;
    }

    /**
     * Handles messages given to this Handler.Callback, including the event-center topics
     * subscribed in onResume. It shares most cases with processHandlerMsg but differs in the ones
     * noted below. Returning false lets a Handler that uses this callback run its own
     * handleMessage as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        String convId = data == null ? null : data.getString("key.conversation.id");
        switch (msg.what) {
            // A change in contacts reloads the whole friend list from the worker thread.
            case ContactUiMessage.CONTACT_DATA_CHANGED:
                // 查询联系人
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                break;
            case MmsUiMessage.SPEC_GET_INFO:
            case MmsUiMessage.SPEC_GET_HEADER_IMG:
            case MmsUiMessage.CONV_GET_INFO:
            case MmsUiMessage.CONV_JOIN_USER:
            case MmsUiMessage.CONV_LEAVE_USER:
            case MmsUiMessage.MSG_RECEIVE_MMS:
            case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
            case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            case MmsUiMessage.CONV_KICK_OUT:
                MessageManager.getInstance().cancelNotify(convId);
                if (TextUtils.equals(mSelectedConvIdInConv, convId)) {
                    mSelectedConvIdInConv = null;
                }
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS:
            case MmsUiMessage.IMAGE_COMPRESS_FAILED:
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                if (msg.what == MmsUiMessage.IMAGE_COMPRESS_FAILED) {
                    Print.toast(getString(R.string.STRID_050_094));
                    finish();
                }
                break;

            case MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH:
                synchronized (m_friendlist) {
                    m_friendlist.clear();
                    mE164numbers.clear();
                    List<FriendProfile> freeppContacts = (List<FriendProfile>) msg.obj;
                    if (freeppContacts != null && freeppContacts.size() > 0) {
                        for (FriendProfile f : freeppContacts) {
                            m_friendlist.add(f);
                            mE164numbers.add(f.getPid());
                        }
                    }
                }
                mFirstLoadContactsFinish = true;
                // This path also queues LOAD_VCARDS_INFO, which carries a copy of the pids just
                // stored, before searching again.
                startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                startQuery(QUERY_TYPE_SEARCH);
                break;
            // Unlike processHandlerMsg, this variant accepts a null list and neither sorts the
            // results nor adds them to mFreePPContacts.
            case MmsUiMessage.SHARE_QUERY_FINISH:
                m_searchFriendlist.clear();
                List<FriendProfile> friendlist = (List<FriendProfile>) msg.obj;
                if (friendlist != null && friendlist.size() > 0) {
                    m_searchFriendlist.addAll(friendlist);
                }
                refreshView(TAG_CONTACT);
                break;
            case MmsUiMessage.SHARE_QUERY_CONVS_FINISH:
                mFirstLoadConvsFinish = true;
                mConvsData.clear();
                IndexedList conversations = (IndexedList) msg.obj;
                if (conversations != null && conversations.size() > 0) {
                    mConvsData.addAll(conversations);
                }
                refreshView(TAG_CONV);
                break;
            // This path refills only mGroupData; mAllGroupData keeps its previous contents.
            case MmsUiMessage.SHARE_QUERY_GROUP_FINISH:
                mFirstLoadGroupFinish = true;
                mGroupData.clear();
                IndexedList all_group = (IndexedList) msg.obj;
                if (all_group != null && all_group.size() > 0) {
                    mGroupData.addAll(all_group);
                }
                refreshView(TAG_GROUP);
                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;
            case MessageUiMessage.CONV_APPLY:
                // A result code of 0 reloads conversations; any other code is shown to the user as
                // a toast.
                int resultCode = msg.arg1;
                if (resultCode == 0) {
                    startQuery(QUERY_TYPE_ALLCONVS);
                } else {
                    Print.toast(Integer.valueOf(resultCode));
                }
                break;
            // 头像刷新的回调：更新列表头像和已选中的头像
            case 9170010:
                // data must be non-null for this message; key.id holds the pid whose avatar
                // changed.
                String pid = data.getString("key.id");
                new File(AvatarManager.getAvatarThumbPath(pid));
                // After 300 ms, the grid is redrawn only if that pid is picked, and the list only
                // if the pid belongs to a loaded friend.
                mListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mSelectedFriendIDList.contains(pid)) {
                            mSelectedUserAdapter.notifyDataSetChanged();
                        }
                        for (FriendProfile f : m_friendlist) {
                            if (pid.equals(f.getPid())) {
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }, 300);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only the newest search survives: a running task is cancelled before a new one starts. The
     * QUERY_TYPE_SEARCH case calls this from the worker thread.
     */
    public void runSearchTast(String keyWord) {
        if (m_searchAsyncTask != null) {
            m_searchAsyncTask.cancel(true);
            m_searchAsyncTask = null;
        }
        m_searchAsyncTask = new SearchAsyncTask();
        m_searchAsyncTask.execute(keyWord);
    }

    class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {

        @Override
        protected List<FriendProfile> doInBackground(String... params) {
            // The search works on a copy taken under the friend-list lock, so the UI thread can
            // refill m_friendlist while the filter runs.
            String keyword = params[0];
            Print.i(TAG, "Task Search = "+keyword);
            List<FriendProfile> friends;
            synchronized (m_friendlist) {
                friends = new ArrayList<FriendProfile>(m_friendlist);
            }
            return SearchFunctionUtils.searchFriend(friends, keyword, false);
        }

        @Override
        protected void onPostExecute(List<FriendProfile> result) {
            // Sorts the matches with ItemComparatorFriend and posts them as SHARE_QUERY_FINISH
            // through mUiHandler.
            Collections.sort(result, new ItemComparatorFriend());
            Print.i(TAG, "Task Find = "+result.size());
            Message msg = mUiHandler.obtainMessage();
            msg.what = MmsUiMessage.SHARE_QUERY_FINISH;
            msg.obj = result;
            msg.sendToTarget();
            super.onPostExecute(result);
        }

    }

    /**
     * Shows the pick count without the placeholder, so [a, b, +1] reads "label(2)". The list must
     * hold the placeholder. With enable false, the button is enabled only when at least one real
     * pick exists.
     */
    private void refreshOKButton(boolean enable) {

        // exclude the placeholder entry
        int to = mSelectedFriendIDList.size() - 1;
        mSendMultiBtn.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), to));
        if (enable) {
            mSendMultiBtn.setEnabled(true);
        } else {
            mSendMultiBtn.setEnabled(to > 0);
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable. Once
     * the activity is collected, messages are dropped.
     */
    class ShareHandler extends Handler {
        private WeakReference<ShareActivity> mContext;

        public ShareHandler(ShareActivity context) {
            mContext = new WeakReference<ShareActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mContext == null || mContext.get() == null) {
                return;
            }
            ShareActivity activity = mContext.get();
            // Messages that arrive while the window is stopped are held and replayed in onResume.
            if (!activity.isWinOpen()) {
                // Message.obtain(msg) makes a copy, because the Looper recycles the original once
                // handleMessage returns.
                activity.mPendingMsgs.add(Message.obtain(msg));
                return;
            }
            activity.processHandlerMsg(msg);
        }
    }

    /**
     * HandlerThread whose own Handler.Callback runs each query off the UI thread and posts the
     * result to mUiHandler.
     */
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        public void startQuery(int type) {
            if (mQuerHandler == null) {
                // getLooper waits until the thread's looper is ready, so the query handler is
                // built on first use from the caller's thread.
                mQuerHandler = new Handler(getLooper(), this);
            }
            // A request is skipped while another of the same type is still queued. Three quick
            // QUERY_TYPE_ALLCONVS calls before the first one runs produce one query. A query that
            // is already running does not count.
            if (mQuerHandler.hasMessages(type)) {
                return;
            }
            Message msg = mQuerHandler.obtainMessage();
            msg.what = type;
            if (type == QUERY_TYPE_LOAD_VCARDS_INFO) {
                // Snapshots the pids on the caller's thread so the worker does not read
                // mE164numbers while it is being refilled.
                List<String> list = new ArrayList<String>();
                for (String item : mE164numbers) {
                    list.add(item);
                }
                msg.obj = list;
            }
            msg.sendToTarget();
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            switch (msg.what) {
                case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:

                    Message msg1 = mUiHandler.obtainMessage();
                    msg1.what = MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH;
                    // Loads every friend profile of the current profile and hands the list,
                    // possibly empty, to the UI thread.
                    msg1.obj = m_friendManager.queryAllFriendsProfile(Util.getCurrentProfileId());
                    msg1.sendToTarget();

                    break;
                case QUERY_TYPE_LOAD_VCARDS_INFO:

                    break;
                case QUERY_TYPE_SEARCH:
                    List<FriendProfile> searchList = new ArrayList<FriendProfile>();
                    // Reads the current search text and starts SearchAsyncTask through
                    // runSearchTast, so this case posts nothing itself.
                    String searchText = mSearchEditText.getText().toString().trim();
                    runSearchTast(searchText);
                    break;
                case QUERY_TYPE_ALLCONVS:
                    IndexedList allCon = MessageManager.getInstance().queryConvList(Util.getCurrentProfileId());
                    IndexedList tmpList = new IndexedList();
                    // Keeps type 1 conversations only when a friend profile exists for the peer.
                    // Other types are kept only when the current user has member settings in that
                    // group.
                    for (int i = 0; i < allCon.size(); i++) {
                        Conversation conv = (Conversation) allCon.get(i);
                        // conversation type 1 is a single-user conversation
                        if (conv.getConvType() == 1) {
                            FriendProfile friend = NIMFriendManager.getInstance().queryFriendsProfile(mProfileId, conv.getConvId());
                            if (friend != null)
                                tmpList.add(conv);
                        } else {
                            if (GroupManager.getInstance().getCurrentGroupMemberSettingsByGid(conv.getConvId()) != null) {
                                tmpList.add(conv);
                            }
                        }
                    }
                    Message msg2 = mUiHandler.obtainMessage();
                    msg2.what = MmsUiMessage.SHARE_QUERY_CONVS_FINISH;
                    msg2.obj = tmpList;
                    msg2.sendToTarget();
                    break;
                case QUERY_TYPE_GROUP:
                    // Device share lists only groups the robot id from the intent is not already a
                    // member of.
                    if (mCurrFunc == FUNC_DEVICE_SHARE) {
                        Message msg3Device = mUiHandler.obtainMessage();
                        msg3Device.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        IndexedList allGroupForDevice = GroupManager.getInstance().queryGroupList();
                        IndexedList tempGroupList = new IndexedList();
                        List<String> containList = GroupManager.getInstance().getGroupMemberDao()
                                .getGroupsByPid(getIntent().getStringExtra(INTENT_KEY_ROBOT_ID));
                        for (int i = 0; i < allGroupForDevice.size(); i++) {
                            Group group = (Group) allGroupForDevice.get(i);
                            if (!containList.contains(group.getGroupId())) {
                                tempGroupList.add(group);
                            }
                        }
                        msg3Device.obj = tempGroupList;
                        msg3Device.sendToTarget();
                    } else if(mCurrFunc == FUNC_ADD_RULE || mCurrFunc == FUNC_SHARE_RULE){
                        Message msg3Device = mUiHandler.obtainMessage();
                        msg3Device.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        IndexedList allGroupForRule = GroupManager.getInstance().queryGroupList();
                        IndexedList tempGroupListRule = new IndexedList();
                        String id = getIntent().getStringExtra(INTENT_KEY_ROBOT_ID);
                        // ID type 13 is a profile id
                        boolean isProfileId = (Util.getIDType(id) == 13);
                        List<String> containListRules = GroupManager.getInstance().getGroupMemberDao()
                                .getGroupsByPid(isProfileId ? id : "");
                        for (int i = 0; i < allGroupForRule.size(); i++) {
                            Group group = (Group) allGroupForRule.get(i);
                            if(isProfileId  && containListRules.contains(group.getGroupId())) {
                                tempGroupListRule.add(group);
                            } else if (!isProfileId && !containListRules.contains(group.getGroupId())){
                                tempGroupListRule.add(group);
                            }
                        }
                        msg3Device.obj = tempGroupListRule;
                        msg3Device.sendToTarget();
                    } else {
                        // Every other mode lists every group from the group manager unfiltered.
                        Message msg3 = mUiHandler.obtainMessage();
                        msg3.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        msg3.obj = GroupManager.getInstance().queryGroupList();
                        msg3.sendToTarget();
                    }
                    break;
                case QUERY_TYPE_GROUP_SEARCH:
                    break;
                default:
                    break;
            }
            return result;
        }

    }

    /**
     * Filters groups by a case-insensitive substring of the name: "fam" matches "Family chat", and
     * an empty key matches every group. Device and rule modes search the last loaded list; the
     * other modes search the group manager's current groups. The result replaces mGroupData in
     * place and redraws the group tab.
     */
    public void FilterGroupByKey(String key) {

        Collection<Group> groupall = GroupManager.getInstance().getCurrentGroups().values();
        if (mIsShareDevice) {
            groupall = new ArrayList<Group>();
            for (int i = 0; i < mAllGroupData.size(); i++) {
                groupall.add((Group) mAllGroupData.get(i));
            }
        }
        IndexedList groupFilter = new IndexedList();

        Iterator<Group> itr = groupall.iterator();
        while(itr.hasNext())
        {

         Group group = itr.next();
            if (group.getGroupName().toLowerCase().contains(key.toLowerCase()))
            {
                groupFilter.add(group);
            }

        }

        mGroupData.clear();
        mGroupData.addAll(groupFilter);
        refreshView(TAG_GROUP);
    }

    /**
     * Sorts friends by item name. Empty names go last, and names that start with a digit or are
     * "+" followed only by digits go after the rest. Other names compare case-insensitively. For
     * example, "alice", "+123", "Bob", "" sorts to alice, Bob, +123, "".
     */
    public static class ItemComparatorFriend implements Comparator<FriendProfile> {

        public int compare(FriendProfile cf0, FriendProfile cf1) {
            String cf0item = ((FriendProfile) cf0).getItemName();
            String cf1item = ((FriendProfile) cf1).getItemName();
            if (TextUtils.isEmpty(cf0item) || TextUtils.isEmpty(cf1item)) {
                return TextUtils.isEmpty(cf0item) == TextUtils.isEmpty(cf1item) ? 0 : (TextUtils.isEmpty(cf0item) ? 1 : -1);
            } else {
                boolean isStartWithNumber0 = isStartWithNumber(cf0item);
                boolean isStartWithNumber1 = isStartWithNumber(cf1item);
                if (isStartWithNumber0 && !isStartWithNumber1) {
                    return 1;
                } else if (!isStartWithNumber0 && isStartWithNumber1) {
                    return -1;
                } else {
                    int result = ((String) cf0item).compareToIgnoreCase(cf1item);
                    if (result > 0) {
                        return 1;
                    } else if (result == 0) {
                        return 0;
                    }
                }
            }
            return -1;
        }

        /**
         * text must be non-empty, since its first character is read before anything else. A
         * leading digit returns true at once, as for "7days". Otherwise, only a whole string of
         * "+" and digits counts, so "+86123" is true and "+86a" is false.
         */
        public static boolean isStartWithNumber(String text) {
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher("" + text.charAt(0));
            if (!isNum.matches()) {
                if (TextUtils.isEmpty(text)) {
                    return false;
                }
                // number with a leading plus sign
                String regex = "^\\+\\d+$";
                return Pattern.matches(regex, text);
            } else {
                return true;
            }
        }

    }

    /**
     * Alert with only an OK button whose message includes shareLimit; OK just closes it.
     */
    private void exceedLimitDialog() {
        DialogFactory.createAlertDialogWithOK(this, "", getString(R.string.STRID_051_031, shareLimit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

}
