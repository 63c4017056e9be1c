/*
 * Turns a list of group members into avatar-and-name cells for a grid. The ID type that
 * Util.getIDType reports picks how each cell is drawn: device members show their first robot's
 * name, and profile members show a name or alias. When a type-5 profile has no known name, a
 * SearchProfile request is posted through OkGo. Once GroupManager has stored the profile from the
 * reply, the cell's name is filled in. The IDs "+1" and "+2" become add and kick buttons instead
 * of members. The itemId kept on each ViewHolder is what links a late reply to the cell that asked
 * for it.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.SearchProfile.ResponseSearchProfile;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagerAdapter extends BaseAdapter {


	/**
	 * Holds the caller's list by reference, so later changes to that list show up on the next
	 * redraw.
	 */
	private List<IItem> mAllData;

	private Context mContext;
	/**
	 * Read when a search reply arrives, not when the search was sent, so a RefreshList in between
	 * changes which group the profile is stored under.
	 */
	private String mGroupId;



	private ItemViewBuffer mItemBuffer;


	public GroupManagerAdapter(Context context,List<IItem> list,String groupId) {
		super();
		mContext = context;
		mAllData = list;
		mGroupId = groupId;

	}

	@Override
	public int getCount() {
		// The list must be non-null here; the null check in getView does not cover this call.
		return mAllData.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the ID, so IDs are not stable when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell gets its views looked up once and cached in a ViewHolder tag; a recycled cell
		// reuses that holder.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.groupmanager_gridview_item, null);
			holder = new ViewHolder();
			holder.headerImgView = (ImageView)convertView.findViewById(R.id.headerimg);
			holder.nameTV = (TextView)convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty or null list leaves the cell as inflated or recycled.
		if (mAllData != null && mAllData.size() > 0) {
			IItem item = mAllData.get(position);
			String itemId = item.getItemId();
			// Recorded before any search is started, so name() can later tell whether this holder
			// still shows the same member.
			holder.itemId = itemId;




			Print.d(GroupMemberActivity.TAG,"群成员页面 群成员ID-----：  "+itemId);
			/*群成员为设备*/
			if (Util.getIDType(itemId) == 13) {
				BaseDevice device = (BaseDevice)item;
				String deviceName = "";
				if (null != device && null != device.getMainRobot()) {
					// Reads the first entry of getRobotList, so that list must have an entry
					// whenever getMainRobot is non-null.
					deviceName = ((BaseRobot)device.getRobotList().get(0)).getName();
				}
				holder.nameTV.setVisibility(View.VISIBLE);

				Print.d(GroupMemberActivity.TAG,"群成员页面 群成员名字-----设备：  "+deviceName);
				if(!TextUtils.isEmpty(deviceName)){
					holder.nameTV.setText(deviceName);
				}else{
					holder.nameTV.setText(R.string.STRID_050_067);
				}
				getMmsShowHeaderImg(holder.headerImgView,item);
			} else if(Util.getIDType(itemId) == 5) {
				// Type 5 is handled as a profile; this is the only branch that falls back to a
				// network search.
				BaseProfile profile = (BaseProfile)item;

				String profileName = "";
				if (null != profile) {
					profileName = Util.getNameOrAlias(itemId, Util.getCurrentProfileId()); /** 根据好友ID获取名字 */
				}
				holder.nameTV.setVisibility(View.VISIBLE);

				Print.d(GroupMemberActivity.TAG,"群成员页面 群成员好友名字------人：  "+profileName);
				if(!TextUtils.isEmpty(profileName)){
					// The text shown is whatever DeviceManager.getRobotName returns for the
					// profile's pid and the resolved name.
					holder.nameTV.setText(DeviceManager.getInstance().getRobotName(profile.getPid(), profileName));
				}else{
					// With no local name, one result (limit 1, start 0) is searched for by pid.
					// The text is set later by name(), once the reply has been stored.
					SearchProfile(Util.getCurrentProfileId(),1,0,itemId,mGroupId,"",0,holder);
				}
				getMmsShowHeaderImg(holder.headerImgView,item);
			} else if(Util.getIDType(itemId) == 23) {
				// Type 23 reads the name the same way as type 5 but shows the fallback string
				// instead of searching.
				BaseProfile profile = (BaseProfile)item;
				String profileName = "";
				if (null != profile) {
					profileName = Util.getNameOrAlias(itemId, Util.getCurrentProfileId()); /** 根据好友ID获取名字 */
				}
				holder.nameTV.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(profileName)){
					holder.nameTV.setText(DeviceManager.getInstance().getRobotName(profile.getPid(), profileName));
				}else{
					holder.nameTV.setText(R.string.STRID_050_067);
				}
				getMmsShowHeaderImg(holder.headerImgView,item);
			} else {
				// "+1" and "+2" are action cells; both tags are set to the marker so click code
				// can read it from either key.
				if (itemId.equals("+1")) {
					holder.nameTV.setText(R.string.STRID_080_005);
					holder.headerImgView.setImageResource(R.drawable.message_management_btn_add);
					holder.headerImgView.setTag("+1");
					holder.headerImgView.setTag(R.id.img_path, "+1");
				} else if (itemId.equals("+2")) {
					holder.nameTV.setText(R.string.STRID_050_008);
					holder.headerImgView.setImageResource(R.drawable.message_management_btn_kick);
					holder.headerImgView.setTag("+2");
					holder.headerImgView.setTag(R.id.img_path, "+2");
				}
			}
		}

		return convertView;
	}


	/**
	 * Builds the nested request {uid, tok, req:{type "PFL", value:{cid, tag 1, pid, cmd:{type
	 * "SearchProfile", value:{param:{field "pid", value target}, limit, start}}}}}. The tag
	 * argument becomes "limit" and index becomes "start". For example, tag 1 and index 0 ask for
	 * one match from the first.
	 */
	private void  SearchProfile(String profielID,int tag,int index,String targetProfileID,String groupID,String profileName,int count,ViewHolder holder){
		try{
			JSONObject jValue = new JSONObject();
			jValue.put("field", "pid");
			jValue.put("value", targetProfileID);

			JSONObject jParam = new JSONObject();
			// Credentials come from the app config and default to empty strings.
			jParam.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			jParam.put("tok", Freepp.getConfig().getString("key.token", ""));

			JSONObject jLimit = new JSONObject();
			jLimit.put("param", jValue);
			jLimit.put("limit", tag);
			jLimit.put("start", index);

			JSONObject jAddQ = new JSONObject();
			jAddQ.put("type", "SearchProfile");
			jAddQ.put("value", jLimit);

			JSONObject jPFL = new JSONObject();
			jPFL.put("cid", Util.getClientID(Freepp.context));
			jPFL.put("tag", 1);
			jPFL.put("pid", profielID);
			jPFL.put("cmd", jAddQ);

			JSONObject jPostPFL = new JSONObject();
			jPostPFL.put("type", "PFL");
			jPostPFL.put("value", jPFL);
			jParam.put("req", jPostPFL);

			// Any exception while building the JSON is printed, and no request is sent.
			requestSearch(jParam.toString(),targetProfileID,holder);

		}catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * The callback holds on to the ViewHolder it was given. If the row is recycled before the
	 * reply comes back, the name is only written when the row still shows the same item.
	 */
	private void requestSearch(String content,final String profileId,final ViewHolder viewHolder) {
		//发送搜索请求

		OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
				.upJson(content)
				.execute(new StringCallback() {
					@Override public void onSuccess(Response<String> response) {
						try {
							String msg = response.body();
							// Only replies whose body contains this marker are processed; anything
							// else leaves the name unset.
							if(msg.contains("SearchProfile.Success")){


								Gson gson = new Gson();
								ResponseSearchProfile responseProfile = gson.fromJson(msg,ResponseSearchProfile.class);
								// The nested result is re-serialised from the Gson model to a
								// string so that org.json can read its "result" array.
								String value=  gson.toJson(responseProfile.getRsp().getValue().getRlt().getValue());
								JSONObject valueObject = new JSONObject(value);

								if(valueObject.has("result")){

									JSONArray resultArr = valueObject.getJSONArray("result");
									// Takes only the first match, which fits the limit of 1. An
									// empty array throws JSONException, which is caught before
									// name() runs.
									JSONObject jsonObject = resultArr.getJSONObject(0);
									GroupManager.getInstance().buildAndAddGroupMemberProfile(jsonObject,mGroupId);


								}
								// Runs even when "result" is absent, in which case the name lookup
								// sees no newly stored profile.
								name(profileId,viewHolder);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
                    public void onError(Response<String> response) {
					}
				});
	}


	private void name(String profileId,ViewHolder holder){
		if (!profileId.equals(holder.itemId)) {
			return;
		}
		// Asked again because the profile has now been stored by GroupManager.
		String profileName = Util.getNameOrAlias(profileId, Util.getCurrentProfileId()); /** 根据好友ID获取名字 */
		holder.nameTV.setText(profileName);
	}



	/**
	 * Devices (type 13) get an avatar through ImageUtil with AvatarManager's default for that ID.
	 * Profiles (types 5 and 23) load their avatar URL through Picasso, drawn as a circle, with the
	 * default individual avatar as placeholder and error image. Without a URL,
	 * ImageUtil.imageLoaderAvatar is used. Any other type leaves the image untouched.
	 */
	private void getMmsShowHeaderImg(final ImageView headView,IItem item){
		if( Util.getIDType(item.getItemId()) == 13
				){
			BaseDevice device = (BaseDevice)item;

			ImageUtil.imageLoaderDispalyAvatar("GroupManager",headView,device,AvatarManager.getDefaultAvatar(item.getItemId()));

		}else if(Util.getIDType(item.getItemId()) == 5
				|| Util.getIDType(item.getItemId()) == 23
				){
			BaseProfile profile = (BaseProfile)item;
			if(profile!=null){
				Print.d("GroupManager","[Group Profile]" + profile.getPid());
				if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
					Picasso.with(Freepp.context)
							.load(profile.getAvatarUrl()).transform(new ImageUtil.CircleTransform())
							.placeholder(R.drawable.sidebar_avatar_individual_default).error(R.drawable.sidebar_avatar_individual_default).into(headView);
				} else {
					ImageUtil.imageLoaderAvatar("GroupManager",headView,profile);
				}
			}

		}

	}


	/**
	 * Only replaces the data; the caller must call notifyDataSetChanged for the grid to redraw.
	 */
	public void RefreshList(List<IItem> list,String groupId){
		mAllData = list;
		mGroupId = groupId;
	}


	private class ItemViewBuffer {
		public ItemViewBuffer(View parent) {
			headerImgView = (ImageView)parent.findViewById(R.id.headerimg);
			nameTV = (TextView)parent.findViewById(R.id.name);
		}

		ImageView headerImgView;
		TextView nameTV;
	}


	private class ViewHolder {

		private ImageView headerImgView;
		private TextView nameTV;
		/**
		 * Compared by name() against the profile ID of a finished search.
		 */
		private String itemId;
	}
}
