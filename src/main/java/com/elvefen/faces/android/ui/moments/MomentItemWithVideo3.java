/*
 * Wraps a MomentItem and adds a video thumbnail to its row. Identity, view and audio calls pass
 * straight to the wrapped item, while this class handles only the video container and its preview
 * image. The constructor finds those views inside the wrapped item's layout and shows or hides
 * them according to isShow. setItemContent lets the wrapped item bind the moment first. When
 * shown, it then loads the first attachment's thumbnail, using a local file if there is one, and
 * otherwise downloads it and records the saved copy on disk and in the moments database.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.util.Timer;

public class MomentItemWithVideo3 extends MomentAttachment
{

    private static String                     TAG            = MomentItemWithVideo3.class.getSimpleName();

    private ImageView         m_singlePictureImageView;
    private boolean           m_isShow;

    Context                   m_context;

    private MomentItem        m_momentItem;

    private Moment            m_moment;

    private String            m_videoLocalPath;

    private Timer             refreshTimer;

    private final PullRefrashListView m_pullRefrashLv;
    private final int                 momentPos;

    private ImageView         playVideo;

    public static final float scale          = 1.15f;

    private ProgressBar       loadingVideo;
    private FrameLayout       videoRoot;
    private Attachment        m_attachment;
    private ImageView         imageView;

    @Override
    public String getDescription()
    {
        return super.getDescription() + "，type is single picture";
    }

    @Override
    public int getPosition()
    {
        // Position and view both come from the wrapped item, so list code sees the same row
        // whether it holds this object or the inner one.
        return m_momentItem.getPosition();
    }

    @Override
    public View getItemView()
    {
        return m_momentItem.getItemView();
    }

    public MomentItemWithVideo3(Context context, MomentItem momentItem, boolean isShow,
            PullRefrashListView pullRefrashLv, int position)
    {
        this.m_isShow = isShow;
        this.m_context = context;
        this.m_momentItem = momentItem;
        m_pullRefrashLv = pullRefrashLv;
        momentPos = position;

        // All three views are looked up in the wrapped item's layout, so that layout must contain
        // play_video, video_root1 and image_video, or the setVisibility calls below throw.
        playVideo = (ImageView) momentItem.getItemView().findViewById(R.id.play_video);

        videoRoot = (FrameLayout) momentItem.getItemView().findViewById(R.id.video_root1);
        imageView = (ImageView) momentItem.getItemView().findViewById(R.id.image_video);
        // Only the container and the image follow isShow; the play button keeps whatever
        // visibility the layout gives it.
        if (isShow)
        {
            videoRoot.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);

        }
        else
        {
            videoRoot.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }


    }

    @Override
    public void setItemContent(BaseMoment data, MomentAdapter adapter)
    {
        // The wrapped item binds the shared parts first, then data is cast to Moment, so callers
        // must pass a Moment here.
        m_momentItem.setItemContent(data, adapter);

        m_moment = (Moment) data;

        if (!m_isShow)
            return;
        // b) setup image view
        String path = "";
        String url = "";

        // Only the first attachment is used. With an empty list, path and url stay empty, neither
        // load below runs, and the image keeps its previous content.
        if (m_moment != null && m_moment.getAttachList().size() > 0)
        {
            path = ((Attachment) m_moment.getAttachList().get(0)).getThumbnailImageLocal();
            m_videoLocalPath = ((Attachment) m_moment.getAttachList().get(0)).getPathLocal();

            ((Attachment) m_moment.getAttachList().get(0)).getPath();

            url = ((Attachment) m_moment.getAttachList().get(0)).getThumbnailImagePath();
            m_attachment = (Attachment) m_moment.getAttachList().get(0);
        }

        if (!m_isShow)
            return;

        if (!TextUtils.isEmpty(path))
        {
            Picasso.with(m_context).load("file://" + path).into(imageView);
        }
        else if (!TextUtils.isEmpty(url))
        {
            // Captured as a final local so that the transformation, which Picasso runs later off
            // the main thread, still uses the attachment of this bind even if the item is rebound
            // meanwhile.
            final Attachment attachment = m_attachment;
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888 and drops alpha,
            // halving the memory for the decoded thumbnail.
            Picasso.with(m_context).load(url).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.HIGH)
                    .transform(new Transformation()
                    {
                        @Override
                        public Bitmap transform(Bitmap bitmap)
                        {
                            // The file name joins moment id and attachment id, e.g. moment 7 with
                            // attachment 3 gives moment_temp_7_3.jpg under the save directory, so
                            // each attachment maps to one file.
                            String picPath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_temp_"
                                    + attachment.getMomentId() + "_" + attachment.getAttachId() + ".jpg";
                            try
                            {
                                ImageUtil.saveBitmap(bitmap, picPath);

                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                            }
                            finally
                            {
                            }
                            // Storing the path on the attachment and in the database makes the
                            // next setItemContent take the local-file branch instead of
                            // downloading again.
                            attachment.setThumbnailImageLocal(picPath);
                            //保存本地路径
                            MomentsManager.getInstance().getMomentsDao().updateImagePath(attachment);
                            //更新
                            return bitmap;
                        }

                        @Override
                        public String key()
                        {
                            // Picasso adds this key to its cache key for transformed results; the
                            // constant means every request through this transformation carries the
                            // same suffix.
                            return "transformation videos";
                        }
                    }).into(imageView);

        }

    }

    @Override
    public void playAudio()
    {
        // Audio playback belongs entirely to the wrapped item.
        m_momentItem.playAudio();

    }

}
