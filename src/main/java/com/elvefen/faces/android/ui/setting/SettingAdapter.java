/*
 * Feeds a fixed settings list into a ListView: the titles, widgets and visibility of each row are
 * chosen only by its position in getView, while the data list sets just the row count. getView
 * inflates setting_item once for each view it cannot recycle and caches the view's children in a
 * ViewHolder stored as the view's tag. A switch on position then sets the state of every child.
 * Positions 0, 8, 15 and 16 are blank spacer rows, and isEnabled disables exactly those four, so
 * the two methods have to be changed together when rows are added, removed or reordered.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.PrefUtility;

import java.util.List;

public class SettingAdapter extends BaseAdapter {
	/**
	 * Only its size is read, by getCount; the strings themselves never reach the rows.
	 */
	private List<String> datas;
	/**
	 * Built once from mContext in the two-argument constructor; getView uses it to inflate every
	 * new row.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * Also passed to PrefUtility when row 11 reads the state for its checkbox.
	 */
	private Context mContext;

	/**
	 * Caches the child views of one inflated setting_item so that a recycled row skips the
	 * findViewById lookups; getView stores it with setTag and reads it back with getTag.
	 */
	public class ViewHolder {
		private  LinearLayout linearLayout;
		private  TextView tipText;
		private  CheckBox checkbox;
		private  TextView titleText;
		private  TextView outboundText;
		private  ImageView phoneImageView;
		private  ImageView tipImageView;
		private  ImageView newTipView;
		private  TextView slistDriver;
		private  TextView llistDriver;
		private  TextView llastDriver;
		private  RelativeLayout relativeLayout;
		private  RelativeLayout relativeLayoutphone;
	}

	/**
	 * Leaves datas, layoutInflater and mContext null, so getCount and getView need an adapter
	 * built with the two-argument constructor.
	 */
	public SettingAdapter() {
	}

	/**
	 * The list is kept by reference, so its size at each getCount call decides how many rows the
	 * ListView asks for.
	 */
	public SettingAdapter(List<String> datas, Context mContext) {
		this.datas = datas;
		this.mContext = mContext;
		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A list of 17 entries covers positions 0 to 16, which is the range of cases in getView.
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than an element of datas, so callers get an Integer
		// equal to the index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Row IDs equal positions, so an ID stays tied to a setting only as long as the row order
		// does not change.
		return position;
	}

	/**
	 * ListView does not deliver item clicks for positions reported false here; the rejected
	 * positions are the same ones that getView renders with every child hidden.
	 */
	@Override
	public boolean isEnabled(int position) {
		// separator rows are not selectable
		if (0 == position) {
			return false;
		}
		if( 16==position){
			return false;
		}
		if( 8==position){
			return false;
		}
		if( 15 == position){
			return false;
		}
		// all other Rows Selectable
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// convertView is null only when the ListView has no row to recycle; only then is the
		// layout inflated and its children looked up.
		if (convertView == null) {
			// With a null parent the inflated root is not attached here; the ListView adds the
			// returned view itself.
			convertView = layoutInflater.inflate(R.layout.setting_item, null);
			viewHolder = new ViewHolder();
			viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.item);
			viewHolder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relative_setting_list_item);
			viewHolder.relativeLayoutphone = (RelativeLayout)convertView.findViewById(R.id.relative_setting_list_item_phone);
			// A clickable child would consume the touch, so the container here and the checkbox
			// below are made non-clickable and a tap anywhere on the row reaches the list's item
			// click handling.
			viewHolder.linearLayout.setClickable(false);
			viewHolder.tipText = (TextView) convertView.findViewById(R.id.setting_item_tip);
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.setting_item_tittle);
			viewHolder.outboundText = (TextView) convertView.findViewById(R.id.setting_item_outbound_number);
			viewHolder.phoneImageView= (ImageView)convertView.findViewById(R.id.setting_item_img_phonev);
			viewHolder.tipImageView = (ImageView) convertView.findViewById(R.id.setting_item_img_tip);
			viewHolder.newTipView = (ImageView) convertView.findViewById(R.id.setting_new_tip);
			viewHolder.slistDriver = (TextView) convertView.findViewById(R.id.setting_item_underline);
			viewHolder.llistDriver = (TextView) convertView.findViewById(R.id.item_list_long);
			viewHolder.llastDriver = (TextView) convertView.findViewById(R.id.setting_item_last_underline);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_setting);
			// The checkbox only reflects the stored preference and cannot be toggled by tapping it
			// directly.
			viewHolder.checkbox.setClickable(false);
			// The holder travels with the view, so a later getView call on this recycled view
			// reads it back without new lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset before the switch because a recycled view may last have shown any row; each case
		// also sets every other child for the same reason.
		viewHolder.newTipView.setVisibility(View.GONE);
		   // For example, a view first bound to row 11 with its checkbox shown and later recycled
		   // for row 12 gets the checkbox hidden again by case 12.
		   switch (position) {
		   // Both relative layouts, both images, all three dividers and the checkbox are GONE and
		   // both texts are empty, so this row draws as an empty spacer.
		   case 0:{
			 // first item is not selectable
			  viewHolder.tipText.setVisibility(View.GONE);
			  viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			  viewHolder.relativeLayout.setVisibility(View.GONE);
			  viewHolder.checkbox.setVisibility(View.GONE);
			  viewHolder.newTipView.setVisibility(View.GONE);
			  viewHolder.titleText.setText("");
			  viewHolder.outboundText.setText("");
			  viewHolder.tipImageView.setVisibility(View.GONE);
			  viewHolder.phoneImageView.setVisibility(View.GONE);
			  viewHolder.llistDriver.setVisibility(View.GONE);
			  viewHolder.slistDriver.setVisibility(View.GONE);
			  viewHolder.llastDriver.setVisibility(View.GONE);
		   }break;
		   case 1:{
			    // Standard entry row: title from a string resource, tipImageView shown,
			    // phoneImageView INVISIBLE so it still takes its space, and only llastDriver shown
			    // among the dividers. Cases 2 to 7, 9 and 10 repeat this pattern with other
			    // titles.
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
			    viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			    viewHolder.tipText.setVisibility(View.GONE);
			    viewHolder.newTipView.setVisibility(View.GONE);
			    viewHolder.checkbox.setVisibility(View.GONE);
			    viewHolder.titleText.setText(R.string.STRID_065_002);
			    viewHolder.outboundText.setText("");
			    viewHolder.tipImageView.setVisibility(View.VISIBLE);
			    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
			    viewHolder.llistDriver.setVisibility(View.GONE);
			    viewHolder.slistDriver.setVisibility(View.GONE);
			    viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 2:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
			    viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			    viewHolder.tipText.setVisibility(View.GONE);
			    viewHolder.newTipView.setVisibility(View.GONE);
			    viewHolder.checkbox.setVisibility(View.GONE);
			    viewHolder.titleText.setText(R.string.STRID_060_022);
			    viewHolder.tipImageView.setVisibility(View.VISIBLE);
			    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
			    viewHolder.outboundText.setText("");
			    viewHolder.llistDriver.setVisibility(View.GONE);
			    viewHolder.slistDriver.setVisibility(View.GONE);
			    viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 3:{
			   viewHolder.relativeLayout.setVisibility(View.VISIBLE);
			   viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			   viewHolder.tipText.setVisibility(View.GONE);
			   viewHolder.newTipView.setVisibility(View.GONE);
			   viewHolder.checkbox.setVisibility(View.GONE);
			   viewHolder.titleText.setText(R.string.words_call_settings);
			   viewHolder.tipImageView.setVisibility(View.VISIBLE);
			   viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
			   viewHolder.outboundText.setText("");
			   viewHolder.llistDriver.setVisibility(View.GONE);
			   viewHolder.slistDriver.setVisibility(View.GONE);
			   viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 4:{
			   viewHolder.relativeLayout.setVisibility(View.VISIBLE);
			   viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			   viewHolder.tipText.setVisibility(View.GONE);
			   viewHolder.newTipView.setVisibility(View.GONE);
			   viewHolder.checkbox.setVisibility(View.GONE);
			   viewHolder.titleText.setText(R.string.STRID_060_003);
			   viewHolder.tipImageView.setVisibility(View.VISIBLE);
			   viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
			   viewHolder.outboundText.setText("");
			   viewHolder.llistDriver.setVisibility(View.GONE);
			   viewHolder.slistDriver.setVisibility(View.GONE);
			   viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 5:{
		    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
			viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			viewHolder.tipText.setVisibility(View.GONE);
			viewHolder.newTipView.setVisibility(View.GONE);
			viewHolder.checkbox.setVisibility(View.GONE);
			viewHolder.titleText.setText(R.string.account_check_update);
			viewHolder.tipImageView.setVisibility(View.VISIBLE);
			viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
			viewHolder.outboundText.setText("");
			viewHolder.llistDriver.setVisibility(View.GONE);
			viewHolder.slistDriver.setVisibility(View.GONE);
			viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 6:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.titleText.setText(R.string.STRID_065_003);
				viewHolder.tipImageView.setVisibility(View.VISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 7:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.titleText.setText(R.string.STRID_060_024);
				viewHolder.tipImageView.setVisibility(View.VISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   // Same all-hidden spacer as case 0, placed between the two groups of entry rows.
		   case 8:{
			   viewHolder.tipText.setVisibility(View.GONE);
			   viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			   viewHolder.relativeLayout.setVisibility(View.GONE);
			   viewHolder.checkbox.setVisibility(View.GONE);
			   viewHolder.newTipView.setVisibility(View.GONE);
			   viewHolder.titleText.setText("");
			   viewHolder.outboundText.setText("");
			   viewHolder.tipImageView.setVisibility(View.GONE);
			   viewHolder.phoneImageView.setVisibility(View.GONE);
			   viewHolder.llistDriver.setVisibility(View.GONE);
			   viewHolder.slistDriver.setVisibility(View.GONE);
			   viewHolder.llastDriver.setVisibility(View.GONE);
		   }break;
		   case 9:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.titleText.setText(R.string.STRID_083_025);
				viewHolder.tipImageView.setVisibility(View.VISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 10:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.GONE);
				// The same string resource that SettingClearAccountActivity uses as the title of
				// its delete-account dialog.
				viewHolder.titleText.setText(R.string.STRID_065_004);
				viewHolder.tipImageView.setVisibility(View.VISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;		   
		   // Preference row: the checkbox is shown, and tipImageView is INVISIBLE rather than
		   // GONE, so it keeps its space in the layout.
		   case 11:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				// Unlike the resource titles above, this literal and those in cases 12 to 14 are
				// the same in every locale.
				viewHolder.titleText.setText("DPI");
				viewHolder.checkbox.setVisibility(View.VISIBLE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.tipImageView.setVisibility(View.INVISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
				// The preference is read again on every bind, so a redraw of the list is enough to
				// show a changed value. Both branches are needed because a recycled checkbox keeps
				// its last checked state.
				if (PrefUtility.getSyncUpSettingsState(mContext)) {
					viewHolder.checkbox.setChecked(true);				
				}
				else{
					viewHolder.checkbox.setChecked(false);
				}
		   }break;
		   case 12:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				// Cases 12 to 14 have the same shape as case 11 but hide the checkbox.
				viewHolder.titleText.setText("View DB");
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.tipImageView.setVisibility(View.INVISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 13:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.titleText.setText("View SP");
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.tipImageView.setVisibility(View.INVISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   case 14:{
			    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
				viewHolder.relativeLayoutphone.setVisibility(View.GONE);
				viewHolder.tipText.setVisibility(View.GONE);
				viewHolder.titleText.setText("Test DB");
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.newTipView.setVisibility(View.GONE);
				viewHolder.tipImageView.setVisibility(View.INVISIBLE);
				viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
				viewHolder.outboundText.setText("");
				viewHolder.llistDriver.setVisibility(View.GONE);
				viewHolder.slistDriver.setVisibility(View.GONE);
				viewHolder.llastDriver.setVisibility(View.VISIBLE);
		   }break;
		   // Cases 15 and 16 are two consecutive blank rows, both rejected by isEnabled.
		   case 15:{
			   viewHolder.tipText.setVisibility(View.GONE);
			   viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			   viewHolder.relativeLayout.setVisibility(View.GONE);
			   viewHolder.checkbox.setVisibility(View.GONE);
			   viewHolder.newTipView.setVisibility(View.GONE);
			   viewHolder.titleText.setText("");
			   viewHolder.outboundText.setText("");
			   viewHolder.tipImageView.setVisibility(View.GONE);
			   viewHolder.phoneImageView.setVisibility(View.GONE);
			   viewHolder.llistDriver.setVisibility(View.GONE);
			   viewHolder.slistDriver.setVisibility(View.GONE);
			   viewHolder.llastDriver.setVisibility(View.GONE);
		   }break;
		   case 16:{
			   viewHolder.tipText.setVisibility(View.GONE);
			   viewHolder.relativeLayoutphone.setVisibility(View.GONE);
			   viewHolder.relativeLayout.setVisibility(View.GONE);
			   viewHolder.checkbox.setVisibility(View.GONE);
			   viewHolder.newTipView.setVisibility(View.GONE);
			   viewHolder.titleText.setText("");
			   viewHolder.outboundText.setText("");
			   viewHolder.tipImageView.setVisibility(View.GONE);
			   viewHolder.phoneImageView.setVisibility(View.GONE);
			   viewHolder.llistDriver.setVisibility(View.GONE);
			   viewHolder.slistDriver.setVisibility(View.GONE);
			   viewHolder.llastDriver.setVisibility(View.GONE);
		   }break;
		 }
		
		// A position past 16 matches no case; then only newTipView has been reset, and the other
		// children keep the state of the row this view was last bound to.
		return convertView;
	}
	
}
