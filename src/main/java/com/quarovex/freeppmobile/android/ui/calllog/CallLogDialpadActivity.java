/*
 * Shows the phone's call history and a dial pad in one screen, and turns whatever is typed on the
 * pad into a live contact search, a free-app call, an outbound call or a country-code choice.
 * Typed text drives everything: each edit runs the activity's own watcher, which swaps the list
 * between the call-log adapter and the contact-search adapter and starts a background query.
 * Results come back through two FreePPAsyncTask subclasses and a weak-referenced Handler that the
 * contact, call-log and outbound managers post to. The selected country code and the list mode
 * live in static fields shared by every instance, so onCreate resets the code and onResume
 * rebuilds both code and number from saved config before the list is refreshed.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.analyze.uploadlog.UploadLogUtil;
import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.CallLogManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.Navigator;
import com.quarovex.freeppmobile.android.ui.ad.FreeppAdView;
import com.quarovex.freeppmobile.android.ui.ad.OnAdLoadListener;
import com.quarovex.freeppmobile.android.ui.mms.MsgListActivity;
import com.quarovex.freeppmobile.android.ui.reg.CCodeActivity;
import com.quarovex.freeppmobile.android.ui.setting.OutboundAbout;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;
import com.quarovex.freeppmobile.android.utility.FreePPAsyncTask;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SystemIntent;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosted inside MainActivity, which it must have as parent; it serves as that activity's dial-pad
 * tab listener, the name loader's completion callback, the image loader's listener and the ad
 * listener.
 */
public class CallLogDialpadActivity extends ListActivity implements View.OnClickListener,View.OnLongClickListener, TextWatcher, 
															AsyLoaderNumberName.LoadComplete, MainActivity.DialPadTabOnclickEvent, ImageAsyncLoader.ImageLoadedComplete, OnCheckedChangeListener, OnTouchListener, OnScrollListener ,OnAdLoadListener{
	private static final String TAG = CallLogDialpadActivity.class.getSimpleName();
	public static final String KEY_CUR_CCODE = "key_cur_ccode";
	public static final String KEY_CUR_CCODE_TWO_LETTER = "key_cur_ccode_two_letter";
	/**
	 * Typing exactly this sequence (case-insensitive, after trimming) clears the field and uploads
	 * the log files instead of searching.
	 */
	public static final String KEY_UPLOAD_LOGFILE = "*#80#";
	/**
	 * These four values serve both as context-menu item ids and as the ids switched on in
	 * onContextItemSelected, so the two must stay in step.
	 */
	private static final int ITEM_INDEX_ZERO = 0;
	private static final int ITEM_INDEX_ONE = 1;
	private static final int ITEM_INDEX_TWO = 2;
	private static final int ITEM_INDEX_THREE = 3;
	/**
	 * Message codes passed straight to UiHandler.handleMessage; they must not collide with the
	 * codes the managers send (0, 101, 9000001, 9010000).
	 */
	private static final int SET_DELCALLLOGBTN_VISIBLE = 11;
	private static final int SET_DELCALLLOGBTN_GONE = 22;
	private static final int SET_ADD_CONTACT_VISIBLE = 111;
	private static final int SET_ADD_CONTACT_GONE = 222;
	public static final int REQ_CODE_SELECT_CCODE = 1;
	/**
	 * The first two are passed as-is to CallLogManager.queryCallLog; -1 is never passed and
	 * instead selects queryAllFreePPCallLog.
	 */
	private static final int TYPE_ALL_CALLLOG = 0;
	private static final int TYPE_MISS_CALLLOG = 3;
	private static final int TYPE_ALL_FREEPPCALLLOG = -1;
	/**
	 * Persisted under "key.calllog.type" in onStop and read back in onCreate.
	 */
	private int mCallLogType = TYPE_ALL_CALLLOG;
	private ImageButton mDelCallLogBTN;
	private RadioGroup radioGroup;
	private ListView mCalllogListView = null;
	private View mTitleView;
	private View mTitleHeightView;
	private View mCallLogAndTitleView; 
	private View mAddContactView;
	private View mDialpadView;
	private View mCountryView;
	private ImageView mImgFlag;
	private TextView mTxtCCode;
	private LinearLayout mInviteRoot;
	private TextView mDialpadOutboundTxt;
	private ImageView mDialpadInviteImage;
	private LinearLayout mFreeppCallRoot;
	/**
	 * A number waiting to be placed in the editor or dialed; bindNumUiData consumes it and the
	 * dial paths reset it to null or empty afterwards.
	 */
	private String mDialNumber = null;
	private EditText mEditorNumber = null;
	/**
	 * Replaced wholesale by each QueryCalllog result, so list positions index straight into it.
	 */
	private List<Calllog> mCalllogs = new ArrayList<Calllog>();
	/**
	 * Holds one entry per phone number, so a contact with three numbers appears three times in a
	 * row; onListItemClick relies on that layout.
	 */
	private List<Contact> mContacts = new ArrayList<Contact>();
	private TranslateAnimation dialpadAnimation;
	private TranslateAnimation titleAnimation;
	private CallLogAdapter mListItemAdapter;
	private SeachContactItemAdapter mSeachContactAdapter;
	private TextView mTotalTextView;
	private LinearLayout footerParent;
	private AsyLoaderNumberName mAsyLoaderNumberName;
	private UiHandler uiHandler;
	private ContactManager mContactManager;
	private CallLogManager mCallLogManager;
	private OutboundManager mOutboundManager;
	private AccountManager mAccountManager;
	private Calllog mCurrentOptionCallLog;
	private QueryCalllog mQueryTask;
	private QueryContact mQueryContactTask;
	private ProgressBar loading;
	private boolean isCallLogEmpty=false;
	private FreeppAdView mFreeppAdView;
	private Button mCloseAdButton;
	/**
	 * True while the editor is empty and the list shows call history, false while it shows contact
	 * matches; static, so it is shared with UiHandler and survives activity recreation.
	 */
	private static boolean isCallLogAdapter = true;
	/**
	 * Digits of the chosen country code without "+"; "0000" marks a code the user is still typing,
	 * and an empty value means none is chosen yet.
	 */
	private static String curCCode = "";
	private static String curCCodeTwoLetter = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_dialpad);
		loading = (ProgressBar) findViewById(R.id.loadingCalllogBar);
		loading.setVisibility(View.VISIBLE);
		initData();
		mFindView();
		clearCurCCode();
		LayoutInflater inflater = getLayoutInflater();
		mCalllogListView = getListView();
		View footerView = inflater.inflate(R.layout.calllog_list_count_view, null);
		footerParent = new LinearLayout(this);
		footerParent.setGravity(Gravity.CENTER);
		footerParent.addView(footerView);
		// The footer is wrapped in a centered LinearLayout and added as non-selectable, so it lies
		// past mCalllogs.size() and onListItemClick ignores it.
		mCalllogListView.addFooterView(footerParent, null, false);
		mCalllogListView.setOnCreateContextMenuListener(new ContextMenuListener());
		mCalllogListView.setOnTouchListener(this);
		mCalllogListView.setOnScrollListener(this);
		mDialpadView.setVisibility(View.VISIBLE);
		mTitleView.setVisibility(View.GONE);
		mTitleHeightView.setVisibility(View.GONE);
		tellMainActivity(true);
		// Checking the left tab below fires onCheckedChanged only if it was not already checked,
		// in which case it overrides this saved type with the all-calls type and queries again.
		mCallLogType = Freepp.getConfig().getInt("key.calllog.type", TYPE_ALL_CALLLOG);
		queryCalllog();
		radioGroup.check(R.id.item_left);
		
		// The close-button handler is attached only on devices where isDeviceXDpi is false.
		if(FreeppAdView.isEnableAdmob()){
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
			mFreeppAdView = (FreeppAdView)findViewById(R.id.calllog_freepp_ad_view);
			mFreeppAdView.registReceiver();
			mFreeppAdView.loadAd();
			if(!mFreeppAdView.isDeviceXDpi()){
			mCloseAdButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFreeppAdView.closeAdView();
					mCloseAdButton.setVisibility(View.GONE);
				}
			});}
		}
		
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mDialpadView.isShown()){
			showDialpad(false);
			tellMainActivity(false);
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 2 is AbsListView.SCROLL_STATE_FLING: name loading pauses during a fling and resumes on
		// idle or touch scroll.
		if (scrollState == 2){
			mAsyLoaderNumberName.pause();
			if(mDialpadView.isShown()) {
				showDialpad(false);
				tellMainActivity(false);
			}
		}else {
			mAsyLoaderNumberName.resume();
		}
	}
	
	/**
	 * f and t are vertical offsets in units of the pad's own height, so (1,0) slides it up into
	 * view and (0,1) slides it down out of view; f == 0 therefore means a hide.
	 */
	private void dialpadAnimationSet(float f, float t) {
		dialpadAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF,f, TranslateAnimation.RELATIVE_TO_SELF,t);
		dialpadAnimation.setDuration(200);
		boolean dialpadIsShow = mDialpadView.isShown();
		boolean hideDialpad;
		hideDialpad = (f == 0) ? true : false;
		if (f == 1.0f) {
			// The title moves by its own height divided by the container height, because
			// RELATIVE_TO_SELF is measured against the container that is animated; for a 60px
			// title in a 600px container that is -0.1.
			titleAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF, (-(float)(mTitleView.getHeight()) / (float)(mCallLogAndTitleView.getHeight())));
		}else{
			titleAnimation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF, (-(float)(mTitleView.getHeight()) / (float)(mCallLogAndTitleView.getHeight())), TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		}
		titleAnimation.setDuration(200);
		titleAnimation.setFillAfter(true);
		// Animations are attached only when the pad's visibility is actually changing, so a
		// repeated show or hide does not replay the slide.
		if ((dialpadIsShow && hideDialpad) || (!dialpadIsShow && !hideDialpad)) {
			mDialpadView.setAnimation(dialpadAnimation);
			if (isCallLogAdapter) {				
				mCallLogAndTitleView.setAnimation(titleAnimation);
			}
		}
		titleAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the pad ended up visible, the title is hidden for good and the fill-after
				// offset is cleared; the list's margins are reset to zero so it fills the space
				// the title left.
				if (mDialpadView.isShown()) {
					mTitleView.setVisibility(View.GONE);
					// With no call-log rows, the height spacer stands in for the hidden title.
					if (mListItemAdapter == null || mListItemAdapter.getCount() == 0) {
						mTitleHeightView.setVisibility(View.VISIBLE);
					}
					mCallLogAndTitleView.clearAnimation();
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(mCalllogListView.getLayoutParams());
					relativeParams.setMargins(0, 0, 0, 0);
					mCalllogListView.setLayoutParams(relativeParams);
				}
				
			}
		});
	}

	private void tellMainActivity(boolean isShow) {
		// Throws ClassCastException if the activity is not hosted inside a MainActivity; the
		// listener is registered again on each call.
		MainActivity main = (MainActivity) getParent();
		main.registerListener(this);
		main.setDialPadVisable(isShow);
	}
	
	/**
	 * Does nothing while a search is showing; otherwise clears and restarts the name cache,
	 * rebinds the call-log manager to uiHandler and reloads the history.
	 */
	private void resetCallLogAdapter() {
		if (isCallLogAdapter) {
			if (mAsyLoaderNumberName == null) {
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
			// The visibility change follows the animation setup because dialpadAnimationSet reads
			// isShown to decide whether to animate.
			dialpadAnimationSet(0.0f, 1.0f);
			mDialpadView.setVisibility(View.GONE);
			if (isCallLogAdapter) {
				mTitleView.setVisibility(View.VISIBLE);
				mTitleHeightView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageAsyncLoader.registerListener(this);
		MobclickAgent.onResume(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initNumData();
		bindNumUiData();
		initCurCCodeData();
		bindCurCCodeUiData();
		resetCallLogAdapter();
		if (!isCallLogAdapter){
			queryContact();
		}
		resetOutbound();
		sendBroadcast(new Intent(
				"action.hide.missed.notification"));
	}
	
	public void initNumData(){
		// The editor is cleared only when no country code is held, which is the case after a fresh
		// onCreate; a code picked before leaving keeps the typed number.
		if (TextUtils.isEmpty(curCCode)) {
			mDialNumber = "";
			mEditorNumber.getText().clear();
			setAddContactBtn();
		}
	}
	
	public void initCurCCodeData(){
		if (TextUtils.isEmpty(curCCode)) {
			// -1 means no local country was saved, leaving curCCode empty and the flag on its
			// search placeholder.
			int localIndex = Freepp.getConfig().getInt("key.local.country.index", -1);
			if (localIndex != -1) {
				CountryCode cc = CCodeUtil.getCCode(localIndex);
				curCCode = cc.getCountryCode();
				curCCodeTwoLetter = cc.getTwoLetterCountryCode();
			}
		}
	}
	
	public void bindCurCCodeUiData(){
		// Both empty and the "0000" in-progress marker show the search flag with no code text; a
		// known code shows "+" plus the digits, e.g. "+44", and the flag only when CCodeUtil finds
		// one.
		if (TextUtils.isEmpty(curCCode) || curCCode.equals("0000")) {
			mImgFlag.setImageResource(R.drawable.flag_search);
			mTxtCCode.setText("");
		}else{
			mTxtCCode.setText("+"+curCCode);
			Bitmap bm = CCodeUtil.getFlag(curCCodeTwoLetter);
			if (bm != null) {
				mImgFlag.setImageBitmap(bm);
			}
		}
	}
	
	public void bindNumUiData(){
		// Consumes mDialNumber: the text is put in the editor, the cursor goes to the end and the
		// field is emptied so the next resume does not apply it again.
		if (!TextUtils.isEmpty(mDialNumber)) {
			mEditorNumber.setText(mDialNumber);
			mEditorNumber.setSelection(mDialNumber.length());
			mDialNumber = "";
		}
	}
	
	public void openCountryPage(){
		Intent intent = new Intent(this, CCodeActivity.class);
		startActivityForResult(intent, REQ_CODE_SELECT_CCODE);
	}
	
	private void resetOutbound() {
		// When outbound calling is on, the button shows the provider name and its logo scaled to
		// the default icon's minimum size; if scaling runs out of memory, the default icon is used
		// instead.
		if (mOutboundManager.isOuboundEnabled()) {
			mDialpadOutboundTxt.setText(mOutboundManager.getOutboundName());
			try {
				Bitmap outBoundLogoBitmap = OutboundManager.getInstance()
						.getCurrentOutboundSmallIcon();

				if (outBoundLogoBitmap == null) {
					mDialpadInviteImage
							.setImageResource(R.drawable.ic_dialpad_outbound);
				} else {
					Drawable drawable = getResources().getDrawable(
							R.drawable.ic_dialpad_outbound);
					outBoundLogoBitmap = Bitmap.createScaledBitmap(
							outBoundLogoBitmap, drawable.getMinimumWidth(),
							drawable.getMinimumHeight(), true);
					mDialpadInviteImage.setImageBitmap(outBoundLogoBitmap);
				}
			} catch (OutOfMemoryError e) {
				mDialpadInviteImage
						.setImageResource(R.drawable.ic_dialpad_outbound);
			}
		} else {
			mDialpadOutboundTxt.setText(R.string.STR_OUTBOUND_NAME);
			mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
		}
	}

	private void initData() {
		// The handler must exist before the managers are bound to it, since they post their
		// results through it.
		uiHandler = new UiHandler(this);
		mAsyLoaderNumberName = new AsyLoaderNumberName(this);
		mCallLogManager = CallLogManager.getInstance();
		mOutboundManager = OutboundManager.getInstance();
		OutboundManager.getInstance().bindUiHandler(uiHandler);
		mContactManager = ContactManagerImpl.getInstance();
		mAccountManager = AccountManager.getInstance();
		mContactManager.bindUiHandler(TAG,uiHandler);
		mSeachContactAdapter = new SeachContactItemAdapter(CallLogDialpadActivity.this);

	}

	private void mFindView() {
		mDelCallLogBTN = (ImageButton) findViewById(R.id.imgbnt);
		mDelCallLogBTN.setImageResource(R.drawable.ic_title_clear);
		mDelCallLogBTN.setVisibility(View.VISIBLE);
		mDelCallLogBTN.setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		mDialpadView = findViewById(R.id.dialpad);
		mCallLogAndTitleView = findViewById(R.id.calllog_and_title);
		mTitleView =(View)findViewById(R.id.calllog_list_title);
		mTitleHeightView = (View)findViewById(R.id.calllog_tiile_height);
		// Consumes every touch on the pad, so touches there never reach the list's listener, which
		// would hide the pad.
		mDialpadView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mAddContactView = findViewById(R.id.add_contact_view);
		mAddContactView.setOnClickListener(this);
		mAddContactView.setVisibility(View.GONE);
		mDialpadOutboundTxt = (TextView) findViewById(R.id.btn_dialpad_outbound_txt);
		mDialpadInviteImage = (ImageView) findViewById(R.id.btn_dialpad_invite_image);
		mEditorNumber = (EditText) findViewById(R.id.editor_dialpad_number);
		// TYPE_NULL keeps the soft keyboard away, while DialerKeyListener still lets hardware keys
		// enter dial characters.
		mEditorNumber.setInputType(InputType.TYPE_NULL);
		mEditorNumber.setText(Navigator.getStringValue());
		mEditorNumber.setKeyListener(DialerKeyListener.getInstance());
		// The watchers run in the order added: the mode and search switch first, then the outbound
		// key check, then, if enabled, country-code matching.
		mEditorNumber.addTextChangedListener(this);
		mEditorNumber.addTextChangedListener(new InputNumberDetect());
		mInviteRoot = (LinearLayout) findViewById(R.id.btn_dialpad_invite_root);
		mInviteRoot.setOnClickListener(this);
		mFreeppCallRoot = (LinearLayout) findViewById(R.id.btn_dialpad_freepp_root);
		mFreeppCallRoot.setOnClickListener(this);
		// The country picker and its watcher exist only when config asks for a local country;
		// without it, numbers are dialed exactly as typed.
		boolean showFlag = Config.getInstance().isNeedSetLocalCountry();
		if (showFlag) {
			mCountryView = findViewById(R.id.editor_dialpad_country);
			mCountryView.setOnClickListener(this);
			mCountryView.setVisibility(View.VISIBLE);
			mEditorNumber.addTextChangedListener(new CCodeWather());
		}
		mImgFlag = (ImageView)findViewById(R.id.editor_dialpad_country_img);
		mTxtCCode = (TextView)findViewById(R.id.editor_dialpad_country_txt);
		
		// Only 1, 0 and delete have long-press handlers; onLongClick covers only 0 and delete and
		// returns false for 1.
		findViewById(R.id.one).setOnClickListener(this);
		findViewById(R.id.one).setOnLongClickListener(this);
		findViewById(R.id.two).setOnClickListener(this);
		findViewById(R.id.three).setOnClickListener(this);
		findViewById(R.id.four).setOnClickListener(this);
		findViewById(R.id.five).setOnClickListener(this);
		findViewById(R.id.six).setOnClickListener(this);
		findViewById(R.id.seven).setOnClickListener(this);
		findViewById(R.id.eight).setOnClickListener(this);
		findViewById(R.id.nine).setOnClickListener(this);
		findViewById(R.id.star).setOnClickListener(this);
		findViewById(R.id.pound).setOnClickListener(this);
		findViewById(R.id.zero).setOnClickListener(this);
		findViewById(R.id.zero).setOnLongClickListener(this);
		ImageButton btnDelNumber = (ImageButton)findViewById(R.id.delete_dialpad_number);
		btnDelNumber.setOnClickListener(this);
		btnDelNumber.setOnLongClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab sets the type read by QueryCalllog's doInBackground; ids outside the three tabs
		// leave type and list unchanged.
		switch (checkedId) {
		case R.id.item_left:
			mCallLogType = TYPE_ALL_CALLLOG;
			queryCalllog();
			break;
		case R.id.item_center:
			mCallLogType = TYPE_MISS_CALLLOG;
			queryCalllog();
			break;
		case R.id.item_right:
			mCallLogType = TYPE_ALL_FREEPPCALLLOG;
			queryCalllog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadComplete() {
		Print.d(TAG, "onLoadComplete");
		if (!isFinishing() && mListItemAdapter != null) {
			mListItemAdapter.notifyDataSetChanged();
		}
	}
	
	public void setCountryData(Intent data){
		// A null result leaves the current code as it is.
		if (data != null) {
			curCCode = data.getStringExtra("key_ccode");
			curCCodeTwoLetter = data.getStringExtra("key_two_letter_ccode");
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is called only for results that were not canceled; a canceled picker returns
		// without touching the editor or the code.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQ_CODE_SELECT_CCODE:
				// Picking a country clears the typed number, so digits typed under the old code
				// are not dialed under the new one.
				mDialNumber = "";
				mEditorNumber.getText().clear();
				setCountryData(data);
				setAddContactBtn();
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding by TAG matches the key used in initData; the editor is cleared so the static
		// mode flag and state do not carry stale text.
		super.onDestroy();
		mContactManager.unBindUiHandler(TAG);
		mAsyLoaderNumberName.stop();
		mEditorNumber.getText().clear();
		if (mFreeppAdView != null) {
			mFreeppAdView.unregistReceiver();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saved here, not at each tab change, so only the tab open when the activity stops is
		// remembered.
		Freepp.getConfig().put("key.calllog.type", mCallLogType);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The bound check also drops taps on the footer row, whose position equals the list size.
		if (isCallLogAdapter && position >= ITEM_INDEX_ZERO && position < mCalllogs.size()) {
			mDialNumber = mCalllogs.get(position).number;
			// Outbound entries redial through the outbound manager when it is enabled and
			// otherwise fall back to the system-call intent; free-app entries dial in-app and all
			// others use the system call.
			if (mCalllogs.get(position).isOutboundCallLog()) {
				if (OutboundManager.getInstance().isOuboundEnabled()) {
					OutboundManager.getInstance().dialOutboundCall(mDialNumber);
				} else {
					Intent call_intent = new Intent("action.remind.system.call");
					call_intent.putExtra("key.mobile.number", mDialNumber);
					startActivity(call_intent);
				}
			} else if (mCalllogs.get(position).isFreeppCallLog()) {
				NotifiProcess.dial(mDialNumber);
			} else {
				Intent call_intent = new Intent("action.remind.system.call");
				call_intent.putExtra("key.mobile.number", mDialNumber);
				startActivity(call_intent);
			}
			mDialNumber = null;
		} else if (!isCallLogAdapter && position >= ITEM_INDEX_ZERO && position < mContacts.size()) {
			Contact contact = mContacts.get(position);
			if (contact != null) {
				String number = null;
				int dataSize = contact.getContactData().size();
				// A single-number contact or the first row can use the first number directly;
				// otherwise the loop counts back to the start of this contact's run of duplicate
				// rows.
				if (1 == dataSize || position == ITEM_INDEX_ZERO) {
					number = contact.getContactData().get(ITEM_INDEX_ZERO).getData1();
				} else {
					// a contact appears once per number; count back to find which of its numbers this row is
					for (int i = 1; i <= dataSize; i++) {
						// Trace [B, A, A] at position 2: at i=1 row 1 is still A, not row 0; at
						// i=2 row 0 is B, so number index i-1 = 1. For [A, A, A] at position 2,
						// row 0 is reached as A and index i = 2 is used.
						Contact contact1 = mContacts.get(position - i);
						if (contact.getContactId() != contact1.getContactId() ||
								(contact.getContactId() == contact1.getContactId() && position - i == 0)) {
							number = contact.getContactData().get(contact.getContactId() != contact1.getContactId() ? i - 1 : i).getData1();
							break;
						}
					}
				}
				// Numbers the manager recognises as free-app numbers dial in-app; any other number
				// goes to the system-call intent.
				if (mContactManager.isFreeppNumber(number)) {
					NotifiProcess.dial(number);
				} else {
					Intent call_intent = new Intent("action.remind.system.call");
					call_intent.putExtra("key.mobile.number", number);
					startActivity(call_intent);
				}
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		switch (v.getId()) {
		// Long-press on 0 enters "+" for international dialing but plays the same tone as 0.
		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_PLUS);
			AudioHelper.getInstance().startTone(0);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			queryContact();
			result = true;
			break;
		case R.id.delete_dialpad_number:
			// Clears all digits at once; setting the text also fires afterTextChanged, which
			// returns to call-log mode.
			mEditorNumber.getText().clear();
			queryContact();
			setAddContactBtn();
			result = true;
			break;
		}
		return result;
	}
	
	private void setAddContactBtn() {
		// Handled synchronously via handleMessage on the calling thread, not queued; the handler
		// still skips the update if the activity is finishing.
		Message msg = new Message();
		if (!isCallLogAdapter) {
			// In search mode the button shows if the trimmed text is empty and
			// queryContactByNumber finds a contact for it, or if the search found no contacts;
			// call-log mode always hides it.
			if (isContact(mEditorNumber.getText().toString().trim()) && TextUtils.isEmpty(mEditorNumber.getText().toString().trim())) {
				msg.what = SET_ADD_CONTACT_VISIBLE;
			} else if (mContacts.size() == 0){
				msg.what = SET_ADD_CONTACT_VISIBLE;
			}else {
				msg.what = SET_ADD_CONTACT_GONE;
			}
		} else {
			msg.what = SET_ADD_CONTACT_GONE;
		}
		uiHandler.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		AudioHelper audioHelper=AudioHelper.getInstance();
		switch (v.getId()) {
		case R.id.one:
			keyPressed(KeyEvent.KEYCODE_1);
			// Tone ids 0-9 match the digit; star uses 10 and pound 11.
			audioHelper.startTone(1);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.two:
			keyPressed(KeyEvent.KEYCODE_2);
			audioHelper.startTone(2);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.three:
			keyPressed(KeyEvent.KEYCODE_3);
			audioHelper.startTone(3);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.four:
			keyPressed(KeyEvent.KEYCODE_4);
			audioHelper.startTone(4);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.five:
			keyPressed(KeyEvent.KEYCODE_5);
			audioHelper.startTone(5);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.six:
			keyPressed(KeyEvent.KEYCODE_6);
			audioHelper.startTone(6);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.seven:
			keyPressed(KeyEvent.KEYCODE_7);
			audioHelper.startTone(7);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.eight:
			keyPressed(KeyEvent.KEYCODE_8);
			audioHelper.startTone(8);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.nine:
			keyPressed(KeyEvent.KEYCODE_9);
			audioHelper.startTone(9);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.star:
			keyPressed(KeyEvent.KEYCODE_STAR);
			audioHelper.startTone(10);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_0);
			audioHelper.startTone(0);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.pound:
			keyPressed(KeyEvent.KEYCODE_POUND);
			audioHelper.startTone(11);
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		case R.id.add_contact_view:
			// Opens add or insert contact only for a non-empty number that no contact has yet.
			if (!isContact(mEditorNumber.getText().toString().trim()) && !"".equals(mEditorNumber.getText().toString().trim())) {
				SystemIntent.addOrInsertContact(this, mEditorNumber.getText().toString());
			}
			break;
		case R.id.imgbnt:
			Intent intent = new Intent();
			intent.setClass(CallLogDialpadActivity.this, CallLogDeleteActivity.class);
			startActivity(intent);
			break;
		case R.id.editor_dialpad_country:
			openCountryPage();
			break;
		case R.id.btn_dialpad_invite_root:
			// The outbound button doubles as redial: with outbound on and an empty field, it
			// restores the last dialed number (and last code when countries are used) without
			// calling.
			String inputNum = mEditorNumber.getText().toString().trim();
			if (mOutboundManager.isOuboundEnabled()) {
				if (TextUtils.isEmpty(inputNum)) {
					boolean showFlag = Config.getInstance().isNeedSetLocalCountry();
					if (showFlag) {
						String lastCCode = getLastCCode();
						if (TextUtils.isEmpty(lastCCode)) {
							// With country selection on but no saved code, nothing is restored,
							// not even the last number.
							break;
						}
						curCCode = lastCCode;
						curCCodeTwoLetter = getLastCCodeLetter();
						bindCurCCodeUiData();
					}
					mDialNumber = getLastNumber();
					bindNumUiData();
					break;
				}
				boolean showFlag = Config.getInstance().isNeedSetLocalCountry();
				String num = inputNum;
				if (showFlag) {
					// The typed digits are turned into E.164 with the current code, and that code
					// is saved so a later redial can restore it.
					num = E164Util.getInstance().convertToE164NoUserCache(inputNum, curCCode);
					saveDialedCCode(curCCode, curCCodeTwoLetter);
				}
				// Passes the current router id so the call goes through the chosen outbound
				// provider.
				NotifiProcess.dial(num, mOutboundManager.getCurrentRouterId());
				saveDialedNum(num);
				mEditorNumber.getText().clear();
				setAddContactBtn();
			} else {
				// With outbound off, the button opens the outbound info screen.
				Intent outbound = new Intent();
				outbound.setClass(CallLogDialpadActivity.this, OutboundAbout.class);
				startActivity(outbound);
			}
			break;
		case R.id.btn_dialpad_freepp_root:
			dial();
			break;
		case R.id.delete_dialpad_number:
			keyPressed(KeyEvent.KEYCODE_DEL);
			setAddContactBtn();
			break;
		}
	}
	
	private void queryContact() {
		// Runs after each edit, so each keystroke cancels the previous contact search and starts a
		// new one.
		String searchContent = null;
		Editable editable = mEditorNumber.getText();
		if (editable != null) {
			searchContent = editable.toString();
			searchContent = searchContent.trim();
		}
		if (!TextUtils.isEmpty(searchContent)) {
			mAsyLoaderNumberName.pause();
			if (mQueryContactTask != null) {
				mQueryContactTask.cancel(true);
			}
			// A leading "00" is rewritten as "+", e.g. "0044" becomes "+44"; the setText re-enters
			// afterTextChanged and this method, which then sees "+" and does not rewrite again.
			if (searchContent.startsWith("00")) {
				searchContent = "+" + searchContent.substring(2);
				mEditorNumber.setText(searchContent);
				mEditorNumber.setSelection(searchContent.length());
				mEditorNumber.addTextChangedListener(this);
			}
			mQueryContactTask = new QueryContact();
			String[] str = {searchContent};
			mQueryContactTask.execute(str);
		} else {
			if (mQueryContactTask != null) {
				mQueryContactTask.cancel(true);
			}
			// With an empty field the call-log adapter is restored, the history reloaded and the
			// old matches dropped, so positions no longer point at stale contacts.
			mCalllogListView.setAdapter(mListItemAdapter);
			resetCallLogAdapter();
			setContactCountView("calllog", mCalllogs.size());
			mContacts.clear();
			setAddContactBtn();
		}
	}
	
	/**
	 * Static so it also resets the code shared with any other instance.
	 */
	public static void clearCurCCode(){
		curCCode = "";
		curCCodeTwoLetter = "";
	}
	
	@Override
	public void showAdButton() {
		// The ad close button is shown only while the dial pad is hidden.
		if(mDialpadView.isShown()) {
			mCloseAdButton.setVisibility(View.GONE);
		}else {
			mCloseAdButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void closeAdButton() {
		mCloseAdButton.setVisibility(View.GONE);
	}
	
	/**
	 * Same redial behavior as the outbound button, but always dials in-app without a router id.
	 */
	public void dial(){
		String inputNumber = mEditorNumber.getText().toString().trim();
		if (TextUtils.isEmpty(inputNumber)) {
			boolean showFlag = Config.getInstance().isNeedSetLocalCountry();
			if (showFlag) {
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
			boolean showFlag = Config.getInstance().isNeedSetLocalCountry();
			String num = inputNumber;
			if (showFlag) {
				num = E164Util.getInstance().convertToE164NoUserCache(inputNumber, curCCode);
				saveDialedCCode(curCCode, curCCodeTwoLetter);
			}
			NotifiProcess.dial(num);
			saveDialedNum(num);
			mEditorNumber.getText().clear();
			// After dialing, the list returns to call history and name loading, which the search
			// had paused, resumes.
			mCalllogListView.setAdapter(mListItemAdapter);
			mAsyLoaderNumberName.resume();
			setAddContactBtn();
		}
		// Cleared in both branches so a restored number cannot be applied again on the next
		// resume.
		mDialNumber = null;
	}
	
	/**
	 * The last number and its code are stored separately, so a code is saved only when country
	 * selection is on.
	 */
	public void saveDialedNum(String number){
		Freepp.getConfig().put("key.last.dialed.number", number);
	}
	
	public void saveDialedCCode(String cc, String ccLetter){
		Freepp.getConfig().put("key.last.dialed.ccode", cc);
		Freepp.getConfig().put("key.last.dialed.ccode.twoletter", ccLetter);
	}
	
	public String getLastNumber(){
		return Freepp.getConfig().getString("key.last.dialed.number", "");
	}
	
	public String getLastCCode(){
		return Freepp.getConfig().getString("key.last.dialed.ccode", "");
	}
	
	public String getLastCCodeLetter(){
		return Freepp.getConfig().getString("key.last.dialed.ccode.twoletter", "");
	}
	
	private boolean isContact(String number) {
		// True when the manager finds any contact for the number.
		Contact contact = mContactManager.queryContactByNumber(number);
		if (contact != null) {
			return true;
		}
		return false;
	}
	
	private void keyPressed(int keyCode) {	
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
		case KeyEvent.KEYCODE_9:
			// Digit keys map by offset: KEYCODE_5 is 12 and KEYCODE_0 is 7, so 12 - 7 appends "5".
			// The text is rebuilt from the trimmed value, and afterTextChanged moves the cursor to
			// the end.
			mEditorNumber.setText(mEditorNumber.getText().toString().trim() + String.valueOf(keyCode-KeyEvent.KEYCODE_0));
			break;
		case KeyEvent.KEYCODE_STAR:
			mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "*");
			break;
		case KeyEvent.KEYCODE_POUND:
			mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "#");
			break;
		case KeyEvent.KEYCODE_PLUS:
			mEditorNumber.setText(mEditorNumber.getText().toString().trim() + "+");
			break;
		case KeyEvent.KEYCODE_DEL:
			if (mEditorNumber.getText().toString().trim().length() > 0) {
				// Removes the last character of the trimmed text; an empty field is left as it is.
				mEditorNumber.setText(mEditorNumber.getText().toString().trim().substring(0, mEditorNumber.getText().toString().trim().length() - 1));
			}
			break;
		default:
			break;
		}
	}
	
	private void sendFreeppMessage(String number) {
		// A non-empty number is converted to E.164 with the account's country code and compared
		// with the account number; a match shows a toast and sends nothing.
		if (!TextUtils.isEmpty(number)) {
			number = E164Util.getInstance().convertToE164(number, mAccountManager.getCurrentAccount().countryCode);
			if (number.equals(mAccountManager.getCurrentAccount().number)) {
				Toast.makeText(this, R.string.STR_MMS_NOT_SEND_YOURSELF, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Opens the SMS app with the invite text, including when the number was empty.
		SystemIntent.sendSms(this, number, getText(R.string.STR_SETTING_INVITE_SMS).toString());
	}
	
	@Override
    protected void onPause() {
        super.onPause();  
        MobclickAgent.onPause(this);
    }

	@Override
	public void clickEnent(boolean show) {
		if (show) {
			showDialpad(true);
		} else {
			showDialpad(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position indexes mCalllogs, which matches because ContextMenuListener builds
		// the menu only in call-log mode.
		final int selectedPosition = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
		final Calllog calllog = mCalllogs.get(selectedPosition);
		mDialNumber = calllog.number; 
		switch (item.getItemId()) {
		case ITEM_INDEX_ZERO:
			// Outbound entries with outbound off get a dialog pointing to the outbound settings
			// instead of falling back to a system call, unlike a plain list tap.
			if (calllog.isOutboundCallLog()) {
				if (mOutboundManager.isOuboundEnabled()) {
					mOutboundManager.dialOutboundCall(mDialNumber);
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(CallLogDialpadActivity.this);
					dialog.setTitle(getString(R.string.graffiti_dialog_title));
					dialog.setMessage(getString(R.string.STR_OUTBOUND_UNOPENED));
					dialog.setNegativeButton(getString(R.string.STR_TELE_MENU_SETTING),new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Intent outbound = new Intent();
									outbound.setClass(CallLogDialpadActivity.this, OutboundAbout.class);
									startActivity(outbound);
								}
							});
					dialog.show();
				}
			}else if (calllog.isFreeppCallLog()){
				NotifiProcess.dial(mDialNumber);
			} else {
				Intent intent = new Intent("action.remind.system.call");
				intent.putExtra("key.mobile.number", mDialNumber);
				startActivity(intent);
			}
			break;
		case ITEM_INDEX_ONE:
			// Free-app numbers open the message thread keyed by their E.164 form; any other number
			// gets the SMS invite.
			if (mContactManager.isFreeppNumber(calllog.number)) {
				AccountManager mAccountManager = AccountManager.getInstance(); 
				mDialNumber = E164Util.getInstance().convertToE164(mDialNumber, mAccountManager.getCurrentAccount().countryCode);
				Intent intent = new Intent(this, MsgListActivity.class);  
				intent.putExtra("conv_id", mDialNumber);  
				startActivity(intent);
			}else {
				sendFreeppMessage(mDialNumber);
			}
			break;
		case ITEM_INDEX_TWO:
			if (isContact(mDialNumber)) {
				// Existing contacts open the system editor by contact id; the same number is
				// looked up twice, once in isContact and once here.
				Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/"+ mContactManager.queryContactByNumber(mDialNumber).getContactId()));
				startActivity(intent);
			} else {
				SystemIntent.addOrInsertContact(this, mDialNumber);
			}
			break;
		case ITEM_INDEX_THREE:
			String disPlayTitle = getString(R.string.STR_UNKNOW_CONTACT);
			Contact contact = mContactManager.queryContactByNumber(mDialNumber);
			if (contact != null) {
				disPlayTitle = contact.getDisplayName();
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(CallLogDialpadActivity.this);
			dialog.setTitle(disPlayTitle);
			dialog.setMessage(getString(R.string.STR_DEFINE_DELETE_THE_CALL_RECORDS));
			dialog.setNegativeButton(R.string.STR_SETTIME_BACK_NO,null);
			dialog.setPositiveButton(R.string.STR_MMS_CLASSIC_OK,
					   new DialogInterface.OnClickListener() {

				@Override
					   public void onClick(DialogInterface dialog, int which) {
						   // After delete, the count comes from the adapter's removeItem result,
						   // so the footer updates before the re-query finishes.
						   mCallLogManager.delCallLog(calllog.id);
						   setContactCountView("calllog",mListItemAdapter.removeItem(selectedPosition));
						   queryCalllog();
					   }
			});
			   dialog.show();
			break;
		}
		mDialNumber = null;
		// mDialNumber is cleared for every item before the result returns to super.
		return super.onContextItemSelected(item);
	}
	
	private void queryCalllog() {
		// Only one history query runs at a time; the previous task is canceled before the new one
		// starts.
		if (mQueryTask != null)  {
			mQueryTask.cancel(true);
		}
		mQueryTask = new QueryCalllog();
		mQueryTask.execute();
	}

	private void setContactCountView(String text, int totalNum) {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.count_view);
		View mListEmpty = findViewById(R.id.listempty);
		ImageView mListEmptyImage = (ImageView) findViewById(R.id.list_empty_image);
		TextView mListEmptyText = (TextView) findViewById(R.id.list_empty_text);
		TextView mListEmptyTieText = (TextView) findViewById(R.id.list_empty_tietext);
		// A zero count hides the footer and count bar and shows the empty view, whose image and
		// text depend on whether "calllog" or contacts are being counted.
		if (totalNum == 0) {
                mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
    			footerParent.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
                mRelativeLayout.setVisibility(View.GONE);
                footerParent.setVisibility(View.GONE);
                mListEmpty.setVisibility(View.VISIBLE);
                if (text.equals("calllog")) {
                	mListEmptyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_calllog));
        			mListEmptyText.setText(getResources().getString(R.string.STR_NO_CALLLOG));
        			mListEmptyTieText.setVisibility(View.VISIBLE);
        			mListEmptyTieText.setText(getResources().getString(R.string.STR_PLEASE_MADE_CALLLOG_FOR_FREEPP));
				}else {
					mListEmptyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_contact));
					mListEmptyText.setText(getResources().getString(R.string.STR_NO_MATCHING_CONTACTS));
					mListEmptyTieText.setVisibility(View.GONE);
					// For an empty search the title spacer is hidden as well.
					mTitleHeightView.setVisibility(View.GONE);
   				}
		} else {
			if (mTotalTextView == null) {
				// The count view is looked up once and kept.
				mTotalTextView = (TextView) findViewById(R.id.count_textView);
			}
			if (text.equals("calllog")) {
				mTotalTextView.setText(getString(R.string.STR_TOTAL_CAllLOG_COUNT, totalNum));
			} else {
				mTotalTextView.setText(getString(R.string.STR_TOTAL_CONTACT_COUNT, totalNum));
			}
			footerParent.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
			footerParent.setVisibility(View.VISIBLE);
			mRelativeLayout.setVisibility(View.VISIBLE);
			mListEmpty.setVisibility(View.GONE);
		}
	}
	
	private void setOutboundImage() {
		// Unlike resetOutbound, this leaves the label and icon alone when outbound is off;
		// UiHandler calls it on code 0 and InputNumberDetect after loading a provider.
		if (mOutboundManager.isOuboundEnabled()) {
			mDialpadOutboundTxt.setText(mOutboundManager.getOutboundName());
			try {
				Bitmap outBoundLogoBitmap = OutboundManager.getInstance().getCurrentOutboundSmallIcon();
				if (outBoundLogoBitmap == null) {
					mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
				} else {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_dialpad_outbound);
					outBoundLogoBitmap = Bitmap.createScaledBitmap(outBoundLogoBitmap, drawable.getMinimumWidth(), drawable.getMinimumHeight(), true);
					mDialpadInviteImage.setImageBitmap(outBoundLogoBitmap);
				}
			} catch (OutOfMemoryError e) {
				mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
			}
		}
	}
	
	public void matchCCode(String inputNum){
		// An empty field resets to the local default code from config.
		if (TextUtils.isEmpty(inputNum)) {
			clearCurCCode();
			initCurCCodeData();
			bindCurCCodeUiData();
		} else {
			if (inputNum.startsWith("00")) {
				// "00" becomes "+" only at the start, e.g. "0033" -> "+33"; the editor text is
				// replaced, which re-triggers the watchers.
				inputNum = inputNum.replaceFirst("00", "+");
				mEditorNumber.setText(inputNum);
				mEditorNumber.setSelection(inputNum.length());
			}
			if (inputNum.startsWith("+")) {
				inputNum = inputNum.substring(1);
				// Digits shorter than the current code mean the user deleted into it, so the code
				// is marked in progress ("0000"). E.g. with "86" held, "+1" has 1 digit < 2.
				if (inputNum.length() < curCCode.length()) {
					curCCode = "0000";
					curCCodeTwoLetter = "xx";
				}
				// While in progress, the first digit string that CCodeUtil.isCCode accepts is
				// adopted; later digits change nothing until the text becomes shorter than that
				// code.
				if (curCCode.equals("0000") && CCodeUtil.isCCode(inputNum)) {
					curCCode = inputNum;
					curCCodeTwoLetter = CCodeUtil.getCountryLetterByCc(inputNum);
				}
				bindCurCCodeUiData();
			}
			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the editor rather than s, so the value is the same whichever edit fired this.
		String searchContent = null;
		Editable editable = mEditorNumber.getText();
		if (editable != null) {
			 searchContent = editable.toString();
			  searchContent = searchContent.trim();
		}
		if (!TextUtils.isEmpty(searchContent) && KEY_UPLOAD_LOGFILE.equalsIgnoreCase(searchContent)) {
			// Clearing re-fires this watcher with an empty field, which switches back to call-log
			// mode before the upload starts.
			mEditorNumber.getText().clear();
			searchContent =  mEditorNumber.getText().toString();
			Print.w(TAG, "---------uploadFilesToServer--------");
			UploadLogUtil.getDefInstance().uploadFilesToServer();
		} 
		if (TextUtils.isEmpty(searchContent)) {
			// An empty field selects call history and a non-empty one shows the search adapter at
			// once, before its results arrive.
			isCallLogAdapter = true;
		} else {
			isCallLogAdapter = false;
			mCalllogListView.setAdapter(mSeachContactAdapter);
		}
		queryContact();
		// Keeps the cursor at the end, since keyPressed replaces the whole text.
		mEditorNumber.setSelection(mEditorNumber.length());
	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		// Redraws search rows when a contact photo finishes loading.
		if (mSeachContactAdapter != null) {
			mSeachContactAdapter.notifyDataSetChanged();
		}
	}
	
	class ContextMenuListener implements OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
			if (isCallLogAdapter) {
				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				mCurrentOptionCallLog = mCalllogs.get(position);
				if (mCurrentOptionCallLog != null) {
					mDialNumber = mCurrentOptionCallLog.number;
					String disPlayTitle = getString(R.string.STR_UNKNOW_CONTACT);
					Contact contact = mContactManager.queryContactByNumber(mDialNumber);
					if (contact != null) {
						disPlayTitle = contact.getDisplayName();
					}
					menu.setHeaderTitle(disPlayTitle);
					String callAgain = getResources().getString(R.string.STR_RECENTCALL_FREEPP_CALL_AGAIN);
					String sendmms = getResources().getString(R.string.STR_CONTACT_DEVICE_FREEPPMESSAGE);
					String sendInviteToFreePPmms = getResources().getString(R.string.STR_RECENTCALL_LPRESS_UNFREEPP_INVITATION);
					String editContact = getResources().getString(R.string.STR_CONTACT_LPRESS_EDIT_CONTACT);
					String addContact = getResources().getString(R.string.STR_ADD_CONTACT);
					String deleteCallLog = getResources().getString(R.string.STR_DELETE_RECORDS);
					// All four branches add the same four ids; only item one (message or invite)
					// and item two (edit or add contact) change with whether the number is a
					// contact and a free-app number.
					if (isContact(mDialNumber) && mContactManager.isFreeppNumber(mDialNumber)) {
						menu.add(0, ITEM_INDEX_ZERO, 0,callAgain);
						menu.add(0, ITEM_INDEX_ONE, 0,sendmms);
						menu.add(0, ITEM_INDEX_TWO, 0,editContact);
						menu.add(0, ITEM_INDEX_THREE, 0,deleteCallLog);
					} else if (isContact(mDialNumber) && !mContactManager.isFreeppNumber(mDialNumber)) {
						menu.add(0, ITEM_INDEX_ZERO, 0,callAgain);
						menu.add(0, ITEM_INDEX_ONE, 0,sendInviteToFreePPmms);
						menu.add(0, ITEM_INDEX_TWO, 0,editContact);
						menu.add(0, ITEM_INDEX_THREE, 0,deleteCallLog);
					} else if (!isContact(mDialNumber) && mContactManager.isFreeppNumber(mDialNumber)) {
						menu.add(0, ITEM_INDEX_ZERO, 0,callAgain);
						menu.add(0, ITEM_INDEX_ONE, 0,sendmms);
						menu.add(0, ITEM_INDEX_TWO, 0,addContact);
						menu.add(0, ITEM_INDEX_THREE, 0,deleteCallLog);
					} else if (!isContact(mDialNumber) && !mContactManager.isFreeppNumber(mDialNumber)) {
						menu.add(0, ITEM_INDEX_ZERO, 0,callAgain);
						menu.add(0, ITEM_INDEX_ONE, 0,sendInviteToFreePPmms);
						menu.add(0, ITEM_INDEX_TWO, 0,addContact);
						menu.add(0, ITEM_INDEX_THREE, 0,deleteCallLog);
					}
					mDialNumber = null;
				}
			}
		}
	}

	/**
	 * Reads mCallLogType and fills isCallLogEmpty on the worker thread; onPostExecute then uses
	 * both.
	 */
	public class QueryCalllog extends FreePPAsyncTask<Void, Void, List<Calllog>> {

		@Override
		protected List<Calllog> doInBackground(Void... params) {
			isCallLogEmpty = mCallLogManager.queryIsCallLogEmpty();
			return TYPE_ALL_FREEPPCALLLOG==mCallLogType ? mCallLogManager.queryAllFreePPCallLog() : mCallLogManager.queryCallLog(mCallLogType);
		}

		@Override
		protected void onPostExecute(List<Calllog> arg0) {
			super.onPostExecute(arg0);
			if (CallLogDialpadActivity.this.isFinishing()) {
				Print.d(TAG, "currentActivity was finish, so QueryContactAsyTask do nothing.");
				return;
			}

			// The list is replaced, not merged, so positions match the new adapter data.
			mCalllogs = arg0;
			Message msg = new Message();
			// Hides the clear button when queryIsCallLogEmpty returns true and shows it otherwise,
			// exactly as that value is returned.
			msg.what = isCallLogEmpty ? SET_DELCALLLOGBTN_GONE : SET_DELCALLLOGBTN_VISIBLE;
			uiHandler.handleMessage(msg);
			// The first result creates the call-log adapter and binds it; later results only swap
			// its data.
			if (mListItemAdapter == null) {
				mListItemAdapter = new CallLogAdapter(arg0, CallLogDialpadActivity.this,mAsyLoaderNumberName);
				mCalllogListView.setAdapter(mListItemAdapter);
			} else {
				mListItemAdapter.changeData(arg0);
			}
			// Hides the spinner shown by onCreate once the first result is in.
			loading.setVisibility(View.GONE);
			setContactCountView("calllog", arg0.size());
		}

	}

	public class QueryContact extends FreePPAsyncTask<String, Void, List<Contact>> {
		
		@Override
		protected List<Contact> doInBackground(String... params) {
			// params[0] is the trimmed, "00"-rewritten search text from queryContact.
			return mContactManager.matchContactsByNumber(params[0]);
		}
		
		@Override
		protected void onPostExecute(List<Contact> arg0) {
			super.onPostExecute(arg0);
			if (CallLogDialpadActivity.this.isFinishing()) {
				Print.d(TAG, "currentActivity was finish, so QueryContactAsyTask do nothing.");
				return;
			}
			// Each contact is added once per number, e.g. a contact with two numbers fills two
			// rows, matching the counting in onListItemClick.
			mContacts.clear();
			for (int i=0; i<arg0.size(); i++) {
				Contact newContact = arg0.get(i);
				for (int j=0; j<arg0.get(i).getContactData().size(); j++) {
					mContacts.add(newContact);
				}
			}
			mSeachContactAdapter.setContactData(mContacts, mEditorNumber.getText().toString().trim());
			mSeachContactAdapter.notifyDataSetChanged();
			// Search results are counted as rows, so a contact with two numbers counts as two.
			setContactCountView("contact", mContacts.size());
			setAddContactBtn();
		}
	}
	
	/**
	 * Registered only when country selection is on; forwards each trimmed edit to matchCCode.
	 */
	private class CCodeWather implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				String num = s.toString().trim();
				matchCCode(num);
			}
		}
		
	}

	/**
	 * Static with a weak reference, so pending messages do not keep a destroyed activity alive;
	 * messages are ignored once it is finishing.
	 */
	private static class UiHandler extends Handler {
		WeakReference<CallLogDialpadActivity> mContext;

		public UiHandler(CallLogDialpadActivity call) {
			mContext = new WeakReference<CallLogDialpadActivity>(call);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mContext != null) {
				CallLogDialpadActivity hack = mContext.get();
				if (hack != null && !hack.isFinishing()) {
					switch (msg.what) {
					case 9010000:
						// Reads the static mode flag: reload history in call-log mode, or rerun
						// the search otherwise.
						if (isCallLogAdapter) {
							hack.resetCallLogAdapter();
						} else {
							hack.queryContact();
						}
						break;
					case 9000001:
						hack.queryCalllog();
						break;
					// Code 0 refreshes the outbound button; 101 is only logged.
					case 0:
						Log.e(TAG, "outbound-success");
						hack.setOutboundImage();
						break;
					case 101:
						Log.e(TAG, "outbound-failure");
						break;
					case SET_DELCALLLOGBTN_VISIBLE:
						hack.mDelCallLogBTN.setVisibility(View.VISIBLE);
						break;
					case SET_DELCALLLOGBTN_GONE:
						hack.mDelCallLogBTN.setVisibility(View.GONE);
						break;
					case SET_ADD_CONTACT_VISIBLE:
						hack.mAddContactView.setVisibility(View.VISIBLE);
						break;
					case SET_ADD_CONTACT_GONE:
						hack.mAddContactView.setVisibility(View.GONE);
						break;
					}
					super.handleMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Watches for outbound control codes typed on the pad.
	 */
	private class InputNumberDetect implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			String editorNumber = s.toString().trim();
			if (!TextUtils.isEmpty(editorNumber)) {
				// Result 1 loads the service provider, clears the field and refreshes the button;
				// 2 resets the button to defaults and clears the field; any other result leaves
				// the text alone.
				switch (mOutboundManager.checkOutboundKey(editorNumber)) {
				case 1:
					mOutboundManager.loadServiceProvider();
					mEditorNumber.getText().clear();
					setAddContactBtn();
					setOutboundImage();
					break;
				case 2:
					mDialpadOutboundTxt.setText(R.string.STR_OUTBOUND_NAME);
					mDialpadInviteImage.setImageResource(R.drawable.ic_dialpad_outbound);
					mEditorNumber.setText("");
					setAddContactBtn();
					break;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
}
