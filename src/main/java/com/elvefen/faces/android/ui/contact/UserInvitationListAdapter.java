/*
 * Binds a list of received user invitations to rows, each with a name, an avatar, accept and deny
 * buttons and an optional section header. Rows are grouped by the first character of the name.
 * m_alphaMap records the first index for each character, with non-letters grouped under '#', and a
 * header appears only on that first row. The map is rebuilt only in notifyFriendDataChanged, so a
 * list passed to the constructor shows no headers until that method runs. The context must be an
 * Activity, and the button handlers cast it to UserInvitationRequestActivity.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.ImageUtil;

import java.util.HashMap;
import java.util.List;

public class UserInvitationListAdapter extends BaseAdapter
{

    private List<UserInvitationReceivedProfile> m_friendlist;
    /**
     * Maps a section character to the first list index whose name starts with it.
     */
    private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
    private Context m_context;

    // whether Section tag should appear in the view list.
    private boolean m_isDisplaySectionTag;

    private static final String TAG = UserInvitationListAdapter.class.getSimpleName();
    private static final char DEFAULT_SELCTION = '#';
    private int mInviationIdx = 0;
    
    final class ViewCache {

        public View    sectionView;
        public TextView sectionTextView; 

        public ImageView photo;
        public TextView name;

        public View backGround_view;
        
        public View listDivider;
        
        public ImageButton btnAccept;
        public ImageButton btnDeny;
    }
    
    public UserInvitationListAdapter(Context c, List<UserInvitationReceivedProfile> objects, boolean displaySectionTag)
    {
        super();
        
        m_context = c;	
        m_friendlist = objects;
        m_isDisplaySectionTag = displaySectionTag;
    }
    
    @Override
    public int getCount()
    {
        return m_friendlist.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions give null instead of throwing.
        if (m_friendlist.size() > position && position >= 0)
        {
            return m_friendlist.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View converView, ViewGroup viewGroup)
    {

        // Recycled views already carry their ViewCache tag; new ones get it in newView.
        View view = converView != null ? converView : newView();  
        ViewCache cache = (ViewCache) view.getTag();  

        final UserInvitationReceivedProfile friendIsmMessage = m_friendlist.get(position);
        
        cache.name.setText(friendIsmMessage.getName());
        cache.photo.setImageResource(R.drawable.sidebar_avatar_individual_default);

        // Listeners are set again on every bind because views are recycled and each handler must
        // capture this row's position.
        cache.btnAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Online, the row index goes into the intent as "profileIdx" and to the host
                // activity, then the add screen starts with request code 1. Offline, the host
                // handles the no-network state instead.
                if (HttpUtil.isInternetAvailable()) {
                    Intent addByIdInent = new Intent(m_context, FriendAddByProfileActivity.class);
                    addByIdInent.putExtra("profileIdx", position);
                    ((UserInvitationRequestActivity)m_context).setItemIdx(position);
                    ((Activity)m_context).startActivityForResult(addByIdInent, 1);
                }
                else
                {
                    ((UserInvitationRequestActivity)m_context).handleNoNetworkState();
                }
            }
        });
        
        cache.btnDeny.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Online, denying only writes a log entry; offline, it reports the no-network
                // state to the host activity.
                if (HttpUtil.isInternetAvailable()) {
                    Log.d("REJECT INVIT", "Deny user invite ::");
                }
                else
                {
                    ((UserInvitationRequestActivity)m_context).handleNoNetworkState();
                }
            }
        });

        ImageUtil.imageLoaderAvatar(TAG, cache.photo, friendIsmMessage);
        bindSectionHeader(view, position);
        
        return view;
    }
    

    private void bindSectionHeader(View view, int position)
    {
    	ViewCache cache = (ViewCache) view.getTag();
        if (!m_isDisplaySectionTag)
        {
        	cache.sectionView.setVisibility(View.GONE);
        	cache.sectionTextView.setVisibility(View.GONE);
        }
        else
        {
            char sectionValue = getSectionForPosition(position);
            // Example: names "Amy", "Ann", "3D", "Bob" give the map A=0, #=2, B=3. Headers appear
            // at rows 0, 2 and 3, while row 1 finds 0 and stays plain. A section missing from the
            // map gives -1, which never equals a position.
            if (getPositionForSection(sectionValue) == position)
            {            	
            	cache.sectionTextView.setText(String.valueOf(sectionValue));
            	cache.sectionView.setVisibility(View.VISIBLE);
            	cache.sectionTextView.setVisibility(View.VISIBLE);
            }
            else
            {
            	cache.sectionView.setVisibility(View.GONE);
            	cache.sectionTextView.setVisibility(View.GONE);
            }
        }
    }

    
    public View newView() {
        View view = ((Activity)m_context).getLayoutInflater().inflate(R.layout.item_user_invitation_list, null);
        ViewCache cache = new ViewCache();
        
        cache.sectionView = view.findViewById(R.id.Layout_section);
        cache.sectionTextView = (TextView) view.findViewById(R.id.section_textView);
        cache.photo = (ImageView) view.findViewById(R.id.contact_photo);
        cache.name = (TextView) view.findViewById(R.id.contact_name);
        cache.btnAccept = (ImageButton) view.findViewById(R.id.btn_req_accept);
        cache.btnDeny = (ImageButton) view.findViewById(R.id.btn_req_deny);
        cache.backGround_view = view.findViewById(R.id.Layout_ContactListItem);
        view.setTag(cache);
        
        return view;
    }

    public int getPositionForSection(char section)
    {
        if (m_alphaMap.containsKey(section))
        {
            return m_alphaMap.get(section);
        }
        return -1;
    }

    public char getSectionForPosition(int position)
    {
        UserInvitationReceivedProfile friendIsmMessage = m_friendlist.get(position);
        // Requires a non-empty name. Letters are not case-folded, so "amy" and "Amy" fall in
        // different sections.
        char firstChar = friendIsmMessage.getName().charAt(0);
        
        if (!Character.isLetter(firstChar))
            firstChar = DEFAULT_SELCTION;
        
        return firstChar;
    }

    @Override
    public void notifyDataSetChanged()
    {

        super.notifyDataSetChanged();
    }

    public void notifyFriendDataChanged(List<UserInvitationReceivedProfile> in_data)
    {
        m_friendlist = in_data;

        updataAlphaMap();
        notifyDataSetChanged();
    }

    private void updataAlphaMap()
    {

        // Clearing first keeps sections from a previous list from pointing at wrong indexes.
        m_alphaMap.clear();

        for (int i = 0; i < m_friendlist.size(); i++)
        {
            UserInvitationReceivedProfile friendIsmMessage = m_friendlist.get(i);
            char firstChar = friendIsmMessage.getName().charAt(0);
            if (!Character.isLetter(firstChar))
                firstChar = DEFAULT_SELCTION;

            // Only the first occurrence is stored, which is the index bindSectionHeader compares
            // against.
            if (!m_alphaMap.containsKey(firstChar))
            {
                m_alphaMap.put(firstChar, i);
            }
        }
    }

    public int dip2px(float dpValue)
    {
        final float scale = m_context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }  
    
    private void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left,
            final int right)
    {

        ((View) view.getParent()).post(new Runnable()
        {
            public void run()
            {
                // The runnable is posted to the parent, so the hit rectangle is read later on the
                // UI thread rather than at call time.
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);
                // The rectangle grows outward by the given pixel amounts on each side. A parent
                // holds a single TouchDelegate, so a later call on a sibling replaces this one.
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                if (View.class.isInstance(view.getParent()))
                {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }
}
