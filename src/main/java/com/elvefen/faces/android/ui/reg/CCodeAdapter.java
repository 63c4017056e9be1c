/*
 * Lists countries as a name plus "+code", with a letter header above the first row of each
 * initial-letter group. The constructor builds m_alphaMap from each upper-cased initial to the
 * first index where it appears, with non-letter initials grouped under '#'. getPositionForSection
 * serves that map to both the header binding and the picker's alphabet bar. A header is drawn only
 * at the first index recorded for a letter, so one header per group appears only when the list is
 * ordered by that sort key.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.Sortable;
import com.elvefen.faces.android.system.Freepp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CCodeAdapter extends BaseAdapter
{
	public static final String TAG = "CCodeAdapter";

	private List<CountryCode> mCCodeList = new ArrayList<CountryCode>();
	/**
	 * Section key for entries whose sort key starts with a non-letter, such as a digit.
	 */
	private static final char DEFAULT_SELCTION = '#';
	private HashMap<Character, Integer> m_alphaMap = new HashMap<Character, Integer>();
	private LayoutInflater mLayoutInflater;

	public CCodeAdapter(List<CountryCode> ccodeList)
	{
		mCCodeList = ccodeList;
		mLayoutInflater = (LayoutInflater) Freepp.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateAlphaMap();
	}

	@Override
	public int getCount()
	{
		// A null or empty list reports zero rows.
		if (mCCodeList == null || mCCodeList.isEmpty())
		{
			return 0;
		}
		return mCCodeList.size();
	}

	@Override
	public CountryCode getItem(int position)
	{
		// Returns null rather than throwing when the list is empty; returnCCodeData accepts a null
		// country.
		if (mCCodeList == null || mCCodeList.isEmpty())
		{
			return null;
		}
		return mCCodeList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
		{
			view = createView(parent);
		}
		else
		{
			view = convertView;
		}
		// The tag is set in createView, so recycled views reuse their looked-up children without
		// another findViewById.
		ViewCache cache = (ViewCache) view.getTag();
		CountryCode ccode = mCCodeList.get(position);
		cache.cname.setText(ccode.getCountryName());
		// A code of "86" is shown as "+86".
		cache.ccode.setText("+".concat(ccode.getCountryCode()));

		bindSectionHeader(view, position);
		return view;
	}

	public View createView(ViewGroup parent)
	{
		View view = mLayoutInflater.inflate(R.layout.ccode_list_item, parent, false);
		ViewCache cache = new ViewCache();
		cache.bg = view;
		cache.sectionView = view.findViewById(R.id.Layout_section);
		cache.sectionTextView = (TextView) view.findViewById(R.id.section_textView);
		cache.listDivider = view.findViewById(R.id.list_divider);
		cache.cname = (TextView) view.findViewById(R.id.txt_cname);
		cache.ccode = (TextView) view.findViewById(R.id.txt_ccode);
		view.setTag(cache);
		return view;
	}

	private void bindSectionHeader(View view, int position)
	{
		ViewCache cache = (ViewCache) view.getTag();
		// For a sort key starting with 'c', the section becomes 'C'; if m_alphaMap maps 'C' to
		// this very position, the header "C" is shown, otherwise it is hidden.
		char previousSection = getSectionForPosition(position);
		char section = Character.toUpperCase(previousSection);

		int index = getPositionForSection(section);
		if (index == position)
		{
			cache.sectionTextView.setText(String.valueOf(section));
			cache.sectionView.setVisibility(View.VISIBLE);
			cache.sectionTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			cache.sectionView.setVisibility(View.GONE);
			cache.sectionTextView.setVisibility(View.GONE);
		}
	}

	public char getSectionForPosition(int position)
	{
		char firstChar = DEFAULT_SELCTION;
		// A null entry falls into the '#' section.
		if (mCCodeList.get(position) != null)
		{
			firstChar = mCCodeList.get(position).getSortKey(
					Sortable.SortKeyType.HEAD_CHAT).charAt(0);
			if (Character.isLetter(firstChar))
			{
				return firstChar;
			}
			else
			{
				return DEFAULT_SELCTION;
			}
		}
		return firstChar;
	}

	public int getPositionForSection(char section)
	{
		// Keys are stored upper-cased, so a lower-case request such as 'c' is found through the
		// first lookup as 'C'.
		if (m_alphaMap.containsKey(Character.toUpperCase(section)))
		{
			return m_alphaMap.get(Character.toUpperCase(section));
		}
		else if (m_alphaMap.containsKey(Character.toLowerCase(section)))
		{
			return m_alphaMap.get(Character.toLowerCase(section));
		}
		else
		{
			return -1;
		}
	}

	private void updateAlphaMap()
	{
		m_alphaMap.clear();

		for (int i = 0; i < mCCodeList.size(); i++)
		{
			CountryCode ccode = mCCodeList.get(i);
			if (ccode == null)
			{
				// A null entry ends the scan, so rows after it get no section entries in the map.
				return;
			}
			char firstChar;
			firstChar = ccode.getSortKey(Sortable.SortKeyType.HEAD_CHAT).charAt(0);
			if (!Character.isLetter(firstChar))
			{
				firstChar = DEFAULT_SELCTION;
			}
			// Only the first index for each initial is kept: with "Afghanistan" at 0 and "Albania"
			// at 1, 'A' maps to 0.
			if (!m_alphaMap.containsKey(Character.toUpperCase(firstChar)))
			{
				m_alphaMap.put(Character.toUpperCase(firstChar), i);
			}

		}
	}

	/**
	 * Holds each row's child views so getView and bindSectionHeader can reach them through the
	 * view's tag.
	 */
	class ViewCache
	{
		public TextView cname;
		public TextView ccode;
		public View sectionView;
		public TextView sectionTextView;
		public View listDivider;
		public View bg;
		public ImageView flag;
	}
}
