/*
 * Feeds a share-target list that shows one of three data sets (friends, recent conversations or
 * groups) and marks which targets are selected. The constructor receives all three lists once.
 * setListData picks the active set and replaces the single selection; the caller then has to
 * refresh the list so that getCount, getItem and getView all read the new set. Selection is kept
 * in mSelectedConvId in single-choice mode and in mSelectedConvIdList in the multi-choice modes.
 * getView fills each row through an ItemViewBuffer and loads avatars through the two
 * getMmsShowHeaderImg overloads.
 */
package com.elvefen.faces.android.ui.mms.share;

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
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Adapter for listview to show data
 * 
 */
public class ShareAdapter extends BaseAdapter {
    /**
     * Used as the log tag and also passed to ImageUtil.showOrDownloadAvatar.
     */
    private final String TAG = getClass().getSimpleName();
    private NIMFriendManager m_friendmanager;

    /**
     * Holder of the row being bound. Every getView call overwrites it, so it only refers to the
     * right row during that call.
     */
    private ItemViewBuffer mItemBuffer;
    private Context mContext;
    private List<FriendProfile> m_friendsData;
    private IndexedList mConvsData;
    private IndexedList m_GroupData;
    /**
     * Set only by setListData. It starts at 0, so the list is empty until setListData is called
     * with 1, 2 or 3.
     */
    private int mCurrTag;
    /**
     * Single-choice selection, compared against a friend pid, a conversation id or a group id
     * depending on the active tag.
     */
    private String mSelectedConvId = null;
    /**
     * Multi-choice selection. It is not cleared when the tag changes, so it can hold friend pids,
     * conversation ids and group ids at the same time.
     */
    private List<String> mSelectedConvIdList = new ArrayList<String>();

    /**
     * Only TYPE_SINGLE_CHOICE is tested anywhere, so both TYPE_MULTI_CHOICE and
     * TYPE_MOMENT_MULTII_CHOICE behave as multi-choice.
     */
    private int type = 1;
    public static final int TYPE_SINGLE_CHOICE = 1;
    public static final int TYPE_MULTI_CHOICE = 2;
    public static final int TYPE_MOMENT_MULTII_CHOICE = 3;

    /**
     * The three lists are stored by reference, so changes the caller makes to them appear the next
     * time the list is redrawn.
     */
    public ShareAdapter(Context context, List<FriendProfile> friendData, IndexedList convsData,
            IndexedList groupdata, int mType) {

        mContext = context;
        m_friendsData = friendData;
        mConvsData = convsData;
        m_GroupData = groupdata;
        m_friendmanager = NIMFriendManager.getInstance();
        type = mType;

    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list after switching
     * tags.
     */
    public void setListData(int tag, String convId) {
        mCurrTag = tag;
        mSelectedConvId = convId;
    }

    /**
     * In multi-choice mode this toggles the id. For example, calling it twice with "abc" adds the
     * id and then removes it. In single-choice mode the id simply replaces the previous one.
     */
    public void setSelectedConvId(String convId) {
        if (type == TYPE_SINGLE_CHOICE) {
            mSelectedConvId = convId;
        } else {
            if (!mSelectedConvIdList.contains(convId)) {
                mSelectedConvIdList.add(convId);
            } else {
                mSelectedConvIdList.remove(convId);
            }
        }

    }

    // tag 1: friends, 2: recent conversations, 3: groups
    public int getCount() {
        if (mCurrTag == 1) {
            return m_friendsData.size();
        } else if (mCurrTag == 2) {
            return mConvsData.size();
        } else if (mCurrTag == 3) {
            return m_GroupData.size();
        }
        // Any tag other than 1, 2 or 3 gives an empty list.
        return 0;
    }

    public Object getItem(int position) {
        if (mCurrTag == 1) {
            return m_friendsData.get(position);
        } else if (mCurrTag == 2) {
            return mConvsData.get(position);
        } else if (mCurrTag == 3) {
            return m_GroupData.get(position);
        }
        // Returns null for an unknown tag, which matches the zero count from getCount.
        return null;
    }

    /**
     * Positions serve as ids, so ids are not stable when the tag or the data changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets a buffer stored as its view tag; a recycled row reuses that buffer, so
        // the child-view lookups run once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.mms_listview_selected_item, null);
            mItemBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mItemBuffer);

        } else {
            mItemBuffer = (ItemViewBuffer) convertView.getTag();
        }
        if (mCurrTag == 1) {
            FriendProfile profile = m_friendsData.get(position);

            String currentProfileId = Util.getCurrentProfileId();
            String myProfileId = null;
            // The friend's own setting decides which of the user's profiles the name or alias is
            // resolved against. Without a setting, the current profile is used.
            if (profile.getFriendSetting() != null)
                myProfileId = profile.getFriendSetting().getMyProfileId();
            else
                myProfileId = currentProfileId;

            String name = Util.getNameOrAlias(profile.getPid(), myProfileId);

            mItemBuffer.nameTV.setText(name);
            getMmsShowHeaderImg(mItemBuffer.headerPhotoView, profile);
            if (type == TYPE_SINGLE_CHOICE) {
                // The radio shows as pressed only when the stored id equals this friend's pid.
                if (mSelectedConvId != null && mSelectedConvId.equals(profile.getPid())) {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
                } else {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
                }
            } else {
                if (!mSelectedConvIdList.contains(profile.getPid())) {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_n);
                } else {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_h);
                }
                // The tint is applied after setImageResource because setting the image replaces
                // the drawable.
                mItemBuffer.checked.getDrawable().setColorFilter(
                        ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
            }
            // The message line is hidden for friends; the conversation branch makes it visible
            // again when a last message exists.
            mItemBuffer.msgTV.setVisibility(View.GONE);
        } else if (mCurrTag == 2) {
            Conversation conv = (Conversation) mConvsData.get(position);
            Print.d(TAG, "[ConvType]" + conv.getConvType());

            // conversation type 1: single chat, 2: group chat
            if (conv.getConvType() == 1) {
                // Reads the current profile id from config, falling back to the pid of the first
                // local profile. At least one local profile must therefore exist.
                String myProfiledId = Freepp
                        .getConfig()
                        .getString(
                                "key.current.profile.id",
                                ((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(0))
                                        .getPid());

                // Looks up the friend by the user's profile id and the conversation id, which
                // serves as the peer's pid here.
                FriendProfile friend = m_friendmanager.queryFriendsProfile(myProfiledId,
                        conv.getConvId());
                // A conversation with no matching friend profile falls back to the conversation id.
                String name = Util.getNameOrAlias(friend != null ? friend.getPid() : conv.getConvId(),
                        Util.getCurrentProfileId());

                mItemBuffer.nameTV.setText(name);

                // When no friend is found, this overload does nothing and leaves the image view
                // unchanged.
                getMmsShowHeaderImg(mItemBuffer.headerPhotoView, friend);

                if (conv.getLastMsg() != null) {
                    Print.d(TAG, conv.getLastMsg().getContent());
                    mItemBuffer.msgTV.setText(conv.getLastMsg().getLastMsgContent(mContext,
                            conv.getLastMsg()));
                } else {
                    mItemBuffer.msgTV.setVisibility(View.GONE);
                }
            } else if (conv.getConvType() == 2) {
                String groupName = conv.getConvName();

                // Looks up the group among the current groups by conversation id. The result is
                // null if the group is not among them.
                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(conv.getConvId());

                int count = 0;
                // Member pids appear to exclude the current user, hence the extra one: three pids
                // show as "(4)"; without pids the group's stored member count is used when the
                // group is present in current groups.
                if (conv.getConvUserPids() != null && conv.getConvUserPids().size() != 0) {

                    count = conv.getConvUserPids().size() + 1;
                } else if (group != null) {
                    count = group.getMemberNumber();
                }

                // Locale.US keeps the count in ASCII digits on every device. For example, a group
                // name of "Team" with a count of 4 shows as "Team(4)".
                String convName = String.format(Locale.US, "%s(%d)", groupName, count);
                mItemBuffer.nameTV.setText(convName);
                getMmsShowHeaderImg(mItemBuffer.headerPhotoView, group);
            }
            // This step covers both conversation types. It sets the text back to VISIBLE because a
            // recycled row may still have it GONE from the friend tab.
            if (conv.getLastMsg() != null) {
                mItemBuffer.msgTV.setVisibility(View.VISIBLE);
                Print.d(TAG, conv.getLastMsg().getContent());
                mItemBuffer.msgTV.setText(conv.getLastMsg().getLastMsgContent(mContext,
                        conv.getLastMsg()));
            } else {
                mItemBuffer.msgTV.setVisibility(View.GONE);
            }

            if (type == TYPE_SINGLE_CHOICE) {
                // In the conversation tab, selection is matched by conversation id.
                if (mSelectedConvId != null && mSelectedConvId.equals(conv.getConvId())) {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
                } else {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
                }
            } else {
                if (!mSelectedConvIdList.contains(conv.getConvId())) {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_n);
                } else {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_h);
                }
                mItemBuffer.checked.getDrawable().setColorFilter(
                        ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
            }
        } else if (mCurrTag == 3) {
            Group group = (Group) m_GroupData.get(position);
            String groupName = group.getGroupName();
            // Unlike the conversation tab, this count always comes from the group's stored member
            // number.
            String convName = String.format(Locale.US, "%s(%d)", groupName, group.getMemberNumber());
            mItemBuffer.nameTV.setText(convName);
            // The avatar comes from the current-groups entry with the same id. If the group is no
            // longer current, the avatar is left unchanged.
            Group newgroup = (Group) GroupManager.getInstance().getCurrentGroups().get(group.getGroupId());
            getMmsShowHeaderImg(mItemBuffer.headerPhotoView, newgroup);

            if (type == TYPE_SINGLE_CHOICE) {
                // In the group tab, selection is matched by group id.
                if (mSelectedConvId != null && mSelectedConvId.equals(group.getGroupId())) {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
                } else {
                    mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
                }
            } else {
                if (!mSelectedConvIdList.contains(group.getGroupId())) {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_n);
                } else {
                    mItemBuffer.checked.setImageResource(R.drawable.message_management_btn_check_1_h);
                }
                mItemBuffer.checked.getDrawable().setColorFilter(
                        ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return convertView;
    }

    // Holds the item's child views to avoid repeated lookups
    private class ItemViewBuffer {
        RelativeLayout rootView;
        ImageView headerPhotoView;
        TextView nameTV;
        TextView msgTV;
        ImageView radio;
        ImageView checked;
        ImageView underLine;
        ImageView wholeLine;

        public ItemViewBuffer(View listItem) {
            rootView = (RelativeLayout) listItem.findViewById(R.id.root);
            headerPhotoView = (ImageView) listItem.findViewById(R.id.headerphoto);
            nameTV = (TextView) listItem.findViewById(R.id.name);
            msgTV = (TextView) listItem.findViewById(R.id.msg);
            radio = (ImageView) listItem.findViewById(R.id.selectedimg);
            checked = (ImageView) listItem.findViewById(R.id.checkedimg);
            underLine = (ImageView) listItem.findViewById(R.id.underline);
            wholeLine = (ImageView) listItem.findViewById(R.id.whole_underline);

            if (type == TYPE_SINGLE_CHOICE) {
                checked.setVisibility(View.GONE);
                radio.setVisibility(View.VISIBLE);
            } else {
                checked.setVisibility(View.VISIBLE);
                radio.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show the avatar of the given friend in the image view
     * 
     * @param imageView
     * @param fp
     */
    private void getMmsShowHeaderImg(ImageView imageView, FriendProfile fp) {

        if (fp != null) {
            // Both the plain tag and the R.id.img_path tag hold the thumbnail path, and they are
            // set before the avatar load starts.
            imageView.setTag(AvatarManager.getAvatarThumbPath(fp.getPid()));
            imageView.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(fp.getPid()));
            ImageUtil.showOrDownloadAvatar(TAG, imageView, fp);
        }
    }

    /**
     * The group avatar is keyed by group id instead of a pid, and null groups are skipped.
     */
    private void getMmsShowHeaderImg(ImageView imageView, Group group) {
        if (group != null) {
            imageView.setTag(AvatarManager.getAvatarThumbPath(group.getGroupId()));
            imageView.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(group.getGroupId()));
            ImageUtil.showOrDownloadAvatar(TAG, imageView, group);
        }
    }
}
