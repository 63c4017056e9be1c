/*
 * Runs a friend-search screen with three modes: profile name, ID, or mobile number with a country
 * code. The user types a query and taps the search button. handleSearch validates the active field
 * through checkError, clears the shared result list, shows a progress dialog and calls
 * runSearchTask, which sends a request through NIMProfileManager. Replies come back through
 * handleMessage, which the fragment registers with UiEventCenter between onResume and onPause; it
 * turns each reply into FriendProfile items that go into m_friendSearchResult and the adapter.
 * Tapping a result opens the friend's info screen if the pid is already a friend, otherwise an
 * invitation screen. A separate country-picker activity supplies mCCode, which is prepended to
 * mobile queries.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment is its own text watcher, handler callback, item-click, touch and click listener, so
 * every view in the layout sends events back to methods of this one class.
 */
public class FriendSearchByIdOrNameFragment extends BaseFragment implements
                TextWatcher, Handler.Callback, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener
{
        private static final String TAG = FriendSearchByIdOrNameFragment.class.getSimpleName();
        /**
         * ID, PROFILE_NAME and MOBILE are the values stored in m_checkedId to pick the active
         * search mode. The same numbers 2, 0 and 1 are also used by flag for id, nickname and
         * mobile.
         */
        private final int ID = 2;
        private final int PROFILE_NAME = 0;
        private final int MOBILE = 1;
        /**
         * Request code passed to startActivityForResult when opening CCodeInsideActivity;
         * onActivityResult only accepts a country when the result comes back with this code.
         */
        public static final int REQ_CODE_SELECT_COUNTRY = 1;
        private SearchEditText m_editTextId;
        private SearchEditText m_editTextName;
        private SearchEditText m_editTextPhone;
        private EditText mEditorCountry;
        private ListView m_searchListView;
        private TextView tvId;
        private TextView tvName;
        private TextView tvMobile;
        private View mVvView;
        private LinearLayout m_layout_searchview;
        private LinearLayout mLl;

        private List<FriendProfile> m_friendList;
        /**
         * Backing list shared with m_searchResultAdapter. handleSearch and the clear buttons empty
         * it, refreshSearchView appends to it, and the avatar-download branch of handleMessage
         * scans it.
         */
        private List<IItem> m_friendSearchResult;
        private NIMFriendManager m_friendManager;
        private FriendListAddAdapter m_searchResultAdapter;
        /**
         * Starts as PROFILE_NAME, which matches the selectNameItem call at the end of initView, so
         * checkError and runSearchTask read the name field until another tab is clicked.
         */
        private int m_checkedId = PROFILE_NAME;
        /**
         * Index of the selected country. It comes from saved config in initValues or from the
         * picker result in setCountryData.
         */
        private int mCIndex = 0;

        /**
         * Country dialing code without a plus sign, e.g. "44". It stays empty when no CountryCode
         * is found, and checkError then puts an error on the phone field.
         */
        private String mCCode = "";
        private String mCName = "";

        private View rootView;
        private TextView emptyText;
        private RelativeLayout mRlEmpty;
        private ImageView closeButton;
        private ImageButton searchButton;
        /**
         * Refreshes the adapter with the whole result list. The avatar-download branch removes any
         * pending copy before posting a new one, so several downloads within one second lead to a
         * single refresh.
         */
        private Runnable updateRunnable = new Runnable()
        {
                @Override
                public void run()
                {
                        m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
                }
        };
        /**
         * Records which tab was last clicked: 0 for name, 1 for mobile, 2 for id. It is set only
         * in onClick and read only in onItemClick to choose the invitation's sourceType.
         */
        private int flag = 0;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
                // The layout is inflated without attaching it to the container. initView must run
                // before initValues because initValues ends in setCountry, which writes to
                // mEditorCountry.
                rootView = inflater.inflate(R.layout.fragment_search_friend_by_id_name, container, false);
                initView();
                initValues();
                return rootView;
        }

        @Override
        public void onResume()
        {
                super.onResume();
                // These three subscriptions match the three unSubscribe calls in onPause, and they
                // route search, friend and avatar events to handleMessage.
                UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
                UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
                UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
                // Writes the country text again on every resume. onActivityResult runs before
                // onResume, and setCountryData only stores the new values, so a country picked in
                // CCodeInsideActivity appears on screen here.
                setCountry();
        }

        @Override
        public void onPause()
        {
                super.onPause();
                UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
                UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
                UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                super.onActivityResult(requestCode, resultCode, data);
                getActivity();
                // A cancelled picker leaves mCIndex, mCCode and mCName as they were.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                        return;
                }

                if (requestCode == REQ_CODE_SELECT_COUNTRY)
                {
                        // Only the fields are updated here; the visible text changes on the
                        // following onResume.
                        setCountryData(data);
                }
        }

        public void initView()
        {
                m_editTextId = (SearchEditText) rootView.findViewById(R.id.editText_id);
                m_editTextId.addTextChangedListener(this);
                // The adapter does not exist yet when this listener is attached, since it is
                // created further down in initView. That is why each clear-button callback checks
                // for null before emptying the results.
                m_editTextId.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent()
                {
                        @Override
                        public void onClearButtonClicked()
                        {
                                if (m_searchResultAdapter == null)
                                {
                                        return;
                                }

                                m_friendSearchResult.clear();
                                m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
                        }
                });
                m_editTextName = (SearchEditText) rootView.findViewById(R.id.editText_name);
                m_editTextName.addTextChangedListener(this);
                m_editTextName.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent()
                {
                        @Override
                        public void onClearButtonClicked()
                        {
                                if (m_searchResultAdapter == null)
                                {
                                        return;
                                }

                                m_friendSearchResult.clear();
                                m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);

                        }
                });
                m_editTextPhone = (SearchEditText) rootView.findViewById(R.id.editText_phone);
                m_editTextPhone.addTextChangedListener(this);
                m_editTextPhone.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent()
                {
                        @Override
                        public void onClearButtonClicked()
                        {
                                if (m_searchResultAdapter == null)
                                {
                                        return;
                                }

                                m_friendSearchResult.clear();
                                m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
                        }
                });

                mEditorCountry = (EditText) rootView.findViewById(R.id.editor_country);
                mLl = (LinearLayout) rootView.findViewById(R.id.ll);
                // TYPE_NULL keeps the soft keyboard from opening on this field, so it acts as a
                // button that launches the country picker through its click listener.
                mEditorCountry.setInputType(InputType.TYPE_NULL);
                mEditorCountry.setBackgroundResource(0);
                // getCompoundDrawables returns four slots, one per side, with null for unset
                // sides. Only the non-null ones are tinted with the theme color.
                Drawable[] drawables = mEditorCountry.getCompoundDrawables();
                int color = ThemeUtils.getColorByIndex();
                for (Drawable drawable : drawables)
                {
                        if (drawable != null)
                        {
                                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                }
                mEditorCountry.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                // Hides the keyboard before leaving for the picker so it does not
                                // stay open over the next activity.
                                DeviceUtil.hideSoftInput(v.getWindowToken());

                                Intent intent = new Intent(getActivity(), CCodeInsideActivity.class);
                                // Passes the current theme color to the picker under the "color"
                                // extra.
                                intent.putExtra("color", ThemeUtils.getColorByIndex());
                                startActivityForResult(intent, REQ_CODE_SELECT_COUNTRY);
                        }
                });

                m_searchListView = (ListView) rootView.findViewById(R.id.searchview_listview);
                m_searchListView.setOnItemClickListener(this);
                // Touching the result list or the search layout calls onTouch, which hides the
                // soft keyboard.
                m_searchListView.setOnTouchListener(this);

                emptyText = (TextView) rootView.findViewById(android.R.id.empty);
                mRlEmpty = (RelativeLayout) rootView.findViewById(R.id.rl_empty);
                // ListView shows emptyText whenever the adapter has no rows. mRlEmpty is a
                // separate panel that is shown or hidden directly in handleMessage and onClick.
                m_searchListView.setEmptyView(emptyText);


                m_layout_searchview = (LinearLayout) rootView.findViewById(R.id.layout_searchview);
                m_layout_searchview.setOnTouchListener(this);

                m_friendList = new ArrayList<FriendProfile>();
                m_friendSearchResult = new ArrayList<IItem>();
                // The adapter is built over m_friendSearchResult itself, and filtering is turned
                // off so rows match the server reply exactly.
                m_searchResultAdapter = new FriendListAddAdapter(getActivity(), m_friendSearchResult,
                                false, true);
                m_searchResultAdapter.setCanFilter(false);
                m_searchListView.setAdapter(m_searchResultAdapter);
                m_friendManager = NIMFriendManager.getInstance();



                // The lists, adapter and manager are created again here. These later instances are
                // the ones held in the fields and used by every other method.
                m_friendList = new ArrayList<FriendProfile>();
                m_friendSearchResult = new ArrayList<IItem>();
                m_searchResultAdapter = new FriendListAddAdapter(getActivity(), m_friendSearchResult, false, true);
                m_searchResultAdapter.setCanFilter(false);
                m_searchListView.setAdapter(m_searchResultAdapter);
                m_friendManager = NIMFriendManager.getInstance();
                searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
                searchButton.setColorFilter(ThemeUtils.getColorByIndex());
                searchButton.setOnClickListener(this);

                tvId = (TextView) rootView.findViewById(R.id.tv_id);
                tvName = (TextView) rootView.findViewById(R.id.tv_name);
                tvMobile = (TextView) rootView.findViewById(R.id.tv_mobile);
                mVvView = rootView.findViewById(R.id.vv_view);
                tvId.setOnClickListener(this);
                tvName.setOnClickListener(this);
                tvMobile.setOnClickListener(this);
                // Puts the screen in name mode at startup, matching the initial m_checkedId and
                // flag values.
                selectNameItem();
        }

        /**
         * Switches to ID mode: shows only the ID field, clears the ID and phone text and all three
         * errors, and hides the country row and its container. The name field is hidden but keeps
         * its text.
         */
        private void selectIdItem()
        {
                m_checkedId = ID;
                m_editTextId.setVisibility(View.VISIBLE);
                m_editTextId.setText("");
                m_editTextId.setError(null);
                mVvView.setVisibility(View.GONE);
                m_editTextName.setVisibility(View.GONE);
                m_editTextName.setError(null);
                m_editTextPhone.setVisibility(View.GONE);
                m_editTextPhone.setText("");
                m_editTextPhone.setError(null);
                mLl.setVisibility(View.GONE);
                mEditorCountry.setVisibility(View.GONE);
                // The active tab gets the theme color and the other two get gray02, so only one
                // tab looks selected.
                int color = ThemeUtils.getColorByIndex();
                tvId.setTextColor(ColorStateList.valueOf(color));
                tvName.setTextColor(getResources().getColor(R.color.gray02));
                tvMobile.setTextColor(getResources().getColor(R.color.gray02));
        }

        /**
         * Switches to name mode: shows the name field inside mLl and hides the country field and
         * mVvView. The ID, name and phone fields are all emptied so an old query is not reused.
         */
        private void selectNameItem()
        {
                m_checkedId = PROFILE_NAME;
                m_editTextId.setVisibility(View.GONE);
                m_editTextId.setText("");
                m_editTextId.setError(null);
                mVvView.setVisibility(View.GONE);
                mLl.setVisibility(View.VISIBLE);
                m_editTextName.setVisibility(View.VISIBLE);
                m_editTextName.setText("");
                m_editTextName.setError(null);
                m_editTextPhone.setVisibility(View.GONE);
                m_editTextPhone.setText("");
                m_editTextPhone.setError(null);
                mEditorCountry.setVisibility(View.GONE);
                int color = ThemeUtils.getColorByIndex();
                tvId.setTextColor(getResources().getColor(R.color.gray02));
                tvName.setTextColor(ColorStateList.valueOf(color));
                tvMobile.setTextColor(getResources().getColor(R.color.gray02));
        }

        /**
         * Switches to mobile mode, the only mode that shows mEditorCountry and mVvView, because
         * the phone query needs a country code prefix.
         */
        private void selectMobileItem()
        {
                m_checkedId = MOBILE;
                m_editTextId.setVisibility(View.GONE);
                m_editTextId.setText("");
                m_editTextId.setError(null);
                mVvView.setVisibility(View.VISIBLE);
                mLl.setVisibility(View.VISIBLE);
                m_editTextName.setVisibility(View.GONE);
                m_editTextName.setText("");
                m_editTextName.setError(null);
                m_editTextPhone.setVisibility(View.VISIBLE);
                m_editTextPhone.setText("");
                m_editTextPhone.setError(null);
                mEditorCountry.setVisibility(View.VISIBLE);
                int color = ThemeUtils.getColorByIndex();
                tvId.setTextColor(getResources().getColor(R.color.gray02));
                tvName.setTextColor(getResources().getColor(R.color.gray02));
                tvMobile.setTextColor(ColorStateList.valueOf(color));
        }

        /**
         * Appends the new batch to the shared list but passes only the batch to the adapter.
         * Because handleSearch empties the list before each request, the batch matches the full
         * list after the first reply.
         */
        private void refreshSearchView(List<IItem> profiles)
        {
                m_friendSearchResult.addAll(profiles);
                m_searchResultAdapter.notifyFriendDataChanged(profiles);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
        {
        }


        /**
         * Sends one request for the active mode and returns right away. Results arrive later in
         * handleMessage under the search-profile or identity-list message codes.
         */
        public void runSearchTask()
        {

                switch (m_checkedId)
                {
                case PROFILE_NAME:
                        String available = m_editTextName.getText().toString();
                        // The name text is sent as typed, along with the fixed arguments 20 and 0.
                        NIMProfileManager.getInstance().requestSearchProfileName(20,
                                        0,
                                        available);

                        break;
                case ID:
                        available = m_editTextId.getText().toString();
                        // The ID is lowercased before sending, so typing "AbC" searches for "abc".
                        NIMProfileManager.getInstance().requestSearchId(20,
                                        0,
                                        available.toLowerCase());
                        break;
                case MOBILE:
                        available = m_editTextPhone.getText().toString();
                        // Leading zeros are stripped before the country code is prepended. For
                        // example, "00123" with mCCode "44" becomes "44123"; without stripping it
                        // would be "4400123".
                        if (available.startsWith("0"))
                        {
                                // strip all leading zeros before prefixing the country code
                                while (available.length() > 0 && available.charAt(0) == '0')
                                {
                                        available = available.substring(1);
                                }
                        }
                        // The code and number are joined without a plus sign or separator.
                        NIMProfileManager.getInstance().requestSearchIdentityList(mCCode + available);



                default:
                        break;
                }

        }


        private void initValues()
        {

                // A stored index of 0 is treated as unset and replaced by the default country's
                // index, so a saved index of 0 can never be used.
                mCIndex = Freepp.getConfig().getInt("key.register.country.index", 0);
                if (mCIndex == 0)
                {
                        mCIndex = CCodeUtil.getDefaultCCode().getIndex();
                }

                CountryCode countryCode = CCodeUtil.getCCode(mCIndex);
                // If no CountryCode exists for the index, the code and name are set to empty
                // strings, and checkError then rejects mobile searches.
                if (countryCode != null)
                {
                        mCName = countryCode.getCountryName();
                        mCCode = countryCode.getCountryCode();
                }
                else
                {
                        mCCode = "";
                        mCName = "";
                }
                setCountry();

        }

        private void setCountry()
        {
                // Formats the field as "(+code)name", e.g. "(+44)United Kingdom".
                mEditorCountry.setText("(+" + mCCode + ")" + mCName);

        }

        public void setCountryData(Intent data)
        {

                if (data == null)
                {
                        return;
                }

                // Reads the picker's result extras; a missing index extra falls back to 0.
                mCIndex = data.getIntExtra("key_country_index", 0);
                mCName = data.getStringExtra("key_country_name");
                mCCode = data.getStringExtra("key_ccode");

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id)
        {
                // The cast to FriendProfile holds because handleMessage only ever adds
                // FriendProfile objects to the result list.
                FriendProfile profile = (FriendProfile) m_searchResultAdapter.getItem(position);
                Log.i(TAG, "onItemChecked > id= " + id + "|" + profile.getName());
                // Checks whether the tapped pid is already in the current profile's friend pid
                // list, and chooses between the friend-info screen and the invitation screen.
                if (NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId())
                                .contains(profile.getPid()))
                {
                        List<FriendProfile> friendProfiles = NIMFriendManager.getInstance()
                                        .queryAllFriendsProfile(Util.getCurrentProfileId());
                        FriendProfile friends = null;
                        // Scans the full friend list for the stored profile with the same pid; if
                        // several match, the last one found is sent to FriendInfoActivity.
                        for (int i = 0; i < friendProfiles.size(); i++)
                        {
                                if (friendProfiles.get(i).getPid().equals(profile.getPid()))
                                {
                                        friends = friendProfiles.get(i);
                                }
                        }
                        Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
                        intent.putExtra("Profile", friends);
                        startActivity(intent);
                }
                else
                {
                        Intent intent = new Intent(getActivity(), FriendInvitationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "search");

                        // Maps flag to the sourceType extra: 1 gives "mobile", 2 gives "id", and
                        // any other value gives "nickname".
                        if (flag == 1)
                        {//Mobile
                                bundle.putString("sourceType", "mobile");
                        }
                        else if (flag == 2)
                        {//id
                                bundle.putString("sourceType", "id");
                        }
                        else
                        {
                                bundle.putString("sourceType", "nickname");
                        }
                        // The invitation screen receives the search result itself under
                        // "remoteProfile", together with method "search".
                        bundle.putParcelable("remoteProfile", profile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                }


        }


        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
                // Hides the keyboard on any touch of the list or search layout. Returning false
                // lets the ListView still handle the touch for scrolling and item clicks.
                FragmentActivity activity = getActivity();
                getActivity();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(v.getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                if (m_friendSearchResult.isEmpty())
                {
                        return false;
                }
                return false;
        }

        @Override
        public void onClick(View v)
        {
                // Routes clicks from the search button and the three mode tabs; the country field
                // has its own listener.
                switch (v.getId())
                {
                case R.id.btn_search:
                        handleSearch();
                        break;
                case R.id.tv_id:
                        // Stores the tab for onItemClick, hides the empty-result panel when the ID
                        // field is empty, and then switches mode.
                        flag = 2;
                        Print.d(TAG, "flag  : " + flag);
                        if (TextUtils.isEmpty(m_editTextId.getText().toString()))
                        {
                                mRlEmpty.setVisibility(View.GONE);
                        }
                        selectIdItem();
                        break;
                case R.id.tv_name:
                        flag = 0;
                        Print.d(TAG, "flag  : " + flag);
                        if (TextUtils.isEmpty(m_editTextName.getText().toString()))
                        {
                                mRlEmpty.setVisibility(View.GONE);
                        }
                        selectNameItem();
                        break;
                case R.id.tv_mobile:
                        flag = 1;
                        Print.d(TAG, "flag  : " + flag);
                        if (TextUtils.isEmpty(m_editTextPhone.getText().toString()))
                        {
                                mRlEmpty.setVisibility(View.GONE);
                        }
                        selectMobileItem();
                        break;
                }
        }

        private void handleSearch()
        {
                // When validation fails, the error is already set on the field and no request is
                // sent.
                if (!checkError())
                {
                        return;
                }

                // Empties the list before sending so results from an earlier search are not mixed
                // with the new reply.
                m_friendSearchResult.clear();
                m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
                if (HttpUtil.isInternetAvailable())
                {
                        // Any of the fields' window tokens identifies the same window, so the ID
                        // field's token is enough to hide the keyboard even in name or mobile
                        // mode.
                        InputMethodManager imm = (InputMethodManager) Freepp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                                imm.hideSoftInputFromWindow(m_editTextId.getWindowToken(), 0);
                        }
                        // The progress dialog stays up until handleMessage receives a
                        // search-profile or identity-list reply and calls hideProDlg.
                        showProDlg(null);

                        runSearchTask();
                }
                else
                {
                        handleNoNetworkState();
                }
        }

        /**
         * Sets or clears the error on the active field. It returns true only when that field ends
         * with no error, and false if no mode matched.
         */
        private boolean checkError()
        {
                SearchEditText currentEditText = null;
                String text = "";
                switch (m_checkedId)
                {
                case ID:
                        currentEditText = m_editTextId;
                        text = currentEditText.getText().toString();
                        // IDs must be 3 to 20 characters inclusive: "ab" is rejected and "abc" is
                        // accepted.
                        if (TextUtils.isEmpty(text) || text.length() < 3
                                        || text.length() > 20)
                        {
                                currentEditText.setError(getString(R.string.STRID_024_031));
                        }
                        else
                        {
                                currentEditText.setError(null);
                        }
                        break;
                case PROFILE_NAME:
                        currentEditText = m_editTextName;
                        text = currentEditText.getText().toString();
                        // Names must be 1 to 16 characters; a 17-character name is rejected.
                        if (TextUtils.isEmpty(text) || text.length() > 16)
                        {
                                currentEditText.setError(getString(R.string.STRID_024_014));
                        }
                        else
                        {
                                currentEditText.setError(null);
                        }
                        break;
                case MOBILE:
                        currentEditText = m_editTextPhone;
                        text = currentEditText.getText().toString();
                        // An empty number or an empty country code sets the error first. With
                        // network, the error is set again or cleared depending only on whether the
                        // text is empty; without network, handleNoNetworkState runs and any
                        // earlier error stays.
                        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(mCCode))
                        {
                                currentEditText.setError(getString(R.string.STRID_999_002));
                        }
                        if (HttpUtil.isInternetAvailable())
                        {
                                if (TextUtils.isEmpty(text))
                                {
                                        currentEditText.setError(getString(R.string.STRID_999_002));
                                }
                                else
                                {
                                        currentEditText.setError(null);
                                }
                        }
                        else
                        {
                                handleNoNetworkState();
                        }
                        break;
                }
                // A null field means m_checkedId matched no case, which counts as a failed check.
                if (null == currentEditText)
                {
                        return false;
                }
                else
                {
                        return currentEditText.getError() == null;
                }

        }


        @Override
        public boolean handleMessage(Message msg)
        {
                // Runs for every message on the three subscribed topics and dispatches on
                // msg.what; it always returns false.
                Bundle bundle = msg.getData();
                switch (msg.what)
                {
                case NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT:
                        hideProDlg();

                        // Only the exact "SearchProfile.Success" code is treated as a result; any
                        // other code shows the empty panel with the empty-result message.
                        if (bundle.getString("key.request.code").equals("SearchProfile.Success"))
                        {
                                mRlEmpty.setVisibility(View.GONE);
                                ArrayList<MyProfile> profiles = bundle.getParcelableArrayList("key.data");
                                List<IItem> friends = new LinkedList<IItem>();

                                for (int i = 0; i < profiles.size(); i++)
                                {
                                        // Each MyProfile is copied into a new FriendProfile so the
                                        // adapter and onItemClick deal with a single item type.
                                        // The nickname is filled from the name.
                                        FriendProfile friend = new FriendProfile();
                                        Print.d(TAG, "pid : " + profiles.get(i).getPid());
                                        Print.d(TAG, "name : " + profiles.get(i).getName());
                                        Print.d(TAG, "nickname : " + profiles.get(i).getNickname());
                                        friend.setPid(profiles.get(i).getPid());
                                        friend.setName(profiles.get(i).getName());
                                        friend.setNickname(profiles.get(i).getName());
                                        friend.setLocale(profiles.get(i).getLocale());
                                        friend.setAvatarUrl(profiles.get(i).getAvatarUrl());
                                        // The sort key is generated after the name fields are set.
                                        friend.generateSortKey();
                                        friends.add(friend);
                                }
                                refreshSearchView(friends);
                        }
                        else
                        {
                                mRlEmpty.setVisibility(View.VISIBLE);
                                emptyText.setText(R.string.STRID_055_068);
                        }
                        break;
                    case NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT:
                        hideProDlg();
                        Print.d(TAG, "[handleMessage] MSG_SEARCH_IDENTITY_LIST_WHAT start");
                        String requestCode = bundle.getString("key.request.code");
                        List identities = bundle.getParcelableArrayList("profile");
                        // An empty identity list shows the empty panel. A non-empty list whose
                        // request code is not "SearchIdentityList.Success" only hides the progress
                        // dialog.
                        if (identities.size() != 0)
                        {
                                 if ("SearchIdentityList.Success".equals(requestCode))
                                 {
                                        mRlEmpty.setVisibility(View.GONE);
                                        Print.d(TAG, "[handleMessage] MSG_SEARCH_IDENTITY_LIST_WHAT 1111");
                                        List<IItem> friends = new LinkedList<IItem>();
                                        bundle.getString("key.data");
                                        // The avatar URL comes from the bundle's "key.url" entry
                                        // and not from the identity item.
                                        String url = bundle.getString("key.url");
                                        FriendProfile friend = new FriendProfile();

                                        // Only the first identity is shown, with its item id as
                                        // pid and its item name as name.
                                        friend.setPid(((IItem) identities.get(0)).getItemId());
                                        friend.setAvatarUrl(url);
                                        friend.setName(((IItem) identities.get(0)).getItemName());
                                        friends.add(friend);

                                        refreshSearchView(friends);
                                }
                        }
                        else
                        {
                                mRlEmpty.setVisibility(View.VISIBLE);
                                emptyText.setText(R.string.STRID_055_068);

                        }
                        break;
                case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT:
                        String requestCode2 = bundle.getString("key.request.code");
                        "AddFriend.InvitationSent".equals(requestCode2);
                        break;
                case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
                        // An avatar download reply carries the pid in "key.id". If any result has
                        // that pid, a refresh is scheduled one second later in place of any
                        // pending one, and the scan stops at the first match.
                        String pid = msg.getData().getString("key.id");

                        for (Object object : m_friendSearchResult)
                        {
                                boolean isUrlMatch = (object instanceof BaseProfile) && ((BaseProfile) object).getPid()
                                                .equals(pid);

                                if (isUrlMatch)
                                {
                                        m_searchListView.removeCallbacks(updateRunnable);
                                        m_searchListView.postDelayed(updateRunnable, 1000);
                                        break;
                                }
                        }

                        break;
                default:
                        break;
                }
                // Returns false for every message type.
                return false;
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

}
