/*
 * Shows and edits a device's list of phone numbers, either a whitelist (when the "class" extra is
 * "wlist") or a motion-detect number list (any other value). onCreate parses the list from intent
 * extras into a JSON array string (mWlist or mMDlist), then a contact query turns each number into
 * a node in CanBeSelectContactList, which backs the ListView adapter. A context-menu delete, the
 * add dialog or a result from the edit screen each rewrites the list string and calls
 * setCGIorDCNData. For the whitelist, that call sends the list over CGI when an "ip" extra was
 * given, with replies arriving in onResponse; otherwise it sends a DCN message, with replies
 * arriving in callBackUIListener and processMsg under a 20-second timeout. finish() hands the
 * edited list and its count back to the caller.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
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
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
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

public class CamtalkFunctionSettingWhiteListActivity extends Activity
        implements View.OnCreateContextMenuListener, CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,
        HttpUICallbackListener {

    private static final String TAG = CamtalkFunctionSettingWhiteListActivity.class.getSimpleName();
    /**
     * Cap for the motion-detect list; it matches the slot keys phonenumber1 through phonenumber5
     * in the CGI object.
     */
    private static final int MDLIST_MAX_NUMBER = 5;
    /**
     * Cap for the whitelist; LIST_MAX_NUMBER takes one of these two caps in onCreate.
     */
    private static final int WLIST_MAX_NUMBER = 10;

    private DCN mDCN;
    private ContactManager mContactManager;
    private FreeppAsyncQueryHandler<ContactManager> freeppAsyncQueryHandler;
    /**
     * Token for the contact query, so startQuery can cancel a pending query before starting a new
     * one.
     */
    private static final int TOKEN_QUERY_CONTACT = 1;
    private final static int ITEM_ID_DELETE = 1;
    public static String ACTION_DCN_SETTING = "action.dcn.setting";
    /**
     * 20,000 ms to wait for the device's DCN reply before the timeout toast is shown.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
    private int LIST_MAX_NUMBER;
    private ProgressDialog mWaitProgressDialog;
    private ProgressDialog mCgiResponseDialog;
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * Node picked by the last long-press; the delete confirmation reads its display number.
     */
    private EditWhiteListContactNode currentOptionContact;
    /**
     * One node per number in the active list, in list order, filled by the contact query and
     * shared by reference with the adapter; its size drives the cap check and the count returned
     * by finish.
     */
    private List<EditWhiteListContactNode> CanBeSelectContactList;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private View mCamTalkContactGridView;
    private Dialog mAddContactListDlg;
    private TextView Dlg_item_add_local_number, Dlg_item_add_from_contact_list, Dlg_item_cancel;

    private String mIp;
    private String mNumber;
    private String mPassword;
    private String mCookie;
    private String mWlist; // white list as JSON array string
    /**
     * Whitelist wrapped in a JSON object under "whitelistT": as an array in CGI mode, or as a
     * comma-joined string after a DCN send.
     */
    private String mWlist_CGI;
    private ListView mDeviceList;
    private CamtalkFunctionSettingEditWhiteListContactAdapter mDevicesAdapter;
    /**
     * Id returned by the DCN send; callBackUIListener ignores responses whose id differs.
     */
    private String mRequestId;
    /**
     * E.164 number of the current account from the config, or "" when none is stored.
     */
    private String accountNumber;

    /**
     * "wlist" selects whitelist mode, and every other value selects motion-detect mode; a null
     * extra makes the first equals call in onCreate throw.
     */
    private String mclass;

    private String mMDlist; // motion detect list as JSON array string
    /**
     * Motion-detect settings object with keys phonenumber1..phonenumber5, where unused slots hold
     * "".
     */
    private String mMDlist_CGI;

    private ImageButton editWlistBtn;
    private TextView wlistTitle;

    /**
     * Chooses the transport, parses the list for the chosen mode and wires the views. The query
     * handler must exist before the startQuery call at the end, which builds the first display
     * list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_answer_wlist);
        wlistTitle = (TextView) findViewById(R.id.wlist_title_string);
        editWlistBtn = (ImageButton) findViewById(R.id.edit_wlist_btn);
        mDeviceList = (ListView) findViewById(R.id.wlist_ListView);

        mclass = getIntent().getStringExtra("class");
        mIp = getIntent().getStringExtra("ip");
        mCookie = CamtalkCgiUtil.getCookie();
        mNumber = getIntent().getStringExtra("number");
        mPassword = getIntent().getStringExtra("pawd");
        accountNumber = Freepp.getConfig().getString("key.cur.account.e164", "");

        // With no IP, DCN is used: the timeout thread is prepared here but only started once
        // callBackUIListener sees result code 0.
        if (mIp == null) {// DCN method,no IP
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

                @Override
                public void wakeUp() {
                    // The wake-up callback posts its work to the UI thread before touching
                    // dialogs; the isFinishing check keeps a closing screen from showing the
                    // toast.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                hideWaitProgressDialog();
                                Toast.makeText(CamtalkFunctionSettingWhiteListActivity.this,
                                        getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // Listens for DCN pushes and HTTP results; onDestroy unregisters both under the same
            // no-IP condition.
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {
            // CGI mode: requests go to the device at mIp with the shared cookie, and replies come
            // back through onResponse.
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(mCookie);
            mCamtalkCgiUtil.setListener(this);
        }

        if (mclass.equals("wlist")) {
            LIST_MAX_NUMBER = WLIST_MAX_NUMBER;
            mWlist_CGI = getIntent().getStringExtra("whitelistT_CGI");
            try {
                // The extra is an object holding a "whitelistT" array, and only the array text is
                // kept; if parsing fails, mWlist stays null.
                mWlist = new JSONObject(mWlist_CGI).getJSONArray("whitelistT").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LIST_MAX_NUMBER = MDLIST_MAX_NUMBER;
            wlistTitle.setText(R.string.CAMTALK_STR_MOTIONDETECT_NUM);
            mMDlist_CGI = getIntent().getStringExtra("MDlist_CGI");
            try {
                JSONArray jo_array = new JSONArray();
                JSONObject jo_mdlist = new JSONObject(mMDlist_CGI);
                // Blank slots are dropped so the list is compact. For example, phonenumber1="123",
                // phonenumber2="" and phonenumber3="456" give [{"number":"123"},{"number":"456"}].
                // getString throws when a slot key is absent, leaving mMDlist null.
                for (int i = 1; i <= LIST_MAX_NUMBER; i++) {
                    String MD_number = jo_mdlist.getString("phonenumber" + i);
                    if (!MD_number.equals("")) {
                        jo_array.put(new JSONObject().put("number", MD_number));
                    }
                }
                mMDlist = jo_array.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assign listView context menu
        registerForContextMenu(mDeviceList);

        // init
        CanBeSelectContactList = new ArrayList<EditWhiteListContactNode>();
        initContact();
        // The handler takes the contact manager singleton and this activity, and uses both during
        // the query.
        freeppAsyncQueryHandler = new ContactAsyncQueryHandler(ContactManagerImpl.getInstance(),
                CamtalkFunctionSettingWhiteListActivity.this);
        mDeviceList.setFocusable(true);
        mDeviceList.setLongClickable(true);
        editWlistBtn.setBackgroundResource(R.drawable.bg_btn_edit_contact_list);
        editWlistBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String mlist;
                if (mclass.equals("wlist")) {
                    mlist = mWlist;
                } else {
                    mlist = mMDlist;
                }

                // The cap is checked against the displayed node count. If the account's own number
                // already appears in the list text (a substring match on the JSON), the edit
                // screen opens directly; otherwise the dialog offers to add that number first.
                if (CanBeSelectContactList.size() < LIST_MAX_NUMBER) {
                    if (mlist.contains(accountNumber)) {
                        jumpToEditWhiteListActivtiy(mlist);
                    } else {
                        jumpToAddContactorDlg();
                    }
                } else {
                    jumpToAlertDlg();
                }
            }
        });
        startQuery();
    }

    /**
     * Opens the edit screen with the current list JSON under "whitelistT"; the edited list returns
     * through onActivityResult with LAUNCH_EDIT_LIST.
     */
    private void jumpToEditWhiteListActivtiy(String mlist) {
        Intent it = new Intent();
        it.setClass(CamtalkFunctionSettingWhiteListActivity.this,
                CamtalkFunctionSettingEditWhiteListActivity.class);
        it.putExtra("class", mclass);
        it.putExtra("whitelistT", mlist);
        startActivityForResult(it, LAUNCH_EDIT_LIST);
    }

    /**
     * Builds a new three-option dialog on each call, with all options handled by DlgClickListener.
     * The dialog is not cancelable, so the user must pick an option. The first option's label is
     * the add string followed by the account number in double quotes.
     */
    private void jumpToAddContactorDlg() {
        mAddContactListDlg = new Dialog(CamtalkFunctionSettingWhiteListActivity.this);
        mAddContactListDlg.setContentView(R.layout.camtalk_function_setting_add_contact_list_dialog);
        Dlg_item_add_local_number = (TextView) mAddContactListDlg
                .findViewById(R.id.dialog_add_local_number);
        Dlg_item_add_from_contact_list = (TextView) mAddContactListDlg
                .findViewById(R.id.dialog_add_from_contact_list);
        Dlg_item_cancel = (TextView) mAddContactListDlg.findViewById(R.id.dialog_cancel);
        Dlg_item_add_local_number.setText(new StringBuilder(getString(R.string.CAMTALK_STR_ADD))
                .append("\"").append(accountNumber).append("\"").toString());
        Dlg_item_add_local_number.setOnClickListener(DlgClickListener);
        Dlg_item_add_from_contact_list.setOnClickListener(DlgClickListener);
        Dlg_item_cancel.setOnClickListener(DlgClickListener);
        mAddContactListDlg.setTitle(R.string.CAMTALK_STR_SELECT_CONTACT);

        mAddContactListDlg.setCancelable(false);
        mAddContactListDlg.show();
    }

    /**
     * Only informs the user that the cap was reached; the OK button does nothing more.
     */
    private void jumpToAlertDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CamtalkFunctionSettingWhiteListActivity.this);
        builder.setMessage(getString(R.string.CAMTALK_STR_SELECTED_CONTACT_MAX));
        builder.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds the activity through a WeakReference, so a pending query does not keep a finished
     * activity reachable; both callbacks check that the referent is still there.
     */
    private static class ContactAsyncQueryHandler extends
            FreeppAsyncQueryHandler<ContactManager> {
        private WeakReference<CamtalkFunctionSettingWhiteListActivity> mActivity;

        public ContactAsyncQueryHandler(ContactManager manager,
                CamtalkFunctionSettingWhiteListActivity activity) {
            super(manager);
            mActivity = new WeakReference<CamtalkFunctionSettingWhiteListActivity>(
                    activity);
        }

        @Override
        protected void query(WorkerArgs workerArgs) {
            super.query(workerArgs);
            ContactManager contactManager = mManager.get();
            CamtalkFunctionSettingWhiteListActivity activity = mActivity.get();
            if (contactManager != null && activity != null) {
                List<Contact> list = contactManager.browseFreeppContacts();

                try {
                    List<Contact> contacts = list;
                    JSONArray jo_array;
                    if (activity.mclass.equals("wlist")) {
                        jo_array = new JSONArray(activity.mWlist);
                    } else {
                        jo_array = new JSONArray(activity.mMDlist);
                    }
                    int jo_array_length = jo_array.length();
                    // The shared list is refilled in place, so the adapter already bound to it
                    // sees the new contents.
                    activity.CanBeSelectContactList.clear();
                    // Each number takes the first contact whose display number equals it exactly.
                    // A number with no match becomes a node with id 0, the number as both name and
                    // number, and photo 0. For example, ["123","999"] with a contact Ann at "123"
                    // yields [Ann/123, 999/999].
                    for (int i = 0; i < jo_array_length; i++) {
                        boolean match = false;
                        EditWhiteListContactNode wlist_contact = null;
                        String wlist_number = jo_array.getJSONObject(i).getString("number");
                        for (Contact contact : contacts) {
                            if (wlist_number.equals(contact.getDisplayNumber())) {
                                wlist_contact = new EditWhiteListContactNode(
                                        contact.getContactId(), contact.getDisplayName(),
                                        contact.getDisplayNumber(), contact.getPhotoId());
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                            wlist_contact = new EditWhiteListContactNode(0, wlist_number,
                                    wlist_number, 0);
                        }
                        activity.CanBeSelectContactList.add(wlist_contact);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The result is the shared list itself, not a copy.
                workerArgs.result = activity.CanBeSelectContactList;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object result) {
            super.onQueryComplete(token, result);
            new ArrayList<EditWhiteListContactNode>((List<EditWhiteListContactNode>) result);
            if (mActivity != null) {
                CamtalkFunctionSettingWhiteListActivity hack = mActivity.get();
                if (hack != null) {
                    hack.mDevicesAdapter = new CamtalkFunctionSettingEditWhiteListContactAdapter(mActivity.get(),
                            hack.CanBeSelectContactList);
                    hack.mDevicesAdapter.setListSelectable(false);
                    hack.mDeviceList.setAdapter(hack.mDevicesAdapter);
                }
            }
        }
    }

    /**
     * For a long-press, records the node at that position and offers a single delete item titled
     * with the node's display name.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        currentOptionContact = (EditWhiteListContactNode) mDevicesAdapter.getItem(position);
        if (currentOptionContact != null) {
            String titleString = currentOptionContact.getDisplayName();
            menu.setHeaderTitle(titleString);
            menu.add(0, ITEM_ID_DELETE, 1, getResources().getString(R.string.CAMTALK_STR_CONTACT_LPRESS_DELETE_CONTACT));
        }
    }

    /**
     * The delete item only opens a confirmation dialog; the list changes only when OK is pressed.
     * The superclass result is returned in every case.
     */
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case ITEM_ID_DELETE:
                AlertDialog.Builder builder = new AlertDialog.Builder(CamtalkFunctionSettingWhiteListActivity.this);
                builder.setTitle(R.string.CAMTALK_STR_MMS_CLASSIC_DELETE);
                builder.setMessage(R.string.CAMTALK_STR_DELETE_CONTACT_MESSAGE);
                builder.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Every JSON entry equal to the chosen number is removed, including
                        // duplicates, while only the first matching node is removed from the
                        // displayed list.
                        String wlist_number = currentOptionContact.getDisplayNumber();
                        try {
                            JSONArray jo_array;
                            if (mclass.equals("wlist")) {
                                jo_array = new JSONArray(mWlist);
                            } else {
                                jo_array = new JSONArray(mMDlist);
                            }
                            JSONArray jo_array_new = new JSONArray();
                            for (int i = 0; i < jo_array.length(); i++) {
                                if (!wlist_number.equals(jo_array.getJSONObject(i).getString("number"))) {
                                    jo_array_new.put(jo_array.getJSONObject(i));
                                }
                            }
                            // In motion-detect mode the slots are rewritten from the compacted
                            // list. For example, deleting B from [A,B,C] gives phonenumber1=A,
                            // phonenumber2=C and "" for slots 3 to 5.
                            if (!mclass.equals("wlist")) {
                                JSONObject jo = new JSONObject(mMDlist_CGI);
                                mMDlist = jo_array_new.toString();
                                for (int i = 1; i <= LIST_MAX_NUMBER; i++) {
                                    jo.remove("phonenumber" + i);
                                    if (i <= jo_array_new.length()) {
                                        jo.put("phonenumber" + i,
                                                jo_array_new.getJSONObject(i - 1).getString("number"));
                                    } else {
                                        jo.put("phonenumber" + i, "");
                                    }
                                }
                                mMDlist_CGI = jo.toString();
                            } else {
                                mWlist = jo_array_new.toString();
                            }

                            int jo_array_length = CanBeSelectContactList.size();
                            for (int i = 0; i < jo_array_length; i++) {
                                if (wlist_number.equals(CanBeSelectContactList.get(i).getDisplayNumber())) {
                                    CanBeSelectContactList.remove(i);
                                    break;
                                }
                            }
                            // Sends the new list first, then refreshes the adapter from the
                            // already-trimmed node list.
                            setCGIorDCNData();
                            mDevicesAdapter.changedata(CanBeSelectContactList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.STR_VALIDATE_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request codes for startActivityForResult; both are handled the same way in onActivityResult.
     */
    private final int LAUNCH_DELETE_LIST = 0;
    private final int LAUNCH_EDIT_LIST = 1;

    /**
     * On RESULT_OK, the "Edited_list" extra replaces the whole list JSON for the current mode. The
     * query then rebuilds the display and setCGIorDCNData sends the change; other result codes
     * leave the list unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LAUNCH_DELETE_LIST || requestCode == LAUNCH_EDIT_LIST) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case LAUNCH_DELETE_LIST:
                    case LAUNCH_EDIT_LIST:
                        Bundle bundle = data.getExtras();
                        if (mclass.equals("wlist")) {
                            mWlist = bundle.getString("Edited_list");
                        } else {
                            mMDlist = bundle.getString("Edited_list");
                        }
                        startQuery();
                        setCGIorDCNData();
                        break;
                }
            }
        }
    }

    /**
     * In whitelist mode, shows the non-cancelable wait dialog and sends the list. In motion-detect
     * mode, it only rebuilds mMDlist_CGI from mMDlist without a dialog or a send; that object
     * reaches the caller through finish.
     */
    void setCGIorDCNData() {
        if (mclass.equals("wlist")) {
            showWaitProgressDialog();
            if (mIp == null) {
                try {
                    // DCN form joins the numbers with commas, so
                    // [{"number":"123"},{"number":"456"}] becomes {"whitelistT":"123,456"} and an
                    // empty array becomes {"whitelistT":""}.
                    JSONArray jo_array = new JSONArray(mWlist);
                    JSONObject jo = new JSONObject();
                    String new_list = "";
                    int jo_array_length = jo_array.length();
                    for (int i = 0; i < jo_array_length; i++) {
                        new_list += jo_array.getJSONObject(i).getString("number");
                        if (i != jo_array_length - 1) {
                            new_list += ",";
                        }
                    }
                    jo.put("whitelistT", new_list);
                    mWlist_CGI = jo.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The returned id is stored so callBackUIListener can recognise the response to
                // this send.
                mRequestId = Freepp.http_kit.sendMessage(mNumber,
                        CamtalkDcnUtil.setDcnWblist(mPassword, mWlist_CGI));
            } else {
                try {
                    JSONArray jo_array = new JSONArray(mWlist);
                    // CGI form keeps the other keys of the existing object and replaces only
                    // "whitelistT" with the array.
                    JSONObject jo = new JSONObject(mWlist_CGI);
                    jo.remove("whitelistT");
                    jo.put("whitelistT", jo_array);
                    mWlist_CGI = jo.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCamtalkCgiUtil.setWebList(mWlist_CGI);
            }
        } else {
            try {
                JSONObject jo = new JSONObject(mMDlist_CGI);
                JSONArray jo_array = new JSONArray(mMDlist);
                // Five slots are written: the list's entries first, then "" for the rest.
                for (int i = 1; i <= 5; i++) {
                    jo.remove("phonenumber" + i);
                    if (i <= jo_array.length()) {
                        jo.put("phonenumber" + i, jo_array.getJSONObject(i - 1).getString("number"));
                    } else {
                        jo.put("phonenumber" + i, "");
                    }
                }
                mMDlist_CGI = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns RESULT_OK with "List_number" (the displayed node count as a decimal string)
     * and "EditedWlist". In whitelist mode the value is rebuilt as an object holding only the
     * "whitelistT" array; in motion-detect mode it is the slot object.
     */
    public void finish() {
        if (mclass.equals("wlist")) {
            Intent it = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("List_number", new Integer(CanBeSelectContactList.size()).toString());
            try {
                JSONArray jo_array = new JSONArray(mWlist);
                JSONObject jo = new JSONObject();
                jo.put("whitelistT", jo_array);
                mWlist_CGI = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            bundle.putString("EditedWlist", mWlist_CGI);
            it.putExtras(bundle);
            CamtalkFunctionSettingWhiteListActivity.this.setResult(RESULT_OK, it);
        } else {
            Intent it = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("List_number", new Integer(CanBeSelectContactList.size()).toString());
            bundle.putString("EditedWlist", mMDlist_CGI);
            it.putExtras(bundle);
            CamtalkFunctionSettingWhiteListActivity.this.setResult(RESULT_OK, it);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only DCN mode registered these listeners and created the timeout thread, so only DCN
        // mode releases them.
        if (mIp == null) {
            if (mWaitTimeNoticeThread != null) {
                mWaitTimeNoticeThread.stop();
            }
            ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In CGI mode, reloads the shared cookie into mCookie when it changed while the screen was
        // in the background.
        if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
            mCookie = CamtalkCgiUtil.getCookie();
        }
    }

    /**
     * Handles the three options of the add dialog.
     */
    private View.OnClickListener DlgClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.dialog_add_local_number:
                    String mlist;
                    if (mclass.equals("wlist")) {
                        mlist = mWlist;
                    } else {
                        mlist = mMDlist;
                    }
                    try {
                        JSONArray jo_array = new JSONArray(mlist);
                        // The account number is appended only while the list is under the cap; at
                        // or over the cap nothing changes, but the dialog still closes.
                        if (jo_array.length() < LIST_MAX_NUMBER) {
                            JSONObject jo = new JSONObject();
                            jo.put("number", accountNumber);
                            jo_array.put(jo);
                            if (mclass.equals("wlist")) {
                                mWlist = jo_array.toString();
                            } else {
                                mMDlist = jo_array.toString();
                            }
                            // The query rebuilds the display to include the new number, then the
                            // change is sent.
                            startQuery();
                            setCGIorDCNData();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    mAddContactListDlg.cancel();
                    break;
                case R.id.dialog_add_from_contact_list:
                    // Opens the edit screen with the current mode's list so contacts can be picked
                    // there.
                    if (mclass.equals("wlist")) {
                        jumpToEditWhiteListActivtiy(mWlist);
                    } else {
                        jumpToEditWhiteListActivtiy(mMDlist);
                    }
                    mAddContactListDlg.cancel();
                    break;
                case R.id.dialog_cancel:
                    mAddContactListDlg.dismiss();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Handles DCN send results for the stored request id only. -9999 shows the request-failed
     * dialog. 0 means the message was accepted, so the wait dialog stays up and the timeout thread
     * starts waiting for the device's reply. Any other code hides the dialog and shows an
     * unknown-error toast.
     */
    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
                case -9999:
                    hideWaitProgressDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                    break;
                case 0:
                    mWaitTimeNoticeThread.start();
                    break;
                default:
                    hideWaitProgressDialog();
                    Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN),
                            Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

    @Override
    public void processMsg(String type, PushMessage msg) {
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        } else {
            if (isFinishing()) {
                Print.d(TAG, "IsFinish bug recive handleMessage");
                return;
            }
        }
        if ("DCN".equals(type)) {
            Print.i(TAG, "processMsg : msg is not null");
            mDCN = (DCN) msg;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mNumber.equals(mDCN.srcm)) {
                        // Any reply from the device ends the wait: the dialog is hidden and the
                        // timeout thread is stopped before the error code is examined.
                        hideWaitProgressDialog();
                        mWaitTimeNoticeThread.stop();
                        if ("0".equals(mDCN.error)) {
                            if (mWaitTimeNoticeThread != null) {
                                mWaitTimeNoticeThread.stop();
                            }
                            try {
                                // On error "0", the data must be JSON holding a JSON string under
                                // the module key; a parse failure shows a toast. A module other
                                // than "wblist" or "mdsetting" shows the response dialog.
                                JSONObject jo = new JSONObject(mDCN.data);
                                JSONObject json_data = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));

                                if ("wblist".equals(CamtalkDcnUtil.dcnModule)) {
                                    boolean wblistAckSet = "ackset".equals(mDCN.cmd);
                                } else if ("mdsetting".equals(CamtalkDcnUtil.dcnModule)) {
                                    boolean mdsettingAckSet = "ackset".equals(mDCN.cmd);
                                } else {
                                    showResponseDialog("dcn module NOT supported");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
                            }

                        } else if ("1007".equals(mDCN.error)) {
                            Toast.makeText(getApplicationContext(),
                                    "DCN parameter error (1007)", Toast.LENGTH_LONG).show();

                        } else if ("300003".equals(mDCN.error)) {
                            // Error "300003" shows the cookie-timeout dialog, and "9998" shows the
                            // OTA upgrade dialog; any other error code is appended to the
                            // connect-failed toast.
                            CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingWhiteListActivity.this, mNumber, mIp);
                        } else if ("9998".equals(mDCN.error)) {
                            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingWhiteListActivity.this, mNumber, mIp);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
                                            + "(" + mDCN.error + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void processMsgs(String type, List<PushMessage> msgs) {

    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // Success requires no exception and HTTP 200; any other outcome shows the no-network
        // toast.
        if (null == response.exception && 200 == response.httpResponseCode) {
            // Only the first value of each header is used, lower-cased, so "TRUE" and "true" both
            // match. An absent header counts as "".
            List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            String timeoutStr;
            if (timeoutStrs == null) {
                timeoutStr = "";
            } else {
                timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
            }

            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");

            String upgradeStr;
            if (upgradeStrs == null) {
                upgradeStr = "";
            } else {
                upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
            }

            // A session timeout clears the util's cookie and shows the timeout dialog, and this
            // check is made before the upgrade check. A body that is not JSON shows the
            // login-failed toast.
            if ("true".equals(timeoutStr)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
            } else if ("true".equals(upgradeStr)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            } else {
                try {
                    JSONObject jResult = new JSONObject(response.content);
                    switch (response.requestType) {
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT)
                            .show();
                }
            }

        } else {
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT)
                    .show();
        }
        hideWaitProgressDialog();
    }

    /**
     * Cancelling first leaves at most one contact query pending for TOKEN_QUERY_CONTACT, whose
     * result reflects the list at the time it runs.
     */
    private void startQuery() {
        freeppAsyncQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT);
        freeppAsyncQueryHandler.startQuery(TOKEN_QUERY_CONTACT);
    }

    private void initContact() {
        mContactManager = ContactManagerImpl.getInstance();
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled by the user, so it stays until
     * hideWaitProgressDialog runs on a reply, a failure or the timeout.
     */
    private void showWaitProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }
        mWaitProgressDialog.show();
    }

    private void hideWaitProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }

    /**
     * A cancelable dialog that is reused across calls, with its message replaced each time.
     */
    private void showResponseDialog(String response) {
        if (mCgiResponseDialog == null) {
            mCgiResponseDialog = new ProgressDialog(this);
            mCgiResponseDialog.setCancelable(true);
            mCgiResponseDialog.setCanceledOnTouchOutside(true);
        }
        mCgiResponseDialog.setMessage(response);
        mCgiResponseDialog.show();
    }

}
