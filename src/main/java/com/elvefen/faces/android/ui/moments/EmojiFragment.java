/*
 * Builds a paged emoji keyboard: each page of a ViewPager holds a seven-column grid of up to 20
 * emoji images plus a delete cell, with a row of dot indicators below that marks the selected
 * page. onCreate loads the emoji texts and onCreateView wires the pager and its adapter. show()
 * rebuilds every page before revealing the fragment, and hide() fades it out. A tap is turned into
 * a global emoji index and passed to the hosting activity, which inserts the matching emoji text
 * or deletes text. The last viewed page is kept in a static field, so it is restored the next time
 * the keyboard is shown.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.widget.StickerGridview;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmojiFragment extends Fragment {
    private Context mContext;
    private static final String TAG = EmojiFragment.class.getSimpleName();

    /**
     * Number of emoji cells per page; the delete cell sits after them at this position, so each
     * page has 21 cells, three full rows of seven.
     */
    private static final int emojiTotalPage = 20;

    /**
     * Static, so the selected page is shared by every instance and outlives the fragment;
     * PageChangeLister writes it, and page rebuilding and click mapping read it.
     */
    private static int mCurrenPage = 0;

    /**
     * Root views of the pages, one per page, in page order; ViewPagerAdapter serves its items
     * straight from this list.
     */
    private List<View> listView = new ArrayList<View>();

    private SimpleAdapter mEmojiAdapter;

    public static final String SYSTEM_FACE = "system_face";

    private ViewPager viewPager;

    /**
     * Emoji texts in the same order as EmojiRes.EMOJI_IDS, filled by readyData and read by the
     * click listener.
     */
    private String[] mEmojiTexts;

    private LinearLayout viewpagerIndicator;

    private ViewPagerAdapter mViewPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        readyData();
    }

    /**
     * Fills mEmojiTexts so that entry i is the text for EmojiRes.EMOJI_IDS[i], taken from the
     * image_face_arr array; with a first id of N, the id N+3 gives emojis[3].
     */
    private void readyData() {
        String[] emojis = getResources().getStringArray(R.array.image_face_arr);
        mEmojiTexts = new String[emojis.length];
        for (int i = 0; i < EmojiRes.EMOJI_IDS.length; i++) {
            // the emoji text is found by the resource id's offset from the first emoji id
            mEmojiTexts[i] = emojis[EmojiRes.EMOJI_IDS[i] - EmojiRes.EMOJI_IDS[0]];
        }

    }

    /**
     * Shared by every page's grid. Position 20 is the delete cell; any other position is offset by
     * the current page, so position 5 on page 2 gives index 2*20+5 = 45. Indexes past the last
     * emoji are ignored. Only the listed activity types get any action.
     */
    AdapterView.OnItemClickListener emojiOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MsgListActivity) {

                MsgListActivity messageDetailActivity = (MsgListActivity) EmojiFragment.this.getActivity();
                if (position == emojiTotalPage) {
                    messageDetailActivity.deleteText();
                } else {
                    int index = mCurrenPage * emojiTotalPage + position;
                    if (index < mEmojiTexts.length) {
                        messageDetailActivity.handlerEmoji(mEmojiTexts[index]);
                    }
                }

            } else if (activity instanceof FriendMomentActivity || activity instanceof MomentDetailActivity) {
                // Both moment activities are handled through the common BaseMomentsActivity type,
                // which this cast relies on.
                BaseMomentsActivity momentsActivity = (BaseMomentsActivity) EmojiFragment.this.getActivity();
                if (position == emojiTotalPage) {
                    momentsActivity.deleteText();
                } else {
                    int index = mCurrenPage * emojiTotalPage + position;
                    if (index < mEmojiTexts.length) {
                        momentsActivity.handlerEmoji(mEmojiTexts[mCurrenPage * emojiTotalPage + position]);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the dot row with count dots, the first one marked selected; setNavigationDrable
     * moves the mark later. The padding is in raw pixels.
     */
    private void initViewpagerIndictor(int count) {
        viewpagerIndicator.removeAllViews();
        viewpagerIndicator.setPadding(6, 3, 6, 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Start and end margins are set only on API 17 and later, where setMarginStart and
        // setMarginEnd exist; older devices get dots with no margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
            params.setMarginEnd((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
        }
        for (int index = 0; index < count; index++) {
            ImageView img = new ImageView(mContext);
            img.setLayoutParams(params);
            if (index == 0) {
                img.setBackgroundResource(R.drawable.indicator_selected);
            } else {
                img.setBackgroundResource(R.drawable.indicator_unselected);
            }
            viewpagerIndicator.addView(img);
        }
    }

    /**
     * Called from onCreateView. The adapter starts empty because only showEmojiView fills
     * listView, so no page appears until show() runs.
     */
    private void initView(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewpagerIndicator = (LinearLayout) view.findViewById(R.id.viewpager_indicator);
        mViewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(mViewPagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeLister());
    }

    /**
     * Rebuilds every page from EmojiRes.EMOJI_IDS. It then refreshes the adapter, restores the
     * saved page and its dot, and reattaches the page listener that show() detached.
     */
    private void showEmojiView() {
        listView.clear();
        viewPager.removeAllViews();
        int emojiCount = EmojiRes.EMOJI_IDS.length;

        // Ceiling division: 45 emojis give 45/20 = 2 with remainder 5, so 3 pages; 40 emojis give
        // exactly 2.
        int pageCount = (emojiCount % emojiTotalPage == 0) ? emojiCount / emojiTotalPage : emojiCount / emojiTotalPage
                + 1;

        initViewpagerIndictor(pageCount);

        for (int i = 0; i < pageCount; i++) {

            List<Map<String, Object>> dataList1 = new ArrayList<Map<String, Object>>();

            // Takes the ids at global indexes i*20 to i*20+19 that exist; only the last page can
            // come up short.
            for (int j = 0; j < emojiTotalPage; j++) {
                Map<String, Object> map = new HashMap<String, Object>();
                int index = i * emojiTotalPage + j;
                if (index < emojiCount) {
                    int resid = EmojiRes.EMOJI_IDS[index];
                    map.put("emoji", resid);
                    dataList1.add(map);
                }
            }
            int dataListCount = dataList1.size();
            // Pads a short page with id 0 entries so the delete cell still lands at position 20;
            // CustSimpleAdapter disables these and shows them blank. For 45 emojis, the third page
            // gets 5 emojis and 15 blanks.
            if (dataListCount < emojiTotalPage) {
                for (int j = 0; j < (emojiTotalPage - dataListCount); j++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("emoji", 0);
                    dataList1.add(map);
                }
            }

            // After padding, the size here is always 20, so every page gets the delete cell as
            // item 20.
            if (dataList1.size() == emojiTotalPage) {
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put("emoji", R.drawable.message_detail_toolbar_btn_emoji_delete_n);
                dataList1.add(map1);
            }

            RelativeLayout relativeLayout = new RelativeLayout(mContext);

            StickerGridview gridview = new StickerGridview(mContext);
            gridview.setNumColumns(7);
            gridview.setPadding(12, 0, 12, 0);
            gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // Each page gets its own adapter; the "emoji" value is an Integer resource id, which
            // SimpleAdapter sets on the ImageView as its image resource.
            mEmojiAdapter = new CustSimpleAdapter(mContext, dataList1, R.layout.mms_list_emoji_item,
                    new String[] { "emoji" }, new int[] { R.id.img_one_emoji });
            gridview.setAdapter(mEmojiAdapter);
            gridview.setOnItemClickListener(emojiOnItemClickListener);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(gridview, layoutParams);
            listView.add(relativeLayout);
        }
        // Makes ViewPagerAdapter drop and recreate every page, since the views in listView are new
        // objects.
        mViewPagerAdapter.notifyDataSetChanged();
        Print.d(TAG, mCurrenPage + "");
        // Called after notifyDataSetChanged, so the stored page already exists when the pager
        // moves to it.
        viewPager.setCurrentItem(mCurrenPage);
        setNavigationDrable(mCurrenPage);
        viewPager.setOnPageChangeListener(new PageChangeLister());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji_container, container, false);
        if (view != null) {
            initView(view);
            return view;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * 设置底部的导航图片
     */
    private void setNavigationDrable(int index) {
        // Every child is cast to ImageView, so only initViewpagerIndictor should add to this
        // layout; an index past the last dot leaves every dot unselected.
        int cnt = viewpagerIndicator.getChildCount();
        for (int i = 0; i < cnt; i++) {
            if (index != i) {
                ImageView img = (ImageView) viewpagerIndicator.getChildAt(i);
                img.setBackgroundResource(R.drawable.indicator_unselected);
            } else {
                ImageView img = (ImageView) viewpagerIndicator.getChildAt(i);
                img.setBackgroundResource(R.drawable.indicator_selected);
            }
        }
    }

    /**
     * mContext must be a FragmentActivity, as set in onCreate. State loss is allowed, so this can
     * run after the host has saved its state.
     */
    public void hide() {
        FragmentTransaction transaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.hide(this);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The page listener is detached first, so page callbacks raised while the pages are torn down
     * and rebuilt cannot overwrite the saved page; showEmojiView reattaches it. Unlike hide(),
     * this commit throws if the host has already saved its state.
     */
    public void show() {
        viewPager.setOnPageChangeListener(null);
        showEmojiView();
        FragmentTransaction transaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.show(this);
        transaction.commit();
    }

    /**
     * After each refresh, mChildCount makes the next getCount() calls to getItemPosition answer
     * POSITION_NONE, so ViewPager destroys and recreates each page instead of keeping stale views.
     * Later calls fall back to the default.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private int mChildCount = 0;

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skips positions that no longer exist once listView has been cleared or shrunk.
            if (position < listView.size()) {
                ((ViewPager) container).removeView(listView.get(position));
            }
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = listView.get(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

    }

    class PageChangeLister extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Saves the page in the static field, so clicks map to it and the next show() returns
            // to it.
            mCurrenPage = position;
            setNavigationDrable(position);
        }
    }

    /**
     * Disables cells whose id is 0, the padding added by showEmojiView, so they take no clicks. It
     * shows them as an empty item layout instead of binding resource 0.
     */
    private class CustSimpleAdapter extends SimpleAdapter {

        @Override
        public boolean isEnabled(int position) {
            Map<String, Object> item = (Map<String, Object>) this.getItem(position);
            int emojiId = (Integer) item.get("emoji");
            if (emojiId == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        public CustSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (isEnabled(position))
                return super.getView(position, convertView, parent);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated fresh and left unbound, so a blank cell shows only the layout's defaults.
            rowView = inflater.inflate(R.layout.mms_list_emoji_item, parent, false);
            return rowView;
        }
    }

}
