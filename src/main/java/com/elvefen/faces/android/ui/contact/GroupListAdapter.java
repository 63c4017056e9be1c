/*
 * Backs a contact list with a mixed list of friends, groups and devices, showing the entries that
 * pass a three-way filter and drawing a section header above the first entry of each section.
 * Callers hand the source list to a constructor and then to notifyFriendDataChanged, which
 * recounts the item kinds, reruns filterFriends into m_Selectlist, rebuilds m_alphaMap from it and
 * refreshes the list. getView reads only m_Selectlist and m_alphaMap, so both must be rebuilt
 * together. The filter mode is shared state: it indexes the titles in mFilterSelection and is
 * changed from a dialog opened by the header's filter button. A null entry in m_Selectlist stands
 * for an empty filter result and is drawn as a bare header.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GroupListAdapter extends BaseAdapter 
{
	/**
	 * Holds the child views of one inflated row so getView can rebind a recycled row without
	 * looking its views up again; newView stores it as the row's tag.
	 */
	final class ViewCache 
	{
		public View sectionView;
		public View backGround_view;
		public TextView sectionTextView;
		public TextView catelogTextView;
		public ImageView photo;
		public TextView name;
		public View listDivider;
		public ImageView deviceIcon;
		public Button btnFreepp;
		public RelativeLayout layout_btn;
		public ImageView catelogFilterBtn;
		TextView mTvGroupLogo;
		private RelativeLayout mLlCateLog;
	}

	/**
	 * Unfiltered source list as last handed in; filterFriends reads it and never changes it.
	 */
	private List<IItem> m_friendlist;
	/**
	 * Entries actually shown, in source order, possibly ending with a null marker; getCount,
	 * getItem and getView all index into this list.
	 */
	private List<IItem> m_Selectlist;
	private Context m_context;
	private boolean m_isDisplaySectionTag;
	/**
	 * Maps a section char to the position in m_Selectlist of its first entry; built only by
	 * updataAlphaMap.
	 */
	private HashMap<Character, Integer> m_alphaMap = new HashMap<>();

	private char firstChar = 0;
	private boolean getFirstChar = false;

	/**
	 * Section keys: friends that are not new and all devices share '#', groups use '.', new
	 * friends use '*'.
	 */
	private static final char DEFAULT_SELCTION = '#';
	private static final char GROUP_SELCTION = '.';
	private static final char NEW_FRIEND_SELCTION = '*';
	private static final char DEVICE_SELCTION = '$';
	private static final String TAG = "GroupListAdapter";

	/**
	 * Counts from the last notifyFriendDataChanged; they stay 0 until it runs and feed both the
	 * header numbers and the empty-result marker.
	 */
	private int friendCount = 0;
	private int groupCount = 0;
	private int deviceCount = 0;

	/**
	 * Filter index 0, 1 or 2 into mFilterSelection, read from the config under a key that ends
	 * with the current profile id, defaulting to 0.
	 */
	private int mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);
	private boolean mFilterable = true;
	/**
	 * Set only by the four-argument constructor; makes friend rows show the robot name rather than
	 * the name-or-alias lookup.
	 */
	private boolean mOnlyName = false;

	private List<String> mFilterSelection = new ArrayList<>();
	private boolean isDisplayOnlyGroupTag = false;
	private boolean mForceDownloadAvatar = false;

	/**
	 * filterFriends runs while mFilterSelection is still the empty field list, so selection is ""
	 * and every source item is copied; with isDisplayOnlyGroupTag set, the mode also drops to 0.
	 * The titles are added only afterwards.
	 */
	public GroupListAdapter(Context context, List<IItem> list) 
	{
		m_context = context;
		m_friendlist = list;
		m_Selectlist = new ArrayList<>();
		m_isDisplaySectionTag = true;
		isDisplayOnlyGroupTag = true;
		filterFriends();
		mFilterSelection = new ArrayList<>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
	}

	/**
	 * Without section tags the mode is forced to 0, so every item is listed, and filterFriends
	 * then writes 0 into the stored config. Until notifyFriendDataChanged runs, m_alphaMap is
	 * empty, so getPositionForSection returns -1 and no row gets a header.
	 */
	public GroupListAdapter(Context context, List<IItem> list, boolean isDisplaySectionTag) 
	{
		m_context = context;
		m_friendlist = list;
		m_Selectlist = new ArrayList<>();
		if (!isDisplaySectionTag)
		{
			mFilterMode = 0;
		}
		filterFriends();
		m_isDisplaySectionTag = isDisplaySectionTag;
		
		mFilterSelection = new ArrayList<>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
	}

	/**
	 * Same setup as the three-argument constructor, plus the stored avatar flag and name-only
	 * rows.
	 */
	public GroupListAdapter(Context context, List<IItem> list, boolean isDisplaySectionTag, boolean mForceDownloadAvatar)
	{
		super();
		this.mForceDownloadAvatar = mForceDownloadAvatar;
		m_context = context;
		m_friendlist = list;
		m_Selectlist = new ArrayList<>();
		if (!isDisplaySectionTag)
		{
			mFilterMode = 0;
		}
		filterFriends();
		m_isDisplaySectionTag = isDisplaySectionTag;

		mFilterSelection = new ArrayList<>();
		mFilterSelection.add(getFilterTitle(0));
		mFilterSelection.add(getFilterTitle(1));
		mFilterSelection.add(getFilterTitle(2));
		mOnlyName = true;
	}

	@Override
	public int getCount() 
	{
		return m_Selectlist.size();
	}

	@Override
	public IItem getItem(int position) 
	{
		// Out-of-range positions return null, which is also what the empty-result marker returns.
		if (m_Selectlist.size() <= position || position < 0)
		{
			return null;
		}
		return m_Selectlist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The ViewCache is always read from the tag that newView set, so rows must come from
		// newView.
		ViewCache viewCache = null;
		if (convertView == null) 
		{
			convertView = newView();
		}

		viewCache = (ViewCache) convertView.getTag();

		String name = "";
		// Section lists leave a narrower right margin: 24dp against 9dp, which is 24 and 9 pixels
		// at density 1.0 or 48 and 18 at density 2.0.
		ViewGroup.LayoutParams lp = viewCache.layout_btn.getLayoutParams();
		if (!m_isDisplaySectionTag) 
		{
			((ViewGroup.MarginLayoutParams) lp).setMargins(dip2px(24), 0, dip2px(24), 0);
		} 
		else 
		{
			((ViewGroup.MarginLayoutParams) lp).setMargins(dip2px(24), 0, dip2px(9), 0);
		}
		viewCache.layout_btn.setLayoutParams(lp);

		// Widens the call button's touch area upward and downward by the button layout's height as
		// read now; for a row not laid out yet that height is 0.
		expandViewTouchDelegate(viewCache.btnFreepp, viewCache.layout_btn.getHeight(), viewCache.layout_btn.getHeight(), 0, 0);

		// Reset first so a recycled row does not keep the label of a group it showed earlier.
		viewCache.mTvGroupLogo.setVisibility(View.GONE);

		// The null marker skips all item binding and leaves the name empty.
		if (m_Selectlist.get(position) != null)
		{
			if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5
					|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 9)
			{

				FriendProfile data = (FriendProfile) m_Selectlist.get(position);

				if (mOnlyName)
				{
					// ID types 5 and 9 are both cast to FriendProfile, whose avatar URL Picasso
					// loads, crops to a circle and replaces with the default avatar while loading
					// or on error.
					name = DeviceManager.getInstance().getRobotName(data.getPid(), data.getName());
				}
				else
				{
					name = Util.getNameOrAlias(data.getPid(), Util.getCurrentProfileId());
				}

				Picasso.with(Freepp.context).load(data.getItemAvatarUrl())
						.transform(new ImageUtil.CircleTransform())
						.placeholder(R.drawable.sidebar_avatar_individual_default)
						.error(R.drawable.sidebar_avatar_individual_default).into(viewCache.photo);

			}
			else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7)
			{
				Group data = (Group) m_Selectlist.get(position);
				ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, data);
				// The thumb path is kept as the photo's tag next to the loaded avatar.
				viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(data.getGroupId()));
				// organization groups show a department or company label
				if (data != null && !TextUtils.isEmpty(data.getGroupType()))
				{
					if (data.getGroupType().equals("organization"))
					{
						viewCache.mTvGroupLogo.setVisibility(View.VISIBLE);
						String groupTags = data.getGroupTags();
						// A "department" tag wins over "company" when the tags contain both.
						if (groupTags.contains("department"))
						{
							viewCache.mTvGroupLogo.setText(R.string.STRID_000_077);

						}
						else if (groupTags.contains("company"))
						{
							viewCache.mTvGroupLogo.setText(R.string.STRID_000_078);
						}
						else
						{
							viewCache.mTvGroupLogo.setVisibility(View.GONE);
						}
					}
					else if (data.getGroupType().equals("common"))
					{
						viewCache.mTvGroupLogo.setVisibility(View.GONE);
					}
				}
				else
				{
					viewCache.mTvGroupLogo.setVisibility(View.GONE);
				}

				// Group rows show the member count after the name, e.g. "Team" with 12 members
				// becomes "Team(12)".
				name = String.format(Locale.getDefault(), "%s(%d)", data.getGroupName(), data.getMemberNumber());

			} 
			else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
					|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 13)
			{
				BaseDevice data = (BaseDevice) m_Selectlist.get(position);
				
				// Falls back to getDid when getId is empty.
				name = TextUtils.isEmpty(data.getId()) ? data.getDid() : data.getId();

				if (data != null && data.getMainRobot() != null && data.getMainRobot().getRid() != null)
				{
					// The default avatar for the main robot's rid is set first and stays if the
					// image loader finds nothing newer.
					int defaultRobotAvatarRes = AvatarManager.getDefaultAvatar(data.getMainRobot().getRid());
					viewCache.photo.setImageDrawable(ContextCompat.getDrawable(m_context, defaultRobotAvatarRes));

					viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(data.getDid()));

					if (data.getMainRobot() != null && data.getMainRobot().getType().equals("WSMM-109A"))
					{
						ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, data);
					}
					else
					{
						ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, data);

						if (data.getMainRobot() != null && data.getMainRobot().getType().equals("WSMM-109"))
						{
						}
					}
				}

			} 
			else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 23)
			{
				FriendProfile data = (FriendProfile) m_Selectlist.get(position);

				name = DeviceManager.getInstance().getRobotName(data.getPid(), data.getName());

				ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, data);
				viewCache.photo.setTag(AvatarManager.getAvatarThumbPath(data.getPid()));
			} 
			else 
			{
				// Any ID type outside 5, 9, 7, 13, 17 and 23 stops the list with this exception,
				// so the source list must hold only these.
				throw new RuntimeException("Unsupport Objects");
			}
		}

		viewCache.name.setText(name);

		// Headers are bound after the row content because both paths set visibility on views the
		// content steps also touch.
		if (m_Selectlist.get(position) == null) 
		{
			bindEmptyHeader(convertView);
		}
		else 
		{
			bindSectionHeader(convertView, position);
		}
		return convertView;
	}

	/**
	 * Rebuilds m_Selectlist from m_friendlist for the current mode and appends the null marker
	 * when the chosen filter has no items.
	 */
	private void filterFriends() 
	{
		m_Selectlist.clear();
		String selection = "";
		// selection stays "" when mFilterMode has no title yet, which drops to the copy-all
		// branch.
		if (mFilterSelection.size() > mFilterMode && mFilterSelection.size() != 0)
		{
			selection = mFilterSelection.get(mFilterMode);
		}
		
		// The first constructor sets isDisplayOnlyGroupTag, which starts it in mode 0 and never
		// saves the choice. Otherwise the chosen mode is stored per profile, under the key read
		// when mFilterMode is initialised.
		if (!isDisplayOnlyGroupTag)
		{
			Freepp.getConfig().put("key.friend.list.filter" + Util.getCurrentProfileId(), mFilterMode);
		}
		else if (mFilterSelection.isEmpty())
		{
			mFilterMode = 0;
		}

		// This title is the one for mode 2; it keeps ID types 5 and 7, so groups stay listed
		// beside friends.
		if (selection.equals(m_context.getString(R.string.STRID_050_052))) 
		{
			for (IItem item : m_friendlist) 
			{
				if (Util.getIDType(item.getItemId()) == 5
						|| Util.getIDType(item.getItemId()) == 7) 
				{
					m_Selectlist.add(item);
				}
			}
		} 
		else if (selection.equals(m_context.getString(R.string.STRID_056_010)))
		{
			for (IItem item : m_friendlist) 
			{
				if (Util.getIDType(item.getItemId()) == 17
						|| Util.getIDType(item.getItemId()) == 13
						|| Util.getIDType(item.getItemId()) == 23
						|| Util.getIDType(item.getItemId()) == 7) 
				{
					m_Selectlist.add(item);
				}
			}
		} 
		else 
		{
			// Mode 0 or no title: a fresh copy, so appending the marker never touches
			// m_friendlist.
			m_Selectlist = new ArrayList<>(m_friendlist);
		}

		// a null entry marks an empty filter result and shows only the header
		if (mFilterable && ((mFilterMode == 1 && deviceCount == 0) || (mFilterMode == 2 && friendCount == 0)))
		{
			m_Selectlist.add(null);
		}
	}

	/**
	 * Draws the marker row as a header carrying the current filter title and hides the item body.
	 */
	private void bindEmptyHeader(View convertView) 
	{
		final ViewCache viewCache = (ViewCache) convertView.getTag();

		viewCache.catelogTextView.setText(mFilterSelection.get(mFilterMode));
		viewCache.catelogTextView.setVisibility(View.VISIBLE);
		viewCache.sectionView.setVisibility(View.VISIBLE);
		viewCache.sectionTextView.setVisibility(View.GONE);
		viewCache.listDivider.setVisibility(View.GONE);
		viewCache.backGround_view.setVisibility(View.INVISIBLE);

		// The filter button is offered only when the utility's current profile id matches the
		// signed-in account's profile id.
		if (Util.getCurrentProfileId().equals(NIMAccountManager.getInstance().getCurrentAccount().getProfileId()))
		{
			viewCache.catelogFilterBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			viewCache.catelogFilterBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a header only on the first row of its section and a divider on every other row.
	 */
	private void bindSectionHeader(View convertView, int position) 
	{
		final ViewCache viewCache = (ViewCache) convertView.getTag();

		viewCache.backGround_view.setVisibility(View.VISIBLE);

		if (!m_isDisplaySectionTag) 
		{
			viewCache.sectionView.setVisibility(View.GONE);
			viewCache.sectionTextView.setVisibility(View.GONE);
			viewCache.listDivider.setVisibility(View.VISIBLE);
		} 
		else 
		{
			char sectionChar = getSectionForPosition(position);
			sectionChar = Character.toUpperCase(sectionChar);
			int sectionPos = getPositionForSection(sectionChar);
			// Example: types 7, 7, 5 (not new) give the map {'.':0, '#':2}; row 1 maps to '.',
			// whose start is 0, so it gets no header, while row 2 starts '#'.
			if (sectionPos == position)
			{
				if (sectionChar == NEW_FRIEND_SELCTION)
				{
					viewCache.catelogTextView.setText(m_context.getString(R.string.STRID_055_032));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.GONE);
				} 
				else if(sectionChar == GROUP_SELCTION)
				{
					viewCache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)", m_context.getString(R.string.STRID_055_009), groupCount));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.GONE);
				}
				else if(sectionChar == DEFAULT_SELCTION)
				{
				
					// Header for the main section reads like "title(5)" with the count for the
					// current mode, and carries the filter button.
					viewCache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)", getFilterTitle(mFilterMode), getFilterTitleNumber(mFilterMode)));
					viewCache.catelogTextView.setVisibility(View.VISIBLE);
					viewCache.sectionView.setVisibility(View.VISIBLE);
					viewCache.sectionTextView.setVisibility(View.GONE);
					viewCache.catelogFilterBtn.setVisibility(View.VISIBLE);
				}
			} 
			else 
			{
				viewCache.catelogTextView.setVisibility(View.GONE);
				viewCache.sectionView.setVisibility(View.GONE);
				viewCache.sectionTextView.setVisibility(View.GONE);
				viewCache.listDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates with no parent, and needs m_context to be an Activity for the inflater cast.
	 */
	public View newView() 
	{
		final View convertView = ((Activity) m_context).getLayoutInflater().inflate(R.layout.group_list_item, null);
		ViewCache viewCache = new ViewCache();
		viewCache.sectionView = convertView.findViewById(R.id.Layout_section);
		viewCache.sectionTextView = (TextView) convertView.findViewById(R.id.section_textView);
		viewCache.catelogTextView = (TextView) convertView.findViewById(R.id.catelog_textView);
		viewCache.photo = (ImageView) convertView.findViewById(R.id.contact_photo);
		viewCache.photo.setBackgroundColor(m_context.getResources().getColor(R.color.transparent));

		viewCache.name = (TextView) convertView.findViewById(R.id.contact_name);
		viewCache.mTvGroupLogo = (TextView) convertView.findViewById(R.id.tv_group_logo);
		viewCache.btnFreepp = (Button) convertView.findViewById(R.id.freepp_call);
		viewCache.listDivider = convertView.findViewById(R.id.list_divider);
		viewCache.backGround_view = convertView.findViewById(R.id.Layout_ContactListItem);
		viewCache.layout_btn = (RelativeLayout) convertView.findViewById(R.id.lay_item_freepp_call);
		viewCache.catelogFilterBtn = (ImageView) convertView.findViewById(R.id.catelog_filter);
		viewCache.mLlCateLog = (RelativeLayout) convertView.findViewById(R.id.ll_catelog);

		// Tints the filter icon with the theme color.
		viewCache.catelogFilterBtn.setColorFilter(ThemeUtils.getColorByIndex());

		// consumes clicks on the section header so they do not reach the list item
		viewCache.mLlCateLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
			}
		});

		viewCache.catelogFilterBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// which is the chosen index in mFilterSelection, so it matches
						// getFilterTitle's numbering; the filter, then the section map, then the
						// refresh must run in this order because each reads the previous result.
						mFilterMode = which;
						filterFriends();
						updataAlphaMap();
						notifyDataSetChanged();
					}
				};
				DialogFactory.createSingleChoiceDialog(m_context, "Filter", mFilterSelection.toArray(new String[0]), listener).show();
			}
		});

		convertView.setTag(viewCache);

		return convertView;
	}

	/**
	 * Section chars are symbols, so case conversion leaves them unchanged; -1 means the section
	 * has no rows.
	 */
	public int getPositionForSection(char section) 
	{
		if (m_alphaMap.containsKey(Character.toUpperCase(section))) 
		{
			return m_alphaMap.get(Character.toUpperCase(section));
		} 
		else 
		{
			if (m_alphaMap.containsKey(Character.toLowerCase(section))) 
			{
				return m_alphaMap.get(Character.toLowerCase(section));
			} 
			else 
			{
				return -1;
			}
		}
	}

	/**
	 * Must not be given the null marker's position, because it reads the entry's ID type;
	 * bindSectionHeader only calls it for non-null entries.
	 */
	public char getSectionForPosition(int position) 
	{
		if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5) 
		{
			FriendProfile friendProfile = (FriendProfile) m_Selectlist.get(position);
			if (friendProfile.isNewFriend())
			{
				return NEW_FRIEND_SELCTION;
			}
			return DEFAULT_SELCTION;
		} 
		else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7)
		{
			return GROUP_SELCTION;
		} 
		else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 13
				|| Util.getIDType(m_Selectlist.get(position).getItemId()) == 23)
		{
			return DEFAULT_SELCTION;
		}
		else 
		{
			return DEFAULT_SELCTION;
		}
	}

	/**
	 * Any index outside 1 and 2 falls through to the title for mode 0.
	 */
	private String getFilterTitle(int i) 
	{
		switch (i)
		{
			default:
			case 0:
				return m_context.getString(R.string.STRID_024_033);
			case 1:
				return m_context.getString(R.string.STRID_056_010);
			case 2:
				return m_context.getString(R.string.STRID_050_052);
		}
	}

	/**
	 * Mode 0 counts friends and devices but not groups, e.g. 3 friends and 2 devices give 5.
	 */
	private int getFilterTitleNumber(int i) 
	{
		switch (i)
		{
			default:
			case 0:
				return friendCount + deviceCount;
			case 1:
				return deviceCount;

			case 2:
				return friendCount;
		}
	}

	@Override
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
	}

	/**
	 * Counts go into locals and are copied to the fields just before filterFriends, which reads
	 * them to decide on the null marker; the section map is then rebuilt from the new filtered
	 * list.
	 */
	public void notifyFriendDataChanged(List<IItem> list) 
	{
		m_friendlist = list;
		int friendCount = 0;
		int groupCount = 0;
		int deviceCount = 0;
		for (IItem item : m_friendlist) 
		{
			// Type 5 counts as a friend, 7 as a group, and 13, 17 and 23 as devices; other types
			// are not counted.
			if (Util.getIDType(item.getItemId()) == 5) 
			{
				friendCount++;
			} 
			else if (Util.getIDType(item.getItemId()) == 7) 
			{
				groupCount++;
			} 
			else if (Util.getIDType(item.getItemId()) == 13
					|| Util.getIDType(item.getItemId()) == 17
					|| Util.getIDType(item.getItemId()) == 23) 
			{
				deviceCount++;
			}
		}
		this.friendCount = friendCount;
		this.groupCount = groupCount;
		this.deviceCount = deviceCount;
		filterFriends();
		updataAlphaMap();
		notifyDataSetChanged();
	}

	// maps each section char to the position of its first item
	private void updataAlphaMap() 
	{
		m_alphaMap.clear();
		// Keeps only the first position per section, so on rows listed in section order each
		// header lands on the first row.
		getFirstChar = false;
		for (int i = 0; i < m_Selectlist.size(); i++) 
		{
			if(m_Selectlist.get(i) == null)
			{
				continue;
			}
			if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 5) 
			{
				char section = ((FriendProfile) m_Selectlist.get(i)).isNewFriend() ? NEW_FRIEND_SELCTION : DEFAULT_SELCTION;
				if (!m_alphaMap.containsKey(Character.toUpperCase(section))) 
				{
					m_alphaMap.put(Character.toUpperCase(section), i);
				}
			}
			else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 7)
			{

				if (!m_alphaMap.containsKey(Character.toUpperCase(GROUP_SELCTION))) 
				{
					m_alphaMap.put(Character.toUpperCase(GROUP_SELCTION), i);
				}
			}
			else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 17
					||Util.getIDType(m_Selectlist.get(i).getItemId()) == 13
					||Util.getIDType(m_Selectlist.get(i).getItemId()) == 23)
			{
				if (!m_alphaMap.containsKey(Character.toUpperCase(DEFAULT_SELCTION))) 
				{
					m_alphaMap.put(Character.toUpperCase(DEFAULT_SELCTION), i);
				}
			}
			else
			{
				// Stops at the first entry of another ID type, so entries after it get no section
				// start.
				return;
			}

		}
	}

	/**
	 * Rounds to the nearest pixel, e.g. 24dp at density 1.5 gives 36.5, truncated to 36.
	 */
	private int dip2px(float dpValue) 
	{
		final float scale = m_context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Posted to the parent so the hit rect is read after layout; each call replaces the parent's
	 * single touch delegate with one for this view.
	 */
	private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right)
	{
		((View) view.getParent()).post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Rect bounds = new Rect();
				view.setEnabled(true);
				view.getHitRect(bounds);

				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;

				TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

				if (View.class.isInstance(view.getParent())) 
				{
					((View) view.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});
	}

	/**
	 * Takes effect at the next filterFriends call; when false, no null marker is appended.
	 */
	public void setCanFilter(boolean canFilter)
	{
		mFilterable = canFilter;
	}

	/**
	 * Builds image options that show the default avatar while loading, for an empty URI or on
	 * failure, cache in memory and on disk, and decode as RGB_565.
	 */
	@SuppressWarnings("unused")
	private DisplayImageOptions getSimpleOptions() 
	{
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sidebar_avatar_individual_default).showImageForEmptyUri(R.drawable.sidebar_avatar_individual_default)
				.showImageOnFail(R.drawable.sidebar_avatar_individual_default).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

}
