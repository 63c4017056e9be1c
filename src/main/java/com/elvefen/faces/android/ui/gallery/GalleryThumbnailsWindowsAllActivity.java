/*
 * A full-screen pager over the photos and videos of one media folder lets the user tick or untick
 * each item against a capped selection. onCreate reads the current selection, start position,
 * folder name, per-folder counts and a file list from the launching intent. It then fills
 * m_allPath from MediaStore through getImages and binds the pager adapter, which builds one
 * fragment per item. onClick and onPageSelected keep the checkbox, the count text and
 * m_selectCountMap in step with m_selectPath. Back, the back key and the commit button hand the
 * selection to the caller as the activity result.
 */
package com.elvefen.faces.android.ui.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.SelectTransferFile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsFragment;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GalleryThumbnailsWindowsAllActivity extends BaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public ImageView m_btnBack;
    private ImageViewPager m_viewPage;
    private CheckBox m_btnDelete;
    private TextView m_bottomTotal;
    private TextView m_bottomCount;
    private TextView m_bottomSign;
    private RelativeLayout m_topLayout;//标题栏 布局
    private RelativeLayout m_bottomLayout;
    private TextView m_bottomCommit;
    private RelativeLayout m_layoutCommit;
    /**
     * The selected original paths. They start as the caller's list and are returned to it
     * unchanged in form, and each entry is matched against
     * GalleryThumbnailsItemPath.getOrginImage() values.
     */
    private ArrayList<String> m_selectPath;// select path
    private ArrayList<GalleryThumbnailsItemPath> m_allPath;// all the path
    private int m_selectNo;// position of selected
    private int m_screenWidth;// screen whit
    private int m_screenHeight;// screen height
    /**
     * The cap on m_selectPath.size(). Reaching it switches onClick from adding to warning through
     * showDialog.
     */
    private int m_selectMax;// select max number
    private GalleryThumbnailsWindowsFragment m_windowsFragment;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private FreeppAlertDialog m_alertDialog;
    private String m_CurrentPath;
    private String TAG = "GalleryThumbnailsWindowsAllActivity";
    //选中的记录

    private HashMap<String, Integer> m_selectCountMap;
    //当前文件夹的名称
    private String m_folder;

    /**
     * Written only by getImagePathOrVideoThumbPath, and reflects the most recent path it resolved.
     */
    private boolean isVideo = false;
    private ArrayList<SelectTransferFile> mSubFileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Print.e("66666", "HAS all");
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

        Bundle m_bundle = getIntent().getExtras();
        // The extras must be present, because m_bundle is dereferenced without a check, and the
        // select list and count map must be in it too, because both are used later without null
        // checks.
        m_selectPath = m_bundle.getStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
        m_selectNo = m_bundle.getInt(GalleryUtils.GALLERY_THUMBNAILS_NO);

        mSubFileList = m_bundle.getParcelableArrayList(GalleryUtils.GALLERY_BUNDLE_SUB_FILE_LIST);

        m_folder = m_bundle.getString(GalleryUtils.GALLERY_THUMBNAILS_FOLDER);
        m_selectCountMap = (HashMap<String, Integer>) m_bundle.getSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        // After a recreation the saved list and map replace the ones from the intent, so ticks
        // made before the restart are kept.
        if (savedInstanceState != null) {
            m_selectPath = savedInstanceState.getStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) savedInstanceState.getSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        }

        // This has to run before the adapter is created and before m_allPath.get below, because
        // both read the list it fills.
        getImages(m_folder);

        // The configured maximum falls back to 1, so without a stored value only one item can be
        // selected.
        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 1);

        m_bottomTotal.setText(String.valueOf(m_selectMax));
        m_bottomCount.setText(String.valueOf(m_selectPath.size()));

        m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);

        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(getSupportFragmentManager());
        m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);

        // Opens on the item the caller tapped. m_selectNo indexes m_allPath, so it assumes the
        // caller listed the same folder in the same order.
        m_viewPage.setCurrentItem(m_selectNo);
        if (m_selectPath.size() > 0) {
            changeCommitStatus(true);
        }
        else {
            changeCommitStatus(false);
        }

        // The checkbox shows whether the first visible item is already selected. Afterwards
        // onPageSelected keeps it current.
        if (m_selectPath.contains(m_allPath.get(m_selectNo).getOrginImage())) {
            m_btnDelete.setChecked(true);
        }
        else {
            m_btnDelete.setChecked(false);
        }

        m_viewPage.setOnPageChangeListener(this);
        m_btnDelete.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
        m_layoutCommit.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
        outState.putSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
    }

    @Override
    public void onClick(View v) {
        // The current item's path is resolved on every click, including back and commit, so
        // m_allPath must be non-empty here.
        m_CurrentPath = m_allPath.get(m_viewPage.getCurrentItem()).getOrginImage();
        // A CheckBox toggles itself before its click listener runs, so isChecked() below is the
        // state the user just asked for.
        if (v == m_btnDelete) {
            // At the cap, a new tick is refused. For example, with a max of 9 and 9 selected,
            // tapping an unticked item makes it checked, so the dialog shows and the tick is
            // undone. Unticking still removes the item.
            if (m_selectPath.size() == m_selectMax) {
                if (m_btnDelete.isChecked()) {
                    showDialog();
                    m_btnDelete.setChecked(false);
                }
                else {
                    removeOneData(m_selectPath, m_CurrentPath);

                    // The per-folder count drops by one but never below zero, and a missing entry
                    // is left absent.
                    Integer i = m_selectCountMap.get(m_folder);
                    if (i != null && i != 0)
                        m_selectCountMap.put(m_folder, i - 1);

                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                }
            }
            else {
                if (m_btnDelete.isChecked()) {
                    // The contains check stops a second tap from adding a path twice. It also
                    // stops the folder count from being incremented again for the same path.
                    if (!m_selectPath.contains(m_CurrentPath)) {

                        m_selectPath.add(m_CurrentPath);
                        Integer i = m_selectCountMap.get(m_folder);
                        if (i == null) {
                            i = 0;
                        }
                        m_selectCountMap.put(m_folder, i + 1);
                    }
                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                }
                else {
                    removeOneData(m_selectPath, m_CurrentPath);

                    Integer i = m_selectCountMap.get(m_folder);
                    if (i != null && i != 0)
                        m_selectCountMap.put(m_folder, i - 1);

                    m_bottomCount.setText(String.valueOf(m_selectPath.size()));
                }
            }

            // Re-evaluated after every tick change, so the commit styling goes dim as soon as the
            // last item is removed.
            if (m_selectPath.size() > 0) {
                changeCommitStatus(true);
            }
            else {
                changeCommitStatus(false);
            }

        }
        else if (v == m_btnBack) {
            // Back returns the selection and counts with the finish flag false, so the caller
            // stays open and can keep editing.
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
        else if (v == m_layoutCommit) {
            // Commit does nothing when the selection is empty. Otherwise it returns the list with
            // the finish flag true.
            if (m_selectPath.size() > 0) {
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * Removes entries equal to imagePath from the list in place, by index while scanning forward.
     */
    private void removeOneData(ArrayList<String> mSelect, String imagePath) {

        for (int i = 0; i < mSelect.size(); i++) {
            if (mSelect.get(i).equals(imagePath)) {
                mSelect.remove(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each newly shown page sets the checkbox from membership in m_selectPath. This works
        // because ticks are stored by path, not by position.
        if (m_selectPath.contains(m_allPath.get(position).getOrginImage())) {
            m_btnDelete.setChecked(true);
        }
        else {
            m_btnDelete.setChecked(false);
        }
    }

    /**
     * One fragment per entry of m_allPath. As a FragmentStatePagerAdapter it keeps only nearby
     * fragments alive and rebuilds the others through getItem.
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
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            // For a video the fragment receives the thumbnail path from mSubFileList, and for
            // anything else it receives the original path.
            String p = getImagePathOrVideoThumbPath(m_allPath.get(position).getOrginImage());
            // The field only ever holds the fragment created last, not necessarily the one on
            // screen.
            m_windowsFragment = GalleryThumbnailsWindowsFragment.newInstance(p, mSubFileList);
            m_windowsFragment.getImageTouchStatusiblle(new GalleryThumbnailsWindowsFragment.ImageTouchStatusiblle() {

                @Override
                public void getImageTouchStatus(int imageTouch) {
                    // A single tap shows or hides the top and bottom bars. Each bar flips on its
                    // own visibility, so they stay in step only while they start out alike.
                    if (imageTouch == GalleryPhotoView.TAP) {
                        if (m_topLayout.getVisibility() == View.VISIBLE)
                            m_topLayout.setVisibility(View.GONE);
                        else
                            m_topLayout.setVisibility(View.VISIBLE);

                        if (m_bottomLayout.getVisibility() == View.VISIBLE)
                            m_bottomLayout.setVisibility(View.GONE);
                        else
                            m_bottomLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            return m_windowsFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the data set is
            // reported as changed, instead of reusing fragments by position.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Builds the over-limit notice by wrapping m_selectMax between two string resources. The
     * dialog cannot be cancelled, and its single button has an empty handler.
     */
    private void showDialog() {
        View vNew_message = LayoutInflater.from(this)
                .inflate(R.layout.gallery_dialog_content_message, null);
        TextView tvMessage = (TextView) vNew_message.findViewById(R.id.tv_gallerydialog_message);
        tvMessage.setText(getString(R.string.STRID_080_006) + String.valueOf(m_selectMax)
                + getString(R.string.STRID_080_007));
        m_alertDialog = new FreeppAlertDialog.Builder(this)
                .setView(vNew_message)
                .setCancelable(false)
                .setPositiveButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener() {
                    public void onClick(FreeppDialogInterface dialog, int whichButton) {

                    }
                }).create();
        m_alertDialog.show();
    }

    /**
     * true gives the commit area its active background and white text on the counters. false gives
     * it the dim background and muted text colour. Only styling changes here, and the clicks are
     * gated in onClick.
     */
    private void changeCommitStatus(boolean b) {
        if (b) {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit);
            m_bottomCommit.setTextColor(getResources().getColor(R.color.trgb_ffffffff));

            m_bottomTotal.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_bottomSign.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_bottomCount.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
        }
        else {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit_null);
            m_bottomCommit.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));

            m_bottomTotal.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_bottomSign.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_bottomCount.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
        }
    }

    // 通过content providier 查找SDCARD 中指定文件夹的图片和视频
    private void getImages(String folder) {

        // 判断SDCARD 是否存在
        String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        // If external storage is not mounted, the method returns and m_allPath stays the empty
        // list created in onCreate.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }

        Print.i(TAG, "...start load...");

        // 存放所有图片的绝对路径
        Map<String, ArrayList<GalleryThumbnailsItemPath>> mGruopMap = new HashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
        LinkedHashMap<String, ArrayList<GalleryThumbnailsItemPath>> mGruopMap1 = new LinkedHashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
        LinkedHashMap<String, ArrayList<GalleryThumbnailsItemPath>> mGruopMap2 = new LinkedHashMap<String, ArrayList<GalleryThumbnailsItemPath>>();

        mGruopMap.clear();
        ContentResolver mContentResolver = getContentResolver();

        // 查询图片
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, "datetaken desc");

        // A null cursor skips the image pass entirely. A non-null one is closed after use.
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                int _picPath = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int _id = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
                do {
                    String path = mCursor.getString(_picPath);
                    long id = mCursor.getLong(_id);
                    if (!TextUtils.isEmpty(path)) {
                        // Only the last directory name is compared, so same-named folders at
                        // different locations all feed into one list.
                        String parentName = new File(path).getParentFile().getName();
                        final GalleryThumbnailsItemPath mGalleryGridItemStructure = new GalleryThumbnailsItemPath();
                        mGalleryGridItemStructure.setOrginImage(path);
                        // 根据父路径名将图片放入到mGruopMap 中
                        if (!mGruopMap.containsKey(parentName)) {
                            // Items outside the requested folder are discarded, so the map ends up
                            // with at most the one key folder.
                            if (parentName.equals(folder)) {
                                ArrayList<GalleryThumbnailsItemPath> chileList = new ArrayList<GalleryThumbnailsItemPath>();
                                chileList.add(mGalleryGridItemStructure);
                                mGruopMap.put(parentName, chileList);
                            }
                        }
                        else {
                            if (parentName.equals(folder)) {
                                mGruopMap.get(parentName).add(mGalleryGridItemStructure);
                            }
                        }
                    }
                }
                while (mCursor.moveToNext());
            }
            mCursor.close();
        }


        // 只查询video
        Cursor mCursor1 = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                null, null, "datetaken desc");

        // Videos are queried after images and appended to the same list, so all images come first
        // in descending date order and then all videos in descending date order.
        if (mCursor1 != null) {
            if (mCursor1.moveToFirst()) {
                // The Images.Media column constants name the same DATA and _ID columns that the
                // video table has, so they index this cursor correctly.
                int _picPath = mCursor1.getColumnIndex(MediaStore.Images.Media.DATA);
                int _id = mCursor1.getColumnIndex(MediaStore.Images.Media._ID);
                do {
                    String path = mCursor1.getString(_picPath);
                    long id = mCursor1.getLong(_id);
                    if (!TextUtils.isEmpty(path)) {
                        String parentName = new File(path).getParentFile().getName();
                        final GalleryThumbnailsItemPath mGalleryGridItemStructure = new GalleryThumbnailsItemPath();
                        mGalleryGridItemStructure.setOrginImage(path);
                        // 根据父路径名将视频放入到mGruopMap 中
                        if (!mGruopMap.containsKey(parentName)) {
                            if (parentName.equals(folder)) {
                                ArrayList<GalleryThumbnailsItemPath> chileList = new ArrayList<GalleryThumbnailsItemPath>();
                                chileList.add(mGalleryGridItemStructure);
                                mGruopMap.put(parentName, chileList);
                            }
                        }
                        else {
                            if (parentName.equals(folder)) {
                                mGruopMap.get(parentName).add(mGalleryGridItemStructure);
                            }
                        }
                    }
                }
                while (mCursor1.moveToNext());
            }
            mCursor1.close();
        }

        Print.i(TAG, "...end load...");

        // This replaces the empty list from onCreate. If no media matched the folder, get returns
        // null.
        m_allPath = mGruopMap.get(folder);

    }


    /**
     * @param path   原始图片或视频路径
     * @return 图片路径 或 视频缩略图路径
     */
    private String getImagePathOrVideoThumbPath(String path) {

        // This is a linear match of the original path against mSubFileList. For example, an entry
        // with type "video" yields its thumbnail path and sets isVideo to true, while an unmatched
        // path is returned unchanged.
        for (int i = 0; i < mSubFileList.size(); i++) {
            SelectTransferFile s = mSubFileList.get(i);
            if (s.getOrigiPath().equals(path)) {

                if (s.getType().equals("video")) {
                    isVideo = true;
                    return s.getThumbPath();
                }
                else {
                    isVideo = false;
                    return path;
                }
            }
        }

        isVideo = false;
        return path;
    }

}
