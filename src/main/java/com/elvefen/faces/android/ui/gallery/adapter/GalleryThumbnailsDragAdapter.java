/*
 * BaseAdapter for the drag-to-reorder grid of picked pictures. getView loads each path's thumbnail
 * through GalleryAsyncImageLoader, or draws the add icon for the IMG_ADD_BTN entry. During a drag
 * the grid turns setShowDropItem off and calls reorderItems as the cell moves. reorderItems moves
 * the path, hides the cell at its new index and puts the picker's image list in the same order.
 * setShowDropItem(true) shows all cells again.
 */
package com.elvefen.faces.android.ui.gallery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsDragGridView;
import com.elvefen.faces.android.utility.GalleryAsyncImageLoader;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.util.ArrayList;

/**
 * Adapter of the picked-pictures grid (GalleryThumbnailsDragGridView) on the post screens: one cell
 * per picture path, and the "IMG_ADD_BTN" entry, which the screens keep last while there is room,
 * as the add cell. The grid hides the dragged cell and asks here for the reorder when it is dropped.
 */
public class GalleryThumbnailsDragAdapter extends BaseAdapter {

    /** The screens' add-cell entry; the grid compares it by reference, so the screens' literal is used. */
    private static final String IMG_ADD_BTN = "IMG_ADD_BTN";

    private ArrayList<String> m_list;
    private GalleryAsyncImageLoader m_asyncImageLoader;
    private CameraSdkParameterInfo m_parameterInfo;
    private LayoutInflater m_inflater;
    /**
     * Passed to every loadNativeImage call.
     */
    private Point m_point = new Point(200, 200);

    /** false while a cell is dragged: the cell at m_hidePosition stays invisible */
    private boolean m_showDropItem = true;
    /**
     * Set by reorderItems to the dragged picture's current index, and reset only when
     * setShowDropItem(true) ends the drag.
     */
    private int m_hidePosition = AdapterView.INVALID_POSITION;

    /**
     * @param gridView the grid that shows this adapter; it calls back here while a cell is dragged
     * @param imageLoader loader of the thumbnails; null makes one for this grid
     * @param parameterInfo the picker's parameters, whose image list follows the grid's order
     */
    public GalleryThumbnailsDragAdapter(Context context, GalleryThumbnailsDragGridView gridView, ArrayList<String> list,
            GalleryAsyncImageLoader imageLoader, CameraSdkParameterInfo parameterInfo) {
        m_list = list;
        m_asyncImageLoader = imageLoader != null ? imageLoader : new GalleryAsyncImageLoader(context);
        m_parameterInfo = parameterInfo;
        m_inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces both references without a notify; the caller must refresh the grid.
     */
    public void setData(ArrayList<String> list, CameraSdkParameterInfo parameterInfo) {
        m_list = list;
        m_parameterInfo = parameterInfo;
    }

    public void setShowDropItem(boolean show) {
        m_showDropItem = show;
        if (show) {
            m_hidePosition = AdapterView.INVALID_POSITION;
        }
    }

    /**
     * Moves the picture at from to position to; the cell now there is the dragged one, so it stays
     * hidden until the drop. The picker's image list is put in the same order.
     */
    public void reorderItems(int from, int to) {
        if (from < 0 || to < 0 || from >= m_list.size() || to >= m_list.size()) {
            return;
        }
        // Example: in [a, b, c, IMG_ADD_BTN] with from 0 and to 2, removing a gives [b, c,
        // IMG_ADD_BTN]. Inserting it at 2 gives [b, c, a, IMG_ADD_BTN], and cell 2 is then hidden.
        String item = m_list.remove(from);
        m_list.add(to, item);
        m_hidePosition = to;

        if (m_parameterInfo != null && m_parameterInfo.getImage_list() != null) {
            ArrayList<String> images = m_parameterInfo.getImage_list();
            ArrayList<String> ordered = new ArrayList<String>();
            // Takes the grid's paths that the picker also has, in grid order; entries the picker
            // does not have are skipped.
            for (String path : m_list) {
                if (images.contains(path)) {
                    ordered.add(path);
                }
            }
            // Picker paths missing from the grid are kept, appended after the others in their old
            // order.
            for (String path : images) {
                if (!ordered.contains(path)) {
                    ordered.add(path);
                }
            }
            m_parameterInfo.setImage_list(ordered);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_list == null ? 0 : m_list.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not handle a null list.
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when reorderItems moves a picture.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.gallery_thumbnails_drag_item, parent, false);
        }
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_drag_item);
        final String path = m_list.get(position);
        // The tag records which path the cell shows now; the load callback compares against it.
        imageView.setTag(path);

        if (IMG_ADD_BTN.equals(path)) {
            imageView.setImageResource(R.drawable.ic_title_add_normal);
        } else {
            Bitmap bitmap = m_asyncImageLoader.loadNativeImage(path, m_point, false, new GalleryAsyncImageLoader.NativeImageible() {
                @Override
                public void onImageLoader(Bitmap bitmap, String loadedPath) {
                    // The cell may have been reused for another picture meanwhile.
                    if (loadedPath.equals(imageView.getTag())) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(R.drawable.gallery_image_error_item);
                        }
                    }
                }
            });
            // A synchronous result is shown at once. A null result shows the error picture until
            // the callback, if it brings a bitmap, replaces it.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.gallery_image_error_item);
            }
        }

        // Set on every bind because a recycled cell may have been hidden before. Only the hidden
        // position is invisible, and only during a drag.
        convertView.setVisibility(!m_showDropItem && position == m_hidePosition ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
