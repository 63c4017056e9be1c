/*
 * Shows a list of selected image paths as a swipeable full-screen pager, opening at the index
 * passed in the intent, with a counter for the current page and the total. Delete removes the
 * current path from the list and rebuilds every page. The back button and the system back key both
 * put the possibly shortened list into the launching intent and finish with RESULT_OK; deleting
 * the last path does the same. Each page fragment reports touch statuses back here, and one of
 * them toggles the top bar.
 */
package com.quarovex.freeppmobile.android.ui.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseFragmentActivity;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsWindowsEditFragment;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewPager;
import com.quarovex.freeppmobile.android.utility.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryThumbnailsWindowsEditActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Index of the page to open first, read from the intent with a default of 0.
     */
    private int m_selectNo;
    private int m_screenWidth, m_screenHeight;

    private ArrayList<String> m_selectList;

    private ImageViewPager m_viewPage;
    private TextView m_total;
    private TextView m_current;
    private Button m_btnDelete;
    private ImageView m_btnBack;
    private GalleryThumbnailsWindowsEditFragment m_windowsEditFragment;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private RelativeLayout m_topLayout;
    private String m_folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_windows_edit);

        m_viewPage = (ImageViewPager) findViewById(R.id.vp_gallery_windows);
        m_btnDelete = (Button) findViewById(R.id.btn_delete);
        m_total = (TextView) findViewById(R.id.tv_gallery_total);
        m_current = (TextView) findViewById(R.id.tv_gallery_current);
        m_btnBack = (ImageView) findViewById(R.id.iv_gallery_back);
        m_topLayout = (RelativeLayout) findViewById(R.id.rv_gallery_top);

        m_selectList = new ArrayList<String>();

        m_selectNo = getIntent().getIntExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, 0);
        // The intent must carry this list; the size call below fails on a missing one.
        m_selectList = getIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);

        m_total.setText(String.valueOf(m_selectList.size()));
        // Starts at 1 regardless of the opening index; onPageScrolled later rewrites it from the
        // pager's current item.
        m_current.setText(String.valueOf(1));
        // Screen size from the shared config, 0 when a key is absent.
        m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);

        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(getSupportFragmentManager());
        m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);
        m_viewPage.setCurrentItem(m_selectNo);

        m_viewPage.setOnPageChangeListener(this);
        m_btnDelete.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

        // Shows the current item plus one, so index 0 reads "1"; it is refreshed on every scroll
        // callback rather than only on selection.
        m_current.setText(String.valueOf(m_viewPage.getCurrentItem() + 1));
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onClick(View v) {

        if (v == m_btnDelete) {
            if (m_selectList.size() > 0) {
                // Deletes the path on screen; for example, with [a, b, c] on page 1, b is removed,
                // the total becomes 2 and all pages are rebuilt from [a, c].
                int m_No = m_viewPage.getCurrentItem();
                String m_path = m_selectList.get(m_No);
                if (removeOneData(m_selectList, m_path, m_No)) {
                    m_total.setText(String.valueOf(m_selectList.size()));
                    // Name of the directory holding the removed file, stored in m_folderName.
                    m_folderName = new File(m_path).getParentFile().getName();
                    m_viewImageFragmentPagerAdapter.notifyDataSetChanged();
                    // With nothing left to show, the counter is set to 0 and the empty list is
                    // returned to the caller.
                    if (m_selectList.size() == 0) {
                        m_current.setText(String.valueOf(0));
                        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectList);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            }
        } else if (v == m_btnBack) {
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectList);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    private boolean removeOneData(ArrayList<String> arrayList, String path, int index) {
        // Compares references with ==; the caller passes the element it just read at this same
        // index, so the check succeeds for that call.
        if (arrayList.get(index) == path) {
            arrayList.remove(index);
            return true;
        } else {
            return false;
        }
    }

    private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ViewImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_selectList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so
            // after a delete all pages are recreated from the current list and the removed path
            // disappears.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment; the field keeps only the most recent one.
            m_windowsEditFragment = GalleryThumbnailsWindowsEditFragment.newInstance(m_selectList.get(position));
            m_windowsEditFragment.getImageTouchStatusiblle(new GalleryThumbnailsWindowsEditFragment.ImageTouchStatusiblle() {

                @Override
                public void getImageTouchStatus(int status) {
                    // Status 666 toggles the top bar between visible and gone; every other status
                    // is ignored.
                    switch (status) {
                        case 666:
                            if (m_topLayout.getVisibility() == View.VISIBLE) {
                                m_topLayout.setVisibility(View.GONE);
                            } else {
                                m_topLayout.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
            return m_windowsEditFragment;
        }
    }

    @Override
    public void onBackPressed() {
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectList);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
