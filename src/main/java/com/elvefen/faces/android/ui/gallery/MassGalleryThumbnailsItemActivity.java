/*
 * Shows the photos and videos of one media folder in a grid, lets the user pick up to a configured
 * maximum, and returns the picks to the calling screen as activity result extras. onCreate reads
 * the earlier selection and the folder id from the launching intent, fills the file lists from the
 * MediaStore through getImages, and installs the grid adapter's checkbox and tap callbacks.
 * Checking or unchecking goes through setCheckBox or removePath, which keep m_selectPath, the
 * strip maps and the per-folder counts in m_selectCountMap in step with the bottom thumbnail
 * strip. Tapping a strip thumbnail opens GalleryThumbnailsWindowsActivity, and onActivityResult
 * then either passes that result on and closes or rebuilds the strip from the returned list.
 * Thumbnails come from ImageAsyncLoader's cache and its completion callbacks, which drop results
 * while the grid is scrolling.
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
import com.elvefen.faces.android.ui.gallery.adapter.MassGalleryThumbnailsItemAdapter;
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
 * Serves as the click listener for the commit and back controls and as the receiver of
 * ImageAsyncLoader completions; the receiver is registered in onResume.
 */
public class MassGalleryThumbnailsItemActivity extends BaseActivity implements View.OnClickListener,
        ImageAsyncLoader.ImageLoadedCompleteDelayNotify, ImageAsyncLoader.ImageLoadedComplete
{
    /**
     * Title shown in the header and the key for this folder's entry in m_selectCountMap; it stays
     * null when no file matched the folder id, and HashMap accepts that null key.
     */
    private String m_folderName;

    private ImageView m_back;

    private TextView m_title;

    /**
     * Commit button labels: m_total shows the limit and m_selectCount the current number of picks;
     * changeCommitStatus recolours all four together.
     */
    private TextView m_commit, m_total, m_sign, m_selectCount;

    private GalleryOptimizeGridView m_childGridView;

    private ArrayList<GalleryThumbnailsItemPath> m_childPathList;

    private MassGalleryThumbnailsItemAdapter m_galleryChildAdapter;

    private ArrayList<String> m_allPath;

    /**
     * Strip thumbnail views keyed by selected path; a key being present is what marks an item as
     * shown in the strip, and removePath uses it to find the view to detach.
     */
    private HashMap<String, View> m_selectView;

    /**
     * Counts keyed by folder name, raised by setCheckBox and lowered by removePath; in
     * single-select mode the tapped path is also stored here with the page value from the adapter.
     */
    private HashMap<String, Integer> m_selectCountMap;

    /**
     * The image inside each strip view, keyed like m_selectView, so bottom-strip load callbacks
     * can find where to draw a bitmap from the result key.
     */
    private HashMap<String, ImageView> m_selectImageView;

    /**
     * Ordered list of chosen paths; every exit returns it under GALLERY_THUMBNAILS_SELECT_LIST,
     * and its size drives the counter and the commit button state.
     */
    private ArrayList<String> m_selectPath;

    /**
     * Number of picks already made in this folder, read from m_selectCountMap at start and set to
     * 0 when the folder has no entry.
     */
    private Integer m_selectPicture;

    private boolean m_isScrolling = false;

    /**
     * Paths that have a strip thumbnail, in the order added; the adapter receives this same list
     * instance, so clearing it in place, as onActivityResult does, keeps the adapter's reference
     * current.
     */
    private ArrayList<String> m_selectedPhotos;

    private String TAG = "GalleryThumbnailsItemActivity";

    private RelativeLayout m_selectBottom, m_layoutCommit;

    /**
     * Requested width and height of the strip thumbnails, 52 by 52, passed to loadItemImage.
     */
    private Point m_point;

    private LinearLayout m_selectImage;

    private HorizontalScrollView m_bottomScroll;

    private FreeppAlertDialog m_alertDialog;

    /**
     * Position in m_selectPath handed to the preview screen as GALLERY_THUMBNAILS_NO; a tap that
     * finds no match leaves the previous value in place.
     */
    private int m_selectNo = 0;

    /**
     * m_selectType comes from config and turns a grid tap into a one-tap pick that returns at
     * once; m_isFinish holds the finish flag read back from the preview screen.
     */
    private boolean m_selectType, m_isFinish;

    /**
     * Request codes told apart in onActivityResult; both branches read the same three extras from
     * the returned intent.
     */
    public static int GALLERY_CHILD_DETIAL = 1;

    public static int GALLERY_CHILD_SHOW = 2;

    private boolean m_isSelect;

    /**
     * Set as a side effect of getImagePathOrVideoThumbPath and read right after it to show the
     * play badge on a strip view; it reflects only the most recent lookup.
     */
    private boolean isVideo = false;

    /**
     * Every media row read by getImages, images before videos, with thumbnail paths attached;
     * getFileTypeList searches it to turn selected paths into types.
     */
    ArrayList<SelectTransferFile> mFileList = new ArrayList<SelectTransferFile>();// 所有文件的list

    /**
     * The part of mFileList whose parent folder equals the folder id from the intent; it feeds the
     * grid adapter and is passed on to the preview screen.
     */
    ArrayList<SelectTransferFile> mSubFileList = new ArrayList<SelectTransferFile>();// 某个文件夹下面所有文件的list

    /**
     * Types, "image" or "video", for the entries of m_selectPath; getFileTypeList rebuilds it
     * before each result that carries it.
     */
    ArrayList<String> mSelectFileTypeList = new ArrayList<String>();// 选中文件类型list

    /**
     * Read from the intent with default 3; getImages skips images when it is 2 and videos when it
     * is 1, so any other value loads both kinds.
     */
    private int TYPE_OF_FILE_CAN_BE_SELECTED;

    /**
     * Selection limit from config, 9 when the key is absent.
     */
    private int m_selectMax;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: reads the earlier selection, loads this folder's files, restores
        // strip views for paths already chosen and installs the grid callbacks. getImages has to
        // run before the adapter is built, since the adapter is handed mSubFileList, and before
        // m_folderName is chosen, which depends on whether any file matched.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mass_gallery_thumbnails_item);
        Intent intent = getIntent();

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

        m_childPathList = new ArrayList<GalleryThumbnailsItemPath>();
        m_allPath = new ArrayList<String>();
        m_selectedPhotos = new ArrayList<String>();
        m_selectView = new HashMap<String, View>();
        m_selectImageView = new HashMap<String, ImageView>();
        m_selectPath = new ArrayList<String>();
        m_selectCountMap = new HashMap<String, Integer>();

        m_point = new Point(52, 52);

        // Keeps the empty list created above when the caller sent no selection, so m_selectPath is
        // never null from here on.
        if (intent.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST) != null)
        {
            m_selectPath = intent.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
        }

        TYPE_OF_FILE_CAN_BE_SELECTED = getIntent().getIntExtra(
                GalleryUtils.GALLERY_TYPE_OF_FILE_CAN_BE_SELECTED, 3);

        // The folder id serves both as the title and as the parent folder that getImages filters
        // on.
        String cat_id = (String) intent.getSerializableExtra(GalleryUtils.GALLERY_FOLDER_DATA);// 文件夹名称

        getImages(cat_id);// 加入某个文件夹下的所有文件

        // The empty count map made above is replaced only when the caller passed one.
        HashMap<String, Integer> selectMap = (HashMap<String, Integer>) intent
                .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

        if (selectMap != null)
        {
            m_selectCountMap = (HashMap<String, Integer>) intent
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
        }

        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 9);

        m_selectType = Freepp.getConfig().getBoolean("key.gallery.select.type", false);

        if (m_selectType)
        {
            m_selectBottom.setVisibility(View.GONE);
        }
        else
        {
            m_selectBottom.setVisibility(View.GONE);
        }

        // The label shows the limit, for example 9, beside the count of current picks.
        m_total.setText(String.valueOf(m_selectMax));

        m_selectCount.setText(String.valueOf(m_selectPath.size()));

        // m_folderName is set only when the folder has files; with none it stays null and the
        // title is set to null.
        if (m_childPathList != null && m_childPathList.size() > 0)
        {
            m_folderName = cat_id;
        }

        if (mSubFileList != null && mSubFileList.size() > 0)
        {
            m_folderName = cat_id;
        }

        m_title.setText(m_folderName);

        // A folder not picked from yet has no entry, giving null, which becomes 0 below.
        m_selectPicture = m_selectCountMap.get(m_folderName);
        if (m_selectPicture == null)
        {
            m_selectPicture = 0;
        }

        // Each preselected path gets a strip view through setSelectPicture, which leaves
        // m_selectPath and the counts alone because they already include it; with no preselection
        // the commit button starts dimmed.
        if (m_selectPath.size() > 0)
        {
            for (int j = 0; j < m_selectPath.size(); j++)
            {
                setSelectPicture(m_selectPath.get(j));
            }
        }
        else
        {
            changeCommitStatus(false);
        }

        // The adapter also acts as the grid's scroll listener; its isScrolling flag is what the
        // image callbacks check before drawing anything.
        m_galleryChildAdapter = new MassGalleryThumbnailsItemAdapter(MassGalleryThumbnailsItemActivity.this,
                m_childPathList, m_childGridView, m_selectedPhotos, m_selectType, mSubFileList);
        m_childGridView.setAdapter(m_galleryChildAdapter);
        m_childGridView.setOnScrollListener(m_galleryChildAdapter);
        m_galleryChildAdapter.setOnCheckBoxItemClickListener(new MassGalleryThumbnailsItemAdapter.OnCheckBoxItemClickListenerible()
        {

            // Keeps the selection within m_selectMax. With the list full, checking an item that is
            // neither shown in the strip nor already in m_selectPath is undone and the limit
            // dialog opens. Below the limit a check adds a strip entry unless one exists, and an
            // uncheck removes the entry only when it is shown.
            @Override
            public void onCheckBoxItemClick(CheckBox chekedBox, String cat_id, boolean isChecked)
            {
                // Example: with m_selectMax 9 and nine paths chosen, checking a tenth item lands
                // here and is reverted.
                if (m_selectPath.size() >= m_selectMax && isChecked)
                {
                    // An item already shown and selected stays checked and nothing changes.
                    if (m_selectView.containsKey(cat_id) && m_selectedPhotos.contains(cat_id))
                    {

                    }
                    else
                    {
                        if (!m_selectPath.contains(cat_id))
                        {
                            // The box is cleared in code so the grid agrees with m_selectPath;
                            // should this fire the listener again with isChecked false, the
                            // removal branch finds no strip view and does nothing.
                            chekedBox.setChecked(false);
                            showDialog();
                        }
                    }
                }
                else
                {
                    if (isChecked)
                    {
                        // The double check keeps one strip view per path even if the callback
                        // repeats for the same item.
                        if (!m_selectView.containsKey(cat_id) && !m_selectedPhotos.contains(cat_id))
                        {
                            setCheckBox(cat_id);
                        }
                    }
                    else
                    {
                        // Only items that actually have a strip view are removed, so an uncheck
                        // for an item never added is ignored.
                        if (m_selectView.containsKey(cat_id) && m_selectedPhotos.contains(cat_id))
                        {
                            removePath(cat_id);
                        }
                    }
                }
            }
        });

        m_galleryChildAdapter.setOnImageViewItemClickListener(new MassGalleryThumbnailsItemAdapter.OnImageViewItemClickListenerible()
        {

            // In single-select mode a tap picks the item and returns at once; otherwise the tapped
            // file joins the current picks and the whole selection is returned with its types.
            // Both ways return GALLERY_FINISH_ACTIVITY true.
            @Override
            public void onImageViewItemClick(GalleryThumbnailsItemImageView chekedBox, String cat_id, int m_pageMax)
            {
                if (m_selectType)
                {
                    // This appends without checking for a duplicate, unlike the multi-select
                    // branch, and stores m_pageMax under the path itself rather than under a
                    // folder name.
                    m_selectPath.add(cat_id);
                    m_selectCountMap.put(cat_id, m_pageMax);

                    // Results are written into the launching intent itself, then returned with
                    // setResult before finish.
                    getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                    getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                    getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                else
                {
                    if (m_selectView.containsKey(cat_id))
                    {
                        // Records whether the tapped item already had a strip view before it is
                        // added below.
                        m_isSelect = true;
                    }
                    else
                    {
                        m_isSelect = false;
                    }
                    // A tapped file is appended only when it is not already in the list, and the
                    // type list is rebuilt from the whole selection.
                    if (!m_selectPath.contains(cat_id))
                    {
                        m_selectPath.add(cat_id);
                    }
                    getFileTypeList();
                    getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST,
                            mSelectFileTypeList);
                    // Unlike the commit button, this result carries no count map.
                    getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                    getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }

            }
        });

        m_layoutCommit.setOnClickListener(this);
        m_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View element)
    {
        // Both controls return the selection and counts with RESULT_OK; commit also sends the type
        // list and sets the finish flag true, while back sets it false and sends no type list.
        if (element == m_layoutCommit)
        {
            // Types are recomputed right before sending so they match the final m_selectPath.
            getFileTypeList();

            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, mSelectFileTypeList);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
            setResult(RESULT_OK, getIntent());
            finish();
        }
        else if (element == m_back)
        {
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /*
     * 处理返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Takes back the selection edited on the preview screen. When the returned finish flag is
        // true the list is passed on with its types and this screen closes too; otherwise the
        // strip is torn down and rebuilt from the returned m_selectPath so it matches whatever
        // list came back. The returned extras replace the local list and map outright, so the
        // result intent has to carry them.
        super.onActivityResult(requestCode, resultCode, data);
        // The two request codes rebuild the strip slightly differently: this branch shows videos
        // by their thumbnail with a play badge, while the GALLERY_CHILD_SHOW branch uses the
        // stored paths as they are.
        if (MassGalleryThumbnailsItemActivity.GALLERY_CHILD_DETIAL == requestCode && resultCode == RESULT_OK)
        {
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

            if (m_isFinish)
            {
                getFileTypeList();

                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, mSelectFileTypeList);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else
            {
                // All strip structures are cleared together so each rebuilt view gets fresh
                // entries; clearing rather than replacing keeps the adapter's reference to
                // m_selectedPhotos.
                m_selectImage.removeAllViews();
                m_selectedPhotos.clear();
                m_selectView.clear();
                m_selectImageView.clear();

                // An empty returned selection only dims the commit button and leaves the strip
                // empty.
                if (m_selectPath.size() == 0)
                {
                    changeCommitStatus(false);
                }
                else
                {
                    changeCommitStatus(true);
                    LayoutInflater inflater;
                    for (int i = 0; i < m_selectPath.size(); i++)
                    {
                        final String m_cat_id = m_selectPath.get(i);
                        // Videos are displayed by their thumbnail path, while the maps filled
                        // below stay keyed by the selected path itself.
                        final String m_s_cat_id = getImagePathOrVideoThumbPath(m_cat_id);
                        inflater = LayoutInflater.from(this);
                        final View view = inflater
                                .inflate(R.layout.gallery_choose_layout, m_selectImage, false);
                        final ImageView image = (ImageView) view.findViewById(R.id.iv_choose);
                        ImageView m_cover = (ImageView) view.findViewById(R.id.iv_choose_cover);

                        ImageView iv_action = (ImageView) view.findViewById(R.id.iv_action);
                        // isVideo was just set by the lookup above for this same path, so the
                        // badge belongs to this view.
                        if (isVideo)
                        {
                            iv_action.setVisibility(View.VISIBLE);
                        }

                        // The cover overlay marks a press while the finger is down; returning
                        // false lets the click listener still receive the tap.
                        view.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                {
                                    m_cover.setVisibility(View.VISIBLE);
                                }
                                else if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    m_cover.setVisibility(View.GONE);
                                }
                                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                                {
                                    m_cover.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                for (int i = 0; i < m_selectPath.size(); i++)
                                {
                                    String m_cat_ids = m_selectPath.get(i);
                                    if (m_s_cat_id.equals(m_cat_ids.toString()))
                                    {
                                        m_selectNo = i;
                                        break;
                                    }
                                }

                                // The preview gets the selection, the counts and this folder's
                                // files, and reports back through the GALLERY_CHILD_SHOW branch
                                // below.
                                Intent intent = new Intent(MassGalleryThumbnailsItemActivity.this,
                                        GalleryThumbnailsWindowsActivity.class);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, GALLERY_CHILD_SHOW);
                            }
                        });
                        // Views are appended in m_selectPath order, so each strip position matches
                        // its list index.
                        m_selectImage.addView(view);

                        m_selectedPhotos.add(m_cat_id);
                        m_selectView.put(m_cat_id, view);
                        m_selectImageView.put(m_cat_id, image);
                        // Draws the 52 by 52 strip image from the loader cache, or the error image
                        // when it is not cached.
                        loadItemImage(m_s_cat_id, image, m_point);
                    }
                }
            }
        }
        else if (MassGalleryThumbnailsItemActivity.GALLERY_CHILD_SHOW == requestCode && resultCode == RESULT_OK)
        {
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

            // Types are rebuilt before the branch here, so mSelectFileTypeList is current whether
            // this screen finishes or stays.
            getFileTypeList();

            if (m_isFinish)
            {
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, mSelectFileTypeList);
                getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else
            {
                m_selectImage.removeAllViews();
                m_selectedPhotos.clear();
                m_selectView.clear();
                m_selectImageView.clear();

                if (m_selectPath.size() > 0)
                {
                    changeCommitStatus(true);
                    LayoutInflater inflater;
                    for (int i = 0; i < m_selectPath.size(); i++)
                    {
                        // This branch uses the selected path directly both as the image key and as
                        // the map key.
                        final String m_cat_id = m_selectPath.get(i);
                        inflater = LayoutInflater.from(this);
                        final View view = inflater.inflate(R.layout.gallery_choose_layout, m_selectImage, false);
                        final ImageView image = (ImageView) view.findViewById(R.id.iv_choose);
                        ImageView m_cover = (ImageView) view.findViewById(R.id.iv_choose_cover);

                        view.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                {
                                    m_cover.setVisibility(View.VISIBLE);
                                }
                                else if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    m_cover.setVisibility(View.GONE);
                                }
                                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                                {
                                    m_cover.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Finds where this item sits in m_selectPath at tap time, so the
                                // preview opens on it even after earlier items were removed.
                                for (int i = 0; i < m_selectPath.size(); i++)
                                {
                                    String m_cat_ids = m_selectPath.get(i);
                                    if (m_cat_id.equals(m_cat_ids.toString()))
                                    {
                                        m_selectNo = i;
                                        break;
                                    }
                                }

                                Intent intent = new Intent(MassGalleryThumbnailsItemActivity.this,
                                        GalleryThumbnailsWindowsActivity.class);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, GALLERY_CHILD_SHOW);
                            }
                        });
                        m_selectImage.addView(view);

                        m_selectedPhotos.add(m_cat_id);
                        m_selectView.put(m_cat_id, view);
                        m_selectImageView.put(m_cat_id, image);
                        loadItemImage(m_cat_id, image, m_point);
                    }
                }
                else
                {
                    changeCommitStatus(false);
                }
            }
        }

        // Runs for every result, cancelled ones included, so the counter always shows the size of
        // m_selectPath; the adapter refresh lets the grid redraw against the updated selection.
        m_selectCount.setText(String.valueOf(m_selectPath.size()));
        if (m_galleryChildAdapter != null)
        {
            m_galleryChildAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Same result as the back arrow: selection and counts come back with the finish flag false
        // and no type list.
        getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
        getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
        getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Adds one checked grid item to the selection and to the bottom strip. The strip image is
     * loaded by the video thumbnail or image path, but every map and list here is keyed by the
     * grid's own path cat_id. The path is appended and the folder count raised only when it is not
     * in m_selectPath yet, so paths preselected by the caller are not counted twice.
     */
    private void setCheckBox(final String cat_id)
    {
        // Must run before isVideo is read below, since that flag is set by this lookup.
        final String m_cat_id = getImagePathOrVideoThumbPath(cat_id);
        changeCommitStatus(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.gallery_choose_layout, m_selectImage, false);
        final ImageView image = (ImageView) view.findViewById(R.id.iv_choose);
        ImageView m_cover = (ImageView) view.findViewById(R.id.iv_choose_cover);
        ImageView iv_action = (ImageView) view.findViewById(R.id.iv_action);
        if (isVideo)
        {
            iv_action.setVisibility(View.VISIBLE);
        }

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    m_cover.setVisibility(View.VISIBLE);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    m_cover.setVisibility(View.GONE);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    m_cover.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // The view is added before the delayed scroll is posted, so the measured width can include
        // it.
        m_selectImage.addView(view);
        // Waits 100 ms so the added child has been measured, then scrolls the strip to its far end
        // to show the newest thumbnail. Example: content 400 px wide in a 300 px viewport gives
        // offset 100; when everything fits, the offset is not positive and nothing scrolls.
        image.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int offset = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (offset > 0)
                {
                    m_bottomScroll.smoothScrollTo(offset, 0);
                }
            }
        }, 100);
        // Finds this item's current index in m_selectPath and opens the preview screen on it with
        // the full selection.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (int i = 0; i < m_selectPath.size(); i++)
                {
                    String m_cat_ids = m_selectPath.get(i);
                    if (m_cat_id.equals(m_cat_ids.toString()))
                    {
                        m_selectNo = i;
                        break;
                    }
                }

                Intent intent = new Intent(MassGalleryThumbnailsItemActivity.this,
                        GalleryThumbnailsWindowsActivity.class);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                intent.putExtras(bundle);
                startActivityForResult(intent, GALLERY_CHILD_SHOW);
            }
        });

        m_selectedPhotos.add(cat_id);
        m_selectView.put(cat_id, view);
        m_selectImageView.put(cat_id, image);
        if (!m_selectPath.contains(cat_id))
        {
            m_selectPath.add(cat_id);
            m_selectCount.setText(String.valueOf(m_selectPath.size()));
            // Example: the first pick in a folder finds no entry, so the count starts at 0 and
            // becomes 1.
            Integer m_count = m_selectCountMap.get(m_folderName);
            if (m_count == null)
            {
                m_count = 0;
            }
            m_selectCountMap.put(m_folderName, (m_count + 1));
        }

        // The image is loaded by the display path m_cat_id, while the maps above use cat_id.
        loadItemImage(m_cat_id, image, m_point);
    }

    /**
     * Builds a strip view for a path already in m_selectPath, as onCreate does for the caller's
     * earlier picks. Unlike setCheckBox it leaves m_selectPath, the counter and m_selectCountMap
     * untouched, shows no play badge, and loads the image by the path as given.
     */
    private void setSelectPicture(final String s_cat_id)
    {
        changeCommitStatus(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.gallery_choose_layout, m_selectImage, false);
        final ImageView image = (ImageView) view.findViewById(R.id.iv_choose);
        ImageView m_cover = (ImageView) view.findViewById(R.id.iv_choose_cover);

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    m_cover.setVisibility(View.VISIBLE);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    m_cover.setVisibility(View.GONE);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    m_cover.setVisibility(View.GONE);
                }
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The index is looked up at tap time, not when the view is built, so later
                // removals from m_selectPath do not leave it stale.
                for (int i = 0; i < m_selectPath.size(); i++)
                {
                    String m_cat_ids = m_selectPath.get(i);
                    if (s_cat_id.equals(m_cat_ids.toString()))
                    {
                        m_selectNo = i;
                        break;
                    }
                }

                Intent intent = new Intent(MassGalleryThumbnailsItemActivity.this,
                        GalleryThumbnailsWindowsActivity.class);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
                intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST, mSubFileList);
                intent.putExtras(bundle);
                startActivityForResult(intent, GALLERY_CHILD_SHOW);
            }
        });
        m_selectImage.addView(view);

        m_selectedPhotos.add(s_cat_id);
        m_selectView.put(s_cat_id, view);
        m_selectImageView.put(s_cat_id, image);

        // Same delayed scroll as in setCheckBox, so each restored thumbnail scrolls the strip to
        // its end.
        image.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int offset = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (offset > 0)
                {
                    m_bottomScroll.smoothScrollTo(offset, 0);
                }
            }
        }, 100);
        loadItemImage(s_cat_id, image, m_point);
    }

    /**
     * Tells the user the limit was reached; the message is two resource strings around the number
     * m_selectMax. The dialog is not cancelable, and its only button has an empty handler.
     */
    private void showDialog()
    {

        // Inflated without a parent because the dialog builder takes the view as its content.
        View mainView = LayoutInflater.from(this).inflate(R.layout.gallery_dialog_content_message, null);

        TextView tv_message = (TextView) mainView.findViewById(R.id.tv_gallerydialog_message);
        String result = getString(R.string.STRID_080_006) + " " + String.valueOf(m_selectMax) + " "
                + getString(R.string.STRID_080_007);
        tv_message.setText(result);

        m_alertDialog = new FreeppAlertDialog.Builder(MassGalleryThumbnailsItemActivity.this).setView(mainView)
                .setCancelable(false).setPositiveButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener()
        {
            @Override
            public void onClick(FreeppDialogInterface dialog, int which)
            {

            }
        }).create();
        m_alertDialog.show();
    }

    /**
     * Undoes setCheckBox for one path and reports whether anything was removed; a path without a
     * strip view returns false and changes nothing. The view, both maps and the first occurrence
     * in each list are removed, and the folder count drops by one but never below 0: a count of 3
     * becomes 2, a count of 0 stays 0.
     */
    private boolean removePath(String imageIndex)
    {
        if (m_selectView.containsKey(imageIndex))
        {
            // The view is detached before its map entry is dropped, since the map is the only way
            // to find it.
            m_selectImage.removeView(m_selectView.get(imageIndex));
            m_selectView.remove(imageIndex);
            m_selectImageView.remove(imageIndex);
            removeOneData(m_selectedPhotos, imageIndex);
            removeOneData(m_selectPath, imageIndex);
            m_selectCount.setText(String.valueOf(m_selectPath.size()));

            Integer count = m_selectCountMap.get(m_folderName);
            if (count == null)
            {
                count = 0;
            }
            if (count == 0)
            {
                m_selectCountMap.put(m_folderName, count);
            }
            else
            {
                m_selectCountMap.put(m_folderName, (count - 1));
            }

            // Emptying the selection dims the commit button again.
            if (m_selectPath.size() == 0)
            {
                changeCommitStatus(false);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Removes only the first equal element and stops, so a value present twice keeps its second
     * copy; a missing value leaves the list unchanged. Elements must not be null, since equals is
     * called on them.
     */
    private void removeOneData(ArrayList<String> array, String value)
    {
        for (int i = 0; i < array.size(); i++)
        {
            if (array.get(i).equals(value))
            {
                array.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        // Registers this screen with ImageAsyncLoader so the two completion callbacks below
        // receive results.
        super.onResume();
        ImageAsyncLoader.registerListener(this);
    }

    /**
     * Asks ImageAsyncLoader for a bottom-strip image of the given size, keyed by path. A bitmap
     * already in the cache is drawn at once; otherwise the error image is shown, and a later
     * bottom-strip completion whose key is in m_selectImageView replaces it.
     */
    private void loadItemImage(String key, ImageView sender, Point size)
    {
        final ImageRequest request = new ImageRequest();
        request.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM;
        request.key = key;
        request.imageWidth = size.x;
        request.imageHeight = size.y;
        request.isReload = false;
        // Only a cached result is drawn here; a null result or one without a bitmap falls through
        // to the error image.
        ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(request);
        if (result != null && result.getBitmap() != null)
        {
            sender.setImageDrawable(result.newDrawable(this));
        }
        else
        {
            sender.setImageResource(R.drawable.gallery_image_error_item);
        }
    }

    /**
     * true gives the commit area its active background and white text on all four labels, false
     * the inactive background and the muted colour. Every caller passes whether m_selectPath has
     * entries at that point.
     */
    private void changeCommitStatus(boolean isHot)
    {
        if (isHot)
        {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit);
            m_commit.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_total.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_sign.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
            m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
        }
        else
        {
            m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit_null);
            m_commit.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_total.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_sign.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
            m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
        }

    }

    /**
     * Batch form of the load callback. The whole batch is dropped while the grid is scrolling.
     * Grid images are found as the view tagged with the result key and get either the bitmap or
     * the error image; strip images change only when a bitmap exists, so a failed strip load keeps
     * whatever loadItemImage drew.
     */
    @Override
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result)
    {
        if (m_galleryChildAdapter.isScrolling())
        {
            Print.i(TAG, "Scrolling......");
            return;
        }
        for (ImageResult rs : result)
        {
            if (rs.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB)
            {
                // A grid cell that has scrolled out or been reused with another tag is not found,
                // and its result is skipped.
                GalleryThumbnailsItemImageView sender = (GalleryThumbnailsItemImageView) m_childGridView
                        .findViewWithTag(rs.key);
                if (sender != null)
                {
                    if (rs != null && rs.getBitmap() != null)
                    {
                        sender.setImageDrawable(rs.newDrawable(this));
                    }
                    else
                    {
                        sender.setImageResource(R.drawable.gallery_image_error_item);
                    }
                }
            }
            else if (rs.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM)
            {
                if (rs != null && rs.getBitmap() != null)
                {
                    ImageView m_img_view = m_selectImageView.get(rs.key);
                    if (m_img_view != null)
                    {
                        m_img_view.setImageDrawable(rs.newDrawable(this));
                    }
                }
            }
        }

    }

    @Override
    public void onLoadImageComplete(ImageResult result)
    {
        // Same handling as onLoadImageCompleteDelayNotify for a single result, including dropping
        // it while the grid scrolls.
        if (m_galleryChildAdapter.isScrolling())
        {
            Print.i(TAG, "Scrolling......");
            return;
        }
        if (result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB)
        {
            GalleryThumbnailsItemImageView sender = (GalleryThumbnailsItemImageView) m_childGridView
                    .findViewWithTag(result.key);
            if (sender != null)
            {
                if (result != null && result.getBitmap() != null)
                {
                    sender.setImageDrawable(result.newDrawable(this));
                }
                else
                {
                    sender.setImageResource(R.drawable.gallery_image_error_item);
                }
            }
        }
        else if (result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM)
        {
            if (result != null && result.getBitmap() != null)
            {
                ImageView m_img_view = m_selectImageView.get(result.key);
                if (m_img_view != null)
                {
                    m_img_view.setImageDrawable(result.newDrawable(this));
                }
            }
        }
    }

    // 加入路径
    private void getImages(String cat_id)
    {
        // Fills mFileList from the MediaStore, then keeps this folder's entries in mSubFileList.
        // Images and videos are read only as TYPE_OF_FILE_CAN_BE_SELECTED allows, each sorted
        // newest first by date taken, and every file gets its thumbnail path from the matching
        // thumbnails table by id. Nothing is loaded when external storage is not mounted, which
        // leaves both lists empty.
        String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            return;
        }
        Print.i(TAG, "...start load...");
        HashMap<String, String> m_mapCursor = new HashMap<String, String>();
        Map<Long, String> imageOrThumbPaths = new LinkedHashMap<Long, String>();
        Map<Long, String> image_id_thumbPath_map = new LinkedHashMap<Long, String>();

        // Value 2 skips images; the default 3 reads both kinds.
        if (TYPE_OF_FILE_CAN_BE_SELECTED != 2)
        {
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " desc");

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // 获得图片查询路径
                    int _dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // 获得图片id
                    int _idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                    do
                    {
                        String _data = cursor.getString(_dataIndex);
                        long _id = cursor.getLong(_idIndex);
                        // Rows without a file path are skipped, so every stored SelectTransferFile
                        // has a non-empty original path.
                        if (!TextUtils.isEmpty(_data))
                        {
                            imageOrThumbPaths.put(_id, _data);
                            SelectTransferFile mFile = new SelectTransferFile(_id, _data, "image");
                            mFileList.add(mFile);
                        }
                    }
                    while (cursor.moveToNext());
                }
                // Each cursor is closed once read; a null cursor from the provider is skipped
                // entirely.
                cursor.close();
            }

            // --- 查询缩略图 start
            String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };

            // Only the image id and thumbnail path columns are requested.
            Cursor thumbCursor = this.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);

            if (thumbCursor != null)
            {
                if (thumbCursor.moveToFirst())
                {
                    int thumbDataIndex = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                    int imageIdIndex = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                    do
                    {
                        String thumbData = thumbCursor.getString(thumbDataIndex);
                        long image_id = thumbCursor.getLong(imageIdIndex);
                        if (imageOrThumbPaths.containsKey(image_id) && !TextUtils.isEmpty(thumbData))
                        {
                            image_id_thumbPath_map.put(image_id, thumbData);
                        }

                        // Every file with this id receives the thumbnail path, with the whole list
                        // scanned once per thumbnail row.
                        for (int i = 0; i < mFileList.size(); i++)
                        {
                            if (image_id == mFileList.get(i).getId())
                            {
                                mFileList.get(i).setThumbPath(thumbData);
                            }
                        }
                    }
                    while (thumbCursor.moveToNext());
                }
                thumbCursor.close();
            }
            // --------查询缩略图 end
        }

        // Value 1 skips videos.
        if (TYPE_OF_FILE_CAN_BE_SELECTED != 1)
        {
            Cursor cursor = this.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " desc");

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // 获得视频查询路径
                    int _dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // 获得视频id
                    int _idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                    do
                    {
                        String _data = cursor.getString(_dataIndex);
                        long _id = cursor.getLong(_idIndex);
                        if (!TextUtils.isEmpty(_data))
                        {
                            // Videos share imageOrThumbPaths with images, keyed by their
                            // MediaStore id.
                            imageOrThumbPaths.put(_id, _data);
                            SelectTransferFile mFile = new SelectTransferFile(_id, _data, "video");
                            mFileList.add(mFile);
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            String[] projection = { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };

            Cursor thumbCursor = this.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);
            if (thumbCursor != null)
            {
                if (thumbCursor.moveToFirst())
                {
                    int thumbDataIndex = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    int imageIdIndex = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                    do
                    {
                        String thumbData = thumbCursor.getString(thumbDataIndex);
                        long image_id = thumbCursor.getLong(imageIdIndex);
                        if (imageOrThumbPaths.containsKey(image_id) && !TextUtils.isEmpty(thumbData))
                        {
                            image_id_thumbPath_map.put(image_id, thumbData);
                        }

                        for (int i = 0; i < mFileList.size(); i++)
                        {
                            if (image_id == mFileList.get(i).getId())
                            {
                                mFileList.get(i).setThumbPath(thumbData);
                            }
                        }
                    }
                    while (thumbCursor.moveToNext());
                }
                thumbCursor.close();
            }
        }

        // 把当前活动文件夹下所有文件加到 mSubFileList
        mSubFileList.clear();
        // Order follows mFileList, images before videos; a null folder id matches no file.
        for (int i = 0; i < mFileList.size(); i++)
        {
            SelectTransferFile cur = mFileList.get(i);
            if (cur.getParentFolder().equals(cat_id))
            {
                mSubFileList.add(cur);
            }
        }

        Print.i(TAG, "...end load...");
    }

    /**
     * Returns the path to display for a selected path and sets isVideo as a side effect. A video
     * in this folder yields its thumbnail path, an image its own path, and a path not found in
     * mSubFileList comes back unchanged with isVideo false. Example: a selected clip whose record
     * has a thumbnail returns that thumbnail path and sets isVideo true.
     */
    private String getImagePathOrVideoThumbPath(String mPath)
    {
        for (int i = 0; i < mSubFileList.size(); i++)
        {
            SelectTransferFile cur = mSubFileList.get(i);
            if (cur.getOrigiPath().equals(mPath))
            {
                if (cur.getType().equals("video"))
                {
                    isVideo = true;
                    return cur.getThumbPath();
                }
                else
                {
                    isVideo = false;
                    return cur.getOrigiPath();
                }
            }
        }

        isVideo = false;
        return mPath;
    }

    /**
     * Rebuilds mSelectFileTypeList from m_selectPath, with one pass over mFileList per selected
     * path. A file without a thumbnail matches only on its own path; one with a thumbnail matches
     * on either, so a stored video thumbnail path also maps to "video". Each match adds one type,
     * so the result lines up with m_selectPath only when each path matches exactly one file; a
     * selection of one image path then one video path gives image, video.
     */
    private void getFileTypeList()
    {
        mSelectFileTypeList.clear();

        for (int i = 0; i < m_selectPath.size(); i++)
        {
            for (int j = 0; j < mFileList.size(); j++)
            {
                SelectTransferFile cur = mFileList.get(j);
                // TextUtils.isEmpty also covers a null thumbnail path, which the else branch could
                // not call equals on.
                if (TextUtils.isEmpty(cur.getThumbPath()))
                {
                    if (cur.getOrigiPath().equals(m_selectPath.get(i)))
                    {
                        mSelectFileTypeList.add(cur.getType());
                    }
                }
                else
                {
                    if (cur.getThumbPath().equals(m_selectPath.get(i))
                            || cur.getOrigiPath().equals(m_selectPath.get(i)))
                    {
                        mSelectFileTypeList.add(cur.getType());
                    }
                }
            }
        }
    }
}
