/*
 * Plays a moment's first attachment as a video inside a list row, with a thumbnail, and offers a
 * long-press menu to forward, save or share the local video file. The constructor finds the
 * player, progress bar and optional video_root container, wires clicks and long presses, and
 * squares the player when its width equals the screen width. setItemContent binds the wrapped
 * MomentItem, then loads the thumbnail from a local file or from the network (saving the
 * downloaded bitmap and recording its path for later binds), and sets the player to the local
 * video or to the remote one while starting its download. Autoplay happens only when no list view
 * was given. popupShareWindow is static and works from an Attachment alone.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MomentItemWithVideo extends MomentAttachment {

    private static String TAG = "MomentItemWithVideo";
    private FrameLayout videoRoot;
    private Context m_context;

    private Moment m_moment;

    @SuppressWarnings("unused")
    private boolean m_isShow;

    private MomentItem m_momentItem;

    private JCVideoPlayerStandard jcVideoPlayerStandard;
    private ProgressBar loadingVideoPicture;
    /**
     * Only acted on in setItemContent, and only when m_pullRefrashLv is null.
     */
    private boolean m_autoPlay;
    /**
     * Null when the row is not inside a pull-to-refresh list; then video_root taps do nothing and
     * autoplay may run.
     */
    private final PullRefrashListView m_pullRefrashLv;
    private final int momentPos;

    public MomentItemWithVideo(Context context, MomentItem item,
                               boolean isShow, final PullRefrashListView pullRefrashLv, final int position, boolean autoPlay) {
        // Logic.
        m_isShow = isShow;
        m_context = context;
        m_momentItem = item;
        m_autoPlay = autoPlay;
        m_pullRefrashLv = pullRefrashLv;
        momentPos = position;

        // UI related.
        jcVideoPlayerStandard = (JCVideoPlayerStandard) item.getItemView().findViewById(R.id.jiecao_Player);
        loadingVideoPicture = (ProgressBar) item.getItemView().findViewById(R.id.loading_video_picture);
        videoRoot = (FrameLayout) m_momentItem.getItemView().findViewById(R.id.video_root);
        // video_root may be missing from the layout, so every use of it is null-checked.
        if (videoRoot != null) {
            videoRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Simulates a tap on the list row one past the moment position, e.g. position
                    // 0 clicks list position 1, so the list's item-click handling runs.
                    int clickPosition = position + 1;
                    if (m_pullRefrashLv != null) {
                        m_pullRefrashLv.performItemClick(m_pullRefrashLv.getChildAt(clickPosition), clickPosition, m_pullRefrashLv.getItemIdAtPosition(clickPosition));
                    }
                }
            });
        }

        jcVideoPlayerStandard.thumbImageView.setBackgroundColor(Color
                .parseColor("#FFFFFF"));
        // Both long-press handlers read m_moment, set only by setItemContent, and its first
        // attachment; returning false leaves the long press unconsumed.
        jcVideoPlayerStandard.textureViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popupShareWindow(m_context, m_moment.getAttachList().get(0));
                return false;
            }
        });
        jcVideoPlayerStandard.thumbImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popupShareWindow(m_context, m_moment.getAttachList().get(0));
                return false;
            }
        });
        jcVideoPlayerStandard.widthRatio = 1;
        jcVideoPlayerStandard.heightRatio = 1;
        jcVideoPlayerStandard.videoScaleType = 1;

        jcVideoPlayerStandard.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int screenW = ScreenUtil.getInstance().getWidth();
        ViewGroup.LayoutParams lp = jcVideoPlayerStandard.getLayoutParams();

        // Only when the width is exactly the screen width is the height forced to match, e.g. 1080
        // by 600 becomes 1080 by 1080; MATCH_PARENT and WRAP_CONTENT are negative constants and
        // are left alone.
        if (lp.width == screenW && lp.height != screenW) {
            lp.height = screenW;
            jcVideoPlayerStandard.setLayoutParams(lp);
        }

        // Shown rows need no call here because setItemContent makes the player and container
        // visible on every shown bind.
        if (!isShow) {
            if (videoRoot != null) {
                videoRoot.setVisibility(View.GONE);
            }
            jcVideoPlayerStandard.setVisibility(View.GONE);
        }
    }

    @Override
    public String getDescription() {
        String superDes = super.getDescription();
        return superDes + "，type is single picture";
    }

    @Override
    public int getPosition() {
        return m_momentItem.getPosition();
    }

    @Override
    public View getItemView() {
        return m_momentItem.getItemView();
    }

    @Override
    public void setItemContent(BaseMoment baseMoment, MomentAdapter adapter) {
        m_momentItem.setItemContent(baseMoment, adapter);

        Moment moment = (Moment) baseMoment;
        m_moment = moment;

        if (!m_isShow) {
            return;
        }
        if (videoRoot != null) {
            videoRoot.setVisibility(View.VISIBLE);
        }
        jcVideoPlayerStandard.setVisibility(View.VISIBLE);
        // The progress bar is hidden at the start of every bind and again in both load callbacks.
        loadingVideoPicture.setVisibility(View.GONE);


        String videoPathLoacl = "";
        String videoPathNet = "";
        String localImagePatch = "";
        String imagePatch = "";
        // m_attachment keeps its previous value when the moment has no attachments, while the path
        // strings stay empty.
        if (null != m_moment && m_moment.getAttachList().size() > 0) {
            localImagePatch = moment.getAttachList().get(0).getThumbnailImageLocal();
            videoPathLoacl = moment.getAttachList().get(0).getPathLocal();
            videoPathNet = moment.getAttachList().get(0).getPath();
            imagePatch = moment.getAttachList().get(0).getThumbnailImagePath();
            m_attachment = moment.getAttachList().get(0);
        }

        // A recorded local thumbnail is used only if the file still exists; otherwise the remote
        // thumbnail is loaded.
        if (!TextUtils.isEmpty(localImagePatch) && new File(localImagePatch).exists()) {
            String localUrl = "file://" + localImagePatch;
            Picasso.with(m_context)
                    .load(localUrl)
                    .placeholder(R.drawable.message_detail_ico_picture)
                    .error(R.drawable.message_detail_ico_picture)
                    .into(jcVideoPlayerStandard.thumbImageView);
        } else if (!TextUtils.isEmpty(imagePatch)) {
            // Captured in a final local because the transform runs later, while m_attachment can
            // be reassigned by a later bind.
            final Attachment thumbAttachment = m_attachment;
            Picasso.with(m_context)
                    .load(imagePatch)
                    .config(Bitmap.Config.RGB_565)
                    .priority(Picasso.Priority.HIGH)
                    .placeholder(R.drawable.message_detail_ico_picture)
                    .error(R.drawable.message_detail_ico_picture)
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // The file name joins the moment and attachment ids, e.g. ids 12 and 3
                            // give MOMENTS_IMAGES_SAVE_PATH followed by moment_temp_12_3.jpg.
                            String filePath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_temp_" + thumbAttachment.getMomentId() + "_" + thumbAttachment.getAttachId() + ".jpg";
                            try {
                                try {
                                    ImageUtil.saveBitmap(source, filePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                            }
                            // The path is recorded on the attachment and through the DAO even when
                            // saveBitmap threw; the exists() check above then sends later binds
                            // back to the network.
                            thumbAttachment.setThumbnailImageLocal(filePath);
                            MomentsManager.getInstance().getMomentsDao().updateThumbnailPath(thumbAttachment);
                            // Returning the same bitmap tells Picasso the image is unchanged; the
                            // transform is used only for its side effects.
                            return source;
                        }

                        @Override
                        public String key() {
                            // Picasso adds this key to the request's cache key, and the same
                            // constant is used for every attachment.
                            return "transformation videos";
                        }
                    }).into(jcVideoPlayerStandard.thumbImageView, new Callback() {
                @Override
                public void onSuccess() {
                    loadingVideoPicture.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    loadingVideoPicture.setVisibility(View.GONE);
                }
            });
        }

        // A local video that still exists is preferred; otherwise the remote path is set on the
        // player and a download of the attachment is started.
        if (!TextUtils.isEmpty(videoPathLoacl) && new File(videoPathLoacl).exists()) {
            jcVideoPlayerStandard.setUp(videoPathLoacl, 2, "");
        } else if (!TextUtils.isEmpty(videoPathNet)) {
            jcVideoPlayerStandard.setUp(videoPathNet, 2, "");
            MomentsManager.getInstance().downloadAttachVideo(m_attachment);
        }
        // Autoplay needs both a missing list view and m_autoPlay, and is triggered by clicking the
        // player's start button.
        if (m_pullRefrashLv == null) {
            if (m_autoPlay) {
                jcVideoPlayerStandard.startButton.performClick();
            }
        }
    }

    @Override
    public void playAudio() {
        m_momentItem.playAudio();
    }

    /**
     * 更多功能
     */
    public static void popupShareWindow(final Context context, final Attachment attachment) {
        // Without a local video file no menu is shown at all.
        final String mPicPath = attachment.getPathLocal();
        if (TextUtils.isEmpty(mPicPath)) {
            return;
        }
        FreeppAlertDialog.Builder dialog = new FreeppAlertDialog.Builder(context);
        // The four labels are matched by index to the cases in the click handler, so their order
        // must stay in step with the switch.
        final List<String> keys = new ArrayList<String>();
        keys.add(context.getString(R.string.STRID_050_023));
        keys.add(context.getString(R.string.STRID_000_008));
        keys.add(context.getString(R.string.STRID_080_008));
        keys.add(context.getString(R.string.STRID_000_002));

        List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        for (int i = 0; i < keys.size(); i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("type", keys.get(i));
            items.add(item);
        }

        // Each map holds one label under "type", shown in the showname view of
        // msg_dial_dialog_item.
        SimpleAdapter adapter = new SimpleAdapter(context, items,
                R.layout.msg_dial_dialog_item, new String[]{"type"},
                new int[]{R.id.showname});

        dialog.setAdapter(adapter, new FreeppDialogInterface.OnClickListener() {
            @Override
            public void onClick(FreeppDialogInterface dialog,
                                int which) {
                // The dialog is dismissed before any action runs, so case 3 only closes it.
                if (dialog != null) {
                    dialog.dismiss();
                }
                String filePath = "";
                switch (which) {
                    case 0:
                        // Only a FriendMomentActivity host gets the video path and thumbnail
                        // stored on its fields before navigation; other hosts do nothing.
                        if (context instanceof FriendMomentActivity) {
                            ((FriendMomentActivity) context).sharedImagePath = mPicPath;
                            ((FriendMomentActivity) context).sharedVideoImagePath = attachment.getThumbnailImageLocal();
                            ForwardingUtils.navigateToShareActivity((Activity) context, 4);
                        }
                        break;
                    case 1:
                        // Copies the video into EXTERNAL_ROOT_VIDEO_PATH named by the current
                        // millisecond time, e.g. 12345 gives the root followed by 12345.mp4; the
                        // root must end in a separator because it is joined directly.
                        String dateStr = String.valueOf(System
                                .currentTimeMillis());
                        String fileRoot = SDCardUtil.EXTERNAL_ROOT_VIDEO_PATH;
                        File folder = new File(fileRoot);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        String fileName = String.format(Locale.US, "%s%s.mp4", fileRoot, dateStr);
                        try {
                            FileUtil.fileCopy(new File(mPicPath), new File(fileName));
                            filePath = fileName;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // filePath stays empty when the copy throws, so the toast and media scan
                        // happen only after a successful copy.
                        if (!TextUtils.isEmpty(filePath)) {
                            Print.toast(filePath);
                            sendMediaScanBoardcast(context, filePath);
                        }
                        break;
                    case 2:
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("video/*");
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Freepp.context,
                                    Freepp.context.getPackageName() + ".android7.fileprovider", new File(mPicPath)));
                        } else {
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPicPath)));
                        }
                        context.startActivity(Intent.createChooser(share, null));
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }

            }
        });

        FreeppAlertDialog dg = dialog.create();
        // Tapping outside the dialog cancels it without running any case.
        dg.setCanceledOnTouchOutside(true);
        dg.show();
    }

    /**
     * Asks the media scanner to index the copied file so gallery apps can list it.
     */
    private static void sendMediaScanBoardcast(Context context, String imgPath) {
        Uri localUri = Uri.parse("file://" + imgPath);
        Intent localIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(imgPath)));
        context.sendBroadcast(localIntent);
    }

    /**
     * The first attachment of the last bound moment, used by the thumbnail transform and by the
     * video download request.
     */
    private Attachment m_attachment;

    /**
     * Converts dp to pixels with the current density and truncates, e.g. 10 dp at density 1.5
     * gives 15 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, m_context.getResources().getDisplayMetrics());
    }

}
