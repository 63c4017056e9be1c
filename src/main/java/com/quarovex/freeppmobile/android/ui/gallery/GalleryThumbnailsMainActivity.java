/*
 * Lists the device's external-storage images grouped by parent folder, opens a folder's image
 * screen or the camera, and returns the chosen file paths to the caller. onCreate connects the
 * grid to its adapter and calls getImages, which queries MediaStore on a background executor,
 * pairs each image with its thumbnail by image id, groups them by folder name and posts the map to
 * m_handler. The handler then rebuilds m_imageList on the main thread. onItemClick(int) starts
 * GalleryThumbnailsItemActivity with a folder's images and the current selection, and
 * onActivityResult either keeps the returned selection or finishes with it. Image-loader callbacks
 * draw finished bitmaps into grid cells found by tag.
 */
package com.quarovex.freeppmobile.android.ui.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.gallery.adapter.GalleryThumbnailsMainAdapter;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryOptimizeGridView;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.GalleryUtils;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryThumbnailsMainActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, View.OnClickListener,
        ImageAsyncLoader.ImageLoadedComplete {

    private GalleryOptimizeGridView m_mainGridView;
    private GalleryThumbnailsMainAdapter m_galleryMainAdapter;

    /**
     * One bean per folder, built from m_mainMap by getImageList. The adapter holds this same list
     * instance, so refilling it and calling notifyDataSetChanged updates the grid.
     */
    private ArrayList<GalleryThumbnailsItemBean> m_imageList;
    /**
     * Paths selected so far. Its size is checked against m_selectMax before the camera opens. It
     * is replaced by the list the item screen returns, and a taken photo's path is appended to it.
     */
    private ArrayList<String> m_selectPath;

    /**
     * Folder name mapped to that folder's images. It is replaced as a whole when SCAN_OK arrives
     * and stays empty until then, so onItemClick(int) finds nothing before the scan ends.
     */
    HashMap<String, ArrayList<GalleryThumbnailsItemPath>> m_mainMap;

    private ImageView m_back;

    /**
     * SCAN_OK is a handler message code, while SCAN_THUMBNAILS and INTENT_RESULT_TAKE_PHOTO are
     * request codes that onActivityResult tells apart.
     */
    private static final int SCAN_OK = 1;

    private static final int SCAN_THUMBNAILS = 2;
    private static final int INTENT_RESULT_TAKE_PHOTO = 3;

    private String TAG = "GalleryThumbnailsMainActivity";

    /**
     * Set from the item screen's result; when true this screen also finishes and passes the
     * selection on.
     */
    private boolean m_isFinish;

    private AlertDialog m_alertDialog;
    private int m_selectMax;

    /**
     * Shared with the adapter and sent to and back from the item screen; the version returned by
     * that screen replaces this one.
     */
    private HashMap<String, Integer> m_selectCountMap;

    /**
     * Full path the camera is asked to write to. It is saved in the instance state so the result
     * can still be matched to the file if the activity is recreated while the camera is open.
     */
    private String m_takePhotoTempName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_thumbnails_main);

        m_mainGridView = (GalleryOptimizeGridView) findViewById(R.id.grdview_gallery_main);
        m_back = (ImageView) findViewById(R.id.iv_gallery_back);

        // Falls back to 9 when the config has no value for this key.
        m_selectMax = Freepp.getConfig()
                .getInt("key.gallery.select.max", 9);

        m_mainMap = new HashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
        m_imageList = new ArrayList<GalleryThumbnailsItemBean>();
        m_selectPath = new ArrayList<String>();
        m_selectCountMap = new HashMap<String, Integer>();

        // The adapter gets the same list and map objects this activity fills later.
        m_galleryMainAdapter = new GalleryThumbnailsMainAdapter(this,
                m_imageList, m_mainGridView, m_selectCountMap);

        m_mainGridView.setAdapter(m_galleryMainAdapter);
        // The adapter is also the scroll listener; its isScrooling state is what both image-load
        // callbacks check before drawing.
        m_mainGridView.setOnScrollListener(m_galleryMainAdapter);

        // getImages returns at once, so the grid stays empty until the background scan posts
        // SCAN_OK.
        getImages();
        m_mainGridView.setOnItemClickListener(this);
        m_back.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for loader callbacks each time it comes to the foreground.
        ImageAsyncLoader.registerListener(this);
    }

    private void getImages() {
        String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        // When external storage is not mounted nothing is scanned and the grid stays empty.
        if (!Environment.MEDIA_MOUNTED.equals(state))
            return;
        ExecutorUtil.getLocalExecurot().execute(new Runnable() {
            @Override
            public void run() {
                Print.i(TAG, "...start load...");
                HashMap<String, ArrayList<GalleryThumbnailsItemPath>> mainMap = new HashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
                // LinkedHashMap keeps the cursor's order, newest first by datetaken, so each
                // folder's list and its first entry follow that order.
                Map<Long, String> orginImage = new LinkedHashMap<Long, String>();
                Map<Long, String> thumbImages = new LinkedHashMap<Long, String>();
                Cursor orginCursor = GalleryThumbnailsMainActivity.this
                        .getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                                null, "datetaken desc");
                if (orginCursor != null) {
                    if (orginCursor.moveToFirst()) {
                        int indexPath = orginCursor
                                .getColumnIndex("_data");
                        int indexId = orginCursor
                                .getColumnIndex("_id");
                        do {
                            String path = orginCursor.getString(indexPath);
                            long id = orginCursor.getLong(indexId);
                            // Rows with an empty path are skipped and never reach any folder.
                            if (!TextUtils.isEmpty(path)) {
                                orginImage.put(id, path);
                            }
                        } while (orginCursor.moveToNext());
                    }
                    orginCursor.close();
                }
                String[] projection = {
                        MediaStore.Images.Thumbnails.IMAGE_ID,
                        "_data"
                };
                Cursor thumbCursor = GalleryThumbnailsMainActivity.this
                        .getContentResolver()
                        .query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                                null, null, null);
                if (thumbCursor != null) {
                    if (thumbCursor.moveToFirst()) {
                        int indexThumb = thumbCursor
                                .getColumnIndex("_data");
                        int indexId = thumbCursor
                                .getColumnIndex("image_id");
                        do {
                            String thumb_path = thumbCursor
                                    .getString(indexThumb);
                            long id = thumbCursor.getLong(indexId);
                            // A thumbnail is kept only if its image id was seen in the image
                            // query. When two thumbnails share an id, the one read later
                            // overwrites the earlier one.
                            if (orginImage.containsKey(id)
                                    && !TextUtils.isEmpty(thumb_path)) {
                                thumbImages.put(id, thumb_path);
                            }
                        } while (thumbCursor.moveToNext());
                    }
                    thumbCursor.close();
                }
                mainMap.clear();
                Iterator<Map.Entry<Long, String>> it = orginImage.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, String> thisEntry = it.next();
                    long id = thisEntry.getKey();
                    String path = thisEntry.getValue();
                    GalleryThumbnailsItemPath chileList = new GalleryThumbnailsItemPath();
                    chileList.setOrginImage(path);
                    if (thumbImages.containsKey(id)) {
                        chileList.setThumbImages(thumbImages.get(id));
                    } else {
                        chileList.setThumbImages("");
                    }
                    // Grouping uses only the parent directory's name, so /sdcard/DCIM/Camera/a.jpg
                    // and /sdcard/Other/Camera/b.jpg both land under the key "Camera".
                    String fristName = new File(path).getParentFile().getName();
                    
                    if (!mainMap.containsKey(fristName)) {
                        ArrayList<GalleryThumbnailsItemPath> chileLists = new ArrayList<GalleryThumbnailsItemPath>();
                        chileLists.add(chileList);
                        mainMap.put(fristName, chileLists);
                    } else {
                        mainMap.get(fristName).add(chileList);
                    }
                }
                Print.i(TAG, "...end load...");
                // The finished map goes through m_handler because the adapter and its list may
                // only be touched on the main thread.
                Message msg = new Message();
                msg.what = SCAN_OK;
                msg.obj = mainMap;
                m_handler.sendMessage(msg);
            }
        });
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs on that thread.
     */
    private Handler m_handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    // Replaces the map reference with the scan's new map instead of merging it
                    // into the old one.
                    m_mainMap = (HashMap<String, ArrayList<GalleryThumbnailsItemPath>>) msg.obj;
                    m_imageList.clear();
                    m_imageList.addAll(getImageList(m_mainMap));
                    m_galleryMainAdapter.setDataList(m_imageList);
                    m_galleryMainAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Builds one bean per folder, with its name, image count and first image as the cover.
     * Example: a folder list of 3 entries gives a count of 3 and a cover equal to the newest of
     * them. The order follows HashMap iteration, not date. value.get(0) cannot fail for maps built
     * by getImages, because each list is created holding one element.
     */
    public ArrayList<GalleryThumbnailsItemBean> getImageList(
            HashMap<String, ArrayList<GalleryThumbnailsItemPath>> folderMap) {
        ArrayList<GalleryThumbnailsItemBean> list = new ArrayList<GalleryThumbnailsItemBean>();
        if (folderMap.size() == 0)
            return list;
        Iterator<Map.Entry<String,ArrayList<GalleryThumbnailsItemPath>>> it = folderMap
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,ArrayList<GalleryThumbnailsItemPath>> thisEntry = it.next();
            GalleryThumbnailsItemBean galleryItemBean = new GalleryThumbnailsItemBean();
            String key = thisEntry.getKey();
            ArrayList<GalleryThumbnailsItemPath> value = thisEntry.getValue();
            galleryItemBean.setFolderName(key);
            galleryItemBean.setImageCount(value.size());
            galleryItemBean.setFirstImagePath(value.get(0));
            list.add(galleryItemBean);
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * position indexes m_imageList; the folder's name is used to fetch its images from m_mainMap.
     * The result comes back under SCAN_THUMBNAILS.
     */
    public void onItemClick(int position) {
        ArrayList<GalleryThumbnailsItemPath> childList = m_mainMap
                .get(m_imageList.get(position).getFolderName());
        Intent intent = new Intent(this, GalleryThumbnailsItemActivity.class);
        intent.putExtra(GalleryUtils.GALLERY_FOLDER_DATA, childList);
        intent.putStringArrayListExtra(
                GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
        intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP,
                m_selectCountMap);
        startActivityForResult(intent, SCAN_THUMBNAILS);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Only position 0 reacts to grid clicks, and it opens the camera. With m_selectMax 9 and 9
        // paths already selected, the limit dialog is shown instead.
        if (arg2 == 0) {
            if (m_selectPath.size() < m_selectMax) {
                ConvMMSUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
                // IMAGE_PATH is joined with no separator, so it must end with one for the file to
                // go inside that directory, for example IMAGE_PATH plus "takephoto_12345.jpg".
                m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg",
                        ConvMMSConstant.IMAGE_PATH, System.currentTimeMillis());
                File image = new File(m_takePhotoTempName);
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = Uri.fromFile(image);
                // 指定照片保存路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, INTENT_RESULT_TAKE_PHOTO);
            } else {
                showDialog();
            }
        }
    }

    /**
     * Saves the pending camera file name and the selection so both survive a recreation while
     * another activity is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(m_takePhotoTempName))
        {
            outState.putString("img", m_takePhotoTempName);
        }
        if (m_selectPath != null) {
            outState.putSerializable("path", m_selectPath);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each key is removed after it is read, so the same values are not restored twice from
        // this bundle.
        if (savedInstanceState.containsKey("img")) {
            m_takePhotoTempName = savedInstanceState.getString("img");
            savedInstanceState.remove("img");
        }
        if (savedInstanceState.containsKey("path")) {
            m_selectPath = (ArrayList<String>)savedInstanceState.getSerializable("path");
            savedInstanceState.remove("path");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The item screen's selection list and count map replace the local ones in both branches
        // below.
        if (SCAN_THUMBNAILS == requestCode && resultCode == RESULT_OK) {
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY,
                    false);
            m_selectPath = data
                    .getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data
                    .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

            if (m_isFinish) {
                // The selection is passed back by putting it into this activity's own launch
                // intent and returning that intent as the result.
                getIntent().putStringArrayListExtra(
                        GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                        m_selectPath);
                setResult(RESULT_OK, getIntent());
                clearConfig();
                finish();
            } else {
                m_selectCountMap = (HashMap<String, Integer>) data
                        .getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
                m_galleryMainAdapter.setDataMap(m_selectCountMap);
                m_galleryMainAdapter.notifyDataSetChanged();
            }
        }
        else if(INTENT_RESULT_TAKE_PHOTO == requestCode && resultCode == RESULT_OK)
        {
            // The temp name is cleared before use, so a repeated result cannot add the same photo
            // twice.
            String path = m_takePhotoTempName;
            m_takePhotoTempName = null;
            // The path is added only if the camera actually wrote the file. Either way, a finished
            // camera shot ends picking and returns the whole selection.
            if(new File(path).exists()){
                m_selectPath.add(path);
            }
            getIntent().putStringArrayListExtra(
                    GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
                    m_selectPath);
            setResult(RESULT_OK, getIntent());
            clearConfig();
            finish();
        }
    }

    /**
     * Skips drawing while the grid scrolls. The cell is found by a tag equal to the result key, so
     * a recycled cell now tagged with a different key is left alone. Only results of type 515 are
     * drawn here, and a missing bitmap shows gallery_image_error_item.
     */
    @Override
    public void onLoadImageComplete(ImageResult result) {
        if (m_galleryMainAdapter.isScrooling()) {
            Print.i(TAG, "Scrolling......");
            return;
        }

        if (result.type == 515) {
            GalleryThumbnailsMainImageView imageView = (GalleryThumbnailsMainImageView) m_mainGridView
                    .findViewWithTag(result.key);
            if (imageView != null) {
                if (result != null && result.getBitmap() != null) {
                    imageView.setImageDrawable(result.newDrawable(this));
                } else {
                    imageView
                            .setImageResource(R.drawable.gallery_image_error_item);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon resets the shared config and closes without setting a result.
        switch (v.getId()) {
            case R.id.iv_gallery_back:
                clearConfig();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the shared config before the default back handling closes the screen.
        clearConfig();
        super.onBackPressed();
    }

    /**
     * The dialog cannot be cancelled from outside; only its OK button, which does nothing else,
     * dismisses it.
     */
    private void showDialog() {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.gallery_dialog_content_message, null);
        TextView messageText = (TextView) contentView
                .findViewById(R.id.tv_gallerydialog_message);
        messageText.setText(getString(R.string.GALLERY_SELECT_IMAGE_MAX));
        m_alertDialog = new AlertDialog.Builder(this).setView(contentView)
                .setCancelable(false)
                .setPositiveButton(R.string.GALLERY_SELECT_OK, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .create();
        m_alertDialog.show();
    }

    /**
     * Writes 0 for the selection maximum and false for the select type into the shared config. It
     * is called on each exit path this class takes itself.
     */
    private void clearConfig() {
        Freepp.getConfig().put("key.gallery.select.max", 0);
        Freepp.getConfig().put("key.gallery.select.type", false);
    }

    /**
     * Batch form of onLoadImageComplete, with the same scrolling and tag rules. A missing bitmap
     * here shows gallery_image_error_main instead of gallery_image_error_item.
     */
    @Override
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> results) {
        if (m_galleryMainAdapter.isScrooling()) {
            Print.i(TAG, "Scrolling......");
            return;
        }

        if (type == 515) {
            for (ImageResult result : results) {
                GalleryThumbnailsMainImageView imageView = (GalleryThumbnailsMainImageView) m_mainGridView
                        .findViewWithTag(result.key);
                if (imageView != null) {
                    if (result != null && result.getBitmap() != null) {
                        imageView.setImageDrawable(result.newDrawable(this));
                    } else {
                        imageView
                                .setImageResource(R.drawable.gallery_image_error_main);
                    }
                }
            }
        }
    }
}
