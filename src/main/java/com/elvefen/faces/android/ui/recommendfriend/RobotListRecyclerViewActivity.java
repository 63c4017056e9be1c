/*
 * Shows recommended agents from the local table at once, then asks DeviceManager for pages of
 * PAGE_SIZE agents. The reply comes back as a handler message on "NIM_DEVICE_TOPIC", which is
 * subscribed between onResume and onPause. Each page is written to the table, with the first page
 * replacing it, and the list is then redrawn from the table rather than from the reply. Pull to
 * refresh asks for offset 0, and reaching the bottom asks for the next offset until a short page
 * ends the paging.
 */
package com.elvefen.faces.android.ui.recommendfriend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.recommendfriend.adapter.RvAdapter;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondFriendDao;
import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.android.ui.recommendfriend.recyclerview.RecyclerViewScrollListener;
import com.elvefen.faces.android.ui.recommendfriend.view.LoadRecyclerView;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the recommended agents (robot friends). The list is kept in the RECOMMONDFRIENDBEAN table:
 * it is shown from there at once, refreshed page by page with GetRecommendAgents, and an agent
 * that FriendAgentActivity invites is removed from the table, so it drops out of the list.
 */
public class RobotListRecyclerViewActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, Handler.Callback, RecyclerViewScrollListener.OnLoadListener {

    private static final String TAG = RobotListRecyclerViewActivity.class.getSimpleName();

    public static final String KEY_IS_FROM_FRIEND = "key.is.from.friend";
    /**
     * Page length; a reply shorter than this ends paging.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * 是否是从好友列表中进入的
     */
    private boolean isFromFriendList = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LoadRecyclerView mRvRobot;

    private RvAdapter mAdapter;

    /**
     * The same list object is handed to RvAdapter, and it is cleared and refilled in place.
     */
    private final ArrayList<IItem> mDisplayItems = new ArrayList<>();

    /** Offset of the page requested last; 0 is a refresh that replaces the stored list. */
    private int mRequestStart = 0;

    /** False once a page came back shorter than PAGE_SIZE. */
    private boolean mHasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_list_recycler_view);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFromFriendList = bundle.getBoolean(KEY_IS_FROM_FRIEND);
        }
        ((RelativeLayout) findViewById(R.id.action_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.recommendfriend_title));
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRvRobot = (LoadRecyclerView) findViewById(R.id.rv_robot_list);
        mRvRobot.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RvAdapter(this, mDisplayItems);
        mRvRobot.setAdapter(mAdapter);
        mRvRobot.setOnLoadListener(this);

        // Stored rows show first, and the progress dialog appears only when the table is empty.
        showStoredAgents();
        if (mDisplayItems.isEmpty()) {
            showProDlg(null);
        }
        // The first page is always requested, even when stored rows are already shown.
        requestPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        // An agent invited meanwhile has left the table.
        showStoredAgents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replies that arrive while paused are not handled, so the dialog is closed here and
        // cannot stay up.
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        hideProDlg();
    }

    /**
     * The offset is recorded before sending so that handleMessage can tell a refresh (0) from a
     * later page.
     */
    private void requestPage(int start) {
        mRequestStart = start;
        DeviceManager.getInstance().requestGetRecommendAgent(SystemInfo.getLanguageCodes().toLowerCase(),
                start, PAGE_SIZE);
    }

    /** Fills the list from the stored recommendations. */
    private void showStoredAgents() {
        // Rebuilds from the whole table each time, so the list shows every stored page in the
        // order the table returns them.
        List<Recommondfriendbean> stored = RecommondFriendDao.queryAll();
        mDisplayItems.clear();
        for (Recommondfriendbean bean : stored) {
            mDisplayItems.add(AgentProfile.build(bean));
        }
        mAdapter.reflushList(mDisplayItems);
    }

    /** Stores a page of agents; a first page replaces what was stored. */
    private void storeAgents(List<AgentProfile> agents, boolean replace) {
        // The table is replaced only for offset 0; later pages are added to it.
        if (replace) {
            RecommondFriendDao.deleteAll();
        }
        for (AgentProfile agent : agents) {
            // The agent's avatar URL goes into the bean's l field and its avatar version into ver.
            // A null id lets the table assign one, and the spare columns stay empty.
            Recommondfriendbean bean = new Recommondfriendbean(null, agent.getDescription(), agent.getName(),
                    agent.getAvatarUrl(), agent.getItemAvatarVer(), agent.getAgid(), null, null, 0);
            RecommondFriendDao.insertShop(bean);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other messages on the topic are left to other handlers.
        if (msg.what != DevicePushMessage.GET_AVAILABLE_AGENTS) {
            return false;
        }
        // The dialog, the refresh spinner and the loading flag are reset before the result is
        // checked, so a failed reply also ends the pending load.
        hideProDlg();
        mSwipeRefreshLayout.setRefreshing(false);
        mRvRobot.setLoading(false);
        ArrayList<AgentProfile> result = msg.getData().getParcelableArrayList(DevicePushMessage.KEY_RESULT);
        if (result == null) {
            Toast.makeText(this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
            return false;
        }
        Print.d(TAG, "recommended agents: " + result.size() + " from " + mRequestStart);
        // For example, a page of 20 keeps paging and a page of 7 stops it. A total that is an
        // exact multiple of 20 leads to one more request, which returns a short page.
        mHasMore = result.size() >= PAGE_SIZE;
        storeAgents(result, mRequestStart == 0);
        showStoredAgents();
        // Returns false whether or not the message was handled.
        return false;
    }

    @Override
    public void onRefresh() {
        requestPage(0);
    }

    @Override
    public void onLoad() {
        if (mHasMore) {
            // The next offset is the number of rows shown, for example 40 after two full pages.
            requestPage(mDisplayItems.size());
        } else {
            // With no page left, the loading state ends at once.
            mRvRobot.setLoading(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }
}
