/*
 * Shows one image message full screen with zoom, loading the message's local file when it has one
 * and otherwise showing its thumbnail while asking MessageManager to fetch the attachment.
 * newInstance packs the message and its paths into the arguments, and onCreate unpacks them.
 * onViewCreated binds the views once and then replays the visibility hint, so the page becoming
 * visible triggers download. A finished-download message whose id matches mDownloadingMid re-reads
 * the message and runs download again to show the full image. Touch callbacks from the image view
 * become Messages routed through dispatcherEvent to the registered ImageTouchStatusiblle listener.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoViewAttacher;
import com.elvefen.faces.android.ui.mms.widget.ImageViewTouchBase;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.Locale;

public class ViewImageFragment extends BaseFragment implements ImageViewTouchBase.Recycler, Handler.Callback {

    private String TAG = "ViewImageFragment";
    /**
     * Set true only at the end of ensureViewBound and false in onDestroyView; setUserVisibleHint
     * and dispatcherEvent return early while it is false, so they do not touch views before
     * binding or after the view is destroyed.
     */
    private volatile boolean isViewBound = false;

    private Bitmap m_bitmap;
    private Bitmap m_tempBitmap;
    private GalleryPhotoView m_imageView;
    private Point m_point;
    private GalleryPhotoViewAttacher m_photoViewAttacher;
    private Bundle m_bundle;
    private String m_messageId;
    private ImageView m_tempImg;
    private String m_imagePath;
    private View m_nodownloadComplete;
    private Button m_saveButton;
    private boolean m_isCache = false;
    private boolean isDownload = false;
    private RectF rect;
    private String mThumbnailPath;

    private int m_screenWidth;
    private int m_screenHeight;
    private TextView m_downloadProcent;
    private ProgressBar m_progressBar;
    private ImageView m_cover;
    private BaseMessage m_baseMsg;
    /**
     * Serial number of the message whose attachment download requested; it is set when the message
     * has no local file and cleared once it has one, so handleMessage reloads only for the pending
     * message.
     */
    private String mDownloadingMid;

    // Fits the image to the screen width and adjusts the zoom limits accordingly.
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                float scale = m_screenWidth / rect.width();
                m_photoViewAttacher.zoomTo(scale, 0.0f, 0.0f);
                // The zoom limits are offsets from the fit scale. For a screen width of 1080 and a
                // rect 540 wide, scale is 2, so the minimum is 2, the middle 4 and the maximum 6.
                m_photoViewAttacher.setMaxScale(4.0f + scale);
                m_photoViewAttacher.setMidScale(2.0f + scale);
                m_photoViewAttacher.setMinScale(scale);
            }
        }
    };

    /**
     * Screen size comes from the common config, defaulting to 0. The argument keys written here
     * must match those read in onCreate exactly, spelling included.
     */
    public static ViewImageFragment newInstance(BaseMessage baseMsg, boolean isCache) {
        ViewImageFragment viewImageFragment = new ViewImageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("CACHE", isCache);
        bundle.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit", 0));
        bundle.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt("key.screen.height", 0));
        bundle.putString("MESSAGE_ID", baseMsg.getMsgSerialNum());
        bundle.putString("IMAGE_PATH", baseMsg.getFilePath());
        bundle.putString("THUMBNAIL_PATH", baseMsg.getThumbLocal());
        bundle.putParcelable("BASE_MSG", baseMsg);
        viewImageFragment.setArguments(bundle);
        return viewImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unSubscribe in onDestroy, so topic events stop once the fragment is
        // destroyed.
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        m_isCache = getArguments().getBoolean("CACHE");
        m_screenWidth = getArguments().getInt("KEY_SCREEN_WITH");
        m_screenHeight = getArguments().getInt("KEY_SCREEN_HEIGHT");
        m_messageId = getArguments().getString("MESSAGE_ID");
        m_imagePath = getArguments().getString("IMAGE_PATH");
        m_baseMsg = getArguments().getParcelable("BASE_MSG");
        mThumbnailPath = getArguments().getString("THUMBNAIL_PATH");
        m_point = new Point(m_screenWidth, m_screenHeight);
        rect = new RectF();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The framework can deliver the hint before the views exist. onViewCreated calls this
        // again with the current hint once ensureViewBound has run.
        if (!isViewBound) {
            Print.d(TAG, "ensureViewBound but view was bound, so return.");
            return;
        }
        // When the page leaves view its zoom is reset. If a bitmap is held and the minimum scale
        // exceeds 1, it zooms to that minimum and shifts up by rect.top; otherwise it zooms to 1.
        if (!getUserVisibleHint() && null != m_photoViewAttacher) {
            if (null != m_bitmap) {
                if (m_photoViewAttacher.getMinScale() > 1) {
                    m_photoViewAttacher.zoomTo(m_photoViewAttacher.getMinScale(), 0.0f, 0.0f);
                    m_photoViewAttacher.setTranslate(0, -rect.top);
                } else {
                    m_photoViewAttacher.zoomTo(1.0f, 0.0f, 0.0f);
                }
            } else {
                m_photoViewAttacher.zoomTo(1.0f, 0.0f, 0.0f);
            }
        }
        // Each time the page becomes visible, download runs again, which either redisplays the
        // local file or requests the attachment again.
        if (getUserVisibleHint()) {
            download(m_baseMsg);
        }
    }

    private ImageTouchStatusiblle m_imageTouchStatusiblle;

    public void getImageTouchStatusiblle(ImageTouchStatusiblle imageTouchStatusiblle) {
        m_imageTouchStatusiblle = imageTouchStatusiblle;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Print.d(TAG, "[onCreateView]" + m_baseMsg.getMsgSerialNum());
        View viewListLayout = inflater.inflate(R.layout.mms_view_image, container, false);
        return viewListLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so that events arriving during or after teardown are ignored by
        // dispatcherEvent and setUserVisibleHint.
        isViewBound = false;
        ImageUtil.safeReleaseBitmap(m_tempBitmap);
        if (m_photoViewAttacher != null) {
            m_photoViewAttacher.cleanup();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // updateImageStatus only logs the display metrics and reports a missing message. The image
        // itself is loaded from setUserVisibleHint through download.
        updateImageStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureViewBound();
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void dispatcherEvent(Message msg) {
        if (!isViewBound) {
            Print.d(TAG, "dispatcherEvent do nothing, because isViewBound : " + isViewBound);
            return;
        }
        // Events with no message id pass this filter, such as the touch events built in
        // ensureViewBound. Events for another message are dropped.
        String messageId = msg.getData() == null ? null : msg.getData().getString("key.message.id");
        if (!TextUtils.isEmpty(messageId) && !messageId.equals(m_messageId)) {
            Print.i(TAG, "dispatcherEvent do nothing , because msgId not equals currentMsgId = " + m_messageId
                    + ", handler msgId = " + messageId);
            return;
        }
        switch (msg.what) {
            case MmsUiMessage.MSG_DOWNLOAD_ATTACHMENT:
                updateImageStatus();
                break;
            // A storage error reverts the page to its not-downloaded look: the tip and placeholder
            // image are shown, and the progress text and cover are hidden.
            case MmsUiMessage.MSG_SEND_SD_NOT_EXIST:
            case MmsUiMessage.MSG_SEND_SD_ERROR:
                Toast.makeText(getActivity(), getString(R.string.STRID_000_051), Toast.LENGTH_SHORT).show();
                m_nodownloadComplete.setVisibility(View.VISIBLE);
                m_tempImg.setVisibility(View.VISIBLE);
                m_downloadProcent.setVisibility(View.GONE);
                m_cover.setVisibility(View.GONE);

                break;
            // These codes are accepted and do nothing.
            case 1111:
                break;
            // Touch results are passed on to the listener set through getImageTouchStatusiblle,
            // when one is set.
            case GalleryPhotoView.LONG_PRESS:
                if (m_imageTouchStatusiblle != null) {
                    m_imageTouchStatusiblle.getimageTouchStatus(GalleryPhotoView.LONG_PRESS);
                }
                break;
            case 888:
                break;
            case GalleryPhotoView.TAP:
                if (m_imageTouchStatusiblle != null) {
                    m_imageTouchStatusiblle.getimageTouchStatus(GalleryPhotoView.TAP);
                }
                break;
            case 999:
            default:
                break;
        }
    }

    /**
     * True when the message had a local file path at bind time, even if that file did not exist.
     * download then uses the masked loader call.
     */
    private boolean fromOrigin = false;

    /**
     * Binds at most once per view; later calls return until onDestroyView clears isViewBound.
     */
    private void ensureViewBound() {
        if (isViewBound) {
            Print.d(TAG, "ensureViewBound but view was bound, so return.");
            return;
        }
        View _view = getView();
        m_imageView = (GalleryPhotoView) _view.findViewById(R.id.cropimage_origin_iv);
        m_tempImg = (ImageView) _view.findViewById(R.id.temp_img);
        m_tempImg.setVisibility(View.GONE);
        m_nodownloadComplete = _view.findViewById(R.id.no_download_tip);
        m_downloadProcent = (TextView) _view.findViewById(R.id.download_progress);
        m_downloadProcent.setVisibility(View.GONE);
        m_progressBar = (ProgressBar) _view.findViewById(R.id.progress_bar);
        m_progressBar.setVisibility(View.VISIBLE);
        m_cover = (ImageView) _view.findViewById(R.id.img_cover);
        // The cover comes from the first non-empty path in this order: the message's local file,
        // the thumbnail path, then the image path; with no path, an error drawable is used. A path
        // that is set but whose file is missing leaves the cover empty and ends the search.
        if (!TextUtils.isEmpty(m_baseMsg.getFileLocal())) {
            File file = new File(m_baseMsg.getFileLocal());
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                m_cover.setImageBitmap(bitmap);
            }
            fromOrigin = true;
        } else {
            if (!TextUtils.isEmpty(mThumbnailPath)) {
                File file = new File(mThumbnailPath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    m_cover.setImageBitmap(bitmap);
                }
            } else if (!TextUtils.isEmpty(m_imagePath)) {
                File file = new File(m_imagePath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    m_cover.setImageBitmap(bitmap);
                }
            } else {
                m_cover.setImageResource(R.drawable.message_detail_ico_picture_error);
            }
        }
        // Click status from the image view is wrapped in a Message with no data and sent through
        // dispatcherEvent, so it goes through the same bound-view check.
        m_imageView.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {

            @Override
            public void getImageCilcked(int status) {
                Message msg = new Message();
                msg.what = status;
                dispatcherEvent(msg);
            }
        });
        isViewBound = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void updateImageStatus() {
        if (isViewBound) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Print.d(TAG, String.format(Locale.US, "metrics width is %s, height is %s",
                    metrics.widthPixels, metrics.heightPixels));
            if (null == m_baseMsg) {
                Print.e(TAG, "This message was not exist.");
                return;
            }
        }
    }

    private void setListeners() {
        // Routes click status from the attacher through dispatcherEvent, the same path the image
        // view callback uses.
        m_photoViewAttacher.getImageCilckiblle(new GalleryPhotoViewAttacher.ImageCilckiblle() {

            @Override
            public void getImageCilck(int status) {

                Message msg = new Message();
                msg.what = status;
                dispatcherEvent(msg);

            }

        });
    }

    private void download(BaseMessage baseMsg) {
        if (null == baseMsg)
            return;
        // sendingTip is false only for a message with direction 2 whose download status is not 2.
        // isDownload is true when there is no local file on disk or when sendingTip is false.
        boolean sendingTip = !(baseMsg.getDirection() == 2) || baseMsg.getFileDownloadStatus() == 2;
        isDownload = (baseMsg.getFileLocal() == null || !new File(baseMsg.getFileLocal()).exists()) || !sendingTip;
        if (!TextUtils.isEmpty(baseMsg.getFileLocal())) {
            mDownloadingMid = null;
            m_nodownloadComplete.setVisibility(View.GONE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decoding reads only the dimensions and allocates no
            // pixels. A width or height of 0 means the file could not be decoded, so nothing is
            // displayed.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(baseMsg.getFileLocal(), options);
            int w = options.outWidth;
            int h = options.outHeight;
            if (w == 0 || h == 0){
                return;
            }
            int width = ScreenUtil.getInstance().getWidth();
            int height = ScreenUtil.getInstance().getHeight();
            float per = 0.0f;
            int newWidth = width;
            int newHeight = height;
            /**
             * Calculate the zoom ratio..
             */
            if (w > h) {
                // The longer side is scaled to the screen width in either orientation, and square
                // images use the same formula. A 2000x1000 image on a 1080-wide screen gives per
                // 0.54 and a 1080x540 target; a 1000x2000 image gives 540x1080.
                per = width / (1.0f * w);
                newWidth = Math.round(w * per);
                newHeight = Math.round(h * per);
            } else if (w < h) {
                per = width / (1.0f * h);
                newWidth = Math.round(w * per);
                newHeight = Math.round(h * per);
            } else if (w == h) {
                per = width / (1.0f * h);
                newWidth = Math.round(w * per);
                newHeight = Math.round(h * per);
            }

            // fromOrigin selects the masked loader variant. Both variants display the local file
            // at the computed target size, with gallery_image_error as the fallback.
            if (fromOrigin){
                ImageSize targetSize = new ImageSize(newWidth, newHeight);
                ImageUtil.imageLoaderDisplayByPathWithSizeAndMask(TAG, m_imageView, baseMsg.getFileLocal(), targetSize,
                        R.drawable.gallery_image_error, -1);
            }else{
                ImageUtil.imageLoaderDisplayByPathWithSize(TAG, m_imageView, baseMsg.getFileLocal(),
                        new ImageSize(newWidth, newHeight), R.drawable.gallery_image_error);
            }
        } else {
            // With no local file, this shows the tip and the thumbnail, remembers the id and asks
            // MessageManager to fetch the attachment. When MSG_DOWNLOAD_IMAGE_FINISH arrives for
            // this id, handleMessage calls download again.
            m_nodownloadComplete.setVisibility(View.VISIBLE);
            mDownloadingMid = baseMsg.getMsgSerialNum();
            ImageUtil.imageLoaderDisplayByPath(TAG, m_imageView,
                    baseMsg.getThumbLocal(), R.drawable.gallery_image_error);
            MessageManager.getInstance().retrieveAttachment(baseMsg);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the imageTouchStatus status is updated.
     */
    public interface ImageTouchStatusiblle {
        /**
         * Callback on the imageTouchStatus status when the users click or touch imageView.
         */
        void getimageTouchStatus(int imageTouchStatus);
    }

    @Override
    public void recycle(Bitmap b) {
        // Bitmaps handed back through the Recycler callback are released through ImageUtil.
        ImageUtil.safeReleaseBitmap(b);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageUiMessage.MSG_DOWNLOAD_IMAGE_FINISH:
                String profileId = msg.getData().get("key.profile.id").toString();
                String message_id = msg.getData().get("key.message.id").toString();
                // The view reloads only when the finished id equals the pending one. The message
                // is read again from the DAO so that download sees its updated local path.
                if (message_id.equals(mDownloadingMid)) {
                    BaseMessage baseMsg = MessageManager.getInstance().getMessageDao()
                            .querySingleMsg(message_id, profileId);
                    download(baseMsg);
                }
                break;
        }
        // Returns false for every message, so none is reported as handled.
        return false;
    }
}
