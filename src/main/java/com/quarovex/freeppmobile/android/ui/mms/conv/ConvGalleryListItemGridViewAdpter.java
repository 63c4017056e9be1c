/*
 * Adapter for one month's grid of image cells. Each cell shows a message's image and, in select
 * mode, a checkbox whose state is read from and written to the selection list held by
 * ConvGalleryActivity, so the context passed in must be that activity. Checking stops once 20 are
 * selected, and tapping an image opens ViewImageActivity at that message's position in the
 * conversation. Each getView asks ImageAsyncLoader's cache for the image and shows an error
 * drawable when none is ready.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.quarovex.freeppmobile.android.ui.mms.ViewImageActivity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * this class is gallery List child Adapter.
 * every child item data is Thumb_imageView
 */
public class ConvGalleryListItemGridViewAdpter extends BaseAdapter {

	private String TAG = this.getClass().getSimpleName();
	private Context m_context;
	private ArrayList<BaseMsg> m_childList;
	/**
	 * Width and height requested when the full image must be loaded because the message has no
	 * thumbnail.
	 */
	private Point m_point;
	/**
	 * Checkbox visibility for every cell; it stays fixed for this adapter, because the outer
	 * adapter builds a new one when the mode changes.
	 */
	private boolean m_selectType = false;
	private LayoutInflater m_Inflater;

	public ConvGalleryListItemGridViewAdpter(Context context, ArrayList<BaseMsg> list, boolean selectmod) {
		m_context = context;
		m_childList = list;
		m_point = new Point(384, 384);
		m_Inflater = LayoutInflater.from(context);
		this.m_selectType = selectmod;
	}

	@Override
	public int getCount() {
		return m_childList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_childList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BaseMsg chlid = m_childList.get(position);
		ViewHolder m_viewHolder = null;
		if (convertView == null) {
			convertView = m_Inflater.inflate(R.layout.gallery_thumbnails_item_item, null);
			m_viewHolder = new ViewHolder();
			// item data : 1.URI  2.selected
			m_viewHolder.m_galleryItem = (GalleryThumbnailsItemImageView) convertView.findViewById(R.id.iv_gallery_child_image_item);
			m_viewHolder.m_selectBox = (CheckBox) convertView.findViewById(R.id.chk_gallery_child_item);
			convertView.setTag(m_viewHolder);
		} else {
			m_viewHolder = (ViewHolder) convertView.getTag();
		}
		if (m_selectType) {
			m_viewHolder.m_selectBox.setVisibility(View.VISIBLE);
		} else {
			m_viewHolder.m_selectBox.setVisibility(View.GONE);
		}
		// Both tags are reset to the current message's serial number on each bind, replacing those
		// of the cell's previous message.
		m_viewHolder.m_galleryItem.setTag(chlid.msgSerialNum);
		m_viewHolder.m_selectBox.setTag(chlid.msgSerialNum);
		// The listener left by a recycled view is removed and the check state is set before the
		// new listener is attached; otherwise a listener would fire and change the selection.
		m_viewHolder.m_selectBox.setOnCheckedChangeListener(null);
		// The checked state comes from the activity's live selection list, so a selection survives
		// cell recycling and grid rebuilds.
		if (((ConvGalleryActivity) m_context).getSelectListData().contains(chlid)) {
			m_viewHolder.m_selectBox.setChecked(true);
		} else {
			m_viewHolder.m_selectBox.setChecked(false);
		}
		final ViewHolder holder = m_viewHolder;
		m_viewHolder.m_selectBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// With 20 already selected, the box is unchecked again instead; that
					// setChecked(false) fires this listener once more with isChecked false, and
					// unselect then finds nothing to remove.
					if (20 <= ((ConvGalleryActivity) m_context).getSelectListData().size()) {
						holder.m_selectBox.setChecked(false);
					}else{
						((ConvGalleryActivity) m_context).selected(chlid);
					}
				}else{
					((ConvGalleryActivity) m_context).unselect(chlid);
				}
			}
		});
		// A tap on the image opens the viewer whether or not select mode is on.
		m_viewHolder.m_galleryItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Print.i(TAG, "Gallery GridView Item Click   Msg=" + String.valueOf(chlid));
			    startViewImageActivity(chlid);
			}
		});

		loadItemImage(chlid, m_viewHolder.m_galleryItem);

		return convertView;
	}

	/**
	 * Queries the conversation's image messages again on the calling thread to find this message's
	 * position with indexOf, which relies on BaseMsg equality; when it is not found, index 0 is
	 * sent. The bundle also carries the conversation id, serial number and file path.
	 */
	private void startViewImageActivity(BaseMsg msg) {
		Intent intent = new Intent(m_context, ViewImageActivity.class);
		Bundle bundle = new Bundle();
		List<BaseMsg> list = MmsManager.getInstance().queryImageMessages(msg.convId);
		int index = list.indexOf(msg);
		if (index == -1)
			index = 0;
		bundle.putString("conv_id", msg.convId);
		bundle.putString("message_id", msg.msgSerialNum);
		bundle.putString("image_path", msg.filePath);
		bundle.putInt("message_id_index", index);
		intent.putExtras(bundle);
		m_context.startActivity(intent);
	}

	/**
	 * A message with no thumbPath uses its filePath with the m_point size and a different request
	 * type; a message with neither path returns before any image is set on the view.
	 */
	private void loadItemImage(BaseMsg msg, GalleryThumbnailsItemImageView galleryItem) {
		ImageResult result = null;
		ImageRequest req = new ImageRequest();
		File msg_imagefile;
		if(TextUtils.isEmpty(msg.thumbPath)) {
			// no thumbnail: load the full image scaled to m_point
			req.type = 510;
			req.key = msg.filePath;
			req.imageHeight = m_point.y;
			req.imageWidth = m_point.x;
			if(TextUtils.isEmpty(msg.filePath))
				return ;
			msg_imagefile = new File(msg.filePath);
		}else {
			req.type = 509;
			req.key = msg.thumbPath;
			msg_imagefile = new File(msg.thumbPath);
		}

		req.view = galleryItem;
		// The cache is queried only when the file exists; otherwise result stays null.
		if(msg_imagefile.exists()) {
			result = ImageAsyncLoader.sendPendingRequestQuryCache(req);
		}
		// A missing file, a cache miss or a result without a bitmap all show the error drawable.
		if (result == null||result.getBitmap() == null) {
			galleryItem.setImageResource(R.drawable.gallery_image_error_item);
		} else {
			galleryItem.setImageBitmap(result.getBitmap());
		}
	}

	/**
	 * Cell views kept in the convertView tag, so a recycled cell skips findViewById.
	 */
	public static class ViewHolder {
		public GalleryThumbnailsItemImageView m_galleryItem;
		public CheckBox m_selectBox;
	}

}
