/*
 * Backs a grid of gallery thumbnails, each cell an image plus a check box, from a caller-owned
 * list of path items and a caller-owned list of selected original paths. getView binds a new or
 * recycled cell, restores its checked state from the selected list, wires click and check
 * callbacks to the two listener interfaces, and calls loadItemImage for a bitmap.
 * onScrollStateChanged toggles m_isScrolling, which loadItemImage reads to choose between a
 * cache-only lookup while scrolling and a pending-request lookup at rest. Going idle calls
 * notifyDataSetChanged so visible cells are bound again in idle mode. The flag only changes if the
 * caller registers this adapter as the grid's scroll listener, which the constructor does not do.
 */
package com.elvefen.faces.android.ui.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ConvGalleryGridViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private String TAG = getClass().getSimpleName();

    private Context  m_context;
    private GridView m_gridView;
    private boolean  m_isScrolling    = false;
    /**
     * Width and height sent with every image request; it starts at 384 by 384, and the measure
     * callback in getView sets it back to those same values.
     */
    private Point    m_point;
    /**
     * When true, getView hides the check box of every cell; when false, it shows it.
     */
    private boolean  m_selectType;
    private ArrayList<GalleryThumbnailsItemPath> m_childList;
    /**
     * Original paths that count as selected; the field holds the caller's list itself, so changes
     * the caller makes appear at the next bind.
     */
    private ArrayList<String>                    m_selectList;
    /**
     * Position-to-flag map that getSelectItems reads.
     */
    private HashMap<Integer, Boolean>            m_selectMap;

    private LayoutInflater                       m_Inflater;

    public ConvGalleryGridViewAdapter(Context context, ArrayList<GalleryThumbnailsItemPath> childList, GridView gridView, ArrayList<String> selectList, boolean selectType) {
        m_context = context;
        m_childList = childList;
        m_selectList = selectList;
        m_gridView = gridView;
        m_selectType = selectType;

        m_point = new Point(384, 384);
        m_selectMap = new HashMap<Integer, Boolean>();
        m_Inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return m_childList.size();
    }

    public boolean isScrolling() {
        return m_isScrolling;
    }

    @Override
    public Object getItem(int position) {
        return m_childList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("null")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int postion = position;
        GalleryThumbnailsItemPath chlidPath = m_childList.get(position);
        final ViewHolder m_viewHolder;
        // View-holder pattern: a new cell is inflated and its two child views are looked up once
        // and stored in the tag. A recycled cell just returns its holder, so everything below must
        // reset each per-item property, because the view may still show an earlier item.
        if (convertView == null) {
            convertView = m_Inflater.inflate(R.layout.gallery_thumbnails_item_item, null);
            m_viewHolder = new ViewHolder();
            m_viewHolder.m_galleryItem = (GalleryThumbnailsItemImageView) convertView.findViewById(R.id.iv_gallery_child_image_item);
            m_viewHolder.m_selectBox = (CheckBox) convertView.findViewById(R.id.chk_gallery_child_item);

            m_viewHolder.m_galleryItem.setOnMeasureListener(new GalleryThumbnailsItemImageView.OnMeasureSizeListener() {

                @Override
                public void onMeasureSize(int w, int h) {
                    m_point.set(384, 384);
                }
            });

            convertView.setTag(m_viewHolder);
        } else {
            m_viewHolder = (ViewHolder) convertView.getTag();
        }

        if (m_selectType) {
            m_viewHolder.m_selectBox.setVisibility(View.GONE);
        } else {
            m_viewHolder.m_selectBox.setVisibility(View.VISIBLE);
        }
        m_viewHolder.m_galleryItem.setTag(chlidPath.getOrginImage());
        // The position is kept in the tag rather than captured, so the check callback reads the
        // position the cell shows when the callback fires.
        m_viewHolder.m_selectBox.setTag(position);
        final ViewHolder holder = m_viewHolder;
        // Attached before the checked state is restored below, so that setChecked call also
        // reaches the listener whenever it actually flips the box; setChecked only notifies on a
        // change.
        m_viewHolder.m_selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (Integer) (holder.m_selectBox.getTag());
                // Reports only when a listener is set and the tagged position is still inside the
                // list; for example, position 5 is skipped once the list has shrunk to 5 items.
                if (null != m_childList && null != m_onCheckBoxItemClickListener && position < m_childList.size()) {
                    m_onCheckBoxItemClickListener.onCheckBoxItemClick(holder.m_selectBox, m_childList.get(position).getOrginImage(), holder.m_selectBox.isChecked());
                }
            }
        });

        if (isInSelectedDataList(chlidPath.getOrginImage())) {
            m_viewHolder.m_selectBox.setChecked(true);
        } else {
            m_viewHolder.m_selectBox.setChecked(false);
        }
        m_viewHolder.m_galleryItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; each bind replaces the listener, so a
                // recycled cell reports the item it now shows.
                m_onImageViewItemClickListener.onImageViewItemClick(holder.m_galleryItem, chlidPath.getOrginImage(), postion);
            }
        });

        if (m_selectList.contains(chlidPath.getOrginImage())) {
            if (!m_viewHolder.m_selectBox.isChecked()) {
                m_viewHolder.m_selectBox.setChecked(true);
            }
        }

        // Every bind requests the image again, so a cell that scrolls back into view goes through
        // the lookup once more.
        loadItemImage(chlidPath.getOrginImage(), chlidPath.getThumbImages(), m_viewHolder.m_galleryItem, m_point);
        return convertView;
    }

    public static class ViewHolder {
        public GalleryThumbnailsItemImageView m_galleryItem;
        public CheckBox                       m_selectBox;
    }

    private OnCheckBoxItemClickListenerible  m_onCheckBoxItemClickListener;

    public interface OnCheckBoxItemClickListenerible {
        public void onCheckBoxItemClick(CheckBox checkbox, String orginpath, boolean isChecked);
    }

    public void setOnCheckBoxItemClickListener(OnCheckBoxItemClickListenerible listener) {
        m_onCheckBoxItemClickListener = listener;
    }

    private OnImageViewItemClickListenerible m_onImageViewItemClickListener;

    public interface OnImageViewItemClickListenerible {
        public void onImageViewItemClick(GalleryThumbnailsItemImageView imageview, String orginpath, int position);
    }

    public void setOnImageViewItemClickListener(OnImageViewItemClickListenerible listener) {
        m_onImageViewItemClickListener = listener;
    }

    /** check if is In SelectList **/
    private boolean isInSelectedDataList(String selectedString) {
        // Linear scan with equals, costing up to one comparison per selected path.
        for (int i = 0; i < m_selectList.size(); i++) {
            if (m_selectList.get(i).equals(selectedString)) {
                return true;
            }
        }
        return false;
    }

    /** return select items **/
    public ArrayList<Integer> getSelectItems() {
        // Collects the keys whose flag is true, in the HashMap's iteration order, which need not
        // follow position order.
        ArrayList<Integer> selectList = new ArrayList<Integer>();
        Iterator<Map.Entry<Integer, Boolean>> iterator = m_selectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (entry.getValue()) {
                selectList.add(entry.getKey());
            }
        }
        return selectList;
    }

    /** load item image **/
    private void loadItemImage(String orginpath, String thumb_path, GalleryThumbnailsItemImageView imageview, Point point) {
        ImageRequest req = new ImageRequest();
        req.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB;
        req.key = orginpath;
        req.thumb_path = thumb_path;
        req.imageWidth = point.x;
        req.imageHeight = point.y;
        req.view = imageview;

        // While scrolling, only the cache is asked and a miss shows the error placeholder at once;
        // the cell gets its real image when the idle refresh binds it again.
        if (m_isScrolling) {
            Print.d(TAG, "onScroolint.......");
            ImageResult result = ImageAsyncLoader.queryCache(req);
            if (result != null && result.getBitmap() != null) {
                imageview.setImageDrawable(result.newDrawable(m_context));
            } else {
                imageview.setImageResource(R.drawable.gallery_image_error_item);
            }
        } else {
            // At rest the lookup goes through the pending-request call; a null result, or one
            // without a bitmap, also shows the placeholder.
            ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(req);
            if (result != null && result.getBitmap() != null) {
                imageview.setImageBitmap(result.getBitmap());
            } else {
                imageview.setImageResource(R.drawable.gallery_image_error_item);
            }
        }
    }

    /** default method **/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle clears the flag before notifyDataSetChanged, so the rebind takes the non-scrolling
        // branch of loadItemImage. Fling and touch scroll both set the flag, and any other state
        // leaves it as it was.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Print.i(TAG, "SCROLL_STATE_IDLE");
            m_isScrolling = false;
            notifyDataSetChanged();
        } else if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
            Print.i(TAG, "SCROLL_STATE_FLING");
            m_isScrolling = true;
        } else if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            Print.i(TAG, "SCROLL_STATE_TOUCH_SCROLL");
            m_isScrolling = true;
        }
    }
}
