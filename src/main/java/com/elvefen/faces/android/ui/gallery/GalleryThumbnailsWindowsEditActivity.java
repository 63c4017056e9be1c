/*
 * A pager previews an already chosen list of media paths and can delete one of them. onCreate
 * reads the path list, start index and a CameraSdkParameterInfo from the intent and binds one edit
 * fragment per path. The delete button removes the current path from both the path list and the
 * parameter's image list and returns at once. The back button returns both unchanged.
 */
package com.elvefen.faces.android.ui.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsEditFragment;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;

public class GalleryThumbnailsWindowsEditActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private ImageViewPager m_viewPage;
    private Button m_btnDelete;
    private TextView m_total;//总页数
    private TextView m_current;
    private ImageView m_btnBack;
    private RelativeLayout m_topLayout;//标题栏 布局
    /**
     * The paths being previewed. They come from the intent and are returned to the caller on every
     * exit.
     */
    private ArrayList<String> m_selectList;// all the path
    private int m_selectNo;// Get position of selected
    private String m_folderName;// Get name of current folder
    private int m_screenWidth;// screen whit
    private int m_screenHeight;// screen height
    private GalleryThumbnailsWindowsEditFragment m_windowsEditFragment;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    /**
     * This is only set when the intent has extras. Delete and back both write it back into the
     * result.
     */
    private CameraSdkParameterInfo mCameraSdkParameterInfo;
    private int position;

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
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            mCameraSdkParameterInfo = (CameraSdkParameterInfo) mBundle
                    .getSerializable("extra_camerasdk_parameter");
            position = mCameraSdkParameterInfo.getPosition();
        }
        // The page to open on, which defaults to the first page when the extra is absent.
        m_selectNo = getIntent().getIntExtra(
                GalleryUtils.GALLERY_THUMBNAILS_NO, 0);
        m_selectList = getIntent().getStringArrayListExtra(
                GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);

        m_total.setText(String.valueOf(m_selectList.size()));
        m_current.setText(String.valueOf(1));
        m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);
        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(
                getSupportFragmentManager());
        m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);
        m_viewPage.setCurrentItem(m_selectNo);
        m_viewPage.setOnPageChangeListener(this);
        m_btnDelete.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
        // The 1-based page counter is refreshed during every scroll callback from the pager's
        // current item, so it also follows programmatic page changes.
        m_current.setText(String.valueOf(m_viewPage.getCurrentItem() + 1));
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onClick(View v) {
        if (v == m_btnDelete) {
            // An empty list has no current item, so delete is ignored rather than indexing into
            // it.
            if (m_selectList.size() > 0) {
                int currentItem = m_viewPage.getCurrentItem();
                String currentPath = m_selectList.get(currentItem);
                // currentPath was read from the same slot, so the reference comparison inside
                // removeOneData matches and the item is removed.
                if (removeOneData(m_selectList, currentPath, currentItem)) {
                    m_total.setText(String.valueOf(m_selectList.size()));
                    m_folderName = new File(currentPath).getParentFile()
                            .getName();
                    getIntent().putStringArrayListExtra(
                            GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                            m_selectList);

                    // The same index is removed from the parameter's image list, which requires
                    // that list to hold the same items in the same order as m_selectList.
                    mCameraSdkParameterInfo.getImage_list().remove(m_viewPage.getCurrentItem());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
                    getIntent().putExtras(bundle);

                    // A delete ends the preview straight away, so only one item can be removed per
                    // visit.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        }
        else if (v == m_btnBack) {
            // Back returns the parameter info and path list as they are, so the caller re-reads
            // both whichever way the screen was left.
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
            getIntent().putExtras(bundle);

            getIntent().putStringArrayListExtra(
                    GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectList);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

    }

    private boolean removeOneData(ArrayList<String> mSelect, String imagePath, int position) {
        // This is a reference comparison, so it succeeds only when imagePath is the very String
        // object stored at position.
        if (mSelect.get(position) == imagePath) {
            mSelect.remove(position);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The system back key returns the path list but does not put the parameter info back into
        // the result.
        getIntent().putStringArrayListExtra(
                GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectList);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    private class ViewImageFragmentPagerAdapter extends
            FragmentStatePagerAdapter {
        public ViewImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_selectList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {

            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            String path = m_selectList.get(position);
            m_windowsEditFragment = GalleryThumbnailsWindowsEditFragment
                    .newInstance(path);
            m_windowsEditFragment.getImageTouchStatusiblle(new GalleryThumbnailsWindowsEditFragment.ImageTouchStatusiblle() {

                @Override
                public void getImageTouchStatus(int imageTouch) {
                    if (imageTouch == GalleryPhotoView.TAP) {
                        if (m_topLayout.getVisibility() == View.VISIBLE)
                            m_topLayout.setVisibility(View.GONE);
                        else
                            m_topLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            return m_windowsEditFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page rebuild from m_selectList whenever the adapter is
            // notified of a change.
            return PagerAdapter.POSITION_NONE;
        }
    }

}
