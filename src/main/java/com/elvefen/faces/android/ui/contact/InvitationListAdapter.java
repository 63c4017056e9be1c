/*
 * Binds a list of invitation and friend profiles to rows, with optional alphabetical section
 * headers. getView reuses or inflates a row through newView, which stores a ViewCache as the
 * view's tag. It then fills name, avatar and description by profile subtype, wires the accept
 * button, and calls bindSectionHeader. Headers depend on m_alphaMap, which only
 * notifyFriendDataChanged rebuilds. An accept click stores the item id in a shared field that
 * setStart later reads to open the message list.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.HashMap;
import java.util.List;

public class InvitationListAdapter extends BaseAdapter {
	private static final String TAG = "InvitationListAdapter";
	/**
	 * Section key for names whose first character is not a letter.
	 */
	private static final char DEFAULT_SELCTION = '#'; 

	private Context m_context;
	private List<BaseProfile> m_friendlist;
	/**
	 * Maps each section character to the first list index with that character; stays empty until
	 * notifyFriendDataChanged runs.
	 */
	private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
	private boolean m_isDisplaySectionTag;
	/**
	 * Overwritten on every getView call, so it holds the most recently bound row, not a fixed one.
	 */
	private BaseProfile friend;
	/**
	 * Set by an accept click and read by setStart, so setStart uses the last accepted item.
	 */
	private String itemId;
	/**
	 * Source type values compared in getView to choose the description text.
	 */
	private String MOBILE = "mobile";
	private String NICKNAME = "nickname";
	private String ID = "";

	public InvitationListAdapter(Context context, List<BaseProfile> friendlist, boolean isDisplaySectionTag){
		m_context = context;
		m_friendlist = friendlist;
		m_isDisplaySectionTag = isDisplaySectionTag;
	}
	
	@Override
	public int getCount() {
		return m_friendlist.size();
	}	

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		if( m_friendlist.size() <= position || position < 0)
			return null;
		
		return m_friendlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * Holds child views looked up once in newView, so binding a recycled row avoids repeated
	 * findViewById calls.
	 */
	final class ViewCache{
        public View sectionView;
        public TextView sectionTextView;
        public ImageView photo;
        public TextView name;
        public TextView description;
        public ImageView btnAccept;
        public ImageButton btnDeny;
        public View backGround_view;
        public View listDivider;
    }
	
	@Override
	public View getView(final int mPosition, View convertView, ViewGroup parent) {
		
		// A recycled row already carries its ViewCache tag; only a new row needs inflating.
		if( convertView == null )
			convertView = newView();
        final ViewCache viewCache = (ViewCache) convertView.getTag();
        String type = null;
        
        friend = m_friendlist.get(mPosition);
        // the row's own profile, since the friend field changes as other rows are bound
        final BaseProfile rowProfile = friend;
        viewCache.name.setText(friend.getName());
        // Resets the photo so a recycled row starts from the default avatar instead of the
        // previous row's image.
        viewCache.photo.setImageResource(R.drawable.sidebar_avatar_individual_default);
        viewCache.btnAccept.setColorFilter(ThemeUtils.getColorByIndex());
        
        // The first matching branch wins; a profile of none of these types keeps the button
        // visibility and description left from the recycled row.
        if (friend instanceof UserInvitationReceivedProfile) {
        	viewCache.btnAccept.setVisibility(View.VISIBLE);
        	viewCache.description.setText(m_context.getString(R.string.STRID_056_002));       	
        }
        else if (friend instanceof FriendProfile) {
            viewCache.btnAccept.setVisibility(View.GONE);
            viewCache.description.setText(m_context.getString(R.string.STRID_079_003));  
        }
        else if (friend instanceof InvitationReceivedProfile) {
        	
            viewCache.btnAccept.setVisibility(View.VISIBLE);
            // A "mobile" source picks one text, "nickname" another, and any other value, null
            // included, the fallback.
            type = ((InvitationReceivedProfile) friend).getInvitationReceivedSetting().getSourceType();
            Print.d(TAG, "添加好友的方法-----sourceType：  "+ type);
            if(MOBILE.equals(type)){
            	 viewCache.description.setText(m_context.getString(R.string.STRID_056_027));
            } else if (NICKNAME.equals(type)){
            	viewCache.description.setText(m_context.getString(R.string.STRID_056_003));
           } else {
            	 viewCache.description.setText(m_context.getString(R.string.STRID_056_026));}
            }
        
        
		// The listener is replaced on each bind and captures this row's position and profile.
		viewCache.btnAccept.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// User invitations open FriendAddByProfileActivity with the profile and its index.
            	// Other profiles are accepted directly when the network is up; otherwise the
            	// context is cast to InvitationRequestActivity, so it must be that activity.
            	if ( rowProfile instanceof UserInvitationReceivedProfile ) {
            		Intent intent = new Intent(m_context, FriendAddByProfileActivity.class);
            		intent.putExtra( "Profile", (UserInvitationReceivedProfile)rowProfile);
            		intent.putExtra( "profileIdx", mPosition );
		            m_context.startActivity(intent); 
            	} else if(HttpUtil.isInternetAvailable()){
            		
	                 // A static flag on InvitationRequestActivity. It is cleared before the
	                 // request is sent, so later taps do nothing while it stays false.
	                 if (InvitationRequestActivity.islockOpenOfAcceptAndReject()){
	                	 InvitationRequestActivity.setLockOpenOfAcceptAndReject(false);
	                	 // The id is read from the list at click time, so it reflects the list as
	                	 // it is then, not as it was at bind.
	                	 itemId = (m_friendlist.get(mPosition)).getItemId();
	                	 
	                	 String name = (m_friendlist.get(mPosition)).getName();
	                     Print.e(TAG, "onClick  name  :   " +name  );
	                     Print.e(TAG, "onClick  itemId:  " +itemId  );
	                     InvitationManager.getInstance().requestInvitationAccept(Util.getCurrentProfileId(), itemId);
	                     Print.d("ACCEPT INVIT", "Accept invite for name::" + rowProfile.getName());
	                 }
	          } else {
            	    ((InvitationRequestActivity)m_context).handleNoNetworkState();
            	}
            }
        });
		
		// Both a null and an empty URL fall back to the default avatar.
		if (friend.getAvatarUrl() == null || friend.getAvatarUrl().isEmpty()) {
			ImageUtil.imageLoaderDisplayDrawble(TAG, viewCache.photo, R.drawable.sidebar_avatar_individual_default, R.drawable.sidebar_avatar_individual_default);
		} else {
			ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, friend);
		}
		
		bindSectionHeader(convertView, mPosition);
		return convertView;
	}
	
	/**
	 * Shows the section header only when the position is the first one of its section.
	 * 
	 * @param convertView
	 * @param position
	 */
    private void bindSectionHeader(View convertView, int position) {
        final ViewCache viewCache = (ViewCache) convertView.getTag();
        if (!m_isDisplaySectionTag ) {
            viewCache.sectionView.setVisibility(View.GONE);
            viewCache.sectionTextView.setVisibility(View.GONE);
        } else {

        	final char sectionChar = getSectionForPosition(position);
        	// A header shows only on the first index of its section. For names "Anna", "Amy",
        	// "Ben", the map holds A→0 and B→2, so position 1 (A, first index 0) hides its header.
        	if(getPositionForSection(sectionChar) == position) {
        		viewCache.sectionTextView.setText(String.valueOf(sectionChar));
                viewCache.sectionView.setVisibility(View.VISIBLE);
                viewCache.sectionTextView.setVisibility(View.VISIBLE);
        	}else{
        		viewCache.sectionView.setVisibility(View.GONE);
        		viewCache.sectionTextView.setVisibility(View.GONE);
        	}
        }
    }
	
	public View newView(){
		// Casting to Activity requires the adapter's context to be an Activity.
		LayoutInflater inflater = ((Activity) m_context).getLayoutInflater();
		// Inflating with a null parent means the row's root layout params come from the list, not
		// the XML.
		View view = inflater.inflate(R.layout.item_invitation_list, null);
		
		ViewCache viewCache = new ViewCache();
		viewCache.sectionView = view.findViewById(R.id.Layout_section);
        viewCache.sectionTextView = (TextView) view.findViewById(R.id.section_textView);
        viewCache.photo = (ImageView) view.findViewById(R.id.contact_photo);
        viewCache.name = (TextView) view.findViewById(R.id.contact_name);
        viewCache.btnAccept = (ImageView) view.findViewById(R.id.btn_req_accept);
        viewCache.btnDeny = (ImageButton) view.findViewById(R.id.btn_req_deny);
        viewCache.backGround_view = view.findViewById(R.id.Layout_ContactListItem);
        viewCache.description = (TextView) view.findViewById(R.id.contact_desc);
		view.setTag(viewCache);
		
		return view;
	}	
	
	/**
	 * Returns the first position of the given section, or -1 if there is none.
	 * @return
	 */
	public int getPositionForSection(char c) {
		// When the map is empty, every lookup returns -1, so no header matches any position.
		if( m_alphaMap.containsKey(c) ) {
			return m_alphaMap.get(c).intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Returns the first character of the name, or '#' if it is not a letter.
	 * @param position
	 * @return
	 */
	public char getSectionForPosition(int position) {
		// The first character is used as is, so 'a' and 'A' are different sections. An empty name
		// throws StringIndexOutOfBoundsException.
		char c = m_friendlist.get(position).getName().charAt(0);
		if(!Character.isLetter(c)){
			c = DEFAULT_SELCTION;
		}
		return c;
	}

	/**
	 * Replaces the list without rebuilding the section map or notifying observers.
	 */
	public void setList(List<BaseProfile> list) {
		m_friendlist = list;
	}
	/**
	 * Uses the itemId from the last accept click; if there was none, the extra is null.
	 */
	public void setStart(){
		enterMsgListActivity(itemId);
	}
	
	private void enterMsgListActivity(String contactId) {
		Intent intent = new Intent(m_context, MsgListActivity.class);
		// The message list reads the conversation id from the "conv_id" extra.
		intent.putExtra("conv_id", contactId);
		m_context.startActivity(intent);
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
	}
	
	/**
	 * The parameter shadows the field, hence the explicit this.
	 */
	public void notifyFriendDataChanged(List<BaseProfile> m_friendlist) {
		this.m_friendlist = m_friendlist;
		updataAlphaMap();
		this.notifyDataSetChanged();
	}
	
    /**
     * Applies the same first-character rule as getSectionForPosition. Only the first index of each
     * character is kept, so each header sits on the first row of that character.
     */
    private void updataAlphaMap() {
    	m_alphaMap.clear();
        for(int i=0;i<m_friendlist.size();i++){
        	char firstLetter = m_friendlist.get(i).getName().charAt(0);
        	if(!Character.isLetter(firstLetter))
        	{
        		firstLetter = DEFAULT_SELCTION;
        	}
            if(!m_alphaMap.containsKey(firstLetter)){
                m_alphaMap.put(firstLetter, i);
            }
        }
    }


	/**
	 * Runs on the parent's queue so the hit rect is read after layout. It grows the rect by the
	 * given pixels; a top of 100 with top=10 becomes 90.
	 */
	private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right) {
	     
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
	     
	                // The delegate is installed on the parent, which receives the touches in the
	                // enlarged area and forwards them to the view.
	                if (View.class.isInstance(view.getParent())) {  
	                    ((View) view.getParent()).setTouchDelegate(touchDelegate);  
	                } 
	            }  
	        });  
	  
	}
	
}
