/*
 * Backs a contact list that mixes friends, groups and devices, which it tells apart by the type
 * number Util.getIDType returns for each item id. notifyFriendDataChanged takes the full list and
 * counts each kind. filterFriends then builds m_Selectlist for the current filter mode, and
 * updataAlphaMap records where each section symbol first appears in it. getView reads only
 * m_Selectlist and m_alphaMap, so those steps must run in that order before the list redraws. A
 * null entry in m_Selectlist is a placeholder row, added when the chosen filter's friend or device
 * count is zero. The filter mode is saved in the app config per profile.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.graphics.Rect;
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
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter positions index m_Selectlist, never m_friendlist, in getView, getItem and both section
 * lookups.
 */
public class FriendListAdapterNew extends BaseAdapter
{
    private final static String TAG = FriendListAdapterNew.class.getSimpleName();
    /**
     * These section symbols are not letters, so the toUpperCase and toLowerCase calls made on them
     * leave them unchanged; each one is used as a key in m_alphaMap.
     */
    private final static char NEW_FRIEND_SELCTION = '*';
    private final static char GROUP_SELCTION = '.';
    private final static char DEVICE_SELCTION = '$';
    private final static char DEFAULT_SELCTION = '#';

    /**
     * Full unfiltered source list, replaced by notifyFriendDataChanged; filterFriends derives
     * m_Selectlist from it.
     */
    private List<IItem> m_friendlist;
    /**
     * Rows actually shown, possibly ending in a null placeholder.
     */
    private List<IItem> m_Selectlist;
    private Context m_context;
    private boolean m_isDisplaySectionTag;
    /**
     * Maps a section symbol to the first m_Selectlist index that carries it; the indexes only
     * match m_Selectlist as it was when updataAlphaMap last ran.
     */
    private HashMap<Character, Integer> m_alphaMap = new HashMap<>();
    private char firstChar;
    private boolean getFirstChar = false;

    /**
     * Counted over the full source list in notifyFriendDataChanged: type 5 as friends, type 7 as
     * groups, types 13, 17 and 23 as devices.
     */
    private int friendCount = 0;
    private int groupCount = 0;
    private int deviceCount = 0;

    /**
     * Mode 0 shows the whole list, 1 devices, 2 friends, matching getFilterTitle; it is read under
     * a key suffixed with the current profile id and defaults to 0.
     */
    private int mFilterMode = Freepp.getConfig().getInt("key.friend.list.filter" + Util.getCurrentProfileId(), 0);

    /**
     * When false, filterFriends returns before adding the placeholder row.
     */
    private boolean mFilterable = true;
    private boolean mOnlyName = false;

    /**
     * Filter titles indexed by mode; filterFriends compares the current mode's title against the
     * same strings to choose which types to keep.
     */
    private List<String> mFilterSelection = new ArrayList<String>();
    private boolean isDisplayOnlyGroupTag = false;

    private boolean mForceDownloadAvatar = false;

    public FriendListAdapterNew(Context context, List<IItem> friendList, boolean isDisplaySectionTag)
    {
        m_context = context;
        m_friendlist = friendList;
        m_Selectlist = new ArrayList<>();
        // Without section tags the saved mode is ignored and mode 0 is used.
        if (isDisplaySectionTag == false)
        {
            mFilterMode = 0;
        }
        // mFilterSelection is still the empty list from its initializer here, so selection becomes
        // the empty string and the whole source list is copied; the counts are still zero, so a
        // saved mode of 1 or 2 also appends the placeholder null.
        filterFriends();

        m_isDisplaySectionTag = isDisplaySectionTag;

        // The titles are filled only after the first filter pass, so only later passes through
        // notifyFriendDataChanged can match them.
        mFilterSelection = new ArrayList<String>();
        mFilterSelection.add(getFilterTitle(0));
        mFilterSelection.add(getFilterTitle(1));
        mFilterSelection.add(getFilterTitle(2));
    }

    @Override
    public int getCount()
    {
        return m_Selectlist.size();
    }

    @Override
    public IItem getItem(int index)
    {

        // Returns null for an out-of-range index and also for the placeholder row, whose stored
        // entry is null.
        if (m_Selectlist.size() <= index || index < 0){
            return null;
        }

        return m_Selectlist.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // Ids are positions, so they shift whenever filtering drops or adds rows.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        // Reuses the ViewHolder kept in convertView's tag, or else inflates a row. Content is
        // bound by id type: 5 or 9 as a profile, 23 as a named profile, 13 or 17 as a device. The
        // section header is bound afterwards.
        ViewHolder viewHolder = null;
        View view = null;

        if (null == convertView)
        {
            view = View.inflate(m_context, R.layout.friend_list_item_new, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ViewGroup.LayoutParams layout_btn_params = viewHolder.layout_btn.getLayoutParams();
        // The right margin is 24dp without section tags and 9dp with them; it is set on every bind
        // because recycled rows keep their earlier params.
        if (!m_isDisplaySectionTag){
            ((ViewGroup.MarginLayoutParams) layout_btn_params).setMargins(dip2px(24), 0, dip2px(24), 0);
        }
        else {
            ((ViewGroup.MarginLayoutParams) layout_btn_params).setMargins(dip2px(24), 0, dip2px(9), 0);
        }
        viewHolder.layout_btn.setLayoutParams(layout_btn_params);

        // Grows the call button's touch area up and down by the button container's height as
        // measured now; a row that has not been laid out yet measures 0.
        expandViewTouchDelegate(viewHolder.btnFreepp,viewHolder.layout_btn.getHeight(), viewHolder.layout_btn.getHeight(), 0, 0);

        // the placeholder row of an empty filter has no item
        if (null == m_Selectlist.get(index))
        {
            // The placeholder gets no type-based binding, so the method returns right after
            // showing the filter header.
            bindEmptyHeader(view);
            return view;
        }

        int iIDType = Util.getIDType(m_Selectlist.get(index).getItemId());

        // Types 5 and 9 are cast to FriendProfile. The shown name comes from Util.getNameOrAlias
        // for the current profile, not from the item's own name.
        if (Util.getIDType(m_Selectlist.get(index).getItemId()) == 5 || Util.getIDType(this.m_Selectlist.get(index).getItemId()) == 9)
        {
            String displayName = Util.getNameOrAlias(m_Selectlist.get(index).getItemId(), Util.getCurrentProfileId());

            viewHolder.name.setText(displayName);

            FriendProfile profile = (FriendProfile)m_Selectlist.get(index);

            // Picasso shows the default avatar while loading and after a failed load, and the
            // circle transform crops the image round.
            Picasso.with(Freepp.context).load(profile.getAvatarUrl()).transform(new ImageUtil.CircleTransform())
                    .placeholder(R.drawable.sidebar_avatar_individual_default).error(R.drawable.sidebar_avatar_individual_default).into(viewHolder.photo);

            // Set explicitly because the device branch makes the icon visible, and a recycled row
            // may still carry that state.
            viewHolder.deviceIcon.setVisibility(View.GONE);

        }
        else if ((Util.getIDType(m_Selectlist.get(index).getItemId()) == 23))
        {
            viewHolder.deviceIcon.setVisibility(View.GONE);
            // Type 23 shows the item's own name, with no alias lookup.
            String groupName = m_Selectlist.get(index).getItemName();

            viewHolder.name.setText(groupName);

            FriendProfile profile = (FriendProfile)m_Selectlist.get(index);
            // An empty URL skips Picasso and sets the default drawable directly.
            if (!TextUtils.isEmpty(profile.getAvatarUrl()))
            {
                Picasso.with(Freepp.context).load(profile.getAvatarUrl()).transform(new ImageUtil.CircleTransform())
                        .placeholder(R.drawable.sidebar_avatar_individual_default).error(R.drawable.sidebar_avatar_individual_default).into(viewHolder.photo);
            }
            else
            {
                viewHolder.photo.setImageResource(R.drawable.sidebar_avatar_individual_default);
            }

        }
        else if ((Util.getIDType(m_Selectlist.get(index).getItemId()) == 17
                || (Util.getIDType(m_Selectlist.get(index).getItemId()) == 13)))
        {
            String name;
            String url;

            // Items of types 13 and 17 must be BaseDevice instances for this cast.
            BaseDevice item = (BaseDevice)m_Selectlist.get(index);

            viewHolder.deviceIcon.setVisibility(View.VISIBLE);

            // The name falls back in order: the alias, then getDid when getId is empty, otherwise
            // getItemName.
            name = item.getAlias();
            Print.e(TAG , "设备名称 alias:    " + name);
            if (!TextUtils.isEmpty(name))
            {
                viewHolder.name.setText(name);
            }
            else
            {
                name = TextUtils.isEmpty(item.getId()) ? item.getDid() : item.getItemName();

                Print.e(TAG , "设备名称 name:    " + name);

                viewHolder.name.setText(name);
            }

            url = item.getItemAvatarUrl();
            // Devices show the camera icon when they have no URL, while an image loads, and after
            // a failed load.
            if (TextUtils.isEmpty(url))
            {
                viewHolder.photo.setImageResource(R.drawable.ico_category_camera);
            }
            else
            {
                Picasso.with(Freepp.context).load(url).transform(new ImageUtil.CircleTransform())
                        .placeholder(R.drawable.ico_category_camera).error(R.drawable.ico_category_camera).into(viewHolder.photo);
            }
        }

        if (null == m_Selectlist.get(index))
        {
            bindEmptyHeader(view);
        }
        else
        {
            // Header visibility is decided per row from m_alphaMap, after the content is bound.
            bindSectionHeader(view, index);
        }

        return view;
    }

    /**
     * Turns the row into a bare header that shows the current filter's title. The background is
     * INVISIBLE rather than GONE, so the row still takes its layout space.
     */
    private void bindEmptyHeader(View view)
    {
        ViewHolder cache = (ViewHolder)view.getTag();

        cache.catelogTextView.setText(mFilterSelection.get(mFilterMode));
        cache.catelogTextView.setVisibility(View.VISIBLE);
        cache.sectionView.setVisibility(View.VISIBLE);
        cache.sectionTextView.setVisibility(View.GONE);

        cache.listDivider.setVisibility(View.GONE);
        cache.backGround_view.setVisibility(View.INVISIBLE);
        cache.deviceIcon.setVisibility(View.GONE);

        // Hides the filter button when the app's current profile differs from the NIM account's
        // profile; otherwise the button keeps whatever visibility the recycled row had.
        if (!Util.getCurrentProfileId().equals(NIMAccountManager.getInstance().getCurrentAccount().getProfileId()))
        {
            cache.catelogFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * A header is shown only on the row whose position equals the first index recorded for its
     * section. Example: rows [new friend, friend, group, device] record '*' at 0, '#' at 1 and '.'
     * at 2. The device at 3 maps to '#', whose first index is 1, so it gets no header and shows a
     * divider instead.
     */
    private void bindSectionHeader(View view, int position)
    {
        ViewHolder cache = (ViewHolder)view.getTag();

        cache.backGround_view.setVisibility(View.VISIBLE);

        // Without section tags no header appears; every row shows its divider.
        if (m_isDisplaySectionTag == false)
        {
            cache.sectionView.setVisibility(View.GONE);
            cache.sectionTextView.setVisibility(View.GONE);
            cache.listDivider.setVisibility(View.VISIBLE);
            return;
        }

        char nSelectionName = Character.toUpperCase(getSectionForPosition(position));

        if (getPositionForSection(nSelectionName) == position)
        {
            if (nSelectionName == NEW_FRIEND_SELCTION)
            {
                cache.catelogTextView.setText(m_context.getString(R.string.STRID_055_032));
                cache.catelogTextView.setVisibility(View.VISIBLE);
                cache.sectionView.setVisibility(View.VISIBLE);
                cache.sectionTextView.setVisibility(View.GONE);
                cache.catelogFilterBtn.setVisibility(View.GONE);
            }
            else if (nSelectionName == GROUP_SELCTION)
            {
                // The group header shows groupCount from the full list, for example the title
                // followed by (3) for three groups.
                cache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)", m_context.getString(R.string.STRID_055_009), groupCount));
                cache.catelogTextView.setVisibility(View.VISIBLE);
                cache.sectionView.setVisibility(View.VISIBLE);
                cache.sectionTextView.setVisibility(View.GONE);
                cache.catelogFilterBtn.setVisibility(View.GONE);
            }
            else if (nSelectionName == DEFAULT_SELCTION)
            {
                // The default header shows the filter title and its count, and it is the only
                // header here that makes the filter button visible.
                cache.catelogTextView.setText(String.format(Locale.getDefault(), "%s(%d)",
                        getFilterTitle(mFilterMode), getFilterTitleNumber(mFilterMode)));
                cache.catelogTextView.setVisibility(View.VISIBLE);
                cache.sectionView.setVisibility(View.VISIBLE);
                cache.sectionTextView.setVisibility(View.GONE);
                cache.catelogFilterBtn.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            cache.catelogTextView.setVisibility(View.GONE);
            cache.sectionView.setVisibility(View.GONE);
            cache.sectionTextView.setVisibility(View.GONE);
            cache.listDivider.setVisibility(View.VISIBLE);
        }
    }

    private void filterFriends()
    {
        // Rebuilds m_Selectlist from m_friendlist for mFilterMode. Mode 2 keeps types 5 and 7.
        // Mode 1 keeps types 13, 17, 23 and 7. Any other title copies everything, so groups pass
        // both filters. The mode is matched through its title string, so an empty title list gives
        // the empty string and the full copy.
        m_Selectlist.clear();
        String selection = mFilterSelection.size() > mFilterMode && mFilterSelection.size() != 0 ? mFilterSelection.get(mFilterMode) : "";

        if (!isDisplayOnlyGroupTag){
            // Saved per profile, so the next adapter built for this profile starts in this mode.
            // With isDisplayOnlyGroupTag set, the mode is reset to 0 instead, after selection was
            // already taken from the old mode.
            Freepp.getConfig().put("key.friend.list.filter" + Util.getCurrentProfileId(), mFilterMode);
        }else{
            mFilterMode = 0;
        }

        if (selection.equals(m_context.getString(R.string.STRID_050_052)))
        {

            for (IItem friend : m_friendlist)
            {
                if (Util.getIDType(friend.getItemId()) == 5
                        || Util.getIDType(friend.getItemId()) == 7)
                {
                    m_Selectlist.add(friend);
                }
            }
        }
        else if (selection.equals(m_context.getString(R.string.STRID_056_010)))
        {
            for (IItem device : m_friendlist)
            {
                if (Util.getIDType(device.getItemId()) == 17
                        || Util.getIDType(device.getItemId()) == 13
                        || Util.getIDType(device.getItemId()) == 23
                        || Util.getIDType(device.getItemId()) == 7)
                {
                    m_Selectlist.add(device);
                }
            }
        }
        else
        {
            m_Selectlist = new ArrayList<>(m_friendlist);
        }

        if (!mFilterable)
        {
            return;
        }

        // a null entry stands for an empty placeholder row of the chosen filter
        if (mFilterMode == 1 && deviceCount == 0)
        {
            m_Selectlist.add(null);
        }
        else if (mFilterMode == 2 && friendCount == 0)
        {
            m_Selectlist.add(null);
        }
    }

    public int getPositionForSection(char section)
    {
        // The lookup ignores case. It returns -1 when no row carries the section; -1 never equals
        // a real position, so no header is shown.
        if (m_alphaMap.containsKey(Character.toUpperCase(section)))
        {
            return m_alphaMap.get(Character.toUpperCase(section));
        }
        else if (m_alphaMap.containsKey(Character.toLowerCase(section)))
        {
            return m_alphaMap.get(Character.toLowerCase(section));
        }
        else
        {
            return -1;
        }
    }

    public char getSectionForPosition(int position)
    {
        // Type 5 new friends map to '*', other type 5 to '.'-free '#', type 7 to '.', and every
        // other type to '#'. The row must be non-null, because calling getItemId on the
        // placeholder throws NullPointerException.
        char ret = DEFAULT_SELCTION;
        if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 5)
        {
            FriendProfile friend = (FriendProfile)m_Selectlist.get(position);

            if (friend.isNewFriend())
            {
                ret = NEW_FRIEND_SELCTION;
            }
            else
            {
                ret = DEFAULT_SELCTION;
            }

        }
        else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 7)
        {
            ret = GROUP_SELCTION;
        }
        else if (Util.getIDType(m_Selectlist.get(position).getItemId()) == 17
                || Util.getIDType(m_Selectlist.get(position).getItemId()) == 13
                || Util.getIDType(m_Selectlist.get(position).getItemId()) == 23)
        {
            ret = DEFAULT_SELCTION;
        }

        return ret;
    }

    private String getFilterTitle(int position)
    {

        String filterTitle;

        // Positions 1 and 2 give the device and friend titles; any other value, including 0, gives
        // the default title.
        switch (position)
        {
            case 1:
                filterTitle = m_context.getString(R.string.STRID_056_010);
                break;
            case 2:
                filterTitle = m_context.getString(R.string.STRID_050_052);
                break;
            default:
                filterTitle = m_context.getString(R.string.STRID_024_033);
                break;
        }
        return filterTitle;
    }

    private int getFilterTitleNumber(int position)
    {
        int showFilterTitleNumber;

        // Mode 0 and any unknown mode count friends plus devices and leave groups out; for
        // example, 4 friends and 2 devices show 6.
        switch (position)
        {
            case 1:
                showFilterTitleNumber = deviceCount;
                break;
            case 2:
                showFilterTitleNumber = friendCount;
                break;
            default:
                showFilterTitleNumber = friendCount + deviceCount;
                break;
        }

        return showFilterTitleNumber;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; the filter button is tinted
     * with the theme color once, when the holder is created.
     */
    class ViewHolder
    {
        public View backGround_view;
        public ImageView photo;
        public TextView name;
        public Button btnFreepp;
        public TextView sectionTextView;
        public TextView catelogTextView;
        public View sectionView;
        public View listDivider;
        public ImageView catelogFilterBtn;
        private RelativeLayout mLlCateLog;
        public RelativeLayout layout_btn;
        public ImageView deviceIcon;

        public ViewHolder(View view)
        {
            sectionView = view.findViewById(R.id.Layout_section);
            sectionTextView = (TextView)view.findViewById(R.id.section_textView);
            catelogTextView = (TextView)view.findViewById(R.id.catelog_textView);

            photo = (ImageView)view.findViewById(R.id.contact_photo);
            photo.setBackgroundColor(m_context.getResources().getColor(R.color.transparent));
            name = (TextView)view.findViewById(R.id.contact_name);
            btnFreepp = (Button)view.findViewById(R.id.freepp_call);
            listDivider = view.findViewById(R.id.list_divider);
            backGround_view = view.findViewById(R.id.Layout_ContactListItem);
            layout_btn = (RelativeLayout) view.findViewById(R.id.lay_item_freepp_call);

            catelogFilterBtn = (ImageView)view.findViewById(R.id.catelog_filter);

            mLlCateLog = (RelativeLayout)view.findViewById(R.id.ll_catelog);

            catelogFilterBtn.setColorFilter(ThemeUtils.getColorByIndex());

            deviceIcon = (ImageView)view.findViewById(R.id.device_icon);
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Only redraws without refiltering; when the source list changes, use
        // notifyFriendDataChanged.
        super.notifyDataSetChanged();

    }

    /**
     * Order matters. The counts must be set before filterFriends, whose placeholder check reads
     * them, and updataAlphaMap must follow the filter because it indexes the new m_Selectlist.
     * Example: 3 friends, 1 group and no devices in mode 1 give deviceCount 0, so the list becomes
     * [group, null].
     */
    public void notifyFriendDataChanged(List<IItem> dataList)
    {
        m_friendlist = dataList;

        int myFriendCount = 0;
        int myGroupCount = 0;
        int myDeviceCount = 0;
        for (IItem item : m_friendlist)
        {
            // Type 9, and any type not listed here, is counted in none of the totals.
            if (Util.getIDType(item.getItemId()) == 5)
            {
                myFriendCount++;
            }
            else if (Util.getIDType(item.getItemId()) == 7)
            {
                myGroupCount++;
            }
            else if (Util.getIDType(item.getItemId()) == 13
                    || Util.getIDType(item.getItemId()) == 17
                    || Util.getIDType(item.getItemId()) == 23)
            {
                myDeviceCount++;
            }

        }
        friendCount = myFriendCount;
        groupCount = myGroupCount;
        deviceCount = myDeviceCount;

        filterFriends();

        updataAlphaMap();
        notifyDataSetChanged();
    }

    private void updataAlphaMap()
    {
        // Records the first index of each section symbol, skipping null placeholders. Type 9 joins
        // '#'. The loop returns at the first item of any other unlisted type, so rows after it get
        // no entry and no header.
        m_alphaMap.clear();

        getFirstChar = false;

        for (int i = 0; i < m_Selectlist.size(); i++)
        {
            IItem item = m_Selectlist.get(i);
            if (item == null)
            {
                continue;
            }

            char fristName;
            if (Util.getIDType(item.getItemId()) == 5)
            {
                fristName = ((FriendProfile)item).isNewFriend() ? NEW_FRIEND_SELCTION : DEFAULT_SELCTION;
            }
            else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 7)
            {
                fristName = GROUP_SELCTION;
            }
            else if (Util.getIDType(m_Selectlist.get(i).getItemId()) == 17
                    || Util.getIDType(m_Selectlist.get(i).getItemId()) == 13
                    || Util.getIDType(m_Selectlist.get(i).getItemId()) == 23
                    || Util.getIDType(m_Selectlist.get(i).getItemId()) == 9)
            {
                fristName = DEFAULT_SELCTION;
            }
            else
            {
                return;
            }

            // Only the first index per symbol is kept; later rows of the same section do not
            // overwrite it.
            if (!m_alphaMap.containsKey(Character.toUpperCase(fristName)))
            {
                m_alphaMap.put(Character.toUpperCase(fristName), i);
            }
        }

    }

    private int dip2px(float dpValue)
    {
        float scale = m_context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 24dp at density 1.5 gives 36 + 0.5 = 36.5, which the cast
        // truncates to 36; at density 2 it gives 48.
        return (int)(dpValue * scale + 0.5f);
    }

    private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right)
    {
        ((View)view.getParent()).post(new Runnable()
        {

            @Override
            public void run()
            {
                Rect bounds = new Rect();
                // The button is enabled again each time this runs.
                view.setEnabled(true);
                view.getHitRect(bounds);

                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                if (View.class.isInstance(view.getParent()))
                {
                    ((View)view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

}
