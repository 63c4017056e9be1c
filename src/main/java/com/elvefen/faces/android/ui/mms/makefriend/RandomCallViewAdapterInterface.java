/*
 * Renders server call-log entries in the same row layout used for local records: peer name, the
 * avatar's L URL, and a friend marker or add button chosen by the peer pid. Rows are recycled
 * through a ViewHolder kept in the view tag. The add button builds a profile from the log entry,
 * or looks up the stored friend profile, and starts the matching activity from the stored context.
 */
package com.elvefen.faces.android.ui.mms.makefriend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.elvefen.faces.android.ui.mms.makefriend.GetRandomCallHistoriesBean.GetRandomCallHistoriesRequest;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

public class RandomCallViewAdapterInterface extends BaseAdapter {

    private static final String TAG = RandomCallViewAdapterInterface.class.getSimpleName();
    Context mContext;
    List<RandomCallInfoDao> randomCallInfo;
    /**
     * Log entries as parsed from the history response. The list must be non-null, since getCount
     * reads its size directly.
     */
    private final List<GetRandomCallHistoriesRequest.RspBean.ValueBeanX.RltBean.ValueBean.CallLogsBean> callLogs;
    private final Set<String> currentFriendPidList;

    public RandomCallViewAdapterInterface(PeopleMetActivity mContext, List<GetRandomCallHistoriesRequest.RspBean.ValueBeanX.RltBean.ValueBean.CallLogsBean> logs, Set<String> currentFriendPidList) {
        this.callLogs=logs;
        this.mContext=mContext;
        this.currentFriendPidList=currentFriendPidList;
    }
    
    @Override
    public int getCount() {
        return callLogs.size();
    }
    
    @Override
    public Object getItem(int i) {
            // Returns no item and id 0, so callers must index callLogs themselves.
            return null;
        }
    
    @Override
    public long getItemId(int i) {
            return 0;
        }
    
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder ;
        // A row view is inflated only when none is recycled; a recycled view brings its holder in
        // the tag.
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
        holder.mTvName.setText(callLogs.get(i).getPeerName());
        Log.e(TAG, "getView: "+callLogs.get(i).getPeerName());
        // Requires every entry to have a non-null peer avatar object. Only its L URL is used: a
        // null or empty URL sets the default image, otherwise Picasso fits and circle-crops it
        // with the default as placeholder and error image.
        if (!TextUtils.isEmpty(callLogs.get(i).getPeerAvatar().getL())){
            Picasso.with(Freepp.context).load(callLogs.get(i).getPeerAvatar().getL())
                    .fit().transform(new ImageUtil.CircleTransform())
                    .placeholder(R.drawable.sidebar_avatar_individual_default)
                    .error(R.drawable.sidebar_avatar_individual_default).into(holder.mIvUrl);
        }else {
            holder.mIvUrl.setImageResource(R.drawable.sidebar_avatar_individual_default);
        }
        
        final String pid=callLogs.get(i).getPeer();
        // The peer pid selects the friend marker or the add button. Both visibilities are set on
        // every bind, so recycled rows show the right one.
        if (currentFriendPidList.contains(pid)){
            holder.mTvFriend.setVisibility(View.VISIBLE);
            holder.mTvAdd.setVisibility(View.GONE);
        }else {
            holder.mTvFriend.setVisibility(View.GONE);
            holder.mTvAdd.setVisibility(View.VISIBLE );
        }
        
        // Rebound on every getView call so the button on a recycled view refers to the entry now
        // at position i.
        holder.mTvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetRandomCallHistoriesRequest.RspBean.ValueBeanX.RltBean.ValueBean.CallLogsBean entity = callLogs.get(i);
                jumpAdd(entity,currentFriendPidList);
            }
        });

        return view;
    }
    
    /**
     * Same branching as the other adapter, but reading peer, peerName, peerCountry and the peer
     * avatar from the call-log entry.
     */
    private void jumpAdd(GetRandomCallHistoriesRequest.RspBean.ValueBeanX.RltBean.ValueBean.CallLogsBean randomCall,Set<String> currentFriendPidList){
        if (currentFriendPidList.contains(randomCall.getPeer())){
            List<FriendProfile> list = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
            FriendProfile friend = null;
            for (int i=0;i<list.size();i++){
                // The last matching stored profile is kept; if none matches, null is passed as the
                // Profile extra.
                if (list.get(i).getPid().equals(randomCall.getPeer())){
                    friend=list.get(i);
                }
            }
            Intent intent=new Intent(mContext, FriendInfoActivity.class); //activity跳轉
            intent.putExtra("Profile",friend);
            mContext.startActivity(intent);
        }else {
            FriendProfile friend=new FriendProfile();
            friend.setPid(randomCall.getPeer());
            friend.setName(randomCall.getPeerName());
            friend.setLocale(randomCall.getPeerCountry());
            String img = randomCall.getPeerAvatar().getL();
            // A null or empty avatar URL is stored as "". For example, a peer with no L URL gets
            // avatarUrl "" rather than null.
            if(!TextUtils.isEmpty(img)){
                friend.setAvatarUrl(img);
            }else{
                friend.setAvatarUrl("");
            }
            friend.generateSortKey();
            Intent intent = new Intent(mContext,FriendInvitationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("method","search");
            bundle.putString("sourceType", "nickname");
            bundle.putParcelable("remoteProfile", friend);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
            
        }
    }
    
    /**
     * Caches a row's avatar, friend marker, name and add button.
     */
    class ViewHolder{
        ImageView mIvUrl;
        TextView mTvFriend;
        TextView mTvName;
        ImageView mTvAdd;
    }
}
