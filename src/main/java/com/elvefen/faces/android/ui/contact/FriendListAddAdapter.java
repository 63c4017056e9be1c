/*
 * Adapts a mixed list of friends, groups and devices for an Android ListView, showing a filtered
 * copy of it with section headers. The full list arrives through a constructor or
 * notifyFriendDataChanged, which recounts friends, groups and devices. filterFriends then builds
 * m_Selectlist for the current filter mode, updataAlphaMap records the first row of each section,
 * and the adapter refreshes. getView binds each row by the item's ID type, then bindSectionHeader
 * shows a header only on the row the map names for that row's section. The header's filter button
 * opens a choice dialog that reruns the same filter, map and refresh steps. The chosen mode is
 * saved per profile in the app config unless the two-argument constructor built the adapter.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FriendListAddAdapter extends BaseAdapter {

	private final static String TAG = FriendListAddAdapter.class.getSimpleName();
	/**
	 * Section keys are symbols, so the Character.toUpperCase calls used on them elsewhere leave
	 * them unchanged and they never clash with letters.
	 */
	private final static char NEW_FRIEND_SELCTION = '*';
	private final static char GROUP_SELCTION = '.';
	private final static char DEVICE_SELCTION = '$';
	private final static char DEFAULT_SELCTION = '#';
	/**
	 * Maps a section key to the first index in m_Selectlist that belongs to it; rebuilt by
	 * updataAlphaMap after every refilter, so indexes always refer to the current m_Selectlist.
	 */
	private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
	private boolean getFirstChar = false;
	private Context m_context;
	/**
	 * Full source list, held by reference as passed in; m_Selectlist is the filtered list the
	 * adapter actually shows and may hold one null placeholder row.
	 */
	private List<IItem> m_friendlist;
	private List<IItem> m_Selectlist;
	/**
	 * These counts are set only in notifyFriendDataChanged; they stay 0 until it first runs, which
	 * affects the placeholder rows and header numbers.
	 */
	private int friendCount = 0;
	private int groupCount = 0;
	private int deviceCount = 0;
	// filter mode: 0 = all, 1 = devices only, 2 = friends only
	private int mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);
	private boolean mFilterable = true;
	private boolean m_isDisplaySectionTag;
	/**
	 * Set by the four-argument constructor; friend rows then show the robot name from
	 * DeviceManager instead of the name or alias.
	 */
	private boolean mOnlyName = false;
	/**
	 * Holds the three filter titles indexed by filter mode; filterFriends matches the current
	 * title against resource strings to pick which ID types to keep.
	 */
	private List<String> mFilterSelection = new ArrayList<String>();
	private boolean isDisplayOnlyGroupTag = false;
	private boolean mForceDownloadAvatar = false;

	/**
	 * Row view holder, stored as the tag of each inflated row so getView and the bind methods
	 * avoid repeated findViewById calls.
	 */
	final class ViewCache {
		public View backGround_view;
		public View listDivider;
		public View sectionView;
		public TextView sectionTextView;
		public TextView catelogTextView;
		public ImageView photo;
		public TextView name;
		public Button btnFreepp;
		public RelativeLayout layout_btn;
		public ImageView deviceIcon;
		public ImageView catelogFilterBtn;
		private RelativeLayout mLlCateLog;
	}

	/**
	 * The filter runs before mFilterSelection is filled, so it copies the whole list and, because
	 * isDisplayOnlyGroupTag is already true and the title list is empty, resets mFilterMode to 0
	 * without saving it to config.
	 */
	@SuppressWarnings("deprecation")
	public FriendListAddAdapter(Context p_context, List<IItem> p_List) {
		m_context = p_context;
		m_friendlist = p_List;
		m_Selectlist = new ArrayList<IItem>();
		m_isDisplaySectionTag = true;
		isDisplayOnlyGroupTag = true;
		filterFriends();
		mFilterSelection = new ArrayList<String>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
	}

	/**
	 * Turning section tags off forces mode 0; since isDisplayOnlyGroupTag stays false,
	 * filterFriends also writes that mode back to the per-profile config key read by the field
	 * initializer.
	 */
	@SuppressWarnings("deprecation")
	public FriendListAddAdapter(Context p_context, List<IItem> p_List, boolean p_isDisplaySectionTag) {
		m_context = p_context;
		m_friendlist = p_List;
		m_Selectlist = new ArrayList<IItem>();
		if (!p_isDisplaySectionTag) {
			mFilterMode = 0;
		}

		filterFriends();
		m_isDisplaySectionTag = p_isDisplaySectionTag;
		mFilterSelection = new ArrayList<String>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
	}

	/**
	 * Same setup as the three-argument constructor, plus the forced avatar flag and name-only
	 * display of friends.
	 */
	@SuppressWarnings("deprecation")
	public FriendListAddAdapter(Context p_context, List<IItem> p_List, boolean p_isDisplaySectionTag, boolean forceDownloadAvatar) {
		mForceDownloadAvatar = forceDownloadAvatar;
		m_context = p_context;
		m_friendlist = p_List;
		m_Selectlist = new ArrayList<IItem>();
		if (!p_isDisplaySectionTag) {
			mFilterMode = 0;
		}

		filterFriends();
		m_isDisplaySectionTag = p_isDisplaySectionTag;
		mFilterSelection = new ArrayList<String>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
		mOnlyName = true;
	}

	@Override
	public int getCount() {
		return m_Selectlist.size();
	}

	@Override
	public IItem getItem(int position) {
		if (m_Selectlist.size() > position && position >= 0) {
			return m_Selectlist.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows for ID types outside the handled set throw a RuntimeException, so the source list may
	 * hold only those types or the null placeholder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewCache viewCache;
		if (view == null) {
			view = newView();
			viewCache = (ViewCache) view.getTag();
		} else {
			viewCache = (ViewCache) view.getTag();
		}

		String name = "";
		// dip2px turns dp into pixels by rounding: at density 2.0, 24 dp gives 24*2+0.5 = 48.5,
		// which truncates to 48 px.
		ViewGroup.LayoutParams mLayoutParams = viewCache.layout_btn.getLayoutParams();
		if (!m_isDisplaySectionTag) {
			((ViewGroup.MarginLayoutParams) mLayoutParams).setMargins(dip2px(24), 0, dip2px(24), 0);
		} else {
			((ViewGroup.MarginLayoutParams) mLayoutParams).setMargins(dip2px(24), 0, dip2px(9), 0);
		}
		viewCache.layout_btn.setLayoutParams(mLayoutParams);

		// Extends the call button's touch area up and down by the button layout's current height,
		// with no change left or right.
		expandViewTouchDelegate(viewCache.btnFreepp, viewCache.layout_btn.getHeight(), viewCache.layout_btn.getHeight(),
				0, 0);

		// ID types: 5/9 friend, 7 group, 13/17 device, 23 robot profile
		if (m_Selectlist.get(position) == null) {
			// placeholder row for an empty filter result, filled by bindEmptyHeader
		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 9) {

			FriendProfile profile = (FriendProfile) m_Selectlist.get(position);
			// Name-only mode shows the robot name; otherwise the name or alias is looked up for
			// the current profile.
			name = mOnlyName ? DeviceManager.getInstance().getRobotName(profile.getPid(), profile.getName()) : Util.getNameOrAlias(
					profile.getPid(), Util.getCurrentProfileId());
			ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, profile);
			viewCache.deviceIcon.setVisibility(View.GONE);
		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7) {
			Group group = (Group) m_Selectlist.get(position);

			// Shows the member count after the name, for example a group named Family with 4
			// members shows "Family(4)".
			name = String.format(Locale.getDefault(), "%s(%d)", group.getGroupName(), group.getMemberNumber());
			ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, group);
			viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(group.getGroupId()));
			viewCache.deviceIcon.setVisibility(View.INVISIBLE);
		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 13) {
			BaseDevice device = (BaseDevice) m_Selectlist.get(position);

			// Falls back to the device's did when its id is empty.
			if (TextUtils.isEmpty(device.getId())) {
				name = device.getDid();
			} else {
				name = device.getId();
			}
			if (device != null) {
				if (device.getMainRobot() != null && device.getMainRobot().getRid() != null) {
					// The default avatar from the main robot's rid is set first, so the row shows
					// it while the image loader fetches the real one.
					int resId = AvatarManager.getDefaultAvatar(device.getMainRobot().getRid());
					viewCache.photo.setImageDrawable(ContextCompat.getDrawable(m_context, resId));
					viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(device.getDid()));
					// The main robot type chooses the badge: "WSMM-109A" gets the robot icon,
					// "WSMM-109" the socket icon, and any other type the webcam icon.
					if (device.getMainRobot() != null && device.getMainRobot().getType().equals("WSMM-109A")) {
						ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, device);
						viewCache.deviceIcon.setVisibility(View.VISIBLE);
						viewCache.deviceIcon.setImageResource(R.drawable.list_item_contact_ico_robot);
					} else {
						ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, device);
						viewCache.deviceIcon.setVisibility(View.VISIBLE);
						int iconResId = R.drawable.list_item_contact_ico_webcam;
						if (device.getMainRobot() != null && device.getMainRobot().getType().equals("WSMM-109")){
							iconResId = R.drawable.list_item_contact_ico_socket;
						}
						viewCache.deviceIcon.setImageResource(iconResId);
					}
				}
			}

		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 23) {
			FriendProfile profile = (FriendProfile) m_Selectlist.get(position);
			name = DeviceManager.getInstance().getRobotName(profile.getPid(), profile.getName());
			ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, profile);
			viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(profile.getPid()));
			viewCache.deviceIcon.setVisibility(View.GONE);
		} else {
			throw new RuntimeException("Unsupport Objects");
		}

		viewCache.name.setText(name);
		// Placeholder rows get the filter-title header; every other row goes through the section
		// check.
		if (m_Selectlist.get(position) == null) {
			bindEmptyHeader(view);
		} else {
			bindSectionHeader(view, position);
		}
		return view;
	}

	/**
	 * Rebuilds m_Selectlist from m_friendlist for mFilterMode; callers must run updataAlphaMap
	 * afterwards, since the section map holds indexes into this list.
	 */
	private void filterFriends() {
		m_Selectlist.clear();
		String filter = "";
		// Leaves the filter empty when the title list is shorter than the mode, and an empty
		// filter falls through to copying everything.
		if (mFilterSelection.size() > mFilterMode && mFilterSelection.size() != 0) {
			filter = mFilterSelection.get(mFilterMode);
		}

		if (!isDisplayOnlyGroupTag) {
			Freepp.getConfig().put("key.friend.list.filter" + Util.getCurrentProfileId(), mFilterMode);
		} else if (mFilterSelection.isEmpty()) {
			mFilterMode = 0;
		}

		// The mode 2 title keeps ID types 5 and 7, and the mode 1 title keeps 17, 13, 23 and 7, so
		// groups appear under both filters and type 9 items only in mode 0.
		if (filter.equals(m_context.getString(R.string.STRID_050_052))) {
			for (IItem friend : m_friendlist) {
				if (Util.getIDType(friend.getItemId()) == 5
						|| Util.getIDType(friend.getItemId()) == 7) {
					m_Selectlist.add(friend);
				}
			}
		} else if (filter.equals(m_context.getString(R.string.STRID_056_010))) {
			for (IItem friend : m_friendlist) {
				if (Util.getIDType(friend.getItemId()) == 17
						|| Util.getIDType(friend.getItemId()) == 13
						|| Util.getIDType(friend.getItemId()) == 23
						|| Util.getIDType(friend.getItemId()) == 7) {
					m_Selectlist.add(friend);
				}
			}
		} else {
			// Replaces the list with a fresh copy rather than filling the cleared one, so
			// m_Selectlist is never the same object as m_friendlist.
			m_Selectlist = new ArrayList<IItem>(m_friendlist);
		}

		// Appends one null row when the chosen filter has nothing to show, so the list still
		// renders a header carrying the filter button; getView and updataAlphaMap both skip nulls
		// by type.
		if (mFilterable) {
			if (mFilterMode == 1 && deviceCount == 0) {
				FriendProfile emptyFriend = null;
				m_Selectlist.add(emptyFriend);
			}
			if (mFilterMode == 2 && friendCount == 0) {
				FriendProfile emptyFriend = null;
				m_Selectlist.add(emptyFriend);
			}
		}
	}

	private void bindEmptyHeader(View view) {
		ViewCache viewCache = (ViewCache) view.getTag();
		// Uses the current mode's title so the empty list still names the active filter.
		viewCache.catelogTextView.setText(mFilterSelection.get(mFilterMode));
		viewCache.catelogTextView.setVisibility(View.VISIBLE);
		viewCache.sectionView.setVisibility(View.VISIBLE);
		viewCache.sectionTextView.setVisibility(View.GONE);
		viewCache.listDivider.setVisibility(View.GONE);
		viewCache.backGround_view.setVisibility(View.INVISIBLE);
		viewCache.deviceIcon.setVisibility(View.GONE);
		// The filter button is hidden when the app's current profile differs from the logged-in
		// account's profile.
		if (!Util.getCurrentProfileId().equals(NIMAccountManager.getInstance().getCurrentAccount().getProfileId())) {
			viewCache.catelogFilterBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * A row shows a header only if getPositionForSection returns this very position, that is, it
	 * is the first row of its section; every later row shows only the divider.
	 */
	private void bindSectionHeader(View view, int position) {
		ViewCache viewCache = (ViewCache) view.getTag();
		viewCache.backGround_view.setVisibility(View.VISIBLE);
		if (!m_isDisplaySectionTag) {
			viewCache.sectionView.setVisibility(View.GONE);
			viewCache.sectionTextView.setVisibility(View.GONE);
			viewCache.listDivider.setVisibility(View.VISIBLE);
		} else {
			// Example: for [group, group, new friend, friend, device] the map is '.'→0, '*'→2,
			// '#'→3, so rows 0, 2 and 3 get headers, and row 4, a device, shares the '#' section
			// and shows only the divider.
			char selection = Character.toUpperCase(getSectionForPosition(position));
			if (getPositionForSection(selection) == position) {
				if (selection == NEW_FRIEND_SELCTION) {
					viewCache.catelogTextView.setText(m_context.getString(R.string.STRID_055_032));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.GONE);
				} else if (selection == GROUP_SELCTION) {
					viewCache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)",
							m_context.getString(R.string.STRID_055_009), groupCount));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.GONE);
				} else if (selection == DEFAULT_SELCTION) {
					// The default header shows the filter title and count, for example mode 0 with
					// 3 friends and 2 devices shows the title followed by "(5)".
					viewCache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)",
							getFilterTitle(mFilterMode), getFilterTitleNumber(mFilterMode)));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.VISIBLE);
				}
			} else {
				viewCache.catelogTextView.setVisibility(View.GONE);
				viewCache.sectionView.setVisibility(View.GONE);
				viewCache.sectionTextView.setVisibility(View.GONE);
				viewCache.listDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates with a null parent and casts the context to Activity, so the adapter must be built
	 * with an Activity context.
	 */
	public View newView() {
		View i_View = ((Activity) m_context).getLayoutInflater().inflate(R.layout.friend_list_add_item, null);

		ViewCache viewCache = new ViewCache();

		viewCache.sectionView = i_View.findViewById(R.id.Layout_section);
		viewCache.sectionTextView = (TextView) i_View.findViewById(R.id.section_textView);
		viewCache.catelogTextView = (TextView) i_View.findViewById(R.id.catelog_textView);
		viewCache.photo = (ImageView) i_View.findViewById(R.id.contact_photo);

		viewCache.photo.setBackgroundColor(m_context.getResources().getColor(R.color.transparent));
		viewCache.name = (TextView) i_View.findViewById(R.id.contact_name);
		viewCache.btnFreepp = (Button) i_View.findViewById(R.id.freepp_call);
		viewCache.listDivider = i_View.findViewById(R.id.list_divider);
		viewCache.backGround_view = i_View.findViewById(R.id.Layout_ContactListItem);
		viewCache.layout_btn = (RelativeLayout) i_View.findViewById(R.id.lay_item_freepp_call);
		viewCache.catelogFilterBtn = (ImageView) i_View.findViewById(R.id.catelog_filter);
		viewCache.mLlCateLog = (RelativeLayout) i_View.findViewById(R.id.ll_catelog);
		viewCache.catelogFilterBtn.setColorFilter(ThemeUtils.getColorByIndex());
		viewCache.mLlCateLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				@SuppressWarnings("deprecation")
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int option) {

					}
				};
			}
		});
		// Choosing an option makes its index the new filter mode, then the list is refiltered, the
		// section map rebuilt and the view refreshed, in that order because the map indexes the
		// filtered list.
		viewCache.catelogFilterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				@SuppressWarnings("deprecation")
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int option) {
						mFilterMode = option;
						filterFriends();
						updataAlphaMap();
						notifyDataSetChanged();
					}
				};

				DialogFactory.createSingleChoiceDialog(m_context, "Filter",
						mFilterSelection.toArray(new String[0]), listener).show();
			}
		});

		viewCache.deviceIcon = (ImageView) i_View.findViewById(R.id.device_icon);

		i_View.setTag(viewCache);

		return i_View;
	}

	/**
	 * Tries the key upper-cased, then lower-cased; -1 means the section has no rows, so no row
	 * matches and no header appears.
	 */
	public int getPositionForSection(char selection) {

		if (m_alphaMap.containsKey(Character.toUpperCase(selection))) {
			return m_alphaMap.get(Character.toUpperCase(selection));
		} else if (m_alphaMap.containsKey(Character.toLowerCase(selection))) {
			return m_alphaMap.get(Character.toLowerCase(selection));
		} else {
			return -1;
		}

	}

	/**
	 * Type 5 rows split into new friends and others; groups get their own key, and devices, robot
	 * profiles and any other non-null item fall into the default section.
	 */
	public char getSectionForPosition(int position) {
		char selection = DEFAULT_SELCTION;

		if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5) {

			FriendProfile f = (FriendProfile) m_Selectlist.get(position);
			selection = f.isNewFriend() ? NEW_FRIEND_SELCTION : DEFAULT_SELCTION;

		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7) {
			selection = GROUP_SELCTION;
		} else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 13
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 23) {
			selection = DEFAULT_SELCTION;
		}
		return selection;
	}

	/**
	 * Any mode other than 1 or 2 gets the mode 0 title.
	 */
	private String getFilterTitle(int mode) {
		switch (mode) {
		case 0:
			return m_context.getString(R.string.STRID_024_033);
		case 1:
			return m_context.getString(R.string.STRID_056_010);
		case 2:
			return m_context.getString(R.string.STRID_050_052);
		}
		return m_context.getString(R.string.STRID_024_033);
	}

	/**
	 * Mode 0 and any unknown mode return friends plus devices; groups are never counted here.
	 */
	private int getFilterTitleNumber(int mode) {
		switch (mode) {
		case 1:
			return deviceCount;
		case 2:
			return friendCount;
		}
		return friendCount + deviceCount;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Counts are tallied in locals and assigned together; type 9 items fall in none of the three
	 * counts.
	 */
	public void notifyFriendDataChanged(List<IItem> friendList) {
		m_friendlist = friendList;
		int tempFriendCount = 0;
		int tempGroupCount = 0;
		int tempDeviceCount = 0;
		for(IItem friend : m_friendlist){
			if (Util.getIDType(friend.getItemId()) == 5) {
				tempFriendCount++;
			} else if (Util.getIDType(friend.getItemId()) == 7) {
				tempGroupCount++;
			} else if (Util.getIDType(friend.getItemId()) == 13
					|| Util.getIDType(friend.getItemId()) == 17
					|| Util.getIDType(friend.getItemId()) == 23) {
				tempDeviceCount++;
			}
		}
		friendCount = tempFriendCount;
		groupCount = tempGroupCount;
		deviceCount = tempDeviceCount;

		// Refilter, then map, then refresh: the map needs the new m_Selectlist and the refresh
		// needs both.
		filterFriends();
		updataAlphaMap();
		notifyDataSetChanged();
	}

	/**
	 * Only the first index seen for each key is kept, since m_alphaMap answers where a section
	 * starts.
	 */
	private void updataAlphaMap() {
		m_alphaMap.clear();
		getFirstChar = false;
		for (int i = 0; i < m_Selectlist.size(); i++) {

			if (m_Selectlist.get(i) == null) {
				continue;
			}

			if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 5
					|| Util.getIDType(m_Selectlist.get(i).getItemId()) == 9) {
				char selection = getSectionForPosition(i);
				if (!m_alphaMap.containsKey(Character.toUpperCase(selection))) {
					m_alphaMap.put(Character.toUpperCase(selection), i);
				}
			} else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 7) {
				if (!m_alphaMap.containsKey(Character.toUpperCase(GROUP_SELCTION))) {
					m_alphaMap.put(Character.toUpperCase(GROUP_SELCTION), i);
				}
			} else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 17
					|| Util.getIDType(m_Selectlist.get(i).getItemId()) == 13
					|| Util.getIDType(m_Selectlist.get(i).getItemId()) == 23) {
				if (!m_alphaMap.containsKey(Character.toUpperCase(DEFAULT_SELCTION))) {
					m_alphaMap.put(Character.toUpperCase(DEFAULT_SELCTION), i);
				}
			} else {
				// an unknown item type stops the section mapping
				return;
			}
		}
	}

	private int dip2px(float pxValue) {
		final float scale = m_context.getResources().getDisplayMetrics().density;
		return (int) (pxValue * scale + 0.5f);
	}

	/**
	 * Posting to the parent defers the hit-rect read until after the pending layout pass, so the
	 * bounds come from the button's laid-out position.
	 */
	private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right) {

		((View) view.getParent()).post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				view.setEnabled(true);
				view.getHitRect(bounds);

				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;

				// The delegate forwards touches inside the enlarged bounds to the button; setting
				// it on the parent replaces any earlier delegate there.
				TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

				if (View.class.isInstance(view.getParent())) {
					((View) view.getParent()).setTouchDelegate(touchDelegate);
				}
			}

		});
	}

	/**
	 * Takes effect at the next filterFriends call, deciding whether empty filter results get a
	 * placeholder row.
	 */
	public void setCanFilter(boolean mFilterable) {
		this.mFilterable = mFilterable;
	}

	/**
	 * Builds image options that show the default individual avatar while loading, for an empty URI
	 * and on failure, caching in memory and on disk and decoding to RGB_565.
	 */
	private DisplayImageOptions getSimpleOptions() {
		return new DisplayImageOptions.Builder().
				showImageOnLoading(R.drawable.sidebar_avatar_individual_default)
				.showImageForEmptyUri(R.drawable.sidebar_avatar_individual_default).showImageOnFail(R.drawable.sidebar_avatar_individual_default)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

}
