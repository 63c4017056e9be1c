/*
 * Renders the fixed settings menu for a ListView. The list passed in only sets how many rows
 * exist; each row's title, widgets and underline come from its position, matched against the row
 * numbers in SettingConstant. getView inflates or recycles a setting_item view and caches its
 * children in a ViewHolder. Each case then sets the visibility and text of the row's widgets, so
 * state from a recycled row does not carry over. Outbound code and country code live in fields
 * that callers replace through changeOutbound and changeCountryCode; other row state is read on
 * each bind from AccountManager, VcardManagerImpl, OutboundManager, Freepp config and DeviceUtil.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.NewFunctions;

import java.util.List;

/**
 * Shows the menu of the settings screen.
 */
public class SettingAdapter extends BaseAdapter {

	/**
	 * Used only to create layoutInflater in the two-argument constructor.
	 */
	private Context mContext;
	/**
	 * Only its size is read and its entries are never shown. A list of 22 items covers positions 0
	 * through 21, and each of those positions has a case in getView.
	 */
	private List<String> datas;
	private LayoutInflater layoutInflater;
	/**
	 * Outbound code shown on the SETTING_OUTBOUND row. When it is null or empty and outbound is
	 * enabled, the row falls back to OutboundManager's old router id.
	 */
	private String mOutbound;
	/**
	 * Country code shown after a "+" on the SETTING_COUNTRY_CODE row.
	 */
	private String mCountryCode;

	/**
	 * Positions 0, 3, 8, 11, 17 and 21 are the section header rows (SETTING_BEAS to
	 * SETTING_BEAS_E), so they return false and the ListView does not select or click them; every
	 * other position is enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (3 == position || 8 == position || 0 == position || 11 == position || 17 == position || 21 == position) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Leaves datas and layoutInflater null, so getCount and getView need the two-argument
	 * constructor.
	 */
	public SettingAdapter() {

	}

	/**
	 * The inflater is created once here. The field holds the caller's list itself, so later
	 * changes in its size show up after notifyDataSetChanged.
	 */
	public SettingAdapter(List<String> data, Context context) {
		this.datas = data;
		this.mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Only stores the value; the outbound row shows it the next time getView binds that row, such
	 * as after notifyDataSetChanged.
	 */
	public void changeOutbound(String outbound) {
		this.mOutbound = outbound;
	}

	/**
	 * Stored for the country code row and shown on its next bind, the same way as changeOutbound.
	 */
	public void changeCountryCode(String Code) {
		this.mCountryCode = Code;
	}

	/**
	 * 总得条数
	 */
	@Override
	public int getCount() {
		// Rows exist only up to datas.size() - 1, so a shorter list cuts off the later rows, such
		// as the debug rows 19 and 20.
		return datas.size();
	}

	/**
	 * Returns the position itself, boxed as an Integer, rather than an entry of datas, so callers
	 * get a number they can compare with SettingConstant.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * 獲取條目ID
	 */

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they identify a setting only while the row order in getView
		// stays fixed.
		return position;
	}

	/**
	 * position 獲取條目下標
	 * 
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/*** 使用ViewHolder */
		ViewHolder holder;
		// A null convertView means no recycled row is available. The layout is inflated, each
		// child is looked up once and the ViewHolder is attached as the tag. Recycled rows reuse
		// that holder and skip findViewById.
		if (convertView == null) {
			convertView = (View) layoutInflater.inflate(R.layout.setting_item,
					null);

			holder = new ViewHolder();
			holder.linearLayout = (LinearLayout) convertView
					.findViewById(R.id.item);
			holder.relativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.relative_setting_list_item);
			holder.relativeLayoutphone = (RelativeLayout) convertView
					.findViewById(R.id.relative_setting_list_item_phone);
			// Kept non-clickable so the inner layout does not consume the touch and row clicks
			// reach the ListView's item click handling.
			holder.linearLayout.setClickable(false);
			holder.tipText = (TextView) convertView
					.findViewById(R.id.setting_item_tip);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.setting_item_tittle);

			holder.outboundText = (TextView) convertView
					.findViewById(R.id.setting_item_outbound_number);

			holder.phoneImageView = (ImageView) convertView
					.findViewById(R.id.setting_item_img_phonev);
			holder.tipImageView = (ImageView) convertView
					.findViewById(R.id.setting_item_img_tip);
			holder.newTipView = (ImageView) convertView
					.findViewById(R.id.setting_new_tip);

			holder.slistDriver = (TextView) convertView
					.findViewById(R.id.setting_item_underline);

			holder.llistDriver = (TextView) convertView
					.findViewById(R.id.item_list_long);
			holder.llastDriver = (TextView) convertView
					.findViewById(R.id.setting_item_last_underline);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox_setting);
			// The checkbox only mirrors a stored config value; being non-clickable lets a tap go
			// to the row instead of toggling the box itself.
			holder.checkbox.setClickable(false);

			holder.newSticker = convertView.findViewById(R.id.new_sticker_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Cleared on every bind because only the sticker store row turns it back on; without this,
		// a recycled view could keep the badge on another row.
		holder.newSticker.setVisibility(View.GONE);
		// The switch is on position, not on datas content, so the SettingConstant values fix which
		// setting each row shows.
		switch (position) {
		case SettingConstant.SETTING_BEAS:
		case SettingConstant.SETTING_BEAS_A:
		case SettingConstant.SETTING_BEAS_B:
		case SettingConstant.SETTING_BEAS_C:
		case SettingConstant.SETTING_BEAS_D:
		case SettingConstant.SETTING_BEAS_E:

			// Header rows show only tipText. Title and value text are blanked, and the icons,
			// checkbox, both content layouts and all three underlines are hidden.
			holder.tipText.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.relativeLayout.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.titleText.setText("");
			holder.outboundText.setText("");
			holder.tipImageView.setVisibility(View.GONE);
			holder.phoneImageView.setVisibility(View.GONE);
			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.GONE);
			holder.llastDriver.setVisibility(View.GONE);
			break;

		case SettingConstant.SETTING_VCARD:

			holder.linearLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.VISIBLE);

			holder.relativeLayout.setVisibility(View.GONE);

			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);

			holder.checkbox.setVisibility(View.GONE);

			holder.titleText.setText(R.string.STR_SET_PROFILE);
			holder.outboundText.setText("");
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.VISIBLE);

			holder.llistDriver.setVisibility(View.VISIBLE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);

			// The profile picture comes from the current account's vCard, looked up by number and
			// rounded with ImageUtil.toRoundBitmap. If there is no account or no bitmap,
			// phoneImageView keeps whatever image it already had.
			Account account = AccountManager.getInstance()
					.getCurrentAccount();

			if (null != account) {

				Bitmap icon = VcardManagerImpl.getInstances().getVcardBitmap(
						account.number);
				if (null != icon) {
					holder.phoneImageView.setImageBitmap(ImageUtil
							.toRoundBitmap(icon));
				}
			}
			break;
		case SettingConstant.SECURITY_CENTER:

			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.relativeLayout.setVisibility(View.VISIBLE);

			holder.titleText.setText(R.string.STR_SECURITY_SETTINGS);
			holder.checkbox.setVisibility(View.GONE);

			holder.outboundText.setText("");

			holder.newTipView.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the space the phone image takes in the layout,
			// which this and the later item rows rely on.
			holder.phoneImageView.setVisibility(View.INVISIBLE);

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.GONE);
			// Security center is the last row before header 3, so it shows llastDriver instead of
			// the short underline; other rows that close a section do the same.
			holder.llastDriver.setVisibility(View.VISIBLE);
			break;
		case SettingConstant.SETTING_GMS:

			holder.tipText.setVisibility(View.GONE);
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);

			holder.titleText.setText(R.string.STR_SETTING_MSG_SETTING);

			holder.outboundText.setText("");

			holder.checkbox.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);

			holder.llistDriver.setVisibility(View.VISIBLE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.SETTING_RING_CALL:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);

			holder.titleText.setText(R.string.STR_RINGTONE_INCOMING_CALL);
			holder.newTipView.setVisibility(View.GONE);
			holder.outboundText.setText("");
			holder.checkbox.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.SETTING_CHECK_NET:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);

			holder.titleText.setText(R.string.STR_PREFERENCE_CHECK_NETWORK);
			holder.outboundText.setText("");
			holder.checkbox.setVisibility(View.VISIBLE);
			// Reads key.setting.check.network from Freepp config on each bind, and it counts as
			// checked when the key was never stored.
			holder.checkbox.setChecked(Freepp.getConfig().getBoolean(
					"key.setting.check.network", true));
			holder.tipImageView.setVisibility(View.GONE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;

		case SettingConstant.SETTING_STICKER_STORE:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);

			holder.titleText.setText(R.string.STR_STICKER_SHOP);
			holder.outboundText.setText("");
			holder.checkbox.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.GONE);
			// Sticker store is the last row before header 8, so it takes llastDriver.
			holder.llastDriver.setVisibility(View.VISIBLE);
			
			// The badge cleared before the switch is shown again only when
			// NewFunctions.isShowNewFuction(4) returns true.
			if(NewFunctions.isShowNewFuction(4)){
				holder.newSticker.setVisibility(View.VISIBLE);
			}
			break;

		case SettingConstant.SETTING_OUTBOUND:

			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_OUTBOUND_SAVING_CODE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			// TextUtils.isEmpty treats null and "" alike. Until changeOutbound supplies a
			// non-empty value, the row shows the old router id if outbound is enabled; otherwise
			// mOutbound is shown as it is, which is blank when empty.
			if (TextUtils.isEmpty(mOutbound) && OutboundManager.getInstance().isOuboundEnabled()) {
				holder.outboundText.setText(OutboundManager.getInstance()
						.getOldRouterId());
			} else {
				holder.outboundText.setText(mOutbound);
			}

			holder.llistDriver.setVisibility(View.VISIBLE);
			// When the country code row is shown, it ends this section and outbound keeps the
			// short underline. When that row is hidden, outbound is the last visible row before
			// header 11 and takes llastDriver.
			if (Freepp.getConfig().isNeedSetLocalCountry()) {
				holder.llastDriver.setVisibility(View.GONE);
				holder.slistDriver.setVisibility(View.VISIBLE);
			} else {
				holder.llastDriver.setVisibility(View.VISIBLE);
				holder.slistDriver.setVisibility(View.GONE);
			}
			break;

		case SettingConstant.SETTING_COUNTRY_CODE:
			// The row's content is laid out only when the config asks for a local country.
			// Otherwise both content layouts and all underlines are gone, matching the outbound
			// row taking the closing underline.
			if (Freepp.getConfig().isNeedSetLocalCountry()) {
				holder.relativeLayout.setVisibility(View.VISIBLE);
				holder.relativeLayoutphone.setVisibility(View.GONE);
				holder.slistDriver.setVisibility(View.GONE);
				holder.llastDriver.setVisibility(View.VISIBLE);
			} else {
				holder.relativeLayout.setVisibility(View.GONE);
				holder.relativeLayoutphone.setVisibility(View.GONE);
				holder.llastDriver.setVisibility(View.GONE);
				holder.slistDriver.setVisibility(View.GONE);
			}
			holder.llistDriver.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_BOOK_COUNTRY_CODE);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			// For example, a stored code of "44" is shown as "+44".
			holder.outboundText.setText("+"+mCountryCode);
			break;

		case SettingConstant.INVITE_DILAOG:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_SETTING_INVITE_FRIEND);
			// tipImageView is INVISIBLE on this row and on the feedback, update check, view db and
			// view sp rows; the other item rows show it.
			holder.tipImageView.setVisibility(View.INVISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");
			holder.newTipView.setVisibility(View.GONE);

			holder.llistDriver.setVisibility(View.VISIBLE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.SETTING_HELP:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_SETTING_HELP);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.UMFEED_BACK_SERVICE:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.UMFeedbackConversationTitle);
			holder.tipImageView.setVisibility(View.INVISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.CHECK_APP_DIALOG:

			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_SETTING_UPDATE_CHECKUP);
			holder.tipImageView.setVisibility(View.INVISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);

			break;
		case SettingConstant.FREEPP_ABOUT:

			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_SETTING_ABOUT);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.GONE);
			// About is the last row before header 17, so it takes llastDriver.
			holder.llastDriver.setVisibility(View.VISIBLE);

			break;
		case SettingConstant.SETTING_CLEAR_ACCOUNT:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.GONE);
			holder.titleText.setText(R.string.STR_LOG_OUT);
			holder.tipImageView.setVisibility(View.VISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.VISIBLE);

			// When DeviceUtil.isDebug() is true, logout keeps the short underline because rows 19
			// and 20 come after it; otherwise it takes llastDriver like other rows that end a
			// section.
			if (DeviceUtil.isDebug()) {
				holder.slistDriver.setVisibility(View.VISIBLE);
				holder.llastDriver.setVisibility(View.GONE);
			} else {
				holder.slistDriver.setVisibility(View.GONE);
				holder.llastDriver.setVisibility(View.VISIBLE);
			}
			break;
		case SettingConstant.SHOW_DB_INTENT:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			// The titles of rows 19 and 20 are literal strings rather than string resources.
			holder.titleText.setText("view db");
			holder.checkbox.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.INVISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.VISIBLE);
			holder.llastDriver.setVisibility(View.GONE);
			break;
		case SettingConstant.SHOW_SP_INTENT:
			holder.relativeLayout.setVisibility(View.VISIBLE);
			holder.relativeLayoutphone.setVisibility(View.GONE);
			holder.tipText.setVisibility(View.GONE);
			holder.titleText.setText("view sp");
			holder.checkbox.setVisibility(View.GONE);
			holder.newTipView.setVisibility(View.GONE);
			holder.tipImageView.setVisibility(View.INVISIBLE);
			holder.phoneImageView.setVisibility(View.INVISIBLE);
			holder.outboundText.setText("");

			holder.llistDriver.setVisibility(View.GONE);
			holder.slistDriver.setVisibility(View.GONE);
			// View sp is the last row before header 21, so it takes llastDriver.
			holder.llastDriver.setVisibility(View.VISIBLE);
			break;
		}
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row, so each row view holds one instance as its tag.
	 * slistDriver, llistDriver and llastDriver are the three underline views that getView toggles
	 * per row.
	 */
	public class ViewHolder {
		private LinearLayout linearLayout;

		private RelativeLayout relativeLayout;

		private RelativeLayout relativeLayoutphone;

		private TextView tipText;

		private TextView titleText;

		private TextView outboundText;

		private ImageView phoneImageView;

		private ImageView tipImageView;

		private ImageView newTipView;

		private TextView slistDriver;

		private TextView llistDriver;

		private TextView llastDriver;

		private CheckBox checkbox;
		
		private View newSticker;

	}

}
