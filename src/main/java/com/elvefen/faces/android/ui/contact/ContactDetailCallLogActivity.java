/*
 * Shows one contact, or an unknown number, under two tabs (contact details and call log), with
 * buttons to edit, invite by SMS, place a Freepp call or message, or dial an outbound call. On
 * create it reads the contact id, number and starting tab from the intent and starts an
 * asynchronous contact query. That query's completion fills the header, the button states and the
 * static contactDataList. It then either shows the detail fragment or chains the call log query,
 * whose completion fills the static callLogList and shows the call log fragment. The flags
 * isContactQuery, isCallLogQuery and isUpdateFragment decide whether a tab click swaps fragments
 * directly or starts a fresh query. Event-center messages, and resuming while on the call log tab,
 * rerun the contact query with isContactDataChanged set, so its completion first removes both
 * fragments.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.outbound.CallLogManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.outbound.OutBoundSettingActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.FreeppAsyncQueryHandler;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for event-center messages through Handler.Callback, for its own buttons through
 * OnClickListener, and for asynchronous avatar results through ImageLoadedComplete. All of these
 * run on the activity's main thread, except the query bodies in the inner handler classes.
 */
public class ContactDetailCallLogActivity extends BaseFragmentActivity implements Handler.Callback, View.OnClickListener,
        AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedComplete {

    public final static String TAG = ContactDetailCallLogActivity.class.getSimpleName();
    /**
     * Intent extra holding the contact id as a long; the default of -1 means the contact must be
     * looked up by the KEY_NUMBER extra instead.
     */
    public final static String KEY_ID = "key.contactId";
    public final static String KEY_NUMBER = "key.number";
    /**
     * Intent extra choosing the first tab, TAB_CALLLOG or TAB_CONTACT; when it is absent, the
     * contact tab is used.
     */
    public final static String KEY_TAB = "key.tab";
    public final static int TAB_CALLLOG = 0;
    public final static int TAB_CONTACT = 1;
    /**
     * Hidden as soon as the contact query completes, whether or not a contact was found.
     */
    TimeOutProgressBar loadingContactBar;

    /** bundle extra: call log id */
    @Deprecated
    public final static String CALLLOG_ID = "calllog_id";

    private ImageView mImgAvatar;
    private TextView mTxtNickname;

    /**
     * Null when no contact matched; the edit button then shows the add image and opens the system
     * add-or-insert page instead of the contact editor.
     */
    private Contact currentContact;

    /** 存放FreePP通话号码列表 */
    public List<String> mFreePPNumbers;
    /**
     * Rebuilt by each call log query with the distinct call log numbers that the contact manager
     * reports as Freepp numbers.
     */
    public List<String> currentCallLogFreePPNumbers;
    private ImageButton  contactEdit_Button;
    private Button nomalCall_Button,freePPMsg_Button,freePPCall_Button, invite_Button;
    private RadioButton callLog_Button, contactDetail_Button;
    private ContactManager contactManager;
    CallLogManager callLogManager;
    /**
     * Static so it outlives this instance; set to null when the query returns no entries and again
     * in onDestroy, so readers must test for null rather than for an empty list.
     */
    public static ArrayList<Calllog> callLogList;
    /**
     * Holds the current contact's data rows with duplicate data1 values dropped; null for an
     * unknown number or after onDestroy.
     */
    public static ArrayList<ContactData> contactDataList;
    FragmentManager fragmentManager;
    FragmentCallLogItem fragmentCallLogItem;
    FragmentContactDetailItem fragmentContactDetailItem;
    private FreeppAsyncQueryHandler<ContactManager> freeppAsyncQueryHandler;

    private long mContactId;
    private String mNumber;
    private int mCurTab;
    private String photoRequest;
    private String disPlayName = null;
    private String mNickname;
    /**
     * Starts empty and is replaced by the contact query with the contact's numbers; for an unknown
     * number, mNumber is appended. The invite, edit and normal-call actions and the call log query
     * all read it.
     */
    List<String> contactNumbers = new ArrayList<String>();
    
    /**
     * Set true by each queryCallLog; reset in onResume so that the next call log tab click queries
     * again instead of only swapping fragments.
     */
    private boolean isCallLogQuery;
    private boolean isContactQuery;
    /**
     * Set when the user changes tabs or when a contact is shown; nothing in this class reads it.
     */
    private boolean isTabChanged = false;
    /**
     * True from the end of onCreate until the first query completion commits a fragment; while it
     * is true, tab clicks for already-queried data do not call updateFragment.
     */
    private boolean isUpdateFragment = false;
    /**
     * Tells the next contact query completion to remove both fragments before rebuilding, so stale
     * contact data is not left on screen.
     */
    private boolean isContactDataChanged = false;
    private FreeppAsyncQueryHandler<CallLogManager> freeppAsyncQueryCallLogHandler;

    /** Query tokens */
    private static final int TOKEN_QUERY_CONTACT_DETAIL = 45;
    private static final int TOKEN_QUERY_CALL_LOG = 46;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the platform throws when the window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.contact_detail);

        contactManager = ContactManagerImpl.getInstance();
        // Routes contact and vCard events to handleMessage; both subscriptions are undone in
        // onDestroy.
        UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.subscribe("VCARD_IN_EVENT_CENTER", this);

        mImgAvatar = (ImageView) findViewById(R.id.imageView_contactPhoto);
        mTxtNickname = (TextView) findViewById(R.id.textView_contextname);
        contactEdit_Button = (ImageButton) findViewById(R.id.Edit_contact_btn);
        invite_Button = (Button) findViewById(R.id.btn_invite);
        loadingContactBar = (TimeOutProgressBar) findViewById(R.id.loadingContactBar);
        contactDetail_Button  = (RadioButton)findViewById(R.id.button_contactdetail);
        callLog_Button = (RadioButton)findViewById(R.id.button_callLog);
        freePPCall_Button = (Button) findViewById(R.id.button_freePPCall);
        freePPMsg_Button = (Button) findViewById(R.id.button_freePPMSG);
        nomalCall_Button = (Button)findViewById(R.id.button_nomalcall);

        contactEdit_Button.setOnClickListener(this);
        invite_Button.setOnClickListener(this);
        contactDetail_Button.setOnClickListener(this);
        callLog_Button.setOnClickListener(this);
        freePPCall_Button.setOnClickListener(this);
        freePPMsg_Button.setOnClickListener(this);
        nomalCall_Button.setOnClickListener(this);

        callLogManager = CallLogManager.getInstance();
        // Two separate handlers, one per manager, so a contact query and a call log query can be
        // pending at the same time without cancelling each other.
        freeppAsyncQueryHandler = new ContactQueryHandler(ContactManagerImpl.getInstance());
        freeppAsyncQueryCallLogHandler = new CallLogQueryHandler(CallLogManager.getInstance());

        fragmentManager = getSupportFragmentManager();
        if (fragmentCallLogItem == null) {
            fragmentCallLogItem = new FragmentCallLogItem();
        }
        
        if (fragmentContactDetailItem == null) {
            fragmentContactDetailItem = new FragmentContactDetailItem();
        }

        // Must run before queryContact, because the contact query reads mContactId and mNumber.
        initUiData();
        queryContact();
        
        // setChecked only updates the radio buttons; it does not call onClick. The fragment shown
        // first is chosen by the contact query's completion, based on mCurTab.
        if (mCurTab == TAB_CONTACT) {
            contactDetail_Button.setChecked(true);
        } else {
            callLog_Button.setChecked(true);
        }
        isUpdateFragment = true;
    }

    private void queryContact() {
        isContactQuery = true;
        // Cancelling first drops a result from an earlier, slower query that could otherwise
        // overwrite fresher data.
        freeppAsyncQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_DETAIL);
        freeppAsyncQueryHandler.startQuery(TOKEN_QUERY_CONTACT_DETAIL);
    }

    private void queryCallLog() {
        isCallLogQuery = true;
        freeppAsyncQueryCallLogHandler.cancelOperation(TOKEN_QUERY_CALL_LOG);
        freeppAsyncQueryCallLogHandler.startQuery(TOKEN_QUERY_CALL_LOG);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageAsyncLoader.registerListener(this);
        // On the call log tab, query the contact again
        if (mCurTab == TAB_CALLLOG) {
            queryContact();
            isContactDataChanged = true;
        }
        // Forces the next call log tab click to run a new query rather than reuse the earlier
        // result.
        isCallLogQuery = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lists are static, so they are cleared here to avoid handing one contact's data to
        // the next instance.
        callLogList = null;
        contactDataList = null;

        UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.unSubscribe("VCARD_IN_EVENT_CENTER", this);
    }

    /**
     * Init data members.
     */
    public void initUiData() {
        Intent intent = getIntent();
        // -1 is the sentinel the contact query checks to decide between lookup by number and
        // lookup by id.
        mContactId = intent.getLongExtra(KEY_ID, -1);
        mNumber = intent.getStringExtra(KEY_NUMBER);
        mCurTab = intent.getIntExtra(KEY_TAB, TAB_CONTACT);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.Edit_contact_btn:
            // Only the first known number is offered to the system page; with no numbers, nothing
            // happens.
            if (currentContact == null) {/** Unknown contact: go to the system page to create (add) or edit */
                if (contactNumbers != null && contactNumbers.size() > 0) {
                    SystemIntent.addOrInsertContact(v.getContext(), contactNumbers.get(0));
                }
            } else {
                ContactManagerImpl.getInstance().editContact(currentContact.getContactId());
            }
            break;
        case R.id.btn_invite:
            // With no contact numbers, the numbers to invite come from the call log instead.
            if (contactNumbers == null || contactNumbers.size() == 0) {// Couldn't get any numbers from Contact
                // So we have to get the possible numbers from the call log instead
                if (callLogList != null) {
                    // Collects the distinct call log numbers in order; for entries 123, 456, 123
                    // it yields [123, 456], which goes to the picker dialog. Because an empty
                    // result set callLogList to null, a non-null list gives at least one number
                    // here.
                    final ArrayList<String> arrayNumbers = new ArrayList<String>();
                    for (Calllog data:callLogList) {
                        if (!arrayNumbers.contains(data.number)) {
                            arrayNumbers.add(data.number);
                        }
                    }
                    // A single number sends the invite SMS at once; otherwise the dialog index
                    // 'which' selects the entry from arrayNumbers.
                    if (arrayNumbers.size() == 1) {
                        String content = getString(R.string.STR_SETTING_INVITE_SMS);
                        SystemIntent.sendSms(v.getContext(),  arrayNumbers.get(0), content );
                    } else {// More than 1 number, need to show them for user to choose
                        AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
                        groupDialogBuilder.setTitle(disPlayName);
                        groupDialogBuilder.setItems(arrayNumbers.toArray(new String[] {}),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String content = getString(R.string.STR_SETTING_INVITE_SMS);
                                        SystemIntent.sendSms(v.getContext(), arrayNumbers.get(which), content);
                                    }
                                }).create().show();
                    }
                }
            } else {
                // Same choice as above, but over contactNumbers, which here is known to be
                // non-empty.
                if (contactNumbers.size() == 1) {// Have only 1 number
                    String content = getString(R.string.STR_SETTING_INVITE_SMS);
                    SystemIntent.sendSms(v.getContext(), contactNumbers.get(0), content);
                } else {// More than 1 number, need to show them for user to choose
                    AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
                    groupDialogBuilder.setTitle(disPlayName);
                    groupDialogBuilder.setItems(contactNumbers.toArray(new String[]{}),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String content = getString(R.string.STR_SETTING_INVITE_SMS);
                                    SystemIntent.sendSms(v.getContext(), contactNumbers.get(which), content);
                                }
                            }).create().show();
                }
            }
            break;
        case R.id.button_contactdetail:
            // Clicking the tab that is already selected does nothing.
            if (mCurTab != TAB_CONTACT) {
                mCurTab = TAB_CONTACT;
                // If the contact was already queried, only the fragments are swapped. That swap is
                // skipped while the initial query is still expected to commit a fragment, so the
                // two commits do not race.
                if (isContactQuery) {
                    if (!isUpdateFragment) {
                        updateFragment(mCurTab);
                    }
                } else {
                    queryContact();
                }
                isTabChanged = true;
            }
            break;
        case R.id.button_callLog:
            if (mCurTab != TAB_CALLLOG) {
                mCurTab = TAB_CALLLOG;
                // Same pattern for the call log: reuse the last result when one exists since the
                // last resume, otherwise query again.
                if (this.isCallLogQuery) {
                    if (!isUpdateFragment) {
                        updateFragment(mCurTab);
                    }
                } else {
                    queryCallLog();
                }
            }
            break;
        case R.id.button_freePPCall:
            // Acts only after a contact query has produced the Freepp number list; one number
            // dials directly and several open a picker titled with the display name.
            if (mFreePPNumbers != null) {
                if (mFreePPNumbers.size() == 1) {
                    ContactManagerImpl.getInstance().freeppDial(mFreePPNumbers.get(0));
                } else {
                    AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
                    groupDialogBuilder.setTitle(disPlayName);
                    groupDialogBuilder.setItems(mFreePPNumbers.toArray(new String[] {}),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactManagerImpl.getInstance().freeppDial(mFreePPNumbers.get(which));
                                }
                            }).create().show();
                }
            }
            break;
        case R.id.button_freePPMSG:
            // Mirrors the Freepp call case but sends a Freepp message to the chosen number.
            if (mFreePPNumbers != null) {
                if (mFreePPNumbers.size() == 1) {
                    ContactManagerImpl.getInstance().freeppMsg(mFreePPNumbers.get(0));
                } else {
                    AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
                    groupDialogBuilder.setTitle(disPlayName);
                    groupDialogBuilder.setItems(mFreePPNumbers.toArray(new String[] {}),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactManagerImpl.getInstance().freeppMsg(mFreePPNumbers.get(which));
                                }
                            }).create().show();
                }
            }
            break;
        case R.id.button_nomalcall:
            // When outbound calling is off, opens its settings page instead of dialing.
            if(!OutboundManager.getInstance().isOuboundEnabled()) {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), OutBoundSettingActivity.class);
				startActivity(intent);
				return;
			}
            if (contactNumbers != null) {
                final ArrayList<String> arrayNumbers = new ArrayList<String>();
                for (String number:contactNumbers) {
                    // Reads the account on each pass; a missing account or empty country code
                    // abandons the whole action, including numbers already collected.
                    Account account = AccountManager.getInstance().getCurrentAccount();
                    if(account == null || TextUtils.isEmpty(account.countryCode)) {
                        return;
                    }
                    // The E.164 form is used only to look up the vCard, while the number as stored
                    // is what gets dialed. Numbers whose vCard device is DeviceType.CAMTALK are
                    // left out; numbers with no vCard or no device are kept.
                    String n = E164Util.getInstance().convertToE164(number, account.countryCode);
                    VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(n);
                    if(vcard == null) {
                        if(!arrayNumbers.contains(number)) {
                            arrayNumbers.add(number);
                        }
                    } else {
                        if(vcard.getDevice() != null) {
                            if(vcard.getDevice().getDeviceType() != DeviceType.CAMTALK) {
                                if(!arrayNumbers.contains(number)) {
                                    arrayNumbers.add(number);
                                }
                            }
                        } else {
                            arrayNumbers.add(number);
                        }
                    }
                }

                // One remaining number is dialed at once; otherwise the user picks from the
                // filtered list.
                if (arrayNumbers.size() == 1) {
                    OutboundManager.getInstance().dialOutboundCall(arrayNumbers.get(0));
                } else {// More than 1 number, need to show them for user to choose
                    AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(this);
                    groupDialogBuilder.setTitle(disPlayName);
                    groupDialogBuilder.setItems(arrayNumbers.toArray(new String[]{}),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OutboundManager.getInstance().dialOutboundCall(arrayNumbers.get(which));
                                }
                            }).create().show();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stamps a new requester token from the current time, so onLoadImageComplete can ignore
     * results for earlier requests. A cache hit is shown at once; otherwise the bitmap arrives
     * later through the listener.
     */
    private void updatePhoto(int photoType, String photoKey) {
        ImageResult imgResult;
        photoRequest = Long.toString(System.currentTimeMillis());

        ImageRequest req = new ImageRequest();
        req.requester = photoRequest;
        req.type = photoType;
        req.key = photoKey;
        req.isSquare = false;

        imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
        if (imgResult != null) {
            if (imgResult.getBitmap() != null) {
                mImgAvatar.setImageBitmap(imgResult.getBitmap());
            }
        }

    }

    /**
     * Enables or disables all three call and message buttons together.
     */
    void changeButtonState(boolean data){
        freePPCall_Button.setEnabled(data);
        freePPMsg_Button.setEnabled(data);
        nomalCall_Button.setEnabled(data);
    }

    @Override
    public void onLoadImageComplete(ImageResult result) {
        // Before any updatePhoto call there is no request to match, so every result is ignored.
        if (photoRequest == null)
            return;

        // Only the result tagged with the latest requester token updates the avatar.
        if (photoRequest.equals(result.requester) && result != null) {
            if (result.getBitmap() != null) {
                mImgAvatar.setImageBitmap(result.getBitmap());
            }
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        // Skips requerying once the activity is closing; returning false leaves the message for
        // other handlers.
        if (isFinishing()) {
            return false;
        }
        switch (m.what) {
            // Both message codes trigger the same contact requery, marking the data as changed so
            // the old fragments are removed first.
            case ContactUiMessage.CONTACT_DATA_CHANGED:
            case 9040006:
                queryContact();
                isContactDataChanged = true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds every stored and normalized form of the contact's numbers, fetches matching call log
     * entries, and records which of them are Freepp numbers. The list goes back through
     * workerArgs.result to onQueryComplete.
     */
    private class CallLogQueryHandler extends FreeppAsyncQueryHandler<CallLogManager> {

        public CallLogQueryHandler(CallLogManager manager) {
            super(manager);
        }

        @Override
        protected void query(WorkerArgs workerArgs) {
            super.query(workerArgs);
            // When the manager is unavailable, no result is set, so the completion receives none.
            if (mManager.get() != null) {
                Account account = AccountManager.getInstance().getCurrentAccount();
                ArrayList<String> allContactNumbers = new ArrayList<String>();
                // Widens the match so log entries stored in other formats are found. For each
                // number it adds the number itself, its E.164 form, the raw number derived from
                // that form, and a copy without spaces, skipping duplicates. For "0912 345 678",
                // the last step adds "0912345678".
                for (String strData:contactNumbers) {
                    allContactNumbers.add(strData);
                    // Without an account there is no country code to convert with, so only the
                    // numbers as stored are searched.
                    if (account != null) {
                        String E164Number = E164Util.getInstance().convertToE164(strData, account.countryCode);
                        if (!allContactNumbers.contains(E164Number)) {
                            allContactNumbers.add(E164Number);
                        }
                        String originalNumber = CCodeUtil.getRawNumber(E164Number);
                        if (!allContactNumbers.contains(originalNumber)) {
                            allContactNumbers.add(originalNumber);
                        }
                        String tempStr = strData.replace(" ", "");
                        if (!tempStr.equals(strData)) {
                            if (!allContactNumbers.contains(tempStr)) {
                                allContactNumbers.add(tempStr);
                            }
                        }
                    }
                }

                List<Calllog> callLogList = mManager.get().queryCallLogByNumber(allContactNumbers);
				// The list is reused and cleared so that any existing reference to it sees the new
				// contents.
				if (currentCallLogFreePPNumbers == null) {
					currentCallLogFreePPNumbers = new ArrayList<String>();
				} else {
					currentCallLogFreePPNumbers.clear();
				}
				for (Calllog data : callLogList) {
					if (contactManager.isFreeppNumber(data.number)
							&& !currentCallLogFreePPNumbers.contains(data.number)) {
						currentCallLogFreePPNumbers.add(data.number);
					}
				}
                workerArgs.result = callLogList;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object result) {
            super.onQueryComplete(token, result);
            if (isFinishing()) {
                return;
            }

            // An empty result becomes null, matching the null checks in the invite action.
            callLogList = (ArrayList<Calllog>) result;
            
            if (callLogList.size() == 0) {
                callLogList = null;
            }

            // Shows the call log in the container in place of the detail fragment.
            // commitAllowingStateLoss is used because the result can arrive after the activity
            // state has been saved.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Show the call log fragment in place of the contact fragment
            fragmentTransaction.remove(fragmentContactDetailItem);
            fragmentTransaction.replace(R.id.fragment_container, fragmentCallLogItem);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commitAllowingStateLoss();
            // Reset the flag to be ready for the next call-replace-fragment action
            isUpdateFragment = false;
        }
    }

    private class ContactQueryHandler extends FreeppAsyncQueryHandler<ContactManager> {

        public ContactQueryHandler(ContactManager manager) {
            super(manager);
        }

        /**
         * Looks the contact up and loads its Freepp numbers and vCards off the main thread. The
         * contact, or null, is returned through workerArgs.result.
         */
        @Override
        protected void query(WorkerArgs workerArgs) {
            super.query(workerArgs);
            if (mManager.get() != null) {
                Contact c = null;
                // With no id, looks the contact up by number and keeps the found id, so later
                // requeries go straight to the lookup by id.
                if (mContactId == -1) {
                    c = mManager.get().queryContactByNumber(mNumber);
                    if (c != null) {
                        mContactId = c.contactId;
                    }
                }

                if (mContactId != -1) {
                    c = mManager.get().queryContactById(mContactId);
                }

                if (c != null) {
                    // The Freepp numbers from the manager drive vCard loading. mFreePPNumbers is
                    // built separately by filtering contactNumbers through isFreeppNumber with
                    // duplicates dropped, e.g. [A, B, A] with A a Freepp number gives [A].
                    ArrayList<String> freeppNumbers = (ArrayList<String>) mManager.get().getContactFreeppNumbers(c);

                    contactNumbers = mManager.get().getContactNumbers(c.contactId);
                    if (mFreePPNumbers == null) {
                        mFreePPNumbers = new ArrayList<String>();
                    } else {
                        mFreePPNumbers.clear();
                    }

                    for (String num:contactNumbers) {
                        if (ContactManagerImpl.getInstance().isFreeppNumber(num)) {
                            if (!mFreePPNumbers.contains(num)) {
                                mFreePPNumbers.add(num);
                            }
                        }
                    }

                    for (String num:freeppNumbers) {
                        loadVcardPhoto(num);
                    }
                }

                // Null when no contact matched, which sends the completion into the unknown-number
                // branch.
                workerArgs.result = c;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object result) {
            super.onQueryComplete(token, result);
            // Hidden before the isFinishing check, so the bar goes away even when the rest is
            // skipped.
            loadingContactBar.setVisibility(View.GONE);
            if (isFinishing()) {
                return;
            }
            // After a data-change requery, both fragments are removed so neither keeps showing
            // stale rows before the new one is added.
            if (isContactDataChanged) {
                isContactDataChanged = false;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragmentContactDetailItem);
                fragmentTransaction.remove(fragmentCallLogItem);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commitAllowingStateLoss();
            }
            currentContact = (Contact) result;
            if (currentContact != null) {
                contactEdit_Button.setBackgroundResource(R.drawable.btn_contact_eidt);
                List<String> listNums = mManager.get().getContactFreeppNumbers(currentContact);
                for(String num : listNums) {
                    loadVcardPhoto(num);
                }  
                
                // Freepp contacts have no need for an invite, so the button shows only for others.
                if (currentContact.isIsfreeppContact()) {
                    invite_Button.setVisibility(View.GONE);
                } else {
                    invite_Button.setVisibility(View.VISIBLE);
                }
                
                if (!isTabChanged)
                    isTabChanged = !isTabChanged;

                int photoType = 0;
                String photoKey = null;
                // A Freepp contact without a stored photo (photo id 0) is requested by contact id
                // as an avatar; every other contact is requested by photo id.
                if (currentContact.isIsfreeppContact() && currentContact.getPhotoId() == 0) {
                    photoType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
                    photoKey = String.valueOf(currentContact.getContactId());
                } else {
                    photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
                    photoKey = String.valueOf(currentContact.getPhotoId());
                }

                if (photoType > 0) {
                    updatePhoto(photoType, photoKey);
                }
                mTxtNickname.setText(currentContact.getDisplayName());
                disPlayName = currentContact.getDisplayName();
                if (currentContact.isIsfreeppContact()) {
                    freePPCall_Button.setEnabled(true);
                    freePPMsg_Button.setEnabled(true);
                } else {
                    freePPCall_Button.setEnabled(false);
                    freePPMsg_Button.setEnabled(false);
                }
                nomalCall_Button.setEnabled(true);
                boolean isContainCamtalkNum = false;
                // tmpNumber drops rows whose data1 repeats. The DeviceType.CAMTALK count still
                // covers every row, because it is compared with the full row count.
                ArrayList<String> tmpNumber = new ArrayList<String>();
                if(contactDataList == null) {
                    contactDataList = new ArrayList<ContactData>();
                } else {
                    contactDataList.clear();
                }
                int camtalkNumCount = 0;
                for(ContactData data:currentContact.getContactData()) {
                    VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(data.getData4());
                    if(vcard != null && vcard.getDevice() != null) {
                        if(vcard.getDevice().getDeviceType() == DeviceType.CAMTALK) {
                            isContainCamtalkNum = true;
                            camtalkNumCount++;
                        }
                    }
                    
                    if(!tmpNumber.contains(data.getData1())) {
                        tmpNumber.add(data.getData1());
                        contactDataList.add(data);
                    }
                }
                // Normal calls are disabled only when every data row's vCard, found by data4, has
                // a DeviceType.CAMTALK device. With 3 rows of which 2 match, the count is 2 and
                // not 3, so the button stays enabled.
                if(isContainCamtalkNum && camtalkNumCount == currentContact.getContactData().size()) {
                    nomalCall_Button.setEnabled(false);
                } else {
                    nomalCall_Button.setEnabled(true);
                }
                // On the contact tab the detail fragment is shown now. Otherwise the call log
                // query runs, so the log is searched with the freshly loaded contactNumbers.
                if (mCurTab == TAB_CONTACT) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragmentCallLogItem);
                    fragmentTransaction.replace(R.id.fragment_container, fragmentContactDetailItem);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commitAllowingStateLoss();
                    // Reset the flag to be ready for the next call-replace-fragment action
                    isUpdateFragment = false;
                } else {
                    queryCallLog();
                }
            } else {
                // Unknown number: vCard loading uses the E.164 form when an account gives a
                // country code, otherwise the number as passed in.
                Account account = AccountManager.getInstance().getCurrentAccount();
                if(account != null) {
                    String e164Num = E164Util.getInstance().convertToE164NoUserCache(mNumber, account.countryCode);
                    loadVcardPhoto(e164Num);
                } else {
                    loadVcardPhoto(mNumber);
                }
                contactEdit_Button.setBackgroundResource(R.drawable.btn_contact_add);
                mImgAvatar.setImageResource(R.drawable.avatar_contact_detail);
                
                mTxtNickname.setText(getString(R.string.STR_UNKNOW_CONTACT));
                disPlayName = getString(R.string.STR_UNKNOW_CONTACT);
                String nickname = "";
                // The current account's country code is kept in the config at log-in.
                String cc = Freepp.getConfig().getString("key.cur.account.ccode", "");
                String e164 = E164Util.getInstance().convertToE164NoUserCache(mNumber, cc);
                VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(e164);
                if(vcard!=null){
                    nickname = vcard.getNickname();
                    if (vcard.isHavePhoto()){
                        Bitmap avatar = VcardManagerImpl.getInstances().getVcardBitmap(e164);
                        if (avatar !=null){
                            Bitmap round = ImageUtil.toRoundBitmap(avatar);
                            if(round !=null){
                                mImgAvatar.setImageBitmap(round);
                            }
                        }
                    }
                }
                // A vCard nickname, when present, replaces the unknown-contact label in the header
                // and dialog titles.
                if (!TextUtils.isEmpty(nickname)) {
                    mTxtNickname.setText(nickname);
                    disPlayName = nickname;
                }
                // Clear the last contact data
                contactDataList = null;
                if(contactManager.isFreeppNumber(mNumber)) {
                    freePPCall_Button.setEnabled(true);
                    freePPMsg_Button.setEnabled(true);
                    if (mFreePPNumbers == null) {
                        mFreePPNumbers = new ArrayList<String>();
                    } else {
                        mFreePPNumbers.clear();
                    }
                    // The single passed-in number becomes the only Freepp call and message target.
                    mFreePPNumbers.add(mNumber);
                    
                } else {
                    freePPCall_Button.setEnabled(false);
                    freePPMsg_Button.setEnabled(false);
                }
                
                // A vCard whose device is DeviceType.CAMTALK disables normal calling for this
                // number.
                if(vcard != null && vcard.getDevice() != null
                        && vcard.getDevice().getDeviceType() == DeviceType.CAMTALK) {
                    nomalCall_Button.setEnabled(false);
                } else {
                    nomalCall_Button.setEnabled(true);
                }
                
                // Always commits the detail fragment. When the call log tab is active, the
                // queryCallLog below later replaces it with the call log fragment.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragmentCallLogItem);
                fragmentTransaction.remove(fragmentContactDetailItem);
                fragmentTransaction.replace(R.id.fragment_container, fragmentContactDetailItem);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commitAllowingStateLoss();
                if(contactManager.isFreeppNumber(mNumber)) {
                    invite_Button.setVisibility(View.GONE);
                } else {
                    invite_Button.setVisibility(View.VISIBLE);
                }
                // Adding the passed-in number lets the invite, edit and normal-call actions and
                // the call log query work for an unknown number; the contains check keeps repeated
                // requeries from adding it twice.
                if (!TextUtils.isEmpty(mNumber) && !contactNumbers.contains(mNumber)) {
                    contactNumbers.add(mNumber);
                }
                if(mCurTab == TAB_CALLLOG) {
                    queryCallLog();
                }
            }
        }
    }

    /**
     * Swaps the container to the fragment for the given tab without querying. It uses commit(), so
     * it is meant for the moment a click arrives, while the activity state is not yet saved.
     */
    void updateFragment(int tab) {
        if (tab == TAB_CONTACT) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragmentCallLogItem);
            fragmentTransaction.replace(R.id.fragment_container, fragmentContactDetailItem);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragmentContactDetailItem);
            fragmentTransaction.replace(R.id.fragment_container, fragmentCallLogItem);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    /**
     * Loads the vCard only for a non-empty number that the vCard manager already knows; other
     * numbers are skipped.
     */
    private void loadVcardPhoto(String number) {
        if (!TextUtils.isEmpty(number)) {
            if (VcardManagerImpl.getInstances().isExist(number)) {
                VcardManagerImpl.getInstances().loadVcard(number);
            }
        }
    }

}
