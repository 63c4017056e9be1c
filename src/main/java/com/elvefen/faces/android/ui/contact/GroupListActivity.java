/*
 * Lists the profile's groups in sorted order. Tapping a group makes sure it has a conversation,
 * then opens MsgListActivity on it. onCreate binds the adapter to mGroups once. onResume
 * subscribes to "NIM_GROUP_TOPIC" and reloads, and onPause unsubscribes, so handleMessage reloads
 * only while the screen is in front. Every reload refills the same mGroups list in place, so the
 * adapter never needs a new list.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The groups of the current profile, opened from the contact list; a group opens its
 * conversation. The list is read again whenever group news arrives while the screen is shown.
 */
public class GroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener, Handler.Callback {

    private GroupListAdapter mAdapter;
    /**
     * Shared with the adapter by reference. loadGroups clears and refills it rather than replacing
     * it, so the adapter keeps seeing the current contents.
     */
    private final List<IItem> mGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        ((RelativeLayout) findViewById(R.id.toggle_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        ((ImageButton) findViewById(R.id.btn_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ListView list = (ListView) findViewById(R.id.group_listview);
        mAdapter = new GroupListAdapter(this, mGroups, false);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also picks up group changes made while the screen was paused
        // and not subscribed.
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        loadGroups();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
    }

    private void loadGroups() {
        // The manager's values are copied into a new list before sorting, so Collections.sort uses
        // Group's own ordering and leaves the manager's collection untouched.
        List<Group> groups = new ArrayList<>(GroupManager.getInstance().getCurrentGroups().values());
        Collections.sort(groups);
        mGroups.clear();
        mGroups.addAll(groups);
        mAdapter.notifyFriendDataChanged(mGroups);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IItem item = mAdapter.getItem(position);
        if (item instanceof Group) {
            Group group = (Group) item;
            // The conversation is created on first open, checked by the group id and the group's
            // own profile id, so MsgListActivity finds one for the id it is given.
            if (!MessageManager.getInstance().isExistConv(group.getGroupId(), group.getMyPid())) {
                Conversation conv = GroupManager.getInstance().buildGroupFirstConv(group);
                MessageManager.getInstance().addGroupConv(conv, conv.getMyProfileId());
            }
            Intent intent = new Intent(this, MsgListActivity.class);
            // MsgListActivity receives the group id as its conversation id.
            intent.putExtra("conv_id", ((Group) item).getGroupId());
            startActivity(intent);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any message on the subscribed topic triggers a full reload; its contents are not read.
        loadGroups();
        return false;
    }
}
