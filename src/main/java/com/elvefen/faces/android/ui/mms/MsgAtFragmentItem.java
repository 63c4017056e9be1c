/*
 * Shows the members and devices of one group as a list for picking someone to mention.
 * setArguments looks up the group id's member profiles and device list, sorts them together, and
 * wraps each one in an AtMemberAction. onActivityCreated hands the filtered list to a
 * MsgAtItemAdapter, so setArguments must run first. filter narrows that same list in place by
 * keyword, and row taps come back through onItemClick to every listener added with
 * addItemClickListener. A popup menu anchored to a view can be toggled and dismissed, and the
 * whole fragment is shown or hidden with a fade.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.menu.AtMemberAction;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Row taps from MsgAtItemAdapter arrive at onItemClick, and taps in the popup menu arrive at
 * onPopupMenuItemClick.
 */
public class MsgAtFragmentItem extends BaseFragment implements
		MsgAtItemAdapter.OnRecyclerViewItemClickListener,
		PopupMenuItemAdapter.OnPopupMenuItemClickListener {


	/**
	 * Receives the AtMemberAction of the tapped row, taken from the filtered list.
	 */
	interface OnItemClickListener {
		void onItemClick(AtMemberAction menu);
	}

	private final static String				TAG							= MsgAtFragmentItem.class.getSimpleName();

	public static final String				KEY_GROUP_ID 				= "key.group.id";

	public static final String				KEY_MEMBER_LIST 			= "key.member.list";


	private Context							mContext;

	private RecyclerView					mRvMenus;

	private PopupWindow						mPopupWindow;
	/**
	 * Full, unfiltered list of actions, rebuilt by setArguments; filter always starts again from
	 * here.
	 */
	private List<MenuAction>				mData;

	/**
	 * Created on the first addItemClickListener call, so it stays null until a listener is added.
	 */
	private ArrayList<OnItemClickListener>	mOnItemClickListeners;
	/**
	 * Holds the same AtMemberAction instances as mData and is the very list the adapter displays,
	 * so clearing and refilling it here changes what the RecyclerView shows.
	 */
	private List<AtMemberAction>			mFilterData;
	private String							mKeyword;
	private String 							mGroupId;
	private String 							mId;
	/**
	 * Position whose popup is open, or -1 when none is; initPopup compares against it to toggle.
	 */
	private int 							mCurrentPopupPosition		= -1;

	private ArrayList<IItem> 				memberList 					= null;

	private int 							mStartPosition = 0;

	private ImageView						mBtnClose;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Hides rather than removes the fragment, so its view, list and filter survive until show is
	 * called.
	 */
	public void hide(){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.hide(this);
		transaction.commit();
	}

	public void show(){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.show(this);
		transaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_at_menu, container, false);

		mRvMenus = (RecyclerView) view.findViewById(R.id.rv_msg_menu);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		mRvMenus.setLayoutManager(layoutManager);
		mRvMenus.setItemAnimator(new DefaultItemAnimator());

		View v = view.findViewById(R.id.rl_group_friend_bg);
		// An alpha of 127 out of 255 leaves the background about half transparent.
		v.getBackground().setAlpha(127);

		mBtnClose = (ImageView) view.findViewById(R.id.btn_close);

		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mFilterData is only created in setArguments; without that call the list is never
		// attached and an error dialog is shown instead.
		if(this.mFilterData != null) {
            MsgAtItemAdapter adapter = new MsgAtItemAdapter(mContext, mFilterData, memberList, MsgAtFragmentItem.this);
            mRvMenus.setAdapter(adapter);
        }
		else{
			showErrorAlertDialog(getString(R.string.STRID_030_001), getString(R.string.STRID_999_000), null);
		}
	}

	@Override
	public void setArguments(Bundle args) {

		// Besides storing the bundle, this builds the whole member list, so the bundle must carry
		// KEY_GROUP_ID.
		super.setArguments(args);

		// Get group id from arguments
		mGroupId = args.getString(KEY_GROUP_ID);

		// Get the group members from group
		Map<String, GroupMemberProfile> members = GroupManager.getInstance().
				getCurrentGroupMemberProfilesByGid(mGroupId);

		// Get the group robot from group
		List<BaseDevice> robot = DeviceManager.getInstance().getDeviceListByGroupId(mGroupId);

		memberList = new ArrayList<IItem>();

		// The raw Iterator is reused for both loops, so each element is cast back to its concrete
		// type.
		Iterator iterator = null;

		// Put group members into member list
		iterator = members.values().iterator();

		while (iterator.hasNext()) {

			GroupMemberProfile temp = (GroupMemberProfile) iterator.next();

			memberList.add(temp);
		}

		// Put group robot into member list
		iterator = robot.iterator();

		while (iterator.hasNext()) {

			BaseDevice temp = (BaseDevice) iterator.next();

			memberList.add(temp);
		}

		// Sort the member list
		Collections.sort(memberList, new ItemComparator());

		// Create the full and the filtered menu data
		if (mData == null) {
			mData = new ArrayList<>();
		}

		// Clearing the existing lists instead of replacing them keeps the adapter's reference to
		// mFilterData valid and stops repeated calls from stacking duplicate entries.
		mData.clear();

		if (mFilterData == null) {
			mFilterData = new ArrayList<>();
		}

		mFilterData.clear();

		if (memberList != null) {

			for (IItem member : memberList) {
				AtMemberAction action = new AtMemberAction(member);
				mData.add(action);
				mFilterData.add(action);
			}
		}

		Print.d(TAG, "The group id from group is " + mGroupId);
	}

	@Override
	public void onItemClick(View view, int position, int width) {

		// The position indexes the filtered list, because that is what the adapter shows. For
		// example, after filtering to three rows, position 2 is the third match and not the third
		// member.
		AtMemberAction menu = mFilterData.get(position);
		if (this.mOnItemClickListeners != null) {
			ArrayList<OnItemClickListener> listeners = this.mOnItemClickListeners;
			int size = listeners.size();
			// Listeners are called in the order they were added, each with the same action.
			for (int ix = 0; ix < size; ix++) {
				OnItemClickListener listener = listeners.get(ix);
				listener.onItemClick(menu);
			}
		}

	}

	@Override
	public void onPopupMenuItemClick(View view, int position, int command) {

		dismissPopup();
	}

	/**
	 * Builds a new popup listing pAction beside the anchor view, then toggles it: asking again for
	 * the position that is already open closes it instead.
	 */
	private void initPopup(View view, List<MenuAction> pAction, final int startPosition, int position) {

		View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_popup_list, null);
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Set can click outside
		mPopupWindow.setOutsideTouchable(true);

		// Set popup background
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		// Set rv adapter
		RecyclerView rvList = (RecyclerView) contentView.findViewById(R.id.rv_menu_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		rvList.setLayoutManager(layoutManager);
		rvList.setItemAnimator(new DefaultItemAnimator());

		// RecyclerView divide line
		DividerItemDecoration divider = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
		divider.setDrawable(mContext.getResources().getDrawable(R.drawable.view_menu_divider));
		rvList.addItemDecoration(divider);

		// With one action or none, no adapter is set and the popup list stays empty.
		if (pAction.size() > 1) {
			rvList.setAdapter(new PopupMenuItemAdapter(mContext, pAction, this, startPosition, position));
		}

		if (mCurrentPopupPosition == position) {
			dismissPopup();
		} else {
			// Avoid repeating dismiss and show.
			mCurrentPopupPosition = position;
			showPopup(view, pAction.size());
		}
	}

	private void showPopup(View view, int position) {

		Print.d(TAG, " view.getHeight() : " + view.getHeight());

		int[] location = new int[2];

		view.getLocationOnScreen(location);

		int x = location[0];
		int y = location[1];

		Print.d(TAG, "x : " + x + " y : " + y);

		// Shifts the popup up by one item height per action so it sits above the anchor. For
		// example, an item height of 48 px with 3 actions and an anchor at y 800 gives an offset
		// of 144, so the popup is placed at y 656.
		int offset = (int) (getResources().getDimension(R.dimen.mms_menu_item_height) * position);

		Print.d(TAG, "offset : " + offset);

		mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y - offset);

	}

	public void dismissPopup() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			// Resetting to -1 means the next initPopup for any position opens a popup rather than
			// toggling it closed.
			mCurrentPopupPosition = -1;
		}
	}

	private boolean isPopupShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	/**
	 * Returns whether the popup was showing before this call closed it.
	 */
	public boolean checkPopupState() {
		boolean showing = isPopupShowing();
		if (showing) {
			Print.d(TAG, "Need to close pop up when popup is showing.");
			dismissPopup();
		}
		return showing;
	}

	/**
	 * Rebuilds mFilterData from mData and returns how many items matched. A null or empty keyword
	 * keeps every item, and otherwise the match is a substring test. For example, "An" matches an
	 * item whose text is "Joanna".
	 */
	public int filter(final String keyword) {
		mFilterData.clear();
		int size = 0;
		for (MenuAction menu : mData) {
			if (menu instanceof AtMemberAction) {
				AtMemberAction atMenu = (AtMemberAction) menu;
				if (!TextUtils.isEmpty(keyword)) {
					// Both the item text and the keyword are lower-cased, so matching ignores
					// case.
					String text = atMenu.getSpannable().toString().toLowerCase();
					if (text.indexOf(keyword.toLowerCase()) != -1) {
						// The keyword is stored on each kept action, presumably for display;
						// shared instances mean mData sees it too.
						atMenu.setKeyword(keyword);
						mFilterData.add(atMenu);
						size++;
					}
				} else {
					atMenu.setKeyword(keyword);
					mFilterData.add(atMenu);
					size++;
				}
			}
		}

		// The adapter exists only after onActivityCreated, so filtering earlier updates the data
		// without a redraw.
		if (mRvMenus != null && mRvMenus.getAdapter() != null) {
			mRvMenus.getAdapter().notifyDataSetChanged();
		}

		return size;
	}

	/**
	 * Adding the same listener twice makes it fire twice per tap.
	 */
	public void addItemClickListener(OnItemClickListener listener) {
		if (this.mOnItemClickListeners == null) {
			this.mOnItemClickListeners = new ArrayList<>();
		}
		this.mOnItemClickListeners.add(listener);
	}

	private void executeRobotAction(String mIds, String robotIds, String robotNames) {
	}
}
