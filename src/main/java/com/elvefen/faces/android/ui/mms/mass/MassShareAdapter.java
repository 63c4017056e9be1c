/*
 * Backs a selectable list of either friend profiles or groups, used to pick one target or several
 * targets for a share. setListData chooses which list is shown and sets the single selection. The
 * setSelectedConvId overloads set, toggle or replace the selected ids; in multi-choice types these
 * are kept in a list. getView reads that state each time a row is bound, filling in the name, the
 * avatar and the selection icon. The type passed to the constructor is fixed and decides whether
 * rows show the radio image or the check image.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MassShareAdapter extends BaseAdapter
{
    /**
     * Used as the log tag and also passed to ImageUtil as the tag for avatar loads.
     */
    private final String          TAG           = getClass().getSimpleName();
    /* private data sources */
    private List<FriendProfile> m_friendsData;

    /**
     * Items are cast to Group in getView, so this list must hold only Group objects.
     */
    private IndexedList m_GroupData;


    private Context               mContext;
    private NIMFriendManager m_friendmanager ;
    /**
     * Selection in single-choice mode, compared with a friend pid or a group id; null means
     * nothing is selected.
     */
    private String                mSelectedConvId = null;
    /**
     * Selection in the multi-choice types; toggling keeps each id at most once, but the list
     * overload copies whatever it is given.
     */
    private List<String>          mSelectedConvIdList = new ArrayList<String>();
    private List<String>          mSelectedAllIdList = new ArrayList<String>();
    /**
     * Holds the buffer of the row being bound and is overwritten on every getView call, so it is
     * only meaningful inside that call.
     */
    private ItemViewBuffer        mItemBuffer;

    /* current list: 1 shows friends, 3 shows groups */
    private int                   mCurrTag;
    private IndexedList                     mConvsData;
    public static final int  TYPE_SINGLE_CHOICE = 1;
    public static final int  TYPE_MULTI_CHOICE  = 2;
    public static final int  TYPE_MOMENT_MULTII_CHOICE  = 3;

    /**
     * Any value other than TYPE_SINGLE_CHOICE makes rows use the check image and
     * mSelectedConvIdList.
     */
    private  int type = TYPE_SINGLE_CHOICE;

    /**
     * Keeps the caller's list references and reads them on each getCount and getView call.
     * mCurrTag stays 0 until setListData is called, so the list is empty until then.
     */
    public MassShareAdapter(Context context , List<FriendProfile> m_friendsData , IndexedList m_GroupData,int type) {
        mContext = context;
        this.m_friendsData=m_friendsData;
        this.m_GroupData=m_GroupData;
        m_friendmanager=NIMFriendManager.getInstance();
        this.type = type;
    }

    /**
     * Only stores the state; it does not refresh any views itself.
     */
    public void setListData(int tag, String convId)
    {
        mCurrTag = tag;
        mSelectedConvId = convId;
    }

    /**
     * In multi-choice mode this toggles the id. For example, with [a] selected, passing a gives []
     * and passing b gives [a, b].
     */
    public void setSelectedConvId(String item)
    {

        if(type==TYPE_SINGLE_CHOICE){
            mSelectedConvId = item;
        }else {
            if(mSelectedConvIdList.contains(item)){
                mSelectedConvIdList.remove(item);
            }else{
                mSelectedConvIdList.add(item);
            }
        }

    }


    /**
     * Only removes the id, so passing an id that is not selected changes nothing.
     */
    public void setSelectedConvIdFriend(String convId){
        mSelectedConvIdList.remove(convId);
        Print.e(TAG,"mSelectedConvIdList"+mSelectedConvIdList);
    }

    public void setSelectedConvId()
    {

        mSelectedConvIdList.clear();
        Print.e(TAG,"mSelectedConvIdList"+mSelectedConvIdList);
    }

    /**
     * Copies the given ids into the adapter's own list, so later changes to the argument do not
     * affect the selection.
     */
    public void setSelectedConvId(List<String> mSelectedConvId)
    {
        mSelectedConvIdList.clear();
        mSelectedConvIdList.addAll(mSelectedConvId);
    }


    @Override
    public int getCount()
    {

        // A tag other than 1 or 3, including the initial 0, shows an empty list.
        if (mCurrTag == 1)
        {
            return m_friendsData.size();
        }
        else if (mCurrTag == 3)
        {
            return m_GroupData.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        if (mCurrTag == 1)
        {
            return m_friendsData.get(position);
        }
        else if (mCurrTag == 3)
        {
            return m_GroupData.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids are not stable when the data changes.
        return position ;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated only when there is no view to recycle. Its view lookups are cached
        // in the tag so that recycled rows skip findViewById.
        if (null == convertView)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_mass_listview_selected_item, null);
            mItemBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mItemBuffer);
        }
        else
        {
            mItemBuffer = (ItemViewBuffer)convertView.getTag();
        }
        String targetId ;
        if (1 == mCurrTag)
        {
            FriendProfile targetFriend = m_friendsData.get(position);
            // The caller's own profile id defaults to the current profile. It is replaced by the
            // friend setting's myProfileId when a setting exists, and getNameOrAlias then uses it
            // to pick the alias.
            String ProfileId =Util.getCurrentProfileId();
            String myid=ProfileId;
            String name="";
            if(targetFriend.getFriendSetting() != null){
                myid=targetFriend.getFriendSetting().getMyProfileId();
            }
            name= Util.getNameOrAlias(targetFriend.getPid(),myid);
            mItemBuffer.nameTV.setText(name);
            getMmsShowHeaderImg(mItemBuffer.headerPhotoView , targetFriend);
            if (type == TYPE_SINGLE_CHOICE){

                // Single choice matches on the friend's pid; a null mSelectedConvId marks every
                // row as not selected.
                if (null != mSelectedConvId && mSelectedConvId.equals(targetFriend.getPid()))
                {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.message_management_btn_check_1_h);
                }
                else
                {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.message_management_btn_check_1_n);
                }


            }else{
                // Visibility is set again on every bind because recycled rows keep whatever state
                // they had before.
                mItemBuffer.checked.setVisibility(View.VISIBLE);
                mItemBuffer.radio.setVisibility(View.GONE);

                targetId = targetFriend.getPid();
                if(mSelectedConvIdList.contains(targetId)){
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_h);
                }
                else{
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_n);
                }
                // Tints the current check drawable with the theme color, using SRC_ATOP so only
                // its opaque pixels are colored.
                mItemBuffer.checked.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);

            }
            mItemBuffer.underLine.setVisibility(View.VISIBLE);
            mItemBuffer.wholeLine.setVisibility(View.GONE);
            // Friend rows hide the message text.
            mItemBuffer.msgTV.setVisibility(View.GONE);




        }
        else if(3 == mCurrTag)
        {
            Group group = (Group) m_GroupData.get(position);
            String groupName = group.getGroupName();
            // Appends the member count, for example a group named Family with 5 members shows
            // "Family(5)". Locale.US keeps the digits in Western form.
            groupName = String.format(Locale.US, "%s(%d)", groupName , group.getMemberNumber());
            mItemBuffer.nameTV.setText(groupName);
            // The avatar comes from GroupManager's current groups, looked up by group id; when
            // that lookup gives null, the avatar step is skipped.
            Group selectGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(group.getGroupId());

            getMmsShowHeaderImg(mItemBuffer.headerPhotoView, selectGroup);

            if(type==TYPE_SINGLE_CHOICE){
                // Group rows in single-choice mode use the bg_radio drawables, not the check
                // drawables used for friend rows.
                if (null != mSelectedConvId && mSelectedConvId.equals(group.getGroupId()))
                {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
                }
                else
                {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
                }
            }else{
                if (!mSelectedConvIdList.contains(group.getGroupId()))
                {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_n);
                }
                else
                {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_h);
                }
                mItemBuffer.checked.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);

            }

            mItemBuffer.underLine.setVisibility(View.VISIBLE);
            mItemBuffer.wholeLine.setVisibility(View.GONE);





        }


        return convertView;
    }

    /* Buffer item view object */
    private class ItemViewBuffer
    {
        ImageView headerPhotoView;
        TextView nameTV;
        TextView msgTV;
        ImageView radio;
        ImageView underLine, wholeLine;
        ImageView checked;
        RelativeLayout rootView;

        /**
         * Looks up each child view once. It then shows either the check image or the radio image,
         * depending on the adapter's type.
         */
        public ItemViewBuffer(View base)
        {
            rootView = (RelativeLayout)base.findViewById(R.id.root);
            headerPhotoView = (ImageView)base.findViewById(R.id.headerphoto);
            nameTV = (TextView)base.findViewById(R.id.name);
            msgTV = (TextView)base.findViewById(R.id.msg);
            radio = (ImageView)base.findViewById(R.id.selectedimg);
            checked = (ImageView) base.findViewById(R.id.checkedimg);
            underLine = (ImageView)base.findViewById(R.id.underline);
            wholeLine = (ImageView)base.findViewById(R.id.whole_underline);
            if(type==TYPE_SINGLE_CHOICE){
                checked.setVisibility(View.GONE);
                radio.setVisibility(View.VISIBLE);
            }else{
                checked.setVisibility(View.VISIBLE);
                radio.setVisibility(View.GONE);
            }

        }
    }
    /**
     * Display user header photo
     *
     * @param view
     *            Display photo view
     * @param profile
     *            Target profile
     */
    private void getMmsShowHeaderImg(ImageView view , FriendProfile profile)
    {
        // A null profile leaves the image view untouched.
        if (null == profile)
        {
            return ;
        }

        // Sets the thumbnail path on the view, both as the plain tag and under R.id.img_path,
        // before showOrDownloadAvatar runs.
        view.setTag(AvatarManager.getAvatarThumbPath(profile.getPid()));
        view.setTag(R.id.img_path , AvatarManager.getAvatarThumbPath(profile.getPid()));
        ImageUtil.showOrDownloadAvatar(TAG , view , profile);

    }

    /**
     * Same as the profile variant, but the thumbnail path is keyed by the group id.
     */
    private void getMmsShowHeaderImg(ImageView view  , Group group)
    {
        if (null == group)
        {
            return ;
        }
        view.setTag(AvatarManager.getAvatarThumbPath(group.getGroupId()));
        view.setTag(R.id.img_path , AvatarManager.getAvatarThumbPath(group.getGroupId()));
        ImageUtil.showOrDownloadAvatar(TAG , view , group);
    }
}
