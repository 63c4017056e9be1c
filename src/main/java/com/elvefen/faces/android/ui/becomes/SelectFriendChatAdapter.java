/*
 * Binds a list of friend profiles to selectable rows, each with a name, an avatar and a check
 * mark. getView reuses rows through an ItemViewBuffer stored as the view tag, resolves the display
 * name, loads the avatar and ticks the row when its pid is in the caller's selection list. In
 * new-conversation mode one specific profile is greyed out and disabled. The selection list is
 * read by reference and never changed here, so the caller's updates appear on the next bind.
 */
package com.elvefen.faces.android.ui.becomes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectFriendChatAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Pids of the selected friends, owned and changed by the caller and only read here.
     */
    private List<String> mSelectedNumber;


    private boolean mNewConv = false;
    private List<FriendProfile> m_friendtData;
/**
 * Holds the row being bound and is reassigned on every getView call, and getMmsShowHeaderImg reads
 * it, so that helper is meaningful only during getView.
 */
private ItemViewBuffer mItemBuffer;

    public SelectFriendChatAdapter(Context context, List<String> selectedNumber, List<FriendProfile> datas, boolean newConv) {
        this.mContext = context;
        this.mSelectedNumber = selectedNumber;
        this.m_friendtData = datas;
        // When true, enables the rule in getView that greys out and disables one specific profile
        // row.
        mNewConv = newConv;
    }

    @Override
    public int getCount() {
        return m_friendtData.size();
    }

    @Override
    public Object getItem(int position) {
        return m_friendtData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across setList.
        return position;
    }

    public void setList(List<FriendProfile> list) {
		// Only the reference is swapped, so the caller must call notifyDataSetChanged for the list
		// to redraw.
		m_friendtData = list;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_listview_selected_item, null);
            mItemBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mItemBuffer);
        } else {
            mItemBuffer = (ItemViewBuffer) convertView.getTag();
        }

        FriendProfile data = m_friendtData.get(position);
        String numberSn = Util.getCurrentProfileId();
        String name = Util.getNameOrAlias(data.getPid(), numberSn);
        // A null name shows a fixed string resource, and any other name goes through getRobotName
        // with the resolved name as its fallback.
        if (name == null) {
            mItemBuffer.nameTV.setText(R.string.STRID_050_067);
        } else {
            name = DeviceManager.getInstance().getRobotName(data.getPid(), name);
            mItemBuffer.nameTV.setText(name);
        }
        getMmsShowHeaderImg(mItemBuffer.headerPhotoImg, data.getPid(), data);

        // A null or empty selection list leaves every row unchecked.
        if (mSelectedNumber != null && mSelectedNumber.size() > 0 && mSelectedNumber.contains(data.getPid())) {
            mItemBuffer.checkBox.setImageResource(R.drawable.message_management_btn_check_1_h);
        } else {
            mItemBuffer.checkBox.setImageResource(R.drawable.message_management_btn_check_1_n);
        }
		//设置主题色
		mItemBuffer.checkBox.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
        if(position == m_friendtData.size()-1){
            mItemBuffer.underLine.setVisibility(View.VISIBLE);
            mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
        }else {
            mItemBuffer.underLine.setVisibility(View.VISIBLE);
            mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
        }

        // All three conditions must hold: new-conversation mode, an ID type of 23 and a pid equal
        // to this fixed id.
        if(mNewConv && Util.getIDType(data.getPid())==23
                && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(data.getPid())){
            convertView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.RGB_d5d5d5));
            // Recycled rows are re-enabled in the else branch, so a row reused after this one is selectable.
            convertView.setEnabled(false);
        }else{
          // A recycled view may have been greyed and disabled for the special row, so both the
          // background and the enabled state are reset here.
          setBackgroundDrawable(convertView,ContextCompat.getDrawable(mContext,R.drawable.mms_listview_item_bg));
          convertView.setEnabled(true);
        }
        return convertView;
    }

    private void getMmsShowHeaderImg(ImageView headerImg, String pid, FriendProfile data) {
        AvatarManager.getDefaultAvatar(pid);
        // With a URL, Picasso loads it circle-cropped with the default individual avatar as
        // placeholder and error image. Without one, ImageUtil's loader is given the profile, and
        // in both cases the image goes into the current row's avatar view.
        if (data.getAvatarUrl() != null) {
            Picasso.with(Freepp.context).load(data.getAvatarUrl())
                    .transform(new ImageUtil.CircleTransform()).placeholder(R.drawable.sidebar_avatar_individual_default).error(R.drawable.sidebar_avatar_individual_default).into(mItemBuffer.headerPhotoImg);
        } else {
        ImageUtil.imageLoaderAvatar(SelectFriendChatAdapter.class.getName(), mItemBuffer.headerPhotoImg, data);
        }
    }
    private void setBackgroundDrawable(View v,Drawable d){
        // View.setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16){
            v.setBackgroundDrawable(d);
        }else{
            v.setBackground(d);
        }
    }
    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ItemViewBuffer {
        ImageView headerPhotoImg;
        TextView nameTV;
        ImageView checkBox;
        ImageView underLine,wholeLine;

        ItemViewBuffer(View mView) {
            headerPhotoImg = (ImageView) mView.findViewById(R.id.headerphoto);
            nameTV = (TextView) mView.findViewById(R.id.name);
            checkBox = (ImageView) mView.findViewById(R.id.selectedimg);
            underLine = (ImageView) mView.findViewById(R.id.underline);
            wholeLine = (ImageView) mView.findViewById(R.id.whole_underline);
        }
    }

}
