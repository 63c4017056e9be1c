/*
 * Shows a checkable list of interests built from a string-array resource, where each item's
 * position in the array serves as its id. onCreate loads the list, marks the ids passed in the
 * launching intent as checked, reads whether the screen is read-only, and hands the same list
 * object to HobbyAdapter, so toggles in the adapter change the activity's data directly. Leaving
 * by the back icon or the back key collects the checked positions as decimal strings, returns them
 * with RESULT_OK and finishes.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HobbyActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "HobbyActivity";

    public static final String KEY_IS_FRIEND_ACTIVITY = "key_is_firend_activity";
    public static final String KEY_SELECTED_CONTENT = "key_selected_content";

    private HobbyAdapter hobbyAdapter;
    private ListView lvHobby;
    private List<Hobby> hobbyList;
    private boolean isFromFriend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_hobby);
        findViews();
        // Must run before getBundleAndSetSelectedHobby, which indexes into hobbyList; that call in
        // turn must run before the adapter is built because it sets isFromFriend.
        initialHobbyList();
        getBundleAndSetSelectedHobby();
        hobbyAdapter = new HobbyAdapter(this, hobbyList, lvHobby, isFromFriend);
        lvHobby.setAdapter(hobbyAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            saveHobby();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the default handling never closes the screen without a
        // result; saveHobby sets the result and finishes instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveHobby();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findViews() {
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);

        lvHobby = (ListView) findViewById(R.id.lv_hobby);
        lvHobby.setVerticalScrollBarEnabled(false);

    }

    private void initialHobbyList() {
        String[] strArray = getResources().getStringArray(R.array.INTEREST);
        hobbyList = new ArrayList<Hobby>();
        // Position i in the resource array becomes the Hobby id and is the same number
        // getSelectedContent later returns; for example the third string gets id 2.
        for (int i = 0; i < strArray.length; i++) {
            Hobby hobby = new Hobby(i, strArray[i], false);
            hobbyList.add(hobby);
        }
    }

    private void getBundleAndSetSelectedHobby() {
        Intent intent = getIntent();
        isFromFriend = intent.getBooleanExtra(KEY_IS_FRIEND_ACTIVITY, false);
        List<String> hobbyIdList = getIntent().getStringArrayListExtra(
                KEY_SELECTED_CONTENT);
        // Each entry must be a decimal index within hobbyList: a non-numeric string makes
        // Integer.valueOf throw and an out-of-range index makes get throw. A missing extra leaves
        // every item unchecked, and a repeated id just sets the same flag again.
        if (hobbyIdList != null) {
            for (int i = 0; i < hobbyIdList.size(); i++) {
                hobbyList.get(Integer.valueOf(hobbyIdList.get(i))).setIsChecked(
                        true);
            }
        }

    }

    private void saveHobby() {
        // The cast below holds because getSelectedContent builds an ArrayList. The result is
        // RESULT_OK even when nothing is checked (an empty list) and in the friend view, where it
        // equals the ids that came in. Example: items 0 and 3 checked gives ["0", "3"].
        List<String> hobbyId = hobbyAdapter.getSelectedContent();
        Intent intent = new Intent();
        intent.putStringArrayListExtra(KEY_SELECTED_CONTENT,
                (ArrayList<String>) hobbyId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class HobbyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        private List<Hobby> hobbyList;
        private ListView lvHobby;
        private boolean isFromFriend;
        /**
         * Holds the tag of the row most recently bound in getView; the listeners set in setUIEvent
         * read this field when they run.
         */
        private ViewTag viewTag;
        private int count = 0;

        class ViewTag {
            RelativeLayout rlItem;
            TextView tvName;
            ImageView rbChecked;

            public ViewTag(RelativeLayout rlItem, TextView tvName,
                    ImageView rbChecked) {
                this.rlItem = rlItem;
                this.tvName = tvName;
                this.rbChecked = rbChecked;
            }

            /**
             * The tint is applied to whatever drawable the image holds now, so it must follow
             * setImageResource.
             */
            public void setChecked(boolean isChecked) {
                if (isChecked) {
                    rbChecked.setImageResource(R.drawable.message_management_btn_check_1_h);
                } else {
                    rbChecked.setImageResource(R.drawable.message_management_btn_check_1_n);
                }

                ThemeUtils.applyColorByIndex(rbChecked.getDrawable());

            }
        }

        public HobbyAdapter(Context context, List<Hobby> hobbyList,
                ListView lvHobby, boolean isFromFriend) {
            super();
            this.context = context;
            // The activity's own list, not a copy, so flags set here are what saveHobby reads.
            this.hobbyList = hobbyList;
            this.lvHobby = lvHobby;
            this.isFromFriend = isFromFriend;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return hobbyList.size();
        }

        @Override
        public Object getItem(int position) {

            return hobbyList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only new rows inflate and cache their three views in a ViewTag; recycled rows reuse
            // the stored tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_hobby, null);

                RelativeLayout rlItem = (RelativeLayout) convertView
                        .findViewById(R.id.rl_hobby_item);

                TextView tvName = (TextView) convertView
                        .findViewById(R.id.tv_hobby_name);

                ImageView rbChecked = (ImageView) convertView.findViewById(R.id.rb_hobby_checked);

                viewTag = new ViewTag(rlItem, tvName, rbChecked);
                convertView.setTag(viewTag);

            } else {
                viewTag = (ViewTag) convertView.getTag();
            }
            if (position < hobbyList.size()) {
                boolean checkState = hobbyList.get(position).isChecked();
                Print.d(TAG, "checkState is " + checkState);

                viewTag.setChecked(checkState);

                viewTag.tvName.setText(hobbyList.get(position).getName());
                // In the friend view no listeners are attached, so rows cannot be toggled.
                if (!isFromFriend) {
                    setUIEvent(position, convertView, parent);
                }
            }

            return convertView;

        }

        private void setUIEvent(final int position, View convertView,
                ViewGroup parent) {
            viewTag.rlItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the model flag for this row and calls notifyDataSetChanged so getView
                    // repaints every visible row from its Hobby flag.
                    boolean isChecked = hobbyList.get(position).isChecked();
                    Print.d(TAG, "isChecked is " + isChecked);
                    viewTag.setChecked(!isChecked);
                    hobbyList.get(position).setIsChecked(!isChecked);
                    notifyDataSetChanged();
                }

            });

            // The check image gets the same toggle as the row, so tapping either flips the item
            // once.
            viewTag.rbChecked.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = hobbyList.get(position).isChecked();
                    Print.d(TAG, "isChecked is " + isChecked);
                    viewTag.setChecked(!isChecked);
                    hobbyList.get(position).setIsChecked(!isChecked);
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * Returns checked positions as decimal strings in ascending order, or an empty list when
         * none are checked.
         */
        public List<String> getSelectedContent() {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < hobbyList.size(); i++) {
                if (hobbyList.get(i).isChecked()) {
                    list.add(String.valueOf(i));
                }
            }
            return list;

        }

        /**
         * Because the activity holds the same list, emptying it here also empties the activity's
         * hobbyList; the trailing clear finds nothing left.
         */
        public void clearData() {
            Iterator<Hobby> it = hobbyList.iterator();
            while (it.hasNext()) {
                it.remove();
            }
            hobbyList.clear();
        }

    }
}
