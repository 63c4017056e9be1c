/*
 * Feeds a grid of a moment's picture attachments, one thumbnail view per attachment, and opens the
 * gallery viewer at the tapped index. Each row is drawn blank first and then filled by Picasso
 * from a local thumbnail or a local full image. When neither exists but a thumbnail URL does,
 * MomentsManager is asked to download the thumbnail. The adapter itself is the click listener for
 * every picture and reads the index from a tag on the view.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsWindowsScanActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class AttachMultiPictureAdapter extends BaseAdapter implements View.OnClickListener {

    private static String TAG = "AttachMultiPictureAdapter";
    private Context m_context;
    private List<Attachment> m_pictureList;
    private MomentAdapter m_adapter;
    private Moment m_moment;
    /**
     * Static, so one drawable is shared by all adapters; each constructor replaces it with a new
     * one.
     */
    private static Drawable blankColor;

    public void setBaseAdapter(MomentAdapter adapter) {
        m_adapter = adapter;
    }

    public AttachMultiPictureAdapter(Context context, Moment moment, List<Attachment> pictureList) {
        m_context = context;
        m_pictureList = pictureList;
        m_moment = moment;
        blankColor = createBlankColor();
    }

    /**
     * Paints the whole canvas light gray; rows show it as the placeholder before any image
     * arrives.
     */
    private static Drawable createBlankColor() {
        return new Drawable() {

            public void setAlpha(int alpha) {

            }

            public void setColorFilter(ColorFilter cf) {

            }

            public int getOpacity() {
                return 0;
            }

            public void draw(Canvas canvas) {
                canvas.drawColor(Color.parseColor("#FFEFEFEF"));
            }
        };
    }

    public int getCount() {
        return m_pictureList.size();
    }

    public Object getItem(int position) {
        return m_pictureList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the Holder stored in a recycled row's tag, so findViewById runs only when a new row
     * is inflated.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        View view = null;
        if (convertView == null) {
            holder = new Holder();
            view = LayoutInflater.from(m_context).inflate(R.layout.item_moments_main_sub_multi_picture_item, parent, false);
            holder.m_pictureImageView = (GalleryThumbnailsItemImageView) view.findViewById(R.id.iv_picture);
            view.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            view = convertView;
        }

        Attachment attachment = m_pictureList.get(position);
        // The position tag lets the shared onClick know which attachment was tapped; it is
        // rewritten on every bind because recycled rows move to new positions.
        holder.m_pictureImageView.setTag(R.id.AttachMultiPictureAdapter_position, new Integer(position));
        holder.m_pictureImageView.setOnClickListener(this);
        // Resetting to the blank drawable keeps a recycled row from showing the previous
        // attachment's picture while the new one loads, or at all when no source exists.
        holder.m_pictureImageView.setImageDrawable(blankColor);
        String pathThum = attachment.getThumbnailImageLocal();
        String path = attachment.getPathLocal();
        String urlThum = attachment.getThumbnailImagePath();
        // Sources are tried in order: local thumbnail, local full image, remote thumbnail URL;
        // when all three are empty the row stays blank.
        if (!TextUtils.isEmpty(pathThum)) {
            final String imageUri = "file://" + pathThum;
            Picasso.with(Freepp.context)
                    .load(imageUri)
                    .placeholder(R.drawable.message_detail_ico_picture)
                    .error(R.drawable.moment_default_picture)
                    .into(holder.m_pictureImageView);
        } else if (!TextUtils.isEmpty(path)) {
            Map<String, Integer> resize = ImageUtil.getThumbnailResize(path);
            new ImageSize(resize.get("width"), resize.get("height"));
            final String imageUri = "file://" + path;
            Picasso.with(Freepp.context)
                    .load(imageUri)
                    .placeholder(R.drawable.message_detail_ico_picture)
                    .error(R.drawable.moment_default_picture)
                    .into(holder.m_pictureImageView);

        } else if (!TextUtils.isEmpty(urlThum)) {
            // Cancelling stops a Picasso load started for this view's earlier position from
            // landing on it now that it shows a remote-only attachment.
            Picasso.with(Freepp.context).cancelRequest(holder.m_pictureImageView);
            Print.d("Moment Multi Pics", "No local image, start download img " + attachment.getThumbnailImagePath() + ".");
            MomentsManager.getInstance().retrieveThumbnail(attachment);
        }

        return view;
    }

    private static class Holder {
        private GalleryThumbnailsItemImageView m_pictureImageView;
    }

    @Override
    public void onClick(View view) {
        // m_context must be a BaseMomentsActivity; the cast fails for any other context.
        int position = (Integer) view.getTag(R.id.AttachMultiPictureAdapter_position);
        ((BaseMomentsActivity) m_context).hideKeyboard();
        Intent intent = new Intent(m_context, GalleryThumbnailsWindowsScanActivity.class);
        intent.putExtra("moment", m_moment);
        intent.putExtra("position", position);
        m_context.startActivity(intent);
    }

    /**
     * Only swaps the references; the caller has to call notifyDataSetChanged for the grid to
     * redraw.
     */
    public void updateData(Moment moment, List<Attachment> pictureList) {
        m_moment = moment;
        m_pictureList = pictureList;
    }

}
