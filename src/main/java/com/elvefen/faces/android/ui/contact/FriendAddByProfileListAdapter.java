/*
 * Binds the user's local profiles to list rows, each with a name, an avatar, a radio-style accept
 * button and a deny button, and tracks a single selected row in index. The context must be a
 * FriendAddByProfileActivity: each row asks it for the remote pid and disables the accept button
 * when the friend manager already holds a setting between that local profile and that pid. Tapping
 * accept while online stores the row's position and redraws, so the check mark follows the tap.
 * Optional section headers come from a letter map that only notifyFriendDataChanged fills.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.ImageUtil;

import java.util.HashMap;
import java.util.List;

public class FriendAddByProfileListAdapter extends BaseAdapter {

	/**
	 * Child views of one row, kept as the row's tag so a recycled row skips the lookups.
	 */
	final class ViewCache {
		public TextView sectionTextView;
		public View sectionView;
		public ImageView photo;
		public TextView name;
		public View listDivider;
		public RadioButton btnAccept;
		public ImageButton btnDeny;
		public View backGround_view;
	}

	private List<MyProfile> m_profilelist;
	private Context m_context;

	private static final String TAG = FriendAddByProfileListAdapter.class
			.getSimpleName();
	/**
	 * First position of each section letter, rebuilt from the list by updataAlphaMap.
	 */
	private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
	private boolean m_isDisplaySectionTag;

	/**
	 * Position of the selected row; -1 means none is selected.
	 */
	private int index = -1;

	private static final char DEFAULT_SELCTION = '#';

	public FriendAddByProfileListAdapter(Context context,
			List<MyProfile> profilePojoList, boolean isDisplaySectionTag) {
		m_context = context;
		m_profilelist = profilePojoList;
		m_isDisplaySectionTag = isDisplaySectionTag;
	}

	@Override
	public int getCount() {
		return m_profilelist.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if (m_profilelist.size() > position && position >= 0)
			return m_profilelist.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a fresh row is inflated; a recycled one already carries its ViewCache tag.
		if (convertView == null)
			view = newView();

		final ViewCache viewCache = (ViewCache) view.getTag();
		final MyProfile myprofile = m_profilelist.get(position);
		
		viewCache.name.setText(myprofile.getName());

		String local_pid = myprofile.getPid();
		String remote_pid = ((FriendAddByProfileActivity) m_context).getRemotePid();
		
		// Rows whose local profile already has a friend setting with the sender cannot be chosen.
		if (NIMFriendManager.getInstance().isFriendSettingExist(local_pid, remote_pid)){
			// disable button
			viewCache.btnAccept.setEnabled(false);
			viewCache.btnAccept.setAlpha(0.2f);
		} else {
			viewCache.btnAccept.setEnabled(true);
		}		

		// The default image is set first so a recycled row does not keep the previous row's
		// avatar.
		viewCache.photo.setImageResource(R.drawable.sidebar_avatar_individual_default);
		
		// highlight radio button if button is pressed
		viewCache.btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(HttpUtil.isInternetAvailable()){
					// Stores the tapped position and redraws so the check further down moves to
					// this row.
					index = position;					
					notifyDataSetChanged();					
					
				} else {
					((FriendAddByProfileActivity) m_context).handleNoNetworkState();
				}
			}
		});
		
		viewCache.btnDeny.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The deny button only reacts when offline, by showing the no-network state.
				if (!HttpUtil.isInternetAvailable()) {
					((FriendAddByProfileActivity) m_context).handleNoNetworkState();
				}
				
			}
		});
		
		if(myprofile != null && !TextUtils.isEmpty(myprofile.getAvatarUrl())){
			ImageUtil.imageLoaderAvatar(TAG, viewCache.photo, myprofile);
		} else {
			ImageUtil.imageLoaderDisplayDrawble(TAG,viewCache.photo,R.drawable.sidebar_avatar_individual_default,R.drawable.sidebar_avatar_individual_default);
		}

		// Highlight selected item
		if(index==position) {
			viewCache.btnAccept.setChecked(true);
		} else {
			viewCache.btnAccept.setChecked(false);
		}
		
		bindSectionHeader(view, position);

		return view;
	}

	/**
	 * Shows a header only on the first row of its section. With names "Amy", "Ann", "Bob" the map
	 * holds A→0 and B→2: row 1 has section 'A' but getPositionForSection('A') is 0, so its header
	 * is hidden, while row 2 shows "B". Before the map is filled every lookup gives -1 and no
	 * header shows.
	 */
	private void bindSectionHeader(View view, int position) {

		final ViewCache viewCache = (ViewCache) view.getTag();

		if (m_isDisplaySectionTag == false) {
			viewCache.sectionView.setVisibility(View.GONE);
			viewCache.sectionTextView.setVisibility(View.GONE);

			return;
		}

		char localChar = getSectionForPosition(position);

		if (getPositionForSection(localChar) == position) {

			viewCache.sectionTextView.setText(String.valueOf(localChar));
			viewCache.sectionView.setVisibility(View.VISIBLE);
			viewCache.sectionTextView.setVisibility(View.VISIBLE);
		} else {

			viewCache.sectionView.setVisibility(View.GONE);
			viewCache.sectionTextView.setVisibility(View.GONE);
		}
	}

	public View newView() {
		View view = ((Activity) m_context).getLayoutInflater().inflate(
				R.layout.item_addfriendbyprofile_list, null);
		ViewCache viewCache = new ViewCache();

		viewCache.sectionView = view.findViewById(R.id.Layout_section);
		viewCache.sectionTextView = (TextView) view
				.findViewById(R.id.section_textView);

		viewCache.photo = (ImageView) view.findViewById(R.id.contact_photo);
		viewCache.name = (TextView) view.findViewById(R.id.contact_name);
		viewCache.btnAccept = (RadioButton) view.findViewById(R.id.btn_req_normal);
		viewCache.btnDeny = (ImageButton) view.findViewById(R.id.btn_req_deny);
		viewCache.backGround_view = view.findViewById(R.id.Layout_ContactListItem);

		view.setTag(viewCache);
		return view;
	}

	public int getPositionForSection(char section) {
		if (m_alphaMap.containsKey(section))
			return m_alphaMap.get(section);
		else
			return -1;
	}

	/**
	 * Names must be non-empty; a first character that is not a letter falls under '#'.
	 */
	public char getSectionForPosition(int position) {
		MyProfile myProfile = m_profilelist.get(position);
		String name = myProfile.getName();

		char firstChar = name.charAt(0);

		if (false == Character.isLetter(firstChar))
			firstChar = DEFAULT_SELCTION;
		return firstChar;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the displayed list, rebuilds the section map from it, then redraws.
	 */
	public void notifyFriendDataChanged(List<MyProfile> friendProfilesList) {

		m_profilelist = friendProfilesList;
		updataAlphaMap();
		notifyDataSetChanged();
	}

	private void updataAlphaMap() {

		m_alphaMap.clear();

		// traverse
		for (int i = 0; i < m_profilelist.size(); i++) {
			MyProfile myProfile = m_profilelist.get(i);
			char tag = myProfile.getName().charAt(0);

			if (false == Character.isLetter(tag))
				tag = DEFAULT_SELCTION;

			// Keeps the first position only, so later names with the same letter do not move the
			// header.
			if (!m_alphaMap.containsKey(tag)) {
				m_alphaMap.put(tag, i);
			}
		}
	}

	/**
	 * Scales the argument by display density and rounds to nearest: 3 at density 1.5 gives 4.5 +
	 * 0.5, truncated to 5.
	 */
	public int dip2px(float density) {
		return (int) (density * m_context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Widens the view's touch area by the given pixel amounts on each side. The work is posted to
	 * the parent so it runs after layout, when getHitRect returns real bounds; a hit rect with top
	 * 10 and a top amount of 8 becomes top 2.
	 */
	private void expandViewTouchDelegate(final View view, final int top,
			final int bottom, final int left, final int right) {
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
				if (View.class.isInstance(view.getParent())) {
					((View) view.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});

	}
	
	public int getProfileIdx() {
		return index;		
	}
	
	/**
	 * Selects the row only when its local profile has no friend setting with the sender; otherwise
	 * a toast is shown and the selection stays. The list is redrawn either way.
	 */
	public void updateSelectIcon(int position) {
		String local_pid = m_profilelist.get(position).getPid();
		String remote_pid = ((FriendAddByProfileActivity) m_context).getRemotePid();
		if (!NIMFriendManager.getInstance().isFriendSettingExist(local_pid, remote_pid)){
			index = position;					
		} else {
			Toast.makeText(m_context, R.string.STRID_079_006, Toast.LENGTH_SHORT).show();
		}
		notifyDataSetChanged();	
	}
}
