/*
 * Shows one gallery image, first with a thumbnail placeholder and then the full picture.
 * newInstance packs the attachment's fields into the argument Bundle, and onCreate reads them
 * back. onViewCreated binds the views and subscribes to the moments topic, then onActivityCreated
 * creates the async loader and runs updateImageStatus, which leads to showImage. showImage loads
 * the local file when the attachment has a local path; otherwise it fetches the URL, saves it,
 * records the path in the DAO and calls itself again so the local branch runs. Touch codes from
 * the photo view and its attacher, and manager messages, all pass through dispatcherEvent, which
 * does nothing while isViewBound is false.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.GalleryAsyncImageLoader;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GalleryThumbnailsWindowsScanFragment extends BaseFragment implements Handler.Callback {

  private GalleryPhotoView m_imageView; // 可缩小放大
  private String TAG = "GalleryThumbnailsWindowsScanFragment";
  private String imagePath;
  private String thumbnailImagePath;
  private String imageLocalPath;
  private String thumbnailImageLocalPath;
  private String m_momentId;
  private int m_attachId;
  private View m_nodownloadComplete;
  private ProgressBar m_progressBar;
  private TextView m_downloadProcent;
  private ImageView m_cover;
  private ImageView m_tempImg; // 显示的图片
  private Handler m_mmsHandler = null; // 通知UI刷新的
  private GalleryAsyncImageLoader m_asyncImageLoader;
  private Attachment m_attachment;
  /**
   * Set by ensureViewBound and cleared in onDestroyView, this flag gates dispatcherEvent,
   * updateImageStatus and setUserVisibleHint, so no view field is touched before binding or after
   * the view is gone. Being volatile, a write is seen by reads on any thread.
   */
  private volatile boolean isViewBound = false;
  private boolean isRetryDownload = false;
  /**
   * Created lazily on the first local image load and cleaned up in onDestroyView, so each new view
   * gets its own attacher with its tap listener set once.
   */
  private GalleryPhotoViewAttacher m_photoViewAttacher;
  private Point m_point;
  private RectF rect;
  private int m_screenWidth;
  private int m_screenHeight;
  /**
   * Holds the value passed as position to newInstance; downloadThumbnails uses it as the max
   * length of the thumbnail request.
   */
  private int m_thumbnailLength;

  public interface ImageTouchStatusiblle {
    void getimageTouchStatus(int touchStatusint);
  }

  /**
   * Every attachment field goes into the arguments so that onCreate can rebuild state from them
   * alone. The attachment must be non-null, since its getters are called here. Screen width and
   * height come from common config and are 0 if the keys are absent.
   */
  public static GalleryThumbnailsWindowsScanFragment newInstance(Attachment attachment, boolean isNet,
      int position) {
    GalleryThumbnailsWindowsScanFragment fragment = new GalleryThumbnailsWindowsScanFragment();
    Bundle args = new Bundle();
    args.putInt("KEY_SCREEN_WITH",
        Freepp.getCommonConfig().getInt("key.screen.whit", 0));
    args.putInt("KEY_SCREEN_HEIGHT",
        Freepp.getCommonConfig().getInt("key.screen.height", 0));
    args.putInt("THUMBNAIL_LENGTH", position);
    args.putInt("ATTACH_ID", attachment.getAttachId());
    args.putString("MOMENT_ID", attachment.getMomentId());
    args.putString("IMAGE_PATH", attachment.getPath());
    args.putString("IMAGE_PATH_LOCAL", attachment.getPathLocal());
    args.putString("IMAGE_THUMBNAIL_PATH", attachment.getThumbnailImagePath());
    args.putString("IMAGE_THUMBNAIL_PATH_LOCAL", attachment.getThumbnailImageLocal());
    args.putBoolean("CACHE", isNet);
    args.putSerializable("ATTACHMENT", attachment);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Receives the LONG_PRESS and TAP codes; it is set through getImageTouchStatusiblle and may stay
   * null, in which case those codes are dropped.
   */
  private ImageTouchStatusiblle m_imageTouchStatusiblle;

  public void getImageTouchStatusiblle(
      ImageTouchStatusiblle imageTouchStatusiblle) {
    this.m_imageTouchStatusiblle = imageTouchStatusiblle;

  }

  /**
   * Overwritten from the CACHE argument in onCreate, so the default only holds before that.
   */
  private boolean m_isCache = true;

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Before the views are bound there is nothing to update, so only the base class state changes.
    if (!isViewBound) {
      Print.d(TAG, "ensureViewBound but view was bound, so return.");
      return;
    }

    getUserVisibleHint();
    getUserVisibleHint();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
  }

  private void resumeUi() {
    // 刷新图片显示状态
    updateImageStatus();

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each key read here must match the one written in newInstance, including the spelling
    // KEY_SCREEN_WITH. A missing int key yields 0 and a missing string yields null.
    m_isCache = getArguments().getBoolean("CACHE");
    imagePath = getArguments().getString("IMAGE_PATH");
    thumbnailImagePath = getArguments().getString("IMAGE_THUMBNAIL_PATH");
    imageLocalPath = getArguments().getString("IMAGE_PATH_LOCAL");
    thumbnailImageLocalPath = getArguments().getString("IMAGE_THUMBNAIL_PATH_LOCAL");
    m_momentId = getArguments().getString("MOMENT_ID");
    m_attachId = getArguments().getInt("ATTACH_ID");
    m_thumbnailLength = getArguments().getInt("THUMBNAIL_LENGTH");
    m_screenWidth = getArguments().getInt("KEY_SCREEN_WITH");
    m_screenHeight = getArguments().getInt("KEY_SCREEN_HEIGHT");
    m_attachment = (Attachment) getArguments().getSerializable("ATTACHMENT");
    m_point = new Point(m_screenWidth, m_screenHeight);
    rect = new RectF();
    // The handler forwards each message it receives to this fragment's dispatcherEvent.
    m_mmsHandler = new MmsHandler(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    isRetryDownload = true;
    return inflater.inflate(R.layout.gallery_view_image, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing the flag makes dispatcherEvent and updateImageStatus return early for anything
    // arriving after the view is gone.
    isViewBound = false;
    if (m_photoViewAttacher != null) {
      m_photoViewAttacher.cleanup();
      m_photoViewAttacher = null;
    }
    // Matches the subscribe in onViewCreated, so the event center stops delivering to a fragment
    // without views.
    UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", this);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    killThread();
  }

  /**
   * 清楚线程
   */
  public void killThread() {
    // Relies on m_asyncImageLoader having been created in onActivityCreated.
    m_asyncImageLoader.killThread();
    m_asyncImageLoader.clearCache();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The fragment lifecycle calls onViewCreated before onActivityCreated, so the views are
    // already bound when updateImageStatus runs here.
    m_asyncImageLoader = new GalleryAsyncImageLoader(getActivity());
    updateImageStatus();
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ensureViewBound();

    // Subscribing only after binding means any delivered event finds the view fields set.
    UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", this);
    setUserVisibleHint(getUserVisibleHint());
  }

  @Override
  public void dispatcherEvent(Message msg) {

    if (!isViewBound) {
      Print.d(TAG, "dispatcherEvent do nothing, because isViewBound : "
          + isViewBound);
      return;
    }

    // 通过requestId筛选掉其他会话的event; 如果该event不是requestId发过去的，也放行，以保证不遗漏。
    String requestId = msg.getData().getString("key.requestid");
    if (!TextUtils.isEmpty(requestId)
        && !requestId.equals(m_momentId + "_" + m_attachId + "_" + null)) {
      return;
    }
    switch (msg.what) {
      
      // LONG_PRESS and TAP are touch codes from the photo view and attacher, passed on to the
      // listener only if one has been set.
      case GalleryPhotoView.LONG_PRESS:
        if (m_imageTouchStatusiblle != null) {
          m_imageTouchStatusiblle.getimageTouchStatus(GalleryPhotoView.LONG_PRESS);
        }
        break;
      case GalleryPhotoView.TAP:
        if (m_imageTouchStatusiblle != null) {
          m_imageTouchStatusiblle.getimageTouchStatus(GalleryPhotoView.TAP);
        }
        break;

      // For either of these two codes a short toast with string STRID_000_051 is shown and the
      // image state is redrawn.
      case 9030002:
      case 9030003:
        // 下载失败
        Toast.makeText(getActivity(), getString(R.string.STRID_000_051),
            Toast.LENGTH_SHORT).show();
        updateImageStatus();
        break;
      // Shows the no-download tip and the temp image, hides the progress and cover, and fills the
      // temp image through downloadThumbnails.
      case MomentManagerUiMessage.WHAT_MOMENT_ATTACH_DOWNLOAD_FAILED:
        // 开始下载
        m_nodownloadComplete.setVisibility(View.VISIBLE);
        m_tempImg.setVisibility(View.VISIBLE);
        m_progressBar.setVisibility(View.GONE);
        m_downloadProcent.setVisibility(View.GONE);
        m_cover.setVisibility(View.GONE);
        downloadThumbnails();
        break;
      case MomentManagerUiMessage.WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE:
        // 更新UI
        updateImageStatus();
        break;
      default:
        break;
    }
  }

  /**
   * The flag makes repeated calls keep the first set of view references. The method must run after
   * onCreateView, because getView returns null before then.
   */
  private void ensureViewBound() {
    if (isViewBound) {
      Print.d(TAG, "ensureViewBound but view was bound, so return.");
      return;
    }
    isViewBound = true;

    // bind view references
    View rootView = getView();
    m_imageView = (GalleryPhotoView) rootView
        .findViewById(R.id.cropimage_origin_iv);
    m_tempImg = (ImageView) rootView.findViewById(R.id.temp_img);
    m_nodownloadComplete = rootView
        .findViewById(R.id.no_download_tip);
    m_downloadProcent = (TextView) rootView
        .findViewById(R.id.download_progress);
    m_progressBar = (ProgressBar) rootView
        .findViewById(R.id.progress);
    m_cover = (ImageView) rootView.findViewById(R.id.img_cover);
    // The photo view reports a click as an int code. It is wrapped as Message.what and sent
    // through dispatcherEvent, so it meets the same view-bound check and filter as manager events.
    m_imageView.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {
      
      @Override
      public void getImageCilcked(int position) {
        Message message = new Message();
        message.what = position;
        dispatcherEvent(message);
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  /**
   * 预览图的显示策略 
   */
  private void updateImageStatus() {
    if (!isViewBound) {
      return;
    }
    // With a remote path, the tip and temp image are shown and the progress and cover hidden
    // before showImage runs; showImage hides the tip and cover once a local image has loaded.
    if (!TextUtils.isEmpty(imagePath)) {
      m_nodownloadComplete.setVisibility(View.VISIBLE);
      m_tempImg.setVisibility(View.VISIBLE);
      m_progressBar.setVisibility(View.GONE);
      m_downloadProcent.setVisibility(View.GONE);
      m_cover.setVisibility(View.GONE);
    }
    showImage();
  }

  private void setListeners() {
    // Called once per attacher, right after showImage creates it.
    m_photoViewAttacher
        .getImageCilckiblle(new GalleryPhotoViewAttacher.ImageCilckiblle() {

          @Override
          public void getImageCilck(int type) {
            Message message = new Message();
            message.what = type;
            dispatcherEvent(message);

          }
        });
  }

  private void updateImage() {
    File imageFile = new File(imagePath);
    if (imageFile.exists()) {
      return;
    }
    isRetryDownload = false;
    m_nodownloadComplete.setVisibility(View.VISIBLE);
    m_progressBar.setVisibility(View.VISIBLE);
    m_downloadProcent.setVisibility(View.VISIBLE);
    m_cover.setVisibility(View.VISIBLE);

    // download thumbnails 
    downloadThumbnails();
  }
  
  
  /**
   * 给预览图铺背景图
   */
  private void downloadThumbnails() {
    
    // A request is built only when ImageUtil accepts the thumbnail path; otherwise the default
    // picture is shown at once. The request is keyed by the path and limited to m_thumbnailLength.
    if(ImageUtil.isBitmap(thumbnailImagePath)){
      ImageRequest imageReq = new ImageRequest();
      imageReq.key = thumbnailImagePath;
      imageReq.type = ImageRequest.TYPE_MAXLENGTH_BY_PATH;
      imageReq.maxlength = m_thumbnailLength;
      imageReq.view = m_tempImg;
      ImageResult imageRet = ImageAsyncLoader.sendPendingRequestQuryCache(imageReq);
      // When the query returns no result or no bitmap, the default picture keeps the temp view
      // from staying empty.
      if (imageRet != null && imageRet.getBitmap() != null) {
        m_tempImg.setImageDrawable(imageRet.newDrawable(getActivity()));
      } else {
        m_tempImg.setImageResource(R.drawable.ic_mms_msg_list_pic_default);
      }
    }else{
      m_tempImg.setImageResource(R.drawable.ic_mms_msg_list_pic_default);
    }
  }

  /**
   * 通知UI刷新
   */
  @Override
  public boolean handleMessage(Message msg) {
    // Returning false lets a Handler that uses this callback run its own handleMessage as well.
    dispatcherEvent(msg);
    return false;
  }

  /**
   * 显示图片
   */
  private void showImage() {
    // Paths come from m_attachment rather than the argument fields, because the remote branch
    // below updates m_attachment and then calls showImage again.
    String localPath = m_attachment.getPathLocal();
    String localThumbnailPath = m_attachment.getThumbnailImageLocal();

    // 显示清晰图
    ImageLoader loader = ImageLoader.getInstance();
    if (!loader.isInited()) {
      // as ImageUtil does: nothing else may have set the loader up before this screen
      loader.init(ImageLoaderConfiguration.createDefault(Freepp.context));
    }
    m_imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    DisplayImageOptions options = ImageUtil
        .getSimpleOptions(R.drawable.gallery_image_error);
    // A non-empty local path always takes this branch. If that file does not exist, nothing is
    // loaded and the URL is not tried.
    if (!TextUtils.isEmpty(localPath)) {
      Map<String, Integer> resizeMap = resizeDisplayImage(localPath);
      File file = new File(localPath);
      if (file.exists()) {
        Print.d(TAG, "[Imageloader dispaly for " + TAG
            + "] filePath=" + localPath);
        // The target size from resizeDisplayImage bounds the decoded bitmap to the scaled screen
        // dimensions.
        loader.loadImage("file://" + file.getAbsolutePath(),
            new ImageSize(resizeMap.get("width"), resizeMap.get("height")),
            options, new SimpleImageLoadingListener() {

              @Override
              public void onLoadingComplete(String imageUri, View arg1,
                  Bitmap loadedImage) {
                m_nodownloadComplete.setVisibility(View.GONE);
                m_cover.setVisibility(View.GONE);
                m_imageView.setImageBitmap(loadedImage);
                m_imageView.setVisibility(View.VISIBLE);
                // The attacher is built and given its listener only on the first load; later loads
                // reuse it and just refresh rect.
                if (m_photoViewAttacher == null) {
                  m_photoViewAttacher = new GalleryPhotoViewAttacher(
                      m_imageView);
                  setListeners();
                }
                rect = m_photoViewAttacher.getDisplayRect();
              }

            });
      }
    } else if (!TextUtils.isEmpty(imagePath)) {
      Print.d(TAG, "[Imageloader dispaly for " + TAG + "] Url="
          + imagePath);
      loader.loadImage(imagePath, options, new SimpleImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View arg1) {
          m_progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public void onLoadingComplete(String imageUri, View arg1,
            Bitmap loadedImage) {
          // 保存清晰图的地址到本课ATTCHMENT表格
          String savePathString = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH
              + "moment_temp" + "_"
              + m_attachment.getMomentId() + "_" + m_attachment.getAttachId()
              + ".jpg";

          // 存储清晰图到本地sdcard
          try {
            ImageUtil.saveBitmap(loadedImage, savePathString);
            // The local path is recorded only if the save succeeds. On failure nothing below runs.
            m_attachment.setPathLocal(savePathString);
          } catch (IOException e) {
            e.printStackTrace();
            m_progressBar.setVisibility(View.GONE);
            return;
          }
          // 更新本地地址到本地数据库
          MomentsManager.getInstance().getMomentsDao().updateImagePath(m_attachment);

          // After 300 ms the progress bar is hidden (8 is View.GONE) and showImage runs again.
          // With the local path now set, it takes the file branch and displays the saved image.
          m_imageView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
              m_progressBar.setVisibility(8);
              showImage();
            }
          }, 300);
          
        }

      });
    }
  }

  /**
   * 图片成比例适应屏幕
   * @param imagePath 图片本地地址
   */
  public static Map<String, Integer> resizeDisplayImage(String imagePath) {

    // Scales against the longer side: landscape fits the device width, portrait the device height,
    // and square the width, while images already small enough keep their size. For example,
    // landscape 2000x1000 on a 1080-wide screen gives a ratio of 0.54 and 1080x540; portrait
    // 1000x3000 on a 1920-high screen gives 0.64 and 640x1920.
    float widthRatio = 0;
    float heightRatio = 0;
    int finalWidth = 0;
    int finalHeight = 0;
    int deviceWidth = ScreenUtil.getInstance().getWidth();
    int deviceHeight = ScreenUtil.getInstance().getHeight();

    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, only the size fields of opt are filled and no pixel memory is
    // allocated.
    BitmapFactory.decodeFile(imagePath, opt);
    int pictureWidth = opt.outWidth;
    int pictureHeight = opt.outHeight;
    if (pictureWidth > pictureHeight) {
      widthRatio = deviceWidth / (pictureWidth * 1.0F);
      if (widthRatio >= 1) {
        finalWidth = pictureWidth;
      } else {
        finalWidth = Math.round(pictureWidth * widthRatio);
      }
      if (widthRatio >= 1) {
        finalHeight = pictureHeight;
      } else {
        finalHeight = Math.round(pictureHeight * widthRatio);
      }
    } else if (pictureWidth < pictureHeight) {
      heightRatio = deviceHeight / (pictureHeight * 1.0F);
      if (heightRatio >= 1) {
        finalWidth = pictureWidth;
      } else {
        finalWidth = Math.round(pictureWidth * heightRatio);
      }
      if (heightRatio >= 1) {
        finalHeight = pictureHeight;
      } else {
        finalHeight = Math.round(pictureHeight * heightRatio);
      }
    } else if (pictureWidth == pictureHeight) {
      int newWidth = pictureWidth;
      int newHeight = pictureHeight;
      widthRatio = deviceWidth / (newWidth * 1.0F);
      if (widthRatio >= 1) {
        newWidth = pictureWidth;
      } else {
        newWidth = Math.round(newWidth * widthRatio);
      }

      if (widthRatio >= 1) {
        newHeight = pictureHeight;
      } else {
        newHeight = Math.round(newHeight * widthRatio);
      }
      finalWidth = newWidth;
      finalHeight = newHeight;
    } else {
      finalWidth = deviceWidth;
      finalHeight = deviceHeight;
    }
    // The keys width and height are the ones showImage reads back.
    Map<String, Integer> resizeMap = new HashMap<String, Integer>();
    resizeMap.put("width", finalWidth);
    resizeMap.put("height", finalHeight);
    return resizeMap;
  }

  /**
   * 定义UI更新类
   */
  private static class MmsHandler extends Handler {
    /**
     * A weak reference keeps a still-queued message from holding a destroyed fragment in memory;
     * once the fragment is collected, messages are dropped.
     */
    private final WeakReference<BaseFragment> fragmentContext;

    MmsHandler(BaseFragment view) {
      fragmentContext = new WeakReference<BaseFragment>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      BaseFragment mmsMessageDetail = fragmentContext == null ? null
          : fragmentContext.get();
      if (mmsMessageDetail != null) {
        mmsMessageDetail.dispatcherEvent(msg);
      }
    }
  }
}
