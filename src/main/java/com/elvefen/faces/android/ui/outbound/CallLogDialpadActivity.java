/*
 * Shows the call log in a list under a dial pad, and turns the list into contact search results
 * while the number box holds text. onCreate wires the views and starts an async call-log query.
 * onResume restores the number, the country code and the outbound label. Every edit of the number
 * box runs afterTextChanged, which sets the static isCallLogAdapter flag and calls queryContact:
 * with an empty box it restores the call-log adapter, otherwise it starts a QueryContact task.
 * UiHandler takes both queued messages from the managers and direct synchronous calls, and toggles
 * buttons or reloads lists. The static country-code fields and the mode flag are shared by every
 * instance and outlive recreation, and the dial pad's visibility is reported to the hosting tab
 * activity whenever it changes.
 */
package com.elvefen.faces.android.ui.outbound;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.ad.FreeppAdView;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.reg.CCodeActivity;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallLogDialpadActivity extends ListActivity
        implements View.OnClickListener, View.OnLongClickListener, TextWatcher,
        OutBoundMainActivity.DialPadTabOnclickEvent, MainActivity.DialPadTabOnclickEvent, ImageAsyncLoader.ImageLoadedComplete,
        View.OnTouchListener, AbsListView.OnScrollListener, OnAdLoadListener, AsyLoaderNumberName.LoadComplete {

    /**
     * Also serves as the key under which the UI handler is bound to and unbound from the contact
     * manager, so the bind in initData and the unbind in onDestroy must use the same value.
     */
    private static final String TAG = CallLogDialpadActivity.class.getSimpleName();

    private AccountManager mAccountManager;

    private ListView mCalllogListView = null;
    private FreeppAdView mFreeppAdView;
    private Button mCloseAdButton;
    private View mDialpadView;
    private View mCallLogAndTitleView;
    private View mTitleView;
    private View mTitleHeightView;
    private OutboundManager mOutboundManager;
    private ContactManager mContactManager;
    private UiHandler uiHandler;
    private ImageView mImgFlag;
    private TextView mDialpadOutboundTxt;
    private ImageView mDialpadInviteImage;
    private LinearLayout mInviteRoot;
    private LinearLayout mFreeppCallRoot;
    private TextView mTxtCCode;
    /**
     * Shared by all instances. An empty value means no code has been chosen, so initCurCCodeData
     * loads the local country from config; "0000" marks a "+" prefix that does not yet match a
     * known code, and bindCurCCodeUiData then shows no code.
     */
    private static String curCCode = "";
    private static String curCCodeTwoLetter = "";
    private ProgressBar loading;
    private SeachContactItemAdapter mSeachContactAdapter;

    private TranslateAnimation dialpadAnimation;
    private TranslateAnimation titleAnimation;
    private View mCountryView;
    private View mAddContactView;
    /**
     * Number waiting to be placed in the editor by bindNumUiData, which empties it once shown;
     * onListItemClick also uses it briefly to hold the clicked call-log number.
     */
    private String mDialNumber = null;
    private EditText mEditorNumber = null;

    private CallLogManager mCallLogManager;
    private static final int ITEM_INDEX_ZERO = 0;
    private static final int ITEM_INDEX_ONE = 1;
    private static final int ITEM_INDEX_TWO = 2;
    private static final int ITEM_INDEX_THREE = 3;
    /**
     * With TYPE_ALL_CALLLOG these are the type values: -1 selects queryAllFreePPCallLog in
     * QueryCalllog, and every other value is passed to queryCallLog. The chosen type is saved
     * under "key.calllog.type" in onStop and read back in onCreate.
     */
    private static final int TYPE_MISS_CALLLOG = 3;
    private static final int TYPE_ALL_CALLLOG = 0;
    private static final int TYPE_ALL_FREEPPCALLLOG = -1;
    private int mCallLogType = TYPE_ALL_CALLLOG;
    /**
     * Message codes handled by UiHandler; this class sends them by calling handleMessage directly,
     * so they take effect at once on the calling thread rather than being queued.
     */
    private static final int SET_DELCALLLOGBTN_VISIBLE = 11;
    private static final int SET_DELCALLLOGBTN_GONE = 22;
    private static final int SET_ADD_CONTACT_VISIBLE = 111;
    private static final int SET_ADD_CONTACT_GONE = 222;

    private ImageButton mDelCallLogBTN;
    private AsyLoaderNumberName mAsyLoaderNumberName;
    private TextView mTotalTextView;
    /**
     * True while the number box is empty and the list shows the call log, false while it shows
     * contact search results. It is static so UiHandler can read it through the class.
     */
    private static boolean isCallLogAdapter = true;
    /**
     * Replaced as a whole by each QueryCalllog result; onListItemClick indexes into it by list
     * position.
     */
    private List<Calllog> mCalllogs = new ArrayList<Calllog>();
    /**
     * Holds one entry per contact data row, so a contact with three numbers occupies three
     * consecutive slots; onListItemClick relies on this layout to work out which number a row
     * stands for.
     */
    private List<Contact> mContacts = new ArrayList<Contact>();
    private CallLogAdapter mListItemAdapter;
    private QueryCalllog mQueryTask;
    private QueryContact mQueryContactTask;
    private LinearLayout footerParent;
    /**
     * Written on the background thread in QueryCalllog.doInBackground and read in onPostExecute to
     * pick the delete-button message.
     */
    private boolean isCallLogEmpty = false;
    public final static String KEY_CUR_CCODE = "key_cur_ccode";
    public final static String KEY_CUR_CCODE_TWO_LETTER = "key_cur_ccode_two_letter";
    /**
     * When the trimmed editor text equals this string, ignoring case, afterTextChanged clears the
     * editor and only logs a warning.
     */
    public static final String KEY_UPLOAD_LOGFILE = "*#80#";
    public static final int REQ_CODE_SELECT_CCODE = 0x01;
    private Calllog mCurrentOptionCallLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before mFindView, because the listeners and text watchers attached
        // there use uiHandler, mAsyLoaderNumberName and the managers it creates.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_log_dialpad);
        loading = (ProgressBar) findViewById(R.id.loadingCalllogBar);
        loading.setVisibility(View.VISIBLE);
        initData();
        mFindView();
        clearCurCCode();
        LayoutInflater mLayoutInflater = getLayoutInflater();
        mCalllogListView = getListView();
        // The footer is wrapped in a LinearLayout so setContactCountView can recolor and hide it
        // as one view. It is added before QueryCalllog sets any adapter, which older ListView
        // versions require, and is marked not selectable so taps on it are not list clicks.
        View footer = mLayoutInflater.inflate(R.layout.calllog_list_count_view, null);
        footerParent = new LinearLayout(this);
        footerParent.setGravity(Gravity.CENTER);
        footerParent.addView(footer);
        mCalllogListView.addFooterView(footerParent, null, false);
        mCalllogListView.setOnTouchListener(this);
        mCalllogListView.setOnScrollListener(this);
        mDialpadView.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.GONE);
        mTitleHeightView.setVisibility(View.GONE);
        // The dial pad starts visible, so the host is told so and this activity registers as its
        // tab-click listener.
        tellMainActivity(true);
        mCallLogType = Freepp.getConfig().getInt("key.calllog.type", TYPE_ALL_CALLLOG);
        queryCalllog();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mDialpadView.isShown()) {
            showDialpad(false);
            tellMainActivity(false);
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // During a fling the number-name loader is paused so no lookups run for rows that only
        // flash past; any other scroll state, including idle, resumes it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mAsyLoaderNumberName.pause();
            if (mDialpadView.isShown()) {
                showDialpad(false);
                tellMainActivity(false);
            }
        } else {
            mAsyLoaderNumberName.resume();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Offsets are fractions of each view's own height: (1, 0) slides the dial pad up into place
     * and (0, 1) slides it down out of view. The title animation moves the call-log-and-title
     * container by minus titleHeight / containerHeight; for example a 48 px title in a 960 px
     * container gives -0.05.
     */
    private void dialpadAnimationSet(float startValue, float endValue) {
        dialpadAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, startValue, Animation.RELATIVE_TO_SELF, endValue);
        dialpadAnimation.setDuration(200);
        boolean isShown = mDialpadView.isShown();
        // showDialpad calls this before changing the visibility, so isShown still reflects the old
        // state; a start of 0 means the pad is being hidden.
        boolean isEventShow = startValue == 0.0f ? true : false;
        // When showing the pad, the container slides up until the title is out of view; when
        // hiding it, the container slides back down from that offset.
        if (startValue == 1.0f) {
            titleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    (float) -(mTitleView.getHeight()) / (float) (mCallLogAndTitleView.getHeight()));
        } else {
            titleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    (float) -(mTitleView.getHeight()) / (float) (mCallLogAndTitleView.getHeight()),
                    Animation.RELATIVE_TO_SELF, 0.0f);
        }
        titleAnimation.setDuration(200);
        // Keeps the container shifted after the animation ends, until onAnimationEnd clears it.
        titleAnimation.setFillAfter(true);
        // Animations are attached only when the call really changes state (hiding a visible pad or
        // showing a hidden one), so repeated calls in the same direction do not replay them. The
        // title animation is attached only in call-log mode.
        if (isShown && isEventShow || !isShown && !isEventShow) {
            mDialpadView.setAnimation(dialpadAnimation);
            if (isCallLogAdapter) {
                mCallLogAndTitleView.setAnimation(titleAnimation);
            }
        }
        // The listener only fires when the title animation was attached, meaning call-log mode and
        // an actual change of state.
        titleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a show, the title is hidden, the spacer view takes its place when the list
                // is empty, the fill-after offset is cleared and the list's margins are reset to
                // zero.
                if (mDialpadView.isShown()) {
                    mTitleView.setVisibility(View.GONE);
                    if (mListItemAdapter == null || mListItemAdapter.getCount() == 0) {
                        mTitleHeightView.setVisibility(View.VISIBLE);
                    }
                    mCallLogAndTitleView.clearAnimation();
                    // Copies the list's current RelativeLayout parameters so that only the margins
                    // change.
                    RelativeLayout.LayoutParams layoutParames = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) mCalllogListView
                            .getLayoutParams());
                    layoutParames.setMargins(0, 0, 0, 0);
                    mCalllogListView.setLayoutParams(layoutParames);
                }
            }
        });
    }

    /**
     * The host is MainActivity (the main screen's dial-pad tab) or OutBoundMainActivity. It registers
     * again on every call and reports whether the dialpad is visible.
     */
    private void tellMainActivity(boolean visable) {
        if (getParent() instanceof MainActivity) {
            MainActivity mainReciver = (MainActivity) getParent();
            mainReciver.registerListener(CallLogDialpadActivity.this);
            mainReciver.setDialPadVisable(visable);
            return;
        }
        // Any parent other than MainActivity must be an OutBoundMainActivity, since it is cast
        // without a check.
        OutBoundMainActivity reciver = (OutBoundMainActivity) getParent();
        reciver.registerListener(CallLogDialpadActivity.this);
        reciver.setDialPadVisable(visable);
        return;
    }

    /**
     * Applies only in call-log mode. It creates the loader if needed, clears its cached names,
     * resumes it, rebinds the handler so call-log changes arrive as CALLLOG_SYS_CHANGE, and
     * reloads the log.
     */
    private void resetCallLogAdapter() {
        if (isCallLogAdapter) {
            if (null == mAsyLoaderNumberName) {
                mAsyLoaderNumberName = new AsyLoaderNumberName(this);
            }
            mAsyLoaderNumberName.resetCache();
            mAsyLoaderNumberName.resume();
            mCallLogManager.bindUiHandler(uiHandler);
            queryCalllog();
        }
    }

    private void showDialpad(boolean isShow) {
        if (isShow) {
            dialpadAnimationSet(1.0f, 0.0f);
            mDialpadView.setVisibility(View.VISIBLE);
        } else {
            // In call-log mode hiding the pad brings back the title bar and removes the spacer
            // that stood in for it.
            dialpadAnimationSet(0f, 1.0f);
            mDialpadView.setVisibility(View.GONE);
            if (isCallLogAdapter) {
                mTitleView.setVisibility(View.VISIBLE);
                mTitleHeightView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        // The order matters: initNumData may clear the pending number before bindNumUiData would
        // show it, and initCurCCodeData must fill the code before bindCurCCodeUiData draws it.
        super.onResume();
        ImageAsyncLoader.registerListener(this);
        // MobclickAgent session tracking is skipped in debug builds; onPause mirrors this check.
        if (!DeviceUtil.isDebug()) {
            MobclickAgent.onResume(this);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initNumData();
        bindNumUiData();
        initCurCCodeData();
        bindCurCCodeUiData();
        resetCallLogAdapter();
        // In search mode the contact query runs again, since contacts may have changed while the
        // activity was in the background.
        if (!isCallLogAdapter) {
            queryContact();
        }
        resetOutbound();
        sendBroadcast(new Intent("com.quarovex.freeppmobile.android.hide.missed.notification"));

    }

    /**
     * Runs only when no country code is set, which after onCreate's clearCurCCode is the first
     * resume; it then drops any pending number and empties the editor.
     */
    public void initNumData() {
        if (TextUtils.isEmpty(curCCode)) {
            mDialNumber = "";
            mEditorNumber.getText().clear();
            setAddContactBtn();
        }
    }

    /**
     * A stored index of -1 means no local country has been saved, and the code stays empty.
     */
    public void initCurCCodeData() {
        if (TextUtils.isEmpty(curCCode)) {
            int countIndex = Freepp.getConfig().getInt("key.local.country.index", -1);
            if (countIndex != -1) {
                CountryCode code = CCodeUtil.getCCode(countIndex);
                curCCode = code.getCountryCode();
                curCCodeTwoLetter = code.getTwoLetterCountryCode();
            }
        }

    }

    /**
     * Takes the code and two-letter code from the CCodeActivity result; missing extras leave both
     * fields null.
     */
    public void setCountryData(Intent intent) {
        if (intent == null) {
            return;
        }
        curCCode = intent.getStringExtra("key_ccode");
        curCCodeTwoLetter = intent.getStringExtra("key_two_letter_ccode");
    }

    public void bindCurCCodeUiData() {
        // An empty code or the "0000" marker shows an empty code label; when no flag bitmap is
        // found the previous flag image is kept.
        if (TextUtils.isEmpty(curCCode) || curCCode.equals("0000")) {
            mTxtCCode.setText("");
        } else {
            mTxtCCode.setText("+" + curCCode);
            Bitmap bmp = CCodeUtil.getFlag(curCCodeTwoLetter);
            if (bmp != null) {
                mImgFlag.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Consumes mDialNumber: the editor gets the number with the cursor at its end, and setting the
     * text runs all the watchers, which start a contact search.
     */
    public void bindNumUiData() {
        if (!TextUtils.isEmpty(mDialNumber)) {
            mEditorNumber.setText(mDialNumber);
            mEditorNumber.setSelection(mDialNumber.length());
            mDialNumber = "";
        }
    }

    public void openCountryPage() {
        startActivityForResult(new Intent(this, CCodeActivity.class), REQ_CODE_SELECT_CCODE);
    }

    /**
     * When outbound is enabled, the provider's small icon is scaled to the default icon's minimum
     * size so both render alike; an OutOfMemoryError while loading or scaling falls back to the
     * default icon.
     */
    private void resetOutbound() {
        if (mOutboundManager.isOuboundEnabled()) {
            mDialpadOutboundTxt.setText(mOutboundManager.getOutboundName());
            try {
                Bitmap image = OutboundManager.getInstance().getCurrentOutboundSmallIcon();
                if (image == null) {
                    mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
                } else {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_dialpad_outbound);
                    Bitmap bitmap = Bitmap.createScaledBitmap(image, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight(), true);
                    mDialpadInviteImage.setImageBitmap(bitmap);
                }
            } catch (OutOfMemoryError er) {
                mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
            }
        } else {
            // With outbound turned off, the label names outbound calling and the icon is the default.
            mDialpadOutboundTxt.setText(R.string.STR_OUTBOUND_SAVING_CODE);
            mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
        }
    }

    private void initData() {
        uiHandler = new UiHandler(this);
        // Created here and stopped in onDestroy; resetCallLogAdapter only recreates it if it is
        // null.
        mAsyLoaderNumberName = new AsyLoaderNumberName(this);
        mCallLogManager = CallLogManager.getInstance();
        mOutboundManager = OutboundManager.getInstance();
        // The outbound manager reports update results to uiHandler as what 0 (success) or 101
        // (failure).
        OutboundManager.getInstance().bindUiHandler(uiHandler);
        mContactManager = ContactManagerImpl.getInstance();
        mAccountManager = AccountManager.getInstance();
        mContactManager.bindUiHandler(TAG, uiHandler);
        mSeachContactAdapter = new SeachContactItemAdapter(this);
    }

    private void mFindView() {
        mDelCallLogBTN = (ImageButton) findViewById(R.id.imgbnt);
        // Shown at first; QueryCalllog later hides it when the log is empty.
        mDelCallLogBTN.setVisibility(View.VISIBLE);
        mDelCallLogBTN.setOnClickListener(this);
        mDialpadView = findViewById(R.id.dialpad);
        mCallLogAndTitleView = findViewById(R.id.calllog_and_title);
        mTitleView = findViewById(R.id.calllog_list_title);
        mTitleView.setBackgroundColor(ThemeUtils.getColorByIndex());
        mTitleHeightView = findViewById(R.id.calllog_tiile_height);
        // Consumes every touch on the pad so none falls through to the list under it, where
        // onTouch would hide the pad.
        mDialpadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swallow touches so they don't reach the list below
                return true;
            }
        });
        mAddContactView = findViewById(R.id.add_contact_view);
        mAddContactView.setOnClickListener(this);
        mAddContactView.setVisibility(View.GONE);
        mDialpadOutboundTxt = (TextView) findViewById(R.id.btn_dialpad_outbound_txt);

        mDialpadInviteImage = (ImageView) findViewById(R.id.btn_dialpad_invite_image);
        mEditorNumber = (EditText) findViewById(R.id.editor_dialpad_number);
        // TYPE_NULL keeps the soft keyboard from appearing, and DialerKeyListener limits
        // hardware-key input to dialing characters.
        mEditorNumber.setInputType(InputType.TYPE_NULL);
        mEditorNumber.setKeyListener(DialerKeyListener.getInstance());
        // Three watchers see each change in the order they were added: this activity's
        // afterTextChanged (mode switch and search), InputNumberDetect (outbound key codes) and,
        // in country mode, CCodeWather.
        mEditorNumber.addTextChangedListener(this);
        mEditorNumber.addTextChangedListener(new InputNumberDetect());

        mInviteRoot = (LinearLayout) findViewById(R.id.btn_dialpad_invite_root);
        mInviteRoot.setOnClickListener(this);
        mFreeppCallRoot = (LinearLayout) findViewById(R.id.btn_dialpad_freepp_root);
        mFreeppCallRoot.setOnClickListener(this);
        // The country selector and CCodeWather exist only when config asks for a local country, so
        // matchCCode runs only in that mode.
        if (Config.getInstance().isNeedSetLocalCountry()) {
            mCountryView = findViewById(R.id.editor_dialpad_country);
            mCountryView.setOnClickListener(this);
            mCountryView.setVisibility(View.VISIBLE);
            mEditorNumber.addTextChangedListener(new CCodeWather());
        }

        mImgFlag = (ImageView) findViewById(R.id.editor_dialpad_country_img);
        mTxtCCode = (TextView) findViewById(R.id.editor_dialpad_country_txt);

        View one = findViewById(R.id.one);
        one.setOnClickListener(this);
        // "1" and "0" have long-click handlers; onLongClick returns false for "1", so a long press
        // on it still ends in a normal click.
        one.setOnLongClickListener(this);

        View two = findViewById(R.id.two);
        two.setOnClickListener(this);

        View three = findViewById(R.id.three);
        three.setOnClickListener(this);

        View four = findViewById(R.id.four);
        four.setOnClickListener(this);

        View five = findViewById(R.id.five);
        five.setOnClickListener(this);

        View six = findViewById(R.id.six);
        six.setOnClickListener(this);

        View seven = findViewById(R.id.seven);
        seven.setOnClickListener(this);

        View eight = findViewById(R.id.eight);
        eight.setOnClickListener(this);

        View nine = findViewById(R.id.nine);
        nine.setOnClickListener(this);

        View star = findViewById(R.id.star);
        star.setOnClickListener(this);

        View pound = findViewById(R.id.pound);
        pound.setOnClickListener(this);

        View zero = findViewById(R.id.zero);
        zero.setOnClickListener(this);
        zero.setOnLongClickListener(this);

        ImageButton del = (ImageButton) findViewById(R.id.delete_dialpad_number);
        del.setOnClickListener(this);
        // A long press on delete clears the whole number, while a click removes one character.
        del.setOnLongClickListener(this);
        findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back always reports RESULT_CANCELED to whoever started this activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onLoadComplete() {
        Print.d(TAG, "onLoadComplete");
        if (isFinishing()) {
            return;
        }

        if (mListItemAdapter != null) {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAdButton() {

        // The close-ad button stays hidden while the dial pad is showing and appears only when the
        // pad is hidden.
        if (mDialpadView.isShown()) {
            mCloseAdButton.setVisibility(View.GONE);
        } else {
            mCloseAdButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void closeAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, such as backing out of the country picker, changes nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // A new country invalidates the typed number, so the editor is cleared before the code is
        // applied; onResume, which runs after this, then draws the new code and flag.
        if (requestCode == REQ_CODE_SELECT_CCODE) {
            mDialNumber = "";
            mEditorNumber.getText().clear();
            setCountryData(data);
            setAddContactBtn();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds from the contact manager with the same TAG used in initData, then stops the name
        // loader; clearing the editor text also runs the watchers.
        mContactManager.unBindUiHandler(TAG);
        mAsyLoaderNumberName.stop();
        mEditorNumber.getText().clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the chosen call-log type so onCreate can restore it on the next launch.
        Freepp.getConfig().put("key.calllog.type", mCallLogType);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The bounds checks leave out the footer row and any position past the current list.
        if (isCallLogAdapter && position >= 0 && position < mCalllogs.size()) {
            mDialNumber = mCalllogs.get(position).number;
            if (mCalllogs.get(position).isOutboundCallLog()) {
                // An outbound call-log entry is redialed through the current outbound route when
                // outbound is enabled; otherwise the outbound settings screen opens.
                if (OutboundManager.getInstance().isOuboundEnabled()) {
                    CallManager.getInstance().makeOutboundCall(mDialNumber, mOutboundManager.getCurrentRouterId(),
                            1);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(CallLogDialpadActivity.this, OutBoundSettingActivity.class);
                    CallLogDialpadActivity.this.startActivity(intent);
                }
            } else {
                mCalllogs.get(position).isFreeppCallLog();
            }
            // Clears the borrowed number so bindNumUiData in a later onResume does not put it into
            // the editor.
            mDialNumber = null;
        } else if (!isCallLogAdapter && position >= 0 && position < mContacts.size()) {
            Contact data = mContacts.get(position);
            String number = null;
            if (null != data) {
                int size = data.getContactData().size();
                // The loop walks back over earlier rows of the same contact to find this row's
                // index within its run. Take rows [A, B, B, B] at position 3: j = 1 and j = 2 hit
                // B rows not at index 0 and continue, j = 3 hits A, so the index is j - 1 = 2, the
                // third number. For rows [B, B] at position 1, j = 1 reaches index 0 with the same
                // contact, so the index is j = 1.
                if (1 != size && position != 0) {
                    for (int j = 1; j <= size; j++) {
                        Contact nextContact = mContacts.get(position - j);
                        if (data.getContactId() == nextContact.getContactId()
                                && !(data.getContactId() == nextContact.getContactId() && position - j == 0)) {
                            continue;
                        }

                        number = ((ContactData) data.getContactData().get(
                                data.getContactId() == nextContact.getContactId() ? j : j - 1)).getData1();
                        break;
                    }
                } else {
                    // A contact with a single number, or a row at position 0, always uses the
                    // first data entry.
                    number = ((ContactData) data.getContactData().get(0)).getData1();
                }

                // Numbers the contact manager recognises by isFreeppNumber are called at once; any
                // other number needs outbound enabled, else the settings screen opens. Both calls
                // prefix the stored number with "+".
                if (mContactManager.isFreeppNumber(number)) {
                    CallManager.getInstance().makeOutboundCall("+" + number, mOutboundManager.getCurrentRouterId(),
                            1);
                } else {
                    if (OutboundManager.getInstance().isOuboundEnabled()) {
                        CallManager.getInstance().makeOutboundCall("+" + number,
                                mOutboundManager.getCurrentRouterId(), 1);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(CallLogDialpadActivity.this, OutBoundSettingActivity.class);
                        CallLogDialpadActivity.this.startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            // A long press on "0" types "+" with the "0" tone.
            case R.id.zero:
                keyPressed(KeyEvent.KEYCODE_PLUS);
                AudioHelper.getInstance().startTone(0);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                queryContact();
                return true;
            case R.id.one:
                return false;
            case R.id.delete_dialpad_number:
                // remove all character
                mEditorNumber.getText().clear();
                queryContact();
                setAddContactBtn();
                return true;
        }
        return false;
    }

    private void setAddContactBtn() {
        // In call-log mode the add-contact entry is always hidden. In search mode it shows when
        // the search returned no contacts (or for an empty editor whose text matches a contact)
        // and is hidden otherwise. handleMessage is called directly, so the change is applied
        // before this method returns.
        Message msg = new Message();
        if (!isCallLogAdapter) {
            if (isContact(mEditorNumber.getText().toString().trim()) && TextUtils.isEmpty(mEditorNumber.getText().toString().trim())) {
                msg.what = SET_ADD_CONTACT_VISIBLE;
            } else if (mContacts.size() == 0) {
                msg.what = SET_ADD_CONTACT_VISIBLE;
            } else {
                msg.what = SET_ADD_CONTACT_GONE;
            }
        } else {
            msg.what = SET_ADD_CONTACT_GONE;
        }
        uiHandler.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Each digit key plays the tone of its own value; star uses tone 10 and pound tone 11.
        // Every key press rewrites the editor text, which starts a contact search through
        // afterTextChanged.
        final AudioHelper audioHelper = AudioHelper.getInstance();
        switch (v.getId()) {
            case R.id.one:
                keyPressed(KeyEvent.KEYCODE_1);
                audioHelper.startTone(1);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.two:
                keyPressed(KeyEvent.KEYCODE_2);
                audioHelper.startTone(2);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.three:
                keyPressed(KeyEvent.KEYCODE_3);
                audioHelper.startTone(3);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.four:
                keyPressed(KeyEvent.KEYCODE_4);
                audioHelper.startTone(4);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.five:
                keyPressed(KeyEvent.KEYCODE_5);
                audioHelper.startTone(5);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.six:
                keyPressed(KeyEvent.KEYCODE_6);
                audioHelper.startTone(6);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;

            case R.id.seven:
                keyPressed(KeyEvent.KEYCODE_7);
                audioHelper.startTone(7);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.eight:
                keyPressed(KeyEvent.KEYCODE_8);
                audioHelper.startTone(8);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.nine:
                keyPressed(KeyEvent.KEYCODE_9);
                audioHelper.startTone(9);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.star:
                keyPressed(KeyEvent.KEYCODE_STAR);
                audioHelper.startTone(10);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.zero:
                keyPressed(KeyEvent.KEYCODE_0);
                audioHelper.startTone(0);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.pound:
                keyPressed(KeyEvent.KEYCODE_POUND);
                audioHelper.startTone(11);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
            case R.id.delete_dialpad_number:
                // backspace
                keyPressed(KeyEvent.KEYCODE_DEL);
                setAddContactBtn();
                return;
            case R.id.add_contact_view:
                // Opens the system add-or-insert screen only for a non-empty number that no stored
                // contact already has.
                String num = mEditorNumber.getText().toString().trim();
                if (!isContact(num) && !"".equals(mEditorNumber.getText().toString().trim())) {
                    SystemIntent.addOrInsertContact(this, mEditorNumber.getText().toString());
                }
                return;
            case R.id.imgbnt:
                // Opens the screen for deleting call-log entries.
                Intent intent = new Intent();
                intent.setClass(CallLogDialpadActivity.this, CallLogDeleteActivity.class);
                CallLogDialpadActivity.this.startActivity(intent);
                return;
            case R.id.editor_dialpad_country:
                openCountryPage();
                break;
            case R.id.btn_dialpad_invite_root:
                // Places an outbound call. With an empty editor it refills the last dialed number
                // (and, in country mode, the last code, aborting if none was saved) without
                // calling. With a number, country mode first converts it to E.164 using the
                // current code and saves that code; the number is then dialed, saved as the last
                // dialed number and cleared from the editor.
                String inviteNum = mEditorNumber.getText().toString().trim();
                if (mOutboundManager.isOuboundEnabled()) {
                    if (TextUtils.isEmpty(inviteNum)) {
                        if (Config.getInstance().isNeedSetLocalCountry()) {
                            String lastCCode = getLastCCode();
                            if (TextUtils.isEmpty(lastCCode)) {
                                return;
                            }
                            curCCode = lastCCode;
                            curCCodeTwoLetter = getLastCCodeLetter();
                            bindCurCCodeUiData();
                        }
                        mDialNumber = getLastNumber();
                        bindNumUiData();
                    } else {
                        if (Config.getInstance().isNeedSetLocalCountry()) {
                            inviteNum = E164Util.getInstance().convertToE164NoUserCache(inviteNum, curCCode);
                            saveDialedCCode(curCCode, curCCodeTwoLetter);
                        }
                        String server = mOutboundManager.getCurrentRouterId();
                        Print.e(TAG, "漏油器ID：  " + server);
                        CallManager.getInstance().makeOutboundCall(inviteNum,
                                mOutboundManager.getCurrentRouterId(), 1);
                        saveDialedNum(inviteNum);
                        mEditorNumber.getText().clear();
                    }
                } else {

                    // With outbound disabled, any tap opens the outbound settings screen instead
                    // of calling.
                    Intent intent1 = new Intent();
                    intent1.setClass(CallLogDialpadActivity.this, OutBoundSettingActivity.class);
                    CallLogDialpadActivity.this.startActivity(intent1);
                }
                break;

            case R.id.btn_dialpad_freepp_root:
                dial();
                break;
        }
    }

    private void queryContact() {
        // An empty box cancels any running search, restores the call-log adapter, reloads the log,
        // shows the call-log count and empties the contact rows.
        Editable editor = mEditorNumber.getText();
        String number = editor != null ? editor.toString().trim() : null;
        if (TextUtils.isEmpty(number)) {
            if (mQueryContactTask != null) {
                mQueryContactTask.cancel(true);
            }
            mCalllogListView.setAdapter(mListItemAdapter);
            resetCallLogAdapter();
            setContactCountView("calllog", mCalllogs.size());
            mContacts.clear();
            setAddContactBtn();
        } else {
            // Name loading is paused while the search list is shown, and the previous search is
            // cancelled before the next one starts.
            mAsyLoaderNumberName.pause();
            if (mQueryContactTask != null) {
                mQueryContactTask.cancel(true);
            }
            // A leading "00" is rewritten as "+", so "00441234" becomes "+441234"; setting the
            // text runs the watchers again with the rewritten number.
            if (number.startsWith("00")) {
                number = "+" + number.substring(2);
                mEditorNumber.setText(number);
                mEditorNumber.setSelection(number.length());
                mEditorNumber.addTextChangedListener(this);
            }
            mQueryContactTask = new QueryContact();
            mQueryContactTask.execute(number);
        }

    }

    /**
     * Static so the shared code can be reset without an instance; onCreate calls it, so each new
     * screen starts without a code.
     */
    public static void clearCurCCode() {
        curCCode = "";
        curCCodeTwoLetter = "";
    }

    /**
     * With an empty editor this refills the last dialed number (and in country mode the last code,
     * aborting if none was saved). With a number it converts it to E.164 in country mode, stores
     * it as last dialed, clears the editor and puts the call-log list back with name loading
     * resumed.
     */
    public void dial() {
        String number = mEditorNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            if (Config.getInstance().isNeedSetLocalCountry()) {
                String lastCCode = getLastCCode();
                if (TextUtils.isEmpty(lastCCode)) {
                    return;
                }
                curCCode = lastCCode;
                curCCodeTwoLetter = getLastCCodeLetter();
                bindCurCCodeUiData();
            }
            mDialNumber = getLastNumber();
            bindNumUiData();
        } else {
            if (Config.getInstance().isNeedSetLocalCountry()) {
                number = E164Util.getInstance().convertToE164NoUserCache(number, curCCode);
                saveDialedCCode(curCCode, curCCodeTwoLetter);
            }
            saveDialedNum(number);
            mEditorNumber.getText().clear();
            mCalllogListView.setAdapter(mListItemAdapter);
            mAsyLoaderNumberName.resume();
            setAddContactBtn();
        }
        mDialNumber = null;
    }

    /**
     * The last dialed number and country code live in config under fixed keys; the getters below
     * return "" when nothing has been saved.
     */
    public void saveDialedNum(String number) {
        Freepp.getConfig().put("key.last.dialed.number", number);
    }

    public void saveDialedCCode(String number, String twoLetterCode) {
        Freepp.getConfig().put("key.last.dialed.ccode", number);
        Freepp.getConfig().put("key.last.dialed.ccode.twoletter", twoLetterCode);
    }

    public String getLastNumber() {
        return Freepp.getConfig().getString("key.last.dialed.number", "");
    }

    public String getLastCCode() {
        return Freepp.getConfig().getString("key.last.dialed.ccode", "");
    }

    public String getLastCCodeLetter() {
        return Freepp.getConfig().getString("key.last.dialed.ccode.twoletter", "");
    }

    private boolean isContact(String num) {
        // A number counts as a contact when the contact manager finds a match for it.
        return mContactManager.queryContactByNumber(num) != null;
    }

    /**
     * Handle the key press and update the text box
     *
     * @param keyCode: the keyCode of the KeyEvent
     */
    private void keyPressed(int keyCode) {
        // Every case rebuilds the text from the trimmed content plus one character, and each
        // setText runs all three watchers.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
                // Number.
                int number = keyCode - KeyEvent.KEYCODE_0;
                mEditorNumber.setText(mEditorNumber.getText().toString().trim() + String.valueOf(number));
                break;
            }
            case KeyEvent.KEYCODE_STAR:
                // Star.
                mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "*");
                break;

            case KeyEvent.KEYCODE_POUND:
                // Pound.

                mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "#");
                break;

            case KeyEvent.KEYCODE_DEL:
                // backspace
                if (mEditorNumber.getText().toString().trim().length() > 0) {
                    mEditorNumber.setText(mEditorNumber
                            .getText()
                            .toString()
                            .trim()
                            .substring(0, mEditorNumber.getText().toString().trim().length() - 1));
                }
                break;
            case KeyEvent.KEYCODE_PLUS:
                mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "+");
                break;
        }
    }

    /**
     * Checks each non-empty number against the outbound manager's key codes. Result 1 loads the
     * service provider, clears the editor and refreshes the outbound label and icon; result 2
     * restores the default label and icon and clears the editor. Any other result leaves the text
     * as typed.
     */
    private class InputNumberDetect implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable sequence) {
            String number = sequence.toString().trim();
            if (!TextUtils.isEmpty(number)) {
                int result = mOutboundManager.checkOutboundKey(number);
                // 1: outbound key accepted, 2: outbound key rejected
                switch (result) {
                    case 1:
                        mOutboundManager.loadServiceProvider();
                        mEditorNumber.getText().clear();
                        setAddContactBtn();
                        setOutboundImage();
                        break;
                    case 2:
                        mDialpadOutboundTxt.setText(R.string.STR_OUTBOUND_SAVING_CODE);
                        mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
                        mEditorNumber.setText("");
                        setAddContactBtn();
                        break;
                }
            }
        }

    }

    /**
     * Attached only in country mode; passes each trimmed change to matchCCode.
     */
    private class CCodeWather implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable sequence) {
            if (sequence == null) {
                return;
            }
            String number = sequence.toString().trim();
            matchCCode(number);
        }
    }

    public void matchCCode(String number) {
        // An empty number drops any typed code and returns to the local country from config.
        if (TextUtils.isEmpty(number)) {
            clearCurCCode();
            initCurCCodeData();
            bindCurCCodeUiData();
            return;
        }

        if (number.startsWith("00")) {
            number = number.replaceFirst("00", "+");
            mEditorNumber.setText(number);
            mEditorNumber.setSelection(number.length());
        }

        // Numbers without "+" keep the current code. When the digits after "+" become shorter than
        // the current code, the code is reset to the "0000" marker; while it is the marker, the
        // first digit prefix that CCodeUtil.isCCode accepts becomes the code. With "44" current,
        // typing "+4" resets it; "+44" then adopts "44" if isCCode accepts it, and "+441" keeps
        // it.
        if (number.startsWith("+")) {
            String eNum = number.substring(1);
            if (eNum.length() < curCCode.length()) {
                curCCode = "0000";
                curCCodeTwoLetter = "xx";
            }
            if (curCCode.equals("0000") && CCodeUtil.isCCode(eNum)) {
                curCCode = eNum;
                curCCodeTwoLetter = CCodeUtil.getCountryLetterByCc(eNum);
            }
            bindCurCCodeUiData();
        } else {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!DeviceUtil.isDebug()) {
            MobclickAgent.onPause(this);
        }

    }

    private void sendFreeppMessage(String num) {
        if (TextUtils.isEmpty(num)) {
            return;
        }
        String toNumber = E164Util.getInstance().convertToE164(num,
                mAccountManager.getCurrentAccount().countryCode);
        String currentNumber = mAccountManager.getCurrentAccount().number;
        if (toNumber.equals(currentNumber)) {
            return;
        } else {
            return;
        }
    }

    @Override
    public void clickEnent(boolean isShowDial) {
        if (isShowDial) {
            showDialpad(true);
        } else {
            showDialpad(false);
        }
    }

    /**
     * Holds the activity through a weak reference so queued messages do not keep it alive, and
     * ignores messages once it is gone or finishing. It takes outbound results (0 and 101) from
     * the outbound manager, CALLLOG_SYS_CHANGE from the call-log manager and CONTACT_DATA_CHANGED
     * from the contact manager.
     */
    private static class UiHandler extends Handler {
        WeakReference<CallLogDialpadActivity> mContext;

        public UiHandler(CallLogDialpadActivity context) {
            this.mContext = new WeakReference<CallLogDialpadActivity>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (null == mContext) {
                return;
            }
            CallLogDialpadActivity context = mContext.get();
            if (null == context) {
                return;
            }
            if (context.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SET_DELCALLLOGBTN_VISIBLE:
                    context.mDelCallLogBTN.setVisibility(View.VISIBLE);
                    break;
                case SET_DELCALLLOGBTN_GONE:
                    context.mDelCallLogBTN.setVisibility(View.GONE);
                    break;
                case SET_ADD_CONTACT_VISIBLE:
                    context.mAddContactView.setVisibility(View.VISIBLE);
                    break;
                case SET_ADD_CONTACT_GONE:
                    context.mAddContactView.setVisibility(View.GONE);
                    break;
                case 0:
                    // outbound update succeeded
                    Log.e(TAG, "outbound-success");
                    context.setOutboundImage();
                    break;
                case 101:
                    // outbound update failed
                    Log.e(TAG, "outbound-failure");
                    break;
                case CallLogManager.CALLLOG_SYS_CHANGE:
                    // call log changed, reload it
                    context.queryCalllog();

                    break;
                case ContactUiMessage.CONTACT_DATA_CHANGED:
                    // A contact change reloads whichever list is showing: the call log, so names
                    // are resolved again, or the search results.
                    if (CallLogDialpadActivity.isCallLogAdapter) {
                        context.resetCallLogAdapter();
                    } else {
                        context.queryContact();
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    }

    /**
     * Matches contacts against the typed number on a background thread. onPostExecute expands each
     * contact into one row per data entry, so a contact with two numbers fills two consecutive
     * rows, and the count footer shows the expanded total.
     */
    public class QueryContact extends FreePPAsyncTask<String, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(String... sequence) {
            String number = sequence[0];
            return mContactManager.matchContactsByNumber(number);
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                Print.d(TAG, "currentActivity was finish, so QueryContactAsyTask do nothing.");
                return;
            }
            mContacts.clear();
            for (int i = 0; i < result.size(); i++) {
                Contact contact = result.get(i);
                for (int j = 0; j < contact.getContactData().size(); j++) {
                    mContacts.add(contact);
                }
            }
            // The adapter also gets the current search text, read again when the result arrives.
            mSeachContactAdapter.setContactData(mContacts, mEditorNumber.getText().toString().trim());
            mSeachContactAdapter.notifyDataSetChanged();
            setContactCountView("contact", mContacts.size());
            setAddContactBtn();
        }
    }

    /**
     * Both the emptiness check and the query run in the background; type -1 selects the separate
     * query for all call logs of that kind.
     */
    public class QueryCalllog extends FreePPAsyncTask<Void, Void, List<Calllog>> {
        @Override
        protected List<Calllog> doInBackground(Void... arg0) {
            List<Calllog> result = null;
            isCallLogEmpty = mCallLogManager.queryIsCallLogEmpty();
            if (TYPE_ALL_FREEPPCALLLOG == mCallLogType) {
                result = mCallLogManager.queryAllFreePPCallLog();
                return result;
            }
            result = mCallLogManager.queryCallLog(mCallLogType);
            return result;
        }

        @Override
        protected void onPostExecute(List<Calllog> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                Print.d(TAG, "currentActivity was finish, so QueryContactAsyTask do nothing.");
                return;
            }
            mCalllogs = result;
            Message msg = new Message();
            // isCallLogEmpty is true when the log holds no rows: the delete button hides then.
            msg.what = isCallLogEmpty ? SET_DELCALLLOGBTN_GONE : SET_DELCALLLOGBTN_VISIBLE;
            uiHandler.handleMessage(msg);
            // The first result creates the adapter and attaches it to the list; later results only
            // swap its data, so the adapter instance stays the same.
            if (null == mListItemAdapter) {
                CallLogAdapter modifyAdapter = new CallLogAdapter(result, CallLogDialpadActivity.this,
                        mAsyLoaderNumberName);
                mListItemAdapter = modifyAdapter;
                mCalllogListView.setAdapter(mListItemAdapter);
            } else {
                mListItemAdapter.changeData(result);
            }
            loading.setVisibility(View.GONE);
            String title = "calllog";
            setContactCountView(title, result.size());
        }
    }

    private void queryCalllog() {
        // Any running query is cancelled before a new one starts.
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
        mQueryTask = new QueryCalllog();
        mQueryTask.execute();
    }

    private void setContactCountView(String title, int size) {
        // The views are looked up on every call. A size of zero hides the count row and footer and
        // shows the empty view, whose image and text depend on whether the title is "calllog"; any
        // other title is treated as contact search.
        RelativeLayout mCountLayout = (RelativeLayout) findViewById(R.id.count_view);
        View empty = findViewById(R.id.listempty);
        ImageView emptyImageView = (ImageView) findViewById(R.id.list_empty_image);
        TextView emptyView = (TextView) findViewById(R.id.list_empty_text);
        TextView tipView = (TextView) findViewById(R.id.list_empty_tietext);
        if (size == 0) {
            mCountLayout.setBackgroundColor(this.getResources().getColor(R.color.trgb_ffffffff));
            footerParent.setBackgroundColor(this.getResources().getColor(R.color.trgb_ffffffff));
            mCountLayout.setVisibility(View.GONE);
            footerParent.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            if (title.equals("calllog")) {
                emptyImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_no_calllog));
                emptyView.setText(R.string.STRID_056_030);
            } else {
                emptyImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_no_contact));
                emptyView.setText(R.string.STRID_056_031);
                mTitleHeightView.setVisibility(View.GONE);
            }
        } else {
            // The count text view is looked up once and then reused.
            if (mTotalTextView == null) {
                mTotalTextView = (TextView) findViewById(R.id.count_textView);
            }
            if (title.equals("calllog")) {
                mTotalTextView.setText(getString(R.string.STRID_056_032, size));
            } else {
                mTotalTextView.setText(getString(R.string.STRID_055_010, size));
            }
            footerParent.setBackgroundColor(this.getResources().getColor(R.color.trgb_ffffffff));
            footerParent.setVisibility(View.VISIBLE);
            mCountLayout.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    private void setOutboundImage() {
        // Does nothing while outbound is disabled. Otherwise, like resetOutbound, it shows the
        // provider name and the scaled provider icon, falling back to the default icon when there
        // is none or memory runs out.
        if (!mOutboundManager.isOuboundEnabled()) {
            return;
        }
        mDialpadOutboundTxt.setText(mOutboundManager.getOutboundName());
        try {
            Bitmap image = OutboundManager.getInstance().getCurrentOutboundSmallIcon();
            if (image == null) {
                mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
            } else {
                Resources res = getResources();
                Drawable drawable = res.getDrawable(R.drawable.ic_dialpad_outbound);
                Bitmap bitmap = Bitmap.createScaledBitmap(image, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight(), true);
                mDialpadInviteImage.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError er) {
            mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        Editable editor = mEditorNumber.getText();
        String number = editor != null ? editor.toString().trim() : null;
        // The special code never stays in the box: it is cleared, and number is read again so the
        // flow below sees an empty box.
        if (KEY_UPLOAD_LOGFILE.equalsIgnoreCase(number)) {
            mEditorNumber.getText().clear();
            number = mEditorNumber.getText().toString();
            Print.w(TAG, "---------uploadFilesToServer--------");
        }
        // The mode flag follows the box: empty means call-log mode, and any text attaches the
        // search adapter before queryContact starts the search.
        if (TextUtils.isEmpty(number)) {
            isCallLogAdapter = true;
        } else {
            isCallLogAdapter = false;
            mCalllogListView.setAdapter(mSeachContactAdapter);
        }
        queryContact();
        // Puts the cursor at the end, since keyPressed replaces the whole text with setText.
        mEditorNumber.setSelection(mEditorNumber.length());
    }

    @Override
    public void onLoadImageComplete(ImageResult result) {
        if (mSeachContactAdapter != null) {
            mSeachContactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
