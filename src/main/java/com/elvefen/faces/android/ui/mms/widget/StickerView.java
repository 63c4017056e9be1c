/*
 * mThumbnailPath holds the path last requested; asyLoadThumbnail clears the image, decodes the
 * file on an AsyncTask and, back on the UI thread, shows the bitmap only if that path is still
 * current. startAnim and stopAnim act only when the current drawable is an AnimationDrawable and
 * otherwise do nothing, e.g. while a thumbnail bitmap is shown.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a sticker: a thumbnail loaded off the UI thread in the sticker panels, or the sticker's
 * drawable, whose frames (an AnimationDrawable of a ".ani" sticker) run between startAnim and
 * stopAnim.
 */
public class StickerView extends ImageView {

	private String mThumbnailPath;

	public StickerView(Context context) {
		super(context);
	}

	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Decodes the thumbnail in the background and shows it, unless the view was bound to another
	 * path meanwhile (grid cells are recycled).
	 */
	public void asyLoadThumbnail(final String path) {
		mThumbnailPath = path;
		// Cleared at once so a reused cell does not show its previous sticker while the new one
		// decodes.
		setImageDrawable(null);
		// An empty path leaves the view blank and starts no task.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapFactory.decodeFile(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap means the file could not be decoded, and the view stays empty.
				if (bitmap != null && TextUtils.equals(path, mThumbnailPath)) {
					setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	public void startAnim() {
		Drawable drawable = getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	public void stopAnim() {
		Drawable drawable = getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).stop();
		}
	}
}
