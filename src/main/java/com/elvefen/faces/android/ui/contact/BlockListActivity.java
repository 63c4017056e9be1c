/*
 * Lists the current user's blocked contacts and opens BlockFriendInfoActivity for a tapped entry.
 * The activity owns blockList, which the adapter shares, and blockPidList, a parallel list of ids
 * used to filter avatar events. onResume only shows a progress dialog. The list is rebuilt when a
 * delete-friend, get-blacklist or delete-blacklist-entry message arrives on the friend topic, and
 * that message also hides the dialog. The subscription spans onCreate to onDestroy, so it stays
 * active while the screen is paused.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.DialogInterface;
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
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BlockListActivity extends BaseActivity implements Handler.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String TAG = BlockListActivity.class.getSimpleName();
	private static final int ITEM_UNBLOCK = 0;
	private static final int ITEM_REMOVE = 1;
	private List<BaseProfile> blockList;
	private List<String> blockPidList;
	private BlockListAdapter blockListAdapter;
	private ListView requestListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_list);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);

		findView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Passing true opens the progress dialog without touching the list.
		switchToBlockList(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
	}

	/*
	 * findViews
	 */
	private void findView() {
		RelativeLayout toggleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
		int themeIndex = ThemeUtils.getColorByIndex();
		toggleBar.setBackgroundColor(themeIndex);
		requestListView = (ListView) findViewById(R.id.block_listview);
		requestListView.setOnItemClickListener(this);
		requestListView.setOnItemLongClickListener(this);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockListActivity.this.onBackPressed();
			}
		});
	}

	/*
	 * initialize data
	 */
	private void initData() {
		blockList = new ArrayList<BaseProfile>();
		blockPidList = new ArrayList<String>();
		// The adapter keeps this list instance, so later clear and addAll calls show up after a
		// notify.
		blockListAdapter = new BlockListAdapter(this, blockList);
		requestListView.setAdapter(blockListAdapter);
	}

	/*
	 * refresh Request List
	 */
	private void refreshBlockListView() {
		blockListAdapter.notifyDataSetInvalidated();
		blockListAdapter.notifyDataSetChanged();
	}

	/*
	 * Switch Black List
	 */
	private void switchToBlockList(boolean showProgress) {
		if (showProgress) {
			showProDlg(null);
		} else {
			// Refills from NIMFriendManager's query for the current user, then regenerates
			// blockPidList so it matches the new contents and order.
			blockList.clear();
			blockPidList.clear();
			blockList.addAll(NIMFriendManager.getInstance().queryAllBlackProfiles(Util.getCurrentProfileId()));
			refreshBlockListView();
			for (int i = 0; i < blockList.size(); i++) {
				blockPidList.add(blockList.get(i).getPid());
			}
		}
	}

	/*
	 * set onClick for item
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent moreInfo = new Intent(BlockListActivity.this, BlockFriendInfoActivity.class);
		// The cast requires each blocked entry to be a FriendProfile.
		moreInfo.putExtra(BlockFriendInfoActivity.INTENT_PROFILE, (FriendProfile) blockListAdapter.getItem(position));
		startActivity(moreInfo);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/*
	 * create choose dialog
	 */
	private void createListItemDialog(long id) {
		final BaseProfile curBlockProfile = (BaseProfile) blockListAdapter.getItem((int) id);
		String[] blockItemAdapter = { this.getResources().getString(R.string.STRID_055_036), this.getResources().getString(R.string.STRID_055_037) };
		// Maps the dialog row index to an action: row 0 unblocks, row 1 removes.
		final int[] intentIds = { ITEM_UNBLOCK, ITEM_REMOVE };
		String title = curBlockProfile.getName();
		showSingleChoiceDialog(title, blockItemAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (intentIds[which]) {
				case ITEM_UNBLOCK:
					showProDlg(null);
					break;
				case ITEM_REMOVE:
					NIMFriendManager.getInstance().requestDeleteFriend(Util.getCurrentProfileId(), curBlockProfile.getPid());
					showProDlg(null);
					break;
				}
			}
		});
	}

	/*
	 * On Events
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT:
		case NIMFriendUiMessage.MSG_GET_BLACKLIST_WHAT:
		case NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT:
			hideProDlg();
			// All three results refresh the same way: hide the dialog and reload the list from the
			// manager.
			switchToBlockList(false);
			break;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			String pid = msg.getData().getString("key.id");
			new File(AvatarManager.getAvatarThumbPath(pid));
			// Only avatars of listed profiles trigger a redraw, posted 300 ms later.
			if (blockPidList.contains(pid)) {
				findViewById(R.id.invite_req_listview).postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshBlockListView();
					}
				}, 300);
			}
			break;
		}
		// Returning false lets the Handler's own handling run too.
		return false;
	}

}
