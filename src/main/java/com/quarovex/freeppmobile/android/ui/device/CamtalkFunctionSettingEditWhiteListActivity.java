/*
 * Lets the user pick contacts to add to a whitelist that arrives in the intent as a JSON array of
 * objects with a "number" key, and returns the extended array as the "Edited_list" result.
 * onCreate parses the incoming list and works out how many slots remain. Only then does it start
 * the background contact query, because that query reads the parsed numbers to leave out contacts
 * already listed. The ContactAsyncQueryHandler loads and filters contacts off the UI thread and
 * then fills the contact list and the grid of picked contacts. Taps on either view change the
 * shared node objects, the selection list and the counter together, and the confirm button writes
 * the picks back.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.SynToServerImpl;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.CamtalkFunctionSettingEditWhiteListContactAdapter.EditWhiteListContactNode;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.FreeppAsyncQueryHandler;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageAsyncLoader.ImageLoadedCompleteDelayNotify;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for extending a whitelist. Contact id -1 marks the grid's placeholder tile and -2 marks
 * the user's own account, and the adapter, the click handler and the query handler all test for
 * these values.
 */
@SuppressLint("HandlerLeak")
public class CamtalkFunctionSettingEditWhiteListActivity extends BaseActivity
        implements TextWatcher, AdapterView.OnItemClickListener, OnClickListener, ImageLoadedCompleteDelayNotify {
    private static final String TAG = CamtalkFunctionSettingEditWhiteListActivity.class.getSimpleName();

    /**
     * Tokens that identify each background operation, so that cancelOperation with the same token
     * drops a pending run before a new one starts.
     */
    private static final int TOKEN_QUERY_CONTACT_FREEPP = 45;
    private static final int TOKEN_SYNC_CONTACT = 43;
    private static final int TOKEN_SEARCH_CONTACT = 49;
    private ContactManager contactManager;
    private ContactManager.SynToServer synToServer;
    private SearchEditText searchEditText;

    private ListView contactListView;
    private CamtalkFunctionSettingEditWhiteListContactAdapter mContactAdapter;
    private FreeppAsyncQueryHandler<ContactManager> mQueryHandler;
    private ProgressBar circleProgressBar;
    private Button confirmBtn;
    private String filterStr;
    private GridView beSelectedGridView;

    /**
     * Tiles shown in the selected-contacts grid: the picked nodes in pick order, with the
     * placeholder node always kept as the last entry.
     */
    private List<EditWhiteListContactNode> BeSelectContacts;
    /**
     * Counts only real picks, never the placeholder, and drives the confirm button's label and
     * enabled state.
     */
    private int beSelectedContactNumber;
    /**
     * Placeholder node created when the first load completes. onItemClick removes it and adds it
     * back so that it stays the last grid entry.
     */
    private EditWhiteListContactNode selected_default_contact;

    /**
     * Every contact that can be picked: the own account plus the contacts from the first load,
     * minus numbers already on the whitelist.
     */
    private List<EditWhiteListContactNode> CanBeSelectContactList;
    /**
     * Subset of CanBeSelectContactList currently shown in the contact list. Row positions from the
     * list view index into it, and it is null until the first query completes.
     */
    private List<EditWhiteListContactNode> SearchContactList;

    /**
     * Slots left for new picks, which is the cap for the caller minus the number of entries
     * already on the whitelist.
     */
    private int maxCanBeSelectedNumber;

    private LinearLayout mSelectedLinearLayout;
    private HorizontalScrollView mHScrollView;

    private int gridviewcolumnWidth;
    private int mGridViewHSpecing;
    ImageGridAdapter SelectedGridViewAdapter;

    private String fromActivity;
    private String intentWhiteListString;
    private ArrayList<String> whiteListArrayList;
    /**
     * Parsed incoming array. On confirm, the new numbers are appended to this same object.
     */
    private JSONArray whiteListJSONArray;

    /**
     * Supplies the selected-contacts grid, with BeSelectContacts as its backing list.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private Context mContext;
        private ItemViewBuffer mViewBuffer;

        public ImageGridAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return BeSelectContacts.size();
        }

        public Object getItem(int position) {
            BeSelectContacts.get(position);
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks a tile image by contact id. The placeholder gets a fixed icon. The own account
         * gets its vcard bitmap if one exists. Other contacts show a default header at once and
         * swap in a cached image only if the loader already has one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.selected_convuser_item, null);
                mViewBuffer = new ItemViewBuffer(convertView);
                convertView.setTag(mViewBuffer);
            } else {
                mViewBuffer = (ItemViewBuffer) convertView.getTag();
            }
            EditWhiteListContactNode currentContact = BeSelectContacts.get(position);
            if (currentContact.getContactId() == -1) {// 头像
                mViewBuffer.headerImg.setImageResource(R.drawable.ic_selecteduser_default_headerimg);

            } else {

                if (currentContact.getContactId() == -2) {
                    Bitmap bitmap = VcardManagerImpl.getInstances().getVcardBitmap(currentContact.getDisplayNumber());
                    if (bitmap != null) {
                        mViewBuffer.headerImg.setImageBitmap(bitmap);
                    }
                } else {
                    mViewBuffer.headerImg.setImageResource(R.drawable.contact_header);

                    int photoType = 0;
                    String photoKey = null;
                    // Freepp contacts without a local photo (photo id 0) are looked up by contact
                    // id. All other contacts are looked up by photo id.
                    if (currentContact.isIsfreeppContact() && currentContact.getPhotoId() == 0) {
                        photoType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
                        photoKey = String.valueOf(currentContact.getContactId());
                    } else {
                        photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
                        photoKey = String.valueOf(currentContact.getPhotoId());
                    }
                    if (photoType > 0) {
                        ImageRequest req = new ImageRequest();
                        req.type = photoType;
                        req.key = photoKey;
                        req.requester = currentContact.getDisplayNumber();
                        req.isSquare = false;
                        // Checks the image cache for this request. If nothing is cached yet, the
                        // default header set above stays in place.
                        ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
                        if (imgResult != null) {
                            if (imgResult.getBitmap() != null) {
                                mViewBuffer.headerImg.setImageBitmap(imgResult.getBitmap());
                            }
                        }
                    }
                }
            }

            return convertView;
        }

        private class ItemViewBuffer {
            ImageView headerImg;

            ItemViewBuffer(View convertView) {
                headerImg = (ImageView) convertView.findViewById(R.id.select_contact_photo);
            }
        }
    }

    /**
     * Reads the caller tag and the current whitelist, then builds the views and starts the first
     * contact load. Example: caller "wlist" with 3 numbers already listed gives 10 - 3 = 7 slots
     * left for new picks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromActivity = getIntent().getStringExtra("class");

        if (fromActivity.equals("wlist")) {
            maxCanBeSelectedNumber = 10;
        } else {
            maxCanBeSelectedNumber = 5;
        }

        intentWhiteListString = getIntent().getStringExtra("whitelistT");
        try {
            whiteListJSONArray = new JSONArray(intentWhiteListString);
            whiteListArrayList = new ArrayList<String>();
            for (int i = 0; i < whiteListJSONArray.length(); i++) {
                whiteListArrayList.add(whiteListJSONArray.getJSONObject(i).getString("number"));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // beSelectedContactNumber briefly holds the existing list size so it can be subtracted
        // from the cap. It is then reset to 0, so it counts new picks only.
        beSelectedContactNumber = whiteListArrayList.size();
        this.maxCanBeSelectedNumber -= beSelectedContactNumber;
        beSelectedContactNumber = 0;
        setContentView(R.layout.camtalk_function_setting_answer_edit_wlist);
        setupView();
        contactManager = ContactManagerImpl.getInstance();
        synToServer = SynToServerImpl.getInstance();
        mQueryHandler = new ContactAsyncQueryHandler(contactManager, this);

        // The list must exist before the query result arrives, because onQueryComplete clears it
        // and then fills it.
        BeSelectContacts = new ArrayList<EditWhiteListContactNode>();
        startQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for delayed image-load notices, so that contact rows are redrawn once their
        // pictures arrive.
        ImageAsyncLoader.registerDelayListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueryHandler = null;
        // Detaches this screen from the contact manager under its TAG.
        contactManager.unBindUiHandler(TAG);
    }

    /**
     * Scrolls the strip of picked contacts to its right end. The scroll offset is the inner
     * layout's measured width minus the scroll view's width, and no scroll happens when everything
     * already fits.
     */
    private void setGridViewToLastOne() {
        int offset = mSelectedLinearLayout.getMeasuredWidth() - mHScrollView.getMeasuredWidth();
        if (offset > 0)
            mHScrollView.scrollTo(offset, 0);
    }

    /**
     * Looks up the views and attaches the listeners. The confirm button starts with the count 0
     * and the remaining slots, and stays disabled until something is picked.
     */
    private void setupView() {
        searchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(this);
        searchEditText.clearFocus();
        contactListView = (ListView) findViewById(R.id.edit_contact_list);
        circleProgressBar = (ProgressBar) findViewById(R.id.loadingMsgList);

        beSelectedGridView = (GridView) findViewById(R.id.be_selected_contact_list_gridview);
        // The column width and spacing are read once here and then used to size the grid each time
        // its contents change.
        this.gridviewcolumnWidth = (int) getResources().getDimension(R.dimen.mms_headerimg_width);
        this.mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);

        SelectedGridViewAdapter = new ImageGridAdapter(this);

        confirmBtn = (Button) findViewById(R.id.confirm_selected_list);
        confirmBtn.setText(getString(R.string.CAMTALK_STR_FUNCTION_SETTING_WHITELIST_BTN, beSelectedContactNumber,
                maxCanBeSelectedNumber));
        if (beSelectedContactNumber > 0)
            confirmBtn.setEnabled(true);
        else
            confirmBtn.setEnabled(false);
        circleProgressBar.setVisibility(View.INVISIBLE);
        this.mHScrollView = ((HorizontalScrollView) findViewById(R.id.gridviewHorizScroll));
        this.mSelectedLinearLayout = ((LinearLayout) findViewById(R.id.be_selected_contact_list_linearlayout));
        contactListView.setOnItemClickListener(this);
        beSelectedGridView.setOnItemClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * Shows the spinner and starts the first contact load, cancelling any load of the same token
     * still pending.
     */
    void startQuery() {
        circleProgressBar.setVisibility(View.VISIBLE);
        mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_FREEPP);
        mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_FREEPP);
    }

    /**
     * On confirm, appends each picked number to the incoming array and returns it. The placeholder
     * has an empty number and is skipped. Example: incoming [{"number":"A"}] plus a pick with
     * number B returns [{"number":"A"},{"number":"B"}].
     */
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.confirm_selected_list:
            JSONArray modifyWhiteListJSONArray = this.whiteListJSONArray;
            for (EditWhiteListContactNode contact : BeSelectContacts) {
                if (contact.getDisplayNumber() != null && !contact.getDisplayNumber().equals("")) {
                    JSONObject tmpJsonObj = new JSONObject();
                    try {
                        tmpJsonObj.put("number", contact.getDisplayNumber());
                        modifyWhiteListJSONArray.put(tmpJsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent it = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("Edited_list", modifyWhiteListJSONArray.toString());
            it.putExtras(bundle);
            setResult(RESULT_OK, it);
            finish();

            break;
        }
    }

    /**
     * Handles taps on both the contact list and the selected grid. Each branch keeps the node's
     * selected flag, BeSelectContacts and beSelectedContactNumber in step, and then the button
     * label is refreshed.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        boolean addOneContact = false;
        if (adapterview.getId() == R.id.edit_contact_list) {
            if (view == null) {
                return;
            }

            CamtalkFunctionSettingEditWhiteListContactAdapter.ViewHolder holder = (CamtalkFunctionSettingEditWhiteListContactAdapter.ViewHolder) view
                    .getTag();
            // A tap on a picked row unpicks it. A tap on an unpicked row picks it, but only while
            // the count is below the remaining slots; otherwise a notice is shown and nothing
            // changes.
            if (SearchContactList.get(position).isSelected()) {
                SearchContactList.get(position).set_selected(false);
                holder.checkbutton.setImageResource(R.drawable.bg_checkbox_normal);
                beSelectedContactNumber--;
                BeSelectContacts.remove(SearchContactList.get(position));
            } else {

                if (beSelectedContactNumber >= maxCanBeSelectedNumber) {
                    jumpToAlertDlg();
                    return;
                }
                SearchContactList.get(position).set_selected(true);
                holder.checkbutton.setImageResource(R.drawable.bg_checkbox_pressed);
                beSelectedContactNumber++;
                // Removes the placeholder and adds it back after the new pick, so that it remains
                // the last tile.
                BeSelectContacts.remove(selected_default_contact);

                BeSelectContacts.add(SearchContactList.get(position));
                BeSelectContacts.add(selected_default_contact);

                addOneContact = true;
            }

            // Resizes the grid to one column per tile. Example: 2 picks plus the placeholder make
            // 3 tiles, so the width is 3 × (column width + spacing).
            ViewGroup.LayoutParams linearParams = (LinearLayout.LayoutParams) beSelectedGridView.getLayoutParams();
            linearParams.width = BeSelectContacts.size() * (gridviewcolumnWidth + mGridViewHSpecing);
            beSelectedGridView.setLayoutParams(linearParams);
            beSelectedGridView.setNumColumns(BeSelectContacts.size());
            beSelectedGridView.setColumnWidth(gridviewcolumnWidth);
            beSelectedGridView.invalidateViews();

            // Scrolls to the end only after an addition, so that the new tile is visible.
            if (addOneContact)
                setGridViewToLastOne();

        } else if (adapterview.getId() == R.id.be_selected_contact_list_gridview) {// 点击上方已选联系人列表中的项
            if (view == null) {
                return;
            }
            // A tap on the placeholder tile does nothing. A tap on any other tile unpicks that
            // contact and redraws the list so that its checkbox clears.
            EditWhiteListContactNode tmpContact = BeSelectContacts.get(position);
            if (tmpContact.getContactId() != -1) {
                BeSelectContacts.remove(position);
                tmpContact.set_selected(false);
                beSelectedContactNumber--;
                contactListView.invalidateViews();

                beSelectedGridView.invalidateViews();

            }
        }
        confirmBtn.setText(getString(R.string.CAMTALK_STR_FUNCTION_SETTING_WHITELIST_BTN, beSelectedContactNumber,
                maxCanBeSelectedNumber));
        if (beSelectedContactNumber > 0)
            confirmBtn.setEnabled(true);
        else
            confirmBtn.setEnabled(false);

    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Stores the trimmed filter for the worker thread and restarts the search. Cancelling the
     * pending search first means that only the latest text is filtered.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterStr = this.searchEditText.getText().toString().trim();
        circleProgressBar.setVisibility(View.VISIBLE);
        mQueryHandler.cancelOperation(TOKEN_SEARCH_CONTACT);
        mQueryHandler.startQuery(TOKEN_SEARCH_CONTACT);
    }

    /**
     * Holds the activity through a weak reference, so that a query still running does not keep a
     * closed screen alive. Each callback returns early once the activity is gone.
     */
    private static class ContactAsyncQueryHandler extends FreeppAsyncQueryHandler<ContactManager> {
        private WeakReference<CamtalkFunctionSettingEditWhiteListActivity> mActivity;

        public ContactAsyncQueryHandler(ContactManager manager, CamtalkFunctionSettingEditWhiteListActivity activity) {
            super(manager);
            mActivity = new WeakReference<CamtalkFunctionSettingEditWhiteListActivity>(activity);
        }

        @Override
        protected void query(WorkerArgs workerArgs) {
            super.query(workerArgs);
            ContactManager contactManager = mManager.get();
            CamtalkFunctionSettingEditWhiteListActivity activity = mActivity.get();
            if (contactManager == null || activity == null) {
                return;
            }

            switch (workerArgs.token) {
            case TOKEN_QUERY_CONTACT_FREEPP:
                List<Contact> contacts = contactManager.browseFreeppContacts();
                // Own account number from the app config, with an empty string as the default.
                String accountNumber = Freepp.getConfig().getString("key.cur.account.e164", "");
                // the own account is listed first, marked with contact id -2
                Contact selfInfo = new Contact();
                selfInfo.setContactId(-2);
                selfInfo.setDisplayName(activity.getString(R.string.CAMTALK_STR_SELF_ACCOUNT));
                selfInfo.setDisplayNumber(accountNumber);

                // Places the own account first, so that it heads the list.
                contacts.add(0, selfInfo);

                activity.CanBeSelectContactList = new ArrayList<EditWhiteListContactNode>();

                activity.SearchContactList = new ArrayList<EditWhiteListContactNode>();

                for (Contact contact : contacts) {
                    boolean isWhiteListFlag = false;
                    // Skips any contact whose display number exactly equals a number already on
                    // the whitelist.
                    for (int i = 0; i < activity.whiteListArrayList.size(); i++) {
                        String contact_number = ((String) activity.whiteListArrayList.get(i));
                        if (contact_number.equals(contact.getDisplayNumber())) {
                            isWhiteListFlag = true;
                            break;
                        }
                    }
                    if (isWhiteListFlag)
                        continue;
                    EditWhiteListContactNode CanBeSelectContactNode = new EditWhiteListContactNode(
                            contact.getContactId(), contact.getDisplayName(), contact.getDisplayNumber(),
                            contact.getPhotoId());
                    activity.CanBeSelectContactList.add(CanBeSelectContactNode);
                }

                // At first, the shown list holds every candidate.
                activity.SearchContactList.addAll(activity.CanBeSelectContactList);

                break;

            case TOKEN_SEARCH_CONTACT:
                // This is built as a new list from CanBeSelectContactList. It is handed to the
                // activity and the adapter on the UI thread in onQueryComplete.
                List<EditWhiteListContactNode> searchList = new ArrayList<EditWhiteListContactNode>();
                // With a filter, nodes are kept by name or number match. With an empty filter, all
                // candidates are restored and their highlights cleared.
                if (!TextUtils.isEmpty(activity.filterStr)) {
                    for (EditWhiteListContactNode checkContact : activity.CanBeSelectContactList) {
                        if (checkContact.HighLightMatchName(activity.filterStr)) {
                            searchList.add(checkContact);
                        }
                        if (checkContact.HighLightMatchNumber(activity.filterStr)) {
                            searchList.add(checkContact);
                        }
                    }
                } else {
                    for (EditWhiteListContactNode checkContact : activity.CanBeSelectContactList) {
                        checkContact.cleanHighLight();
                        searchList.add(checkContact);
                    }
                }
                workerArgs.result = searchList;
                return;
            }
            // The first load hands back SearchContactList. onQueryComplete still reads the list
            // from the activity field.
            workerArgs.result = activity.SearchContactList;
        }

        @Override
        protected void backgroundMethod(WorkerArgs args) {
            super.backgroundMethod(args);

            CamtalkFunctionSettingEditWhiteListActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (args.token) {
            case TOKEN_SYNC_CONTACT:
                activity.synToServer.requestSynContact(false);
                break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object result) {
            super.onQueryComplete(token, result);
            CamtalkFunctionSettingEditWhiteListActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing() || mActivity == null) {
                return;
            }
            activity.circleProgressBar.setVisibility(View.INVISIBLE);
            switch (token) {

            case TOKEN_QUERY_CONTACT_FREEPP:
                // Creates the list adapter on the shown list, then rebuilds BeSelectContacts from
                // the candidates already flagged as selected and appends a new placeholder.
                activity.mContactAdapter = new CamtalkFunctionSettingEditWhiteListContactAdapter(mActivity.get(),
                        activity.SearchContactList);
                activity.contactListView.setAdapter(activity.mContactAdapter);

                activity.BeSelectContacts.clear();
                for (EditWhiteListContactNode checkContact : activity.CanBeSelectContactList) {
                    if (checkContact.isSelected())
                        activity.BeSelectContacts.add(checkContact);
                }

                activity.selected_default_contact = new EditWhiteListContactNode(-1, "", "", 0);
                activity.BeSelectContacts.add(activity.selected_default_contact);
                // Sizes the grid with the same column arithmetic as onItemClick, then attaches its
                // adapter.
                ViewGroup.LayoutParams linearParams = (LinearLayout.LayoutParams) activity.beSelectedGridView
                        .getLayoutParams();
                linearParams.width = activity.BeSelectContacts.size()
                        * (activity.gridviewcolumnWidth + activity.mGridViewHSpecing);
                activity.beSelectedGridView.setLayoutParams(linearParams);
                activity.beSelectedGridView.setNumColumns(activity.BeSelectContacts.size());
                activity.beSelectedGridView.setColumnWidth(activity.gridviewcolumnWidth);
                activity.beSelectedGridView.setAdapter(activity.SelectedGridViewAdapter);

                break;
            case TOKEN_SEARCH_CONTACT:
                // Swaps in the filtered list. The adapter is created if a search finishes before
                // the first load has built one; otherwise its data is replaced.
                activity.SearchContactList = (List<EditWhiteListContactNode>) result;
                if (activity.mContactAdapter == null) {
                    activity.mContactAdapter = new CamtalkFunctionSettingEditWhiteListContactAdapter(mActivity.get(),
                            activity.SearchContactList);
                    activity.contactListView.setAdapter(activity.mContactAdapter);
                } else
                    activity.mContactAdapter.changedata(activity.SearchContactList);
                break;
            }

        }
    }

    /**
     * Redraws the contact list when delayed images have loaded.
     */
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result) {
        if (mContactAdapter != null)
            mContactAdapter.notifyDataSetChanged();

    }

    /**
     * Tells the user that the pick limit is reached. The OK button only closes the dialog.
     */
    private void jumpToAlertDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.CAMTALK_STR_SELECTED_CONTACT_MAX));
        builder.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
