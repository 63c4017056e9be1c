/*
 * Pages through every image of one folder full-screen and uses a checkbox to mark whether the
 * shown image belongs to the selection, up to a configured maximum. The intent supplies
 * everything: the folder's item list, the current selection, the per-folder count map, the folder
 * name and the start page. No saved state is read. Checkbox clicks add or remove the current
 * page's path and adjust the count stored under m_folder. After each toggle, the bottom counter
 * and the commit styling are kept in step. Back and commit return results the same way as in the
 * selected-images viewer: back sends the list and map with a false finish flag, and commit sends
 * the list with a true flag only when it is non-empty.
 */
package com.quarovex.freeppmobile.android.ui.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseFragmentActivity;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsWindowsFragment;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewPager;
import com.quarovex.freeppmobile.android.utility.GalleryUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbnailsWindowsAllActivity extends BaseFragmentActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {

    private ImageViewPager m_viewPage;
    /**
     * Despite its name, this is a checkbox: checked means the image on the current page is in the
     * selection.
     */
    private CheckBox m_btnDelete;
    private ImageView m_btnBack;
    private RelativeLayout m_layoutCommit;
    private HashMap<String, Integer> m_selectCountMap;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private ArrayList<String> m_selectPath;
    /**
     * Every image of the folder in display order. Each item's getOrginImage path is what gets
     * compared with and stored in m_selectPath.
     */
    private ArrayList<GalleryThumbnailsItemPath> m_allPath;
    private GalleryThumbnailsWindowsFragment m_windowsFragment;
    /**
     * Folder name under which every add and remove on this screen is counted, whichever page it
     * happens on.
     */
    private String m_folder;
    private int m_screenWidth;
    private int m_screenHeight;
    private int m_selectNo;
    private RelativeLayout m_topLayout;
    private RelativeLayout m_bottomLayout;
    private TextView m_bottomCount;
    private TextView m_bottomTotal;
    private TextView m_bottomCommit;
    private TextView m_bottomSign;
    private int m_selectMax;
    private AlertDialog m_alertDialog;
    /**
     * Path of the page being acted on, recomputed at the start of every click.
     */
    private String m_CurrentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_windows_all);
        m_viewPage = (ImageViewPager) findViewById(R.id.vp_gallery_windows);
        m_btnDelete = (CheckBox) findViewById(R.id.chk_delete);
        m_btnBack = (ImageView) findViewById(R.id.iv_gallery_back);
        m_bottomTotal = (TextView) findViewById(R.id.tv_gallery_bottom_total);
        m_bottomCount = (TextView) findViewById(R.id.tv_gallery_bottom_count);
        m_topLayout = (RelativeLayout) findViewById(R.id.rv_gallery_top);
        m_bottomLayout = (RelativeLayout) findViewById(R.id.rv_gallery_bottom);
        m_layoutCommit = (RelativeLayout) findViewById(R.id.layout_gallery_commit);
        m_bottomCommit = (TextView) findViewById(R.id.tv_gallery_commit);
        m_bottomSign = (TextView) findViewById(R.id.tv_gallery_bottom_sign);
        m_selectPath = new ArrayList<String>();
        m_selectCountMap = new HashMap<String, Integer>();
        m_allPath = new ArrayList<GalleryThumbnailsItemPath>();
        Intent m_intent = getIntent();
        m_selectNo = m_intent.getIntExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, 0);
        m_selectPath = m_intent.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
        m_allPath = (ArrayList<GalleryThumbnailsItemPath>) m_intent
                .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_LIST);
        m_selectCountMap = (HashMap<String, Integer>) m_intent
                .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        m_folder = m_intent.getStringExtra(GalleryUtils.GALLERY_THUMBNAILS_FOLDER);
        // Selection cap, with a default of 1. Reaching it blocks further checks in onClick.
        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 1);
        m_bottomTotal.setText(String.valueOf(m_selectMax));
        m_bottomCount.setText(String.valueOf(m_selectPath.size()));
        m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);
        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(
                getSupportFragmentManager());
        m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);
        m_viewPage.setCurrentItem(m_selectNo);
        // The commit area looks active only while at least one image is selected, here and after
        // every toggle.
        if (m_selectPath.size() > 0) {
            changeCommitStatus(true);
        } else {
            changeCommitStatus(false);
        }
        // The initial checkbox state comes from whether the start page's path is already selected.
        // This requires m_selectNo to be a valid index into m_allPath.
        if (m_selectPath.contains(m_allPath.get(m_selectNo).getOrginImage())) {
            m_btnDelete.setChecked(true);
        } else {
            m_btnDelete.setChecked(false);
        }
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

    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the checkbox in step with the newly shown page, since the checkbox is shared
        // across pages.
        if (m_selectPath.contains(m_allPath.get(arg0).getOrginImage())) {
            m_btnDelete.setChecked(true);
        } else {
            m_btnDelete.setChecked(false);
        }
    }

    /**
     * Pager adapter over the whole folder list, which this screen never changes.
     */
    private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ViewImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_allPath.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE forces every page to be rebuilt whenever the data set is
            // reported as changed.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int arg0) {
            // Each page shows the item's image path. m_windowsFragment holds only the last
            // fragment built.
            m_windowsFragment = GalleryThumbnailsWindowsFragment.newInstance(m_allPath.get(arg0).getOrginImage());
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

    @Override
    public void onClick(View v) {
        // Read before branching so every branch acts on the page that was visible when the click
        // happened.
        m_CurrentPath = m_allPath.get(m_viewPage.getCurrentItem()).getOrginImage();
        if (v == m_btnDelete) {
            // A CheckBox toggles itself before its click listener runs, so isChecked is the new
            // state. At the cap, a new check is refused: the dialog is shown and the box is
            // unchecked again. An uncheck still removes the image. For example, with a max of 9
            // and 9 selected, checking a tenth leaves the list at 9.
            if (m_selectPath.size() == m_selectMax) {
                if (m_btnDelete.isChecked()) {
                    showDialog();
                    m_btnDelete.setChecked(false);
                } else {
                    removeOneData(m_selectPath, m_CurrentPath);
                    // A missing or zero count is left unchanged, so the folder count cannot go
                    // below zero.
                    Integer m_count = m_selectCountMap.get(m_folder);
                    if (m_count != null) {
                        if (m_count != 0) {
                            m_selectCountMap.put(m_folder, m_count - 1);
                        }
                    }
                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                }
            } else {
                if (m_btnDelete.isChecked()) {
                    // The contains guard prevents the same path from being added, and counted,
                    // twice.
                    if (!m_selectPath.contains(m_CurrentPath)) {
                        m_selectPath.add(m_CurrentPath);
                        Integer m_selectCounts = m_selectCountMap.get(m_folder);
                        // The first image selected from this folder starts its count at 0, so the
                        // stored value becomes 1.
                        if (m_selectCounts == null) {
                            m_selectCounts = 0;
                        }
                        m_selectCountMap.put(m_folder, m_selectCounts + 1);
                    }
                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                } else {
                    // Below the cap, unchecking removes the path and decrements the folder count
                    // the same way as at the cap.
                    removeOneData(m_selectPath, m_CurrentPath);
                    Integer m_count = m_selectCountMap.get(m_folder);
                    if (m_count != null) {
                        if (m_count != 0) {
                            m_selectCountMap.put(m_folder, m_count - 1);
                        }
                    }
                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                }
            }
            // Restyles the commit area after every toggle so it matches whether anything is still
            // selected.
            if (m_selectPath.size() > 0) {
                changeCommitStatus(true);
            } else {
                changeCommitStatus(false);
            }
        } else if (v == m_btnBack) {
            // Returns the edited selection with a false finish flag, so the caller takes the
            // changes but keeps the picker open.
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (v == m_layoutCommit) {
            // Commit is ignored while the selection is empty. It sends the list without the count
            // map and sets the finish flag to true.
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
     * Walks the list and removes entries equal to path as it goes. No result is returned, so
     * callers adjust counts whether or not anything was removed.
     */
    private void removeOneData(ArrayList<String> arrayList, String path) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).equals(path)) {
                arrayList.remove(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key gives the same result as the back arrow.
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                m_selectPath);
        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Builds the limit message by filling m_selectMax into the string resource.
     * setCancelable(false) means only the OK button, whose listener is empty and just lets the
     * dialog close, can dismiss it.
     */
    private void showDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.gallery_dialog_content_message, null);
        TextView message = (TextView) view.findViewById(R.id.tv_gallerydialog_message);
        message.setText(getString(R.string.GALLERY_SELECT_DIALOG, m_selectMax));
        m_alertDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).
                setPositiveButton(R.string.GALLERY_SELECT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        m_alertDialog.show();
    }

    /**
     * true sets the bg_gallery_commit background and one text colour on the commit label, total,
     * sign and count. false sets the bg_gallery_commit_null background and the other colour on the
     * same four views.
     */
    private void changeCommitStatus(boolean flag) {
        if (flag) {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit);
            m_bottomCommit.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_bottomTotal.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_bottomSign.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_bottomCount.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
        } else {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit_null);
            m_bottomCommit.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_bottomTotal.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_bottomSign.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_bottomCount.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
        }
    }
}
