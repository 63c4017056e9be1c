/*
 * Builds a bottom-aligned horizontal row of up to three square thumbnails for a list of
 * attachments. When the list holds more than three, a grey text label follows the thumbnails. Each
 * thumbnail takes its image from the first non-empty source in this order: local thumbnail, local
 * full image (loaded at a reduced size), remote thumbnail, then remote full image. Local files go
 * through the image loader helpers and remote URLs go through Picasso. buildPictureView first
 * removes all child views, so calling it again replaces the row rather than adding to it.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class UserMomentPictureView extends LinearLayout
{
    /**
     * Upper bound on the number of thumbnails drawn; a longer list gets the trailing label.
     */
    private final int         DEFAULT_SHOW_REPLY_COUNT = 3;
    
    private Context           m_context;
    private ImageView         m_imageView;
    private Attachment        m_attach;
    private static String     TAG                      = AttachMultiPictureAdapter.class.getSimpleName();
    
    public UserMomentPictureView(Context context)
    {
        super(context);
        m_context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.BOTTOM);
    }
    
    public UserMomentPictureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.BOTTOM);
    }
    
    public void buildPictureView(List<Attachment> objs, final MomentAdapter adapter)
    {
        this.removeAllViews();
        // Takes the smaller of the list size and the cap. For example, 5 attachments give 3
        // thumbnails, and an empty list adds no views at all.
        int count = objs.size() < DEFAULT_SHOW_REPLY_COUNT ? objs.size() : DEFAULT_SHOW_REPLY_COUNT;
        // Each thumbnail is a 55dp square with a 3dp leading gap. One LayoutParams instance is
        // shared by every image view in the row.
        int length = DeviceUtil.dip2px(m_context, 55);
        int pad = DeviceUtil.dip2px(m_context, 3);
        LayoutParams param = new LayoutParams(length, length);
        param.setMargins(pad, 0, 0, 0);
        // Start margins exist only from API 17. Setting both margins keeps the gap on the leading
        // side in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= 17)
        {
            param.setMarginStart(pad);
        }
        for (int i = 0; i < count; i++)
        {
            ImageView imageview = new ImageView(m_context);
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageview.setLayoutParams(param);
            Attachment attach = (Attachment) objs.get(i);
            String thumbImageUrl = attach.getThumbnailImagePath();
            String imageUrl = attach.getPath();
            String thumbImageLocal = attach.getThumbnailImageLocal();
            String imageLocal = attach.getPathLocal();
            m_imageView = imageview;
            m_attach = attach;
            // A local thumbnail is preferred because it needs neither decoding at a new size nor a
            // network request.
            if (!TextUtils.isEmpty(thumbImageLocal))
            {
                ImageUtil.imageLoaderDisplayByPath(TAG, imageview, thumbImageLocal, R.drawable.gallery_image_error);
            } 
            else if (!TextUtils.isEmpty(imageLocal))
            {
                
                // The full local image is decoded at the width and height the helper computes for
                // a thumbnail. The attachment is passed along to the loader's callback.
                Map<String, Integer> sizeMap = ImageUtil.getThumbnailResize(imageLocal);
                ImageSize imageSize = new ImageSize((int) sizeMap.get("width"), (int) sizeMap.get("height"));
                ImageUtil.imageLoaderDisplayByPathWithSizeAndCallback(TAG, imageview, imageLocal, imageSize, attach, R.drawable.gallery_image_error);
            } 
            else if (!TextUtils.isEmpty(thumbImageUrl))
            {
                // Remote images show the same error drawable while loading and on failure.
                Picasso.with(Freepp.context).load(thumbImageUrl).placeholder(R.drawable.gallery_image_error).error(R.drawable.gallery_image_error)
                .into(imageview);
            } 
            else if (!TextUtils.isEmpty(imageUrl))
            {
                Picasso.with(Freepp.context).load(imageUrl).placeholder(R.drawable.gallery_image_error).error(R.drawable.gallery_image_error).into(imageview);
            }
            
            this.addView(imageview);
            
        }
        // The label shows the total attachment count, not the number hidden. For example, 5
        // attachments show "5", which is coloured through an HTML font tag inserted into the
        // string resource.
        final int countLeft = objs.size();
        if (objs.size() > DEFAULT_SHOW_REPLY_COUNT)
        {
            
            TextView moreTv = new TextView(m_context);
            moreTv.setPadding(DeviceUtil.dip2px(m_context, 6), 0, 0, 0);
            moreTv.setTextSize(13);
            moreTv.setTextColor(m_context.getResources().getColor(R.color.trgb_ff8b8b8b));
            String tmp_text = "<font color='#ff8b8b8b'>" + countLeft + "</font>";
            moreTv.setText(Html.fromHtml(m_context.getString(R.string.STRID_067_030, tmp_text)));
            this.addView(moreTv);
        }
    }
    
}
