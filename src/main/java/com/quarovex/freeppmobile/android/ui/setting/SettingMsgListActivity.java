/*
 * Shows the message notification settings as a fixed list of eleven rows, one MsgItem per string
 * id in mMsgItem, handed to MsgAdapter. The adapter styles each row by its hard-coded position and
 * reads the checkbox states and summaries straight from Freepp config on every bind. Its isEnabled
 * blocks the separator rows and, while notifications are off, the sound and vibration rows. A row
 * click flips that row's checkbox and writes the matching config key, or opens the ringtone or
 * font-size screen. Row positions in mMsgItem, getView, isEnabled and the click switch must stay
 * aligned, since none of them looks at the resource id to decide behaviour.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingMsgListActivity extends BaseActivity {
    private ListView listView;
    // 0 entries are separator rows without a title
    private int[] mMsgItem = {
            R.string.STR_SETTING_NOTES_HINT,
            R.string.STR_SETTIG_VOICE_TIP,
            R.string.STR_SETTIG_VIBRATION_TIP,
            0,
            R.string.STR_NEWS_ALERT_TONE,
            0,
            R.string.STR_FONT_SIZE,
            R.string.STR_SET_MMS_DELIVERY_CONFIRMATION,//message confirmation
            R.string.STR_SET_USE_RECEIVER_TO_PLAY_VIOCE_MESSAGE,
            0,
            R.string.STR_MMS_SET_WIFI_AUTODWON,
    };

    /**
     * One entry per mMsgItem slot, in the same order, so list position equals array index.
     */
    private List<MsgItem> mMsgItemlist;
    /**
     * Kept as a field so onResume and the master toggle can call notifyDataSetChanged on it.
     */
    private MsgAdapter mAdapters;
    
    /**
     * Holds a row's title resource id and its index; getView takes only the title from it and
     * decides everything else by position.
     */
    class MsgItem {
        private int mMsgItemName;
        private boolean mMsgItemIsCheck;
        private int mMsgItemPostion;
        public int getMsgItemPostion() {
            return mMsgItemPostion;
        }

        public void setMsgItemPostion(int Postion) {
            this.mMsgItemPostion = Postion;
        }
        
        
        public int getName() {
            return mMsgItemName;
        }

        public void setName(int name) {
            this.mMsgItemName = name;
        }

        public boolean isCheck() {
            return mMsgItemIsCheck;
        }

        public void setCheck(boolean isCheck) {
            this.mMsgItemIsCheck = isCheck;
        }
    }

    public class MsgAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private List<MsgItem> datas;
        private Context mContext;

        /**
         * Leaves datas null, so getCount reports 0 and no rows are drawn.
         */
        public MsgAdapter() {
        }

        public MsgAdapter(List<MsgItem> data, Context context) {
            this.datas = data;
            this.mContext = context;
            layoutInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            // With the list built in onCreate, this is 11, covering positions 0 to 10 handled in
            // getView.
            return datas != null ? datas.size() : 0;
        }
        /**
         * Returns the position itself rather than the MsgItem; the click listener works from
         * position and the clicked view, not from this value.
         */
        public Object getItem(int arg0) {
            return arg0;
        }

        public long getItemId(int arg0) {
            return arg0;
        }
        
        @SuppressLint("ResourceAsColor")
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Standard holder pattern: the inflated row caches its child views in its tag, and
            // recycled rows reuse them. Because of this, every case below resets all the
            // visibilities it relies on.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.setting_item, null);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.item);
                viewHolder.relativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.relative_setting_list_item);
                viewHolder.relativeLayoutphone = (RelativeLayout) convertView
                        .findViewById(R.id.relative_setting_list_item_phone);
                // The row container and the checkbox are made non-clickable, so touches reach the
                // ListView's item click listener, which toggles the checkbox itself.
                viewHolder.linearLayout.setClickable(false);
                viewHolder.tipText = (TextView) convertView.findViewById(R.id.setting_item_tip);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.setting_item_tittle);
                viewHolder.outboundText = (TextView) convertView.findViewById(R.id.setting_item_outbound_number);
                viewHolder.phoneImageView = (ImageView) convertView.findViewById(R.id.setting_item_img_phone);
                viewHolder.tipImageView = (ImageView) convertView.findViewById(R.id.setting_item_img_tip);
                viewHolder.newTipView = (ImageView) convertView.findViewById(R.id.setting_new_tip);
                viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_setting);
                viewHolder.slistDriver = (TextView) convertView.findViewById(R.id.setting_item_underline);
                viewHolder.llistDriver = (TextView) convertView.findViewById(R.id.item_list_long);
                viewHolder.llastDriver = (TextView) convertView.findViewById(R.id.setting_item_last_underline);
                // The phone sub-layout of the shared setting_item layout is never used on this
                // screen.
                viewHolder.relativeLayoutphone.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
                viewHolder.checkbox.setClickable(false);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Resets the enabled state left over from a recycled row; cases 1, 2 and 10 then
            // disable it as needed.
            viewHolder.titleText.setEnabled(true);
            // The cases map one-to-one to the indices of mMsgItem; reordering that array without
            // changing these cases would style rows wrongly.
            switch (position) {
                case 0:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.VISIBLE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    // Master switch for chat notifications; defaults to true when the key has
                    // never been written.
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.single.chat.notification", true));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llastDriver.setVisibility(View.GONE);
                    break;
                case 1:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    // Sound depends on the master switch: the title greys out when notifications
                    // are off, matching isEnabled, which blocks clicks on this row then.
                    if (Freepp.getConfig().getBoolean("key.single.chat.notification", true)) {
                        viewHolder.titleText.setEnabled(true);
                    } else {
                        viewHolder.titleText.setEnabled(false);
                    }
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    // Shows the stored value even when disabled; turning the master switch off
                    // writes it false in the click handler.
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.single.chat.sound", true));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.GONE);
                    break;
                case 2:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    // Vibration follows the same master-switch rule as sound.
                    if (Freepp.getConfig().getBoolean("key.single.chat.notification", true)) {
                        viewHolder.titleText.setEnabled(true);
                    } else {
                        viewHolder.titleText.setEnabled(false);
                    }
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.single.chat.vibration", true));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    // Rows 2, 8 and 10, each the last before a separator or the list end, show
                    // llastDriver instead of slistDriver.
                    viewHolder.slistDriver.setVisibility(View.GONE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.VISIBLE);

                    break;
                // Separator rows: the item title is 0 here, so setText("") is used instead of
                // getName(), because setText with resource id 0 would throw
                // Resources.NotFoundException.
                case 3:
                case 5:
                case 9:
                    viewHolder.tipText.setVisibility(View.VISIBLE);
                    viewHolder.relativeLayout.setVisibility(View.GONE);
                    viewHolder.checkbox.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.tipText.setTextColor(R.color.trgb_ff333333);
                    viewHolder.titleText.setText("");
                    viewHolder.outboundText.setText("");
                    viewHolder.tipImageView.setVisibility(View.INVISIBLE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.GONE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.GONE);
                    break;
                case 4:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.checkbox.setVisibility(View.GONE);
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.tipImageView.setVisibility(View.VISIBLE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    // Shows the stored tone name, with a fixed default when no tone has been saved
                    // yet.
                    viewHolder.outboundText.setText(Freepp.getConfig().getString("key.mms.notification.name", "FreePP"));
                    viewHolder.slistDriver.setVisibility(View.GONE);
                    viewHolder.llistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llastDriver.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.checkbox.setVisibility(View.GONE);
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.tipImageView.setVisibility(View.VISIBLE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    // Default 18 maps to the normal label. Only exactly 12 and 20 select small and
                    // large; any other stored value also shows normal.
                    float tipWay=Freepp.getConfig().getFloat("key.text.mms.font.size", 18);
                    if(tipWay==12){
                    	viewHolder.outboundText.setText(R.string.STR_FONT_SIZE_SMALL);
                    }else if(tipWay==20){
                    	 viewHolder.outboundText.setText(R.string.STR_FONT_SIZE_LARGE);
                    }else{
                    	 viewHolder.outboundText.setText(R.string.STR_FONT_SIZE_NORMAL);
                    }
                   
                    viewHolder.slistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llastDriver.setVisibility(View.GONE);

                    break;
                case 7:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    // Delivery confirmation defaults to on; it is independent of the master
                    // notification switch.
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.confirm.before.send.msg", true));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.VISIBLE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.GONE);
                    break;
                case 8:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    // Unlike the other toggles, this one defaults to off.
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.play.voice.mms.in.earphone", false));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.GONE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setVisibility(View.GONE);
                    viewHolder.newTipView.setVisibility(View.GONE);
                    // The title's enabled state follows this row's own auto-download key, not the
                    // master notification switch.
                    if (Freepp.getConfig().getBoolean("key.chat.auotdown", true)) {
                        viewHolder.titleText.setEnabled(true);
                    } else {
                        viewHolder.titleText.setEnabled(false);
                    }
                    viewHolder.titleText.setText(datas.get(position).getName());
                    viewHolder.outboundText.setText("");
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setChecked(Freepp.getConfig().getBoolean("key.chat.auotdown", true));
                    viewHolder.tipImageView.setVisibility(View.GONE);
                    viewHolder.phoneImageView.setVisibility(View.INVISIBLE);
                    viewHolder.slistDriver.setVisibility(View.GONE);
                    viewHolder.llistDriver.setVisibility(View.GONE);
                    viewHolder.llastDriver.setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }
        
        @Override
        public boolean isEnabled(int position) {
            if (Freepp.getConfig().getBoolean("key.single.chat.notification", true)) {
                if(3==position||(5==position)||(9==position))
                  return false;
            }else {
                if(3==position||(5==position)||(9==position)||(1==position)||(2==position))
                   return false;
            }
            return true;
        }
        
        /**
         * Per-row cache of child views, stored as the inflated row's tag.
         */
        public class ViewHolder {
            private LinearLayout linearLayout;
            private RelativeLayout relativeLayout;
            private RelativeLayout relativeLayoutphone;
            private TextView titleText;
            private TextView tipText;
            private TextView outboundText;
            private ImageView phoneImageView;
            private ImageView tipImageView;
            private ImageView newTipView;
            private CheckBox checkbox;
            private TextView slistDriver;
            private TextView llistDriver;
            private TextView llastDriver;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_msg_list);
        listView = (ListView) findViewById(R.id.listview);
        mMsgItemlist = new ArrayList<MsgItem>();
        // Builds one MsgItem per array slot, zeros included, so separators take up real list
        // positions.
        for (int i = 0; i < mMsgItem.length; i++) {
            MsgItem msgItem = new MsgItem();
            msgItem.setName(mMsgItem[i]);
            msgItem.setMsgItemPostion(i);
            mMsgItemlist.add(msgItem);
        }
        mAdapters = new MsgAdapter(mMsgItemlist, SettingMsgListActivity.this);
        listView.setAdapter(mAdapters);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the clicked row. For the checkbox rows, flipping it here updates the
                // screen at once without rebinding; rows 4 and 6 do not use it.
                CheckBox check = (CheckBox) view.findViewById(R.id.checkbox_setting);
                switch (position) {
                     case 0:
                         // Turning the master switch off also clears sound and vibration. Turning
                         // it back on sets only the master key, so sound and vibration stay off
                         // until toggled again.
                         if (check.isChecked()) {
                             check.setChecked(false);
                             Freepp.getConfig().put("key.single.chat.notification", false);
                             Freepp.getConfig().put("key.single.chat.vibration", false);
                             Freepp.getConfig().put("key.single.chat.sound", false);
                         } else {
                             check.setChecked(true);
                             Freepp.getConfig().put("key.single.chat.notification", true);
                         }
                         // Rebinds all rows so that rows 1 and 2 pick up the new enabled state and
                         // checkbox values from config.
                         mAdapters.notifyDataSetChanged();
                         break;
                     case 1:
                         // The else branch writes sound false when the master switch reads off at
                         // click time.
                         if (Freepp.getConfig().getBoolean("key.single.chat.notification", true)) {
                             if (check.isChecked()) {
                                 check.setChecked(false);
                                 Freepp.getConfig().put("key.single.chat.sound", false);
                             } else {
                                 check.setChecked(true);
                                 Freepp.getConfig().put("key.single.chat.sound", true);
                             }

                         } else {
                             Freepp.getConfig().put("key.single.chat.sound", false);
                         }
                         break;
                     case 2:
                        if(Freepp.getConfig().getBoolean("key.single.chat.notification", true)){
                        	if(check.isChecked()){
                        		check.setChecked(false);
                        		Freepp.getConfig().put("key.single.chat.vibration", false);
                        	}else{
                        		check.setChecked(true);
                        		Freepp.getConfig().put("key.single.chat.vibration", true);
                        	}
                        }else {
                        	Freepp.getConfig().put("key.single.chat.vibration", false);
						}
                        break;

                     case 4:
                         // Opens the ringtone picker for message tones; the row summary is
                         // refreshed by onResume on return.
                         Intent misIgnore = new Intent();
                         misIgnore.setClass(Freepp.context, SelectRingtongActivity.class);
                         misIgnore.putExtra("selectRingtongTyp", "mgsRingtone");
                         startActivity(misIgnore);
                         break;
                     case 6:
                         // Opens the font-size screen; the new size shows up through onResume's
                         // rebind.
                         Intent callQuality = new Intent();
                         callQuality.setClass(Freepp.context, SettingMsgTextFontActivity.class);
                         startActivity(callQuality);
                         break;
                     case 7:
                         if (check.isChecked()) {
                             check.setChecked(false);
                             Freepp.getConfig().put("key.confirm.before.send.msg", false);
                         } else {
                             check.setChecked(true);
                             Freepp.getConfig().put("key.confirm.before.send.msg", true);
                         }
                         break;
                     case 8: {
                         if (check.isChecked()) {
                             check.setChecked(false);
                             Freepp.getConfig().put("key.play.voice.mms.in.earphone", false);
                             // Each change also logs an analytics event stating whether voice
                             // messages play on the speaker or the headphone.
                             AnalyticsUtil.onEvent(SettingMsgListActivity.this, "UI_MMS_VOICEPLAY", "mode=speaker");
                         } else {
                             check.setChecked(true);
                             Freepp.getConfig().put("key.play.voice.mms.in.earphone", true);
                             AnalyticsUtil.onEvent(SettingMsgListActivity.this, "UI_MMS_VOICEPLAY", "mode=headphone");
                         }
                         break;
                     }
                     case 10:
                         if (check.isChecked()) {
                             check.setChecked(false);
                             // Turning auto download off greys this row's title only after the
                             // next rebind, since no notifyDataSetChanged is called here.
                             Freepp.getConfig().put("key.chat.auotdown", false);
                         } else {
                             check.setChecked(true);
                             Freepp.getConfig().put("key.chat.auotdown", true);
                         }
                         break;

                 }
             }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getView reads config on each bind, so rebinding here shows the tone name and font size
        // as changed by the screens opened from rows 4 and 6.
        mAdapters.notifyDataSetChanged();
    }
}
