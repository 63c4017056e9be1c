/*
 * Shows a sorted list of agents or robots in one of two modes set by an intent extra. In friend
 * mode it fetches available agents from DeviceManager, filters them by name, and sends an
 * add-friend request on tap. In group mode it lists a group's robots and member profiles, opens a
 * bot chat on tap, and can invite more members. Results arrive as Handler messages on three
 * UiEventCenter topics, which are subscribed in onResume and dropped in onPause. handleMessage
 * updates two shared lists, mDisplayItems (what the adapter shows) and mRecommendedItems (every
 * fetched agent), then rebuilds or refreshes the RobotListAdapter.
 */
package com.elvefen.faces.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.elvefen.faces.android.utility.sortkey.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own button, row, text, pull-to-refresh and message listener, so every event path
 * lands in the methods below and shares the same fields.
 */
public class RobotListActivity extends BaseActivity implements View.OnClickListener,
        RobotListAdapter.OnRecyclerViewItemClickListener, Handler.Callback,
        TextWatcher, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "RobotListActivity";

    public static final String KEY_IS_FROM_FRIEND = "key.is.from.friend";
    /**
     * Page size passed to requestGetAvailableAgents; onRefresh asks for another page only when the
     * last page had exactly this many agents.
     */
    private static final int MAX_AVAILABLE_AGENTS = 2018;

    /**
     * Request code for the contact picker opened by startAddRobotActivity and matched again in
     * onActivityResult.
     */
    private static final int INTENT_RESULT_INVITE_USERS = 0x01;

    private RecyclerView mRvRobot;
    /**
     * Handed to the adapter by reference, so search, the clear button and add-friend success
     * change it in place and only need notifyDataSetChanged.
     */
    private List<IItem> mDisplayItems;

    private RobotListAdapter mRobotListAdapter;

    /**
     * Read once in getBundle; it picks the title, search bar, refresh gesture, data source and tap
     * action.
     */
    private boolean isFromFriendList    = false;
    private TextView mTvTitle;
    private LinearLayout mLlSearchEditText;
    private SearchEditText mSearchEditText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Size of the last agent page received, or 0 after a null response; onRefresh compares it with
     * MAX_AVAILABLE_AGENTS.
     */
    private int mCurrentAvailableCount  = 0;
    private String mGroupId;

    /**
     * Every agent fetched in friend mode, never filtered; searches and the clear button rebuild
     * mDisplayItems from it.
     */
    private List<IItem> mRecommendedItems;

    /**
     * Position of the row tapped for add-friend while the request is pending; -1 means no tap, and
     * a success message then does nothing.
     */
    private int mAddedPosition = -1;

    /**
     * Id of the item whose add-friend request is pending.
     */
    private String mAddedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_list);

        // Must run before initViews, because initTitleBar and initSearchView branch on
        // isFromFriendList.
        getBundle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages that arrive while the screen is paused are not handled here; initData reloads
        // the data on every resume instead.
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);

        // Both lists are replaced with new empty ones here, so a search filter does not survive a
        // pause and resume.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        // Hides any open progress dialog, since the response that would have closed it is no
        // longer received once unsubscribed.
        hideProDlg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mRobotListAdapter == null) {
            Print.e(TAG, "The adapter is null when click item.");
            return;
        }

        // getAdapterPosition returns -1 for a row that is no longer bound, and the lower bound
        // rejects that.
        if (position < 0 || position >= mRobotListAdapter.getItemCount()) {
            Print.e(TAG, "The position was incorrect when click item.");
            return;
        }

        handleItemClicked(position);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_function:
                // This listener is only attached in group mode by initTitleBar, so inviting is
                // reachable only there.
                startAddRobotActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        final Bundle bundle = msg.getData();
        switch (msg.what) {
            // Available agents response
            case DevicePushMessage.GET_AVAILABLE_AGENTS:

                // A null list means the request failed, which leads to the alert branch below.
                ArrayList<AgentProfile> resultProfiles = bundle
                        .getParcelableArrayList("key.result");

                // Stops the pull-to-refresh spinner on success and on failure alike.
                mSwipeRefreshLayout.setRefreshing(false);

                if (resultProfiles != null) {

                    for (AgentProfile profile : resultProfiles) {
                        Print.d(TAG, "id : " + profile.getItemId() + " name : " + profile.getItemName());
                    }

                    // Pages are appended, not replaced: after a full first page and a refresh,
                    // both lists hold both pages, and initRobotListAdapter sorts the combined
                    // list.
                    mCurrentAvailableCount = resultProfiles.size();
                    mDisplayItems.addAll(resultProfiles);
                    mRecommendedItems.addAll(resultProfiles);
                    // initRobotListAdapter also hides the progress dialog shown by initData.
                    initRobotListAdapter();
                } else {
                    hideProDlg();
                    mCurrentAvailableCount = 0;
                    // The alert reuses the current screen title as its heading.
                    showAlertDialogWithOK(mTvTitle.getText().toString(), getString(R.string.STRID_999_101), null);
                }

                break;

            // Add friend response
            case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT:
                // Closes the dialog opened by handleItemClicked whether the request succeeded or
                // not.
                hideProDlg();
                if (bundle != null) {

                    String requestCodeStr = bundle.getString("key.request.code");

                    // Any other code, including null, is reported through toastForHttpCallback
                    // instead.
                    if ("AddFriend.Success".equals(requestCodeStr)) {
                        if (mAddedPosition == -1) {
                            return false;
                        }

                        // The lists may have changed since the tap, so the agent is matched by
                        // id in both lists rather than by position.
                        mAddedPosition = -1;

                        int index = -1;

                        for (int i = 0; i < mRecommendedItems.size(); i++) {
                            IItem requestItem = mRecommendedItems.get(i);

                            if (mAddedItemId.equals(requestItem.getItemId())) {
                                index = i;
                                break;
                            }
                        }

                        if (index != -1) {
                            // Removal by index, found by id above, keeps the filtered and
                            // unfiltered lists in step.
                            mRecommendedItems.remove(index);
                        }

                        // mAddedPosition is reset to -1 above, so a second success message with
                        // no new tap removes nothing.
                        for (int i = 0; i < mDisplayItems.size(); i++) {
                            if (mAddedItemId.equals(mDisplayItems.get(i).getItemId())) {
                                mDisplayItems.remove(i);
                                break;
                            }
                        }
                        // The adapter holds mDisplayItems itself, so notifying is enough to drop
                        // the added agent's row.
                        mRobotListAdapter.notifyDataSetChanged();
                    } else {
                        Print.toastForHttpCallback(requestCodeStr, "AddFriend");
                    }
                }
                break;

            // Device robot mapping changed
            case GroupUiMessage.MSG_INVITE_NEW_MEMBER:

                // A finished invite rebuilds the group list from GroupManager, and
                // initRobotListAdapter then closes the dialog opened by inviteUsers.
                initGroupRobot();

                break;

            default:
                break;
        }

        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit filters again from the full mRecommendedItems list, so deleting characters
        // widens the result.
        searchAgents(s.toString());
    }

    @Override
    public void onRefresh() {

        // Only a full last page triggers another request, starting at mRecommendedItems.size() +
        // 1; after a first page of 2018 that is 2019. Otherwise the spinner is simply stopped.
        if (mCurrentAvailableCount == MAX_AVAILABLE_AGENTS) {
            DeviceManager.getInstance().requestGetAvailableAgents(Util.getCurrentProfileId(),
                    MAX_AVAILABLE_AGENTS, mRecommendedItems.size() + 1);
        } else {
            mSwipeRefreshLayout.setRefreshing (false);
        }
    }

    private void getBundle() {
        final Bundle bundle = getIntent().getExtras();
        // getBoolean returns false when the extra is absent, which selects group mode.
        isFromFriendList = bundle.getBoolean(KEY_IS_FROM_FRIEND);
        mGroupId = bundle.getString("key.group.id");

        Print.d(TAG, "Group id : " + mGroupId);
    }

    private void initViews() {

        ImageButton ibBack = (ImageButton) findViewById(R.id.btn_back);
        ibBack.setOnClickListener(this);

        initTitleBar();

        initSearchView();

        initRobotRecyclerView();
    }

    private void initTitleBar() {
        RelativeLayout rlActionBar = (RelativeLayout) findViewById(R.id.action_bar);
        rlActionBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        mTvTitle = (TextView) findViewById(R.id.tv_title);

        // Friend mode shows only the title; group mode also reveals the add button and routes it
        // to onClick.
        if (isFromFriendList) {
            mTvTitle.setText(getString(R.string.STRID_056_004));
        } else {
            mTvTitle.setText(getString(R.string.STRID_056_010));

            ImageButton ibAddFriend = (ImageButton) findViewById(R.id.btn_function);
            ibAddFriend.setBackgroundResource(R.drawable.tab_friend_btn);
            ibAddFriend.setVisibility(View.VISIBLE);
            ibAddFriend.setOnClickListener(this);
        }
    }

    private void initSearchView() {
        mLlSearchEditText = (LinearLayout) findViewById(R.id.ll_searchEdit);
        mSearchEditText   = (SearchEditText)findViewById(R.id.search_edittext);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);

        // Search and pull-to-refresh exist only in friend mode; group mode disables the swipe
        // gesture entirely.
        if (isFromFriendList) {
            mLlSearchEditText.setVisibility(View.VISIBLE);
            mSearchEditText.addTextChangedListener(this);
            mSearchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {
                @Override
                public void onClearButtonClicked() {
                    // Clearing the search restores the full unfiltered agent list.
                    mDisplayItems.clear();
                    mDisplayItems.addAll(mRecommendedItems);

                    if (mRobotListAdapter != null) {
                        mRobotListAdapter.notifyDataSetChanged();
                    }
                }
            });

            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        } else {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    private void initRobotRecyclerView() {
        mRvRobot                = (RecyclerView) findViewById(R.id.rv_robot_list);
        LinearLayoutManager mLm = new LinearLayoutManager(this);
        mRvRobot.setLayoutManager(mLm);
        mRvRobot.setItemAnimator(new DefaultItemAnimator());
    }

    private void initData() {
        mDisplayItems = new ArrayList<IItem>();
        mRecommendedItems = new ArrayList<IItem>();

        showProDlg(null);

        // Friend mode waits for the GET_AVAILABLE_AGENTS message, asking for the first page at
        // offset 0; group mode builds the list at once from group data.
        if (isFromFriendList) {
            DeviceManager.getInstance().requestGetAvailableAgents(
                    Util.getCurrentProfileId(), MAX_AVAILABLE_AGENTS, 0);
        } else {
            initGroupRobot();
        }
    }

    private void initGroupRobot() {
        // Cleared first because this also runs again after an invite, which would otherwise
        // duplicate rows.
        mDisplayItems.clear();

        Map<String, GroupMemberSetting> groupMemberSettingMap = GroupManager.getInstance()
                .getCurrentGroupMemberSettingsByGid(mGroupId);

        List<IItem> agentProfiles = new ArrayList<IItem>();
        List<IItem> profiles = new ArrayList<IItem>();

        // With no settings map, the list stays empty, but an adapter is still set and the dialog
        // hidden.
        if (groupMemberSettingMap != null) {

            for (GroupMemberSetting setting : groupMemberSettingMap.values()) {
                int idType = Util.getIDType(setting.getMemberProfileId());

                // 13: robot id, 23: group member profile id
                if (idType == 13) {

                    // Robots unknown to DeviceManager are skipped; ids of any other type are
                    // ignored.
                    BaseDevice baseDevice = DeviceManager.getInstance().getRobot(setting.getMemberProfileId());

                    if (baseDevice != null) {
                        agentProfiles.add(baseDevice);
                    }
                } else if (idType == 23) {

                    profiles.add(GroupManager.getInstance()
                            .getGroupMemberProfile(setting.getGroupId(), setting.getMemberProfileId()));
                }
            }

            // Robots are added before profiles, but the sort in initRobotListAdapter decides the
            // final order.
            if (agentProfiles.size() > 0) {
                mDisplayItems.addAll(agentProfiles);
            }

            if (profiles.size() > 0) {
                mDisplayItems.addAll(profiles);
            }

        }

        initRobotListAdapter();
    }

    private void initRobotListAdapter() {
        // A new adapter is set even for an empty list, so no adapter over an old list remains.
        if (mDisplayItems != null) {
            // Sorts the shared list in place, so the adapter and later index-based lookups see the
            // sorted order.
            Collections.sort(mDisplayItems, new ItemComparator());
            mRobotListAdapter = new RobotListAdapter(mDisplayItems, this, isFromFriendList);
            mRvRobot.setAdapter(mRobotListAdapter);
        }

        hideProDlg();
    }

    private void handleItemClicked(int position) {

        if (isFromFriendList) {
            showProDlg(null);
            // The id is stored so the response can be matched by id instead of position.
            mAddedPosition = position;
            mAddedItemId = mDisplayItems.get(position).getItemId();
            ((AgentProfile) mDisplayItems.get(position)).convertToBaseProfile();
            // Friend mode assumes every row is an AgentProfile, as only agents are loaded there;
            // the last two arguments are sent empty.
            NIMFriendManager.getInstance().requestAddFriends(
                    Util.getCurrentProfileId(),
                    mDisplayItems.get(position).getItemId(),
                    ((AgentProfile) mDisplayItems.get(position)).convertToBaseProfile(),
                    "", "");
        } else {
            String rid = mDisplayItems.get(position).getItemId();
            Print.d(TAG, "Rid: " + rid);
            // Opens a bot chat for the tapped id within this group.
            ConvMsgUtil.startBotChat(this, rid, mGroupId, false);
        }
    }

    private void searchAgents(String resultText) {
        List<IItem> searchAgents = new ArrayList<IItem>();

        for (IItem item : mRecommendedItems) {
            // Case-insensitive substring match, so "bo" matches "Robot", and an empty text matches
            // every agent.
            if (item.getItemName().toLowerCase().contains(resultText.toLowerCase())) {
                searchAgents.add(item);
            }
        }

        mDisplayItems.clear();
        mDisplayItems.addAll(searchAgents);
        if (mRobotListAdapter != null) {
            mRobotListAdapter.notifyDataSetChanged();
        }
    }

    private void startDetailActivity(boolean isSetting, String findingRobotID) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("key.robot.id", findingRobotID);
        intent.putExtra("key.group.id", mGroupId);

        startActivity(intent);
    }

    private void startAddRobotActivity() {
        // Members of the current group keyed by id, used below to test membership.
        Map<String, ?> groupMembers = GroupManager.getInstance().getGroupMemberDao()
                .getGroupMembersByMyGid(mGroupId);

        // Starts from all friends of the current profile plus every known robot.
        List<String> presentIds = new ArrayList<String>(NIMFriendManager.getInstance()
                .getFriendPidList(Util.getCurrentProfileId()));
        presentIds.addAll(DeviceManager.getInstance().getAllRobotIds());

        List<String> groupPresentIds = new ArrayList<String>();
        groupPresentIds.addAll(presentIds);

        // Loops over a copy so ids can be removed from presentIds while iterating; ids of type 13
        // or 23 stay only if they are already group members, and other types always stay.
        for (int i = 0; i < groupPresentIds.size(); i++) {
            String rid = groupPresentIds.get(i);
            int idType = Util.getIDType(rid);

            if (idType == 13 || idType == 23) {
                if (!groupMembers.containsKey(rid)) {
                    presentIds.remove(rid);
                }
            }
        }

        // The current profile is appended and then cut off by the subList below, so it is never
        // part of the joined string; for [a, b] the list becomes [a, b, me] and subList(0, 2)
        // yields [a, b].
        presentIds.add(Util.getCurrentProfileId());

        Intent newIntent = new Intent(this, SelectContactListActivity.class);
        newIntent.putExtra("exist_user_nums", ConvMsgUtil.joinProfileIds(presentIds.subList(0, presentIds.size() - 1)));
        // Caps the picker's selection at 200.
        newIntent.putExtra("max_user_nums", 200);
        startActivityForResult(newIntent, INTENT_RESULT_INVITE_USERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an intent is dropped; the result code itself is not checked.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case INTENT_RESULT_INVITE_USERS: {
                String pidList = data.getStringExtra("selected_user_freeppids");

                if (!TextUtils.isEmpty(pidList)) {
                    inviteUsers(pidList);
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Calls to {@link GroupManager#inviteNewMember(List, String)} to invite users.
     * @param pidList The selected profile ids, joined into one string.
     */
    private void inviteUsers(String pidList) {
        // Checks connectivity before parsing, so no dialog is shown when offline.
        if (!HttpUtil.isInternetAvailable()) {
            Print.toast("No Network");
            return;
        }

        List<String> pids = ConvMsgUtil.parseProfileIds(pidList);
        if (pids == null || pids.size() == 0) {
            return;
        }

        // The dialog stays open until the MSG_INVITE_NEW_MEMBER message rebuilds the list.
        showProDlg(R.string.STRID_050_006, getString(R.string.STRID_000_053));
        GroupManager.getInstance().inviteNewMember(pids, mGroupId);
    }

    /**
     * Draws list dividers: with VERTICAL it draws a line right of each child and reserves space on
     * the right; otherwise it draws a line below each child and reserves space at the bottom.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration{

        private Drawable mDivider;
        private int mOrientation;
        private Context mContext;

        public DividerItemDecoration(Context context, int orientation) {
            mContext = context;
            mDivider = mContext.getResources().getDrawable(R.drawable.list_divider);
            mOrientation = orientation;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            if (mOrientation == LinearLayoutManager.VERTICAL) {
                drawVerticalLine(c, parent);
            } else {
                drawHorizontalLine(c, parent);
            }
        }

        /**
         * Draw Horizontal divider line
         * @param canvas
         * @param parent
         */
        public void drawHorizontalLine(Canvas canvas, RecyclerView parent) {
            // The line spans the padded width of the list and starts just under the child's bottom
            // margin.
            int left            = parent.getPaddingLeft();
            int right           = parent.getWidth() - parent.getPaddingRight();
            final int childCount= parent.getChildCount();

            for (int i = 0; i < childCount; i ++) {
                final View child    = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams)child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }

        /**
         * Draw Vertical divider line
         * @param canvas
         * @param parent
         */
        public void drawVerticalLine(Canvas canvas, RecyclerView parent) {
            // The line spans the padded height of the list and starts just past the child's right
            // margin.
            int top             = parent.getPaddingTop();
            int bottom          = parent.getHeight() - parent.getPaddingBottom();
            final int childCount= parent.getChildCount();

            for (int i = 0; i < childCount; i ++) {

                final View child    = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams)child.getLayoutParams();
                int left = child.getRight() + params.rightMargin;
                int right = left + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The reserved space matches the side on which onDraw paints, so dividers do not
            // overlap items.
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
            } else {
                outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
            }
        }
    }
}
