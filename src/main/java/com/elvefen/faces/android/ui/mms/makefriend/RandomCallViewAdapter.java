/*
 * Adapts the activity's random-call records into list rows showing avatar, name, and either a
 * friend marker or an add button. Views are recycled through a ViewHolder kept in each row view's
 * tag. The add button runs the same friend-or-invite navigation as the activity's row click,
 * starting activities from the stored context.
 */
package com.elvefen.faces.android.ui.mms.makefriend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.mms.makefriend.Dao.RandomCallInfoDao;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

public class RandomCallViewAdapter extends BaseAdapter {

    private static final String TAG = RandomCallViewAdapter.class.getSimpleName();
     /**
      * Used to inflate rows and to start the target activities.
      */
     Context mContext;
    /**
     * Held as passed, so the adapter and the activity read the same list.
     */
    List<RandomCallInfoDao> randomCallInfo;
    /**
     * Each row's pid is tested against this set to pick between the friend marker and the add
     * button.
     */
    private final Set<String> currentFriendPidList;

    public RandomCallViewAdapter(PeopleMetActivity mContext, List<RandomCallInfoDao> randomCallInfo, Set<String> currentFriendPidList) {
        this.randomCallInfo=randomCallInfo;
        this.mContext=mContext;
        this.currentFriendPidList=currentFriendPidList;
    }
    
    @Override
    public int getCount() {
        return randomCallInfo.size();
    }
    
    /**
     * Returns no item and id 0. Row clicks in the activity index its own list instead of asking
     * the adapter.
     */
    @Override
    public Object getItem(int i) {
            return null;
        }
    
    @Override
    public long getItemId(int i) {
            return 0;
        }
    
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder ;
        // A row view is inflated and its child views looked up only when no recycled view is
        // offered; otherwise the cached holder is taken from the tag.
        if (view==null){
            holder = new ViewHolder();
            view= LayoutInflater.from(mContext).inflate(R.layout.item_list_random_call,viewGroup,false);
            holder.mIvUrl= (ImageView)view.findViewById(R.id.iv_url);
            holder.mTvFriend=(TextView)view.findViewById(R.id.tv_random_friend);
            holder.mTvName=(TextView)view.findViewById(R.id.tv_random_call_name);
            holder.mTvAdd=(ImageView) view.findViewById(R.id.iv_random_call_add);
            view.setTag(holder);
        }else {
            holder=(ViewHolder)view.getTag();
        }
        holder.mTvName.setText(randomCallInfo.get(i).getName());
        Print.e(TAG, "getView: "+randomCallInfo.get(i).getName());
        // A null or empty URL gets the default avatar directly. This also replaces an image left
        // on a recycled row. Otherwise Picasso fits and circle-crops the image, using the default
        // while loading and on error.
        if (!TextUtils.isEmpty(randomCallInfo.get(i).getUrl())){
            Picasso.with(Freepp.context).load(randomCallInfo.get(i).getUrl())
                    .fit().transform(new ImageUtil.CircleTransform())
                    .placeholder(R.drawable.sidebar_avatar_individual_default)
                    .error(R.drawable.sidebar_avatar_individual_default).into(holder.mIvUrl);
        }else {
            holder.mIvUrl.setImageResource(R.drawable.sidebar_avatar_individual_default);
        }
        
        final String pid=randomCallInfo.get(i).getPid();
        // Exactly one of the two markers is visible. Both are set on every bind, so a recycled row
        // never keeps the previous row's state.
        if (currentFriendPidList.contains(pid)){
            holder.mTvFriend.setVisibility(View.VISIBLE);
            holder.mTvAdd.setVisibility(View.GONE);
        }else {
            holder.mTvFriend.setVisibility(View.GONE);
            holder.mTvAdd.setVisibility(View.VISIBLE );
        }
        
        // The listener is replaced on every bind so a recycled button acts on the record now at
        // position i.
        holder.mTvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RandomCallInfoDao entity = randomCallInfo.get(i);
                jumpAdd(entity,currentFriendPidList);
            }
        });

        return view;
    }
    
    /**
     * Friends open the info screen with their stored profile. Others get a profile built from the
     * record and open the invitation screen as a nickname search.
     */
    private void jumpAdd(RandomCallInfoDao randomCall,Set<String> currentFriendPidList){
        if (currentFriendPidList.contains(randomCall.getPid())){
            List<FriendProfile> list = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
            FriendProfile friend = null;
            // The last matching profile wins; with no match the extra is null.
            for (int i=0;i<list.size();i++){
                if (list.get(i).getPid().equals(randomCall.getPid())){
                    friend=list.get(i);
                }
            }
            Intent intent=new Intent(mContext, FriendInfoActivity.class); //activity跳轉
            intent.putExtra("Profile",friend);
            mContext.startActivity(intent);
        }else {
            FriendProfile friend=new FriendProfile();
            friend.setPid(randomCall.getPid());
            friend.setName(randomCall.getName());
            friend.setLocale(randomCall.getCountry());
            friend.setAvatarUrl(randomCall.getUrl());
            friend.generateSortKey();
            Intent intent = new Intent(mContext,FriendInvitationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("method","search");
            bundle.putString("sourceType", "nickname");
            bundle.putParcelable("remoteProfile", friend);
            FileLog.log(TAG,"圖標點擊-----friend:   "+friend);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
            
        }
    }
    
    /**
     * Caches the four child views of a row so getView skips the lookups on recycled views.
     */
    class ViewHolder{
        ImageView mIvUrl;
        TextView mTvFriend;
        TextView mTvName;
        ImageView mTvAdd;
    }
}
