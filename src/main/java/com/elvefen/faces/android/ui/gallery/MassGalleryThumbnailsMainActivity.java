/*
 * Shows the device's photos, and in some modes videos, as one tile per folder after a leading
 * camera tile, and hands the chosen file paths back to the caller. onCreate binds the grid to the
 * adapter and calls getImages, which reads MediaStore on a background executor, pairs each media
 * id with a thumbnail path, groups files by parent-folder name and posts the map to m_handler,
 * which rebuilds m_imageList on the main thread. Tapping the camera tile starts image capture into
 * a temp file, asking for runtime permissions first when needed. A folder tile opens
 * MassGalleryThumbnailsItemActivity with the current selection, and its result either updates the
 * counts or finishes this screen. m_selectPath, m_selectCountMap and m_takePhotoTempName carry the
 * selection across these round trips, and the first two of those also across saved instance state.
 */
package com.elvefen.faces.android.ui.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.gallery.adapter.MassGalleryThumbnailsMainAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryOptimizeGridView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements both image-loader callbacks so that thumbnails decoded off-thread are placed into the
 * grid cells that carry their key as a tag; the listener is registered in onResume.
 */
public class MassGalleryThumbnailsMainActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, View.OnClickListener, ImageAsyncLoader.ImageLoadedComplete {

    private String TAG = "MassGalleryThumbnailsMainActivity";
    private GalleryOptimizeGridView m_mainGridView;
    private ImageView m_back;
    private MassGalleryThumbnailsMainAdapter m_galleryMainAdapter;
    /**
     * Same list instance the adapter draws from; index 0 is the camera tile except when
     * mImageSource is 2.
     */
    private ArrayList<GalleryThumbnailsItemBean> m_imageList;
    /**
     * Folder name to the files in it, newest first inside each list; replaced as a whole each time
     * the handler receives SCAN_OK.
     */
    HashMap<String, ArrayList<GalleryThumbnailsItemPath>> m_mainMap;

    /**
     * SCAN_OK is a Message.what for m_handler, while the other two are request codes matched in
     * onActivityResult, so those two must differ.
     */
    private static final int SCAN_OK = 1;
    private static final int SCAN_THUMBNAILS = 2;
    private static final int INTENT_RESULT_TAKE_PHOTO = 3;

    private FreeppAlertDialog m_alertDialog;

    private boolean m_isFinish;
    /**
     * Absolute paths chosen so far, in the order they were added; its size is compared against
     * m_selectMax before the camera is launched.
     */
    private ArrayList<String> m_selectPath;
    /**
     * Shared with the adapter and sent to the item activity; onActivityResult replaces it with the
     * map that comes back, then pushes it to the adapter with setDataMap.
     */
    private HashMap<String, Integer> m_selectCountMap;
    private int m_selectMax;
    /**
     * Request code for the camera permission prompt, matched again in onRequestPermissionsResult.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 555;
    private final String KEY_IMAGE_SOURCE = "intent.image.source";
    /**
     * getImages loads images when this is not 2 and videos when it is not 1, so 1 means images
     * only, 2 means videos only and any other value means both; it is also forwarded to the item
     * activity.
     */
    private int TYPE_OF_FILE_CAN_BE_SELECTED = 1;

    /**
     * Read from the launching intent; the handler keeps only the camera tile for 1, drops the
     * camera tile for 2, and shows both camera and folders for 0.
     */
    private int mImageSource = 0;

    /**
     * Path the camera app is told to write to; it is non-null only while a capture is pending and
     * is saved in instance state so that the result can still find the file if the activity is
     * recreated meanwhile.
     */
    private String m_takePhotoTempName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_main);
        // Must run before the adapter is built, because mImageSource is passed to the adapter's
        // constructor.
        resolveIntent();

        m_mainGridView = (GalleryOptimizeGridView) findViewById(R.id.grdview_gallery_main);
        m_back = (ImageView) findViewById(R.id.iv_gallery_back);

        // Uses 9 when the config yields no stored value; clearConfig writes 0 back under this key
        // whenever this screen closes.
        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 9);
        m_mainMap = new HashMap<>();
        m_imageList = new ArrayList<>();
        m_selectPath = new ArrayList<>();
        m_selectCountMap = new HashMap<>();

        // The adapter keeps references to m_imageList and m_selectCountMap, so changes to those
        // objects show up after notifyDataSetChanged without passing them again.
        m_galleryMainAdapter = new MassGalleryThumbnailsMainAdapter(this, m_imageList, m_mainGridView, m_selectCountMap, mImageSource);
        m_mainGridView.setAdapter(m_galleryMainAdapter);
        // The adapter as scroll listener is what lets isScrooling() suppress image-loader
        // callbacks while the grid moves.
        m_mainGridView.setOnScrollListener(m_galleryMainAdapter);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rv_gallery_top);
        relativeLayout.setBackgroundColor(ThemeUtils.getColorByIndex());
        // Returns at once; the folder list reaches the adapter later, through m_handler.
        getImages();
        m_mainGridView.setOnItemClickListener(this);
        m_back.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageAsyncLoader.registerListener(this);
    }

    private void resolveIntent() {
        Intent incomignIntent = getIntent();
        // Falls back to 0, the camera-plus-folders layout, when the extra is absent.
        mImageSource = incomignIntent.getIntExtra(KEY_IMAGE_SOURCE, 0);
    }

    private void getImages() {

        final String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        // When storage is not mounted nothing is queried or posted, so the grid stays on the empty
        // list it was created with.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        } else {

            // MediaStore queries run off the main thread; only the finished map is handed back
            // through m_handler.
            ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    Print.i(TAG, "...start load...");

                    Map<String, ArrayList<GalleryThumbnailsItemPath>> dataMap = new HashMap<>();
                    // Insertion order follows the cursors' DATE_TAKEN descending sort, so the loop
                    // at the end adds each folder's files newest first; the same ids key
                    // thumbnailMap.
                    Map<Long, String> fileMap = new LinkedHashMap<>();
                    Map<Long, String> thumbnailMap = new LinkedHashMap<>();
                    long id;

                    if (TYPE_OF_FILE_CAN_BE_SELECTED != 2) {
                        // Without read permission a toast is shown and neither image query runs,
                        // leaving only the video branch able to add entries.
                        if (ContextCompat.checkSelfPermission(Freepp.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Print.toast(getResources().getString(R.string.STRID_000_048));
                        } else {
                            // A null projection returns every column; only DATA and _ID are read
                            // below.
                            Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
                            if (null != mCursor) {
                                if (mCursor.moveToFirst()) {
                                    int dataIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                    int id_index = mCursor.getColumnIndex(MediaStore.Images.Media._ID);

                                    String path;
                                    do {
                                        path = mCursor.getString(dataIndex);
                                        id = mCursor.getLong(id_index);
                                        // Rows with an empty DATA path are skipped, so every path
                                        // in fileMap can be given to new File(...) when grouping.
                                        if (!TextUtils.isEmpty(path)) {
                                            fileMap.put(id, path);
                                        }
                                    } while (mCursor.moveToNext());
                                }
                                mCursor.close();
                            }

                            String[] thumnailColumns = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
                            // No sort is requested here; thumbnail rows are only kept when their
                            // IMAGE_ID is already in fileMap, so thumbnails of skipped or absent
                            // images are ignored.
                            Cursor thumbnailCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumnailColumns, null, null, null);

                            if (null != thumbnailCursor) {
                                if (thumbnailCursor.moveToFirst()) {
                                    int data_index = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                                    int thumb_id_index = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

                                    String path;
                                    do {
                                        path = thumbnailCursor.getString(data_index);
                                        id = thumbnailCursor.getLong(thumb_id_index);
                                        if (fileMap.containsKey(id) && !TextUtils.isEmpty(path)) {
                                            thumbnailMap.put(id, path);
                                        }
                                    } while (thumbnailCursor.moveToNext());
                                }
                                thumbnailCursor.close();
                            }
                        }
                    }


                    // Video rows go into the same fileMap and thumbnailMap as images, keyed by the
                    // video table's _ID.
                    if (TYPE_OF_FILE_CAN_BE_SELECTED != 1) {
                        Cursor mVideoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_TAKEN + " desc");
                        if (null != mVideoCursor) {

                            if (mVideoCursor.moveToFirst()) {
                                int dataIndex = mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                                int id_index = mVideoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                                String path;
                                do {
                                    path = mVideoCursor.getString(dataIndex);
                                    id = mVideoCursor.getLong(id_index);
                                    if (!TextUtils.isEmpty(path)) {
                                        fileMap.put(id, path);
                                    }
                                } while (mVideoCursor.moveToNext());
                            }
                            mVideoCursor.close();
                        }

                        String[] video_thumbnail_columns = {MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};
                        Cursor video_thumbnail_cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, video_thumbnail_columns, null, null, null);
                        if (null != video_thumbnail_cursor) {
                            if (video_thumbnail_cursor.moveToFirst()) {
                                int data_index = video_thumbnail_cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                                int video_thumb_id_index = video_thumbnail_cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                                String path;
                                do {
                                    path = video_thumbnail_cursor.getString(data_index);
                                    id = video_thumbnail_cursor.getLong(video_thumb_id_index);
                                    // Same filter as for images: a thumbnail counts only when its
                                    // video id was collected above and its path is non-empty.
                                    if (fileMap.containsKey(id) && !TextUtils.isEmpty(path)) {
                                        thumbnailMap.put(id, path);
                                    }
                                } while (video_thumbnail_cursor.moveToNext());
                            }
                            video_thumbnail_cursor.close();
                        }
                    }
                    dataMap.clear();
                    for (Map.Entry<Long, String> fileEntry : fileMap.entrySet()) {
                        long fileId = fileEntry.getKey();
                        String filePath = fileEntry.getValue();

                        GalleryThumbnailsItemPath galleryImageBean = new GalleryThumbnailsItemPath();
                        galleryImageBean.setOrginImage(filePath);
                        // Files without a thumbnail get an empty string rather than null.
                        if (thumbnailMap.containsKey(fileId)) {
                            String thumbPath = thumbnailMap.get(fileId);
                            galleryImageBean.setThumbImages(thumbPath);
                        } else {
                            galleryImageBean.setThumbImages("");
                        }
                        // Grouping uses only the parent directory's name, so /a/Camera/x.jpg and
                        // /b/Camera/y.jpg land in the same "Camera" tile.
                        String folderName = new File(filePath).getParentFile().getName();
                        // A folder's list is created holding its first file, so every list in
                        // dataMap has at least one entry, which getImageList relies on for get(0).
                        if (!dataMap.containsKey(folderName)) {
                            ArrayList<GalleryThumbnailsItemPath> data_list_tmp = new ArrayList<>();
                            data_list_tmp.add(galleryImageBean);
                            dataMap.put(folderName, data_list_tmp);
                        } else {
                            ArrayList<GalleryThumbnailsItemPath> data_list_tmp = dataMap.get(folderName);
                            data_list_tmp.add(galleryImageBean);
                        }
                    }

                    Print.i(TAG, "...end load...");
                    // The map travels in msg.obj and is cast back to HashMap in handleMessage.
                    Message msg = new Message();
                    msg.what = SCAN_OK;
                    msg.obj = dataMap;
                    m_handler.sendMessage(msg);
                }
            });
        }

    }
    /**
     * A Handler built without a Looper binds to the thread that creates it; field initializers run
     * while the activity is constructed on the main thread, so handleMessage can touch the
     * adapter.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SCAN_OK) {
                m_mainMap = (HashMap<String, ArrayList<GalleryThumbnailsItemPath>>) msg.obj;

                m_imageList.clear();
                // first entry is the camera item
                GalleryThumbnailsItemBean item = new GalleryThumbnailsItemBean();
                m_imageList.add(item);
                // Folder tiles follow the camera tile; their order is HashMap iteration order, not
                // date order.
                m_imageList.addAll(getImageList(m_mainMap));

                // Example with three folders: mode 0 shows four tiles, mode 1 only the camera
                // tile, and mode 2 the three folders, each shifted down one position.
                if (mImageSource == 1) {
                    GalleryThumbnailsItemBean item1 = m_imageList.get(0);
                    m_imageList.clear();
                    m_imageList.add(item1);
                }
                else if (mImageSource == 2) {
                    m_imageList.remove(0);
                }

                // Passes the same list instance back, then redraws the grid.
                m_galleryMainAdapter.setDataList(m_imageList);
                m_galleryMainAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Builds one tile per folder holding its name, file count and first entry, which is the newest
     * file because each list is in date-descending order; an empty map yields an empty list.
     */
    public ArrayList<GalleryThumbnailsItemBean> getImageList(HashMap<String, ArrayList<GalleryThumbnailsItemPath>> m_mainMap) {
        ArrayList<GalleryThumbnailsItemBean> data_list = new ArrayList<>();

        int size = m_mainMap.size();
        if (size == 0) {
            return data_list;
        }

        for (Map.Entry<String, ArrayList<GalleryThumbnailsItemPath>> entry : m_mainMap.entrySet()) {
            GalleryThumbnailsItemBean folder_image = new GalleryThumbnailsItemBean();
            String entry_key = entry.getKey();
            ArrayList<GalleryThumbnailsItemPath> entry_value = entry.getValue();

            folder_image.setFolderName(entry_key);
            folder_image.setImageCount(entry_value.size());
            folder_image.setFirstImagePath(entry_value.get(0));

            data_list.add(folder_image);
        }

        return data_list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Position 0 is treated as the camera tile unless mImageSource is 2; every other position, and
     * position 0 in mode 2, opens the folder at that index in m_imageList.
     */
    public void onItemClick(int position) {

        if (mImageSource != 2 && position == 0) {
            if (m_selectPath.size() < m_selectMax) {
                FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                // Name is IMAGE_PATH plus "takephoto_<current millis>.jpg"; Locale.US keeps the
                // digits ASCII whatever the device locale is.
                m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                File file = new File(m_takePhotoTempName);
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // "output"설정인벤트에 대한 출력 경로
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                }
                else {
                    it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                }
                startActivityForResult(it, INTENT_RESULT_TAKE_PHOTO);
            }
            else {
                showDialog();
            }
        }
        else {
            Intent intent = new Intent(MassGalleryThumbnailsMainActivity.this, MassGalleryThumbnailsItemActivity.class);
            String data = m_imageList.get(position).getFolderName();
            intent.putExtra(GalleryUtils.GALLERY_FOLDER_DATA, data);
            // The current selection and counts travel to the item activity so that it can show
            // existing picks and enforce the limit; it returns the updated versions.
            intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            intent.putExtra(GalleryUtils.GALLERY_TYPE_OF_FILE_CAN_BE_SELECTED, TYPE_OF_FILE_CAN_BE_SELECTED);
            startActivityForResult(intent, SCAN_THUMBNAILS);
        }
    }

    /**
     * Only position 0, the camera tile, is handled in this listener; taps on other positions take
     * no action here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (0 == position) {
            if (m_selectPath.size() < m_selectMax) {
                // Returns the permissions not yet granted; an empty list means the camera can be
                // launched right away.
                List<String> requestPermissionList = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);


                if (requestPermissionList.size() != 0) {
                    // The capture is started again from onRequestPermissionsResult once the user
                    // answers.
                    ActivityCompat.requestPermissions(this, requestPermissionList.toArray(new String[requestPermissionList.size()]), READ_PERMISSION_FROM_CAMERA);
                }
                else {
                    // Any exception, such as FileProvider rejecting the path or no app handling
                    // ACTION_IMAGE_CAPTURE, is only printed, and the tap has no visible effect.
                    try {
                        FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                        m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                        File file = new File(m_takePhotoTempName);
                        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // "output"설정인벤트에 대한 출력 경로
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                        }
                        else {
                            it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(it, INTENT_RESULT_TAKE_PHOTO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // The selection already holds m_selectMax paths, so a limit message is shown
                // instead of the camera.
                showDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can take the foreground long enough for this activity to be destroyed;
        // saving the temp name lets onActivityResult still find the captured file.
        if (!TextUtils.isEmpty(m_takePhotoTempName)) {
            outState.putString("img", m_takePhotoTempName);
        }
        if (m_selectPath != null) {
            // ArrayList is Serializable, so the list of paths fits into the Bundle.
            outState.putSerializable("path", m_selectPath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so these values overwrite the empty state
        // that onCreate created.
        if (savedInstanceState.containsKey("img")) {
            m_takePhotoTempName = savedInstanceState.getString("img");
            savedInstanceState.remove("img");
        }
        if (savedInstanceState.containsKey("path")) {
            m_selectPath = (ArrayList<String>) savedInstanceState.getSerializable("path");
            savedInstanceState.remove("path");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Canceled or failed results from either child are ignored, so the selection stays as it
        // was.
        if (SCAN_THUMBNAILS == requestCode && resultCode == RESULT_OK) {

            // The item activity reports whether the user finished choosing (true) or just returned
            // to the folder list (false).
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);

            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);

            ArrayList<String> selectedFileTypeList = data.getStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST);
            // This activity's own intent doubles as the result carrier: extras put on it here are
            // what setResult hands back to the caller.
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, selectedFileTypeList);

            if (m_isFinish) {
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                setResult(RESULT_OK, getIntent());
                // Resets the shared selection config before leaving, as every exit path of this
                // screen does.
                clearConfig();
                finish();
            }
            else {
                m_selectCountMap = (HashMap<String, Integer>) data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
                // The adapter still holds the map given in onCreate, so the new instance has to be
                // passed in explicitly before redrawing.
                m_galleryMainAdapter.setDataMap(m_selectCountMap);
                m_galleryMainAdapter.notifyDataSetChanged();
            }
        }
        else if (INTENT_RESULT_TAKE_PHOTO == requestCode && resultCode == RESULT_OK) {
            //카메라모듈이 반환한 결과를 받고 처리
            String imageSrc = m_takePhotoTempName;
            // Cleared at once so a later onSaveInstanceState does not store a capture that has
            // already been handled.
            m_takePhotoTempName = null;

            //is file here?
            if (new File(imageSrc).exists()) {
                // A camera app may report RESULT_OK without writing the file; only an existing
                // file joins the selection, and the result is returned either way.
                m_selectPath.add(imageSrc);
            }
            //선택한 사진을 전송
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            ArrayList<String> selectedFileTypeList = new ArrayList<>();
            // A captured photo is always labelled "image" for the caller.
            selectedFileTypeList.add("image");
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, selectedFileTypeList);
            setResult(RESULT_OK, getIntent());

            clearConfig();
            finish();
        }



    }

    @Override
    public void onLoadImageComplete(ImageResult imageResult) {
        // While the adapter reports scrolling, the result is dropped without being applied to any
        // cell.
        if (m_galleryMainAdapter.isScrooling()){
            Print.i(TAG, "Scrolling......");
            return;
        }
        // 拿到图片
        if (imageResult.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {
            // Cells are tagged with their request key; findViewWithTag returns null once the cell
            // has been reused for another folder, and then the result is skipped.
            GalleryThumbnailsMainImageView image = (GalleryThumbnailsMainImageView) m_mainGridView.findViewWithTag(imageResult.key);
            if (image != null) {
                if (imageResult == null || imageResult.getBitmap() == null) {
                    // A result with no bitmap gets the per-item error drawable.
                    image.setImageResource(R.drawable.gallery_image_error_item);
                } else {
                    image.setImageDrawable(imageResult.newDrawable(this));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener.
        switch (v.getId()) {
            case R.id.iv_gallery_back:
                clearConfig();
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key, the back arrow and both finishing result paths in onActivityResult all
        // reset the selection config before the activity goes away.
        clearConfig();
        super.onBackPressed();
    }

    /**
     * Tells the user the selection limit is reached; the dialog cannot be canceled from outside,
     * and the positive button's listener does nothing itself.
     */
    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null root is intended here because the dialog supplies the parent; the
        // annotation silences the lint warning for that.
        @SuppressLint("InflateParams")
        View content =  inflater.inflate(R.layout.gallery_dialog_content_message, null);
        TextView message = (TextView) content.findViewById(R.id.tv_gallerydialog_message);
        message.setText(getString(R.string.STRID_080_004));
        m_alertDialog = new FreeppAlertDialog.Builder(this).setView(content).setCancelable(false).setPositiveButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener() {
            @Override
            public void onClick(FreeppDialogInterface dialog, int position) {

            }
        }).create();
        m_alertDialog.show();
    }

    /**
     * Writes 0 as the select maximum and false as the select type into the shared config.
     */
    private void clearConfig() {
        Freepp.getConfig().put("key.gallery.select.max", 0);
        Freepp.getConfig().put("key.gallery.select.type", false);
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> imageResult) {
        if (m_galleryMainAdapter.isScrooling()) {
            Print.i(TAG, "Scrolling......");
            return;
        }
        // 拿到图片
        if (type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {
            for (ImageResult item : imageResult) {
                GalleryThumbnailsMainImageView image = (GalleryThumbnailsMainImageView) m_mainGridView.findViewWithTag(item.key);
                if (image != null) {
                    if (item == null || item.getBitmap() == null) {
                        image.setImageResource(R.drawable.gallery_image_error_main);
                    } else {
                        image.setImageDrawable(item.newDrawable(this));
                    }
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == READ_PERMISSION_FROM_CAMERA) {

            // Only grantResults[0], the first permission in the request, decides whether the
            // camera is launched.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                    // Same capture launch as in onItemClick, repeated because the tap that
                    // triggered the prompt has already returned.
                    m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                    File file = new File(m_takePhotoTempName);
                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // "output"설정인벤트에 대한 출력 경로
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                    } else {
                        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                    startActivityForResult(it, INTENT_RESULT_TAKE_PHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // On denial the user is pointed to the system settings through the BaseActivity
                // helper.
                showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
            }
        }
    }
}
