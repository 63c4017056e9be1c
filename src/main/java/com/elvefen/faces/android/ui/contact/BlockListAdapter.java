/*
 * Adapts a shared list of blocked profiles into rows that show a name or alias and an avatar.
 * getView reuses a recycled row when it is given one; otherwise it inflates a new row through
 * newView, which stores the row's child views in a ViewCache tag. getView then fills the name and
 * avatar and hides the section header and description. The list is read directly on each call, so
 * changes made by its owner appear after a notify.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class BlockListAdapter extends BaseAdapter {
	private static final String TAG = BlockListAdapter.class.getSimpleName();
	private List<BaseProfile> m_blockList;
	/**
	 * Must be an Activity, since newView casts it to obtain a layout inflater.
	 */
	private Context m_context;

	public BlockListAdapter(Context context, List<BaseProfile> blockList) {
		m_blockList = blockList;
		m_context = context;
	}

	@Override
	public int getCount() {
		return m_blockList.size();
	}

	@Override
	public Object getItem(int index) {
		// Indexes that are negative or past the end yield null instead of throwing.
		if (m_blockList.size() > index && index >= 0) {
			return m_blockList.get(index);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = newView();
		}
		// Valid only because every row view passed in or built here carries the ViewCache tag set
		// in newView.
		final ViewCache cache = (ViewCache) convertView.getTag();

		// Get the Contact related information from m_blockList
		BaseProfile profile = m_blockList.get(position);
		cache.name.setText(Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId()));
		// The default avatar is set first so a recycled row does not keep the previous contact's
		// picture while the new one loads.
		cache.photo.setImageResource(R.drawable.sidebar_avatar_individual_default);
		// A null or empty avatar URL loads the default drawable instead of the profile avatar.
		if (profile.getAvatarUrl() != null && !profile.getAvatarUrl().isEmpty()) {
			ImageUtil.imageLoaderAvatar(TAG, cache.photo, profile);
		} else {
			ImageUtil.imageLoaderDisplayDrawble(TAG, cache.photo, R.drawable.sidebar_avatar_individual_default, R.drawable.sidebar_avatar_individual_default);
		}

		bindSectionHeader(convertView, position);
		return convertView;
	}

	// Inflates a list item and caches its child views in the tag.
	public View newView() {
		LayoutInflater inflater = ((Activity) m_context).getLayoutInflater();
		View view = inflater.inflate(R.layout.item_block_list, null);
		final ViewCache cache = new ViewCache();

		cache.sectionView = (View) (view.findViewById(R.id.Layout_section));

		cache.sectionTextView = (TextView) view.findViewById(R.id.section_textView);

		cache.photo = (ImageView) view.findViewById(R.id.contact_photo);

		cache.name = (TextView) view.findViewById(R.id.contact_name);

		cache.backGround_view = (View) view.findViewById(R.id.Layout_ContactListItem);

		cache.description = (TextView) view.findViewById(R.id.contact_desc);
		view.setTag(cache);
		return view;
	}

	// Holds the child views of a list item.
	final class ViewCache {
		public View listDivider;
		public View sectionView;
		public View backGround_view;
		public TextView sectionTextView;
		public ImageView photo;
		public TextView name;
		public TextView description;
	}

	private void bindSectionHeader(View view, int position) {
		final ViewCache cache = (ViewCache) view.getTag();
		// The section header, its text and the description are hidden on every row, new or
		// recycled, so no row carries over state from earlier use.
		cache.sectionView.setVisibility(View.GONE);
		cache.sectionTextView.setVisibility(View.GONE);
		cache.description.setVisibility(View.GONE);
	}
}
