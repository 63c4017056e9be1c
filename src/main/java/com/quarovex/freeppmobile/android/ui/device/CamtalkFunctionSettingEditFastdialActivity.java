/*
 * Lets the user choose one Freepp contact as the fast-dial number for a camtalk device and sends
 * it to the device. The "fast_dial" extra selects which slot is edited: "0" edits elist1 and any
 * other value edits elist2, but both numbers are always sent together. When no "ip" extra is
 * given, the request goes out as a DCN message through Freepp.http_kit, and the answer arrives in
 * processMsg as a push, guarded by a timeout thread. With an ip, CamtalkCgiUtil talks to the
 * device over HTTP and replies land in onResponse. Contacts load and filter through
 * ContactAsyncQueryHandler, and on success the activity returns both numbers with RESULT_OK and
 * finishes.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.FreeppAsyncQueryHandler;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CamtalkFunctionSettingEditFastdialActivity extends BaseActivity
        implements
            TextWatcher,
            AdapterView.OnItemClickListener,
            CamtalkCgiUtil.OnCamtalkCgiResponse,
            ProcessMessageListener,
            HttpUICallbackListener {
    private static final String TAG = CamtalkFunctionSettingEditFastdialActivity.class
            .getSimpleName();
    /**
     * Milliseconds (20 s) the timeout thread waits after the server accepts a DCN request before
     * it reports a timeout, unless processMsg stops it first.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20000;
    /**
     * Tokens name operations for mQueryHandler, and the same token is used to cancel a pending run
     * before starting a new one.
     */
    private static final int TOKEN_QUERY_CONTACT = 41;
    private static final int TOKEN_SYNC_CONTACT = 43;
    private static final int TOKEN_QUERY_CONTACT_FREEPP_NUMBERS = 44;
    private static final int TOKEN_QUERY_CONTACT_FREEPP = 45;
    public static String ACTION_DCN_SETTING = "action.dcn.setting";

    /**
     * The last DCN push received; it is stored here and then read inside a Runnable on the UI
     * thread.
     */
    private DCN mDCN;
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    private ProgressDialog mWaitProgressDialog;
    private ProgressDialog mCgiResponseDialog;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    /**
     * Null selects the DCN push transport and non-null the direct CGI transport, and onCreate,
     * onResume and onDestroy all branch on it.
     */
    private String mIp;
    private String mNumber;
    private String mPassword;
    private String mCookie;
    /**
     * Id returned by sendMessage, so callBackUIListener can ignore HTTP callbacks for other
     * requests.
     */
    private String mRequestId;
    /**
     * elist1 and elist2 hold the two fast-dial numbers; confirming overwrites the one picked by
     * fast_dial, and the pair is returned to the caller on success.
     */
    private String elist1;
    private String elist2;
    private JSONArray emergencylistT;
    private String fast_dial;

    private SearchEditText searchEditText;
    private ListView contactListView;
    private Button confirmBtn;
    private Button cancelBtn;

    /**
     * CanBeSelectContactList is every selectable node, and QueryCanBeSelectContactList is the
     * filtered view. Both hold the same node objects, so a selection flag set through either list
     * is seen in both.
     */
    private List<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode> CanBeSelectContactList;
    private List<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode> QueryCanBeSelectContactList;
    private CamtalkFunctionSettingEditWhiteListContactAdapter mContactAdapter;
    private CamtalkFunctionSettingEditWhiteListContactAdapter.ViewHolder old_holder;
    /**
     * Numbers to preselect while contacts load, holding at most the active slot's number; matched
     * entries are removed as they are consumed.
     */
    private ArrayList<String> FastDialListArrayList;
    private FreeppAsyncQueryHandler<ContactManager> mQueryHandler;
    private ContactManager contactManager;
    private ProgressBar circleProgressBar;

    /**
     * Current search text; it stays null until the first edit, and null means no filtering.
     */
    private String filter;

    private ContactManager.SynToServer synToServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mIp = intent.getStringExtra("ip");
        // The cookie comes from CamtalkCgiUtil's shared state, not from the intent.
        mCookie = CamtalkCgiUtil.getCookie();
        mNumber = intent.getStringExtra("number");
        mPassword = intent.getStringExtra("pawd");
        elist1 = intent.getStringExtra("elist1");
        elist2 = intent.getStringExtra("elist2");
        fast_dial = intent.getStringExtra("fast_dial");
        // DCN transport: set up the timeout and register for push and HTTP callbacks. onDestroy
        // undoes these under the same mIp == null test.
        if (mIp == null) {
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread
                    .setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
                        @Override
                        public void wakeUp() {
                            CamtalkFunctionSettingEditFastdialActivity.this
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The timeout can fire after the user has left, so
                                            // nothing is shown once the activity is finishing.
                                            if (!isFinishing()) {
                                                hideWaitProgressDialog();
                                                Toast.makeText(
                                                        CamtalkFunctionSettingEditFastdialActivity.this,
                                                        getString(R.string.STR_INTERACTIVE_TIMEOUT),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    });
                        }
                    });
            // Pushes of protocol "DCN" are delivered to processMsg.
            ProcessGetMessageResults.getInstance().registerListener(
                    "DCN", this);
            // The HTTP result of sendMessage is delivered to callBackUIListener.
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(mCookie);
            mCamtalkCgiUtil.setListener(this);
        }
        this.FastDialListArrayList = new ArrayList<String>();
        // Seeds preselection with the active slot's number if it is non-empty. For example,
        // fast_dial "1" with elist2 "123" gives ["123"], and an empty number leaves the list
        // empty.
        if (fast_dial.equals("0") && !elist1.equals("")) {
            this.FastDialListArrayList.add(elist1);
        } else {
            if (fast_dial.equals("1") && !elist2.equals("")) {
                this.FastDialListArrayList.add(elist2);
            }
        }
        // The layout must be set before setupView, because setupView looks up views in it.
        setContentView(R.layout.camtalk_function_setting_fastdial_edit_contact);
        setupView();
        contactManager = ContactManagerImpl.getInstance();
        synToServer = SynToServerImpl.getInstance();
        // The handler holds this activity weakly, so a pending query does not keep a finished
        // activity alive.
        mQueryHandler = new ContactAsyncQueryHandler(contactManager, this);
        // First load: builds the full contact list with the current fast-dial number preselected.
        startQuery(TOKEN_QUERY_CONTACT_FREEPP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mIp) {
            // Picks up a cookie that was changed in the shared CamtalkCgiUtil state while this
            // activity was paused.
            if (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie())) {
                mCookie = CamtalkCgiUtil.getCookie();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueryHandler = null;
        contactManager.unBindUiHandler(TAG);
        if (null == mIp) {
            if (null != mWaitTimeNoticeThread) {
                mWaitTimeNoticeThread.stop();
            }
            ProcessGetMessageResults.getInstance().unRegisterListener(
                    "DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }

    private void setupView() {
        searchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(this);
        searchEditText.clearFocus();
        contactListView = (ListView) findViewById(R.id.edit_contact_list);
        circleProgressBar = (ProgressBar) findViewById(R.id.loadingMsgList);
        confirmBtn = (Button) findViewById(R.id.fastdial_contact_ok);
        cancelBtn = (Button) findViewById(R.id.fastdial_contact_cancel);
        // The spinner stays hidden until startQuery runs.
        circleProgressBar.setVisibility(View.INVISIBLE);
        contactListView.setOnItemClickListener(this);
        this.confirmBtn.setOnClickListener(btnClickListener);
        // OK starts enabled only if the slot being edited already holds a number; otherwise it
        // waits until onItemClick selects a contact and enables it.
        if (fast_dial.equals("0")) {
            if (elist1.equals("")) {
                this.confirmBtn.setEnabled(false);
            } else {
                this.confirmBtn.setEnabled(true);
            }
        } else {
            if (fast_dial.equals("1")) {
                if (elist2.equals("")) {
                    this.confirmBtn.setEnabled(false);
                } else {
                    this.confirmBtn.setEnabled(true);
                }
            }
        }
        this.cancelBtn.setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fastdial_contact_ok: {
                    // The list is null until the first query has run, so a tap on OK before that
                    // does nothing.
                    if (null == CanBeSelectContactList) {
                        break;
                    }
                    // Scans the full list, not the filtered one, so a selection hidden by the
                    // search still counts. Preselection and onItemClick keep at most one node
                    // selected, so one request goes out.
                    for (CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode contact : CanBeSelectContactList) {
                        if (contact.isSelected()) {
                            // Slot "0" updates elist1, and any other value updates elist2.
                            if (fast_dial.equals("0")) {
                                elist1 = contact.getDisplayNumber();
                            } else {
                                elist2 = contact.getDisplayNumber();
                            }
                            showWaitProgressDialog();
                            if (null == mIp) {

                                // DCN path: the message is built from the password and both
                                // numbers. The id is kept so the matching HTTP callback can start
                                // the timeout.
                                mRequestId = Freepp.http_kit.sendMessage(
                                        mNumber,
                                        CamtalkDcnUtil.setDcnElist(mPassword,
                                                elist1, elist2));

                            } else {
                                // CGI path: the reply comes back through onResponse with
                                // requestType 11.
                                mCamtalkCgiUtil.setElist(elist1, elist2);
                            }
                        }
                    }
                }
                    break;

                case R.id.fastdial_contact_cancel:
                    finish();
                    break;

            }
        }
    };

    /**
     * Shows the spinner and cancels any pending run of the same token, so fast typing replaces an
     * older filter query instead of stacking them.
     */
    void startQuery(int token) {
        circleProgressBar.setVisibility(View.VISIBLE);
        mQueryHandler.cancelOperation(token);
        mQueryHandler.startQuery(token);
    }

    /**
     * Same cancel-then-start pattern as startQuery, but it does not show the spinner.
     */
    void startQueryContactFreeppNumbers() {
        mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_FREEPP_NUMBERS);
        mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_FREEPP_NUMBERS);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position,
            long l) {

        CamtalkFunctionSettingEditWhiteListContactAdapter.ViewHolder holder;
        switch (adapterview.getId()) {
            case R.id.edit_contact_list:
                if (view != null) {
                    holder = (CamtalkFunctionSettingEditWhiteListContactAdapter.ViewHolder) view
                            .getTag();
                    // The position indexes the filtered list, which is what the adapter shows.
                    // Tapping an already selected contact does nothing, so there is no way to
                    // deselect.
                    if (!QueryCanBeSelectContactList.get(position).isSelected()) {
                        // Clears every node in the full list, including ones hidden by the filter,
                        // so only the new pick stays selected. invalidateViews then redraws the
                        // check marks.
                        for (CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode node : CanBeSelectContactList) {
                            node.set_selected(false);
                        }
                        QueryCanBeSelectContactList.get(position).set_selected(
                                true);
                        this.confirmBtn.setEnabled(true);
                        contactListView.invalidateViews();
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void callBackUIListener(ReqResponse response) {
        // Callbacks for other requests are ignored.
        if (response.getRequestId().equals(mRequestId)) {
            switch (response.getResultCode()) {
                // Code 0 means the server accepted the message; the timer now waits for the
                // device's DCN push, which processMsg uses to stop it.
                case 0:
                    mWaitTimeNoticeThread.start();
                    break;
                // -9999 gets its own failure dialog; any other nonzero code gets a generic
                // unknown-error toast.
                case -9999:
                    hideWaitProgressDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                    break;
                default:
                    hideWaitProgressDialog();
                    Toast.makeText(this,
                            getString(R.string.ERROR_CODE_UNKNOWN),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void processMsg(String protocol, PushMessage msg) {
        if (null == msg) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }

        // A push that arrives after the user has left is dropped.
        if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }

        if ("DCN".equals(protocol)) {
            Print.i(TAG, "processMsg : msg is not null");
            mDCN = (DCN) msg;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pushes from other devices are ignored: the sender (srcm) must equal the
                    // device number this screen edits.
                    if (!mNumber.equals(mDCN.srcm)) {
                        return;
                    }
                    hideWaitProgressDialog();
                    mWaitTimeNoticeThread.stop();
                    // Error "0" is success. data must be JSON holding an object under the key
                    // CamtalkDcnUtil.dcnModule, and a missing key throws into the JSONException
                    // toast.
                    if ("0".equals(mDCN.error)) {
                        if (null != mWaitTimeNoticeThread) {
                            mWaitTimeNoticeThread.stop();
                        }
                        JSONObject jo;
                        JSONObject _jo;
                        try {
                            jo = new JSONObject(mDCN.data);
                            _jo = new JSONObject(jo
                                    .getString(CamtalkDcnUtil.dcnModule));

                            if ("elist".equals(CamtalkDcnUtil.dcnModule)) {

                                // Only an "ackset" reply for the "elist" module ends the screen.
                                // Other commands are parsed and then ignored, leaving the activity
                                // open.
                                if ("ackset".equals(mDCN.cmd)) {
                                    Intent mIntent = new Intent();
                                    Bundle mBundle = new Bundle();
                                    // Both numbers are returned, the edited one and the unchanged
                                    // one, so the caller can refresh both slots.
                                    mBundle.putString("elist1", elist1);
                                    mBundle.putString("elist2", elist2);
                                    mIntent.putExtras(mBundle);
                                    CamtalkFunctionSettingEditFastdialActivity.this
                                            .setResult(RESULT_OK, mIntent);
                                    finish();
                                }

                            } else {
                                showResponseDialog("dcn module NOT supported");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "DCN data convert to JSONObject fail",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if ("1007".equals(mDCN.error)) {
                        Toast.makeText(
                                getApplicationContext(),
                                "DCN parameter error (1007)", Toast.LENGTH_LONG)
                                .show();
                    } else if ("300003".equals(mDCN.error)) {
                        CamtalkCgiUtil.showCookieTimeoutDialog(
                                CamtalkFunctionSettingEditFastdialActivity.this,
                                mNumber, mIp);
                    } else if ("9998".equals(mDCN.error)) {
                        CamtalkCgiUtil
                                .showOtaUpgradeDialogToDeviceInfo(
                                        CamtalkFunctionSettingEditFastdialActivity.this,
                                        mNumber, mIp);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
                                        + "(" + mDCN.error + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void processMsgs(String protocol, List<PushMessage> list) {
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse camtalkCgiResponse) {
        // A reply that arrives after finish is dropped without touching the dialogs.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // A transport exception or any status other than 200 is reported as a network problem, and
        // the body is not read.
        if (camtalkCgiResponse.exception != null
                || 200 != camtalkCgiResponse.httpResponseCode) {
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
                    Toast.LENGTH_SHORT).show();

        } else {
            String sessionTimeout;
            // Only the first value of each header is used, lowercased so "TRUE" matches. A missing
            // header becomes "", which never equals "true".
            List<String> timeoutList = camtalkCgiResponse.httpReqponseHeader
                    .get("x-camtalk-session-timeout");
            if (timeoutList == null) {
                sessionTimeout = "";
            } else {
                sessionTimeout = timeoutList.get(0).toLowerCase(Locale.US);
            }

            String needOtaUpgrade;
            List<String> upgradeList = camtalkCgiResponse.httpReqponseHeader
                    .get("x-camtalk-ota-upgrade");
            if (upgradeList == null) {
                needOtaUpgrade = "";
            } else {
                needOtaUpgrade = upgradeList.get(0).toLowerCase(Locale.US);
            }

            // Session timeout takes precedence over the upgrade flag. The cookie is cleared so
            // this helper does not reuse the expired one.
            if ("true".equals(sessionTimeout)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);

            } else if ("true".equals(needOtaUpgrade)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber,
                        mIp);

            } else {
                try {
                    // The body must parse as JSON. A parse failure shows the login-failed toast
                    // and keeps the activity open even for a set request.
                    JSONObject jObject = new JSONObject(
                            camtalkCgiResponse.content);
                    switch (camtalkCgiResponse.requestType) {

                        // set fast dial (elist) request
                        case 11: {
                            Intent mIntent = new Intent();
                            Bundle mBundle = new Bundle();
                            mBundle.putString("elist1", elist1);
                            mBundle.putString("elist2", elist2);
                            mIntent.putExtras(mBundle);
                            CamtalkFunctionSettingEditFastdialActivity.this
                                    .setResult(RESULT_OK, mIntent);
                            finish();
                        }

                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reached for every reply on a live activity, so the wait dialog is hidden whatever the
        // outcome.
        hideWaitProgressDialog();
    }

    /**
     * query and backgroundMethod do the work for a token, and onQueryComplete casts its cookie to
     * a node list and shows it in the ListView.
     */
    private class ContactAsyncQueryHandler extends
            FreeppAsyncQueryHandler<ContactManager> {

        /**
         * Weak, so a pending query does not pin the activity; each use checks get() for null.
         */
        private WeakReference<CamtalkFunctionSettingEditFastdialActivity> mActivity;

        public ContactAsyncQueryHandler(
                ContactManager service,
                CamtalkFunctionSettingEditFastdialActivity activity) {
            super(service);
            mActivity = new WeakReference<CamtalkFunctionSettingEditFastdialActivity>(
                    activity);
        }

        @Override
        protected void query(
                FreeppAsyncQueryHandler.WorkerArgs workerArgs) {
            super.query(workerArgs);

            ContactManager mgr = mManager.get();
            CamtalkFunctionSettingEditFastdialActivity activity = mActivity
                    .get();

            if (mgr != null && activity != null) {
                switch (workerArgs.token) {
                    case TOKEN_QUERY_CONTACT:
                        filterContactlist(activity);
                        break;
                    case TOKEN_QUERY_CONTACT_FREEPP:
                        // query freepp
                        queryContactFreepp(activity, mgr);
                        break;
                    default:
                        break;
                }
                // The result is always the current filtered list, whatever the token, so every
                // completed query refreshes the adapter.
                workerArgs.result = activity.QueryCanBeSelectContactList;
            }

        }

        /**
         * Case-insensitive substring match on the display name; for example, filter "an" keeps
         * "Joanna". An empty filter keeps every node, but as a new list.
         */
        private void filterContactlist(
                CamtalkFunctionSettingEditFastdialActivity activity) {
            ArrayList<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode> result_Contact = null;
            if (activity.filter != null) {
                result_Contact = new ArrayList<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode>();
                for (CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode contact : activity.CanBeSelectContactList) {
                    if (contact.getDisplayName().toLowerCase()
                            .contains(activity.filter.toLowerCase())) {
                        result_Contact.add(contact);
                    }
                }
            }
            if (activity.filter == null) {
                activity.QueryCanBeSelectContactList = activity.CanBeSelectContactList;
            } else {
                activity.QueryCanBeSelectContactList = result_Contact;
            }

        }

        private void queryContactFreepp(
                CamtalkFunctionSettingEditFastdialActivity activity,
                ContactManager mgr) {
            CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode CanBeSelectContactNode;
            List<Contact> contacts = mgr.browseFreeppContacts();
            // The existing list instance is cleared and reused rather than replaced.
            if (activity.CanBeSelectContactList == null) {
                activity.CanBeSelectContactList = new ArrayList<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode>();
            } else {
                activity.CanBeSelectContactList.clear();
            }
            for (Contact contact : contacts) {
                CanBeSelectContactNode = new CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode(
                        contact.getContactId(), contact.getDisplayName(),
                        contact.getDisplayNumber(), contact.getPhotoId());
                // A match consumes the fast-dial number, so it preselects only the first contact
                // with that number in browse order. Later duplicates stay unselected.
                for (int i = 0; i < activity.FastDialListArrayList.size(); i++) {
                    String contact_number = activity.FastDialListArrayList
                            .get(i);
                    if (contact_number.equals(CanBeSelectContactNode
                            .getDisplayNumber())) {
                        CanBeSelectContactNode.set_selected(true);
                        activity.FastDialListArrayList.remove(i);
                        break;
                    }
                }
                activity.CanBeSelectContactList.add(CanBeSelectContactNode);
            }
            // numbers already on the fast dial list that match no contact
            for (String notContactsWlist : activity.FastDialListArrayList) {
                CanBeSelectContactNode = new CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode(
                        0L, notContactsWlist, notContactsWlist);
                CanBeSelectContactNode.set_selected(true);
                activity.CanBeSelectContactList.add(CanBeSelectContactNode);
            }
            // After a reload the view shows the full list, clearing any earlier filter result.
            activity.QueryCanBeSelectContactList = activity.CanBeSelectContactList;
        }

        @Override
        protected void backgroundMethod(
                FreeppAsyncQueryHandler.WorkerArgs args) {
            super.backgroundMethod(args);
            CamtalkFunctionSettingEditFastdialActivity activity = mActivity
                    .get();
            if (activity == null) {
                return;
            }
            // Only the sync token triggers a server contact sync, and requestSynContact is called
            // with false.
            if (args.token == TOKEN_SYNC_CONTACT) {
                activity.synToServer.requestSynContact(false);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onQueryComplete(int token,
                Object cookie) {
            super.onQueryComplete(token, cookie);
            CamtalkFunctionSettingEditFastdialActivity activity = mActivity
                    .get();
            // The spinner is hidden even if the activity is finishing, before the early return.
            if (activity != null) {
                activity.circleProgressBar.setVisibility(View.INVISIBLE);
            }
            if (activity == null || activity.isFinishing() || mActivity == null) {
                return;
            }
            // The adapter gets its own list copy, so a later filter that reassigns
            // QueryCanBeSelectContactList does not change what it shows until the next completion.
            // The nodes are shared, so selection flags still show.
            ArrayList<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode> rawContact = new ArrayList<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode>(
                    (List<CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode>) cookie);
            activity.mContactAdapter = new CamtalkFunctionSettingEditWhiteListContactAdapter(
                    mActivity.get(), rawContact);
            activity.contactListView.setAdapter(activity.mContactAdapter);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit re-reads the whole text and restarts the filter query.
        filter = searchEditText.getText().toString();
        startQuery(TOKEN_QUERY_CONTACT);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void showWaitProgressDialog() {
        // Created once and reused. It cannot be cancelled, so the user waits for a reply, an error
        // or the timeout.
        if (null == mWaitProgressDialog) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }
        mWaitProgressDialog.show();
    }

    private void hideWaitProgressDialog() {
        if (null != mWaitProgressDialog) {
            mWaitProgressDialog.dismiss();
        }
    }

    private void showResponseDialog(String response) {
        // A separate, cancellable dialog used only for messages; its text is replaced on each
        // call.
        if (null == mCgiResponseDialog) {
            mCgiResponseDialog = new ProgressDialog(this);
            mCgiResponseDialog.setCancelable(true);
            mCgiResponseDialog.setCanceledOnTouchOutside(true);
        }
        mCgiResponseDialog.setMessage(response);
        mCgiResponseDialog.show();
    }
}
