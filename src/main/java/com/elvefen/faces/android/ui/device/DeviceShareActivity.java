/*
 * Lists the groups that a device, identified by its robot id, already belongs to, and lets the
 * user share the device with more groups. On each resume it subscribes to "NIM_GROUP_TOPIC" and
 * starts a background task that reads group ids from the member DAO, keeps only groups that exist
 * for the current profile, sorts them and shows them in a RecyclerView. The add button opens
 * ShareActivity with a limit of nine. The chosen group ids come back as one space-separated string
 * and are stored in mSelectGroupIds. Invites are then sent one group at a time: each invite event
 * for this device removes its group from the list and sends the next invite, and when the list is
 * empty the progress dialog closes and the list is reloaded.
 */
package com.elvefen.faces.android.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.conv.GroupManagerActivity;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.sortkey.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceShareActivity extends BaseActivity implements View.OnClickListener,
        SharedGroupAdapter.OnRecyclerViewItemClickListener, Handler.Callback {
    
    /**
     * Request code for the group picker. onActivityResult uses it to route the picker's reply to
     * handleRequestDeviceAddGroup.
     */
    public static final int REQUEST_DEVICE_ADD_GROUP = 0x199;
    /**
     * Largest number of groups the picker may return, passed to ShareActivity as its share limit.
     */
    public static final int SHARE_DEVICE_LIMIT = 9;
    
    public static final String TAG = "DeviceShareActivity";
    
    private ImageButton mBtnBack;
    private ImageButton mBtnFunc;
    private TextView mTvTitle;
    private RecyclerView mSharedGroupList;
    private RecyclerView.LayoutManager mLayoutManager;
    
    /**
     * Robot id of the device, taken from the "rid" extra. It is used for the list query, the
     * picker and the invite requests.
     */
    private String mRid;
    private QueryGroupByDeviceTask task;
    
    /**
     * Groups still waiting for an invite during a share. The first element is always the one whose
     * invite is in flight.
     */
    private List<String> mSelectGroupIds;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_management);
        
        initView();
        
        // mRid is read here in onCreate, before onResume first uses it for the subscription
        // callback and the query.
        mRid = getIntent().getStringExtra("rid");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing on every resume lets invite events reach handleMessage, and queryData
        // reloads the list each time the screen comes back, for example after the picker closes.
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        queryData();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept while paused, so a share to several groups goes on; released here.
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            onBackPressed();
            break;
        case R.id.btn_function:
            Intent intent = new Intent(this, ShareActivity.class);
            // Function type 5 and the robot id tell ShareActivity what is being shared. The result
            // returns under REQUEST_DEVICE_ADD_GROUP.
            intent.putExtra("com.elvefen.faces.func_type", 5);
            intent.putExtra("key.title", getString(R.string.STRID_051_027));
            intent.putExtra("com.elvefen.faces.robot_id", mRid);
            intent.putExtra("com.elvefen.faces.share_limit", SHARE_DEVICE_LIMIT);
            startActivityForResult(intent, REQUEST_DEVICE_ADD_GROUP);
            break;
        }
        
    }
    
    @Override
    public void onItemClick(View view, int position) {
        // The adapter set by the latest finished query supplies the group, and its id opens that
        // group's manager screen.
        Group group = ((SharedGroupAdapter) mSharedGroupList.getAdapter()).getItem(position);
        Intent intent = new Intent(this, GroupManagerActivity.class);
        intent.putExtra("conv_id", group.getGroupId());
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_DEVICE_ADD_GROUP:
            handleRequestDeviceAddGroup(resultCode, data);
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        
        switch (msg.what) {
        case GroupUiMessage.MSG_INVITE_NEW_MEMBER_WHAT:
            Print.d(TAG, "[MSG_INVITE_NEW_MEMBER_WHAT]");
            String groupId = msg.getData().getString("key.group.id", null);
            String memberId = msg.getData().getString("key.member.id", null);
            // The event is handled only when the invited member is this device. Events about other
            // members are ignored.
            if (mRid.equals(memberId)) {
                // mSelectGroupIds is null until the first share result has been handled.
                if (mSelectGroupIds == null) {
                    break;
                }
                // The group from the event is removed from the list, which moves the next group to
                // the front.
                if (mSelectGroupIds.contains(groupId)) {
                    mSelectGroupIds.remove(groupId);
                }
                if (mSelectGroupIds.size() > 0) {
                    // Invites go out one at a time. The next one is sent only after the previous
                    // one is confirmed by an event.
                    String selectGroupId = mSelectGroupIds.get(0);
                    GroupManager.getInstance().requestInviteNewMember(selectGroupId, mRid);
                } else {
                    // All selected groups are done, so the dialog shown at the start of the share
                    // closes and the list is refetched to show the new groups.
                    hideProDlg();
                    queryData();
                }
            }
            break;
        default:
            break;
        }
        // Returns false whether or not the message was handled.
        return false;
    }
    
    private class QueryGroupByDeviceTask extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute on the main thread. It stays null
         * when the DAO returned no id list.
         */
        List<Group> result;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled()) {
                return;
            }
            SharedGroupAdapter adapter = new SharedGroupAdapter(result, DeviceShareActivity.this);
            mSharedGroupList.setAdapter(adapter);
        }
        
        @Override
        protected Void doInBackground(String... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // params[0] is the robot id that queryData passes to execute.
            String rid = params[0];
            
            // Group ids in which this robot id is recorded as a member.
            List<String> results = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(rid);
            
            if (results == null) {
                return null;
            }
            
            List<Group> data = new ArrayList<Group>();
            
            for (String groupId : results) {
                // Query Group by id
                Group group = GroupManager.getInstance().getGroupDao().getGroup(groupId);
                // A group is listed only when its record exists and GroupManager reports it as
                // existing for the current profile.
                if (group != null
                        && GroupManager.getInstance().isGroupExist(groupId, Util.getCurrentProfileId())) {
                    data.add(group);
                }
            }
            
            Print.d(TAG, "[Query Group Size]" + data.size());
            
            result = data;

			// Sorting happens on the background thread, so the adapter receives the list already
			// ordered by ItemComparator.
			Collections.sort(result, new ItemComparator());

            return null;
        }
    }
    
    /**
     * Each call builds a new task, because an AsyncTask instance can be executed only once.
     */
    private void queryData() {
        if ((task != null) && (task.isCancelled())) {
            task.cancel(true);
        }
        task = new QueryGroupByDeviceTask();
        task.execute(mRid);
    }
    
    private void handleRequestDeviceAddGroup(int resultCode, Intent data) {
        Print.d(TAG, "handleRequestDeviceAddGroup");
        // Any result other than RESULT_OK, including a cancelled picker, leaves the current
        // selection untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        
        String keys = data.getStringExtra("com.elvefen.faces.selected_conv_group");
        if (TextUtils.isEmpty(keys)) {
            return;
        }
        Print.d(TAG, "handleRequestDeviceAddGroup" + "----" + keys);
        // For example, "g1 g2" gives the ids g1 and g2. An input of only spaces gives an empty
        // array, so no invite is sent.
        String[] groupIds = keys.split(" ");
        
        if (mSelectGroupIds == null) {
            mSelectGroupIds = new ArrayList<String>();
        } else {
            // Ids left over from an earlier share are dropped before the new ones are added.
            mSelectGroupIds.clear();
        }
        
        for (String groupId : groupIds) {
            mSelectGroupIds.add(groupId);
        }
        
        if (mSelectGroupIds.size() > 0) {
            // The progress dialog stays open until handleMessage sees the last invite confirmed.
            showProDlg(null);
            String selectGroupId = mSelectGroupIds.get(0);
            GroupManager.getInstance().requestInviteNewMember(selectGroupId, mRid);
        }
        
    }
    
    private void initView() {
        mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        
        mBtnFunc = (ImageButton) findViewById(R.id.btn_function);
        // The background is cleared so that only the selector image below is drawn on the button.
        mBtnFunc.setBackgroundDrawable(null);
        mBtnFunc.setOnClickListener(this);
        mBtnFunc.setVisibility(View.VISIBLE);
        
        Drawable drawableFuncNormal = ContextCompat.getDrawable(this, R.drawable.ic_title_add_normal);
        Drawable drawableFuncFocused = ContextCompat.getDrawable(this, R.drawable.ic_title_add_pressed);
        // The pressed image is also used for the focused state, and the normal image for the
        // remaining state.
        StateListDrawable drawableFuncSelector = ThemeUtils.newSelector(drawableFuncNormal, drawableFuncFocused,
                drawableFuncFocused, drawableFuncNormal);
        mBtnFunc.setImageDrawable(drawableFuncSelector);
        
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.STRID_055_047);
        
        mSharedGroupList = (RecyclerView) findViewById(R.id.rv_shared_group_list);
        // Groups are listed in a vertical list with a divider between rows.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSharedGroupList.setLayoutManager(mLayoutManager);
        mSharedGroupList.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration deco = new DividerItemDecoration(mSharedGroupList.getContext(),
                DividerItemDecoration.VERTICAL);
        mSharedGroupList.addItemDecoration(deco);
        
    }
}
