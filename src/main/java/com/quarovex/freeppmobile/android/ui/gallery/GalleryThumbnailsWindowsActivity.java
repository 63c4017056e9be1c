/*
 * Shows the images already selected in a full-screen, swipeable pager and lets the user drop
 * images from that selection before returning it to the calling screen. The selection has two
 * parts: the list of paths and a count map keyed by folder name. Both come from saved state when
 * the activity is recreated, and from the launching intent otherwise. The pager adapter reads the
 * path list, and the delete handler shortens it. The back arrow, the system back key and deleting
 * the last image all put the list, the map and a false finish flag back into the launching intent
 * and return it with RESULT_OK. The commit area returns the list with a true finish flag, and only
 * when the list is non-empty.
 */
package com.quarovex.freeppmobile.android.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseFragmentActivity;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsWindowsFragment;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewPager;
import com.quarovex.freeppmobile.android.utility.GalleryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbnailsWindowsActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private ImageViewPager m_viewPage;
    private LinearLayout m_selectImage;
    private Button m_btnDelete;
    private TextView m_total;
    private TextView m_current;
    private ImageView m_btnBack;
    private RelativeLayout m_layoutCommit;
    /**
     * Number of selected images per folder, keyed by the parent folder's name. Deletions lower the
     * count by one but never below zero.
     */
    private HashMap<String, Integer> m_selectCountMap;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private ArrayList<String> m_selectPath;
    private GalleryThumbnailsWindowsFragment m_windowsFragment;
    /**
     * Thumbnail views keyed by image path. On delete, the view for the removed path is looked up
     * here and detached from m_selectImage.
     */
    private HashMap<String, ImageView> m_selectHashMap;
    private int m_screenWidth;
    private int m_screenHeight;
    /**
     * Page to open first, taken from the intent. It defaults to 0 when the extra is absent.
     */
    private int m_selectNo;
    private RelativeLayout m_topLayout;
    private RelativeLayout m_bottomLayout;
    private TextView m_bottomCount;
    private TextView m_bottomTotal;
    /**
     * Configured selection limit, with a default of 1. In this screen it is only displayed next to
     * the count.
     */
    private int m_selectMax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_windows);
        m_viewPage = (ImageViewPager) findViewById(R.id.vp_gallery_windows);
        m_selectImage = (LinearLayout) findViewById(R.id.lv_gallery_image_select);
        m_btnDelete = (Button) findViewById(R.id.btn_delete);
        m_total = (TextView) findViewById(R.id.tv_gallery_total);
        m_current = (TextView) findViewById(R.id.tv_gallery_current);
        m_btnBack = (ImageView) findViewById(R.id.iv_gallery_back);
        m_bottomTotal = (TextView) findViewById(R.id.tv_gallery_bottom_total);
        m_bottomCount = (TextView) findViewById(R.id.tv_gallery_bottom_count);
        m_topLayout = (RelativeLayout) findViewById(R.id.rv_gallery_top);
        m_bottomLayout = (RelativeLayout) findViewById(R.id.rv_gallery_bottom);
        m_layoutCommit = (RelativeLayout) findViewById(R.id.layout_gallery_commit);
        m_selectPath = new ArrayList<String>();
        m_selectHashMap = new HashMap<String, ImageView>();
        m_selectCountMap = new HashMap<String, Integer>();
        Intent m_intent = getIntent();
        m_selectNo = m_intent.getIntExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, 0);
        // Saved state takes precedence over the intent, so deletions made before a rotation or
        // process restore are not undone. onSaveInstanceState writes the same two keys.
        if (savedInstanceState != null) {
            m_selectPath = savedInstanceState.getStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) savedInstanceState
                    .getSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        } else {
            m_selectPath = m_intent.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) m_intent
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        }
        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 1);
        m_bottomTotal.setText(String.valueOf(m_selectMax));
        m_total.setText(String.valueOf(m_selectPath.size()));
        m_bottomCount.setText(String.valueOf(m_selectPath.size()));
        // The page counter is one-based, so page index 0 is shown as "1".
        m_current.setText(String.valueOf(1));
        m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);
        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(
                getSupportFragmentManager());
        m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);
        // Jumping to the start page after setAdapter keeps the index within getCount. The listener
        // is attached afterwards, so this initial jump triggers no page callback.
        m_viewPage.setCurrentItem(m_selectNo);
        m_viewPage.setOnPageChangeListener(this);
        m_btnDelete.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
        m_layoutCommit.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Refreshes the one-based counter on every scroll frame from the pager's current item
        // rather than the offset arguments. For example, resting on index 2 shows "3".
        m_current.setText(String.valueOf(m_viewPage.getCurrentItem() + 1));
    }

    @Override
    public void onPageSelected(int arg0) {

    }

    /**
     * Pager adapter backed directly by m_selectPath, so its size and order are whatever the delete
     * handler has left in that list.
     */
    private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ViewImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_selectPath.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
            // After a delete, the pages therefore shift to the shortened list instead of keeping
            // the removed image's fragment.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int arg0) {
            // m_windowsFragment is overwritten each time, so it refers only to the most recently
            // built page. The tap callback registered below is what lets a page toggle this
            // activity's bars.
            m_windowsFragment = GalleryThumbnailsWindowsFragment.newInstance(m_selectPath.get(arg0));
            m_windowsFragment
                    .getImageTouchStatusiblle(new GalleryThumbnailsWindowsFragment.ImageTouchStatusiblle() {

                        @Override
                        public void getImageTouchStatus(int status) {
                            switch (status) {
                                // a tap on the image toggles the top and bottom bars
                                case 666:
                                    if (m_topLayout.getVisibility() == View.VISIBLE) {
                                        m_topLayout.setVisibility(View.GONE);
                                    } else {
                                        m_topLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (m_bottomLayout.getVisibility() == View.VISIBLE) {
                                        m_bottomLayout.setVisibility(View.GONE);
                                    } else {
                                        m_bottomLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        }
                    });
            return m_windowsFragment;
        }
    }

    /**
     * Handles the delete button, the back arrow and the commit area, told apart by view identity.
     */
    @Override
    public void onClick(View v) {
        if (v == m_btnDelete) {
            if (m_selectPath.size() > 0) {
                // The image to delete is the one on the page currently shown.
                int m_No = m_viewPage.getCurrentItem();
                String m_path = m_selectPath.get(m_No);
                // Counts and views are updated only when the path was actually found and removed
                // from the list.
                if (removeOneData(m_selectPath, m_path)) {
                    // The count key is the parent folder's name, so "/sdcard/DCIM/Camera/a.jpg"
                    // decrements the entry under "Camera".
                    File m_folderFile = new File(m_path).getParentFile();
                    String m_folder = m_folderFile.getName();
                    Integer m_count = m_selectCountMap.get(m_folder);
                    // A missing or zero count is left unchanged, so counts never go negative.
                    if (m_count != null) {
                        if (m_count != 0) {
                            m_selectCountMap.put(m_folder, m_count - 1);
                        }
                    }
                    m_total.setText(String.valueOf(m_selectPath.size()));
                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                    m_selectImage.removeView(m_selectHashMap.get(m_path));
                    m_selectHashMap.remove(m_path);
                    // Must follow the list change so that getCount and the rebuilt pages match the
                    // new list.
                    m_viewImageFragmentPagerAdapter.notifyDataSetChanged();
                    // Deleting the last image closes the screen at once with an empty list and a
                    // false finish flag, as the back arrow does.
                    if (m_selectPath.size() == 0) {
                        m_current.setText(String.valueOf(0));
                        getIntent().putStringArrayListExtra(
                                GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP,
                                m_selectCountMap);
                        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            }
        } else if (v == m_btnBack) {
            // Back keeps the edited selection but sets the finish flag to false, so the caller
            // receives the changes without finishing the pick.
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (v == m_layoutCommit) {
            // Commit does nothing on an empty selection. It sends the list without the count map
            // and sets the finish flag to true.
            if (m_selectPath.size() > 0) {
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                        m_selectPath);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * Scans linearly and removes only the first equal entry, returning true. It returns false when
     * the path is absent. For example, removing "a" from ["a","b","a"] leaves ["b","a"].
     */
    private boolean removeOneData(ArrayList<String> arrayList, String path) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).equals(path)) {
                arrayList.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys that onCreate reads back when savedInstanceState is present.
        outState.putStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
        outState.putSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
    }

    @Override
    public void onBackPressed() {
        // The system back key returns the same result as the back arrow.
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                m_selectPath);
        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
        setResult(RESULT_OK, getIntent());
        finish();
    }

}
