/*
 * List adapter for the custom dialog's item lists. refreshData loads text items from a List, an
 * array or a string-array resource. getView inflates one row per item, and in SINGLE mode shows a
 * radio image that is drawn pressed only on the row at m_selectCount. Callers must call
 * notifyDataSetChanged after refreshData or setSelectCount for the list to redraw.
 */
package com.elvefen.faces.android.freeppdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;

import java.util.List;

class AlertListAdapter extends BaseAdapter {
	/**
	 * Hides the check image on every row.
	 */
	public static final int NORMAL = 1;
	/**
	 * Shows a radio marker on every row and highlights the selected one.
	 */
	public static final int SINGLE = 2;
	private LayoutInflater m_inflater;
	private CharSequence[] m_itemText;
	private int m_type = NORMAL;
	/**
	 * Index of the row drawn as selected in SINGLE mode, not a count; a value of 2 marks the third
	 * row, and an index outside the list marks none.
	 */
	private int m_selectCount;
	private Context m_context;

	public AlertListAdapter(Context context, int tpye) {
		m_type = tpye;
		m_context = context;
		m_inflater = LayoutInflater.from(context);
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

	public int getSelectCount() {
		return m_selectCount;
	}

	public void setSelectCount(int selectCount) {
		m_selectCount = selectCount;
	}

	public void refreshData(List<CharSequence> list) {
		// Copies the list into an array, so later changes to the list are not seen by the adapter.
		m_itemText = list.toArray(new CharSequence[list.size()]);
	}
	
	public void refreshData(CharSequence[] charSequences){
		m_itemText = charSequences;
	}

	public void refreshData(int stringArrayId) {
		m_itemText = m_context.getResources().getStringArray(stringArrayId);
	}

	@Override
	public int getCount() {
		// With no data loaded the list is empty, which also keeps getItem from being called on a
		// null array.
		if (null == m_itemText) {
			return 0;
		} else {
			return m_itemText.length;
		}
	}

	@Override
	public Object getItem(int position) {
		return m_itemText[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: the holder for the two child views is built once per inflated row and
		// found again later through the view tag.
		if (null == convertView) {
			convertView = m_inflater.inflate(R.layout.freeppdialog_list_item,
					null);
			AlertListItem alertListItem = new AlertListItem();
			alertListItem.item_text = (TextView) convertView
					.findViewById(R.id.tv_freeppdialog_item_text);
			alertListItem.item_check = (ImageView) convertView
					.findViewById(R.id.iv_freeppdialog_item_check);
			convertView.setTag(alertListItem);
		}
		AlertListItem alertListItem = (AlertListItem) convertView.getTag();
		// Items must be String instances at runtime because of this cast, even though they are
		// held as CharSequence.
		String item = (String) getItem(position);
		alertListItem.item_text.setText(item);
		switch (m_type) {
		case NORMAL:
			alertListItem.item_check.setVisibility(View.GONE);
			break;
		case SINGLE:
			alertListItem.item_check.setVisibility(View.VISIBLE);
			if (position == m_selectCount) {
				alertListItem.item_check
						.setBackgroundResource(R.drawable.freeppdialog_radio_pressed);
			} else {
				alertListItem.item_check
						.setBackgroundResource(R.drawable.freeppdialog_radio_normal);
			}
			break;
		}

		return convertView;
	}

	class AlertListItem {
		TextView item_text;
		ImageView item_check;
	}

}
