/*
 * Adapter for a grid of thumbnails. Each cell is an ImageView filled by decoding an asset file,
 * and a cell is framed when its file name ends the path given as the current selection. The path
 * list and the selection are fixed when the adapter is built.
 */
package com.elvefen.faces.android.ui.becomes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Grid of the chat background thumbnails, read from the app's assets by path (for example
 * "recommendimgs/thumb/a.jpg"). The cell of the background now in use is framed.
 */
public class BgImgAdapter extends BaseAdapter {

    private static final String TAG = BgImgAdapter.class.getSimpleName();

    private final Context mContext;

    private final List<String> mThumbPaths;

    /**
     * May be null, and then no cell is framed. It may be a full path, since only its ending is
     * compared.
     */
    private final String mSelectedPath;

    public BgImgAdapter(Context context, List<String> thumbPaths, String selectedPath) {
        mContext = context;
        mThumbPaths = thumbPaths;
        mSelectedPath = selectedPath;
    }

    @Override
    public int getCount() {
        return mThumbPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view is reused as it is; only a new one gets the scale type and the
        // full-width, content-height layout.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        String path = mThumbPaths.get(position);
        // The asset is decoded on every bind, with no cache. A null from loadAsset leaves the cell
        // empty.
        imageView.setImageBitmap(loadAsset(path));
        // Compares by file name: selection "/x/bg/a.jpg" against thumbnail
        // "recommendimgs/thumb/a.jpg" gives "a.jpg", which the selection ends with, so the cell is
        // framed.
        boolean selected = mSelectedPath != null && mSelectedPath.endsWith(fileName(path));
        int frame = selected ? 6 : 0;
        // Both branches set padding and background, so a recycled view that was framed gets
        // cleared. The 6-pixel padding over a white background draws the frame.
        imageView.setPadding(frame, frame, frame, frame);
        imageView.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
        return imageView;
    }

    private static String fileName(String path) {
        // With no '/', lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private Bitmap loadAsset(String path) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "no background thumbnail " + path);
            // The caller sets this null as the bitmap.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
