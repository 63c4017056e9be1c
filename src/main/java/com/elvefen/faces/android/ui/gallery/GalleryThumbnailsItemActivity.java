/*
 * Shows the media files of one folder as a grid and lets the user pick up to a configured maximum,
 * mirroring each pick as a small thumbnail in a horizontal bottom bar. onCreate reads the prior
 * selection list, the per-folder count map, the allowed file kind and the folder string from the
 * launching intent, and builds mFileList and its folder subset mSubFileList from MediaStore
 * through getImages. It then rebuilds the bar. Checkbox callbacks add or remove bar entries
 * through setCheckBox and removePath, while taps open a detail or preview screen whose result
 * replaces the selection and rebuilds the bar. Every exit writes the selection back into the
 * launching intent and returns it as RESULT_OK. Loader callbacks send finished bitmaps to grid
 * cells by view tag, or to bar thumbnails through m_selectImageView.
 */
package com.elvefen.faces.android.ui.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.SelectTransferFile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsItemAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryOptimizeGridView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the commit area and the back arrow, and as both image
 * loader listener types. It is registered with the loader in onResume.
 */
public class GalleryThumbnailsItemActivity extends BaseActivity implements View.OnClickListener,
        ImageAsyncLoader.ImageLoadedCompleteDelayNotify, ImageAsyncLoader.ImageLoadedComplete {

    private String TAG = "GalleryThumbnailsItemActivity";

    /** Request code of the detail screen. */
    public static int GALLERY_CHILD_DETIAL = 1;

    /** Request code of the selected items screen. */
    public static int GALLERY_CHILD_SHOW = 2;

    /**
     * Grid of the folder's files. The adapter is both its data source and its scroll listener.
     */
    private GalleryOptimizeGridView m_childGridView;

    /**
     * Built in onCreate. Both loader callbacks call isScrolling on it without a null check, so it
     * must exist before any image load completes.
     */
    private GalleryThumbnailsItemAdapter m_galleryChildAdapter;

    /**
     * Set to the intent's folder string only when that folder yields files; otherwise it stays
     * null. It serves as the title, as the key into m_selectCountMap and as the folder handed to
     * the detail screen.
     */
    private String m_folderName;

    /**
     * Handed to the adapter and checked in onCreate when deciding m_folderName.
     */
    private ArrayList<GalleryThumbnailsItemPath> m_childPathList;

    private ImageView m_back;

    /**
     * Container inside m_bottomScroll holding one inflated gallery_choose_layout per selected
     * item, in the order they were added.
     */
    private LinearLayout m_selectImage;

    /**
     * Keys that currently have a bar entry, handed to the adapter. It is kept in step with
     * m_selectView, and the checkbox handler treats a key as shown only when both contain it.
     */
    private ArrayList<String> m_selectedPhotos;

    /**
     * Maps a selected key to its bar view so removePath can detach exactly that view.
     */
    private HashMap<String, View> m_selectView;

    /**
     * Maps the load key of each bar thumbnail (image path or video thumbnail path) to its
     * ImageView. This lets loader callbacks find the target from the result key.
     */
    private HashMap<String, ImageView> m_selectImageView;

    private ArrayList<String> m_allPath;

    private TextView m_commit;

    private TextView m_total;

    private TextView m_sign;

    private TextView m_title;

    private TextView m_selectCount;

    /**
     * Ordered list of selected original paths, received from and returned to the caller. Its size
     * drives the count label and the limit check against m_selectMax.
     */
    private ArrayList<String> m_selectPath;

    /**
     * Per-folder selection counters keyed by m_folderName: incremented in setCheckBox, decremented
     * but never below zero in removePath. In single-pick mode the grid position is also stored
     * under the picked key.
     */
    private HashMap<String, Integer> m_selectCountMap;

    private RelativeLayout m_layoutCommit;

    /**
     * Count for this folder read in onCreate, defaulting to 0 when the map has no entry.
     */
    private Integer m_selectPicture;

    private HorizontalScrollView m_bottomScroll;

    /**
     * Upper bound on m_selectPath size, read from config with a default of 9.
     */
    private int m_selectMax;

    private RelativeLayout m_selectBottom;

    /**
     * When true the bottom bar is hidden and tapping a grid image picks it and ends the screen at
     * once.
     */
    private boolean m_selectType;

    /**
     * Requested width and height for bar thumbnails, 52 by 52.
     */
    private Point m_point;

    /**
     * Index of a tapped bar entry within m_selectPath, sent to the preview screen as the start
     * position. It keeps its previous value when the key is not found.
     */
    private int m_selectNo = 0;

    private FreeppAlertDialog m_alertDialog;

    private boolean m_isScrolling = false;

    /**
     * Whether the tapped grid item already has a bar entry; passed to the detail screen.
     */
    private boolean m_isSelect;

    /**
     * Flag returned by the child screens: true means the whole picking flow should end, with the
     * result handed back to this activity's caller.
     */
    private boolean m_isFinish;

    /**
     * Side output of getImagePathOrVideoThumbPath, read right after that call to decide whether
     * the play badge is shown. Each later call overwrites it.
     */
    private boolean isVideo = false;

    /**
     * Read from the intent before getImages runs, because getImages checks it to skip the image or
     * video queries.
     */
    private int TYPE_OF_FILE_CAN_BE_SELECTED;

    ArrayList<SelectTransferFile> mFileList = new ArrayList<SelectTransferFile>(); // Store all file, photo or video
    /**
     * Filled by getImages, handed to the adapter and sent to the detail and preview screens.
     */
    ArrayList<SelectTransferFile> mSubFileList = new ArrayList<SelectTransferFile>();//Store sub file list by folder type
    /**
     * Rebuilt by getFileTypeList before each result that ends the flow.
     */
    ArrayList<String> mSelectFileTypeList = new ArrayList<String>(); // Store selected file type

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_item);

        m_childGridView = (GalleryOptimizeGridView) findViewById(R.id.grdview_gallery_child);
        m_selectImage = (LinearLayout) findViewById(R.id.lv_gallery_image_select);
        m_bottomScroll = (HorizontalScrollView) findViewById(R.id.scilVi_gallery_bottom);
        m_selectCount = (TextView) findViewById(R.id.tv_gallery_count);
        m_layoutCommit = (RelativeLayout) findViewById(R.id.layout_gallery_commit);
        m_back = (ImageView) findViewById(R.id.iv_gallery_back);
        m_commit = (TextView) findViewById(R.id.tv_gallery_commit);
        m_total = (TextView) findViewById(R.id.tv_gallery_total);
        m_sign = (TextView) findViewById(R.id.tv_gallery_sign);
        m_title = (TextView) findViewById(R.id.tv_gallery_title);
        m_selectBottom = (RelativeLayout) findViewById(R.id.rv_gallery_bottom);

        // These collections must exist before getImages and setSelectPicture run, because both
        // write into them.
        m_childPathList = new ArrayList<GalleryThumbnailsItemPath>();
        m_allPath = new ArrayList<String>();
        m_selectedPhotos = new ArrayList<String>();
        m_selectView = new HashMap<String, View>();
        m_selectImageView = new HashMap<String, ImageView>();
        m_selectPath = new ArrayList<String>();
        m_selectCountMap = new HashMap<String, Integer>();

        m_point = new Point(52, 52);

        // Without this extra the empty list created above is kept, so the later size() calls still
        // work.
        if (getIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST) != null) {
            m_selectPath = getIntent().getStringArrayListExtra(
                    GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
        }
        // 1: images only, 2: videos only, 3: images and videos
        TYPE_OF_FILE_CAN_BE_SELECTED = getIntent().getIntExtra(
                GalleryUtils.GALLERY_TYPE_OF_FILE_CAN_BE_SELECTED, 3);
        // The folder string selects which files go into mSubFileList and becomes the title.
        String str = (String) getIntent().getSerializableExtra(GalleryUtils.GALLERY_FOLDER_DATA);
        getImages(str);
        
        // Replaced only when the intent carries a map; otherwise the empty map from above is used.
        if ((HashMap<String, Integer>) getIntent().getSerializableExtra(
                GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP) != null) {
            m_selectCountMap = (HashMap<String, Integer>) getIntent().getSerializableExtra(
                    GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        }

        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 9);
        m_selectType = Freepp.getConfig().getBoolean("key.gallery.select.type", false);
        // Single-pick mode hides the bar because a grid tap finishes right away and nothing
        // accumulates.
        if (m_selectType) {
            m_selectBottom.setVisibility(View.GONE);
        } else {
            m_selectBottom.setVisibility(View.VISIBLE);
        }

        // m_total shows the limit, m_selectCount the number already picked.
        m_total.setText(String.valueOf(m_selectMax));
        m_selectCount.setText(String.valueOf(m_selectPath.size()));

        // With an empty folder m_folderName stays null, so the title is empty and counts are
        // stored under a null key, which HashMap allows.
        if (m_childPathList != null && m_childPathList.size() > 0) {
            m_folderName = str;
        }
        if(mSubFileList != null && mSubFileList.size() > 0) {
            m_folderName = str;
        }
        m_title.setText(m_folderName);
        m_selectPicture = m_selectCountMap.get(m_folderName);
        if (m_selectPicture == null) {
            m_selectPicture = 0;
        }
        // Rebuilds the bar from the incoming selection. setSelectPicture uses each key itself as
        // the load path and leaves m_selectPath and the counts unchanged. The commit area is
        // styled as active only when something is selected.
        if (m_selectPath.size() > 0) {
            for (int i = 0; i < m_selectPath.size(); i++) {
                setSelectPicture(m_selectPath.get(i));
            }
        } else {
            changeCommitStatus(false);
        }

        // Created after the bar is rebuilt, so m_selectedPhotos already holds the incoming keys
        // when passed in.
        m_galleryChildAdapter = new GalleryThumbnailsItemAdapter(this, m_childPathList,
                m_childGridView, m_selectedPhotos, m_selectType, mSubFileList);
        m_childGridView.setAdapter(m_galleryChildAdapter);
        // Scroll events go to the adapter, whose isScrolling flag makes the loader callbacks drop
        // results mid-scroll.
        m_childGridView.setOnScrollListener(m_galleryChildAdapter);
        m_galleryChildAdapter
                .setOnCheckBoxItemClickListener(new GalleryThumbnailsItemAdapter.OnCheckBoxItemClickListenerible() {

                    @Override
                    public void onCheckBoxItemClick(CheckBox parent, String key, boolean isChecked) {

                        // At the limit, checking a box is handled here only. A key already in the
                        // bar is ignored. A key not selected at all is unchecked again and the
                        // limit dialog is shown. For example, with a limit of 9 and 9 picks,
                        // checking a tenth file unchecks it and shows the dialog.
                        if (m_selectPath.size() >= m_selectMax && isChecked) {
                            if (m_selectView.containsKey(key) && m_selectedPhotos.contains(key)) {
                                return;
                            } else {
                                if (!m_selectPath.contains(key)) {
                                    parent.setChecked(false);
                                    showDialog();
                                    return;
                                }
                            }
                            return;
                        }

                        // The guards keep a repeated callback for the same state from adding a
                        // second bar entry or removing one twice.
                        if (isChecked) {
                            if (!m_selectView.containsKey(key) && !m_selectedPhotos.contains(key)) {
                                setCheckBox(key);
                            }
                        } else {
                            if (m_selectView.containsKey(key) && m_selectedPhotos.contains(key)) {
                                removePath(key);
                            }
                        }
                    }
                });

        m_galleryChildAdapter
                .setOnImageViewItemClickListener(new GalleryThumbnailsItemAdapter.OnImageViewItemClickListenerible() {

                    @Override
                    public void onImageViewItemClick(GalleryThumbnailsItemImageView parent,
                            String key, int position) {
                        // Single pick: append the key, store its grid position under the key, and
                        // return with the finish flag set.
                        if (m_selectType) {
                            m_selectPath.add(key);
                            m_selectCountMap.put(key, position);
                            getIntent().putStringArrayListExtra(
                                    GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP,
                                    m_selectCountMap);
                            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            // Tells the detail screen whether this item is already in the bar.
                            if (m_selectView.containsKey(key)) {
                                m_isSelect = true;
                            } else {
                                m_isSelect = false;
                            }
                            // The detail screen receives the grid position, folder, key, selection
                            // state, current list, count map and folder files. Its result comes
                            // back through GALLERY_CHILD_DETIAL.
                            Intent intent = new Intent(GalleryThumbnailsItemActivity.this,
                                    GalleryThumbnailsWindowsAllActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt(GalleryUtils.GALLERY_THUMBNAILS_NO, position);
                            bundle.putString(GalleryUtils.GALLERY_THUMBNAILS_FOLDER, m_folderName);
                            bundle.putString(GalleryUtils.GALLERY_THUMBNAILS_PATH, key);
                            bundle.putBoolean(GalleryUtils.GALLERY_THUMBNAILS_SELECT, m_isSelect);
                            bundle.putStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                                    m_selectPath);
                            bundle.putSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP,
                                    m_selectCountMap);
                            bundle.putParcelableArrayList(GalleryUtils.GALLERY_BUNDLE_SUB_FILE_LIST, mSubFileList);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, GALLERY_CHILD_DETIAL);
                        }
                    }

                });
        // Both views route to onClick, which tells them apart by identity.
        m_layoutCommit.setOnClickListener(this);
        m_back.setOnClickListener(this);
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */

    @Override
    public void onClick(View v) {
        // Commit always responds, even with nothing selected, because changeCommitStatus only
        // restyles the area. It returns the list, the matching file types, the map and a true
        // finish flag.
        if (v == m_layoutCommit) {
            getFileTypeList();
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST,
                mSelectFileTypeList);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (v == m_back) {
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                m_selectPath);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int,
     *      int, android.content.Intent)
     */

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, but the count label update and adapter refresh at
        // the end run for every result.
        super.onActivityResult(requestCode, resultCode, data);
        if (GALLERY_CHILD_DETIAL == requestCode && resultCode == RESULT_OK) {

            // The returned list and map replace the local ones outright; data is read without a
            // null check.
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

            // Ending the flow forwards the returned list with file types computed from it.
            if (m_isFinish) {
                getFileTypeList();
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
                getIntent().putStringArrayListExtra(
                    GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST,
                    mSelectFileTypeList);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                // The bar is rebuilt from scratch, with views and all three bookkeeping structures
                // cleared first, so entries dropped in the detail screen disappear.
                m_selectImage.removeAllViews();
                m_selectedPhotos.clear();
                m_selectView.clear();
                m_selectImageView.clear();
                if(m_selectPath.size() != 0){
                    changeCommitStatus(true);
                    // add select view
                    for (int i = 0; i < m_selectPath.size(); i++) {
                        final String key = m_selectPath.get(i);
                        // Videos load their thumbnail path here, and the isVideo value set by this
                        // call decides the play badge just below.
                        final String path = getImagePathOrVideoThumbPath(key);
                        View linearView = LayoutInflater.from(GalleryThumbnailsItemActivity.this).inflate(
                                R.layout.gallery_choose_layout, m_selectImage, false);
                        ImageView imageview = (ImageView) linearView.findViewById(R.id.iv_choose);
                        final ImageView m_cover = (ImageView) linearView.findViewById(R.id.iv_choose_cover);
                        ImageView m_bo = (ImageView) linearView.findViewById(R.id.iv_action);
                        if (isVideo) {
                            m_bo.setVisibility(View.VISIBLE);
                        }
                        // Shows the cover overlay while the entry is pressed. Returning false
                        // leaves the event unconsumed so the click listener still fires.
                        linearView.setOnTouchListener(new View.OnTouchListener() {
                            
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    m_cover.setVisibility(View.VISIBLE);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    m_cover.setVisibility(View.GONE);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    m_cover.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
                        linearView.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // The index is looked up at click time because m_selectPath may
                                // have been replaced since this view was built.
                                for (int i = 0; i < m_selectPath.size(); i++) {
                                    if (key.equals(m_selectPath.get(i).toString())) {
                                        m_selectNo = i;
                                        break;
                                    }
                                }
                                Intent intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, GALLERY_CHILD_SHOW);
                            }
                        });
                        // The image view is mapped under the same path that is loaded, so the
                        // loader callbacks can match it.
                        m_selectImage.addView(linearView);
                        m_selectedPhotos.add(key);
                        m_selectView.put(key, linearView);
                        m_selectImageView.put(path, imageview);
                        loadItemImage(path, imageview, m_point);
                    }
                } else {

                    changeCommitStatus(false);
                }
            }
        } else if (GALLERY_CHILD_SHOW == requestCode && resultCode == RESULT_OK) {

            // In this branch file types are computed before the finish check, so they are
            // refreshed even when the flow continues.
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
            getFileTypeList();
            if (m_isFinish) {
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
                getIntent().putStringArrayListExtra(
                    GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST,
                    mSelectFileTypeList);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                m_selectImage.removeAllViews();
                m_selectedPhotos.clear();
                m_selectView.clear();
                m_selectImageView.clear();
                if(m_selectPath.size() > 0){
                    changeCommitStatus(true);
                    // add select view
                    for (int i = 0; i < m_selectPath.size(); i++) {

                        // Unlike the detail branch, the key itself is the load path here and no
                        // play badge is shown.
                        final String path = m_selectPath.get(i);
                        View linearView = LayoutInflater.from(GalleryThumbnailsItemActivity.this).inflate(
                                R.layout.gallery_choose_layout, m_selectImage, false);
                        ImageView imageview = (ImageView) linearView.findViewById(R.id.iv_choose);
                        final ImageView m_cover = (ImageView) linearView.findViewById(R.id.iv_choose_cover);
                        linearView.setOnTouchListener(new View.OnTouchListener() {
                            
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    m_cover.setVisibility(View.VISIBLE);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    m_cover.setVisibility(View.GONE);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    m_cover.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
                        linearView.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < m_selectPath.size(); i++) {
                                    if (path.equals(m_selectPath.get(i).toString())) {
                                        m_selectNo = i;
                                        break;
                                    }
                                }
                                Intent intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, GALLERY_CHILD_SHOW);
                            }
                        });
                        m_selectImage.addView(linearView);
                        m_selectedPhotos.add(path);
                        m_selectView.put(path, linearView);
                        m_selectImageView.put(path, imageview);
                        loadItemImage(path, imageview, m_point);
                    }
                } else {
                    changeCommitStatus(false);
                }               
            }
        }
        // Runs after either branch and for non-OK results, keeping the label and the grid's check
        // state in line with m_selectPath.
        m_selectCount.setText(String.valueOf(m_selectPath.size()));
        if (m_galleryChildAdapter != null) {
            m_galleryChildAdapter.notifyDataSetChanged();
        }

    }

    /**
     * @see android.app.Activity#onDestroy()
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */

    @Override
    public void onBackPressed() {
        // Does not call super; the screen closes through finish() with the same result the back
        // arrow produces.
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
            m_selectPath);
        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Adds a newly checked key to the bar. The thumbnail path is resolved first because that call
     * sets isVideo, which decides the play badge. The key joins m_selectPath only if absent, and
     * then this folder's counter rises by one, for example from 2 to 3.
     */
    private void setCheckBox(final String key) {

        final String path = getImagePathOrVideoThumbPath(key);
        changeCommitStatus(true);
        View linearView = LayoutInflater.from(GalleryThumbnailsItemActivity.this).inflate(
                R.layout.gallery_choose_layout, m_selectImage, false);
        ImageView imageview = (ImageView) linearView.findViewById(R.id.iv_choose);
        final ImageView m_cove = (ImageView) linearView.findViewById(R.id.iv_choose_cover);
        ImageView m_bo = (ImageView) linearView.findViewById(R.id.iv_action);
        if (isVideo) {
            m_bo.setVisibility(View.VISIBLE);
        }
        linearView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    m_cove.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    m_cove.setVisibility(View.GONE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    m_cove.setVisibility(View.GONE);
                }
                return false;
            }
        });
        m_selectImage.addView(linearView);

        // The delay gives layout time to measure the new entry. The scroll target is content width
        // minus viewport width: 480 px of entries in a 300 px viewport scrolls to 180, while a
        // narrower row does not scroll.
        imageview.postDelayed(new Runnable() {
            public void run() {
                int offset = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (offset > 0) {
                    m_bottomScroll.smoothScrollTo(offset, 0);
                }
            }
        }, 100L);

        linearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < m_selectPath.size(); i++) {
                    if (key.equals(m_selectPath.get(i).toString())) {
                        m_selectNo = i;
                        break;
                    }
                }

                Intent intent = new Intent(GalleryThumbnailsItemActivity.this,
                        GalleryThumbnailsWindowsActivity.class);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                        m_selectPath);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                intent.putExtras(bundle);
                startActivityForResult(intent, GALLERY_CHILD_SHOW);
            }
        });
        m_selectedPhotos.add(key);
        m_selectView.put(key, linearView);
        m_selectImageView.put(path, imageview);
        // The contains check stops a key that already came in from the caller from being counted
        // or listed twice.
        if (!m_selectPath.contains(key)) {
            m_selectPath.add(key);
            m_selectCount.setText(String.valueOf(m_selectPath.size()));
            Integer selectPicture = m_selectCountMap.get(m_folderName);
            if (selectPicture == null) {
                selectPicture = 0;
            }
            m_selectCountMap.put(m_folderName, selectPicture + 1);
        }
        loadItemImage(path, imageview, m_point);
    }

    /**
     * Builds a bar entry for a key already in m_selectPath. Unlike setCheckBox it does not touch
     * the list or the counts, and it maps the image view under the key itself.
     */
    private void setSelectPicture(final String key) {

        final String path = key;
        changeCommitStatus(true);
        View linearView = LayoutInflater.from(GalleryThumbnailsItemActivity.this).inflate(
                R.layout.gallery_choose_layout, m_selectImage, false);
        ImageView imageview = (ImageView) linearView.findViewById(R.id.iv_choose);
        final ImageView m_cover = (ImageView) linearView.findViewById(R.id.iv_choose_cover);
        linearView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    m_cover.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    m_cover.setVisibility(View.GONE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    m_cover.setVisibility(View.GONE);
                }
                return false;
            }
        });
        linearView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                for (int i = 0; i < m_selectPath.size(); i++) {
                    if (path.equals(m_selectPath.get(i).toString())) {
                        m_selectNo = i;
                        break;
                    }
                }
                Intent intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                intent.putExtras(bundle);
                startActivityForResult(intent, GALLERY_CHILD_SHOW);
            }
        });
        m_selectImage.addView(linearView);
        m_selectedPhotos.add(key);
        m_selectView.put(key, linearView);
        m_selectImageView.put(key, imageview);
        // Same delayed scroll to the end of the bar as in setCheckBox.
        imageview.postDelayed(new Runnable() {
            public void run() {
                int offset = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (offset > 0) {
                    m_bottomScroll.smoothScrollTo(offset, 0);
                }
            }
        }, 100L);
        loadItemImage(path, imageview, m_point);
    }

    /**
     * The message surrounds the limit with two string resources, so a limit of 9 appears between
     * them. The dialog is built as not cancelable, and its button handler does nothing beyond
     * dismissing.
     */
    private void showDialog() {
        LayoutInflater infoLayoutFactory = LayoutInflater.from(this);
        View view = infoLayoutFactory.inflate(R.layout.gallery_dialog_content_message, null);
        TextView content = (TextView) view.findViewById(R.id.tv_gallerydialog_message);
        content.setText(getResources().getString(R.string.STRID_080_006) + " "
                + String.valueOf(m_selectMax) + " " + getResources().getString(R.string.STRID_080_007));
        m_alertDialog = new FreeppAlertDialog.Builder(this).setView(view).setCancelable(false)
                .setPositiveButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(FreeppDialogInterface dialog, int which) {
                    }
                }).create();
        m_alertDialog.show();
    }

    /**
     * Acts only when the key has a bar view, returning true in that case and false otherwise. The
     * image view is removed under both the key and the resolved thumbnail path, since
     * setSelectPicture and setCheckBox store it under different keys. The folder counter falls by
     * one but not below zero: 3 becomes 2 and 0 stays 0.
     */
    private boolean removePath(String key) {
        if (m_selectView.containsKey(key)) {

            m_selectImage.removeView(m_selectView.get(key));
            m_selectView.remove(key);
            m_selectImageView.remove(key);
            m_selectImageView.remove(getImagePathOrVideoThumbPath(key));
            removeOneData(m_selectedPhotos, key);
            removeOneData(m_selectPath, key);
            m_selectCount.setText(String.valueOf(m_selectPath.size()));
            Integer selectPicture = m_selectCountMap.get(m_folderName);
            if (selectPicture == null) {
                selectPicture = 0;
            }
            if (selectPicture == 0) {
                m_selectCountMap.put(m_folderName, selectPicture);
            } else {
                m_selectCountMap.put(m_folderName, selectPicture - 1);
            }
            if (m_selectPath.size() == 0) {
                changeCommitStatus(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes only the first equal entry, so [a, b, a] with key a becomes [b, a].
     */
    private void removeOneData(ArrayList<String> selectPath, String key) {
        for (int i = 0; i < selectPath.size(); i++) {
            if (selectPath.get(i).equals(key)) {
                selectPath.remove(i);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers with the loader on every resume so completed requests reach the two callbacks
        // below.
        ImageAsyncLoader.registerListener(this);
       
    }

    /**
     * Asks the loader's cache at once. A hit sets the bitmap now, and a miss shows the error
     * placeholder. A later completion callback for the same key replaces the placeholder if
     * m_selectImageView maps that key to this view.
     */
    private void loadItemImage(String url, ImageView iv, Point item_point) {
        ImageRequest request = new ImageRequest();
        // 511: thumbnails of the selection bar, 515: grid items
        request.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM;
        request.key = url;
        request.imageWidth = item_point.x;
        request.imageHeight = item_point.y;
        request.isReload = false;

        ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(request);

        if (result != null && result.getBitmap() != null) {
            iv.setImageDrawable(result.newDrawable(this));
        } else {
            iv.setImageResource(R.drawable.gallery_image_error_item);
        }
    }

    /**
     * Changes only the background and text colours of the commit area; its click listener stays
     * active either way.
     */
    private void changeCommitStatus(boolean have) {
        if (have) {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit);
            m_commit.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_total.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_sign.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
        } else {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit_null);
            m_commit.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_total.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_sign.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
        }
    }

    /**
     * For each selected path, scans every loaded file (not just this folder), matching on the
     * original path or also on the thumbnail path when one exists. Each match adds one type, so
     * ["/a.jpg", "/b.mp4"] yields ["image", "video"]. An unmatched path adds nothing, and a path
     * matching several files adds several entries.
     */
    private void getFileTypeList() {

        mSelectFileTypeList.clear();
        for (int i = 0; i < m_selectPath.size(); i++) {

            for (int j = 0; j < mFileList.size(); j++) {
                SelectTransferFile bean = mFileList.get(j);
                if (TextUtils.isEmpty(bean.getThumbPath())) {
                    if (bean.getOrigiPath().equals(m_selectPath.get(i))) {
                        mSelectFileTypeList.add(bean.getType());
                    }

                } else {
                    if ((bean.getThumbPath().equals(m_selectPath.get(i)) || bean.getOrigiPath().equals(
                            m_selectPath.get(i)))) {
                        mSelectFileTypeList.add(bean.getType());
                    }
                }
            }
        }
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int notifyId, List<ImageResult> result) {
        
        // The whole batch is dropped while the grid is scrolling.
        if(m_galleryChildAdapter.isScrolling()){
           
            Print.i(TAG, "Scrolling......");
            return;
        }
        
        for (ImageResult itemResult : result) {
            GalleryThumbnailsItemImageView target;

            // Grid cells are found by a view tag equal to the result key. A cell scrolled out of
            // view is not found and its result is skipped.
            if (itemResult.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {

                target = (GalleryThumbnailsItemImageView) m_childGridView
                        .findViewWithTag(itemResult.key);

                if (target != null) {
                    if (itemResult != null && itemResult.getBitmap() != null) {
                        target.setImageDrawable(itemResult.newDrawable(this));
                    } else {
                        target.setImageResource(R.drawable.gallery_image_error_item);
                    }
                }

            } else if (itemResult.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM
                    && itemResult != null
                    && itemResult.getBitmap() != null) {

                ImageView iv = m_selectImageView.get(itemResult.key);

                if (iv != null) {
                    iv.setImageDrawable(itemResult.newDrawable(this));
                }

            }
        }
    }

    @Override
    public void onLoadImageComplete(ImageResult result) {

        // Single-result counterpart of the batch callback, with the same scrolling gate and
        // routing.
        if(m_galleryChildAdapter.isScrolling()){            
            Print.i(TAG, "Scrolling......");
            return;
        }

        if (result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {

            GalleryThumbnailsItemImageView target = (GalleryThumbnailsItemImageView) m_childGridView
                    .findViewWithTag(result.key);

            if (target != null) {
                if (result != null && result.getBitmap() != null) {
                    target.setImageDrawable(result.newDrawable(this));
                } else {
                    target.setImageResource(R.drawable.gallery_image_error_item);
                }
            }

        } else if (result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM
                && result != null
                && result.getBitmap() != null) {
            ImageView iv = m_selectImageView.get(result.key);
            if (iv != null) {
                iv.setImageDrawable(result.newDrawable(this));
            }
        }
    }

    /**
     * Leaves both lists empty when external storage is not mounted. Images are queried newest
     * first by DATE_TAKEN, and rows with an empty DATA path are skipped. Thumbnail rows then
     * attach their paths by matching ids, and videos follow the same steps. mFileList therefore
     * holds all images newest first, followed by all videos newest first, not merged by date.
     */
    private void getImages(String parentFolder) {
        // Check storage
        String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        Print.i(TAG, "...start load...");
        HashMap<String, String> tmp = new HashMap<String, String>();
        Map<Long, String> selectMap = new LinkedHashMap<Long, String>();
        Map<Long, String> thumbnailMap = new LinkedHashMap<Long, String>();

        // Load image (skipped when only videos can be selected)
        if (TYPE_OF_FILE_CAN_BE_SELECTED != 2) {
            Cursor imgCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " desc");
            if (imgCursor != null) {
                if (imgCursor.moveToFirst()) {
                    int pathIndex = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idIndex = imgCursor.getColumnIndex(MediaStore.Images.Media._ID);

                    do {
                        String full_path = imgCursor.getString(pathIndex);
                        long id = imgCursor.getLong(idIndex);
                        if (!TextUtils.isEmpty(full_path)) {
                            selectMap.put(id, full_path);

                            SelectTransferFile tf = new SelectTransferFile(id, full_path,
                                    "image");
                            mFileList.add(tf);
                        }
                    } while (imgCursor.moveToNext());
                }
                imgCursor.close();
            }

            String[] columns = {
                    MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA
            };
            Cursor cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

                    do {
                        final String full_path = cursor.getString(pathIndex);
                        long id = cursor.getLong(idIndex);
                        if (selectMap.containsKey(id) && !TextUtils.isEmpty(full_path)) {
                            thumbnailMap.put(id, full_path);
                        }

                        // Each thumbnail row scans the whole file list, so the cost grows with
                        // thumbnails times files.
                        for (int i = 0; i < mFileList.size(); i++) {
                            if (id == mFileList.get(i).getId()) {
                                mFileList.get(i).setThumbPath(full_path);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // Load video (skipped when only images can be selected)
        if (TYPE_OF_FILE_CAN_BE_SELECTED != 1) {
            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, MediaStore.Video.Media.DATE_TAKEN + " desc");
            if (videoCursor != null) {
                if (videoCursor.moveToFirst()) {
                    int pathIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int idIndex = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);

                    do {
                        String fullPath = videoCursor.getString(pathIndex);
                        long id = videoCursor.getLong(idIndex);
                        if (!TextUtils.isEmpty(fullPath)) {
                            selectMap.put(id, fullPath);

                            SelectTransferFile tf = new SelectTransferFile(id, fullPath,
                                    "video");
                            mFileList.add(tf);

                        }
                    } while (videoCursor.moveToNext());
                }

                videoCursor.close();
            }

            String[] columns = { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };
            Cursor cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    columns, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int idIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);

                    do {
                        String fullPath = cursor.getString(pathIndex);
                        long id = cursor.getLong(idIndex);
                        if (selectMap.containsKey(id) && !TextUtils.isEmpty(fullPath)) {
                            thumbnailMap.put(id, fullPath);
                        }

                        for (int i = 0; i < mFileList.size(); i++) {
                            if (id == mFileList.get(i).getId()) {
                                mFileList.get(i).setThumbPath(fullPath);
                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        // Keep only the files of the requested folder
        mSubFileList.clear();
        for(int i = 0 ; i< mFileList.size(); i++){
            SelectTransferFile item = mFileList.get(i);
            if (item.getParentFolder().equals(parentFolder)) {
                mSubFileList.add(item);
            }
        }
        Print.i(TAG, "...end load...");
    }
    
    /**
     * Looks the key up in this folder's files by original path. A video returns its thumbnail path
     * and sets isVideo; an image, or a key not in the folder, returns the key itself and clears
     * isVideo. For example, a video entry whose thumbnail path is "/t/1.jpg" returns "/t/1.jpg".
     */
    private String getImagePathOrVideoThumbPath(String key){
        
        String path="";
        for (int j = 0; j < mSubFileList.size(); j++) {
            SelectTransferFile bean = mSubFileList.get(j);
            if (bean.getOrigiPath().equals(key)) {
                if(bean.getType().equals("video")){ 
                    path = bean.getThumbPath();
                    isVideo = true;
                }else{
                    path = key;
                    isVideo = false;
                }
                return path;
            }
        }
        path = key;
        isVideo = false;
        return path;
    }
}
