/*
 * Runs the chat screen of one conversation. It reads the conversation id from the intent, loads
 * stored messages and member details on a private HandlerThread, and hands each result back to the
 * main thread through MsgListHandler for processHandlerMsg to apply. Events from UiEventCenter
 * reach MessageCallBack, which applies them at once while the screen is resumed and otherwise lets
 * setRefreshFlag patch rows or flag a reload for onResume. The shown rows live in one IndexedList
 * shared with MsgListAdapter, with a synthetic time-tip row before the first message of each day,
 * found by position or by message serial. The footer composes text with @-mentions, press-and-hold
 * voice notes, pictures, photos, videos, files and name cards, and a select mode copies, deletes,
 * forwards or recalls messages. initUI must run before resolveIntent, whose initData builds the
 * handler, adapter and collections the rest of the code uses.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Annotation;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import android.support.v4.app.ActivityCompat;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.db.dao.SeviceDao;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ConvMMSConstant;
import com.elvefen.faces.android.entity.Device;
import com.elvefen.faces.android.entity.DeviceCapability;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfContact;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.MessageOfEvent;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.SpecialService;
import com.elvefen.faces.android.http.FileDownloadProgress;
import com.elvefen.faces.android.http.FileUploadProgress;
import com.elvefen.faces.android.http.HttpCallbackManager;
import com.elvefen.faces.android.http.HttpDownloadCallbackListener;
import com.elvefen.faces.android.http.HttpUploadCallbackListener;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.NotifiProcess;
import com.elvefen.faces.android.system.UiOtherOperator;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.ad.FreeppAdView;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.mms.conv.GroupManagerActivity;
import com.elvefen.faces.android.ui.recommendfriend.RobotListRecyclerViewActivity;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.elvefen.faces.android.ui.mms.sticker.EmojiStickerFragment;
import com.elvefen.faces.android.ui.mms.widget.PullToRefreshListView;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.utility.AnalyticsUtil;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.ui.becomes.OsBgImgActivity;
import com.elvefen.faces.android.ui.becomes.db.BgImageBean;
import com.elvefen.faces.android.ui.becomes.db.BgImgDao;
import android.net.Uri;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.GalleryAsyncImageLoader;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.push.message.Read;
import com.roryhool.commonvideolibrary.MediaHelper;
import com.elvefen.faces.android.entity.nim.menu.AtMemberAction;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides its own clicks, the screen listens to four outside sources: download progress, which
 * moves a row's progress bar; delayed image loads, which redraw rows; ad loading, which shows or
 * hides the ad's close button; and the record popup's dismissal, which offers the recorded note
 * for sending.
 */
public class MsgListActivity extends BaseFragmentActivity implements
		View.OnClickListener, RecordPopupWindow.OnNotSupportLongPressListener,
		HttpDownloadCallbackListener, HttpUploadCallbackListener,ImageAsyncLoader.ImageLoadedCompleteDelayNotify,OnAdLoadListener {
	
	/**
	 * Serial of the voice message waiting to be played. When a
	 * MmsUiMessage.MSG_DOWNLOAD_ATTACHMENT arrives for this serial, processDownedAttachment stops
	 * any playing note and plays this one. onStop and initData set it back to null.
	 */
	public static String lastVoiceSerialNum = null;
	
	public static boolean m_isRefresh = false;

	/** The open chat screen, for the call and robot code that acts on it; null when none is open. */
	public static MsgListActivity instance;
	
	/**
	 * Of these extras only INTENT_CONV_ID is read here, by resolveIntent; whether the chat is a
	 * group or a service is taken from the stored conversation in initConversationInfor, not from
	 * the intent.
	 */
	public static final String INTENT_CONV_ID = "conv_id";
	public static final String INTENT_IS_GROUP = "is_group";
	public static final String INTENT_IS_SERVICE = "is_service";
	public static final String INTENT_IMAGE_PATH = "image_path";
	public static final String INTENT_MESSAGEID = "message_id";
	public static final String INTENT_MESSAGEID_INDEX = "message_id_index";
	public static final String INTENT_IMAGEMESSAGE_LIST = "message_image_list";
	/**
	 * The forward button refuses a larger selection with a notice instead of opening the share
	 * picker: 20 messages still go through, 21 do not.
	 */
	public static final int MAX_FORWARD_ITEM_COUNT = 20;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 * INTENT_RESULT_FORWARD_TO serves the select mode's forward button and
	 * INTENT_RESULT_FORWARD_TO_ONE the long-press menu; the attach menu's codes 200, 10, 11 and 8
	 * arrive in the same switch.
	 */
	public static final int INTENT_RESULT_INVITE_USERS = 1;
	public static final int INTENT_RESULT_FORWARD_TO = 2;
	public static final int INTENT_RESULT_FORWARD_TO_ONE = 3;
	public static final int INTENT_RESULT_CHOOSE_PICTURE = 4;
	public static final int INTENT_RESULT_TAKE_PHOTO = 5;
	public static final int INTENT_RESULT_CHOOSE_ATTACHEMENT = 6;
	
	/**
	 * Page size of each message query. A page that comes back shorter, for example 12 rows, means
	 * no older messages remain: mLoadDataFinished is set and the list's pull-to-refresh scrolling
	 * is turned off.
	 */
	private static final int LOAD_MSG_DEFAULT_COUNT = 20;
	
	/**
	 * Action ids of the long-press menu. showContextMenu keeps them in a list parallel to the
	 * labels, so the tapped index maps back to its action whichever items the message allowed.
	 */
	private static final int CONTEXT_MENU_CALL = 1;
	private static final int CONTEXT_MENU_RESEND = 2;
	private static final int CONTEXT_MENU_COPY = 3;
	private static final int CONTEXT_MENU_DEL = 4;
	private static final int CONTEXT_MENU_FROWARD = 5;
	private static final int CONTEXT_MENU_SHARE = 6;
	private static final int CONTEXT_MENU_ADD_CONTACT = 7;
	
	
	/**
	 * Message.what values for QueryHandlerThread. Its startQuery drops a request whose type is
	 * still queued, so two requests of one type made before the first runs give a single query.
	 */
	private static final int QUERY_TYPE_INIT_CONVINFO = 0x1;
	private static final int QUERY_TYPE_LOAD_DATA = 0x2;
	private static final int QUERY_TYPE_LOAD_HISTORY_DATA = 0x3;
	private static final int QUERY_CONV_INFO = 0x4;
	private static final int QUERY_UPDATE_CONTACTS_INFO = 0x5;
	private static final int QUERY_UPDATE_VCARDS_INFO = 0x6;
	
	private String TAG = MsgListActivity.class.getSimpleName();
	
	/**
	 * Carries query results and UI events to processHandlerMsg on the main thread; initData builds
	 * a new one for each conversation.
	 */
	private MsgListHandler m_uiHandler;
		
	private TextView m_groupConvNameTV;
	private ImageButton m_convManagerBnt; 
	private ImageButton m_convDialBnt;
	private ImageView m_voiceModelIcon;
	
	private View m_footerLayout;
	private View m_sendMsgLayout;
	private ImageView m_selectedFaceBnt;
	private SmiliesEditText m_smiliesEditText;
	private ImageView m_sendBnt;
	
	private View m_footerRecordLayout;
	private ImageButton m_dialImgBnt;
	private ImageButton m_selectedOthersBnt;
	private View m_recordBnt;
	private ImageView m_recordIcon;
	private TextView m_recordTipTv;
	
	private PullToRefreshListView m_listView;
	private MsgListAdapter m_adapter;
	/**
	 * Rows the adapter shows; the same instance is passed to MsgListAdapter, so it is emptied and
	 * refilled rather than replaced. It holds messages and synthetic time-tip rows and is read
	 * both by index and by message serial.
	 */
	private IndexedList m_allMsgsData;
	/**
	 * Id of the oldest loaded message, taken from the first item of each non-empty page.
	 */
	private long m_lastLoadMsgId = 0;
	/**
	 * Oldest loaded message; the history query starts from its serial and time to fetch the page
	 * before it.
	 */
	private BaseMessage m_firstLoadMsg;
	/**
	 * True once no older messages remain; onRefresh then completes the pull at once instead of
	 * querying.
	 */
	private boolean mLoadDataFinished = false;
	/**
	 * When set, onStop records the scroll position, and the next loadListData restores it if this
	 * id is the open conversation or scrolls to the bottom otherwise; loadListData then clears it
	 * together with both saved values.
	 */
	String m_rememberViewMsgInConvId = null;
	/**
	 * First visible position and its child's top offset, saved by onStop and given to
	 * setSelectionFromTop; -1 when nothing is saved.
	 */
	private int m_remberFirstPosition = -1;
	private int m_remberDistinceToTop = -1;
	private ProgressBar m_loadMsgBar;
	private TextView m_tipReceiveMsg;
	/**
	 * Serial of the message the new-message banner announces, null while hidden;
	 * getTipMsgSerialNum hands it out.
	 */
	private String m_tipMsgSerialNo = null;
	/**
	 * When the banner was last shown; HIDDEN_TIP_NEWMSG_TIMER hides it only once 30000 ms have
	 * passed since then.
	 */
	private long m_showTipMsgTime = 0;
	/**
	 * Requests one full reload on the next onResume: initData sets it so the first resume loads
	 * the list, and setRefreshFlag sets it for list-changing events that arrive while paused.
	 */
	private boolean isNeedLoadDataRepeat = false;
	
	
	private FragmentManager m_fragmentManager;
	
	private View m_attachZoneLayout;
	private View m_attachLayout;
	private View m_stickerLayout;
	/**
	 * Path of the photo being taken. onSaveInstanceState keeps it under "img" so it survives the
	 * screen being recreated while the camera runs; the INTENT_RESULT_TAKE_PHOTO result reads it
	 * and sets it back to null.
	 */
	public String m_takePhotoTempName = null;
	private ImageView m_voiceImage;
	private FrameLayout m_recordLayout;
	private LinearLayout m_recordBtnLayout;
	private ImageView m_recordBtn;
	private TextView m_recordText;
	private MsgFragmentItem m_attachFragmentItem;
	private EmojiStickerFragment m_stickerFragment;
	
	private boolean m_recording = false;
	private boolean isSendTimerVoiceMsg = false;
	/**
	 * When true, a recorded voice note can be handed to SetTimerActivity instead of being sent,
	 * and the upper record area splits into a timer half and a discard half; initData sets it to
	 * false.
	 */
	private boolean isHasTimerSendCapability = false;
	
	private Dialog confirmDialog;
    private ImageView imgPreview;
    private TextView dialogTitle;
    private Button btnOk;
    private Button btnCancel;
	
	public String m_currConvId = null;
	public boolean mIsGroup = false;
	public boolean isService = false;
	/**
	 * Replaced by initConversationInfor on both the main and the query thread and read on the main
	 * thread, hence volatile; the query thread edits its member list under m_convInfoLock.
	 */
	private volatile Conversation m_currConvObj = null;
	/**
	 * True between onResume and onPause. MsgListHandler and MessageCallBack read it to choose
	 * between applying a message now and only recording it.
	 */
	private boolean isMsgListWinOpened = false;
    /**
     * One instance, so unSubEventCenter removes from every topic exactly what subEventCenter
     * added.
     */
    private MessageCallBack m_messageCallBack = new MessageCallBack();
	/**
	 * False when no stored conversation existed and initConversationInfor built a placeholder; the
	 * peer's profile is then not requested.
	 */
	private boolean isConversationExist = true;
	/**
	 * Keyboard state last reported by the root ResizeLayout; it decides whether the send button
	 * toggles the attach panel and which image the button shows.
	 */
	private boolean m_isOpen = false;
	/**
	 * Whether the current press began on the record button; when false, the move and up events of
	 * that press are ignored.
	 */
	private boolean m_isContain = false;
	/**
	 * False when a press came within 500 ms of the previous one; such a press neither starts nor
	 * ends a recording.
	 */
	private boolean m_isOntouch = true;
	/**
	 * Profile ids whose contacts and profiles are looked up. The query thread fills it and
	 * startQuery snapshots it, both under m_convInfoLock.
	 */
	private List<String> m_recordE164Nums;
	private RelativeLayout m_listContent;
	private ResizeLayout m_rootView;
	private Bitmap m_bgBitmap;
	private RelativeLayout m_keepScreenOn;
	private int m_screenHeight = 0;
	private int m_screenWidth = 0;
	/**
	 * Screen size read from the common config, used as the target size when the background picture
	 * is loaded.
	 */
	private Point m_point;
	//record
	private QueryHandlerThread m_queryThread;
	/** Guards the number list and conversation members shared with the query thread. */
	private final Object m_convInfoLock = new Object();
	/**
	 * Panel the user asked for while the keyboard was up: 1 voice record, 2 stickers, 0 none. The
	 * keyboard listener opens it once the keyboard reports closed, then resets it to 0.
	 */
	private int m_pressBotton;
	private RecordPopupWindow m_recordPopupWindow;
	private View m_titleBar;
	private ImageView m_line;
	/**
	 * Static, so every instance of the screen shares these three; initData gives them fresh values
	 * for each conversation. The maps are keyed by profile id.
	 */
	static Map<String, Contact> m_convContacts;
	static Map<String, BaseProfile> m_convVcards;
	static SpecialService m_convSpecialObj;
	private Device m_device;
	
	private NIMAccount m_currAccount;
	private MessageManager m_mmsManager;
	private String m_myProfileId;
	private ContactManager m_contactManager;
	private NIMProfileManager m_vcardManager;
	private AudioManager m_audioManager;
	/**
	 * Message picked in the long-press menu for forwarding; the INTENT_RESULT_FORWARD_TO_ONE
	 * result forwards it.
	 */
	private BaseMessage m_currMsgObj;
	/**
	 * Selection of the select mode, the same list the adapter reads to draw check boxes. The
	 * forward button leaves it filled for onActivityResult to read after the picker returns.
	 */
	private List<BaseMessage> mCheckList;
	private TextView m_check_edit_count;
	private RelativeLayout mLayoutCheckEdit;
	private ImageView mImgCopy;
	private ImageView mImgDelete;
	private ImageView mImgForwarding;
	private View mTxtWithdraw;
	/** The group's members offered when "@" is typed, and where that "@" stands in the field. */
	private MsgAtFragmentItem m_atFragment;
	/** The key of the span that keeps a picked member's tag under the "@name" the field shows. */
	private static final String AT_TAG = "at.tag";
	/**
	 * Index of the '@' that a picked member replaces; rewritten on every call of showAtMembers
	 * because the item listener is created only once.
	 */
	private int m_atPosition;

	//popupWindow init
	private int[] m_recordLocation = new int[2];
	/**
	 * Touch zones of the record button, rebuilt by creatRect on every touch event from the current
	 * layout.
	 */
	private Rect m_btnRect = new Rect();
	private Rect m_layoutRect = new Rect();
	private Rect m_tipMoveRect = new Rect();
	private Rect m_tipCancelRect = new Rect();
	private int m_minHeightToAlarm;
	/**
	 * Down time of the previous press on the record layout; a new press counts only when it starts
	 * more than 500 ms later.
	 */
	private long m_touchTime;
	
	/**
	 * Copy of the picked picture paths, read later by the background task that resizes and sends
	 * them.
	 */
	private ArrayList<String> m_sendPath = new ArrayList<String>();
	private GalleryAsyncImageLoader m_asyncImageLoader;
	
	//alarm camtalk
	private Rect m_camtalkAlarmRect = new Rect();
	private Rect m_camtalkCancelRect = new Rect();
	/**
	 * Zone the finger is over while recording: 0 the record layout, 1 the band just above it, 2
	 * the cancel band, 3 the timer half, 4 the discard half. ACTION_MOVE sets it, the release acts
	 * on it, and showSendMsgDialog discards the note when it is 2.
	 */
	private int m_moveRect = 0;
	private boolean m_voicMode;
	private InputMethodManager m_inputMethodManager;
	private ClipboardManager m_clipboardManager;
	//long click
	private boolean m_longCilck = false;
	private ProgressDialog m_progressDialog;
	private FreeppAdView mFreeppAdView;
	private Button mCloseAdButton;
	/**
	 * True while the user drags or flings the list; automatic jumps to the bottom after an image
	 * load, a download or an opened panel are skipped then.
	 */
	private boolean isScrollStatus;

	// shows the record / sticker panels and switches the send button image
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 and 2 are posted by the keyboard listener once the keyboard has closed and
			// show the voice or sticker panel asked for; 3 to 5 set the send button: 3 when there
			// is text, 4 (attach) when empty with the keyboard closed, 5 (disabled) when empty
			// with it open.
			switch (msg.what) {
			case 1:
				m_recordLayout.setVisibility(View.VISIBLE);
				// The list has a refresh header at index 0, so rows sit at list positions 1 to
				// size and the last row is visible when the last visible position equals size;
				// with 30 rows that is position 30. Only then is the list kept at the bottom as
				// the panel grows.
				if(m_allMsgsData.size() == m_listView.getLastVisiblePosition() && !isScrollStatus) {
					m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
				}
				break;
			case 2:
				m_stickerFragment.show();
				m_stickerLayout.setVisibility(View.VISIBLE);
				if(m_allMsgsData.size() == m_listView.getLastVisiblePosition() && !isScrollStatus) {
					m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
				}
				break;
			case 3:
				m_sendBnt.setImageResource(R.drawable.btn_send_message);
				break;
			case 4:
				m_sendBnt.setImageResource(R.drawable.btn_choose_file);
				break;
			case 5:
				m_sendBnt.setImageResource(R.drawable.btn_send_message_dissable);
				break;
			default:
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long startTime = System.currentTimeMillis();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mms_msg_list);
		// Published before the views are set up; onDestroy clears it only if it still points to
		// this screen.
		instance = this;
		
		Freepp.getConfig().put("key.last.tab.tag", "mms");
		
		// initUI comes first because resolveIntent's initData and setListeners use the views and
		// fragments it finds.
		initUI();
		
		resolveIntent(getIntent());
		
		// Subscribing last means events reach processHandlerMsg only once the handler, adapter and
		// row list exist.
		subEventCenter();
		
		Print.d(TAG, String.format("onCreate--execute time=%s", System.currentTimeMillis()-startTime));
		
	}
	
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		long startTime = System.currentTimeMillis();
		
		// A reused screen switches conversation here: resolveIntent runs initData again, which
		// rebuilds the rows, adapter, handler and lookup maps for the new id, and setListeners
		// sets the listeners again.
		resolveIntent(intent);
		
		Print.d(TAG, String.format("onNewIntent--execute time=%s", System.currentTimeMillis()-startTime));
	}
	
	private void resolveIntent(Intent intent) {
		long startTime = System.currentTimeMillis();
		m_currConvId = intent.getStringExtra(INTENT_CONV_ID);
		m_currAccount = NIMAccountManager.getInstance().getCurrentAccount();
		m_myProfileId = Util.getCurrentProfileId();
		// Closes the screen when there is no conversation id, no signed-in account, or the id is
		// the user's own profile.
		if (TextUtils.isEmpty(m_currConvId)|| m_currAccount == null) {
			finish();
			return;
		} else if (m_myProfileId.equals(m_currConvId)) {
			finish();
			return;
		}
		// Reached only for a usable conversation; everything after depends on the data initData
		// builds.
		initData();
		setListeners();
		Print.d(TAG, "resolveIntent() -- use time=" + (System.currentTimeMillis() - startTime));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		long startTime = System.currentTimeMillis();
		
		// Set before the queries below so their results, which arrive through MsgListHandler, are
		// applied and not dropped.
		isMsgListWinOpened = true;
		// Download and upload listeners are registered only while visible; onPause removes them.
		HttpCallbackManager.getInstance().registDownLoadListener(this);
		HttpCallbackManager.getInstance().registUpLoadListener(this);
		ImageAsyncLoader.registerDelayListener(this);
		
		// Clears this chat's notification and tells the message manager not to notify for it while
		// the screen shows; onPause passes null to end that.
		m_mmsManager.cancelNotify(m_currConvId);
		m_mmsManager.setNotNeedSendNotifyConvId(m_currConvId, m_myProfileId);
		hiddenTipMsg();
		// Members may have changed while away, so conversation info is reloaded; contacts are
		// queried again only when ids are known but no contact was found yet. The lock is held
		// because the query thread may be rewriting the id list.
		startQuery(QUERY_CONV_INFO);
		synchronized (m_convInfoLock) {
			if(m_recordE164Nums.size() > 0 && m_convContacts.size() == 0) {
				startQuery(QUERY_UPDATE_CONTACTS_INFO);
			}
		}
		
		// A reload flagged by initData or by events missed while paused runs once here and the
		// flag is cleared.
		if(isNeedLoadDataRepeat) {
			isNeedLoadDataRepeat = false;
			startQuery(QUERY_TYPE_LOAD_DATA);
		}
		
		// Redraws the rows, which onStop had the adapter release.
		m_adapter.notifyDataSetChanged();
		
		Print.d(TAG, String.format("onResume--execute time=%s", System.currentTimeMillis()-startTime));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the auto-scroll timer and re-enables the buttons a recording press disabled, in
		// case the screen was left mid-press.
		stopTimer();
		setClickables(true);
		isMsgListWinOpened = false;
		long startTime = System.currentTimeMillis();
		
		HttpCallbackManager.getInstance().unRegistDownLoadListener(this);
		HttpCallbackManager.getInstance().unregistUpLoadListener(this);
		isScrollStatus = false;
		isNeedLoadDataRepeat = false;
		
		// Ends the notification suppression started in onResume and marks this chat's messages
		// read.
		m_mmsManager.setNotNeedSendNotifyConvId(null, m_myProfileId);
		m_mmsManager.updateMsgHasRead(m_currConvId, m_myProfileId);
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
		// Closes any recording popup and resets the record button and zones, so a press cut short
		// by the pause does not stay in recording state.
		m_recordPopupWindow.stopRecorderDialog();
		initRecordParam();
		
		Print.d(TAG, String.format("onPause--execute time=%s", System.currentTimeMillis()-startTime));
	}
	
	@Override
	protected void onStop() {
		
		long startTime = System.currentTimeMillis();
		
		super.onStop();
		
		//save draft
		saveDraft();
		
		// Stops any playing voice note and forgets the one waiting to play after its download.
		AudioHelper.getInstance().stopVoiceMessage();
		lastVoiceSerialNum = null;
		
		// Saves the scroll position for loadListData to restore. This only happens when
		// m_rememberViewMsgInConvId is set, and it needs at least one visible child.
		if(null != m_rememberViewMsgInConvId) {
			m_remberFirstPosition = m_listView.getFirstVisiblePosition();
			m_remberDistinceToTop = m_listView.getChildAt(0).getTop();
		}
		
		// Closes open panels (type 0) so the screen comes back in typing mode.
		changeFragmentState(false, 0);
		
		// Lets the adapter free what it holds for the rows; onResume redraws them with
		// notifyDataSetChanged.
		m_adapter.releaseResource();
		
		Print.d(TAG, String.format("onStop--execute time=%s", System.currentTimeMillis()-startTime));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setClickables(true);
		unSubEventCenter();
		// Another screen may already have replaced the static reference, so it is cleared only if
		// it is still this one.
		if (instance == this) {
			instance = null;
		}
		
		long startTime = System.currentTimeMillis();
		
		m_attachFragmentItem = null;
		// Drops the @ watcher, which refers to this screen.
		m_smiliesEditText.addAtWatcherListener(null);
		m_isRefresh = false;
		// Quitting the looper discards any query still queued.
		if (null != m_queryThread) {
			m_queryThread.quit();
			m_queryThread = null;
		}
		if (null != mFreeppAdView) {
			mFreeppAdView.unregistReceiver();
		}
		Print.d(TAG, String.format("onDestroy--execute time=%s", System.currentTimeMillis()-startTime));
	}
	
	@Override
	protected void finalize() throws Throwable {
		Print.d(TAG, "finalize--executed.");
		super.finalize();
	}
	
	//save data to prevent resource kill
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys "img", "group" and "service" are read back, and then removed, by
		// onRestoreInstanceState.
		if(!TextUtils.isEmpty(m_takePhotoTempName)) {
			outState.putString("img", m_takePhotoTempName);
		}
		
		outState.putBoolean("group", mIsGroup);
		outState.putBoolean("service", isService);
	}
	//restore data when oncreate destroyed
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each key is copied back only if present; the photo path lets a camera result delivered
		// to a recreated screen still find its file.
		if(savedInstanceState.containsKey("img")) {
			m_takePhotoTempName = savedInstanceState.getString("img");
			savedInstanceState.remove("img");
		}
		
		if(savedInstanceState.containsKey("group")) {
			mIsGroup = savedInstanceState.getBoolean("group");
			savedInstanceState.remove("group");
		}
		
		if(savedInstanceState.containsKey("service")) {
			isService = savedInstanceState.getBoolean("service");
			savedInstanceState.remove("service");
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Opens the group settings for this conversation.
		case R.id.imgbnt:{
			Intent manageIntent = new Intent(this, GroupManagerActivity.class);
			manageIntent.putExtra("conv_id", m_currConvId);
			Print.d("Test", "numbers="+ConvMsgUtil.joinProfileIds(m_currConvObj.getConvUserPids()));
			startActivity(manageIntent);
		}
			break;
			
		// Voice toggle. m_pressBotton is set to 1 first so that, if the keyboard was up, the
		// keyboard listener shows the record panel once it closes; with the keyboard already
		// closed the panel is shown here.
		case R.id.iv_mms_voice:
				m_pressBotton = 1;
				// Closed: hide the keyboard and other panels (type 4) and show the record panel.
				// Open: go back to the keyboard, hide the panel and grey the send button.
				if(m_recordLayout.getVisibility() == View.GONE) {
					m_voiceImage.setImageResource(R.drawable.btn_mms_keyboard);
					changeFragmentState(true, 4);
					if(!m_isOpen){
						m_recordLayout.setVisibility(View.VISIBLE);
					}
				}else{
					m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
					m_inputMethodManager.showSoftInput(m_smiliesEditText, 0);
					m_recordLayout.setVisibility(View.GONE);
					m_sendBnt.setImageResource(R.drawable.btn_send_message_dissable);
				}
			break;
			
		// Sticker toggle. m_pressBotton 2 lets the keyboard listener show the panel if the
		// keyboard was open, since changeFragmentState only shows it directly while the keyboard
		// is closed.
		case R.id.btn_choose_face:
			m_pressBotton = 2;
			if(m_stickerLayout.getVisibility() == View.GONE) {
				if (m_stickerFragment == null ) {
					m_stickerFragment = new EmojiStickerFragment();
				}
				m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
				m_selectedFaceBnt.setImageResource(R.drawable.btn_mms_smileface_pressed);
				changeFragmentState(true, 1);
			} else {
				changeFragmentState(false, 1);
				m_selectedFaceBnt.setImageResource(R.drawable.ic_mms_choose_face);
			}
			
			break;
			
		// The send button has two roles: with no text and the keyboard closed it toggles the
		// attach panel; otherwise it sends the text, if any.
		case R.id.btn_send:
			String content = m_smiliesEditText.getText().toString().trim();
			// Empty text with the keyboard open falls to the else branch and does nothing, there
			// being no text to send.
			if (TextUtils.isEmpty(content) && !m_isOpen) {
				if (m_attachFragmentItem == null) {
					Print.d(TAG, "create mms fragment which is null");
					m_attachFragmentItem = new MsgFragmentItem();
				}
				if (m_attachZoneLayout.getVisibility() == View.GONE) {
                    changeFragmentState(true, 2);
                    m_attachFragmentItem.show();
                } else {
                    m_attachFragmentItem.hide();
                    changeFragmentState(false, 2);
                }
				Print.d(TAG, String.format("location listview position--onclick choose file--bottom, size=%d", m_allMsgsData.size()));
				m_voiceImage.setImageResource(R.drawable.btn_mms_voice_normal);
				m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
			} else {
				if (!TextUtils.isEmpty(content)) {
					// The emptiness test reads the plain field, but getSendText sends each picked
					// "@name" as its member tag, so "@Ann hi" goes out as "<@ id /> hi" with that
					// member's id.
					MessageOfText msgObj = MessageOfText.buildSendTextMsg(m_currConvId,
							getSendText().trim(), m_currConvId, m_myProfileId);
					if (msgObj != null) {
						msgObj.setGroup(mIsGroup);
						msgObj.setBroadcast(isService);
						m_mmsManager.sendMms(msgObj, "");
					}
					// The field is cleared only when something was sent.
					m_smiliesEditText.setText(null);
				}
			}
			
			break;
			
		// A group first shows a list of members to pick; a one-to-one chat dials the peer id.
		case R.id.btn_mms_dial:
			if(mIsGroup) {
				showSelectedMembersDialog();
			} else {
				NotifiProcess.dial(this, m_currConvId);
			}
			break;
			
		// Toggles the attach panel whatever the text, and keeps the list at the bottom while it
		// opens or closes.
		case R.id.btn_choose_file:
			if (m_attachFragmentItem == null) {
				Print.d(TAG, "create mms fragment which is null");
				m_attachFragmentItem = new MsgFragmentItem();
			}
			if (m_attachZoneLayout.getVisibility() == View.GONE) {
                changeFragmentState(true, 2);
                m_attachFragmentItem.show();
            	} else {
                m_attachFragmentItem.hide();
                changeFragmentState(false, 2);
            }
			Print.d(TAG, String.format("location listview position--onclick choose file--bottom, size=%d", m_allMsgsData.size()));
			m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
			break;
			
		case R.id.iv_dial:
			if(mIsGroup) {
				showSelectedMembersDialog();
			} else {
				NotifiProcess.dial(this, m_currConvId);
			}
			break;
		}
		
	}
	
	
	/**
	 * Packs the conversation id and the group and service flags under "conv_id", "is_group" and
	 * "is_service".
	 */
	Bundle getConverionInfo() {
		Bundle bundle = new Bundle();
		bundle.putString("conv_id", m_currConvId);
		bundle.putBoolean("is_group", mIsGroup);
		bundle.putBoolean("is_service", isService);
		return bundle;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Print.d("Test","keycode="+keyCode);
		// keyCode 24 and 25 adjust the voice-call stream with the system volume bar and fall
		// through to return true, so the default handling does not also run.
		if(keyCode == 24){
			m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
		}else if(keyCode == 25){
			m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back closes an open panel first, then select mode, and only when neither is open
			// saves the draft and leaves. Example: back with the sticker panel open closes it and
			// returns true; a second back saves and finishes.
			m_pressBotton = 0;
			m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
			
			if(!mIsGroup) {
				if(null != m_device) {
					switch (m_device.getDeviceType()) {
					// A CAMTALK peer keeps its record panel always shown, so back leaves at once
					// after saving the draft.
					case CAMTALK:
						saveDraft();
						return super.onKeyDown(keyCode, event);
	
					default:
						if(m_attachZoneLayout.getVisibility() == View.VISIBLE || m_stickerLayout.getVisibility() == View.VISIBLE 
								|| m_recordLayout.getVisibility() == View.VISIBLE) {
							changeFragmentState(false, 0);
						} else if(mLayoutCheckEdit.getVisibility() == View.VISIBLE) {
		                    changeFragmentState(false, 5);
		                } else {
							saveDraft();
							return super.onKeyDown(keyCode, event);
						}
						break;
					}
				} else {
					if(m_attachZoneLayout.getVisibility() == View.VISIBLE || m_stickerLayout.getVisibility() == View.VISIBLE 
							|| m_recordLayout.getVisibility() == View.VISIBLE) {
						changeFragmentState(false, 0);
					} else if(mLayoutCheckEdit.getVisibility() == View.VISIBLE) {
	                    changeFragmentState(false, 5);
	                } else {
						saveDraft();
						return super.onKeyDown(keyCode, event);
					}
				}
				
			} else {
				if(m_attachZoneLayout.getVisibility() == View.VISIBLE || m_stickerLayout.getVisibility() == View.VISIBLE 
						|| m_recordLayout.getVisibility() == View.VISIBLE) {
					changeFragmentState(false, 0);
				} else if(mLayoutCheckEdit.getVisibility() == View.VISIBLE) {
                    changeFragmentState(false, 5);
                } else {
					saveDraft();
					return super.onKeyDown(keyCode, event);
				}
			}
		
			
		}else{
			return super.onKeyDown(keyCode, event);
		}
		// Every handled key, a closed panel included, is consumed here.
		return true;
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled picker changes nothing.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				// The picked ids come back comma-joined; showApplyConvDialog asks for a name and
				// creates a group of them with this peer.
				case INTENT_RESULT_INVITE_USERS:
					String returnNumbers = data
							.getStringExtra("selected_user_nums");
					if(!TextUtils.isEmpty(returnNumbers)) {
						showApplyConvDialog(returnNumbers);
					}
					break;
				// Forwards the selection to one conversation, leaving out sent files that can no
				// longer be read. Text, stickers and received messages always go. A sent file with
				// sender status 5 or 1 goes only if its local file exists or it has a remote file
				// path; otherwise it is counted.
				case INTENT_RESULT_FORWARD_TO:
					final String convid = data.getStringExtra("selected_conv");
					if (!TextUtils.isEmpty(convid)) {
						final List<BaseMessage> checkList = new ArrayList<BaseMessage>();
						
						//transmit selections
						int count = 0;
						// Example: three picked, one a failed picture with no local file and no
						// remote path: count becomes 1, a dialog says so, and the other two are
						// forwarded when it is confirmed.
						for (BaseMessage baseMsg : mCheckList) {
							if (!baseMsg.getMime().startsWith("text/") && !baseMsg.getMime().startsWith("sticker/")) {
								if (baseMsg.getDirection() == 2) {
									checkList.add(baseMsg);
								} else {
									String path = baseMsg.getFileLocal();
									if (baseMsg.getSenderStatus() == 5 || baseMsg.getSenderStatus() == 1) {
										if (TextUtils.isEmpty(path)) {
											if (TextUtils.isEmpty(baseMsg.getFilePath())) {
												count++;
											} else {
												checkList.add(baseMsg);
											}
										} else {
											if (new File(path).exists()) {
												checkList.add(baseMsg);
											} else {
												if (TextUtils.isEmpty(baseMsg.getFilePath())) {
													count++;
												} else {
													checkList.add(baseMsg);
												}
											}
										}
									} else {
										checkList.add(baseMsg);
									}
								}
								
							} else {
								checkList.add(baseMsg);
							}
						}
						
						// With nothing left out every message is forwarded at once; otherwise the
						// count is shown first and forwarding waits for the confirm button.
						if (count == 0) {
							for (BaseMessage baseMsg : checkList) {
								m_mmsManager.forwardMsg(baseMsg, Collections.singletonList(convid));
							}
						} else {
							String message = getString(R.string.STR_MMS_MSG_FORAWRD_ERROR, count);
							new AlertDialog.Builder(MsgListActivity.this).setMessage(message)
							.setPositiveButton(R.string.register_config_btnconfirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									for (BaseMessage baseMsg : checkList) {
										m_mmsManager.forwardMsg(baseMsg, Collections.singletonList(convid));
									}
								}
							}).create().show();
						}
					}
				break;
				// Forwards the single message stored by the long-press menu.
				case INTENT_RESULT_FORWARD_TO_ONE:
					final String convid1 = data.getStringExtra("selected_conv");
					if (!TextUtils.isEmpty(convid1)) {
						m_mmsManager.forwardMsg(m_currMsgObj, Collections.singletonList(convid1));
					}
				break;
				// 200: the album of the attach menu (PhotoPickActivity): its pictures, or a video, in the
				// camera SDK's parameters, sent as the gallery's choice is.
				case 200: {
					CameraSdkParameterInfo picked = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
					if (picked != null && picked.getImage_list() != null && !picked.getImage_list().isEmpty()) {
						if (picked.isVideo()) {
							data.setData(Uri.fromFile(new File(picked.getImage_list().get(0))));
						} else {
							data.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, picked.getImage_list());
						}
						onActivityResult(INTENT_RESULT_CHOOSE_PICTURE, resultCode, data);
					}
					break;
				}
				// 10: the camera of the attach menu (VideoRecoder2Activity): a recorded video is sent as a
				// picked one, a photo is confirmed as one taken with the system camera.
				case 10: {
					String recorded = data.getStringExtra("filename");
					if (recorded != null && recorded.endsWith("mp4")) {
						onActivityResult(INTENT_RESULT_CHOOSE_PICTURE, resultCode, data.setData(Uri.fromFile(new File(recorded))));
					} else {
						m_takePhotoTempName = recorded;
						onActivityResult(INTENT_RESULT_TAKE_PHOTO, resultCode, data);
					}
					break;
				}
				// A list of picture paths means pictures; without one, the uri of a picked video
				// is sent as a video message, its duration read from the file.
				case INTENT_RESULT_CHOOSE_PICTURE:
					ArrayList<String> m_selectList = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
					// The attach menu's video pick (MsgFragmentItem.MESSAGE_VIDEO_RESULT) shares this
					// code and answers with the video's uri instead of a picture list.
					if (m_selectList == null && data.getData() != null) {
						String videoPath = FileChooser.getAbsolutePathFromUri(this, data.getData());
						if (!TextUtils.isEmpty(videoPath)) {
							MessageOfVideo videoMsgObj = MessageOfVideo.buildSendVideoMsg(m_currConvId, videoPath,
									m_currConvId, m_myProfileId, MediaHelper.GetDuration(Uri.fromFile(new File(videoPath))));
							videoMsgObj.setGroup(mIsGroup);
							m_mmsManager.sendMms(videoMsgObj, "");
						}
						break;
					}
					// The paths are copied into m_sendPath because the background task below reads
					// them after this method returns.
					m_sendPath.clear();
					for (int i= 0;i<m_selectList.size();i++) {
						String m_path = m_selectList.get(i);
						new File(m_path).exists();
						m_sendPath.add(m_path);
					}
					
					// An empty pick, or missing or full external storage, stops before any work;
					// the storage cases post a message to the UI handler.
					if (m_selectList.size() == 0) {
						return ;
					}
					if (!SDCardUtil.getExternalStorageCard()) {
						Message msg = new Message();
						msg.what = MmsUiMessage.MSG_SEND_SD_NOT_EXIST;
						msg.obj = m_currConvId;
						m_uiHandler.sendMessage(msg);
						return;
					}
					if (!SDCardUtil.diskSpaceAvailable()) {
						Message msg = new Message();
						msg.what = MmsUiMessage.MSG_SEND_SD_ERROR;
						msg.obj = m_currConvId;
						m_uiHandler.sendMessage(msg);
						return;
					}
					// Resizing and saving run off the main thread. Each picture is scaled to fit
					// 1920x1920, saved as a new file and sent as an image message.
					ExecutorUtil.getLocalExecurot().execute(new Runnable() {
						
						@Override
						public void run() {

							for (int i = 0;i<m_sendPath.size();i++) {
								String m_path = m_sendPath.get(i);
								Bitmap newImageMap = null;
								
								try {
									newImageMap = ImageUtil.resizeBitmap(m_path, 1920, 1920);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// A picture that cannot be decoded stops the whole batch, while
								// one that cannot be saved skips only itself. Example: of three
								// picks, if the second cannot be decoded, the first is sent, a
								// failure toast shows and the third is never tried.
								if (newImageMap == null) {
									m_uiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
									break;
								}
								ConvMsgUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
								// Here requestCode is INTENT_RESULT_CHOOSE_PICTURE, so each
								// picture gets a new name, IMAGE_PATH plus tempimage_<current
								// millis>.jpg, and the picked file is left as it was.
								String tempImgName = requestCode == INTENT_RESULT_CHOOSE_PICTURE ? String.format(Locale.US, "%stempimage_%d.jpg", ConvMMSConstant.IMAGE_PATH, System.currentTimeMillis()) : m_path;
								File imageFile = null;
								try {
									imageFile = ImageUtil.saveBitmap(newImageMap, tempImgName);
								} catch (IOException e) {
									Print.w(TAG, "Save resize image failed. info="+e.getMessage());
								}
								// The bitmap is recycled once written, whether or not the save
								// worked.
								newImageMap.recycle();
								String newImagePath = null;
								if(imageFile != null) {
									newImagePath = imageFile.getAbsolutePath();
								}
								if(TextUtils.isEmpty(newImagePath)) {
									m_uiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
									continue;
								}
								MessageOfImage imageMsgObj = MessageOfImage.buildSendImageMsg(m_currConvId, 
										newImagePath, m_currConvId, m_myProfileId);
								if(imageMsgObj != null) {
									imageMsgObj.setGroup(mIsGroup);
									imageMsgObj.setBroadcast(isService);
									m_mmsManager.sendMms(imageMsgObj, "");
								}
							}
						}
					});
					break;
					
			// A photo from the camera: resized in the background, then shown in a confirm window
			// before it is sent. The progress dialog stays until a handler message closes it.
			case INTENT_RESULT_TAKE_PHOTO: {
				// requestCode is INTENT_RESULT_TAKE_PHOTO in this case, so the path is the saved
				// m_takePhotoTempName, which is cleared at once so it is used only once.
				String imgPath = requestCode == INTENT_RESULT_CHOOSE_PICTURE ? FileChooser.getAbsolutePathFromUri(this,
						data.getData()) : m_takePhotoTempName;
				m_takePhotoTempName = null;
				if (TextUtils.isEmpty(imgPath) || (!new File(imgPath).exists()))
					break;
				final String s1 = imgPath;
				if (m_progressDialog != null) {
					m_progressDialog.dismiss();
				}
				m_progressDialog = new ProgressDialog(this);
				m_progressDialog.setMessage(getResources().getString(R.string.STR_REGISTER_FREEPP_WAIT));
				m_progressDialog.show();
				if (!SDCardUtil.getExternalStorageCard()) {
					Message msg = new Message();
					msg.what = MmsUiMessage.MSG_SEND_SD_NOT_EXIST;
					msg.obj = m_currConvId;
					m_uiHandler.sendMessage(msg);
					return;
				}
				if (!SDCardUtil.diskSpaceAvailable()) {
					Message msg = new Message();
					msg.what = MmsUiMessage.MSG_SEND_SD_ERROR;
					msg.obj = m_currConvId;
					m_uiHandler.sendMessage(msg);
					return;
				}
				ExecutorUtil.getLocalExecurot().execute(new Runnable() {
					
					@Override
					public void run() {
						Bitmap newImageMap = ImageUtil.resizeBitmap(s1, 1920,
								1920);
						if (newImageMap == null) {
							m_uiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
							return;
						}
						ConvMsgUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
						// With requestCode INTENT_RESULT_TAKE_PHOTO the name is s1 itself, so the
						// resized picture replaces the photo file; cancelling in the confirm
						// window deletes it.
						String tempImgName = requestCode == INTENT_RESULT_CHOOSE_PICTURE ? String.format(Locale.US, "%stempimage_%d.jpg", ConvMMSConstant.IMAGE_PATH, System.currentTimeMillis()) : s1;
						File imageFile = null;
						try {
							imageFile = ImageUtil.saveBitmap(newImageMap, tempImgName);
						} catch (IOException e) {
							Print.w(TAG, "Save resize image failed. info="+e.getMessage());
						}
						newImageMap.recycle();
						String newImagePath = null;
						if(imageFile != null) {
							newImagePath = imageFile.getAbsolutePath();
						}
						if(TextUtils.isEmpty(newImagePath)) {
							m_uiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
							return;
						}
						// The main thread closes the progress dialog and opens
						// showConfirmSendPhotoDialog with this path.
						Message msg = new Message();
						msg.what = MmsUiMessage.SHOW_CONFIRM_WINDOW;
						msg.obj = newImagePath;
						m_uiHandler.sendMessage(msg);
					}
				});
				break;
			}
			
			// 11: the name card of the attach menu (SelectContactListActivity): each picked contact is
			// sent as a card (its id, avatar and name), as ForwardingUtils builds one.
			case 11: {
				List<String> cardPids = ConvMsgUtil.parseProfileIds(data.getStringExtra("selected_user_freeppids"));
				String names = data.getStringExtra("selected_user_names");
				// Names come as one comma-joined string matched to the ids by index; an id without
				// a name is shown as itself. Example: ids [a, b] with names "Ann" send cards named
				// "Ann" and "b".
				String[] cardNames = names == null ? new String[0] : names.split(",");
				for (int i = 0; i < cardPids.size(); i++) {
					BaseProfile card = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(cardPids.get(i));
					// The avatar is taken from the stored profile when one exists, else left null.
					MessageOfContact cardMsgObj = MessageOfContact.buildSendContactMsg(m_currConvId, cardPids.get(i), m_currConvId,
							m_myProfileId, card != null ? card.getItemAvatarUrl() : null, i < cardNames.length ? cardNames[i] : cardPids.get(i));
					if (cardMsgObj != null) {
						cardMsgObj.setGroup(mIsGroup);
						m_mmsManager.sendMms(cardMsgObj, "");
					}
				}
				break;
			}
			// Both codes return a "filepath"; the file goes through showSendMsgDialog with
			// deleteWhenCancel false, so cancelling keeps the user's file.
			case INTENT_RESULT_CHOOSE_ATTACHEMENT:
			// 8: the file picker of the attach menu (FileSelectActivity), same "filepath" result.
			case 8: {
				String filePath = data.getStringExtra("filepath");
				if (!TextUtils.isEmpty(filePath)) {
					MessageOfAnyFile fileMsgObj = MessageOfAnyFile.buildSendAnyFileMsg(m_currConvId,
							filePath, m_currConvId, m_myProfileId);
					if (fileMsgObj != null) {
						showSendMsgDialog(fileMsgObj, false);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Full-screen preview of the resized photo. OK posts IMAGE_COMPRESS_SUCCESS, whose handler
	 * builds and sends the image message; cancel deletes the resized file, which for a camera
	 * photo is the photo itself.
	 */
	private void showConfirmSendPhotoDialog(final String newImagePath) {
		confirmDialog = new Dialog(this, R.style.DialogFullScreen);
		confirmDialog.setContentView(R.layout.mms_confirm_dialog);
		imgPreview = (ImageView) confirmDialog.findViewById(R.id.img_preview);
		// Decoded to screen size for the preview; a placeholder picture is shown when decoding
		// fails.
		Bitmap bgRes = ImageUtil.decodeThumbBitmapForFile(newImagePath, ScreenUtil.getInstance().getWidth(), ScreenUtil.getInstance().getHeight());
		if(bgRes != null) {
			imgPreview.setImageBitmap(bgRes);
		}
		else {
			imgPreview.setImageResource(R.drawable.ic_mms_msg_list_pic_default);
		}
		
		dialogTitle = (TextView) confirmDialog.findViewById(R.id.title);
		dialogTitle.setText(getText(R.string.STR_MMS_SEND_PHOTO));
		
		btnOk = (Button) confirmDialog.findViewById(R.id.confirm);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = MmsUiMessage.IMAGE_COMPRESS_SUCCESS;
				msg.obj = newImagePath;
				m_uiHandler.sendMessage(msg);
				
				if(confirmDialog != null &&confirmDialog.isShowing()) {
					confirmDialog.dismiss();	
				}
			}
		});
		
		btnCancel = (Button) confirmDialog.findViewById(R.id.returnbnt);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(confirmDialog != null &&confirmDialog.isShowing()) {
					confirmDialog.dismiss();	
				}
				File file = new File(newImagePath);
				if(file.exists()) {
					file.delete();
				}
			}
		});
		
		confirmDialog.show();
	}

	/**
	 * Called when the record popup's dialog goes away: a note with a path and a length above 0.5
	 * is offered for sending or scheduling, then the record state is reset. The length is an int,
	 * so 0 is dropped and 1 or more passes.
	 */
	@Override
	public void onRecordDialogDismiss() {
		int duration = m_recordPopupWindow.getRecordDuration();
		String path = m_recordPopupWindow.getRecordFilePath();
		if(path != null && duration > 0.5f) {
			MessageOfAudio msgObj = MessageOfAudio.buildSendAudioMsg(m_currConvId, 
					path, duration, m_currConvId, m_myProfileId);
			if(msgObj != null) {
				// With timer sending the note goes to SetTimerActivity as a parcel; otherwise
				// showSendMsgDialog confirms or sends it.
				if(isHasTimerSendCapability) {
					Intent intent = new Intent(this, SetTimerActivity.class);
					Bundle bundle	= new Bundle();  
					bundle.putParcelable("intent_basemsg", msgObj);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					showSendMsgDialog(msgObj, true);
				}
			}
		}
		initRecordParam();
			
	}

	@Override
	public void downloadCallBackListener(
			FileDownloadProgress fileDownloadProgress) {
		// Download request ids are the messages' serials; progress for a message not in the list
		// is ignored.
		String msgSerialNum = String.valueOf(fileDownloadProgress.getRequestId());
		BaseMessage msgObj = (BaseMessage) m_allMsgsData.get(msgSerialNum);
		if(msgObj == null) {
			return;
		}
		int process = fileDownloadProgress.getPercentage();
		m_adapter.refreshProgress(msgSerialNum, process);
	}

	@Override
	public void uploadCallBackListener(FileUploadProgress fileUploadProgress) {
	}

	@Override
	public void onLoadImageCompleteDelayNotify(int type,
			List<ImageResult> result) {
		// Asset-recommend and avatar loads leave message rows unchanged, so only other types
		// redraw the list.
		if (type != ImageRequest.TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH
				&& type != ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID) {

			m_adapter.notifyDataSetChanged();
			
			// Stickers and thumbnails change a row's height when they arrive, so if the last row
			// was showing and the user is not scrolling, the list is moved to the bottom again.
			if((type == ImageRequest.TYPE_REQ_MMSSTICKER_BY_IMGPATH || type == ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH) && m_allMsgsData.size() == m_listView.getLastVisiblePosition() && !isScrollStatus) {
				m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
			}
		}
	}
	
	private void initUI() {
		long startTime = System.currentTimeMillis();
		
		m_rootView = (ResizeLayout) findViewById(R.id.resizelayout);
		m_groupConvNameTV = (TextView)this.findViewById(R.id.title);
		m_convManagerBnt = (ImageButton)this.findViewById(R.id.imgbnt);
		m_convDialBnt = (ImageButton)this.findViewById(R.id.iv_dial);
		m_voiceModelIcon = (ImageView)this.findViewById(R.id.earing);
		
		m_footerLayout = this.findViewById(R.id.layout_footer);
		m_sendMsgLayout = this.findViewById(R.id.layout_sendmsg);
		m_selectedFaceBnt = (ImageView)this.findViewById(R.id.btn_choose_face);
		m_smiliesEditText = (SmiliesEditText)this.findViewById(R.id.Editor_msg_content);
		// The field reports a typed '@'; only group chats answer it by offering the members.
		m_smiliesEditText.addAtWatcherListener(new SmiliesEditText.AtWatcherListener() {
			@Override
			public void onTextChanged(String text, int selection, boolean isTrigger, int atPosition) {
				if (isTrigger && mIsGroup) {
					showAtMembers(atPosition);
				}
			}
		});
		m_sendBnt = (ImageView)this.findViewById(R.id.btn_send);
		
		m_footerRecordLayout = this.findViewById(R.id.layout_record);
		
		
		m_dialImgBnt = (ImageButton)this.findViewById(R.id.btn_mms_dial);
		m_selectedOthersBnt = (ImageButton)this.findViewById(R.id.btn_choose_file);
		m_recordBnt = this.findViewById(R.id.btn_record);
		m_recordIcon = (ImageView)this.findViewById(R.id.record_icon);
		m_recordTipTv = (TextView)this.findViewById(R.id.txt_record);
		
		m_listView = (PullToRefreshListView)this.findViewById(R.id.list);
		m_loadMsgBar = (ProgressBar)this.findViewById(R.id.loadingMsgList);
		m_tipReceiveMsg = (TextView)this.findViewById(R.id.tip_receivemsg);
		m_fragmentManager = this.getSupportFragmentManager();
		
		
		m_attachZoneLayout = this.findViewById(R.id.layout_attach);
		m_attachLayout = this.findViewById(R.id.layout_attach_fragment);
		m_stickerLayout = this.findViewById(R.id.layout_emoji_fragment);
		m_voiceImage = (ImageView)this.findViewById(R.id.iv_mms_voice);
		m_recordLayout = (FrameLayout)this.findViewById(R.id.layout_records);
		
		m_recordBtn = (ImageView)this.findViewById(R.id.iv_record_button);
		m_recordText = (TextView)this.findViewById(R.id.tv_record_message);
		m_recordBtnLayout = (LinearLayout)this.findViewById(R.id.layout_record_button);
		
		m_listContent = (RelativeLayout)this.findViewById(R.id.list_content);
		m_keepScreenOn = (RelativeLayout)this.findViewById(R.id.rel_keep_screen_on);
		m_titleBar = this.findViewById(R.id.title_bar);
		m_line = (ImageView)this.findViewById(R.id.iv_line);
		m_check_edit_count = (TextView) findViewById(R.id.edit_check_count);
        mLayoutCheckEdit = (RelativeLayout) findViewById(R.id.layout_check_edit);
        mImgCopy = (ImageView) findViewById(R.id.img_copy);
        mImgDelete = (ImageView) findViewById(R.id.img_delete);
        mImgForwarding = (ImageView) findViewById(R.id.img_forwarding);
        mTxtWithdraw = findViewById(R.id.txt_withdraw);
        
		// The attach and sticker fragments are added once here and afterwards only shown and
		// hidden by changeFragmentState.
		m_attachFragmentItem = new MsgFragmentItem();
		m_attachFragmentItem.setRlMeetting((LinearLayout) findViewById(R.id.rl_meetting));
		FragmentTransaction transaction = m_fragmentManager.beginTransaction();
		transaction.add(R.id.layout_attach_fragment, m_attachFragmentItem);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
		
		m_stickerFragment = new EmojiStickerFragment();
		FragmentTransaction transactionEmoji = m_fragmentManager.beginTransaction();
		transactionEmoji.add(R.id.layout_emoji_fragment, m_stickerFragment);
		transactionEmoji.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transactionEmoji.commit();
        
		Print.d(TAG, "initUI() -- use time=" + (System.currentTimeMillis() - startTime));
		
		// The ad and its close button exist only when ads are enabled; showAdButton and
		// closeAdButton act on this button.
		if (FreeppAdView.isEnableAdmob()) {
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);

			mFreeppAdView = (FreeppAdView) findViewById(R.id.msg_freepp_ad_view);
			mFreeppAdView.registReceiver();
			mFreeppAdView.loadAd();
			
			if (!mFreeppAdView.isDeviceXDpi()) {
				mCloseAdButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mFreeppAdView.closeAdView();
						mCloseAdButton.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	private void setListeners() {
		
		long startTime = System.currentTimeMillis();
		
		m_convManagerBnt.setOnClickListener(this);
		m_convDialBnt.setOnClickListener(this);
		m_selectedFaceBnt.setOnClickListener(this);
		m_sendBnt.setOnClickListener(this);
		m_dialImgBnt.setOnClickListener(this);
		m_selectedOthersBnt.setOnClickListener(this);
		m_voiceImage.setOnClickListener(this);
		
		// Sets the send image through m_handler (3 text, 5 empty with keyboard, 4 empty without)
		// and, when the keyboard closes, opens the panel recorded in m_pressBotton. The request is
		// reset either way, so it is honoured only on the next keyboard change.
		m_rootView.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener() {
			
			@Override
			public void getKeyBoardStatus(boolean isOpen, int differenceHeight) {
				m_isOpen = isOpen;
				String content = m_smiliesEditText.getText().toString().trim();
				if(isOpen) {
					if(!TextUtils.isEmpty(content)) {
						Message msg = new Message();
						msg.what = 3;
						m_handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 5;
						m_handler.sendMessage(msg);
					}
				} else {
					if(!TextUtils.isEmpty(content)) {
						Message msg = new Message();
						msg.what = 3;
						m_handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 4;
						m_handler.sendMessage(msg);
					}
					if(m_pressBotton == 1) {
						Message msg = new Message();
						msg.what = 1;
						m_handler.sendMessage(msg);
					} else if (m_pressBotton == 2) {
						Message msg = new Message();
						msg.what = 2;
						m_handler.sendMessage(msg);
					}
				}
				m_pressBotton = 0;
			}
		});
		
		// Touching the field returns to typing mode: panels close and the send image follows the
		// text. While the record popup is open the touch is consumed and the field left alone.
		m_smiliesEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isStickerOpen = false;
				if(!m_recordPopupWindow.getPopupWindowStatue()) {
					changeFragmentState(true, 0);
					m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
					String content = m_smiliesEditText.getText().toString().trim();
					if(!TextUtils.isEmpty(content)) {
						m_sendBnt.setImageResource(R.drawable.btn_send_message);
					} else {
						m_sendBnt.setImageResource(R.drawable.btn_send_message_dissable);
					}
					v.requestLayout();
				} else {
					isStickerOpen = true;
				}
				return isStickerOpen;
			}
		});
		
		// Press-and-hold recording. Every event rebuilds the touch zones; down starts a recording,
		// move tracks which zone the finger is over, and up sends, schedules or discards the note
		// according to that zone.
		m_recordBtnLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				creatRect();
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts only if it starts on the button and more than 500 ms after
					// the previous press. Example: a second tap 300 ms after the first sets
					// m_isOntouch false, so its move and up events do nothing.
					if(m_btnRect.contains(x, y)) {
						if(event.getDownTime() - m_touchTime > 500) {
							// Other buttons are disabled for the length of the press and enabled
							// again on release.
							setClickables(false);
							m_isOntouch = true;
							m_isContain = true;
							// No recording starts while one is running, during an app call or
							// during a system call.
							if(!m_recording && !UiOtherOperator.isFreePPTalk() && !CallUtil.isInSystemCall()) {
								m_recordBtn.setImageResource(R.drawable.btn_record_pressed);
								m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
								m_recordText.setText(R.string.MMS_RECORD_LOOSEN);
								m_recording = true;
								// A voice note that is playing is stopped before recording begins.
								String playFile = AudioHelper.getInstance().getPlayingMmsSerialNum();
								if(!TextUtils.isEmpty(playFile)) {
									m_adapter.controlAudioPlay(playFile, false);
								}
								m_recordPopupWindow.startRecord(v,m_recordLocation);
								
								if(isHasTimerSendCapability) {
									m_recordPopupWindow.setTip(getString(R.string.STR_SETTIME_FINGER_UP_TIP), true);
								}
							}
						} else {
							m_isOntouch = false;
						}
					}else {
						m_isContain = false;
					}
					// Saved for every down, accepted or not, so the 500 ms rule always measures
					// from the last press.
					m_touchTime = event.getDownTime();
					break;
				case MotionEvent.ACTION_UP:

					setClickables(true);
					// Only an accepted press that began on the button ends a recording, and only
					// when the popup's view mode is above 0.
					if(m_isContain && m_isOntouch) {
						m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
						m_recordText.setText(R.string.MMS_RECORD_PRESS);
						m_recordBtn.setImageResource(R.drawable.btn_record_normal);
						if(m_recordPopupWindow != null && m_recordPopupWindow.getRecordViewMode() > 0) {
							m_recordPopupWindow.dismiss();
							int duration = m_recordPopupWindow.getAudioLength();
							String path = m_recordPopupWindow.getRecordFilePath();
							// The length is an int compared with 0.5, so any length of 1 or more
							// is kept.
							if(path != null && duration > 0.5f) {
								MessageOfAudio msgObj = MessageOfAudio.buildSendAudioMsg(m_currConvId, 
										path, duration, m_currConvId, m_myProfileId);
								if(msgObj != null) {
									if(isHasTimerSendCapability) {
										// With timer sending, zone 3 opens SetTimerActivity, zone
										// 4 deletes the recorded file, and elsewhere
										// showSendMsgDialog runs; without it showSendMsgDialog
										// handles every zone, discarding the note for zone 2.
										if (m_moveRect == 3) {
											Intent intent = new Intent(MsgListActivity.this, SetTimerActivity.class);
											Bundle bundle	= new Bundle();  
											bundle.putParcelable("intent_basemsg", msgObj);
											intent.putExtras(bundle);
											startActivity(intent);
										} else if (m_moveRect == 4) {
											File file = new File(msgObj.getFileLocal());
											if(file.exists()) {
												file.delete();
											}
										} else {
											showSendMsgDialog(msgObj, true);
										}
									} else {
										showSendMsgDialog(msgObj, true);
									}
								}
							}
							initRecordParam();
						}
					}
					break;
				// Zones are tested in order, so where they overlap the later test wins. Without
				// timer sending they are the layout (0), the move band (1) and the cancel band
				// (2), which also resizes the popup; with it the upper area splits into the timer
				// half (3) and the discard half (4).
				case MotionEvent.ACTION_MOVE:
					if(m_isContain && m_isOntouch) {
							if(isHasTimerSendCapability) {
								if (m_layoutRect.contains(x, y)) {
									m_moveRect = 0;
									m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
									m_recordPopupWindow.setRecordChange(m_moveRect);
								}
								
								if (m_tipMoveRect.contains(x, y)) {
									m_moveRect = 1;
									m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
									m_recordText.setText(R.string.MMS_RECORD_PRESS);
									m_recordPopupWindow.setRecordChange(m_moveRect);
								}
							
								if (m_camtalkAlarmRect.contains(x, y)) {
									m_moveRect = 3;
									m_recordPopupWindow.setRecordChange(m_moveRect);
									m_recordText.setText(R.string.MMS_RECORD_PRESS);
								}
								
								if (m_camtalkCancelRect.contains(x, y)) {
									m_moveRect = 4;
									m_recordPopupWindow.setRecordChange(m_moveRect);
									m_recordText.setText(R.string.MMS_RECORD_PRESS);
								}
							} else {
								if (m_layoutRect.contains(x, y)) {
									m_moveRect = 0;
									m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
									m_recordPopupWindow.setRecordChange(m_moveRect);
								}
								
								if (m_tipMoveRect.contains(x, y)) {
									m_moveRect = 1;
									m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
									m_recordText.setText(R.string.MMS_RECORD_PRESS);
									m_recordPopupWindow.setRecordChange(m_moveRect);
								}
								
								if (m_tipCancelRect.contains(x, y)) {
									m_moveRect = 2;
									m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_LOOSEN));
									m_recordText.setText(R.string.MMS_RECORD_PRESS);
									m_recordPopupWindow.setRecordChange(m_moveRect);
									m_recordPopupWindow.setpopupSize();
								}
							}
							
							m_recordBtn.setImageResource(R.drawable.btn_record_pressed);
						
					}
					break;
				default:
					break;
				}
				
				// Every event on the record layout is consumed.
				return true;
			}
		});
		
		
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The click that ends a long press only clears the flag.
                if(m_longCilck) {
                    m_longCilck = false;
                } else {
                    // position - 1 skips the list's refresh header. Time tips, join and leave
                    // events and messages with sender status 1 cannot be selected; any other row
                    // is toggled and the count in the bar updated.
                    BaseMessage baseMsg = (BaseMessage) m_allMsgsData.get(position-1);
                    if(baseMsg != null && (baseMsg.getType() != ConvMsgConstant.MMS_TYPE_TIMETIP 
                    		&& baseMsg.getType() != ConvMsgConstant.MMS_TYPE_EVENT_JOIN 
                    		&& baseMsg.getType() != ConvMsgConstant.MMS_TYPE_EVENT_LEAVE
                    		&& baseMsg.getSenderStatus() != 1)) {
                        if (mCheckList.contains(baseMsg)) {
                            mCheckList.remove(baseMsg);
                        } else {
                            mCheckList.add(baseMsg);
                        }
                        m_adapter.notifyDataSetChanged();
                        m_check_edit_count.setText(String.format(getString(R.string.STR_MMS_MSG_EDIT_COUNT), mCheckList.size()));
                    }
                }
            }
        });
        
        // Deletes the selection after a confirm dialog: local file and thumbnail first, then each
        // stored message by serial, then select mode closes and the list is reloaded from storage.
        mImgDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCheckList.size() == 0) {
                    return;
                }
                String message = getString(R.string.STR_MMS_MSG_DELETE_COUNT, mCheckList.size());
                new AlertDialog.Builder(MsgListActivity.this).setMessage(message)
                        .setPositiveButton(R.string.register_config_btnconfirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                List<String> serialNum = new ArrayList<String>();
                                if (mCheckList == null || mCheckList.size() <= 0) {
                                    return;
                                }
                                for (BaseMessage baseMsg : mCheckList) {
                                    serialNum.add(baseMsg.getMsgSerialNum());
                                    FileUtil.deleteFile(baseMsg.getFileLocal());
                                    FileUtil.deleteFile(baseMsg.getThumbLocal());
                                }
                                for (String num : serialNum) {
                                    MessageManager.getInstance().deleteMsg(num, m_currConvId, m_myProfileId);
                                }
                                changeFragmentState(false, 5);
                                startQuery(QUERY_TYPE_LOAD_DATA);
                            }
                        }).setNegativeButton(R.string.STR_VALIDATE_CANCEL, null).create().show();
                
            }
        });
        
        // Copies the text messages of the selection joined with a newline, without a trailing one,
        // so "a" and "b" become a, a newline, b. When every selected message was text a toast
        // gives the count; otherwise a dialog says how many were copied. Select mode closes only
        // when something was copied.
        mImgCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StringBuffer buffer = new StringBuffer();
                int count = 0;
                if (mCheckList == null || mCheckList.size() <= 0) {
                    return;
                }
                for (BaseMessage msg : mCheckList) {
                    if (msg.getType() == 0 || msg.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_TEXT) {
                        buffer.append(msg.getContent()).append("\n");
                        count++;
                    }
                }
                if (buffer != null && buffer.length() > 0) {
                    String content = buffer.substring(0, buffer.length() - 1);
                    m_clipboardManager.setText(content);
                    changeFragmentState(false, 5);
                }
                if (count == mCheckList.size()) {
                    Toast.makeText(MsgListActivity.this, 
                            getString(R.string.STR_MMS_MSG_COPY_ALL_COUNT, count), 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                String message = getString(R.string.STR_MMS_MSG_COPY_COUNT, count);
                new AlertDialog.Builder(MsgListActivity.this).setMessage(message)
                .setPositiveButton(R.string.register_config_btnconfirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                }).create().show();
            }
        });
        
        // Recalls my sent messages of the selection (MessageManager.withdrawMms); the rows change when
        // the server answers (9160205).
        mTxtWithdraw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only messages that pass canWithdraw are recalled; the rest of the selection is
                // ignored.
                for (BaseMessage baseMsg : mCheckList) {
                    if (canWithdraw(baseMsg)) {
                        m_mmsManager.withdrawMms(m_myProfileId, baseMsg.getMsgSerialNum());
                    }
                }
                changeFragmentState(false, 5);
            }
        });

        mImgForwarding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCheckList != null && mCheckList.size() != 0) {
                    // Up to MAX_FORWARD_ITEM_COUNT messages open the share picker, whose chosen
                    // conversation returns as INTENT_RESULT_FORWARD_TO; larger selections only get
                    // a notice.
                    if (mCheckList.size() <= MAX_FORWARD_ITEM_COUNT) {
                        Intent forwardIntent = new Intent(MsgListActivity.this, ShareActivity.class);
                        forwardIntent.putExtra("func_type", 1);
                        MsgListActivity.this.startActivityForResult(forwardIntent, INTENT_RESULT_FORWARD_TO);
                        changeFragmentState(false, 5);
                       
                    } else {
                        String message = getString(R.string.STR_MMS_MSG_FORAWRD_ALL);
                        new AlertDialog.Builder(MsgListActivity.this).setMessage(message)
                        .setPositiveButton(R.string.register_config_btnconfirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              
                            }
                        }).create().show();
                    }
                   
                }
            }
        });

		// A touch on the list closes open panels, unless the record popup is open, in which case
		// the touch is consumed.
		m_listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isPopWindowOpen = false;
				if(m_recordPopupWindow.getPopupWindowStatue()) {
					isPopWindowOpen = true;
				} else {
					changeFragmentState(false, 0);
				}
				return isPopWindowOpen;
			}
		});
		
		m_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll states are ignored while the record popup is open. A drag or fling marks
				// the list as scrolling, closes panels and stops the auto-scroll timer so it does
				// not pull the list back down; idle clears the mark.
				if(!m_recordPopupWindow.getPopupWindowStatue()) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						isScrollStatus = false;
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						isScrollStatus = true;
						changeFragmentState(false, 0);
						stopTimer();
						break;

					default:
						break;
					}
				} 
			}
		});
		
		m_listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Older messages are queried only while some may remain; otherwise the pull is
				// completed at once.
				if(!mLoadDataFinished) {
					startQuery(QUERY_TYPE_LOAD_HISTORY_DATA);
				} else {
					m_listView.onRefreshComplete();
				}
			}
		});
		
		m_smiliesEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				String content = m_smiliesEditText.getText().toString().trim();
				
				// Keeps the send image in step with each edit: text gives the send image; an empty
				// field gives the disabled image with the keyboard open and the attach image with
				// it closed.
				if (m_isOpen) {
					if(!TextUtils.isEmpty(content)) {
						m_sendBnt.setImageResource(R.drawable.btn_send_message);
					} else {
						m_sendBnt.setImageResource(R.drawable.btn_send_message_dissable);
					}
				} else {
					if(!TextUtils.isEmpty(content)) {
						m_sendBnt.setImageResource(R.drawable.btn_send_message);
					} else {
						m_sendBnt.setImageResource(R.drawable.btn_choose_file);
					}
				}
					
			}
		});
		Print.d(TAG, "setListeners() -- use time=" + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Builds the record zones. The button and layout rects come from getHitRect; the bands are
	 * computed from the layout's top, so they reach into negative y above the layout.
	 */
	private void creatRect() {
		m_recordBtn.getHitRect(m_btnRect);
		m_recordBtnLayout.getHitRect(m_layoutRect);
		m_recordBtnLayout.getLocationOnScreen(m_recordLocation);
		
		//move
		m_tipMoveRect.left = 0;
		m_tipMoveRect.right = m_screenWidth;
		m_tipMoveRect.bottom = m_layoutRect.top;
		// The move band is Util.px2dip(this, 50) tall, directly above the layout's top.
		m_tipMoveRect.top = m_layoutRect.top - Util.px2dip(this, 50);
		
		//cancel
		m_tipCancelRect.left = 0;
		m_tipCancelRect.right = m_screenWidth;
		m_tipCancelRect.bottom = m_tipMoveRect.top;
		// The cancel band spans the screen width from the move band's top up to -(screen height -
		// Util.px2dip(this, 75) - layout height).
		m_tipCancelRect.top = -(m_screenHeight - Util.px2dip(this, 75) - m_recordBtnLayout.getHeight());
		
		//alarm camtalk
		m_camtalkAlarmRect.left = 0;
		// With timer sending the same upper area is split at half the screen width: left for the
		// timer, right for discarding.
		m_camtalkAlarmRect.right = m_screenWidth / 2;
		m_camtalkAlarmRect.bottom = m_tipMoveRect.top;
		m_camtalkAlarmRect.top = -(m_screenHeight - Util.px2dip(this, 75) - m_recordBtnLayout.getHeight());
		
		//cancel alarm
		m_camtalkCancelRect.left = m_screenWidth / 2;
		m_camtalkCancelRect.right = m_screenWidth;
		m_camtalkCancelRect.bottom = m_tipMoveRect.top;
		m_camtalkCancelRect.top = -(m_screenHeight - Util.px2dip(this, 75) - m_recordBtnLayout.getHeight());
	}
	
	/**
	 * Resets every per-conversation value, since onNewIntent reuses this screen for another chat,
	 * then builds the helpers, rows, adapter and handler, reads the conversation, restores the
	 * draft and queues the first conversation-info query.
	 */
	private void initData() {
		long startTime = System.currentTimeMillis();
		
		mIsGroup = false;
		isService = false;
		mLoadDataFinished = false;
		// Set so that the first onResume loads the messages.
		isNeedLoadDataRepeat = true;
		m_lastLoadMsgId = 0;
		m_rememberViewMsgInConvId = null;
		lastVoiceSerialNum = null;
		m_recording = false;
		isSendTimerVoiceMsg = false;
		isHasTimerSendCapability = false;
		isScrollStatus = false;
		m_convSpecialObj = null;
		
		// Fresh collections for this conversation; the two maps are static and so shared with any
		// other instance.
		m_recordE164Nums = new ArrayList<String>();
		m_convContacts = new HashMap<String, Contact>();
		m_convVcards = new HashMap<String, BaseProfile>();
		m_asyncImageLoader = new GalleryAsyncImageLoader(this);
		
		//get point
		m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);
		// Screen size comes from values stored in the common config, 0 when missing.
		m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
		m_point = new Point(m_screenWidth,m_screenHeight);
		
		
		m_voiceModelIcon.setVisibility(Freepp.getConfig().getBoolean("key.play.voice.mms.in.earphone", false) ? View.VISIBLE : View.GONE);
		m_listView.setEnableScroll(true);
		m_voicMode = Freepp.getConfig().getBoolean("key.play.voice.mms.in.earphone", false);
		m_clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		m_inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		   
		m_mmsManager = MessageManager.getInstance();
		m_contactManager = ContactManagerImpl.getInstance();
		m_vcardManager = NIMProfileManager.getInstance();
		m_recordPopupWindow = new RecordPopupWindow(MsgListActivity.this, m_rootView);
		
		m_recordPopupWindow.setOnNotSupportLongPressListener(MsgListActivity.this);
		m_uiHandler = new MsgListHandler(MsgListActivity.this);
		
		m_allMsgsData = new IndexedList();
		mCheckList = new ArrayList<BaseMessage>();
		// The adapter gets the same row list, handler and selection list this class uses.
		m_adapter = new MsgListAdapter(MsgListActivity.this, m_allMsgsData, m_uiHandler, mCheckList);
		m_listView.setAdapter(m_adapter);
		
		// Reads the conversation on the main thread so mIsGroup and isService are set before the
		// draft and the first query; QUERY_TYPE_INIT_CONVINFO reads it again together with its
		// members.
		initConversationInfor();
		
		loadDraft();
		
		startQuery(QUERY_TYPE_INIT_CONVINFO);
		m_loadMsgBar.setVisibility(View.VISIBLE);
		
		Print.d(TAG, "initData() -- use time=" + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Runs when QUERY_TYPE_INIT_CONVINFO finishes. The attach panel learns the chat type and
	 * whether DeviceManager lists any zmer device for the group, the footer is set up, the title
	 * filled, profiles requested and the background set.
	 */
	private void initTitleAndFooterBar() {
		Print.d(TAG, "processHandlerMsg--initTitleAndFooterBar--begin");
		long startTime = System.currentTimeMillis();
		if(mIsGroup && m_currConvObj == null) {
			finish();
		} else {
			m_adapter.setConvType(mIsGroup);
			m_attachFragmentItem.setGroup(mIsGroup, m_currConvId);
			m_attachFragmentItem.setHasZmer(DeviceManager.getInstance().getZmerListByGroupId(m_currConvId).size() > 0);
			if(!mIsGroup) {
				// Service (broadcast) chats get no composer. Return skips the footer setup below.
				if(isService) {
					m_sendMsgLayout.setVisibility(View.GONE);
					m_selectedOthersBnt.setVisibility(View.GONE);
					m_recordLayout.setVisibility(View.GONE);
					return;
				}
			}
			if(isService) {
				m_footerLayout.setVisibility(View.GONE);
			} else {
				m_footerLayout.setVisibility(View.VISIBLE);
				m_sendMsgLayout.setVisibility(View.VISIBLE);	
				m_dialImgBnt.setVisibility(View.VISIBLE);
				m_selectedOthersBnt.setVisibility(View.VISIBLE);
				// Typing mode with every panel closed is the starting state.
				changeFragmentState(false, 0);
				// A CAMTALK peer gets only the voice record panel, without text field or attach
				// button.
				if(!mIsGroup && null != m_device) {
					switch (m_device.getDeviceType()) {
					
					case CAMTALK:
						m_sendMsgLayout.setVisibility(View.GONE);
						m_selectedOthersBnt.setVisibility(View.GONE);
						m_recordLayout.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
				}
			}

			refreshBaseInfo();
			
			// Profiles are requested for every member of a group, or for the peer of an existing,
			// non-service one-to-one chat.
			if (mIsGroup) {
				if(m_currConvObj.getConvUserPids() != null && m_currConvObj.getConvUserPids().size() > 0) {
					for (String pid : m_currConvObj.getConvUserPids()) {
						m_vcardManager.requestGetProfile(pid);
					}
				}
			} else if (!isService && isConversationExist) {
				m_vcardManager.requestGetProfile(m_currConvId);
				
				if(null != m_device) {
					switch (m_device.getDeviceType()) {

					default:
						break;
					}
				}
			}
			m_adapter.notifyDataSetChanged();
			// The background is set last, after the rows are redrawn.
			setConvBackground();

			Print.d(TAG, "processHandlerMsg--initTitleAndFooterBar--end, time=" + (System.currentTimeMillis()-startTime));
		}
	}
	
	/**
	 * Returns the record button, tips and popup to their idle state and clears the recording flag
	 * and the zone.
	 */
	private void initRecordParam() {
		m_recordTipTv.setSelected(false);
		m_recordIcon.setSelected(false);
		m_recordPopupWindow.setTip(null, false);
		m_recordPopupWindow.changeRecordIcon(false);
		m_recording = false;
		m_moveRect = 0;
		m_recordPopupWindow.setRecordMessage(getString(R.string.MMS_RECORD_SCROLL_SILDE));
		m_recordText.setText(R.string.MMS_RECORD_PRESS);
		m_recordBtn.setImageResource(R.drawable.btn_record_normal);
		m_recordPopupWindow.setRecordChange(0);
	}
	
	
	
	private void getMinHeightInRecord() {
		int[] locations = new int[2];
		m_recordBnt.getLocationInWindow(locations);
		int top = locations[1];
	}
	
	/**
	 * One place opens and closes the footer panels: type 0 closes all (typing mode), 1 stickers, 2
	 * the attach panel, 3 only scrolls, 4 prepares the voice panel, 5 select mode. Closings are
	 * gathered in flags and applied after the switch, so a panel opened in the same call is not
	 * closed again.
	 */
	public void changeFragmentState(boolean isOpen,int type) {
		boolean needJumpBottom = false;
		boolean needCloseAttachZone = false;
		boolean needCloseEmojiZone = false;
		boolean needCloseCheckEdit = false;
		boolean needCloseRecord = false;
		switch (type) {
		case 0:
			if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
				needCloseAttachZone = true;
				needJumpBottom = true;
			}
			if (m_stickerLayout.getVisibility() == View.VISIBLE) {
				needCloseEmojiZone = true;
				needJumpBottom = true;
			}
			// The record panel closes too, except in a one-to-one chat with a CAMTALK peer, where
			// it is the only input.
			if(m_recordLayout.getVisibility() == View.VISIBLE) {
				if(!mIsGroup) {
					if(null != m_device) {
						switch (m_device.getDeviceType()) {
						
						case CAMTALK:
							break;
						default:
							m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
							needCloseRecord = true;
							break;
						}
					} else {
						m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
						needCloseRecord = true;
					}
				} else {
					m_voiceImage.setImageResource(R.drawable.btn_mms_voice);
					needCloseRecord = true;
				}
				
			}
			break;
		
		case 1:
			if (isOpen) {
				m_inputMethodManager.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
				if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
					needCloseAttachZone = true;
					
				} 
				// The sticker panel is shown here only with the keyboard closed; with it open, the
				// keyboard listener shows it after hiding, as m_pressBotton is 2.
				if (!m_isOpen) {
					m_stickerFragment.show();
					m_stickerLayout.setVisibility(View.VISIBLE);
				}
				m_selectedFaceBnt.setSelected(true);
				if (m_recordLayout.getVisibility() == View.VISIBLE) {
					needCloseRecord = true;
				}
			} else {
				needCloseEmojiZone = true;
			}
			needJumpBottom = true;
			break;
		
		case 2:
			if (isOpen) {
				m_inputMethodManager.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
				if (m_stickerLayout.getVisibility() == View.VISIBLE) {
					needCloseEmojiZone = true;
				}
				// The attach panel is shown at once; hiding the keyboard, stickers and record
				// panel makes room for it.
				m_attachZoneLayout.setVisibility(View.VISIBLE);
				m_attachLayout.setVisibility(View.VISIBLE);
				m_selectedOthersBnt.setSelected(true);
				if (m_recordLayout.getVisibility() == View.VISIBLE) {
					needCloseRecord = true;
				}
			} else {
				needCloseAttachZone = true;
			}
			needJumpBottom = true;
			break;

		case 3:
			needJumpBottom = true;
			break;
		// Type 4 only clears the way: the record panel itself is shown by onClick or by the
		// keyboard listener.
		case 4:
			if(isOpen) {
				m_inputMethodManager.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (m_attachZoneLayout.getVisibility() == View.VISIBLE) {
					needCloseAttachZone = true;
				} 
				if (m_stickerLayout.getVisibility() == View.VISIBLE) {
					needCloseEmojiZone = true;
				}
			}
			needJumpBottom = true;
			break;

		// Select mode swaps the text composer for the selection bar and turns on the adapter's
		// check boxes; closing does the reverse.
		case 5:
		    if(isOpen) {
		        m_adapter.openCheckBox(true);
		        m_check_edit_count.setVisibility(View.VISIBLE);
		        mLayoutCheckEdit.setVisibility(View.VISIBLE);
		        m_sendMsgLayout.setVisibility(View.GONE);
		    } else {
                needCloseCheckEdit = true;
            }
		    break;
		    
		default:
			break;
		}
		
		if(needCloseCheckEdit) {
            m_adapter.openCheckBox(false);
            m_check_edit_count.setVisibility(View.GONE);
            mLayoutCheckEdit.setVisibility(View.GONE);
            m_sendMsgLayout.setVisibility(View.VISIBLE);
            // Restores the full title width that showCheckBox halved to fit the selection bar.
            m_groupConvNameTV.setMaxWidth((int)getResources().getDimension(R.dimen.mms_title_maxwidth));
        }
		
		if(needCloseRecord) {
			m_recordLayout.setVisibility(View.GONE);
		}
		
		if (needCloseAttachZone) {
			m_attachZoneLayout.setVisibility(View.GONE);
			m_attachLayout.setVisibility(View.GONE);
			m_selectedOthersBnt.setSelected(false);
		}
		// The sticker fragment is created if missing before it is hidden.
		if (needCloseEmojiZone) {
			if (m_stickerFragment == null) {
				m_stickerFragment = new EmojiStickerFragment();
			}
			m_stickerFragment.hide();
			m_stickerLayout.setVisibility(View.GONE);
			m_selectedFaceBnt.setImageResource(R.drawable.ic_mms_choose_face);
			m_selectedFaceBnt.setSelected(false);
		}
		
		if (m_rootView.getKeyBoardOpenStatus()) {
			m_footerRecordLayout.setVisibility(View.GONE);
		} else if (m_stickerLayout.getVisibility() == View.VISIBLE) {
			m_footerRecordLayout.setVisibility(View.GONE);
		} else {
			m_footerRecordLayout.setVisibility(View.GONE);
		}
		
		// The jump is posted to the handler, so it runs after this call returns.
		if(needJumpBottom) {
			m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
		}
	}
	
	/**
	 * Fills the title. A group shows its name, or its members' names when unnamed, with the member
	 * count including the user: three other members and the name "Team" give "Team(4)". A
	 * one-to-one chat prefers the contact's display name, then the service name or, when a profile
	 * is known, the name ConvMsgUtil gives; the raw id is the fallback.
	 */
	private void refreshBaseInfo() {

		String convName;
		if(mIsGroup) {
			if(TextUtils.isEmpty(m_currConvObj.getConvName())) {
				convName = getMembersName(m_currConvObj.getConvUserPids());
			} else {
				convName = m_currConvObj.getConvName();
			}
			convName = String.format(Locale.US, "%s(%d)", convName, m_currConvObj.getConvUserPids().size() + 1);
			m_groupConvNameTV.setText(convName);
		} else {
			convName = m_currConvId;
			Contact tempContact = m_convContacts.get(m_currConvId);
			if(tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())) {
				convName = tempContact.getDisplayName();
			} else {
				if(isService) {
					if(m_convSpecialObj != null && !TextUtils.isEmpty(m_convSpecialObj.name)) {
						convName = m_convSpecialObj.name;
					}
				} else {
					BaseProfile tempVcard = m_convVcards.get(m_currConvId);
					if(tempVcard != null) {
						// the name the rows and the list show: the friend's alias, else the profile's name
						convName = ConvMsgUtil.getMemberName(m_myProfileId, m_currConvId, null, false, null);
					}
				} 
			}
			m_groupConvNameTV.setText(convName);
		}
	}
	
	/** The other members of this group chat, as the group's stored members (joins and removals kept). */
	private List<String> queryConvMemberPids() {
		// Copied into a new list so removing the user's own id leaves GroupManager's list
		// untouched.
		List<String> pids = new ArrayList<String>(GroupManager.getInstance().getGroupMemberPidsByGid(m_currConvId));
		pids.remove(m_myProfileId);
		return pids;
	}

	/** The known profiles of these ids (friends, robots), keyed by id. */
	private Map<String, BaseProfile> getProfiles(List<String> pids) {
		// Only ids among the current friends' profiles appear, so the map may be smaller than the
		// list.
		Map<String, BaseProfile> profiles = new HashMap<String, BaseProfile>();
		Map<String, BaseProfile> known = m_vcardManager.getCurrentFriendBaseProfiles();
		for (String pid : pids) {
			BaseProfile profile = known.get(pid);
			if (profile != null) {
				profiles.put(pid, profile);
			}
		}
		return profiles;
	}

	/** The members' names joined by ",", as the group title shows them when the group has no name. */
	private String getMembersName(List<String> pids) {
		// An empty or missing member list gives the fixed title "group".
		if (pids == null || pids.size() == 0) {
			return "group";
		}
		StringBuilder names = new StringBuilder();
		for (String pid : pids) {
			if (names.length() > 0) {
				names.append(",");
			}
			names.append(ConvMsgUtil.getMemberName(m_myProfileId, pid, m_currConvId, true, null));
		}
		return names.toString();
	}

	/**
	 * Decides the chat type from the stored conversation. Anything not a group is one-to-one, a
	 * service when its type is broadcast. When none is stored a placeholder of type 1 with
	 * reminders on is built, and the peer id is added as the one member. A group leaves its member
	 * list to the caller.
	 */
	private void initConversationInfor() {
		isConversationExist = true;
		m_currConvObj = m_mmsManager.querySingleConv(m_currConvId, m_myProfileId);
		if (m_currConvObj == null || m_currConvObj.getConvType() != ConvMsgConstant.CONV_TYPE_GROUP) {
			mIsGroup = false;
			isService = m_currConvObj != null && m_currConvObj.getConvType() == ConvMsgConstant.CONV_TYPE_BROADCSAT;
			if (m_currConvObj == null) {
				isConversationExist = false;
				m_currConvObj = new Conversation();
				m_currConvObj.setConvId(m_currConvId);
				m_currConvObj.setConvType(1);
				m_currConvObj.setIsRemind(1);
				m_currConvObj.setMyProfileId(m_myProfileId);
			}
			// For a stored one-to-one conversation the peer is added to whatever member list it
			// already had; the query thread clears and refills it afterwards.
			m_currConvObj.getConvUserPids().add(m_currConvId);
		} else {
			mIsGroup = true;
			isService = false;
		}
		// A service's display data is looked up among all stored special services by this id; null
		// when none matches.
		if(isService) {
			m_convSpecialObj = new SeviceDao().queryAllSpecialServices().get(m_currConvId);
		}
	}
	
	/** The background picture chosen for this chat (the last one stored for it), or null. */
	private String getConvBgImg() {
		String path = null;
		List<BgImageBean> beans = BgImgDao.queryAll();
		if (beans != null) {
			for (BgImageBean bean : beans) {
				if (m_currConvId.equals(bean.getBg_image_conv_id())) {
					path = bean.getPath();
				}
			}
		}
		return path;
	}

	/**
	 * Stores a background record for a conversation; getConvBgImg takes the last record it finds,
	 * so a newer one wins.
	 */
	private void saveConvBgImg(String convId, String path) {
		BgImageBean bean = new BgImageBean();
		bean.setBg_image_conv_id(convId);
		bean.setPath(path);
		BgImgDao.insertShop(bean);
	}

	/**
	 * With no picture chosen, the recommended 1.jpg is loaded and recorded as this chat's choice,
	 * so later calls take the other branch. The loader may return a bitmap at once or deliver one
	 * to the callback; both paths set the background.
	 */
	private void setConvBackground() {
		if(TextUtils.isEmpty(getConvBgImg())) {
			m_bgBitmap = m_asyncImageLoader.loadNativeImage(String.format("%s/1.jpg", OsBgImgActivity.getRecommendImgDirName()), m_point, true, new GalleryAsyncImageLoader.NativeImageible() {
				
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					if(bitmap != null) {
						Drawable drawable = new BitmapDrawable(Freepp.context.getResources(), bitmap);
						m_rootView.setBackgroundDrawable(drawable);
						saveConvBgImg(m_currConvObj.getConvId(), String.format("%s/1.jpg", OsBgImgActivity.getRecommendImgDirName()));
					}
				}
			});
			
			if(m_bgBitmap != null) {
				Drawable drawable = new BitmapDrawable(Freepp.context.getResources(), m_bgBitmap);
				m_rootView.setBackgroundDrawable(drawable);
				saveConvBgImg(m_currConvObj.getConvId(), String.format("%s/1.jpg", OsBgImgActivity.getRecommendImgDirName()));
			}
		} else {
			m_bgBitmap = m_asyncImageLoader.loadNativeImage(getConvBgImg(), m_point, true, new GalleryAsyncImageLoader.NativeImageible() {
				
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					if(bitmap != null) {
						Drawable drawable = new BitmapDrawable(Freepp.context.getResources(), bitmap);
						m_rootView.setBackgroundDrawable(drawable);
					}
				}
			});
			if(m_bgBitmap != null) {
				Drawable drawable = new BitmapDrawable(Freepp.context.getResources(), m_bgBitmap);
				m_rootView.setBackgroundDrawable(drawable);
			}
			
			// The chosen picture is also decoded directly at screen size, and when that works it
			// is set over whatever the loader gave.
			Drawable bgRes = ImageUtil.converImgToDrawable(getConvBgImg(), ScreenUtil.getInstance().getWidth(), ScreenUtil.getInstance().getHeight());
			if(bgRes != null) {
				m_rootView.setBackgroundDrawable(bgRes);
			}
		}
	}
	
    /** Offers the group's members; the one picked takes the place of the "@" as "@name", sent as its tag "<@ pid />". */
    private void showAtMembers(int atPosition) {
        // Stored on every call because the item listener below is created only once and reads this
        // field.
        m_atPosition = atPosition;
        // The member list fragment is created and added once; later '@' presses only show it
        // again.
        if (m_atFragment != null) {
            m_atFragment.show();
            return;
        }
        m_atFragment = new MsgAtFragmentItem();
        Bundle args = new Bundle();
        args.putString(MsgAtFragmentItem.KEY_GROUP_ID, m_currConvId);
        m_atFragment.setArguments(args);
        m_atFragment.addItemClickListener(new MsgAtFragmentItem.OnItemClickListener() {
            @Override
            public void onItemClick(AtMemberAction menu) {
                // The member is sent as the tag "<@ id />"; parseMsgTag gives the "@name" text
                // shown in the field.
                String tag = "<@ " + menu.getItem().getItemId() + " />";
                String shown = ConvMsgUtil.parseMsgTag(tag).toString();
                Editable text = m_smiliesEditText.getText();
                // Replaces only while the '@' is still where it was typed; otherwise the pick just
                // closes the list.
                if (m_atPosition >= 0 && m_atPosition < text.length() && text.charAt(m_atPosition) == '@') {
                    // The '@' becomes the shown name plus a space. Example: "hi @" with the '@' at
                    // 3 and shown "@Ann" becomes "hi @Ann "; the blue colour and the tag
                    // annotation cover 3 to 7, and the cursor goes to 8, after the space.
                    text.replace(m_atPosition, m_atPosition + 1, shown + " ");
                    text.setSpan(new ForegroundColorSpan(Color.BLUE), m_atPosition, m_atPosition + shown.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new Annotation(AT_TAG, tag), m_atPosition, m_atPosition + shown.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    m_smiliesEditText.setSelection(m_atPosition + shown.length() + 1);
                }
                m_atFragment.hide();
            }
        });
        // The member list is laid over the message list area.
        m_fragmentManager.beginTransaction().add(R.id.list_content, m_atFragment).commit();
    }

    /** The field's text as it is sent: each "@name" picked from the members turned back into its tag. */
    private String getSendText() {
        // Works on a copy so the field keeps showing names. Each annotated span is replaced by its
        // stored tag, so "@Ann hi" becomes "<@ id /> hi"; an "@" typed by hand, without a span, is
        // sent as typed.
        SpannableStringBuilder text = new SpannableStringBuilder(m_smiliesEditText.getText());
        for (Annotation at : text.getSpans(0, text.length(), Annotation.class)) {
            if (AT_TAG.equals(at.getKey())) {
                text.replace(text.getSpanStart(at), text.getSpanEnd(at), at.getValue());
            }
        }
        return text.toString();
    }

    /** A sent message of mine (not one that failed) may be recalled while withdrawing is supported. */
    private boolean canWithdraw(BaseMessage msgObj) {
        return MsgListAdapter.supportMsgWithdraw && msgObj.getDirection() == 1 && msgObj.getSenderStatus() != 5
                && msgObj.getWithdrawStatus() != 1;
    }

    /**
     * Enters select mode with this message as the only one selected; rows that cannot be selected
     * are refused. The withdraw button appears only if this message can be recalled, and the title
     * is narrowed to half width to fit the bar.
     */
    public void showCheckBox(BaseMessage msgObj) {
        // Each entry starts untranslated; showCheckBoxTranslate sets the flag after this call.
        mIsTranslate = 0;
        if (msgObj == null || msgObj.getType() == ConvMsgConstant.MMS_TYPE_TIMETIP 
        		|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_EVENT_JOIN 
        		|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_EVENT_LEAVE
        		|| msgObj.getSenderStatus() == 1) {
            return;
        }
        mCheckList.clear();
        mCheckList.add(msgObj);
        m_check_edit_count.setText(R.string.STR_MMS_MSG_EDIT);
        mTxtWithdraw.setVisibility(canWithdraw(msgObj) ? View.VISIBLE : View.GONE);
        m_groupConvNameTV.setMaxWidth((int)getResources().getDimension(R.dimen.mms_title_maxwidth) / 2);
        changeFragmentState(true, 5);
    }
    

    /** 1 while the select mode was opened from a translate tip: forwarding then sends the translation. */
    private int mIsTranslate = 0;

    /**
     * The flag is set after showCheckBox, which resets it to 0.
     */
    public void showCheckBoxTranslate(BaseMessage msgObj) {
        showCheckBox(msgObj);
        mIsTranslate = 1;
    }

    public int istranslate() {
        return mIsTranslate;
    }

    /** Toggles one row in the select mode, as a tap on the row does. */
    public void setCheckedItem(BaseMessage baseMsg) {
        if (baseMsg != null && (baseMsg.getType() != ConvMsgConstant.MMS_TYPE_TIMETIP
                && baseMsg.getType() != ConvMsgConstant.MMS_TYPE_EVENT_JOIN
                && baseMsg.getType() != ConvMsgConstant.MMS_TYPE_EVENT_LEAVE
                && baseMsg.getSenderStatus() != 1)) {
            if (mCheckList.contains(baseMsg)) {
                mCheckList.remove(baseMsg);
            } else {
                mCheckList.add(baseMsg);
            }
            m_adapter.notifyDataSetChanged();
            m_check_edit_count.setText(String.format(getString(R.string.STR_MMS_MSG_EDIT_COUNT), mCheckList.size()));
        }
    }

    public boolean getKeyBoardOpenStatus() {
        return m_rootView.getKeyBoardOpenStatus();
    }

    /** Hides the progress shown while a call from this screen is being set up. */
    public void inHide() {
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
        }
    }

    /** Opens the photo picker of the camera SDK (up to 9 pictures); the choice comes back with request code 200. */
    public void CameraFilter(CameraSdkParameterInfo mCameraSdkParameterInfo) {
        mCameraSdkParameterInfo.setSingle_mode(false);
        mCameraSdkParameterInfo.setShow_camera(false);
        mCameraSdkParameterInfo.setMax_image(9);
        mCameraSdkParameterInfo.setCroper_image(false);
        mCameraSdkParameterInfo.setFilter_image(true);

        Intent intent = new Intent();
        intent.setClassName(FreeppApplication.getInstance(), "com.muzhi.camerasdk.PhotoPickActivity");
        intent.putExtra("tool", "1");
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
        intent.putExtras(mBundle);
        startActivityForResult(intent, 200);
    }

    /** Calls the peer of this chat once the microphone and camera may be used (request code 50 otherwise). */
    public void checkMakeCallPermission(int callType) {
        CurrentCall.setCallType(callType);
        List<String> deniedPermissions = PermissionUtil.checkPermission(this, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // Missing permissions are requested with code 50; the call itself is made here only when
        // none is missing.
        if (deniedPermissions.size() != 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 50);
        } else {
            makeCall(callType);
        }
    }

    /**
     * Calls only when both the user's local profile and the peer's friend profile are known and
     * CallManager reports no call to that profile already.
     */
    private void makeCall(int callType) {
        MyProfile localMyProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(m_myProfileId);
        BaseProfile profile = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(m_currConvId);
        if (localMyProfile != null && profile != null && !CallManager.getInstance().isCallingTo(profile, "1")) {
            CallManager.getInstance().makeCall(localMyProfile.getName(), localMyProfile.getPid(), profile, callType);
        }
    }

    /** Starts a conference in this group: the members to call are chosen first. */
    public void startConferen() {
        Intent intent = new Intent(this, MmsSelectActivity.class);
        intent.putExtra(MmsSelectActivity.INTENT_KEY_GROUP_ID, m_currConvId);
        startActivity(intent);
    }

    /** Goes to the conference screen of the meeting that runs in this group. */
    public void jumpTalkMeeting() {
        Intent intent = new Intent(CallManager.INTENT_ANSWER_MANYPEOPLE_ACTIVITY);
        intent.putExtra("group_id", m_currConvId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /** Opens the chat's menu panel, as the attach button does; robot message buttons use it. */
    public void zg_menu_open() {
        if (m_attachFragmentItem == null) {
            m_attachFragmentItem = new MsgFragmentItem();
        }
        if (m_attachZoneLayout.getVisibility() == View.GONE) {
            changeFragmentState(true, 2);
            m_attachFragmentItem.show();
        }
    }

    /** Shows the live stream of the group's camera robot, or closes it when it is shown. */
    public void onPlayerItemClick() {
        togglePlayer(null);
    }

    /** Shows the live stream at this address, or closes the shown one. */
    public void onPlayerItemClickss(String url) {
        togglePlayer(url);
    }

    /**
     * Toggles the player fragment in layout_player_fragment: a shown one is removed and its
     * container hidden. A new one gets the group id, the address (null from onPlayerItemClick)
     * and, when the group's first zmer device has a main robot, that robot's id.
     * commitAllowingStateLoss lets the change run even after the state was saved.
     */
    private void togglePlayer(String url) {
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.Fragment shown = fm.findFragmentById(R.id.layout_player_fragment);
        if (shown != null) {
            fm.beginTransaction().remove(shown).commitAllowingStateLoss();
            findViewById(R.id.layout_player_fragment).setVisibility(View.GONE);
            return;
        }
        Bundle args = new Bundle();
        List<BaseDevice> zmers = DeviceManager.getInstance().getZmerListByGroupId(m_currConvId);
        if (zmers.size() > 0 && zmers.get(0).getMainRobot() != null) {
            args.putString("robot_id", zmers.get(0).getMainRobot().getRid());
        }
        args.putString("group_id", m_currConvId);
        args.putString("source_id", url);
        LePlayerFragment player = new LePlayerFragment();
        player.setArguments(args);
        findViewById(R.id.layout_player_fragment).setVisibility(View.VISIBLE);
        fm.beginTransaction().add(R.id.layout_player_fragment, player).commitAllowingStateLoss();
    }

    /** Asks the camera robots of this group for a snapshot. */
    public void capturePhoto() {
        for (BaseDevice device : DeviceManager.getInstance().getZmerListByGroupId(m_currConvId)) {
            if (device.getMainRobot() != null) {
                DeviceManager.getInstance().sendButtonCommand(m_myProfileId, device.getMainRobot().getRid(),
                        m_currConvId, false, DeviceManager.PropCommandKey.SNAPSHOT, true);
            }
        }
    }

    /** Switches the Buzzi plugs of this group on or off. */
    public void setBuzziPower(boolean on) {
        for (BaseDevice device : DeviceManager.getInstance().getBuzziListByGroupId(m_currConvId)) {
            if (device.getMainRobot() != null) {
                DeviceManager.getInstance().sendSwitchCommand(m_myProfileId, device.getMainRobot().getRid(),
                        m_currConvId, false, "Power", on);
            }
        }
    }

    /** Opens the list of recommended robots, as the friend list does. */
    public void startRobotListActivity() {
        Intent intent = new Intent(this, RobotListRecyclerViewActivity.class);
        intent.putExtra("key.is.from.friend", true);
        startActivity(intent);
    }

    /** Fetches the latest messages of the chat with this peer from the server. */
    public static void syncPeerMsg(String peerId) {
        MessageManager.getInstance().requestGetLastMsg(peerId, Util.getCurrentProfileId());
    }

    public void setLongClick(boolean value) {
        m_longCilck = value;
    }
	
	/**
	 * Long-press menu for one message; time tips, join and leave events and sender status 1 get
	 * none. The title is "me" for the user's own messages, the service name in a service chat,
	 * else the sender's contact name, profile nickname or id.
	 */
	void showContextMenu(final BaseMessage msgObj) {
		if(msgObj == null || msgObj.getType() == ConvMsgConstant.MMS_TYPE_TIMETIP 
				|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_EVENT_JOIN 
				|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_EVENT_LEAVE
				|| msgObj.getSenderStatus() == 1) {
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = msgObj.getAnotherProfileId();
		if(msgObj.getDirection() != 2) {
			title = getString(R.string.STR_MMS_MSGLIST_ME);
		} else if (!mIsGroup && isService) {
			if (m_convSpecialObj != null && !TextUtils.isEmpty(m_convSpecialObj.name)) {
				title = m_convSpecialObj.name;
			}
		} else {
		    Contact tempContact = m_convContacts.get(msgObj.getAnotherProfileId());
			if(tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())) {
				title = tempContact.getDisplayName();
			} else {
				BaseProfile tempVcard = m_convVcards.get(msgObj.getAnotherProfileId());
				if(tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())) {
					title = tempVcard.getNickname();
				}
			}
		}
		builder.setTitle(title);
		
		// Items are added in a fixed order, their ids in a parallel list. Example: a received text
		// in a one-to-one, non-service chat gives Call, Copy, Delete, Forward and Share; the same
		// text sent by the user gives Copy, Delete, Forward and Share.
		final List<Integer> ids = new ArrayList<Integer>();
		final List<String> contents = new ArrayList<String>();
		if(!isService && msgObj.getDirection() == 2) {
			ids.add(CONTEXT_MENU_CALL);
			contents.add(getString(R.string.STR_RECENTCALL_LPRESS_UNFREEPP_CALL_OUT));
		}
		
		// Resend is offered only for messages with sender status 5.
		if(!isService && msgObj.getSenderStatus() == 5) {
			ids.add(CONTEXT_MENU_RESEND);
			contents.add(getString(R.string.STR_MMS_CLASSIC_RETRANSMISSION));
		}
		
		if(!isService && (msgObj.getType() == 0
				|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_TEXT)) {
		ids.add(CONTEXT_MENU_COPY);
		contents.add(getString(R.string.STR_MMS_MSGlIST_COPY));
		}
		// Delete is the one item every message gets, services included.
		ids.add(CONTEXT_MENU_DEL);
		contents.add(getString(R.string.STR_MMS_CLASSIC_DELET));
		
		if (!isService) {
			if (msgObj.getType() == 0
					|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_TEXT) {
				ids.add(CONTEXT_MENU_FROWARD);
				contents.add(getString(R.string.STR_MMS_CLASSIC_FORWARD));
				ids.add(CONTEXT_MENU_SHARE);
				contents.add(getString(R.string.STR_MMS_IMAGE_SHARE));
			} else {
				// Files of any type but 4, other than received stickers, can be forwarded or
				// shared only while their local file exists.
				if (msgObj.getType() != 4
						&& msgObj.getType() != ConvMsgConstant.MMS_TYPE_RECEIVE_STICKER
						&& !TextUtils.isEmpty(msgObj.getFileLocal())) {
					if (new File(msgObj.getFileLocal()).exists()) {
						ids.add(CONTEXT_MENU_FROWARD);
						contents.add(getString(R.string.STR_MMS_CLASSIC_FORWARD));
						ids.add(CONTEXT_MENU_SHARE);
						contents.add(getString(R.string.STR_MMS_IMAGE_SHARE));
					}
				}
			}
		}

		
		// In groups, a sender without a contact entry can be added to the phone's contacts.
		if(mIsGroup && msgObj.getDirection() == 2) {
			Contact contact = m_convContacts.get(msgObj.getAnotherProfileId());
		    if (contact == null) {
				ids.add(CONTEXT_MENU_ADD_CONTACT);
				contents.add(getString(R.string.STR_RECENTCALL_LPRESS_FREEPP_ADDTO_CONTACTS));
		    }
		}
		
		final String[] realContents = new String[contents.size()];
		final int[] realIds = new int[contents.size()];
		for(int i = 0 ; i < contents.size() ; ++i) {
			realContents[i] = contents.get(i);
			realIds[i] = ids.get(i);
		}
		
		builder.setItems(realContents, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// The tapped index is mapped through realIds to the action chosen for it.
				switch (realIds[which]) {
				case CONTEXT_MENU_CALL:
					NotifiProcess.dial(MsgListActivity.this, msgObj.getAnotherProfileId());
					break;
				case CONTEXT_MENU_COPY:
					m_clipboardManager.setText(msgObj.getContent());
					break;
				case CONTEXT_MENU_RESEND:
					// Types 1 to 3 need their local file to resend; when it is missing a toast
					// says whether storage is absent and nothing is sent.
					if(msgObj.getType() == 2
							|| msgObj.getType() == 1
							|| msgObj.getType() == 3) {
						if(TextUtils.isEmpty(msgObj.getFileLocal()) || (!new File(msgObj.getFileLocal()).exists())) {
							if (SDCardUtil.getExternalStorageCard()) {
								Toast.makeText(MsgListActivity.this, getString(R.string.STRING_MMS_FILEMANAGER_INFO), Toast.LENGTH_SHORT).show();
							} else {
		        				Toast.makeText(MsgListActivity.this, getString(R.string.conv_send_mms_sd_error), Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
					m_mmsManager.reSendMms(msgObj);
					break;
				case CONTEXT_MENU_DEL:
					m_mmsManager.deleteMsg(msgObj.getMsgSerialNum(), msgObj.getConvId(), m_myProfileId);
					break;
				case CONTEXT_MENU_ADD_CONTACT:
					SystemIntent.addOrInsertContact(MsgListActivity.this, msgObj.getAnotherProfileId());
					break;
				case CONTEXT_MENU_FROWARD:
					Intent forwardIntent = new Intent(MsgListActivity.this, ShareActivity.class);
					forwardIntent.putExtra("func_type", 1);
					MsgListActivity.this.startActivityForResult(forwardIntent, INTENT_RESULT_FORWARD_TO_ONE);
					// Stored for the INTENT_RESULT_FORWARD_TO_ONE result, which arrives after this
					// listener returns.
					m_currMsgObj = msgObj;
					break;
				case CONTEXT_MENU_SHARE:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra("func_type", 2);
					intent.putExtra("share_msg_serialnum", msgObj.getMsgSerialNum());
					// Text is shared as text/plain; files go as a stream of the local file, with a
					// MIME type chosen by message type and none set for other types.
					if (msgObj.getType() == 0
							|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_TEXT) {
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msgObj.getContent());
					} else {
						if (msgObj.getType() == 1
								|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_IMAGE) {
							intent.setType("image/*");
						} else if (msgObj.getType() == 2
								|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_AUDIO) {
							intent.setType("audio/*");
						} else if (msgObj.getType() == 3
								|| msgObj.getType() == ConvMsgConstant.MMS_TYPE_RECEIVE_ATTACHMENT) {
							intent.setType("*/*");
						}
						intent.putExtra(Intent.EXTRA_TITLE, msgObj.getFileName());
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(msgObj.getFileLocal())));
					}
					MsgListActivity.this.startActivity(Intent.createChooser(intent, 
							getResources().getString(R.string.STR_MMS_IMAGE_SHARE)));
					break;
				default:
					break;
				}
			}
		});
		
		builder.create().show();
	}

	/**
	 * Lists the conversation's members by contact name, else the name ConvMsgUtil gives, and dials
	 * the picked member's id.
	 */
	private void showSelectedMembersDialog() {
		final List<Map<String, String>> dialData = new ArrayList<Map<String, String>>(m_currConvObj.getConvUserPids().size());
		for(String number : m_currConvObj.getConvUserPids()) {
			String showname = number;
			Contact tempContact = m_convContacts.get(number);
			if(tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())) {
				showname = tempContact.getDisplayName();
			} else {
				showname = ConvMsgUtil.getMemberName(m_myProfileId, number, m_currConvId, true, null);
			}
			Map<String, String> itemObj = new HashMap<String, String>();
			itemObj.put("number", number);
			itemObj.put("name", showname);
			dialData.add(itemObj);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, dialData, R.layout.msg_dial_dialog_item, new String[] { "name" }, new int[] { R.id.showname });
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.STR_CONTACT_DEVICE_FREEPPDAIL)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						NotifiProcess.dial(MsgListActivity.this, dialData.get(which).get("number"));
						AnalyticsUtil.onEvent(MsgListActivity.this, "UI_MMS_MEMBER_CALL");
					}
				}).create();
			Window window = dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 1.0f; // 设置本身透明度
			window.setAttributes(lp);
			window.setBackgroundDrawableResource(R.color.trgb_00000000);
		dialog.show();
	}
	
	/**
	 * Builds a group from this peer plus the picked ids, parsed from one comma-joined string; a
	 * name is asked for only with more than one id. The name field takes at most 20 characters,
	 * and the OK button follows whether the trimmed text is empty after each change.
	 */
	private void showApplyConvDialog(String returnNumber) {
		String numbers = new StringBuilder(String.valueOf(m_currConvId))
		.append(",").append(returnNumber).toString();
		final List<String> numbersSet = ConvMsgUtil.parseProfileIds(numbers);
		if (numbersSet.size() > 1) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.mms_edit_text_layout, null);
			final EditText edit = (EditText) view.findViewById(R.id.edit_txt);
			edit.setHint(R.string.STR_ENTER_MARKNAME);
			InputFilter filter = new InputFilter.LengthFilter(20);
			edit.setFilters(new InputFilter[] {filter});
			edit.setCursorVisible(true);
			edit.setSelected(true);
			edit.setSelection(edit.getText().toString().trim().length());
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.STR_MMS_MSGLIST_DIALOG_ALERT_INPUT_CONVNAME).setView(view)
					.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
					.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A non-cancellable progress dialog stays until the CONV_APPLY result
							// closes it.
							m_progressDialog = new ProgressDialog(MsgListActivity.this);
							m_progressDialog.setTitle(R.string.STR_MMS_MSGLIST_MENU_CONV);
							m_progressDialog.setMessage(MsgListActivity.this.getString(R.string.STR_MMS_OPERATING));
							m_progressDialog.setCancelable(false);
							m_progressDialog.show();
							m_mmsManager.createConv(numbersSet, edit.getText().toString().trim());
						}
					}).create();
			dialog.show();
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(arg0.toString().trim()));
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {

				}
			});
		}
	}

	/**
	 * Sends a built file or voice message, marked with the chat's group and service flags.
	 * Released over the cancel band (m_moveRect 2) it is discarded, its file deleted only when
	 * deleteWhenCancel. Otherwise it is sent at once, or, while the confirm setting is on (the
	 * default), after a dialog naming the kind of content.
	 */
	private void showSendMsgDialog(final BaseMessage msgObj, final boolean deleteWhenCancel) {
		msgObj.setGroup(mIsGroup);
		msgObj.setBroadcast(isService);
		if (m_moveRect == 2) {
			if(deleteWhenCancel) {
				File file = new File(msgObj.getFileLocal());
				if(file.exists()) {
					file.delete();
				}
			}
		} else {
		
			boolean isConfirmSend = Freepp.getConfig().getBoolean("key.confirm.before.send.msg", true);
			if(!isConfirmSend) {
				m_mmsManager.sendMms(msgObj, "");
			} else {
				View view = getLayoutInflater().inflate(R.layout.mms_msg_dialog_confirm, null);
		        CheckBox check = (CheckBox)view.findViewById(R.id.check);
				ImageView img = (ImageView)view.findViewById(R.id.img_sign);
				TextView tip = (TextView)view.findViewById(R.id.txt_confirm);
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the box stores the opposite, so a checked box turns
						// confirmation off for later sends.
						Freepp.getConfig().put("key.confirm.before.send.msg", !isChecked);
						
					}
				});
				String text = "";
				switch (msgObj.getType()) {
				case ConvMsgConstant.MMS_TYPE_SEND_ANYFILE:
					img.setImageResource(R.drawable.ic_default_mms_file_dialog);
					text = getString(R.string.STR_MMS_MSG_TYPE_FILE);
					break;
				case 1:
					// Pictures preview as a 120x120 thumbnail; files and voice notes show fixed
					// icons, other types none.
					Bitmap pic = ImageUtil.resizeBitmap(msgObj.getFileLocal(), 120, 120);
					if (pic != null) {
						img.setImageBitmap(pic);
					}
					text = getString(R.string.STR_MMS_MSG_TYPE_IMAGE);
					break;
				case 2:
					img.setImageResource(R.drawable.ic_default_mms_voice);
					text = getString(R.string.STR_MMS_MSG_TYPE_AUDIO);
					break;
				default:
					break;
				}
				
				tip.setText(String.format(getString(R.string.STR_MMS_MSGLIST_CONFIRM_SEND_ALERT), text));
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(MsgListActivity.this);
				dialog.setTitle(R.string.STR_MMS_MSGLIST_CONFIRM_SEND_TITLE);
				dialog.setView(view);
				// Declining deletes the recorded file of a voice note and keeps a user's own file.
				dialog.setNegativeButton(R.string.STR_SETTIME_BACK_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface l, int w) {
						if(deleteWhenCancel) {
							File file = new File(msgObj.getFileLocal());
							if(file.exists()) {
								file.delete();
							}
						}
					}
				});
				dialog.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface l, int w) {
						m_mmsManager.sendMms(msgObj, "");
					}
					
				});
				dialog.show();
			}
			
		}
	}
	
	private void saveDraft() {
		String content = m_smiliesEditText.getText().toString().trim();
		Draft draft = new Draft();
		draft.convId = m_currConvId;
		draft.text = content;
		draft.profileId = m_myProfileId;
		draft.createTime = (int)System.currentTimeMillis();
		m_mmsManager.saveDraft(draft);
	}
	
	/**
	 * Restores the draft with emoji codes turned into pictures and the cursor at its end; without
	 * a draft the field is emptied, so a reused screen does not keep the previous chat's text.
	 */
	private void loadDraft() {
    	
		Draft draft = m_mmsManager.loadDraft(m_currConvId, m_myProfileId);
		if(draft != null && !TextUtils.isEmpty(draft.text)) {
			CharSequence currContent = ConvMsgUtil.parseMsgFace(this, draft.text, 0, 3, EmojiRes.SMALL_EMOJI_IDS, getResources().getStringArray(R.array.image_face_arr));
			Log.e("TAG", "msg>>" +currContent);
			m_smiliesEditText.setText(currContent);
			m_smiliesEditText.setCursorVisible(true);
			m_smiliesEditText.setSelected(true);
			m_smiliesEditText.setSelection(currContent.length());
	    } else {
	    	m_smiliesEditText.setText(null);
	    }
	}
	
	/**
	 * Replaces all rows with the newest page: records the oldest message for paging, inserts day
	 * tips, and either restores the saved scroll position or starts the auto-scroll to the bottom.
	 * An empty page also ends paging.
	 */
	private void loadListData(List<BaseMessage> msgsList) {
		Print.d(TAG, "processHandlerMsg--loadListData--begin");
	    m_allMsgsData.clear();
		long startTime = System.currentTimeMillis();
		if(msgsList == null || msgsList.size() == 0) {
			m_adapter.notifyDataSetChanged();
			m_loadMsgBar.setVisibility(View.GONE);
			mLoadDataFinished = true;
			m_listView.setEnableScroll(false);
			return;
		}
		m_loadMsgBar.setVisibility(View.GONE);
		m_lastLoadMsgId = msgsList.get(0).getId();
		m_firstLoadMsg = msgsList.get(0);
		long startTime1 = System.currentTimeMillis();
		List<BaseMessage> newList = addTimeTipMessage(msgsList);
		Print.d(TAG, "processHandlerMsg--loadListData--add time tip time="+(System.currentTimeMillis()-startTime1) + ", size="+newList.size());
		m_allMsgsData.addAll(newList);

		m_adapter.notifyDataSetChanged();
		
		// A short page, for example 12 of 20, leaves nothing older to fetch.
		if(msgsList.size() < LOAD_MSG_DEFAULT_COUNT) {
			mLoadDataFinished = true;
			m_listView.setEnableScroll(false);
		}

		newList.clear();
		msgsList.clear();

		// A saved position is used only for the same conversation and is forgotten either way.
		if(!TextUtils.isEmpty(m_rememberViewMsgInConvId)) {
			if (m_rememberViewMsgInConvId.equals(m_currConvId)) {
				Print.d(TAG, String.format("location listview position--loadListData, firstposition=%d, totop=%d", m_remberFirstPosition, m_remberDistinceToTop));
				m_listView.setSelectionFromTop(m_remberFirstPosition, m_remberDistinceToTop);
			} else {
				Print.d(TAG, String.format("location listview position--loadListData--bottom, size=%d", m_allMsgsData.size()));
				scrollToBottom();
			}
			m_rememberViewMsgInConvId = null;
			m_remberFirstPosition = -1;
			m_remberDistinceToTop = -1;
		} else {
			Print.d(TAG, String.format("location listview position--loadListData--bottom, size=%d", m_allMsgsData.size()));
			scrollToBottom();
		}
   
		Print.d(TAG, "processHandlerMsg--loadListData--end, time="+(System.currentTimeMillis()-startTime));
	}
	
	/**
	 * Repeating timer that keeps asking for the bottom while rows may still change height.
	 */
	private Timer m_timer;
	private TimerTask m_task;
	/**
	 * Starts, at most once, a daemon timer posting SCROLL_LISTVIEW_BOTTOM every 500 ms from now;
	 * processHandlerMsg stops it once the last row is visible, and scrolling or onPause stop it
	 * too.
	 */
	private void scrollToBottom() {
		if (m_task == null) {
			m_task = new TimerTask() {
				
				@Override
				public void run() {
					m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
				}
			};
			
			m_timer = new Timer(true);
			m_timer.schedule(m_task, 0, 500);
		}
	}
	/**
	 * Cancels and forgets the task and the timer so the next scrollToBottom can start anew.
	 */
	private void stopTimer() {
		try{
			if (m_task != null) {
				m_task.cancel();
				m_task = null;
			}
			if (m_timer != null) {
				m_timer.cancel();
				m_timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Puts an older page above the shown rows and keeps the view on what the user was reading.
	 */
	private void loadHistoryData(List<BaseMessage> msgsList) {
		Print.d(TAG, "processHandlerMsg--loadHistoryData--begin");
		long startTime = System.currentTimeMillis();
		m_listView.onRefreshComplete();
		if(msgsList == null || msgsList.size() == 0) {
			mLoadDataFinished = true;
			m_listView.setEnableScroll(false);
			return;
		}
		
		if(msgsList.size() < LOAD_MSG_DEFAULT_COUNT) {
			mLoadDataFinished = true;
			m_listView.setEnableScroll(false);
		}
		m_lastLoadMsgId = msgsList.get(0).getId();
		m_firstLoadMsg = msgsList.get(0);
		long startTime1 = System.currentTimeMillis();
		List<BaseMessage> historyList = addTimeTipMessage(msgsList);
		Print.d(TAG, "processHandlerMsg--loadHistoryData--add time tip time="+(System.currentTimeMillis()-startTime1) + ", size=" + historyList.size());
		// The first visible position moves down by the rows added, plus 2. Example: first visible
		// 1 and 23 new rows (20 messages and 3 tips) give 26.
		int position = m_listView.getFirstVisiblePosition() + historyList.size() + 2;
		if(m_allMsgsData.size() > 0) {
			BaseMessage lastHistoryMsg = historyList.get(historyList.size() - 1);
			BaseMessage firstMsg = (BaseMessage) m_allMsgsData.get(0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String date1 = sdf.format(new Date(lastHistoryMsg.getMsgCreateTime()));
			String date2 = sdf.format(new Date(firstMsg.getMsgCreateTime()));
			int start = 0;
			// The shown rows start with a time tip; when the page's newest message falls on the
			// same day as the first shown row, that tip is dropped so the day is not split, and
			// the position moves up one, to 25 in the example above.
			if(date1.equals(date2)) {
				start = 1;
				position -= 1;
			}
			for(int index = start; index < m_allMsgsData.size(); index++) {
				historyList.add((BaseMessage) m_allMsgsData.get(index));
			}
		}
		
		// The merged list replaces the contents of the shared row list.
		m_allMsgsData.clear();
		m_allMsgsData.addAll(historyList);

		m_adapter.notifyDataSetChanged();
		
		Print.d(TAG, String.format("location listview position--loadHistoryData, position=%d", position));
		m_listView.setSelection(position);

		msgsList.clear();
		historyList.clear();
		
		Print.d(TAG, "processHandlerMsg--loadHistoryData--end, time="+(System.currentTimeMillis()-startTime));
	}
	
	/**
	 * Inserts a time-tip row before the first message of each calendar day, formatted yyyy-MM-dd
	 * in the default time zone. Example: messages on days A, A, B give tipA, m1, m2, tipB, m3. A
	 * tip's serial is its message's creation time as text.
	 */
	private List<BaseMessage> addTimeTipMessage(List<BaseMessage> list) {
		List<BaseMessage> reList = new ArrayList<BaseMessage>(list.size() + 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String oldDate = null;
		String currDate = null;
		BaseMessage timeTipMsgObj;
		for(BaseMessage msgObj : list) {
			currDate = sdf.format(new Date(msgObj.getMsgCreateTime()));
			if(!currDate.equals(oldDate)) {
				timeTipMsgObj = new MessageOfEvent();
				timeTipMsgObj.setConvId(m_currConvId);
				timeTipMsgObj.setMsgSerialNum(String.valueOf(msgObj.getMsgCreateTime()));
				timeTipMsgObj.setType(ConvMsgConstant.MMS_TYPE_TIMETIP);
				timeTipMsgObj.setMsgCreateTime(msgObj.getMsgCreateTime());
				reList.add(timeTipMsgObj);
			}
			oldDate = currDate;
			reList.add(msgObj);
		}
		return reList;
	}
	
	private void addMsg(BaseMessage msgObj, boolean needShowBottom) {
		Print.d(TAG, "processHandlerMsg--addMsg--begin");
		// Marks the message read and sends a receipt when isNeedSendMRD allows, even when the row
		// already exists.
		m_mmsManager.changeStatusAndSendMRD(msgObj, isNeedSendMRD());
		long startTime = System.currentTimeMillis();
		// A message whose serial is already listed is not added twice.
		if(m_allMsgsData.size() == 0 || m_allMsgsData.get(msgObj.getMsgSerialNum()) == null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String beforeDate = null;
			String currDate = dateFormat.format(new Date(msgObj.getMsgCreateTime()));
			// A time tip goes first when the list is empty or its last row is from another day.
			if(m_allMsgsData.size() != 0) {
				BaseMessage beforeMsgObj = (BaseMessage) m_allMsgsData.get(m_allMsgsData.size() - 1);
				if(currDate.equals(dateFormat.format(new Date(beforeMsgObj.getMsgCreateTime())))) {
					beforeDate = currDate;
				}
			}
			if(TextUtils.isEmpty(beforeDate)) {
				BaseMessage timeTipMsgObj = new MessageOfEvent();
				timeTipMsgObj.setConvId(m_currConvId);
				timeTipMsgObj.setMsgSerialNum(String.valueOf(msgObj.getMsgCreateTime()));
				timeTipMsgObj.setType(ConvMsgConstant.MMS_TYPE_TIMETIP);
				timeTipMsgObj.setMsgCreateTime(msgObj.getMsgCreateTime());
				m_allMsgsData.add(timeTipMsgObj);
			}
			m_allMsgsData.add(msgObj);
			m_adapter.notifyDataSetChanged();
			if(needShowBottom) {
				Print.d(TAG, "processHandlerMsg--addMsg--list location position=" + m_allMsgsData.size());
				// Following the new message clears the scrolling mark, so later jumps to the
				// bottom happen again.
				isScrollStatus = false;
				Print.d(TAG, String.format("location listview position--addMsg--bottom, size=%d", m_allMsgsData.size()));
				m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
			}

			Print.d(TAG, "processHandlerMsg--addMsg--end, time="+(System.currentTimeMillis()-startTime));
		}
	}
	
	/**
	 * Removes one row; if its day is left with no messages, the day's tip goes too. Example:
	 * [tipA, m1, tipB, m2] deleting m2 leaves tipB with nothing after it, so tipB is removed. The
	 * list follows to the bottom if the removed row was last.
	 */
	private void delMsg(String msgSerialNum) {
		Print.d(TAG, "processHandlerMsg--delMsg--begin");
		boolean jumpBottom = false;
		int position = m_allMsgsData.indexOf(m_allMsgsData.get(msgSerialNum));
		if(position < 0) {
			return;
		}
		if(position == m_allMsgsData.size() - 1) {
			jumpBottom = true;
		}
		BaseMessage beforeMsgObj = (BaseMessage) m_allMsgsData.get(position - 1);
		BaseMessage afterMsgObj = null;
		
		if(position < m_allMsgsData.size() - 1) {
			afterMsgObj = (BaseMessage) m_allMsgsData.get(position + 1);
		}
		m_allMsgsData.remove(position);
		// The day is empty when the row before is a tip and the row after is a tip or nothing.
		boolean dateAllSameAsBefore = beforeMsgObj != null && beforeMsgObj.getType() == ConvMsgConstant.MMS_TYPE_TIMETIP;
		boolean dateAllSameAsAfter = afterMsgObj == null || afterMsgObj.getType() == ConvMsgConstant.MMS_TYPE_TIMETIP;

		if(dateAllSameAsBefore && dateAllSameAsAfter) {
			m_allMsgsData.remove(position - 1);
		}

		m_adapter.notifyDataSetChanged();
		if(jumpBottom) {
			Print.d(TAG, "processHandlerMsg--delMsg--list location position=" + m_allMsgsData.size());
			isScrollStatus = false;
			Print.d(TAG, String.format("location listview position--delMsg--bottom, size=%d", m_allMsgsData.size()));
			m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
		}
		Print.d(TAG, "processHandlerMsg--delMsg--end");
	}
	
	/**
	 * Shows the banner with the notification text of a message that arrived while the user was
	 * above the bottom, and posts HIDDEN_TIP_NEWMSG to hide it after 30000 ms.
	 */
	private void showTipMsg(final BaseMessage msgObj) {
		String content = m_mmsManager.getNotificationContent(m_currConvObj, msgObj);
		m_tipMsgSerialNo = msgObj.getMsgSerialNum();
		if (m_tipReceiveMsg.getVisibility() != View.VISIBLE) {
			m_tipReceiveMsg.setVisibility(View.VISIBLE);
		}
		m_tipReceiveMsg.setText(content);
		m_showTipMsgTime = System.currentTimeMillis();
		m_uiHandler.sendEmptyMessageDelayed(MmsUiMessage.HIDDEN_TIP_NEWMSG, 30000L);
	}
	
	public void hiddenTipMsg() {
		m_tipReceiveMsg.setVisibility(View.INVISIBLE);
		m_tipMsgSerialNo = null;
	}
	
	/**
	 * The query thread is started on first use and kept until onDestroy.
	 */
	private void startQuery(int queryType) {
		if (m_queryThread == null) {
			m_queryThread = new QueryHandlerThread("QueryMsgListActivityThread");
			m_queryThread.start();
		}
		m_queryThread.startQuery(queryType);
	}
	
	/**
	 * The ad callbacks only show or hide the ad's close button.
	 */
	@Override
	public void showAdButton() {
		mCloseAdButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void closeAdButton() {
		mCloseAdButton.setVisibility(View.GONE);
	}
	
	/**
	 * Read receipts are sent only in one-to-one chats, and for a service only when its receipt
	 * value is above 0.
	 */
	private boolean isNeedSendMRD() {
		boolean isNeed = false;
		if(!mIsGroup) {
			if(!isService || (m_convSpecialObj != null && m_convSpecialObj.receipt.intValue() > 0)) {
				isNeed = true;
			}
		}
		return isNeed;
	}
	
	/**
	 * Copies status, thumbnail and file paths from storage into the listed message objects and
	 * redraws only those rows; serials not in the list are skipped.
	 */
	private void processMrvAndMrdResult(List<String> lists) {
		for(String num : lists) {
			BaseMessage msgObj = (BaseMessage) m_allMsgsData.get(num);
			if(msgObj != null) {
				BaseMessage newMsgObj = m_mmsManager.querySingleMsg(num, m_myProfileId);
				if(newMsgObj != null) {
					msgObj.setSenderStatus(newMsgObj.getSenderStatus());
					msgObj.setThumbLocal(newMsgObj.getThumbLocal());
					msgObj.setFileLocal(newMsgObj.getFileLocal());
					m_adapter.refreshMsgStatus(msgObj);
				}
			}
		}
	}

	/**
	 * As processMrvAndMrdResult for one message, also copying time, length and remote path.
	 */
	private void changeMsgStatus(String msgSerialNum) {
		BaseMessage msgObj = (BaseMessage) m_allMsgsData.get(msgSerialNum);
		if(msgObj != null) {
			BaseMessage newMsgObj = m_mmsManager.querySingleMsg(msgSerialNum, m_myProfileId);
			if(newMsgObj != null) {
				msgObj.setSenderStatus(newMsgObj.getSenderStatus());
				msgObj.setThumbLocal(newMsgObj.getThumbLocal());
				msgObj.setFileLocal(newMsgObj.getFileLocal());
				msgObj.setMsgTime(newMsgObj.getMsgTime());
				msgObj.setLength(newMsgObj.getLength());
				msgObj.setFilePath(newMsgObj.getFilePath());
				m_adapter.refreshMsgStatus(msgObj);
			}
		}
	}
	
	/**
	 * Refreshes a message whose file finished downloading, keeps the list at the bottom if the
	 * last row was showing, and plays the voice note the user tapped if this was its download.
	 */
	private void processDownedAttachment(int type, String msgSerialNum) {
		Print.d(TAG, "processHandlerMsg--processDownedAttachment--begin");
		if(!TextUtils.isEmpty(msgSerialNum)) {
			BaseMessage msgObj = (BaseMessage) m_allMsgsData.get(msgSerialNum);
			if(msgObj == null) {
				return;
			}
			BaseMessage newMsgObj = m_mmsManager.querySingleMsg(msgSerialNum, m_myProfileId);
			if(newMsgObj == null) {
				return;
			}
			msgObj.setSenderStatus(newMsgObj.getSenderStatus());
			msgObj.setThumbLocal(newMsgObj.getThumbLocal());
			msgObj.setFileLocal(newMsgObj.getFileLocal());
			m_adapter.refreshMsgStatus(msgObj);
			Print.d(TAG, String.format("location listview position--processDownedAttachment, lastvisibileposition=%d, allmsgdatasize=%d", m_listView.getLastVisiblePosition(), m_allMsgsData.size()));
			if(m_allMsgsData.size() == m_listView.getLastVisiblePosition() && !isScrollStatus) {
				Print.d(TAG, "location listview position--processDownedAttachment");
				m_uiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_BOTTOM);
			}
		}
		// Only the MmsUiMessage attachment event starts playback, and only for lastVoiceSerialNum;
		// a note already playing is stopped first.
		if(type == MmsUiMessage.MSG_DOWNLOAD_ATTACHMENT && lastVoiceSerialNum != null && lastVoiceSerialNum.equals(msgSerialNum)) {
			String currPlayingSerialNum = AudioHelper.getInstance().getPlayingMmsSerialNum();
			if(!TextUtils.isEmpty(currPlayingSerialNum)) {
				m_mmsManager.stopMsgVoice(m_currConvId, currPlayingSerialNum, m_myProfileId);
			}
			m_mmsManager.playMsgVoice(m_currConvId, lastVoiceSerialNum, m_myProfileId);
		}
		Print.d(TAG, "processHandlerMsg--processDownedAttachment--end");
	}
	
	/**
	 * Runs when QUERY_CONV_INFO finishes: resets the background and, for a group, moves the
	 * current members to the end of the looked-up ids without duplicates before fetching contacts.
	 * Example: ids [a, b, x] with members [a, b, c] become [x, a, b, c].
	 */
	private void getConvInfoFinished() {
		setConvBackground();
		synchronized (m_convInfoLock) {
			if(mIsGroup) {
				m_recordE164Nums.removeAll(m_currConvObj.getConvUserPids());
				m_recordE164Nums.addAll(m_currConvObj.getConvUserPids());
				startQuery(QUERY_UPDATE_CONTACTS_INFO);
			}
			refreshBaseInfo();
		}
	}
	
	/**
	 * Applies one event or query result on the main thread. Events naming another conversation are
	 * ignored, except CONV_APPLY, which names the conversation just created.
	 */
	@SuppressWarnings("unchecked")
	void processHandlerMsg(Message msg) {
		Bundle bundle = msg.getData();
		String msgId = bundle == null ? null : bundle.getString("key.message.id");
		String convId = bundle == null ? null : bundle.getString("key.conversation.id");
		if(msg.what != MmsUiMessage.CONV_APPLY && !TextUtils.isEmpty(convId) && !convId.equals(m_currConvId)) {
			Print.i(TAG, "processHandlerMsg but not this converId msg converId : "+convId+ ", msgId : " + msgId);
			return;
		}
		Print.e(TAG, "processHandlerMsg--msg.what=" + msg.what);
		switch (msg.what) {
		case MmsUiMessage.MSG_SEND_SELF:
		case MmsUiMessage.MSG_SEND_SD_NOT_EXIST:
		case MmsUiMessage.MSG_SEND_SD_ERROR:
			if(m_currConvId.equals(convId)) {
				if(m_progressDialog != null && m_progressDialog.isShowing()) {
					m_progressDialog.dismiss();
				}
				if (msg.what == MmsUiMessage.MSG_SEND_SELF) {
					Toast.makeText(MsgListActivity.this, getString(R.string.STR_MMS_NOT_SEND_YOURSELF), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MsgListActivity.this, getString(R.string.conv_send_mms_sd_error), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MmsUiMessage.SPEC_GET_INFO:
		case MmsUiMessage.SPEC_GET_HEADER_IMG:
			if(!m_currConvId.equals(convId)) {
				break;
			}
			m_convSpecialObj = new SeviceDao().queryAllSpecialServices().get(m_currConvId);
			refreshBaseInfo();
			m_adapter.notifyDataSetChanged();
			break;
			
		// arg1 0 opens the new conversation in a fresh screen and closes this one; 1000, -1 and
		// any other value give the busy, no-network and failure toasts.
		case MmsUiMessage.CONV_APPLY:
			if(m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
			if(msg.arg1 == 0) {
				startActivity(new Intent(MsgListActivity.this, MsgListActivity.class).putExtra(INTENT_CONV_ID, convId));
				finish();
			} else if (msg.arg1 == 1000) {
				Toast.makeText(MsgListActivity.this, getString(R.string.STR_SYSTEM_BUSY_TIP), Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == -1) {
				Toast.makeText(MsgListActivity.this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MsgListActivity.this, getString(R.string.STR_MMS_CREATE_CONV_FAILED), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case ContactUiMessage.CONTACT_DATA_CHANGED:
			startQuery(QUERY_UPDATE_CONTACTS_INFO);
			break;
		// Join, leave and meeting events reload the conversation info and add their event row:
		// followed to the bottom when the last row is showing, otherwise announced by the banner.
		case MmsUiMessage.CONV_JOIN_USER:
		case MmsUiMessage.CONV_LEAVE_USER:
		case MessageUiMessage.CONV_MEMBER_JOINED:
		case MessageUiMessage.MEETING_STOP: // a group call ended / started (MessageManager's meeting events)
		case MessageUiMessage.MEETING_START:
			startQuery(QUERY_CONV_INFO);
			synchronized (m_allMsgsData) {
				Print.d(TAG, "processHandlerMsg--addMsg--lastvisibleposition=" + m_listView.getLastVisiblePosition()+", allmsgsdatasize="+m_allMsgsData.size());
				BaseMessage tempMsg = (BaseMessage)msg.obj;
				if (m_allMsgsData.size() == m_listView.getLastVisiblePosition()) {
					addMsg(tempMsg, true);
				} else {
					addMsg(tempMsg, false);
					showTipMsg(tempMsg);
				}
				break;
			}
		
		// Removed from the group: a toast, then the screen closes.
		case MmsUiMessage.CONV_KICK_OUT:
			Toast.makeText(MsgListActivity.this, getString(R.string.conv_kickout_conv), Toast.LENGTH_SHORT).show();
			finish();
			break;
			
		case MmsUiMessage.MSG_INIT_CONVINFO_FINISH:
			initTitleAndFooterBar();
			break;
			
		case MmsUiMessage.MSG_LOAD_DATA_FINISH:
			loadListData((List<BaseMessage>)msg.obj);
			break;
			
		case MmsUiMessage.MSG_LOAD_HISTROY_DATA_FINISH:
			loadHistoryData((List<BaseMessage>)msg.obj);
			break;

		case MmsUiMessage.GET_CONV_INFO_FINISH:
			getConvInfoFinished();
			break;
		// A message the user sent is always added and followed to the bottom, and the banner is
		// hidden.
		case MmsUiMessage.MSG_SEND_MMS:
		case MessageUiMessage.MSG_SEND_MMS:
			addMsg((BaseMessage)msg.obj, true);
			hiddenTipMsg();
			break;
		case MmsUiMessage.IMAGE_COMPRESS_SUCCESS:
			if(m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
			MessageOfImage imageMsgObj = MessageOfImage.buildSendImageMsg(m_currConvId, 
					(String)msg.obj, m_currConvId, m_myProfileId);
			if(imageMsgObj != null) {
				imageMsgObj.setGroup(mIsGroup);
				imageMsgObj.setBroadcast(isService);
				m_mmsManager.sendMms(imageMsgObj, "");
			}
			break;
		case MmsUiMessage.IMAGE_COMPRESS_FAILED:
			if(m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
			Toast.makeText(MsgListActivity.this, getString(R.string.resize_image_failed), Toast.LENGTH_SHORT).show();
			break;
		case MmsUiMessage.SHOW_CONFIRM_WINDOW:
		    if(m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
            }
			showConfirmSendPhotoDialog(msg.obj.toString());
			
			break;
		// A received message follows the bottom when the view is within two rows of it. Example:
		// with 30 rows, last visible 28 follows, 27 gets the banner.
		case MmsUiMessage.MSG_RECEIVE_MMS:
		case MessageUiMessage.MSG_RECEIVE_MMS:
			BaseMessage receiveMsgObj = (BaseMessage)msg.obj;
			Print.d(TAG, "processHandlerMsg--addMsg--lastvisibleposition=" + m_listView.getLastVisiblePosition()+", allmsgsdatasize="+m_allMsgsData.size());
			if((m_allMsgsData.size() - 2) <= m_listView.getLastVisiblePosition()) {
				addMsg(receiveMsgObj, true);
			} else {
				addMsg(receiveMsgObj, false);
				showTipMsg(receiveMsgObj);
			}
			break;
		case MmsUiMessage.HIDDEN_TIP_NEWMSG:
		case MessageUiMessage.HIDDEN_TIP_NEWMSG: // MsgListAdapter, the tip message's row bound
			hiddenTipMsg();
			break;
		// Hides the banner only once 30000 ms have passed since it was last shown.
		case MmsUiMessage.HIDDEN_TIP_NEWMSG_TIMER:
			if(System.currentTimeMillis() - m_showTipMsgTime >= 30000L) {
				hiddenTipMsg();
			}
			break;
		case MmsUiMessage.PROCESS_BATCH_MRV:
		case MmsUiMessage.PROCESS_BATCH_MRD:
			List<String> lists = (List<String>)msg.obj;
			if(lists != null && lists.size() > 0 ) {
				processMrvAndMrdResult(lists);
			}
			break;
		case MessageUiMessage.MSG_STATE_CHANGE_WITHDRAW: // a message recalled, by me or by its sender: its row shows the withdraw notice
			BaseMessage withdrawn = (BaseMessage) m_allMsgsData.get(msgId);
			if (withdrawn != null) {
				withdrawn.setWithdrawStatus(1);
				m_adapter.notifyDataSetChanged();
			}
			break;
		case MessageUiMessage.PROCESS_BATCH_MRD: // the read receipts MessageManager applied: their messages' rows are refreshed
			List<String> readIds = new ArrayList<String>();
			// Read receipts carry the message ids, which are refreshed as the MmsUiMessage batches
			// are.
			for (Read read : (List<Read>) msg.obj) {
				readIds.add(read.getInfo().getMid());
			}
			processMrvAndMrdResult(readIds);
			break;
		
		case MmsUiMessage.RESEND_SENDFAILED_MSG:
		case MmsUiMessage.MSG_STATE_CHANGE:
			changeMsgStatus(msgId);
			break;
		case MessageUiMessage.MSG_STATE_CHANGE: // the server's ack: the message (msgId its local serial) goes by the server's mid from now on
			BaseMessage acked = (BaseMessage) msg.obj;
			BaseMessage listed = (BaseMessage) m_allMsgsData.get(msgId);
			if (listed != null && acked != null) {
				// The entry is dropped under the old serial before the serial changes and added
				// back after, so later lookups by the server's serial find this row.
				m_allMsgsData.removeForMap(msgId);
				listed.setMsgSerialNum(acked.getMsgSerialNum());
				listed.setSenderStatus(acked.getSenderStatus());
				m_allMsgsData.addForMap(listed);
				m_adapter.refreshMsgStatusForAck(listed, msgId);
			}
			break;
		case MmsUiMessage.SCROLL_LISTVIEW_BOTTOM:
			if(m_allMsgsData.size()!= 0){
				Print.d(TAG, String.format("location listview position--processHandlerMsg--bottom, size=%d", m_allMsgsData.size()));
				// Once the last row is visible the auto-scroll timer is no longer needed.
				if(m_listView.getLastVisiblePosition() == m_allMsgsData.size()) {
					stopTimer();
				}
				m_listView.setSelection(m_allMsgsData.size());
			}
			break;
		case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
			if(m_currConvId.equals(convId)) {
			    startQuery(QUERY_CONV_INFO);
			}
			break;
		case MmsUiMessage.MSG_DOWNLOAD_THUMNAIL:
		case MmsUiMessage.MSG_DOWNLOAD_ATTACHMENT:
		case MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH: // MessageManager's picture, file and video downloads
		case MessageUiMessage.MSG_DOWNLOAD_ANYFILE_FINISH:
		case MessageUiMessage.MSG_DOWNLOAD_VIDEO_FINISH:
			processDownedAttachment(msg.what, msgId);
			break;
			
		// A voice note being deleted is stopped before its row is removed.
		case MmsUiMessage.MSG_DELETE_SINGLE:
		case MessageUiMessage.MSG_DELETE_SINGLE:
			String currPlayingFile = AudioHelper.getInstance().getPlayingMmsSerialNum();
			if(!TextUtils.isEmpty(currPlayingFile) && currPlayingFile.equals(msgId)) {
				AudioHelper.getInstance().stopVoiceMessage();
			}
			delMsg(msgId);
			break;
			
		// A batch of messages changed in storage, so the whole list is reloaded.
		case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
			startQuery(QUERY_TYPE_LOAD_DATA);
			break;
			
		case MmsUiMessage.MSG_PLAY_PLAYING_AUDIO:
		case MmsUiMessage.MSG_PLAY_STOP_AUDIO:
		case MessageUiMessage.MSG_PLAY_PLAYING_AUDIO:
		case MessageUiMessage.MSG_PLAY_STOP_AUDIO:
			// The PLAYING types pass true and the STOP types false to the row of msgId.
			m_adapter.controlAudioPlay(msgId, msg.what == MmsUiMessage.MSG_PLAY_PLAYING_AUDIO || msg.what == MessageUiMessage.MSG_PLAY_PLAYING_AUDIO);
			break;
			
		// Contact results replace the map and chain the profile query, whose result refreshes the
		// title and rows.
		case MmsUiMessage.UPDATE_CONTACTS_INFO_FINISHED:
			m_convContacts.clear();
			Map<String, Contact> tempContacts = (Map<String, Contact>)msg.obj;
			if(tempContacts != null && tempContacts.size() > 0) {
				m_convContacts.putAll(tempContacts);
			}
			startQuery(QUERY_UPDATE_VCARDS_INFO);
			break;
			
		case MmsUiMessage.UPDATE_VCARDS_INFO_FINISHED:
			m_convVcards.clear();
			Map<String, BaseProfile> tempVcards = (Map<String, BaseProfile>)msg.obj;
			if(tempVcards != null && tempVcards.size() > 0) {
				m_convVcards.putAll(tempVcards);
			}
			refreshBaseInfo();
			m_adapter.notifyDataSetChanged();
			break;
			
		case StickerUiMessage.MSG_STICKER_DOWALOAD:
			m_adapter.notifyDataSetChanged();
			break;
			
		// 9040001 reloads the profiles; 9040006 does so only when the id in msg.obj is among the
		// looked-up ones.
		case 9040001:
			startQuery(QUERY_UPDATE_VCARDS_INFO);
			break;
		case 9040006:
			if(m_recordE164Nums != null && m_recordE164Nums.contains((String)msg.obj)) {
				startQuery(QUERY_UPDATE_VCARDS_INFO);
			}
			break;
			
		default:
			break;
		}
	}
	
	
	public boolean isWinOpen() {
		return isMsgListWinOpened;
	}
	/**
	 * Runs instead of processHandlerMsg while the screen is paused, keeping only what the next
	 * onResume needs. Quit or single deletion with arg1 0 closes the screen; list-changing events
	 * flag a full reload; downloads and status changes patch the row objects in place; sent
	 * messages are still added.
	 */
	private void setRefreshFlag(Message msg) {
		Print.d(TAG, "setRefreshFlat msg.what = " + msg.what);
		
		Bundle bundle = msg.getData();
		String convId = bundle == null ? null : bundle.getString("key.conversation.id");
		String msgId = bundle == null ? null : bundle.getString("key.message.id");
		
		// Events naming another conversation are ignored.
		if(convId != null && !convId.equals(m_currConvId)) {
			return;
		}
		
		switch (msg.what) {
		case MmsUiMessage.CONV_DELETE_SINGLE:
		case MmsUiMessage.CONV_QUIT:
			if (msg.arg1 == 0) {
				finish();
				Print.i(TAG, "setRefreshFlat reciver CONV_QUIT so finish.");
			}
			break;
			
		case MmsUiMessage.CONV_DELETE_ALL:
		case MmsUiMessage.CONV_JOIN_USER:
		case MmsUiMessage.CONV_LEAVE_USER:
		case MessageUiMessage.CONV_MEMBER_JOINED:
		case MessageUiMessage.MEETING_STOP:
		case MessageUiMessage.MEETING_START:
		case MmsUiMessage.CONV_INVITE_USER:
		case MmsUiMessage.CONV_KICK_OUT:
		case MmsUiMessage.MSG_RECEIVE_MMS:
		case MessageUiMessage.MSG_RECEIVE_MMS:
		case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
		case MmsUiMessage.MSG_DELETE_ALL:
		case MessageUiMessage.MSG_DELETE_ALL:
		case MmsUiMessage.MSG_DELETE_MULT:
		case MmsUiMessage.SCROLL_LISTVIEW_BOTTOM:
			isNeedLoadDataRepeat = true;
			break;
			
		case MmsUiMessage.MSG_DOWNLOAD_THUMNAIL:
		case MmsUiMessage.MSG_DOWNLOAD_ATTACHMENT:
		case MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH:
		case MessageUiMessage.MSG_DOWNLOAD_ANYFILE_FINISH:
		case MessageUiMessage.MSG_DOWNLOAD_VIDEO_FINISH:
			BaseMessage msgObj = (BaseMessage) m_allMsgsData.get(msgId);
			if(msgObj != null) {
				BaseMessage newMsgObj = m_mmsManager.querySingleMsg(msgId, m_myProfileId);
				if(newMsgObj != null) {
					msgObj.setSenderStatus(newMsgObj.getSenderStatus());
					msgObj.setThumbLocal(newMsgObj.getThumbLocal());
					msgObj.setFileLocal(newMsgObj.getFileLocal());
				}
			}
			break;
			
		case MmsUiMessage.MSG_STATE_CHANGE:
			System.out.println("MSG_STATE_CHANGE:" + msgId);
			changeMsgStatus(msgId);
			break;
		// The ack's new serial is applied to the row, and a reload is flagged as well.
		case MessageUiMessage.MSG_STATE_CHANGE:
			BaseMessage acked = (BaseMessage) msg.obj;
			BaseMessage listed = (BaseMessage) m_allMsgsData.get(msgId);
			if (listed != null && acked != null) {
				m_allMsgsData.removeForMap(msgId);
				listed.setMsgSerialNum(acked.getMsgSerialNum());
				listed.setSenderStatus(acked.getSenderStatus());
				m_allMsgsData.addForMap(listed);
			}
			isNeedLoadDataRepeat = true;
			break;
		case MmsUiMessage.MSG_SEND_MMS:
		case MessageUiMessage.MSG_SEND_MMS:
			addMsg((BaseMessage)msg.obj, true);
			hiddenTipMsg();
			break;
		default:
			break;
		}
	}
	
	/**
	 * An emoji name inserts its icon into the field; an empty name closes the sticker panel.
	 */
	public void handlerEmoji(String emojiName) {
		if (!TextUtils.isEmpty(emojiName)) {
			m_smiliesEditText.insertIcon(emojiName);
		} else {
			changeFragmentState(false, 1);
		}
	}
	
	public String getTipMsgSerialNum() {
		return m_tipMsgSerialNo;
	}
	
	/**
	 * Feeds the field a delete key down, so it handles it as it would the keyboard's delete key.
	 */
	public void deleteText() {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		m_smiliesEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
	}
	
	/**
	 * The same callback is subscribed to every topic; unSubEventCenter must list the same topics.
	 */
	private void subEventCenter() {
		UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", m_messageCallBack);
		// The message manager tells of sent, received, changed and deleted messages here.
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.subscribe("VCARD_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.subscribe("SMILIES_EDITTEXT_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", m_messageCallBack);
	}
	
	private void unSubEventCenter() {
		UiEventCenter.unSubscribe("MMS_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.unSubscribe("VCARD_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.unSubscribe("SMILIES_EDITTEXT_IN_EVENT_CENTER", m_messageCallBack);
		UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", m_messageCallBack);
	}
	
	/**
	 * Disabled while a record press is held so taps elsewhere cannot interrupt the recording.
	 */
	public void setClickables(boolean isClick) {
		m_convDialBnt.setClickable(isClick);
		m_convManagerBnt.setClickable(isClick);
		m_listView.setClickable(isClick);
		m_voiceImage.setClickable(isClick);
		m_smiliesEditText.setClickable(isClick);
		m_selectedFaceBnt.setClickable(isClick);
		m_sendBnt.setClickable(isClick);
	}
	
	/**
	 * Returns true when the record popup is closed or not yet built.
	 */
	public boolean getPopWindowStatues() {
		boolean isClosed = true;
		if (m_recordPopupWindow != null) {
			isClosed = !m_recordPopupWindow.getPopupWindowStatue();
		}
		return isClosed;
	}
	
	/**
	 * Main-thread handler holding the screen weakly, so queued messages do not keep a closed
	 * screen alive; messages that arrive while the screen is not resumed are dropped, not kept.
	 */
	private static class MsgListHandler extends Handler {
		private WeakReference<MsgListActivity> mContext;
		
		public MsgListHandler(MsgListActivity context) {
			mContext = new WeakReference<MsgListActivity>(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mContext != null && mContext.get() != null) {
				MsgListActivity theActivity = mContext.get();
				if (theActivity.isWinOpen()) {
					theActivity.processHandlerMsg(msg);
				}
			}
		}
	}
	
	/**
	 * Receives UiEventCenter messages: applied at once while resumed, otherwise given to
	 * setRefreshFlag. Returning false reports the message as not consumed.
	 */
	class MessageCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			if (isWinOpen()) {
				processHandlerMsg(msg);
			} else {
				setRefreshFlag(msg);
			}
			return false;
		}
	}
	
	/**
	 * Background thread for database and manager queries. Its handleMessage runs on this thread
	 * and posts each result to m_uiHandler without touching views.
	 */
	private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
		private Handler mQuerHandler;
		
		public QueryHandlerThread(String name) {
			super(name);
		}
		
		/**
		 * Called from the main thread. The handler is made on first use from the thread's looper,
		 * which getLooper waits for.
		 */
		public void startQuery(int queryType) {
			if (mQuerHandler == null) {
				mQuerHandler = new Handler(getLooper(), this);
			}
			// A type already queued is not queued twice.
			if (!mQuerHandler.hasMessages(queryType)) {
				Message msg = mQuerHandler.obtainMessage();
				msg.what = queryType;
				// Contact and profile queries carry a snapshot of the id list taken under the
				// lock, since the list may change before the query runs.
				if(queryType == QUERY_UPDATE_CONTACTS_INFO || queryType == QUERY_UPDATE_VCARDS_INFO) {
					List<String> numbers = new ArrayList<String>();
					synchronized (m_convInfoLock) {
						for(String num : m_recordE164Nums) {
							numbers.add(num);
						}
					}
					msg.obj = numbers;
				}
				msg.sendToTarget();
			}
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			long startTime;
			long size;
			// Under the lock, rereads the conversation and fills the id list and the contact and
			// profile maps. A conversation of type 1 looks up only the peer; any other type takes
			// its group members plus everyone who has sent in it.
			if (msg.what == QUERY_TYPE_INIT_CONVINFO) {
				synchronized (m_convInfoLock) {
				initConversationInfor();
				if(m_currConvObj.getConvType() == 1) {
					m_recordE164Nums.add(m_currConvId);
					Contact contact = m_contactManager.getContactByE164Num(m_currConvId);
					if(contact != null) {
						m_convContacts.put(m_currConvId, contact);
					}
					
					BaseProfile vcardEntity = m_vcardManager.getCurrentFriendBaseProfiles().get(m_currConvId);
					if(vcardEntity != null) {
						m_convVcards.put(m_currConvId, vcardEntity);
					}
				} else {
					m_currConvObj.getConvUserPids().clear();
					m_currConvObj.getConvUserPids().addAll(queryConvMemberPids());
					if(m_currConvObj.getConvUserPids().size() > 0) {
						m_recordE164Nums.addAll(m_currConvObj.getConvUserPids());
						List<String> nums = m_mmsManager.getAllMsgProfileIdsByConvId(m_currConvId, m_myProfileId);
						for(String num : nums) {
							if(!m_recordE164Nums.contains(num)) {
								m_recordE164Nums.add(num);
							}
						}
					} else {
						// With no stored members the list is replaced by the senders' ids as
						// returned.
						m_recordE164Nums = m_mmsManager.getAllMsgProfileIdsByConvId(m_currConvId, m_myProfileId);
					}
					// Both maps are emptied and refilled while the lock is held.
					m_convContacts.clear();
					m_convVcards.clear();
					if(m_recordE164Nums.size() > 0) {
						Map<String, Contact> tempContacts = m_contactManager.getContactsByNumbersForMms(m_recordE164Nums);
						if(tempContacts != null && tempContacts.size() > 0) {
							m_convContacts.putAll(tempContacts);
						}
						Map<String, BaseProfile> tempVcards = getProfiles(m_recordE164Nums);
						if(tempVcards.size() > 0) {
							m_convVcards.putAll(tempVcards);
						}
					}
				}
				}
				// The main thread continues in initTitleAndFooterBar.
				Message message = m_uiHandler.obtainMessage();
				message.what = MmsUiMessage.MSG_INIT_CONVINFO_FINISH;
				message.sendToTarget();
			} else if (msg.what == QUERY_TYPE_LOAD_DATA) {
				// Loads the newest page and marks its messages read before loadListData shows it.
				Print.d(TAG, "startQuery--load data--begin");
				startTime = System.currentTimeMillis();
				List<BaseMessage> msgsList = m_mmsManager.queryHistoryMmsList(m_currConvId, m_myProfileId, "", 0, LOAD_MSG_DEFAULT_COUNT, "");
				m_mmsManager.changeStatusAndSendMRDMulti(msgsList, isNeedSendMRD());
				size = msgsList == null || msgsList.size() == 0 ? 0 : msgsList.size();
				Message message = m_uiHandler.obtainMessage();
				message.what = MmsUiMessage.MSG_LOAD_DATA_FINISH;
				message.obj = msgsList;
				message.sendToTarget();
				Print.d(TAG, String.format("startQuery--load data--end, size=%d, time=%dms", size, (System.currentTimeMillis()-startTime)));
			} else if(msg.what == QUERY_TYPE_LOAD_HISTORY_DATA) {
				// Loads the page older than m_firstLoadMsg, starting from its serial and time.
				Print.d(TAG, "startQuery--load history data--begin");
				startTime = System.currentTimeMillis();
				List<BaseMessage> msgsList = m_mmsManager.queryHistoryMmsList(m_currConvId, m_myProfileId, m_firstLoadMsg.getMsgSerialNum(), m_firstLoadMsg.getMsgTime(), LOAD_MSG_DEFAULT_COUNT, "");
				size = msgsList == null || msgsList.size() == 0 ? 0 : msgsList.size();
				Message message = m_uiHandler.obtainMessage();
				message.what = MmsUiMessage.MSG_LOAD_HISTROY_DATA_FINISH;
				message.obj = msgsList;
				message.sendToTarget();
				Print.d(TAG, String.format("startQuery--load histroy data--end, size=%d, time=%dms", size, (System.currentTimeMillis()-startTime)));
			} else if(msg.what == QUERY_CONV_INFO) {
				// Rereads the conversation and replaces its member list with the group's members,
				// or with just the peer.
				synchronized (m_convInfoLock) {
					initConversationInfor();
					m_currConvObj.getConvUserPids().clear();
					if(mIsGroup) {
						m_currConvObj.getConvUserPids().addAll(queryConvMemberPids());
					}else{
						m_currConvObj.getConvUserPids().add(m_currConvId);
					}
				}
				Message message = m_uiHandler.obtainMessage();
				message.what = MmsUiMessage.GET_CONV_INFO_FINISH;
				message.sendToTarget();
			} else if (msg.what == QUERY_UPDATE_CONTACTS_INFO) {
				@SuppressWarnings("unchecked")
				List<String> numbers = (List<String>)msg.obj;
				// An empty snapshot means nothing to look up, and no result is posted.
				if(numbers == null || numbers.size() <= 0) {
					return true;
				}
				Print.d(TAG, "startQuery--get contacts info--begin");
				startTime = System.currentTimeMillis();
				Message contactsmsg = m_uiHandler.obtainMessage();
				contactsmsg.what = MmsUiMessage.UPDATE_CONTACTS_INFO_FINISHED;
				contactsmsg.obj = m_contactManager.getContactsByNumbersForMms(numbers);
				contactsmsg.sendToTarget();
				Print.d(TAG, String.format("startQuery--get contacts info--end, time=%dms", (System.currentTimeMillis()-startTime)));
			} else if (msg.what == QUERY_UPDATE_VCARDS_INFO) {
				@SuppressWarnings("unchecked")
				List<String> numbers = (List<String>)msg.obj;
				if(numbers == null || numbers.size() <= 0) {
					return true;
				}
				Print.d(TAG, "startQuery--get vcards info--begin");
				startTime = System.currentTimeMillis();
				Message vcardsmsg = m_uiHandler.obtainMessage();
				vcardsmsg.what = MmsUiMessage.UPDATE_VCARDS_INFO_FINISHED;
				vcardsmsg.obj = getProfiles(numbers);
				vcardsmsg.sendToTarget();
				Print.d(TAG, String.format("startQuery--get vcards info--end, time=%dms", (System.currentTimeMillis()-startTime)));
			}
			// true tells the looper the message was handled here.
			return true;
		}
		
	}
}
