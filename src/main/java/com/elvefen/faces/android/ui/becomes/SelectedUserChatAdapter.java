/*
 * Shows one avatar per selected key, with each key resolved through an IndexedList to a
 * FriendProfile, a Conversation or a Group to choose the image. Every bind first resets the image
 * to defaults and then overrides it with whatever the key resolves to, so recycled rows never keep
 * a previous avatar. The item count follows the caller's selection list, which is held by
 * reference.
 */
package com.elvefen.faces.android.ui.becomes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class SelectedUserChatAdapter extends BaseAdapter {
    private final static String TAG = SelectedUserChatAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Keys in display order, and the item count is this list's size.
     */
    private List<String> mSelectedDatas;
    /**
     * May be null, in which case every key other than "+1" shows the generic individual avatar.
     */
    private IndexedList m_friendData;
    /**
     * Holder of the row being bound, reassigned on every getView call.
     */
    private ItemViewBuffer mViewBuffer;


    public SelectedUserChatAdapter(Context context, List<String> strings, IndexedList friendData) {
        this.mContext = context;
        this.mSelectedDatas = strings;
        this.m_friendData = friendData;
    }

    @Override
    public int getCount() {
        return mSelectedDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mSelectedDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when the selection list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.selected_convuser_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }

        String selectdata = mSelectedDatas.get(position);
        // Resets a recycled row's image before anything else, and the "+1" entry keeps this
        // default.
        ImageUtil.imageLoaderDisplayDrawble(TAG, mViewBuffer.headerImg, R.drawable.ic_selecteduser_default_headerimg, R.drawable.ic_selecteduser_default_headerimg);

        // "+1" is the add-member entry and keeps the default image
        if (!selectdata.equals("+1")) {
            // The generic avatar is set first and stays if the lookup below finds nothing.
            mViewBuffer.headerImg.setImageResource(R.drawable.sidebar_avatar_individual_default);
            if (m_friendData != null) {
                FriendProfile data = null;
                // The type of the indexed entry picks the path. A FriendProfile is used as is, a
                // type-1 Conversation is queried as a friend profile under the current profile id,
                // and other conversation types and Group entries load a group avatar directly.
                if (m_friendData.get(selectdata) instanceof FriendProfile) {
                    data = (FriendProfile) m_friendData.get(selectdata);
                } else if (m_friendData.get(selectdata) instanceof Conversation) {
                    Conversation conversation = (Conversation) m_friendData.get(selectdata);
                    if (conversation.getConvType() == 1) {
                        data = NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), conversation.getConvId());
                    }else{
                        Group data1 = (Group) GroupManager.getInstance().getCurrentGroups().get(conversation.getConvId());
                        ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, data1);
                    }
                } else if (m_friendData.get(selectdata) instanceof Group) {
                    // The avatar comes from the Group that GroupManager currently holds for this
                    // id, not from the indexed entry itself.
                    Group data1 = (Group) GroupManager.getInstance().getCurrentGroups().get(((Group) m_friendData.get(selectdata)).getGroupId());
                    ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, data1);
                }
                // data stays null on the group paths and when the friend query returns nothing, so
                // only the profile paths reach this load.
                if (data != null) {
                    ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, data);
                }
            }
        }
        return convertView;
    }


    private class ItemViewBuffer {
        ImageView headerImg;

        ItemViewBuffer(View mContactView) {
            headerImg = (ImageView) mContactView.findViewById(R.id.select_contact_photo);
        }
    }
}
