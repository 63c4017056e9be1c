/*
 * Backs a contact list with a BaseAdapter that mixes friend profiles, groups, devices and robot
 * profiles, all read as IItem and told apart by the type code Util.getIDType returns for each item
 * id. The full list lives in m_friendlist; filterFriends copies the rows for the current filter
 * mode into m_Selectlist, which getCount, getItem and getView read, and updataAlphaMap then
 * records where each section starts so bindSectionHeader draws a header only on that row.
 * notifyFriendDataChanged is the entry point for new data: it recounts friends, groups and
 * devices, refilters, rebuilds the section map and redraws, in that order. The filter mode is
 * picked in a dialog opened from the header's filter icon and, for some constructors, stored per
 * profile in the app config.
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

public class FriendListAdapter extends BaseAdapter {

    /**
     * Passed as the first argument to every ImageUtil.imageLoaderAvatar call in getView.
     */
    private static final String TAG = "FriendListAdapter";
    
    /**
     * Section keys stored in m_alphaMap: '#' for ordinary friends, devices and robots, '*' for
     * friends flagged new, '.' for groups. Character.toUpperCase leaves these characters
     * unchanged, so the case folding in getPositionForSection and updataAlphaMap never alters
     * them.
     */
    private static final char DEFAULT_SELCTION = '#';
    private static final char NEW_FRIEND_SELCTION = '*';
    private static final char GROUP_SELCTION = '.';
    private static final char DEVICE_SELCTION = '$';
    
    private Context m_context;
    
    /**
     * Source list as given to a constructor or notifyFriendDataChanged; held by reference and
     * never filtered in place.
     */
    private List<IItem> m_friendlist;
    /**
     * Rows actually shown: the filtered subset of m_friendlist, possibly ending in one null entry
     * that marks an empty filter result and is drawn as a bare header.
     */
    private List<IItem> m_Selectlist;
    /**
     * Maps each section key to the position in m_Selectlist of its first row; it stays empty until
     * updataAlphaMap runs and must be rebuilt after every refilter, since positions shift.
     */
    private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
    private boolean m_isDisplaySectionTag;
    private boolean getFirstChar = false;
    private char firstChar;
    /**
     * Counts by type code, set only by notifyFriendDataChanged: 5 for friends, 7 for groups, and
     * 13, 17 or 23 for devices. They feed the header numbers and the empty-result placeholder.
     */
    private int friendCount;
    private int groupCount;
    private int deviceCount;
    /**
     * Index into mFilterSelection: 0 keeps every row, 1 keeps type codes 7, 13, 17 and 23, 2 keeps
     * codes 5 and 7.
     */
    private int mFilterMode;
    /**
     * When true, filterFriends appends a null placeholder row if the chosen mode has none of its
     * kind; see setCanFilter.
     */
    private boolean mFilterable;
    
    /**
     * Filter titles in mode order; empty until a constructor fills it after its first
     * filterFriends call, so that first call always shows the full list.
     */
    private List<String> mFilterSelection = new ArrayList<>();
    
    /**
     * True only for the four-argument constructor; getView then takes friend names from
     * DeviceManager instead of the profile alias.
     */
    private boolean mOnlyName = false;
    
    /**
     * True only for the one-argument constructor.
     */
    private boolean isDisplayOnlyGroupTag = false;
    
    private boolean mForceDownloadAvatar = false;

    /**
     * Counts start at 0 and m_alphaMap is empty, so rows appear straight away but no section
     * header is drawn until notifyFriendDataChanged builds the map.
     */
    public FriendListAdapter(Context context, List<IItem> list) {
        this.friendCount = 0;
        this.groupCount = 0;
        this.deviceCount = 0;

        // Get correct data.
        this.mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);
        this.mFilterable = true;
        this.m_context = context;
        this.m_friendlist = list;
        this.m_Selectlist = new ArrayList<>();
        this.m_isDisplaySectionTag = true;
        this.isDisplayOnlyGroupTag = true;
        // Runs with an empty mFilterSelection, so modeTitle is empty and m_Selectlist becomes a
        // copy of the whole list.
        filterFriends();

        // filter choices for the filter dialog
        this.mFilterSelection = new ArrayList<>();
        mFilterSelection.add(getFilterTitle(0));
        mFilterSelection.add(getFilterTitle(1));
        mFilterSelection.add(getFilterTitle(2));
    }

    /**
     * Unlike the one-argument form, isDisplayOnlyGroupTag stays false, so filterFriends writes
     * mFilterMode to the config; with section tags off the value written is 0. With counts still
     * 0, a saved mode of 1 or 2 makes this first filterFriends append a null placeholder row.
     */
    public FriendListAdapter(Context context, List<IItem> list, boolean isDisplaySectionTag) {
        this.friendCount = 0;
        this.groupCount = 0;
        this.deviceCount = 0;

        // Get correct data.
        this.mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);
        this.mFilterable = true;
        this.m_context = context;
        this.m_friendlist = list;
        this.m_Selectlist = new ArrayList<>();

        // without section tags everything is shown
        if (!isDisplaySectionTag)
            this.mFilterMode = 0;
        filterFriends();
        this.m_isDisplaySectionTag = isDisplaySectionTag;

        // filter choices for the filter dialog
        this.mFilterSelection = new ArrayList<>();
        mFilterSelection.add(getFilterTitle(0));
        mFilterSelection.add(getFilterTitle(1));
        mFilterSelection.add(getFilterTitle(2));

    }
    
    /**
     * Same as the two-argument form, but also sets mOnlyName so friend rows show the DeviceManager
     * name.
     */
    public FriendListAdapter(Context context, List<IItem> list, boolean isDisplaySectionTag, boolean forceDownloadAvatar) {
        this.friendCount = 0;
        this.groupCount = 0;
        this.deviceCount = 0;
        
        this.mForceDownloadAvatar = forceDownloadAvatar;

        // Get correct data.
        this.mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);
        this.mFilterable = true;
        this.m_context = context;
        this.m_friendlist = list;
        this.m_Selectlist = new ArrayList<>();

        // without section tags everything is shown
        if (!isDisplaySectionTag)
            this.mFilterMode = 0;
        filterFriends();
        this.m_isDisplaySectionTag = isDisplaySectionTag;

        // filter choices for the filter dialog
        this.mFilterSelection = new ArrayList<>();
        mFilterSelection.add(getFilterTitle(0));
        mFilterSelection.add(getFilterTitle(1));
        mFilterSelection.add(getFilterTitle(2));

        mOnlyName = true;
    }

    /**
     * View holder built in newView and attached as the row view's tag; getView and both bind
     * methods read it back from the tag, so every row view must come from newView.
     */
    final class ViewCache {
        public View sectionView;
        public TextView sectionTextView;
        public TextView catelogTextView;
        public ImageView photo;
        public TextView name;
        public Button btnFreepp;
        public View listDivider;
        public View backGround_view;
        public RelativeLayout layout_btn;
        public ImageView catelogFilterBtn;
        private RelativeLayout mLlCateLog;
        public ImageView deviceIcon;
    }

    @Override
    public int getCount() {
        // Includes the null placeholder row when one was appended.
        return m_Selectlist.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public IItem getItem(int position) {
        
        // Returns null both for out-of-range positions and for the placeholder row, so the result
        // alone does not tell the two apart.
        if (m_Selectlist.size() > position && position >= 0)
            return (IItem) m_Selectlist.get(position);
        else
            return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the filter or the data changes.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only fresh rows are inflated; a recycled row keeps whatever the previous item set, so
        // each visibility and image below must be set on every call.
        if (view == null) {
            view = newView();
        }

        ViewCache cache = (ViewCache) view.getTag();
        String name = "";

        // The call-button container gets a 24dp left margin in both cases; the right margin is
        // 24dp without section tags and 9dp with them. The params must be MarginLayoutParams for
        // the cast to hold.
        ViewGroup.LayoutParams params = cache.layout_btn.getLayoutParams();
        if (!m_isDisplaySectionTag) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(dip2px(24), 0, dip2px(24), 0);
        } else {
            ((ViewGroup.MarginLayoutParams) params).setMargins(dip2px(24), 0, dip2px(9), 0);
        }
        
        cache.layout_btn.setLayoutParams(params);
        // Grows the call button's touch area up and down by the container's height, which is read
        // now and passed by value to the posted task.
        expandViewTouchDelegate(cache.btnFreepp, cache.layout_btn.getHeight(), cache.layout_btn.getHeight(), 0, 0);

        // A null entry is the placeholder: name stays empty and only bindEmptyHeader runs for it
        // below.
        if (m_Selectlist.get(position) != null) {

            // Type code picks the cast: 5 and 9 are FriendProfile, 7 is Group, 13 and 17 are
            // BaseDevice, 23 is a FriendProfile shown as a robot; any other code throws.
            int idType = Util.getIDType(m_Selectlist.get(position).getItemId());

            if (idType == 5 || idType == 9) {
                FriendProfile friendProfile = (FriendProfile) m_Selectlist.get(position);
                
                if (!mOnlyName)
                    name = Util.getNameOrAlias(friendProfile.getPid(), Util.getCurrentProfileId());
                else
                    name = DeviceManager.getInstance().getRobotName(friendProfile.getPid(), friendProfile.getName());

                // Profiles with an avatar URL load it through Picasso with a circular crop and the
                // default avatar as both placeholder and error image; the rest go through
                // ImageUtil.
                if (friendProfile.getAvatarUrl() != null) {
                    Picasso.with(Freepp.context)
                    .load(friendProfile.getAvatarUrl())
                    .transform(new ImageUtil.CircleTransform())
                    .placeholder(R.drawable.sidebar_avatar_individual_default)
                    .error(R.drawable.sidebar_avatar_individual_default)
                    .into(cache.photo);
                } else {
                    ImageUtil.imageLoaderAvatar(TAG, cache.photo, friendProfile);    
                }
                
                // The device badge is hidden here and in the group and robot branches because a
                // recycled row may still show one.
                cache.deviceIcon.setVisibility(View.INVISIBLE);
            } else if (idType == 7) {
                Group group = (Group) m_Selectlist.get(position);
                ImageUtil.imageLoaderAvatar(TAG, cache.photo, group);
                cache.photo.setTag(AvatarManager.getAvatarThumbPath(group.getGroupId()));
                cache.deviceIcon.setVisibility(View.INVISIBLE);
                // Shows name and member count in the default locale, e.g. a group Team with 4
                // members shows Team(4).
                name = String.format(Locale.getDefault(), "%s(%d)", group.getGroupName(),
                        group.getMemberNumber());

            } else if (idType == 17
                    || idType == 13) {
                BaseDevice device = (BaseDevice) m_Selectlist.get(position);

                // Devices with an empty id fall back to their did as the label.
                if (TextUtils.isEmpty(device.getId()))
                    name = device.getDid();
                else
                    name = device.getItemName();

                // Only devices whose main robot has a rid get an avatar and badge: the default
                // avatar for that rid is drawn first, then ImageUtil loads into the same view.
                if (device != null && device.getMainRobot() != null && device.getMainRobot().getRid() != null) {
                    int redId = AvatarManager.getDefaultAvatar(device.getMainRobot().getRid());
                    cache.photo.setImageDrawable(ContextCompat.getDrawable(m_context, redId));
                    
                    cache.photo.setTag(AvatarManager.getAvatarThumbPath(device.getDid()));
               
                    // Main robot type decides the badge: WSMM-109A gets the robot icon, WSMM-109
                    // the socket icon, any other type the webcam icon.
                    if(device.getMainRobot() != null && device.getMainRobot().getType().equals("WSMM-109A")) {
                        ImageUtil.imageLoaderAvatar(TAG, cache.photo, device);    
                        
                        cache.deviceIcon.setVisibility(View.VISIBLE);
                        cache.deviceIcon.setImageResource(R.drawable.list_item_contact_ico_robot);
                    } else {
                        ImageUtil.imageLoaderAvatar(TAG, cache.photo, device);    
                        
                        cache.deviceIcon.setVisibility(View.VISIBLE);
                        
                        int resId = 0;
                        
                        if (device.getMainRobot() != null && device.getMainRobot().getType().equals("WSMM-109")) {
                            resId = R.drawable.list_item_contact_ico_socket;
                        } else {
                            resId = R.drawable.list_item_contact_ico_webcam;
                        }
                        
                        cache.deviceIcon.setImageResource(resId);
                    }
                }

            } else if (idType == 23) {
                FriendProfile robotProfile = (FriendProfile) m_Selectlist.get(position);
                name = DeviceManager.getInstance().getRobotName(robotProfile.getPid(), robotProfile.getName());
                ImageUtil.imageLoaderAvatar(TAG, cache.photo, robotProfile);
                cache.photo.setTag(AvatarManager.getAvatarThumbPath(robotProfile.getPid()));
                cache.deviceIcon.setVisibility(View.INVISIBLE);
            } else {
                throw new RuntimeException("Unsupport Objects");
            }
        }

        cache.name.setText(name);
        
        // Placeholder rows get only the filter header; real rows go through the section logic.
        if (m_Selectlist.get(position) == null) // Empty Header
            bindEmptyHeader(view);
        else
            bindSectionHeader(view, position);

        return view;
    }

    /**
     * Rebuilds m_Selectlist from m_friendlist for mFilterMode, matching the mode by its title
     * string rather than its index, so an unfilled or too short mFilterSelection falls through to
     * showing everything.
     */
    private void filterFriends() {
        m_Selectlist.clear();
        String modeTitle = "";

        // Guards the lookup: an empty list or an index past the end leaves modeTitle empty.
        if (mFilterSelection.size() <= mFilterMode || mFilterSelection.size() == 0)
            modeTitle = "";
        else
            modeTitle = mFilterSelection.get(mFilterMode);
        
        // Only adapters built with the two- or four-argument constructors persist the chosen mode,
        // under a key made per profile. The one-argument constructor sets isDisplayOnlyGroupTag,
        // so it starts in mode 0 and its choice is never saved.
        if (!isDisplayOnlyGroupTag)
            Freepp.getConfig().put("key.friend.list.filter" + Util.getCurrentProfileId(), mFilterMode);
        else if (mFilterSelection.isEmpty())
            mFilterMode = 0;

        // Mode 1 title: keeps type codes 17, 13, 23 and 7, so group rows stay visible in this mode
        // too.
        if (modeTitle.equals(m_context.getString(R.string.STRID_056_010))) {
            for (IItem itemTemp : m_friendlist) {
                if (Util.getIDType(itemTemp.getItemId()) == 17 
                        || Util.getIDType(itemTemp.getItemId()) == 13
                        || Util.getIDType(itemTemp.getItemId()) == 23
                        || Util.getIDType(itemTemp.getItemId()) == 7) {
                    m_Selectlist.add(itemTemp);
                }
            }
        } else if (modeTitle.equals(m_context.getString(R.string.STRID_050_052))) {
            // Mode 2 title: keeps type codes 5 and 7, dropping code 9 rows as well as devices.
            for (IItem itemTemp : m_friendlist) {
                if (Util.getIDType(itemTemp.getItemId()) == 5 || Util.getIDType(itemTemp.getItemId()) == 7) {
                    m_Selectlist.add(itemTemp);
                }
            }
        } else {
            // Any other title, including the empty one, gives a fresh copy of the whole list, so
            // later changes to m_friendlist show only after the next refilter.
            m_Selectlist = new ArrayList<>(m_friendlist);
        }

        // Counts come from notifyFriendDataChanged; e.g. in mode 1 with deviceCount 0 a single
        // null row is appended, so the list shows a header with the mode title instead of no rows.
        if (mFilterable) {
            if (((mFilterMode == 1) && (deviceCount == 0))
                    || ((mFilterMode == 2) && (friendCount == 0)))
                m_Selectlist.add(null);
        }
    }

    /**
     * Draws the placeholder row as a header titled with the current mode, hiding the item
     * background, divider and device badge.
     */
    private void bindEmptyHeader(View view) {
        ViewCache cache = (ViewCache) view.getTag();

        // A placeholder is only appended in modes 1 and 2, and both titles are in mFilterSelection
        // once a constructor finishes, so this index is in range.
        cache.catelogTextView.setText(mFilterSelection.get(mFilterMode));
        cache.catelogTextView.setVisibility(View.VISIBLE);
        cache.sectionView.setVisibility(View.VISIBLE);
        cache.sectionTextView.setVisibility(View.GONE);
        cache.listDivider.setVisibility(View.GONE);
        cache.backGround_view.setVisibility(View.INVISIBLE);
        cache.deviceIcon.setVisibility(View.GONE);
        // The filter icon is only ever hidden here, when Util's profile id differs from the
        // current NIM account's; otherwise it keeps the state the recycled row had.
        if (!Util.getCurrentProfileId().equals(NIMAccountManager.getInstance().getCurrentAccount().getProfileId())) {
            cache.catelogFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a header only on the first row of each section, by comparing the row's position with
     * the first position m_alphaMap stores for its section key.
     */
    private void bindSectionHeader(View view, int position) {
        ViewCache cache = (ViewCache) view.getTag();
        cache.backGround_view.setVisibility(View.VISIBLE);

        // no section headers when section tags are off
        if (!m_isDisplaySectionTag) {
            cache.sectionView.setVisibility(View.GONE);
            cache.sectionTextView.setVisibility(View.GONE);
            cache.listDivider.setVisibility(View.VISIBLE);
        } else {
            char section = getSectionForPosition(position);
            section = Character.toUpperCase(section);
            // With m_alphaMap empty the lookup returns -1, so no row gets a header.
            if (getPositionForSection(section) == position) {

                // New-friend and group headers hide the filter icon; only the default '#' header
                // shows it, titled with the mode name and its count.
                if (section == NEW_FRIEND_SELCTION) {
                    cache.catelogTextView.setText(m_context.getString(R.string.STRID_055_032));
                    cache.catelogTextView.setVisibility(View.VISIBLE);
                    cache.sectionView.setVisibility(View.VISIBLE);
                    cache.sectionTextView.setVisibility(View.GONE);
                    cache.catelogFilterBtn.setVisibility(View.GONE);
                } else if (section == GROUP_SELCTION) {
                    cache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)",
                            m_context.getString(R.string.STRID_055_009), groupCount));
                    cache.catelogTextView.setVisibility(View.VISIBLE);
                    cache.sectionView.setVisibility(View.VISIBLE);
                    cache.sectionTextView.setVisibility(View.GONE);
                    cache.catelogFilterBtn.setVisibility(View.GONE);
                } else if (section == DEFAULT_SELCTION) {
                    // The count follows the mode: e.g. with 3 friends and 2 devices, mode 0 shows
                    // 5, mode 1 shows 2 and mode 2 shows 3.
                    cache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)",
                            getFilterTitle(mFilterMode), getFilterTitleNumber(mFilterMode)));
                    cache.catelogTextView.setVisibility(View.VISIBLE);
                    cache.sectionView.setVisibility(View.VISIBLE);
                    cache.sectionTextView.setVisibility(View.GONE);
                    cache.catelogFilterBtn.setVisibility(View.VISIBLE);
                    cache.listDivider.setVisibility(View.GONE);
                }

            } else {
                cache.catelogTextView.setVisibility(View.GONE);
                cache.sectionView.setVisibility(View.GONE);
                cache.sectionTextView.setVisibility(View.GONE);
                cache.listDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates a row and builds its ViewCache; the context is cast to Activity, so the adapter
     * must be built with one.
     */
    public View newView() {
        View view = ((Activity) m_context).getLayoutInflater().inflate(R.layout.friend_list_item, null);
        ViewCache cache = new ViewCache();
        cache.sectionView = (View) view.findViewById(R.id.Layout_section);
        cache.sectionTextView = (TextView) view.findViewById(R.id.section_textView);
        cache.catelogTextView = (TextView) view.findViewById(R.id.catelog_textView);
        cache.photo = (ImageView) view.findViewById(R.id.contact_photo);
        cache.photo.setBackgroundColor(m_context.getResources().getColor(R.color.transparent));
        cache.name = (TextView) view.findViewById(R.id.contact_name);
        cache.btnFreepp = (Button) view.findViewById(R.id.freepp_call);
        cache.listDivider = (View) view.findViewById(R.id.list_divider);
        cache.backGround_view = (View) view.findViewById(R.id.Layout_ContactListItem);
        cache.layout_btn = (RelativeLayout) view.findViewById(R.id.lay_item_freepp_call);
        cache.catelogFilterBtn = (ImageView) view.findViewById(R.id.catelog_filter);
        cache.mLlCateLog = (RelativeLayout) view.findViewById(R.id.ll_catelog);
        // Tints the filter icon with the theme colour.
        cache.catelogFilterBtn.setColorFilter(ThemeUtils.getColorByIndex());


        cache.mLlCateLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

            }
        });

        // Opens a single-choice dialog of the filter titles; the chosen index becomes mFilterMode,
        // then the list is refiltered, the section map rebuilt and the list redrawn.
        cache.catelogFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFilterMode = which;
                        // The map must be rebuilt after filterFriends because it stores positions
                        // in the new m_Selectlist.
                        filterFriends();
                        updataAlphaMap();
                        notifyDataSetChanged();
                    }
                };

                DialogFactory.createSingleChoiceDialog(m_context,
                        "Filter", mFilterSelection.toArray(new String[0]), onClickListener).show();
            }
        });

        cache.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
        view.setTag(cache);
        return view;
    }

    /**
     * Looks the key up in upper case, then lower case; returns -1 when neither is present, a value
     * that never equals a row position.
     */
    public int getPositionForSection(char section) {

        if (m_alphaMap.containsKey(Character.toUpperCase(section))) {
            return m_alphaMap.get(Character.toUpperCase(section));
        } else if (m_alphaMap.containsKey(Character.toLowerCase(section))) {
            return m_alphaMap.get(Character.toLowerCase(section));
        } else {
            return -1;
        }
    }

    /**
     * Maps a row to its section key by type code: 5 gives '*' for new friends and '#' otherwise, 7
     * gives '.', every other code gives '#'. The row must not be null; getView only calls this for
     * real items.
     */
    public char getSectionForPosition(int position) {

        if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5) {
            FriendProfile friend = (FriendProfile) m_Selectlist.get(position);
            if (friend.isNewFriend())
                return NEW_FRIEND_SELCTION;
            else
                return DEFAULT_SELCTION;
        } else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7) {
            return GROUP_SELCTION;
        } else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
                || Util.getIDType(m_Selectlist.get(position).getItemId()) == 13
                || Util.getIDType(m_Selectlist.get(position).getItemId()) == 23) {
            return DEFAULT_SELCTION;
        } else {
            return DEFAULT_SELCTION;
        }
    }

    /**
     * Titles for modes 0 to 2; any other index falls back to the mode 0 title.
     */
    private String getFilterTitle(int index) {

        String title = "";

        switch (index) {
        case 0:
            title = m_context.getString(R.string.STRID_024_033);
            break;
        case 1:
            title = m_context.getString(R.string.STRID_056_010);
            break;
        case 2:
            title = m_context.getString(R.string.STRID_050_052);
            break;
        default:
            title = m_context.getString(R.string.STRID_024_033);
            break;
        }
        return title;
    }

    private int getFilterTitleNumber(int index) {

        int titleNumber = 0;

        switch (index) {
        case 0:
            titleNumber = friendCount + deviceCount;
            break;
        case 1:
            titleNumber = deviceCount;
            break;
        case 2:
            titleNumber = friendCount;
            break;
        // Indexes outside 0 to 2 count like mode 0.
        default:
            titleNumber = friendCount + deviceCount;
            break;
        }
        return titleNumber;
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * Replaces the source list and recounts by type code; e.g. codes 5, 5, 7, 17 give 2 friends, 1
     * group and 1 device, while code 9 is counted nowhere. Counts are set before filterFriends
     * because it reads them to decide on the placeholder.
     */
    public void notifyFriendDataChanged(List<IItem> newList) {
        // Notify New Data
        this.m_friendlist = newList;
        int tempfriendCount = 0;
        int tempgroupCount = 0;
        int tempdeviceCount = 0;
        for (IItem itemTempInterface : m_friendlist) {
            if (Util.getIDType(itemTempInterface.getItemId()) == 5)
                tempfriendCount++;
            else if (Util.getIDType(itemTempInterface.getItemId()) == 7)
                tempgroupCount++;
            else if (Util.getIDType(itemTempInterface.getItemId()) == 13 
                    || Util.getIDType(itemTempInterface.getItemId()) == 17
                    || Util.getIDType(itemTempInterface.getItemId()) == 23)
                tempdeviceCount++;
        }
        this.friendCount = tempfriendCount;
        this.groupCount = tempgroupCount;
        this.deviceCount = tempdeviceCount;
        filterFriends();
        updataAlphaMap();
        this.notifyDataSetChanged();
    }

    /**
     * Records the first position of each section key in m_Selectlist, skipping null placeholders.
     * Unlike getSectionForPosition it returns early on a type code outside 5, 7, 9, 13, 17 and 23,
     * leaving later rows out of the map.
     */
    private void updataAlphaMap() {
        m_alphaMap.clear();
        getFirstChar = false;

        int firstItemIdx = 0;
        for (int i = 0; i < m_Selectlist.size(); i++) {
            if (m_Selectlist.get(i) != null) {
                char firstChar;
                if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 5) {
                    firstChar = ((FriendProfile) m_Selectlist.get(i)).isNewFriend() ? NEW_FRIEND_SELCTION : DEFAULT_SELCTION;
                } else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 7) {
                    firstChar = GROUP_SELCTION;
                } else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 17
                        || Util.getIDType(m_Selectlist.get(i).getItemId()) == 13
                        || Util.getIDType(m_Selectlist.get(i).getItemId()) == 23
                        || Util.getIDType(m_Selectlist.get(i).getItemId()) == 9) {
                    firstChar = DEFAULT_SELCTION;
                } else
                    return;
                firstChar = Character.toUpperCase(firstChar);
                firstItemIdx = i;

                // Only the first occurrence is kept, so later rows with the same key do not move
                // the header.
                if (!m_alphaMap.containsKey(firstChar)) {
                    // first char
                    m_alphaMap.put(firstChar, firstItemIdx);
                }
            }

        }
    }

    /**
     * Converts dp to pixels rounded to nearest: 9dp at density 1.5 gives 13.5 + 0.5 = 14.
     */
    private int dip2px(float dpValue) {
        final float scale = m_context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Posts to the parent so the hit rect is read after layout, widens it by the given amounts and
     * installs it as the parent's TouchDelegate, replacing any earlier one. The view must already
     * have a parent that is a View, as the cast runs before posting.
     */
    private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left,
            final int right) {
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

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

    }

    /**
     * Takes effect at the next filterFriends call; the current m_Selectlist keeps or lacks its
     * placeholder until then.
     */
    public void setCanFilter(boolean canFilter) {
        mFilterable = canFilter;
    }

    /**
     * Universal Image Loader options: the default avatar while loading, on an empty URI and on
     * failure, memory and disk caching, integer sub-sampling with EXIF orientation, and RGB_565
     * bitmaps at two bytes per pixel.
     */
    private DisplayImageOptions getSimpleOptions() {
        DisplayImageOptions options;
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.sidebar_avatar_individual_default) // resource or
                                                                              // drawable
                .showImageForEmptyUri(R.drawable.sidebar_avatar_individual_default) // resource or
                                                                                        // drawable
                .showImageOnFail(R.drawable.sidebar_avatar_individual_default) // resource or
                                                                               // drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        return options;
    }
}
