/*
 * Shows the first attachment of a moment as one image inside a list row, and opens a gallery
 * screen for that moment when the image is tapped. The constructor finds the image view in the
 * wrapped MomentItem's view and, only when isShow is true, makes it visible and registers the
 * click listener. setItemContent first lets the wrapped item bind its shared content, then loads a
 * local thumbnail, else the local original, else asks MomentsManager to fetch the remote
 * thumbnail. Position, item view and audio playback are passed straight to the wrapped item.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsWindowsScanActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class MomentItemWithSinglePicture extends MomentAttachment implements
		View.OnClickListener {

	private String TAG = getClass().getSimpleName();

	private Context m_context;

	private GalleryThumbnailsItemImageView m_singlePictureImageView;

	private Moment m_moment;

	@SuppressWarnings("unused")
	private boolean m_isShow;

	private MomentItem m_momentItem;

	/**
	 * isShow fixes the view's visibility once, here; setItemContent never changes visibility and
	 * only skips loading when hidden.
	 */
	public MomentItemWithSinglePicture(Context context, MomentItem item,
			boolean isShow) {
		// Logic.
		m_isShow = isShow;
		m_context = context;
		m_momentItem = item;

		// UI related.
		m_singlePictureImageView = (GalleryThumbnailsItemImageView) item
				.getItemView().findViewById(R.id.iv_single_picture);

		if (isShow) {
			m_singlePictureImageView.setVisibility(View.VISIBLE);
			setListener();
		} else {
			m_singlePictureImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public String getDescription() {
		String superDes = super.getDescription();
		return superDes + "，type is single picture";
	}

	private void setListener() {
		m_singlePictureImageView.setOnClickListener(this);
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

		// The cast throws ClassCastException if an adapter passes a BaseMoment that is not a
		// Moment.
		Moment moment = (Moment) baseMoment;
		m_moment = moment;

		String localImagePatch = "";
		String localOriPic = "";
		String imagePatch = "";
		// With a null moment or an empty attachment list all three paths stay empty, so none of
		// the load branches below run.
		if (null != m_moment && m_moment.getAttachList().size() > 0) {
			localImagePatch = moment.getAttachList().get(0).getThumbnailImageLocal();
			localOriPic = moment.getAttachList().get(0).getPathLocal();
			imagePatch = moment.getAttachList().get(0).getThumbnailImagePath();
		}

		if (!m_isShow) {
			return;
		}

		DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
		// Converts pixels to dp, e.g. 1920 px at density 3.0 gives 640 dp; getWidth() is 0 until
		// rl_background has been laid out.
		long dpHeight = Math.round(metrics.heightPixels / metrics.density);
		RelativeLayout rlLayout = (RelativeLayout) m_momentItem.getItemView()
				.findViewById(R.id.rl_background);
		long dpWidth = Math.round(rlLayout.getWidth() / metrics.density);

		if (!TextUtils.isEmpty(localImagePatch)) {
			String localUrl = "file://" + localImagePatch;
			// RGB_565 stores 2 bytes per pixel instead of 4, and the same default drawable shows
			// while loading and on failure.
			Picasso.with(Freepp.context)
                    .load(localUrl)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.moment_default_picture)
                    .error(R.drawable.moment_default_picture)
                    .into(m_singlePictureImageView);
		} else if (!TextUtils.isEmpty(localOriPic)) {
			Map<String,Integer> perfectImage = ImageUtil.getThumbnailResize(localOriPic);
			// Map.get returns null for a missing key, and unboxing that null into the ImageSize
			// constructor would throw NullPointerException.
			ImageSize imageSize = new ImageSize(perfectImage.get("width"),perfectImage.get("height"));
			String localUrl = "file://" + localOriPic;
			Picasso.with(Freepp.context)
					.load(localUrl)
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.drawable.moment_default_picture)
					.error(R.drawable.moment_default_picture)
					.into(m_singlePictureImageView);
		}

		else if (!TextUtils.isEmpty(imagePatch)) {
			// Only a remote thumbnail is known, so this bind leaves the view untouched and just
			// asks the manager to retrieve it.
			Print.d("Moment Single Picture", "No local image, start download img " + moment.getAttachList().get(0) + ".");
			MomentsManager.getInstance().retrieveThumbnail(moment.getAttachList().get(0));
		}
	}

	@Override
	public void playAudio() {
		m_momentItem.playAudio();
	}

	@Override
	public void onClick(View view) {
		((BaseMomentsActivity) m_context).hideKeyboard();
		Intent mIntent = new Intent(m_context, GalleryThumbnailsWindowsScanActivity.class);
		// m_moment is null if no bind has happened yet, and the gallery reads it under the key
		// "moment".
		mIntent.putExtra("moment", m_moment);
		m_context.startActivity(mIntent);
	}
}
