/*
 * Lets the user pick photos from the device's media library folder by folder, or take a new one
 * with a camera. On creation, a background executor queries the MediaStore for image (and,
 * depending on a type flag, video) files and their thumbnails, groups them by the name of each
 * file's parent directory, and sends the grouping to a main-thread Handler that builds the grid
 * list with a leading camera cell. Tapping a folder opens GalleryThumbnailsItemActivity with the
 * current selection; its result either refreshes selection counts or ends this activity returning
 * the selected paths. The camera cell, after runtime permission checks, launches either
 * VideoRecoder2Activity or the system camera writing to a timestamped file, and the result
 * finishes this activity. The selection limit and camera choice are read from shared config that
 * clearConfig resets on the back paths and the photo result paths.
 */
package com.elvefen.faces.android.ui.gallery;

import android.app.Activity;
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
import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsMainAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryOptimizeGridView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.elvefen.faces.android.ui.moments.MomentPostTextActivity;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryThumbnailsMainActivity extends BaseActivity implements AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, View.OnClickListener, ImageAsyncLoader.ImageLoadedComplete {
    private String TAG = GalleryThumbnailsMainActivity.class.getSimpleName();

    /**
     * Request code for the camera-related runtime permission request; onRequestPermissionsResult
     * only acts on this value.
     */
    private static final int READ_PERMISSION_FROM_CAMERA = 555;
    /**
     * SCAN_OK is a Handler message code, while SCAN_THUMBNAILS, INTENT_RESULT_TAKE_PHOTO and
     * VIDEO_REQUEST are startActivityForResult request codes matched in onActivityResult.
     */
    private static final int SCAN_OK = 1;
    private static final int SCAN_THUMBNAILS = 2;
    private static final int INTENT_RESULT_TAKE_PHOTO = 3;

    private static final int VIDEO_REQUEST = 4;

    private ImageView m_back;

    /**
     * Rows backing the grid, shared with the adapter; index 0 is an empty camera placeholder bean
     * unless mImageSource is 2.
     */
    private ArrayList<GalleryThumbnailsItemBean> m_imageList;

    private GalleryThumbnailsMainAdapter m_galleryMainAdapter;
    private GalleryOptimizeGridView m_mainGridView;
    /**
     * Absolute paths chosen so far; replaced by the list the folder screen returns, appended to by
     * camera results, and saved across instance-state recreation.
     */
    private ArrayList<String> m_selectPath;

    /**
     * Handed to the adapter and the folder screen, and replaced by the map the folder screen
     * returns.
     */
    private HashMap<String, Integer> m_selectCountMap;

    /**
     * The camera cell is offered only while fewer than this many paths are selected.
     */
    private int m_selectMax;

    private boolean m_isFinish;

    private final String KEY_IMAGE_SOURCE = "intent.image.source";
    // 1: images only, 2: videos only
    private int TYPE_OF_FILE_CAN_BE_SELECTED = 1;
    /**
     * Read from the launching intent: 1 keeps only the camera cell, 2 drops it, any other value
     * shows both camera and folders.
     */
    private int mImageSource = 0;
    /**
     * File the system camera is told to write to; kept in saved state so the result can still find
     * it after the activity is recreated.
     */
    private String m_takePhotoTempName = null;

    /**
     * Folder name to items in that folder, replaced as a whole by each SCAN_OK message.
     */
    HashMap<String, ArrayList<GalleryThumbnailsItemPath>> m_mainMap;

    private boolean mUseDiyCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_thumbnails_main);
        // Must run before the adapter is built, since the adapter constructor receives
        // mImageSource.
        resolveIntent();
        m_mainGridView = (GalleryOptimizeGridView) findViewById(R.id.grdview_gallery_main);
        m_back = (ImageView) findViewById(R.id.iv_gallery_back);
        // Falls back to 9 only when the key is absent; after clearConfig has stored 0, size() < 0
        // is never true, so the camera cell shows the limit dialog until the key is written again.
        m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 9);
        mUseDiyCamera = Freepp.getConfig().getBoolean("use.diy.camera", false);
        m_mainMap = new HashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
        m_imageList = new ArrayList<GalleryThumbnailsItemBean>();

        m_selectPath = new ArrayList<String>();
        m_selectCountMap = new HashMap<String, Integer>();
        // The adapter shares m_imageList and m_selectCountMap and also acts as the scroll
        // listener, whose isScrooling state the image-load callbacks check.
        m_galleryMainAdapter = new GalleryThumbnailsMainAdapter(GalleryThumbnailsMainActivity.this, m_imageList, m_mainGridView, m_selectCountMap, mImageSource);
        m_mainGridView.setAdapter(m_galleryMainAdapter);
        m_mainGridView.setOnScrollListener(m_galleryMainAdapter);

        RelativeLayout topRLLayout = (RelativeLayout) findViewById(R.id.rv_gallery_top);
        topRLLayout.setBackgroundColor(ThemeUtils.getColorByIndex());

        // Loading is asynchronous; the grid stays empty, without even the camera cell, until the
        // SCAN_OK message arrives.
        getImages();
        m_mainGridView.setOnItemClickListener(this);
        m_back.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here lets ImageAsyncLoader deliver decoded bitmaps to the two
        // onLoadImageComplete callbacks.
        ImageAsyncLoader.registerListener(this);
    }

    private void resolveIntent() {
        mImageSource = getIntent().getIntExtra(KEY_IMAGE_SOURCE, 0);
    }

    private void getImages() {
        String state = Environment.getExternalStorageState();
        Print.i(TAG, "state = " + state);
        // With storage unmounted nothing is queried and no message is sent, so the grid stays
        // empty.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }

        // 耗时的操作，查询媒体数据库，在子线程中执行
        ExecutorUtil.getLocalExecutor().execute(new Runnable() {

            @Override
            public void run() {
                Print.i(TAG, "...start load...");

                // imageMap maps media id to file path and, being a LinkedHashMap, keeps the
                // query's newest-first order; imageThumhnailMap maps the same ids to thumbnail
                // paths.
                HashMap<String, ArrayList<GalleryThumbnailsItemPath>> mGruopMap = new HashMap<String, ArrayList<GalleryThumbnailsItemPath>>();
                LinkedHashMap<Long, String> imageMap = new LinkedHashMap<Long, String>();
                LinkedHashMap<Long, String> imageThumhnailMap = new LinkedHashMap<Long, String>();

                // TYPE_OF_FILE_CAN_BE_SELECTED holds 1 here, so this image block runs and the
                // video block below is skipped.
                if (TYPE_OF_FILE_CAN_BE_SELECTED != 2) {

                    // Without read permission only a toast is shown, imageMap stays empty and the
                    // grid ends up with just the camera cell.
                    if (ContextCompat.checkSelfPermission(Freepp.context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        Print.toast(getResources().getString(R.string.STRID_000_048));
                    } else {
                        // Sorted by date taken, newest first; this order carries into each
                        // folder's list, so get(0) in getImageList is the newest file.
                        Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "datetaken desc");
                        if (mCursor != null) {

                            if (mCursor.moveToFirst()) {

                                // 获取指定列的索引
                                int dataColumn = mCursor.getColumnIndex("_data");
                                int idColumn = mCursor.getColumnIndex("_id");

                                do {
                                    String data = mCursor.getString(dataColumn);// 文件路径
                                    long id = mCursor.getLong(idColumn);
                                    // Rows without a file path are skipped and never appear in any
                                    // folder.
                                    if (!TextUtils.isEmpty(data)) {
                                        imageMap.put(id, data);
                                    }
                                } while (mCursor.moveToNext());
                            }

                            mCursor.close();
                        }

                        String[] thumbColumns = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};

                        Cursor thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);

                        if (thumbCursor != null) {

                            if (thumbCursor.moveToFirst()) {

                                // 获取指定列的索引
                                int dataColumn = thumbCursor.getColumnIndex("_data");
                                int groupIdColumn = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);

                                do {
                                    String data = thumbCursor.getString(dataColumn);// 文件路径
                                    long id = thumbCursor.getLong(groupIdColumn);
                                    // Keeps only thumbnails whose image id survived the first
                                    // query; if several thumbnail rows share an id, the last one
                                    // read replaces the earlier ones.
                                    if (imageMap.containsKey(id) && !TextUtils.isEmpty(data)) {
                                        imageThumhnailMap.put(id, data);
                                    }
                                } while (thumbCursor.moveToNext());
                            }

                            thumbCursor.close();
                        }
                    }
                }

                if (TYPE_OF_FILE_CAN_BE_SELECTED != 1) {

                    // Videos go into the same imageMap as images, so grouping below treats both
                    // alike.
                    Cursor mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, "datetaken desc");

                    // 读取指定列的内容
                    if (mCursor != null) {

                        if (mCursor.moveToFirst()) {

                            // 获取指定列的索引
                            int dataColumn = mCursor.getColumnIndex("_data");
                            int idColumn = mCursor.getColumnIndex("_id");
                            do {
                                String data = mCursor.getString(dataColumn);// 文件路径
                                long id = mCursor.getLong(idColumn);
                                if (!TextUtils.isEmpty(data)) {
                                    imageMap.put(id, data);
                                }
                            } while (mCursor.moveToNext());
                        }

                        mCursor.close();
                    }

                    String[] thumbColumns = {MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};

                    Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);

                    if (thumbCursor != null) {

                        if (thumbCursor.moveToFirst()) {

                            // 获取指定列的索引
                            int dataColumn = thumbCursor.getColumnIndex("_data");
                            int groupIdColumn = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);

                            do {
                                String data = thumbCursor.getString(dataColumn);// 文件路径
                                long id = thumbCursor.getLong(groupIdColumn);
                                if (imageMap.containsKey(id) && !TextUtils.isEmpty(data)) {
                                    imageThumhnailMap.put(id, data);
                                }
                            } while (thumbCursor.moveToNext());
                        }

                        thumbCursor.close();
                    }
                }

                mGruopMap.clear();
                // Groups by the last directory name only: /sdcard/DCIM/Camera/a.jpg goes under
                // "Camera", and /x/Screenshots/b.png and /y/Screenshots/c.png both fall into one
                // "Screenshots" group.
                for (Map.Entry<Long, String> entry : imageMap.entrySet()) {
                    long groupId = entry.getKey();
                    String imagePath = entry.getValue();

                    GalleryThumbnailsItemPath mItemPath = new GalleryThumbnailsItemPath();
                    mItemPath.setOrginImage(imagePath);

                    if (imageThumhnailMap.containsKey(groupId)) {
                        mItemPath.setThumbImages(imageThumhnailMap.get(groupId));
                    } else {
                        // An empty string marks an item with no thumbnail row.
                        mItemPath.setThumbImages("");
                    }

                    File parentFile = new File(imagePath).getParentFile();
                    String key = parentFile.getName();

                    if (!mGruopMap.containsKey(key)) {
                        ArrayList<GalleryThumbnailsItemPath> chlidList = new ArrayList<GalleryThumbnailsItemPath>();
                        chlidList.add(mItemPath);
                        mGruopMap.put(key, chlidList);
                    } else {
                        mGruopMap.get(key).add(mItemPath);
                    }
                }

                Print.i(TAG, "...end load...");

                // The grouping is sent to m_handler rather than assigned here, so m_mainMap and
                // m_imageList are only touched on the main thread.
                Message message = new Message();
                message.what = GalleryThumbnailsMainActivity.SCAN_OK;
                message.obj = mGruopMap;
                m_handler.sendMessage(message);

            }
        });

    }

    /**
     * Builds one bean per folder with its name, item count and first item; for "Camera" holding 3
     * items that is count 3 and the newest of the three. Order follows HashMap iteration, not
     * date, and an empty map yields an empty list.
     */
    public ArrayList<GalleryThumbnailsItemBean> getImageList(HashMap<String, ArrayList<GalleryThumbnailsItemPath>> list) {
        ArrayList<GalleryThumbnailsItemBean> mList = new ArrayList<GalleryThumbnailsItemBean>();

        if (list.size() == 0) {
            return mList;
        }

        for (Iterator<Map.Entry<String, ArrayList<GalleryThumbnailsItemPath>>> it = list.entrySet().iterator(); it.hasNext();) {
            GalleryThumbnailsItemBean mItemBean = new GalleryThumbnailsItemBean();
            Map.Entry<String, ArrayList<GalleryThumbnailsItemPath>> entry = it.next();

            String key = entry.getKey();
            ArrayList<GalleryThumbnailsItemPath> mChlidList = entry.getValue();
            mItemBean.setFolderName(key);
            mItemBean.setImageCount(mChlidList.size());
            // Safe because every group list is created holding one item.
            mItemBean.setFirstImagePath(mChlidList.get(0));
            mList.add(mItemBean);
        }

        return mList;
    }

    /**
     * Created during field initialization on the main thread, so handleMessage runs on the main
     * looper.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case GalleryThumbnailsMainActivity.SCAN_OK: {

                m_mainMap = (HashMap<String, ArrayList<GalleryThumbnailsItemPath>>) msg.obj;

                m_imageList.clear();

                // First entry is the camera item
                GalleryThumbnailsItemBean firstItemBean = new GalleryThumbnailsItemBean();
                // Empty bean reserved as the camera cell at position 0.
                m_imageList.add(firstItemBean);

                m_imageList.addAll(getImageList(m_mainMap));
                // With 3 folders the list has 4 rows; source 1 leaves 1 row (camera), source 2
                // leaves 3 (folders only), any other value keeps all 4.
                if (mImageSource == 1) {
                    // Only the camera item
                    GalleryThumbnailsItemBean bean = m_imageList.get(0);
                    m_imageList.clear();
                    m_imageList.add(bean);
                } else if (mImageSource == 2) {
                    // No camera item
                    m_imageList.remove(0);
                }
                m_galleryMainAdapter.setDataList(m_imageList);
                m_galleryMainAdapter.notifyDataSetChanged();
            }
                break;

            // Nothing happens for this code in the handler; folder-screen results arrive through
            // onActivityResult under the same value.
            case GalleryThumbnailsMainActivity.SCAN_THUMBNAILS: {

            }
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Position-based variant: position 0 starts the camera without the permission checks made by
     * the listener version, and any other position opens that folder's screen.
     */
    public void onItemClick(int position) {
        if ((mImageSource != 2) && (position == 0)) {
            if (m_selectPath.size() < m_selectMax) {
                if (mUseDiyCamera) {

                    Intent intent = new Intent(this, VideoRecoder2Activity.class);
                    // Marks the recorder as photo-only when the configured limit is below
                    // MomentPostTextActivity.IMAGE_MAX_SELECT.
                    if (m_selectMax < MomentPostTextActivity.IMAGE_MAX_SELECT) {
                        intent.putExtra("only.take.photo", true);
                    }
                    startActivityForResult(intent, VIDEO_REQUEST);
                } else {
                    // The directory must exist before the camera app is asked to write into it.
                    FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                    long currentTime = System.currentTimeMillis();
                    // With time 123 this gives IMAGE_PATH + "takephoto_123.jpg"; Locale.US keeps
                    // the digits ASCII.
                    m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, currentTime);

                    File file = new File(m_takePhotoTempName);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 如果在Android7.0以上,使用FileProvider获取Uri
                        // The authority must match a FileProvider declared for this package, or
                        // getUriForFile throws.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                    startActivityForResult(intent, INTENT_RESULT_TAKE_PHOTO);
                }
            } else {
                // Limit reached: a non-cancelable notice is shown instead of the camera.
                showDialog();
            }
        } else {
            Intent intent = new Intent(GalleryThumbnailsMainActivity.this, GalleryThumbnailsItemActivity.class);
            intent.putExtra(GalleryUtils.GALLERY_FOLDER_DATA, m_imageList.get(position).getFolderName());
            // The folder screen receives the current selection and counts so it can continue them
            // and hand them back under SCAN_THUMBNAILS.
            intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
            intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
            intent.putExtra(GalleryUtils.GALLERY_TYPE_OF_FILE_CAN_BE_SELECTED, TYPE_OF_FILE_CAN_BE_SELECTED);
            startActivityForResult(intent, SCAN_THUMBNAILS);
        }
    }

    /**
     * Grid click handler: acts only on the camera cell, and taps on folder cells do nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // As in onItemClick(int), position 0 opens the camera only when the list has a camera
        // cell.
        if ((mImageSource != 2) && (position == 0)) {
            if (m_selectPath.size() < m_selectMax) {
                // Collects the listed permissions that still need requesting; if any remain they
                // are requested and the camera starts later from onRequestPermissionsResult.
                List<String> permissionsnoRequest = PermissionUtil.checkPermission(GalleryThumbnailsMainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
                        "android.permission.CAMERA");
                if (permissionsnoRequest.size() != 0) {
                    ActivityCompat.requestPermissions(GalleryThumbnailsMainActivity.this, permissionsnoRequest.toArray(new String[permissionsnoRequest.size()]), READ_PERMISSION_FROM_CAMERA);
                } else {
                    // Any exception while preparing the file URI or starting the camera is only
                    // printed, leaving the user on this screen.
                    try {
                        if (mUseDiyCamera) {
                            Intent intent = new Intent(this, VideoRecoder2Activity.class);
                            if (m_selectMax < MomentPostTextActivity.IMAGE_MAX_SELECT) {
                                intent.putExtra("only.take.photo", true);
                            }
                            startActivityForResult(intent, VIDEO_REQUEST);
                        } else {
                            FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                            long currentTime = System.currentTimeMillis();
                            m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, currentTime);
                            File file = new File(m_takePhotoTempName);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // 如果在Android7.0以上,使用FileProvider获取Uri
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            }
                            startActivityForResult(intent, INTENT_RESULT_TAKE_PHOTO);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                showDialog();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The temp path is needed by the INTENT_RESULT_TAKE_PHOTO branch after a possible
        // recreation while the camera is in front.
        if (!TextUtils.isEmpty(m_takePhotoTempName)) {
            outState.putString("img", m_takePhotoTempName);
        }
        if (m_selectPath != null) {
            outState.putSerializable("path", m_selectPath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so restored values replace the fresh ones created there; keys are
        // removed once read.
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
        if ((SCAN_THUMBNAILS == requestCode) && (resultCode == Activity.RESULT_OK)) {
            // A RESULT_OK from the folder screen is expected to carry data; the finish flag
            // decides between returning now and staying.
            m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
            m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
            m_selectCountMap = (HashMap<String, Integer>) data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
            ArrayList<String>  mArrayList = data.getStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST);
            // Stored on this activity's own intent, which is what setResult hands back to the
            // caller.
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, mArrayList);
            if (m_isFinish) {
                // Finishing path: the caller receives the selected paths and file types, and
                // config is reset first.
                getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
                setResult(Activity.RESULT_OK, getIntent());
                clearConfig();
                finish();

            } else {
                // Staying path: the adapter gets the returned counts so the folder cells redraw
                // with them.
                m_selectCountMap = (HashMap<String, Integer>) data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
                m_galleryMainAdapter.setDataMap(m_selectCountMap);
                m_galleryMainAdapter.notifyDataSetChanged();
            }
        } else if (INTENT_RESULT_TAKE_PHOTO == requestCode && (resultCode == Activity.RESULT_OK)) {
            String path = m_takePhotoTempName;
            // Cleared so a later result cannot reuse this file name.
            m_takePhotoTempName = null;
            File file = new File(path);
            // The path is added only when the camera actually wrote the file; either way the
            // activity returns RESULT_OK with the type list ["image"].
            if (file.exists()) {
                m_selectPath.add(path);
            }
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);

            ArrayList<String> type = new ArrayList<String>();
            type.add("image");
            getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, type);
            setResult(Activity.RESULT_OK, getIntent());
            clearConfig();
            finish();

        } else if (requestCode == VIDEO_REQUEST
                && (resultCode == Activity.RESULT_OK)) {
            // The recorder returns its file under "filename"; if that file is missing nothing
            // happens and this screen stays open.
            Bundle extras = data.getExtras();
            String path = extras.getString("filename");
            File file = new File(path);
            if (file.exists()) {
                // A path ending in "mp4" is returned with result code 8888 along with the
                // first-frame photo path, and this path does not call clearConfig.
                if (path.endsWith("mp4")) {
                    String video2Photo = data.getExtras().getString("VideoFirstFramePhoto");
                    Intent intent = new Intent();
                    intent.putExtra("filename", path);
                    intent.putExtra("VideoFirstFramePhoto", video2Photo);
                    GalleryThumbnailsMainActivity.this.setResult(8888, intent);
                    GalleryThumbnailsMainActivity.this.finish();
                } else {
                    // Any other recorder file is handled like a camera photo: appended to the
                    // selection and returned as type "image".
                    File file2 = new File(path);
                    if (file2.exists()) {
                        m_selectPath.add(path);
                    }
                    getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);

                    ArrayList<String> type = new ArrayList<String>();
                    type.add("image");
                    getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_SELECTED_FILE_TYPE_LIST, type);
                    setResult(Activity.RESULT_OK, getIntent());
                    clearConfig();
                    finish();
                }

            }

        }
    }

    // ImageLoader Call back
    @Override
    public void onLoadImageComplete(ImageResult result) {
        // While the grid scrolls, results are dropped and nothing is drawn for them.
        if (m_galleryMainAdapter.isScrooling()) {
            Print.i(TAG, "Scrolling......");
            return;
        }

        if (result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {

            // Cells are found by a tag equal to the request key; a cell recycled to another key is
            // not found and is left alone.
            GalleryThumbnailsMainImageView imageView = (GalleryThumbnailsMainImageView) m_mainGridView.findViewWithTag(result.key);

            if (imageView != null) {
                if (result != null && result.getBitmap() != null) {
                    imageView.setImageDrawable(result.newDrawable(this));
                } else {
                    // A missing bitmap shows the item-style error image, while the batch callback
                    // below uses the main-style one.
                    imageView.setImageResource(R.drawable.gallery_image_error_item);
                }
            }
        }
    }

    // ImageLoader Call back
    @Override
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> results) {
        // Batch form of the callback above with the same scrolling and type rules, applied to each
        // result.
        if (m_galleryMainAdapter.isScrooling()) {
            Print.i(TAG, "Scrolling......");
            return;
        }

        if (type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB) {
            for (ImageResult result : results) {
                GalleryThumbnailsMainImageView imageView = (GalleryThumbnailsMainImageView) m_mainGridView.findViewWithTag(result.key);

                if (imageView != null) {
                    if (result != null && result.getBitmap() != null) {
                        imageView.setImageDrawable(result.newDrawable(this));
                    } else {
                        imageView.setImageResource(R.drawable.gallery_image_error_main);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Config is reset before leaving so the next launch does not inherit this limit or camera
        // choice.
        if (v.getId() == R.id.iv_gallery_back) {
            clearConfig();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key resets config the same way as the on-screen back button.
        clearConfig();
        super.onBackPressed();
    }

    private FreeppAlertDialog m_alertDialog;

    /**
     * Builds a non-cancelable dialog from an inflated message layout; its single positive button
     * has an empty listener.
     */
    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewContent = inflater.inflate(R.layout.gallery_dialog_content_message, null);
        TextView tvdeleteMessage = (TextView) viewContent.findViewById(R.id.tv_gallerydialog_message);

        tvdeleteMessage.setText(getString(R.string.STRID_080_004));

        m_alertDialog = new FreeppAlertDialog.Builder(this).setView(viewContent).setCancelable(false).setPositiveButton(R.string.STRID_000_001, new FreeppDialogInterface.OnClickListener() {

                    @Override
                    public void onClick(FreeppDialogInterface dialog, int which) {


                    }
                }).create();

        m_alertDialog.show();
    }

    /**
     * Stores a limit of 0, false for the select type and false for the in-app camera; onCreate
     * reads the limit and camera keys on the next launch.
     */
    private void clearConfig() {
        Freepp.getConfig().put("key.gallery.select.max", 0);
        Freepp.getConfig().put("key.gallery.select.type", false);
        Freepp.getConfig().put("use.diy.camera", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 权限允许发起拍照，不允许则提示开启
        if (requestCode == READ_PERMISSION_FROM_CAMERA) {
            // Only grantResults[0], the first permission in the requested array, decides whether
            // the camera starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    if (mUseDiyCamera) {

                        Intent intent = new Intent(this, VideoRecoder2Activity.class);
                        if (m_selectMax < MomentPostTextActivity.IMAGE_MAX_SELECT) {
                            intent.putExtra("only.take.photo", true);
                        }
                        startActivityForResult(intent, VIDEO_REQUEST);
                    } else {
                        FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                        long currentTime = System.currentTimeMillis();
                        m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, currentTime);
                        File file = new File(m_takePhotoTempName);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // 如果在Android7.0以上,使用FileProvider获取Uri
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(intent, INTENT_RESULT_TAKE_PHOTO);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // On denial the user is shown a dialog pointing to the app settings instead of the
                // camera.
                showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
            }
        }
    }
}
