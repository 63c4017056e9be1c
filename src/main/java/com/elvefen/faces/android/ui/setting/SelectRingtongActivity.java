/*
 * Lets the user pick either the incoming-call ringtone or the message notification tone, chosen by
 * an intent extra, and saves the choice per profile in Freepp's config. onCreate builds one list
 * shared with RingtongAdapter: a header at index 0, the app's default tone at index 1, a second
 * header at index 2, then the device tones loadCursorRingTone reads from MediaStore, sorted, and a
 * blank closing row when any were found. A row click marks only that row selected, writes its
 * type, URI and name under keys ending in the current profile id, calls
 * AudioHelper.playSetRingtone and redraws. onPause stops the tone at the last clicked position.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectRingtongActivity extends BaseActivity implements
        android.view.View.OnClickListener {

    private String TAG = SelectRingtongActivity.class.getSimpleName();

    private TextView mTitle;

    private ListView listView;

    private RingtongAdapter mAdapters;

    /**
     * Shared by reference with RingtongAdapter; onCreate, loadCursorRingTone and onItemClick set
     * the select flags that getView paints as radio buttons.
     */
    private List<FreePPRingtone> audioModelist = new ArrayList<FreePPRingtone>();

    /**
     * Key of the intent extra that picks the mode; its value is compared with RING_TONE_ACTION.
     */
    private String mLink = "selectRingtongTyp";

    private boolean isRingtone = false;

    public static final String RING_TONE_ACTION = "callRingtone";
    public static final String NOTIFI_TONE_ACTION = "mgsRingtone";

    // mRingPos 是记录选中的第multi项
    private int mRingPos = -1;

    /**
     * The third column is the quoted content URI itself, a string literal in the projection, so
     * each returned row carries its table's base URI in column 2; loadCursorRingTone appends the
     * row's _id to it. The title_key column is not read.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] { "_id",
            "title", "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
            "title_key" };

    /**
     * Same layout as INTERNAL_COLUMNS, but for the external audio table.
     */
    private static final String[] MEDIA_COLUMNS = new String[] { "_id", "title",
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
            "title_key" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_ringtong_itme);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.title_bar);
        rl.setBackgroundColor(ThemeUtils.getColorByIndex());

        mTitle = (TextView) findViewById(R.id.selet_ring_title);

        LinearLayout back = (LinearLayout) this.findViewById(R.id.ll_back);
        back.setOnClickListener(this);

        listView = (ListView) this.findViewById(R.id.tip_select_ring_listview);
        // getExtras must not be null or the next line throws; any value other than
        // RING_TONE_ACTION, including a missing one, selects notification mode.
        Bundle bundle = getIntent().getExtras();

        if (RING_TONE_ACTION.equals(bundle.getString(mLink))) {
            mTitle.setText(R.string.STRID_074_004);
            isRingtone = true;
        } else {
            mTitle.setText(R.string.STRID_074_003);
            isRingtone = false;
        }

        // Both branches build indexes 0 to 2 the same way (header, default tone, header) and
        // differ only in the default URI, title and config key; isEnabled and getView rely on
        // exactly these positions.
        if (!isRingtone) {

            audioModelist.add(new FreePPRingtone(this, 2));
            // 默认的选择
            FreePPRingtone freePPRingtone = new FreePPRingtone(this, 0);
            freePPRingtone.setUri(AudioHelper.EXCLUSIVE_NOTIFICATION_URI[0]);
            freePPRingtone
                    .setTitle(Freepp.context.getString(R.string.STRID_000_056));
            // Type 0 means the app default is the saved choice, and 0 is also the fallback when
            // nothing was saved, so on first use the default row is preselected and mRingPos
            // points at it.
            int type = Freepp.getConfig().getInt(
                    "key.mms.notification.type_" + Util.getCurrentProfileId(), 0);
            if (type == 0) {
                freePPRingtone.setSelect(true);
                mRingPos = 1;
            }
            audioModelist.add(freePPRingtone);
            audioModelist.add(new FreePPRingtone(this, 2));

        } else {
            // 默认的选择
            audioModelist.add(new FreePPRingtone(this, 2));
            FreePPRingtone freePPRingtone = new FreePPRingtone(this, 0);
            freePPRingtone.setUri(AudioHelper.EXCLUSIVE_RINGTONE_URI[0]);
            freePPRingtone
                    .setTitle(Freepp.context.getString(R.string.STRID_000_039));
            int type = Freepp.getConfig().getInt(
                    "key.ringtone.type_" + Util.getCurrentProfileId(), 0);
            if (type == 0) {
                freePPRingtone.setSelect(true);
                mRingPos = 1;
            }
            audioModelist.add(freePPRingtone);
            audioModelist.add(new FreePPRingtone(this, 2));
        }

        // The same extra value picks which MediaStore flag to filter on; these rows start at index
        // 3. Example: four device tones give 3 + 4 + 1 = 8 rows, tones at 3 to 6 and the blank row
        // at 7.
        List<FreePPRingtone> list2 = loadCursorRingTone(bundle
                .getString(mLink));
        audioModelist.addAll(list2);
        // The adapter draws the last row blank, under the last sound and its closing line.
        if (!list2.isEmpty()) {
            audioModelist.add(new FreePPRingtone(this, 2));
        }

        mAdapters = new RingtongAdapter(this.audioModelist, this);
        listView.setAdapter(mAdapters);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {

                // Clears every other flag, headers included, so only one row shows a checked radio
                // button.
                for (int i = 0; i < audioModelist.size(); i++) {
                    if (i == arg2) {
                        audioModelist.get(i).setSelect(true);
                    } else {
                        audioModelist.get(i).setSelect(false);
                    }
                }

                // Remembered so onPause can stop this row's tone.
                mRingPos = arg2;
                FreePPRingtone freePPRingtone = audioModelist.get(arg2);

                if (isRingtone) {
                    // Only index 1 has type 0, so for the default the stored uri is always the
                    // string "1", its position, not a content URI; device tones have type 1 and
                    // store their full URI, which loadCursorRingTone compares against on the next
                    // visit.
                    if (freePPRingtone.getType() == 0) {
                        // 默认铃声
                        Freepp.getConfig().put(
                                "key.ringtone.type_"
                                        + Util.getCurrentProfileId(), 0);

                        Freepp.getConfig().put(
                                "key.ringtone.uri_"
                                        + Util.getCurrentProfileId(),
                                String.valueOf(arg2));
                        Freepp.getConfig().put(
                                "key.ringtone.name_"
                                        + Util.getCurrentProfileId(),
                                Freepp.context
                                        .getString(R.string.STRID_000_039));
                    } else {
                        // 系统铃声

                        Freepp.getConfig().put(
                                "key.ringtone.type_"
                                        + Util.getCurrentProfileId(), 1);
                        Freepp.getConfig().put(
                                "key.ringtone.uri_"
                                        + Util.getCurrentProfileId(),
                                getUriString(freePPRingtone.getUri()));
                        Freepp.getConfig().put(
                                "key.ringtone.name_"
                                        + Util.getCurrentProfileId(),
                                freePPRingtone.getTitle());

                    }
                    // Called only after the three config writes for this mode; the argument is 0
                    // in ringtone mode and 1 in notification mode.
                    AudioHelper
                            .getInstance()
                            .playSetRingtone(0);
                } else {

                    if (freePPRingtone.getType() == 0) {
                        // 默认铃声
                        Freepp.getConfig().put(
                                "key.mms.notification.type_"
                                        + Util.getCurrentProfileId(), 0);

                        Freepp.getConfig().put(
                                "key.mms.notification.uri_"
                                        + Util.getCurrentProfileId(),
                                String.valueOf(arg2));
                        Freepp.getConfig()
                                .put("key.mms.notification.name_"
                                        + Util.getCurrentProfileId(),
                                        Freepp.context
                                        .getString(R.string.STRID_000_039));

                    } else {
                        // 系统铃声
                        Freepp.getConfig().put(
                                "key.mms.notification.type_"
                                        + Util.getCurrentProfileId(), 1);
                        Freepp.getConfig().put(
                                "key.mms.notification.uri_"
                                        + Util.getCurrentProfileId(),
                                getUriString(freePPRingtone.getUri()));
                        Freepp.getConfig()
                                .put("key.mms.notification.name_"
                                        + Util.getCurrentProfileId(),
                                        freePPRingtone.getTitle());
                    }

                    AudioHelper
                            .getInstance()
                            .playSetRingtone(1);
                }
                // Redraws so every row's radio button follows the new select flags.
                mAdapters.notifyDataSetChanged();
            }
        });

    }

    /**
     * Keeps a null URI from reaching the config: it is stored as an empty string.
     */
    private String getUriString(Uri uri) {
        if (uri != null) {
            return uri.toString();
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Repaints the rows from the shared list each time the screen returns.
        mAdapters.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mRingPos is still -1 only if no row was clicked and the saved type was not 0; then there
        // is no position to stop.
        if (mRingPos != -1) {
            audioModelist.get(mRingPos).stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back: {
            onBackPressed();
        }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // Both volume keys are consumed and sent to the notification stream with the volume
            // panel shown, so they never reach the default key handling.
            CallUtil.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            CallUtil.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * loadCursorRingTone(得到系统的铃声或通知音)
     *
     * @param type RING_TONE_ACTION 为来电铃声, 否则为通知音
     * @return List<FreePPRingtone>
     */
    private List<FreePPRingtone> loadCursorRingTone(String type) {

        List<FreePPRingtone> list = new ArrayList<FreePPRingtone>();

        String selection;

        // The ringtone and notification branches differ only in the MediaStore flag column and the
        // config keys; each queries internal storage always and external storage only when it is
        // mounted.
        if (RING_TONE_ACTION.equals(type)) {
            // 得到系统来电音乐是否设置
            selection = MediaStore.Audio.AudioColumns.IS_RINGTONE + "=1";

            String defaultStr = null;
            // The saved URI is read only when the saved type is non-zero, a device tone; otherwise
            // defaultStr stays null and no row matches, since equals(null) is false.
            int type2 = Freepp.getConfig().getInt(
                    "key.ringtone.type_" + Util.getCurrentProfileId(), 0);
            if (type2 != 0) {
                defaultStr = Freepp.getConfig().getString(
                        "key.ringtone.uri_"
                                + Util.getCurrentProfileId(), null);
            }
            Print.i(TAG, "defaultStr = " + defaultStr);

            Cursor cursor = this.getContentResolver().query(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    INTERNAL_COLUMNS, selection, null,
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

            // query can return null and moveToFirst is false on an empty result, so either case
            // adds no rows; the cursor is closed after the loop.
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {
                        FreePPRingtone freePPRingtone = new FreePPRingtone(
                                SelectRingtongActivity.this, 1);
                        Uri baseUri = Uri.parse(cursor.getString(2));
                        Uri ringtoneUri = ContentUris.withAppendedId(baseUri,
                                cursor.getLong(0));
                        freePPRingtone.setUri(ringtoneUri);
                        // Matches the string onItemClick stored, so the saved device tone comes
                        // back selected.
                        if (ringtoneUri.toString().equals(defaultStr)) {
                            freePPRingtone.setSelect(true);
                        }
                        freePPRingtone.setTitle(cursor.getString(1));
                        list.add(freePPRingtone);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            String state = Environment.getExternalStorageState();
            // External tones are listed only when shared storage is mounted, writable or
            // read-only; internal tones are listed either way.
            if (state.equals(Environment.MEDIA_MOUNTED)
                    || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                Cursor mediaCursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MEDIA_COLUMNS, selection, null,
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {

                        do {
                            FreePPRingtone freePPRingtone = new FreePPRingtone(
                                    SelectRingtongActivity.this, 1);
                            Uri baseUri = Uri.parse(mediaCursor.getString(2));
                            Uri ringtoneUri = ContentUris.withAppendedId(
                                    baseUri, mediaCursor.getLong(0));
                            if (ringtoneUri.toString().equals(defaultStr)) {
                                freePPRingtone.setSelect(true);
                            }
                            freePPRingtone.setUri(ringtoneUri);
                            freePPRingtone.setTitle(mediaCursor.getString(1));
                            list.add(freePPRingtone);
                        } while (mediaCursor.moveToNext());
                    }
                    mediaCursor.close();
                }
            }
        } else {

            // 得到系统通知音乐是否设置
            selection = MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=1";

            String defaultStr = null;
            int type2 = Freepp.getConfig().getInt(
                    "key.mms.notification.type_" + Util.getCurrentProfileId(), 0);
            // As in the ringtone branch, defaultStr stays null unless a device tone was saved for
            // notifications.
            if (type2 != 0) {
                defaultStr = Freepp.getConfig().getString(
                        "key.mms.notification.uri_"
                                + Util.getCurrentProfileId(), null);
            }
            Print.i(TAG, "defaultStr = " + defaultStr);

            Cursor cursor = this.getContentResolver().query(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    INTERNAL_COLUMNS, selection, null,
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {
                        FreePPRingtone freePPRingtone = new FreePPRingtone(
                                SelectRingtongActivity.this, 1);
                        Uri baseUri = Uri.parse(cursor.getString(2));
                        Uri ringtoneUri = ContentUris.withAppendedId(baseUri,
                                cursor.getLong(0));

                        freePPRingtone.setUri(ringtoneUri);
                        if (ringtoneUri.toString().equals(defaultStr)) {
                            freePPRingtone.setSelect(true);
                        }
                        freePPRingtone.setTitle(cursor.getString(1));
                        list.add(freePPRingtone);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            String state = Environment.getExternalStorageState();

            if (state.equals(Environment.MEDIA_MOUNTED)
                    || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                Cursor mediaCursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MEDIA_COLUMNS, selection, null,
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        do {
                            FreePPRingtone freePPRingtone = new FreePPRingtone(
                                    SelectRingtongActivity.this, 1);
                            Uri baseUri = Uri.parse(mediaCursor.getString(2));
                            Uri ringtoneUri = ContentUris.withAppendedId(
                                    baseUri, mediaCursor.getLong(0));
                            if (ringtoneUri.toString().equals(defaultStr)) {
                                freePPRingtone.setSelect(true);
                            }
                            freePPRingtone.setUri(ringtoneUri);
                            freePPRingtone.setTitle(mediaCursor.getString(1));
                            list.add(freePPRingtone);
                        } while (mediaCursor.moveToNext());
                    }
                    mediaCursor.close();
                }
            }

        }

        // Internal and external rows are merged here and put in FreePPRingtone's natural order,
        // which Collections.sort requires it to define; the order of the two queries does not
        // decide the final order.
        Collections.sort(list);
        return list;
    }

    /**
     * Draws each row by its position, not by the item's type: rows 0 and 2 are headers with fixed
     * text, row 1 is the default tone, and rows from 3 to the second last are device tones.
     */
    class RingtongAdapter extends BaseAdapter {

        private List<FreePPRingtone> datas;
        private Context mContext;

        private LayoutInflater layoutInflater;

        /**
         * Leaves datas null; getCount then reports 0, so the list view asks for no rows.
         */
        public RingtongAdapter() {
            super();

        }

        public RingtongAdapter(List<FreePPRingtone> datas, Context context) {
            super();
            this.datas = datas;
            this.mContext = context;
            this.layoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return datas != null ? datas.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {

            // Header rows 0 and 2 and the blank last row cannot be clicked, so onItemClick never
            // receives them.
            return position == 0 || 2 == position || position == datas.size() - 1 ? false : true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {

                convertView = layoutInflater.inflate(
                        R.layout.select_ringtong_checkbox, null);
                holder = new ViewHolder();
                holder.mLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.text_size_linearlayout);
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.text_title);
                holder.mDesc = (TextView) convertView
                        .findViewById(R.id.text_desc);
                holder.mRadioButton = (RadioButton) convertView
                        .findViewById(R.id.text_checkbox);
                holder.mTip = (TextView) convertView
                        .findViewById(R.id.text_ringtong_summary);
                holder.slistDriver = (TextView) convertView
                        .findViewById(R.id.ring_underline);
                holder.longlistDriver = (TextView) convertView
                        .findViewById(R.id.ring_long_underline);
                holder.llistDriver = (TextView) convertView
                        .findViewById(R.id.ring_last_underline);
                convertView.setTag(holder);
                // The radio button does not take taps itself, so a tap reaches the list row and
                // onItemClick, and its checked state comes only from isSelect below.
                holder.mRadioButton.setClickable(false);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Branches are tested in this order, so fixed positions win over size-based ones: with
            // a single device tone the list has 5 rows and index 3 is also size - 2, but it takes
            // the position == 3 branch and gets the short divider, not the closing line.
            if (position == 0) {
                holder.mTip.setVisibility(View.VISIBLE);
                holder.mTip.setText(R.string.STRID_074_001);
                holder.mLinearLayout.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.GONE);
            } else if (position == 1) {
                holder.mTip.setVisibility(View.GONE);
                holder.mLinearLayout.setVisibility(View.VISIBLE);
                holder.mTitle.setText(datas.get(position).getTitle());
                holder.mRadioButton.setChecked(datas.get(position).isSelect());

                holder.longlistDriver.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.GONE);

                if (!isRingtone) {
                    holder.mDesc.setVisibility(View.GONE);
                }

            } else if (position == 2) {
                holder.mTip.setVisibility(View.VISIBLE);
                holder.mTip.setText(R.string.STRID_074_002);
                holder.mLinearLayout.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.GONE);
            } else if (position == 3) {
                holder.mTip.setVisibility(View.GONE);
                holder.mLinearLayout.setVisibility(View.VISIBLE);
                holder.mTitle.setText(datas.get(position).getTitle());
                holder.mRadioButton.setChecked(datas.get(position).isSelect());
                holder.llistDriver.setVisibility(View.GONE);
                holder.longlistDriver.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.VISIBLE);
            } else if (position == (datas.size() - 1)) {
                holder.mTip.setVisibility(View.VISIBLE);
                holder.mLinearLayout.setVisibility(View.GONE);
                holder.mTip.setText("");
                holder.llistDriver.setVisibility(View.GONE);
                holder.longlistDriver.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.GONE);
            } else if (position == (datas.size() - 2)) {
                holder.mTip.setVisibility(View.GONE);
                holder.mLinearLayout.setVisibility(View.VISIBLE);
                holder.mTitle.setText(datas.get(position).getTitle());
                holder.mRadioButton.setChecked(datas.get(position).isSelect());
                holder.llistDriver.setVisibility(View.VISIBLE);
                holder.longlistDriver.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.GONE);
            } else {
                holder.mTip.setVisibility(View.GONE);
                holder.mLinearLayout.setVisibility(View.VISIBLE);
                holder.mTitle.setText(datas.get(position).getTitle());
                holder.mRadioButton.setChecked(datas.get(position).isSelect());
                holder.llistDriver.setVisibility(View.GONE);
                holder.longlistDriver.setVisibility(View.GONE);
                holder.slistDriver.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Caches a row's views; slistDriver is shown on row 3 and middle tones, llistDriver only
         * on the last device tone, and longlistDriver is hidden in every branch that sets it.
         */
        public class ViewHolder {
            private LinearLayout mLinearLayout;
            private TextView mTitle;
            private TextView mDesc;
            private RadioButton mRadioButton;
            private TextView mTip;
            private TextView slistDriver;
            private TextView longlistDriver;
            private TextView llistDriver;
        }

    }
}
