/*
 * Lets the user pick a target, either a FreePP contact from a searchable list or an existing
 * conversation, and then forwards a message, shares a stored message inside the app, or sends
 * images or text that came from another app. The UI thread hands query types to
 * QueryHandlerThread, which calls the managers and posts results back to ShareHandler under
 * numeric message codes. processHandlerMsg copies those results in place into lists the
 * ShareAdapter already holds and then calls refreshView. Loading contacts is a chain: the contact
 * load posts 9030104, whose handling starts the vcard and search queries, and the search result
 * posts 9030106, which refreshes the contact tab. The managers are bound to the same handler in
 * onResume, and every message is dropped while the window is stopped, so results that arrive in
 * the background are lost rather than queued.
 */
package com.quarovex.freeppmobile.android.ui.mms.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.MsgOfImage;
import com.quarovex.freeppmobile.android.entity.MsgOfText;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.VcardManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.mms.conv.SelectContactListActivity;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Forward or share message
 */
public class ShareActivity extends BaseActivity implements
        ImageAsyncLoader.ImageLoadedCompleteDelayNotify {
    /**
     * Used only as the log tag when saving a resized image fails.
     */
    private String TAG = ShareActivity.class.getSimpleName();

    // Intent
    public static final String INTENT_KEY_FUNC_TYPE = "func_type";
    /**
     * Extra that returnData puts into the result intent when forwarding; it carries the id of the
     * chosen conversation.
     */
    public static final String INTENT_KEY_SELECTED_CONV = "selected_conv";
    /**
     * Serial number of the stored message for an inside share; resolveIntent reads it and
     * returnData looks the message up by it.
     */
    public static final String INTENT_KEY_MSG_SERIALNUM = "share_msg_serialnum";
    /**
     * Boolean extra that decides whether EXTRA_STREAM is read as one Uri or as an ArrayList of
     * Uris.
     */
    public static final String INTENT_KEY_OUTSIDE_SHARE_ISMUTIL = "key.outside.share.ismutil";

    // Forward message
    public static final int FUNC_FORWARD = 1;
    // Share message inside freepp
    public static final int FUNC_INSIDE_SHARE = 2;
    // Share outside
    public static final int FUNC_OUTSIDE_SHARE = 3;

    // Select conv from contact list
    private String mSelectedConvIdInContact = null;
    // Is success from first loading contacts
    private boolean mFirstLoadContactsFinish = false;

    // Select conv from conv list
    private String mSelectedConvIdInConv = null;
    // Is success from first loading convs
    private boolean mFirstLoadConvsFinish = false;

    // For inside share, the message to be shared.
    private String mMsgSerialNum = null;
    // For outside share
    private List<String> mOutSideShareFilePaths = new ArrayList<String>();
    /**
     * Text taken from EXTRA_TEXT for a text outside share; texts longer than 1000 characters go
     * through the truncation dialog before sending.
     */
    private String m_outSideShareText;
    /**
     * Starts as image and is set from the incoming MIME type; it also decides the HIDE_VIEW flag
     * that onBackPressed returns.
     */
    private int mOutSideShareType = SHARE_TYPE_IMAGE;
    private static final int SHARE_TYPE_IMAGE = 1;
    private static final int SHARE_TYPE_TEXT = 2;
    
    /**
     * When true, processOutSideShareIntent reads EXTRA_STREAM as a list and resizes every image in
     * it.
     */
    private boolean mIsMutilShareImg = false;

    // Tag
    static final int TAG_CONTACT = 1;
    /**
     * Tab values; mCurrTag picks which list a click indexes into, which selection returnData uses
     * and whether refreshView acts at all.
     */
    static final int TAG_CONV = 2;
    private int mCurrTag = TAG_CONTACT;

    // Current function type
    private int mCurrFunc = FUNC_OUTSIDE_SHARE;

    /**
     * True from onResume until onStop; ShareHandler processes messages only while this flag is
     * set.
     */
    private boolean mIsWinOpen = false;

    /**
     * Manager singletons; onResume binds each one to mUiHandler so that their change and result
     * messages reach processHandlerMsg.
     */
    private MmsManager mMmsManager;
    private ContactManager mContactManager;
    private VcardManager mVcardManager;
    private QueryHandlerThread mQueryThread;
    private ShareHandler mUiHandler;

    // Contact data list
    private List<Contact> mContactsData;
    /**
     * The full, unfiltered FreePP contact list. The search query reads it on the worker thread, so
     * both sides lock on the list object itself.
     */
    private List<Contact> mFreePPContacts;
    // Conv data list
    private IndexedList mConvsData;
    // Map for vcard ui entity
    private Map<String, VcardUiEntity> mVcards;
    /**
     * Display numbers of the loaded contacts; vcard queries copy this list, and 9040006 refreshes
     * are ignored unless the number is in it.
     */
    private List<String> mE164numbers;

    /**
     * The adapter is built over mVcards, mContactsData and mConvsData, so those collections are
     * cleared and refilled in place and never reassigned.
     */
    private ShareAdapter mAdapter;

    // Query types handled by the worker thread
    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    /**
     * The query types double as Message.what on the worker handler, which lets startQuery skip a
     * type that is already pending.
     */
    private static final int QUERY_TYPE_LOAD_VCARDS_INFO = 2;
    private static final int QUERY_TYPE_SEARCH = 3;
    private static final int QUERY_TYPE_ALLCONVS = 4;

    private RadioGroup radioGroup;
    private RadioButton mContactBnt;
    private RadioButton mConvBnt;
    private Button mSendBnt;

    private Button mNewConversation;
    private SearchEditText mSearchEditText;
    private RelativeLayout mOpeLayout;
    private TextView mNoDataTV;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Shared by the image resize step and by conversation creation; onPause and several message
     * codes dismiss it.
     */
    private ProgressDialog mProcessDialog;

    /**
     * Request code for SelectContactListActivity, which returns the numbers chosen for a new
     * conversation.
     */
    private static final int INTENT_RESULT_APPLY_CONV = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUI must run before setListeners because the listeners attach to the views it looks
        // up; initData then creates the handler and lists and starts the first contact query.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        initUI();
        setListeners();
        resolveIntent(savedInstanceState, getIntent());
        initData();
    }

    @Override
    protected void onResume() {
        // Binding is repeated on every resume so that messages reach the current handler again
        // after the window has been hidden.
        super.onResume();
        mIsWinOpen = true;
        mMmsManager.bindUiHandler(mUiHandler);
        mContactManager.bindUiHandler(mUiHandler);
        mVcardManager.bindUiHandler(mUiHandler);
        ImageAsyncLoader.registerDelayListener(ShareActivity.this);
    }

    @Override
    public void onBackPressed() {
        // For an outside share the caller gets RESULT_OK with HIDE_VIEW true for text and false
        // for images; forward and inside share simply finish without setting a result.
        if (mCurrFunc == FUNC_OUTSIDE_SHARE) {   
            if(mOutSideShareType == SHARE_TYPE_TEXT){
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
    protected void onPause() {
        super.onPause();
        // Dismissing here prevents a window leak when paused; the resize work keeps running, and
        // its completion message is dropped if the window has stopped by then.
        if (mProcessDialog != null && mProcessDialog.isShowing()) {
            mProcessDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onResume, ShareHandler ignores every message.
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper discards any queued queries; the field is nulled so that a later
        // startQuery would build a fresh thread.
        if (mQueryThread != null) {
            mQueryThread.quit();
            mQueryThread = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new-conversation picker result is handled; any other request code is ignored.
        switch (requestCode) {
            case INTENT_RESULT_APPLY_CONV:
                if (data != null) {
                    String numbers = data.getStringExtra("selected_user_nums");
                    if (TextUtils.isEmpty(numbers)) {
                        return;
                    }

                    // With one number, the number string itself is stored as the conversation id
                    // and returned at once; with two or more, the user is first asked for a
                    // conversation name and applyConv creates the group.
                    final List<String> numberList = ConvMMSUtil.parseNumbers(numbers);
                    if (numberList.size() == 1) {
                        mSelectedConvIdInConv = numbers;
                        returnData();
                    } else if (numberList.size() >1) {
                        View layout = LayoutInflater.from(this).inflate(R.layout.mms_edit_text_layout, null);
                        final EditText edit = (EditText) layout.findViewById(R.id.edit_txt);
                        edit.setHint(R.string.STR_MMS_MSGLIST_DIALOG_ALERT_INPUT_CONVNAME);
                        // Conversation names are limited to 20 characters.
                        InputFilter filter = new InputFilter.LengthFilter(20);
                        edit.setFilters(new InputFilter[] {filter});
                        edit.setCursorVisible(true);
                        edit.setSelected(true);
                        edit.setSelection(edit.getText().toString().trim().length());

                        final AlertDialog dialog = new AlertDialog.Builder(ShareActivity.this)
                                .setTitle(R.string.STR_MMS_MSGLIST_DIALOG_ALERT_INPUT_CONVNAME)
                                .setView(layout)
                                .setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
                                .setPositiveButton(R.string.STR_VALIDATE_OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String convName = edit.getText().toString().trim();
                                                applyConv(convName, numberList);
                                            }
                                        }).create();
                        // The dialog is shown before the watcher is attached, because getButton
                        // looks up the positive button that the shown dialog provides.
                        dialog.show();
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // OK is enabled only while the trimmed name is non-empty; for
                                // example, typing "  " disables it and typing "a" enables it
                                // again.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                        !TextUtils.isEmpty(s.toString().trim()));
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Refresh view according to the loaded image
     */
    @Override
    public void onLoadImageCompleteDelayNotify(int type,
            List<ImageResult> result) {
        // Only these three load types cause a redraw, which lets the adapter pick up newly loaded
        // images; every other type is ignored.
        switch (type) {
            case 502:
            case 503:
            case 504:
                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Looks up the views and sets the starting state: contact tab checked, search box visible,
     * new-conversation button hidden.
     */
    private void initUI() {
        mNoDataTV = (TextView) findViewById(R.id.share_emptyView);
        mListView = (ListView) findViewById(R.id.list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingbar);
        mOpeLayout = (RelativeLayout) findViewById(R.id.opelayout);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mNewConversation = (Button) findViewById(R.id.new_conversation);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        mContactBnt =(RadioButton) findViewById(R.id.item_left);
        mContactBnt.setText(getString(R.string.STR_SHARE_TAB_CONTACT));
        mConvBnt = (RadioButton) findViewById(R.id.item_right);
        mConvBnt.setText(getString(R.string.STR_SHARE_TAB_CONV));
        mSendBnt = (Button) findViewById(R.id.item_send);

        mOpeLayout.setVisibility(View.VISIBLE);
        mSearchEditText.setVisibility(View.VISIBLE);
        mNewConversation.setVisibility(View.GONE);

        // This check happens before setListeners registers the change listener, so no tab switch
        // logic runs for the initial state.
        mContactBnt.setChecked(true);
    }

    private void setListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reselecting the tab that is already current does nothing, which keeps the list
                // from reloading.
                if (((checkedId == R.id.item_left) && (mCurrTag == TAG_CONTACT))
                        || ((checkedId == R.id.item_right) && (mCurrTag == TAG_CONV))) {
                    return;
                }

                // Must do default process first
                mOpeLayout.setVisibility(View.VISIBLE);
                mSearchEditText.setVisibility(View.GONE);
                mNewConversation.setVisibility(View.GONE);
                mNoDataTV.setVisibility(View.GONE);

                if (checkedId == R.id.item_left) {
                    mCurrTag = TAG_CONTACT;
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mOpeLayout.setBackgroundResource(R.color.trgb_ffd5d5d5);

                    // The first visit starts a load and shows the progress bar; later visits only
                    // redraw from data that is already held, which the change messages keep
                    // current.
                    if (!mFirstLoadContactsFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                    } else {
                        refreshView(TAG_CONTACT);
                    }
                } else if (checkedId == R.id.item_right) {
                    mCurrTag = TAG_CONV;
                    mNewConversation.setVisibility(View.VISIBLE);
                    mOpeLayout.setBackgroundResource(R.color.trgb_fff9f9f9);

                    // Conversations load lazily, on the first visit to this tab; after that,
                    // conversation change codes in processHandlerMsg reload them.
                    if (!mFirstLoadConvsFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_ALLCONVS);
                    } else {
                        refreshView(TAG_CONV);
                    }
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {

                // The selection is kept per tab: on the contact tab it is the contact's display
                // number, which is used as a conversation id, and on the conversation tab it is
                // convId. The bounds checks ignore clicks on positions beyond the current list.
                if (mCurrTag == TAG_CONTACT) {
                    if (mContactsData == null || pos >= mContactsData.size())
                        return;

                    Contact contact = mContactsData.get(pos);
                    mSelectedConvIdInContact = contact.getDisplayNumber();

                    mAdapter.setSelectedConvId(mSelectedConvIdInContact);
                    mAdapter.notifyDataSetChanged();

                } else if (mCurrTag == TAG_CONV) {
                    if (mConvsData == null || pos >= mConvsData.size())
                        return;
                    BaseConv conbObj = (BaseConv) mConvsData.get(pos);
                    mSelectedConvIdInConv = conbObj.convId;

                    mAdapter.setSelectedConvId(mSelectedConvIdInConv);
                    mAdapter.notifyDataSetChanged();
                }

                // Send is enabled only once a row is selected; the early returns above skip this
                // step.
                mSendBnt.setEnabled(true);
            }
        });

        // Both scroll callbacks are empty.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        mNewConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareActivity.this, SelectContactListActivity.class);
                startActivityForResult(intent, INTENT_RESULT_APPLY_CONV);

            }
        });

        // The cursor stays hidden until the search box is tapped.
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

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit queues a search; startQuery drops it if a search is already waiting,
                // so fast typing leaves at most one queued search.
                startQuery(QUERY_TYPE_SEARCH);
            }
        });

        mSendBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before returnData so that a second tap cannot send twice; the cancel
                // button of the long-text dialog turns it back on.
                mSendBnt.setEnabled(false);
                returnData();
            }
        });
    }

    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        // Without the extra, the activity behaves as an outside share; a forward reads no further
        // extras.
        mCurrFunc = intent.getIntExtra(INTENT_KEY_FUNC_TYPE, FUNC_OUTSIDE_SHARE);
        if (mCurrFunc == FUNC_INSIDE_SHARE) {
            mMsgSerialNum = intent.getStringExtra(INTENT_KEY_MSG_SERIALNUM);
        } else if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            mIsMutilShareImg = intent.getBooleanExtra(INTENT_KEY_OUTSIDE_SHARE_ISMUTIL, false);
            processOutSideShareIntent(intent);
        }
    }

    /**
     * Handle outside share
     */
    private void processOutSideShareIntent(Intent intent) {
        // The MIME type picks the path: types starting with "image" go to the resize flow and
        // types starting with "text/" store the text, while any other type leaves the defaults
        // untouched.
        String type = intent.getType();
        Bundle bundle = intent.getExtras();
        if (type.startsWith("image")) {
            mOutSideShareType = SHARE_TYPE_IMAGE;
            Uri data = null;
            final List<Uri> arrayUris = new ArrayList<Uri>();
            if (!mIsMutilShareImg) {
                // Single-image shares read the one stream Uri from the extras bundle.
                data = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                arrayUris.add(data);
            } else {
                List<Uri> datas = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                arrayUris.addAll(datas);
            }
            // An empty Uri list finishes the activity without showing anything.
            if(arrayUris != null && arrayUris.size() != 0){
                // External storage must be present and have free space before the resized copies
                // are written; otherwise a toast is shown and the activity finishes.
                if (!SDCardUtil.getExternalStorageCard()) {
                    if (mProcessDialog != null && mProcessDialog.isShowing()) {
                        mProcessDialog.dismiss();
                    }
                    MmsManager.getInstance().showToastMsg(this, getString(R.string.STR_MMS_CLASSIC_ERROR_SDCARD_ACCESS));
                    finish();
                    return;
                }
                if (!SDCardUtil.diskSpaceAvailable()) {
                    if (mProcessDialog != null && mProcessDialog.isShowing()) {
                        mProcessDialog.dismiss();
                    }
                    MmsManager.getInstance().showToastMsg(this, getString(R.string.STR_MMS_CLASSIC_STORAGE_IS_FULL));
                    finish();
                    return;
                }
                
                // Any earlier progress dialog is dismissed so that only one is shown.
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                mProcessDialog = new ProgressDialog(this);
                mProcessDialog.setMessage(getResources().getString(R.string.STR_REGISTER_FREEPP_WAIT));
                mProcessDialog.show();
                // On the executor, each Uri is resolved to a file path, scaled to fit 1920 by
                // 1920, saved as a timestamped JPEG under IMAGE_PATH, and its path is recorded.
                ExecutorUtil.getLocalExecurot().execute(new Runnable() {
                    public void run() {
                        int totalSize = arrayUris.size();
                        for (Uri data : arrayUris) {
                            String imagePath = ConvMMSUtil.getChoosePicturePath(ShareActivity.this, data);
                            if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
                                // The first image that fails at any step stops the loop, and the
                                // images after it are skipped.
                                break;
                            }
                            Bitmap newImageMap = ImageUtil.resizeBitmap(imagePath, 1920, 1920);
                            if (newImageMap == null) {
                                break;
                            }

                            ConvMMSUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
                            String tempImgName = String.format(Locale.US, "%stempimage_%d.jpg", 
                                    ConvMMSConstant.IMAGE_PATH, System.currentTimeMillis());
                            File imageFile = null;
                            try {
                                imageFile = ImageUtil.saveBitmap(newImageMap, tempImgName);
                            } catch (IOException e) {
                                Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
                            }
                            // The bitmap is recycled once the save attempt is over, whether or not
                            // the save succeeded.
                            newImageMap.recycle();
                            if (imageFile == null) {
                                break;
                            }
                            // This list is filled on the executor thread and read later in
                            // returnData on the UI thread.
                            mOutSideShareFilePaths.add(imageFile.getAbsolutePath());
                        }

                        // Every image must succeed: with 3 Uris and a failure on the second, size
                        // is 1, not 3, so 9030102 is posted, which shows a toast and finishes.
                        if (mOutSideShareFilePaths.size() == totalSize) {
                            mUiHandler.sendEmptyMessage(9030101);
                        } else {
                            mUiHandler.sendEmptyMessage(9030102);
                        }
                    }
                });
            } else {
                finish();
            }
        } else if (type.startsWith("text/")) {
            // Text shares need no file work; the text is held until a conversation is chosen.
            mOutSideShareType = SHARE_TYPE_TEXT;
            m_outSideShareText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /**
     * Resets the selection and load flags, creates the collections the adapter wraps, and starts
     * on the contact tab.
     */
    private void initData() {
        mFirstLoadContactsFinish = false;
        mSelectedConvIdInContact = null;
        mFirstLoadConvsFinish = false;
        mSelectedConvIdInConv = null;
        mCurrTag = TAG_CONTACT;

        mMmsManager = MmsManager.getInstance();
        mContactManager = ContactManagerImpl.getInstance();
        mVcardManager = VcardManagerImpl.getInstances();
        mUiHandler = new ShareHandler(this);
        mContactsData = new ArrayList<Contact>();
        mFreePPContacts = new ArrayList<Contact>();
        mE164numbers = new ArrayList<String>();
        mVcards = new HashMap<String, VcardUiEntity>();
        mConvsData = new IndexedList();
        mAdapter = new ShareAdapter(this, mVcards, mContactsData, mConvsData);

        mListView.setAdapter(mAdapter);
        mProgressBar.setVisibility(View.VISIBLE);
        // The contact tab is the default, so its load starts at once; the progress bar is hidden
        // again in refreshView.
        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
    }

    /**
     * Return the selected conversation
     */
    private synchronized void returnData() {
        // Only the current tab's selection counts; a selection made on the other tab is ignored.
        String selectedConvId = null;
        if (mCurrTag == TAG_CONTACT) {
            selectedConvId = mSelectedConvIdInContact;
        } else {
            selectedConvId = mSelectedConvIdInConv;
        }

        // Handle forward
        if (mCurrFunc == FUNC_FORWARD) {
            Intent reIntent = new Intent();
            reIntent.putExtra(INTENT_KEY_SELECTED_CONV, selectedConvId);
            setResult(RESULT_OK, reIntent);
            finish();
        } else if (mCurrFunc == FUNC_INSIDE_SHARE) {
            // With a serial number, the stored message has its alarm cleared, is transmitted to
            // the chosen conversation, and the message list of msgObj.convId is opened; without
            // one, only the chosen conversation is opened.
            if (!TextUtils.isEmpty(mMsgSerialNum)) {
                BaseMsg msgObj = mMmsManager.queryMsg(mMsgSerialNum);
                msgObj.alarm = 0;
                mMmsManager.transmitMsg(msgObj, selectedConvId, false);
                mMmsManager.enterMsgListUI(this, msgObj.convId);
            } else {
                mMmsManager.enterMsgListUI(this, selectedConvId);
            }
            finish();
        } else if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            // Handle outside share
            BaseConv convObj = MmsManager.getInstance().queryConv(selectedConvId);
            boolean isGroup;
            if(convObj == null) {
                isGroup = false;
            } else if(convObj.convType == 2){
                isGroup = true;
            } else {
                isGroup = false;
            }
            // Each saved image is sent as its own message, and paths for which no message could be
            // built are skipped.
            if (mOutSideShareFilePaths != null && mOutSideShareFilePaths.size() > 0) {
                if(mOutSideShareType == SHARE_TYPE_IMAGE){
                    MsgOfImage msgObj;
                    // Send images
                    for(String path : mOutSideShareFilePaths){
                        msgObj = MsgOfImage.buildSendImageMsg(this, selectedConvId,
                                path, 0, "", false);
                        if (msgObj != null) {
                            msgObj.setGroupMsg(isGroup);
                            msgObj.setServiceMsg(false);
                            mMmsManager.sendMms(msgObj);
                        }
                    }
                }
                // After sending, the chosen conversation's message list is opened and the activity
                // closes.
                mMmsManager.enterMsgListUI(this, selectedConvId);
                finish();

            } else if(!TextUtils.isEmpty(m_outSideShareText) && mOutSideShareType == SHARE_TYPE_TEXT){
                // Send text
                if (m_outSideShareText.length() > 1000) {
                    showDialog(isGroup, selectedConvId);
                } else {
                    MsgOfText msgObj = MsgOfText.buildSendTextMsg(this, selectedConvId, m_outSideShareText);
                    if (msgObj != null) {
                        msgObj.setGroupMsg(isGroup);
                        msgObj.setServiceMsg(false);
                        mMmsManager.sendMms(msgObj);
                    }
                    mMmsManager.enterMsgListUI(this, selectedConvId);
                    finish();
                }
            }
        }
    }
    
    /**
     * Asks whether to send an over-long text. The positive slot carries the cancel label and only
     * turns send back on, and the negative slot carries OK and performs the send; the dialog
     * cannot be dismissed with back.
     */
    private void showDialog(final boolean isGroup, final String selectedConvId){
        AlertDialog.Builder m_builder = new AlertDialog.Builder(ShareActivity.this);
        LayoutInflater factory = LayoutInflater.from(this);
        View m_view = factory.inflate(R.layout.custom_dialog, null);
        m_builder.setView(m_view);
        m_builder.setCancelable(false);
        m_builder.create();
        m_builder.setPositiveButton(R.string.STR_VALIDATE_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                mSendBnt.setEnabled(true);
            }
        });
        m_builder.setNegativeButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                // The text is cut to its first 1000 characters; for example, 1500 characters
                // become 1000 and the last 500 are not sent.
                m_outSideShareText = m_outSideShareText.substring(0, 1000);
                MsgOfText msgObj = MsgOfText.buildSendTextMsg(ShareActivity.this, selectedConvId, m_outSideShareText);
                if (msgObj != null) {
                    msgObj.setGroupMsg(isGroup);
                    msgObj.setServiceMsg(false);
                    mMmsManager.sendMms(msgObj);
                }
                mMmsManager.enterMsgListUI(ShareActivity.this, selectedConvId);
                finish();
            }
        });
        m_builder.create().show();
    }

    // Create a conversation in the background
    private void applyConv(final String convName, final List<String> numbers) {
        // Shows a dialog that cannot be cancelled while createConv runs on a plain thread. The
        // outcome comes back as 9030023 through the bound handler, which dismisses the dialog and,
        // on success, returns the new conversation.
        mProcessDialog = new ProgressDialog(ShareActivity.this);
        mProcessDialog.setTitle(R.string.STR_MMS_MSGLIST_MENU_CONV);
        mProcessDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
        mProcessDialog.setCancelable(false);
        mProcessDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMmsManager.createConv(numbers, convName);
            }
        }).start();
    }

    // Start the query thread
    private void startQuery(int queryType) {
        // The worker thread is created on the first query and reused for all later ones.
        if (mQueryThread == null) {
            mQueryThread = new QueryHandlerThread("QueryShareActivityThread");
            mQueryThread.start();
        }
        mQueryThread.startQuery(queryType);
    }

    /**
     * Refresh the view with expect tag.
     */
    void refreshView(int tag) {
        // A result for a tab that is not shown only updates the data behind it; the redraw happens
        // when that tab is next selected, from the else branch in the tab listener.
        if (mCurrTag == tag) {
            if (mCurrTag == TAG_CONTACT) {
                if (TextUtils.isEmpty(mSelectedConvIdInContact)) {
                    // Send is enabled exactly when the tab has a remembered selection, so
                    // switching tabs restores each tab's own send state.
                    mSendBnt.setEnabled(false);
                } else {
                    mSendBnt.setEnabled(true);
                }

                // The adapter switches to this tab's data and highlights the remembered row.
                mAdapter.setListData(TAG_CONTACT, mSelectedConvIdInContact);

                // Contact list is empty
                if (mContactsData.size() == 0) {
                    // Only the contact tab has an empty-state message.
                    mNoDataTV.setVisibility(View.VISIBLE);
                    mNoDataTV.setText(R.string.STR_CONTACT_EMPTY);
                    mNoDataTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_contact, 0, 0);
                } else {
                    mNoDataTV.setVisibility(View.GONE);
                }
            } else if (mCurrTag == TAG_CONV) {
                if (TextUtils.isEmpty(mSelectedConvIdInConv)) {
                    mSendBnt.setEnabled(false);
                } else {
                    mSendBnt.setEnabled(true);
                }
                mAdapter.setListData(TAG_CONV, mSelectedConvIdInConv);
            }

            mAdapter.notifyDataSetChanged();
            // The scroll to the top is posted rather than called directly, so setSelection(0) runs
            // in a later pass of the handler, and only while the window is open.
            mUiHandler.sendEmptyMessage(9030201);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    void processHandlerMsg(Message msg) {
        Bundle bundle = msg.getData();
        // Conversation-related messages carry the id in their bundle; the value is null when there
        // is no bundle or no such key.
        String convId = bundle == null ? null : bundle.getString("key.conversation.id");
        switch (msg.what) {
            case 9010000:
                // This code reloads the FreePP contacts, which starts the whole contact chain
                // again.
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                break;

            case 9030101:
            case 9030102:
                // Both resize results close the progress dialog; only the failure code also shows
                // a toast and finishes.
                if (mProcessDialog != null && mProcessDialog.isShowing()) {
                    mProcessDialog.dismiss();
                }
                if (msg.what == 9030102) {
                    mMmsManager.showToastMsg(ShareActivity.this, getString(R.string.resize_image_failed));
                    finish();
                }
                break;

            // freepp contact info
            case 9030104:
                // Locked because the search query copies mFreePPContacts on the worker thread.
                synchronized (mFreePPContacts) {
                    mFreePPContacts.clear();
                    mE164numbers.clear();

                    List<Contact> rawContacts = (List<Contact>) msg.obj;
                    if (rawContacts != null && rawContacts.size() > 0) {
                        for (Contact obj : rawContacts) {
                            mFreePPContacts.add(obj);
                            mE164numbers.add(obj.getDisplayNumber());
                        }
                    }
                }
                // The vcard query is started after mE164numbers is filled, because startQuery
                // copies that list when the query is queued.
                mFirstLoadContactsFinish = true;
                startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                startQuery(QUERY_TYPE_SEARCH);
                break;

            // Load Vcard UI Entity complete
            case 9030105:
                // The vcard map is replaced in place so that the adapter sees the new entries.
                mVcards.clear();
                Map<String, VcardUiEntity> vcards = (Map<String, VcardUiEntity>) msg.obj;
                if (vcards != null && vcards.size() > 0) {
                    mVcards.putAll(vcards);
                }
                mAdapter.notifyDataSetChanged();
                break;

            case 9030106:
                // The search result replaces the visible contact list; refreshView applies it only
                // if the contact tab is shown.
                mContactsData.clear();
                List<Contact> data = (List<Contact>) msg.obj;
                if (data != null && data.size() > 0) {
                    mContactsData.addAll(data);
                }
                refreshView(TAG_CONTACT);
                break;

            // Conversation list changed
            case 9030010:
            case 9030011:
            case 9030024:
            case 9030026:
            case 9030027:
            case 9030057:
            case 9030062:
            case 9030150:
            {
                // Each of these manager codes queues a conversation reload; repeated codes
                // collapse into one pending query.
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            }

            case 9030107:
                // The flag is set even when the list is empty, so later visits to the tab do not
                // reload it.
                mFirstLoadConvsFinish = true;
                mConvsData.clear();
                IndexedList data1 = (IndexedList) msg.obj;
                if (data1 != null && data1.size() > 0) {
                    mConvsData.addAll(data1);
                }
                refreshView(TAG_CONV);
                break;

            // Delete Conv
            case 9030030:
                // A deleted conversation loses its notification and, if it was the selected one,
                // the selection, and the list reloads.
                mMmsManager.cancelNotify(convId);
                if (mSelectedConvIdInConv != null && mSelectedConvIdInConv.equals(convId)) {
                    mSelectedConvIdInConv = null;
                }
                startQuery(QUERY_TYPE_ALLCONVS);
                break;

            case 9030023:
                if (mProcessDialog != null && mProcessDialog.isShowing()) {
                    mProcessDialog.dismiss();
                }
                // arg1 is 0 on success, which returns the new conversation at once; 1000 and -1
                // show their own toasts, and any other value shows a generic failure.
                if (msg.arg1 == 0) {
                    mSelectedConvIdInConv = convId;
                    returnData();
                } else if (msg.arg1 == 1000) {
                    mMmsManager.showToastMsg(this, getString(R.string.STR_SYSTEM_BUSY_TIP));
                } else if (msg.arg1 == -1) {
                    mMmsManager.showToastMsg(this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
                } else {
                    mMmsManager.showToastMsg(this, getString(R.string.STR_MMS_CREATE_CONV_FAILED));
                }
                break;

            // Refresh Vcard
            case 9040006:
                // Vcard refreshes are limited to numbers that belong to the loaded contacts.
                if (mE164numbers != null && mE164numbers.contains((String) msg.obj)) {
                    startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                }
                break;
                
            case 9040001:
                // This code reloads the vcards for every loaded number.
                startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                break;

            case 9030201:
                // Posted by refreshView so that each refresh shows the list from the top.
                mListView.setSelection(0);
                break;

            default:
                break;
        }
    }

    boolean isWinOpen() {
        return mIsWinOpen;
    }

    /**
     * Holds the activity weakly and drops messages once it is gone or its window is not open.
     */
    class ShareHandler extends Handler {
        private WeakReference<ShareActivity> mContext;

        public ShareHandler(ShareActivity context) {
            mContext = new WeakReference<ShareActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mContext == null || mContext.get() == null)
                return;
            ShareActivity activity = mContext.get();
            if (activity.isWinOpen()) {
                activity.processHandlerMsg(msg);
            }
        }
    }

    /**
     * A looper thread that runs the queries one at a time off the UI thread and posts each result
     * to mUiHandler.
     */
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        public void startQuery(int queryType) {
            // The handler is created on first use; getLooper waits until the thread's looper
            // exists.
            if (mQuerHandler == null) {
                mQuerHandler = new Handler(getLooper(), this);
            }
            // Only a query still waiting in the queue is skipped; a query that is already running
            // does not block the next one of the same type.
            if (mQuerHandler.hasMessages(queryType)) {
                return;
            }

            Message msg = mQuerHandler.obtainMessage();
            msg.what = queryType;
            // The numbers are copied on the calling thread, so the worker never iterates
            // mE164numbers while the UI thread clears it.
            if (queryType == QUERY_TYPE_LOAD_VCARDS_INFO) {
                List<String> numbers = new ArrayList<String>();
                for (String num : mE164numbers) {
                    numbers.add(num);
                }
                msg.obj = numbers;
            }
            msg.sendToTarget();
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // freepp contact info
                case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
                    Message contactsmsg = mUiHandler.obtainMessage();
                    contactsmsg.what = 9030104;
                    contactsmsg.obj = mContactManager.browseFreeppContactsNoDevice();
                    contactsmsg.sendToTarget();
                    break;
                // vcards info
                case QUERY_TYPE_LOAD_VCARDS_INFO:
                    List<String> numbers = (List<String>) msg.obj;
                    // An empty number list posts nothing, which leaves the current vcard map as it
                    // is.
                    if (numbers != null && numbers.size() > 0) {
                        Message vcardsmsg = mUiHandler.obtainMessage();
                        vcardsmsg.what = 9030105;
                        vcardsmsg.obj = mVcardManager.getVcardUiEntity(numbers);
                        vcardsmsg.sendToTarget();
                    }
                    break;
                // search
                case QUERY_TYPE_SEARCH: {
                    List<Contact> data = new ArrayList<Contact>();
                    // The filter is read from the search box at the time the query runs, not when
                    // it was queued.
                    String filter = mSearchEditText.getText().toString().trim();
                    SpannableStringBuilder builder1;
                    SpannableStringBuilder builder2;
                    List<Contact> contacts;
                    synchronized (mFreePPContacts) {
                        // The copy is taken under the lock, so the match loop below runs without
                        // holding it.
                        contacts = new ArrayList<Contact>(mFreePPContacts);
                    }
                    // A non-empty filter keeps contacts that match by name or by number and stores
                    // the highlight spans on them; an empty filter keeps every contact with its
                    // highlights cleared. The Contact objects are the same ones held in
                    // mFreePPContacts.
                    if (!TextUtils.isEmpty(filter)) {
                        for (Contact obj : contacts) {
                            builder1 = ConvMMSUtil.matchName(obj, filter);
                            builder2 = ConvMMSUtil.matchNumber(obj, filter);
                            if (builder1 == null && builder2 == null)
                                continue;
                            obj.setHighLightDisplayName(builder1);
                            obj.setHighLightDisplayNumber(builder2);
                            data.add(obj);
                        }
                    } else {
                        for (Contact obj : contacts) {
                            obj.setHighLightDisplayName(null);
                            obj.setHighLightDisplayNumber(null);
                            data.add(obj);
                        }
                    }

                    Message message = mUiHandler.obtainMessage();
                    message.what = 9030106;
                    message.obj = data;
                    message.sendToTarget();
                    break;
                }

                case QUERY_TYPE_ALLCONVS:
                    // The full conversation list is queried and posted as 9030107.
                    IndexedList convData = mMmsManager.queryConvList(true);
                    Message message = mUiHandler.obtainMessage();
                    message.what = 9030107;
                    message.obj = convData;
                    message.sendToTarget();
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    }
}
