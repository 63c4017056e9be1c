/*
 * Shows the files of one album as a grid of thumbnails, built from a list of SelectTransferFile
 * entries; video files get an extra action icon. Each cell has a checkbox whose checked state
 * follows a shared list of selected original paths. Check changes and image taps are passed by
 * file path to listeners set by the caller. As in the album adapter, the grid's scroll state
 * decides whether a thumbnail load is cache-only. Going idle rebinds the cells so they load
 * normally.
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
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.SelectTransferFile;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MassGalleryThumbnailsItemAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private String TAG = this.getClass().getSimpleName();
	private ArrayList<GalleryThumbnailsItemPath> m_childList;
	private boolean m_isScrolling = false;
	private Context m_context;
	private LayoutInflater m_Inflater;
	/**
	 * Position-to-checked map read by getSelectItems; the code shown never adds entries to it.
	 */
	private HashMap<Integer, Boolean> m_selectMap;
	private OnCheckBoxItemClickListenerible m_onCheckBoxItemClickListener;
	private OnImageViewItemClickListenerible m_onImageViewItemClickListener;
	/**
	 * Original paths of the selected files; a cell is checked when its file's path is in this
	 * list.
	 */
	private ArrayList<String> m_selectList;
	/**
	 * The cell data source: count, getItem and getView all index this list.
	 */
	private ArrayList<SelectTransferFile> mFileList;
	/**
	 * When true, the checkbox is hidden; when false, it is shown, until the hide at the end of
	 * getView.
	 */
	private boolean m_selectType;
	private GridView m_gridView;
	private Point m_point;

	@SuppressLint("UseSparseArrays")
	public MassGalleryThumbnailsItemAdapter(Context context,
			ArrayList<GalleryThumbnailsItemPath> childList,
			GridView gridview, ArrayList<String> selectList, boolean selectType,ArrayList<SelectTransferFile> fileList) {
		this.m_context = context;
		this.m_childList = childList;
		this.m_selectList = selectList;
		this.m_gridView = gridview;
		this.m_selectType = selectType;
		m_point = new Point(384, 384);
		this.m_selectMap = new HashMap<Integer, Boolean>();
		this.m_Inflater = LayoutInflater.from(context);
		mFileList = fileList;
	}

	@Override
	public int getCount() {
		// Sizes the grid from mFileList, not from the child path list passed to the constructor.
		return mFileList.size();
	}

	public boolean isScrolling() {
		return m_isScrolling;
	}

	@Override
	public Object getItem(int position) {

		return mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		
		final SelectTransferFile mSelectFile = mFileList.get(position);
		ViewHolder viewholder = null;
		if (convertview == null) {
			convertview = m_Inflater.inflate(
					R.layout.gallery_thumbnails_item_item, null);
			viewholder = new ViewHolder();
			viewholder.m_galleryItem = (GalleryThumbnailsItemImageView) convertview
					.findViewById(R.id.iv_gallery_child_image_item);
			viewholder.m_selectBox = (CheckBox) convertview
					.findViewById(R.id.chk_gallery_child_item);
			viewholder.mAction = (ImageView) convertview.findViewById(R.id.iv_action);
			viewholder.m_galleryItem
					.setOnMeasureListener(new GalleryThumbnailsItemImageView.OnMeasureSizeListener() {

						@Override
						public void onMeasureSize(int width, int height) {
							// The measure callback ignores the measured size and keeps every
							// request at 384 by 384.
							m_point.set(384, 384);
						}
					});
			convertview.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertview.getTag();
		}
		if (m_selectType) {
			viewholder.m_selectBox.setVisibility(View.GONE);
		} else {
			viewholder.m_selectBox.setVisibility(View.VISIBLE);
		}
		
		viewholder.m_galleryItem.setTag(mSelectFile.getOrigiPath());
		// The checkbox carries its current position, so the listener, which reads the tag when it
		// fires, reports the file this recycled view now shows.
		viewholder.m_selectBox.setTag(Integer.valueOf(position));
		final ViewHolder m_viewHolder = viewholder;
		// The listener is attached before setChecked runs below, so a check-state change made
		// during binding is also reported to m_onCheckBoxItemClickListener.
		viewholder.m_selectBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int position = (Integer) m_viewHolder.m_selectBox
								.getTag();
						// Nothing is reported when no listener is set or the tagged position is
						// past the end of mFileList.
						if (mFileList != null
								&& m_onCheckBoxItemClickListener != null
								&& position < mFileList.size()) {
							m_onCheckBoxItemClickListener.onCheckBoxItemClick(
									m_viewHolder.m_selectBox, mFileList.get(position).getOrigiPath(),
									m_viewHolder.m_selectBox.isChecked());
						}
					}
				});
		if (isInSelectedDataList(mSelectFile.getOrigiPath())) {
			viewholder.m_selectBox.setChecked(true);
		} else {

			viewholder.m_selectBox.setChecked(false);
			
		}
		viewholder.m_galleryItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No null check here, so setOnImageViewItemClickListener must be called before any
				// thumbnail can be tapped.
				m_onImageViewItemClickListener.onImageViewItemClick(
						m_viewHolder.m_galleryItem,mSelectFile.getOrigiPath(), position);
			}
		});
		
		if (m_selectList.contains(mSelectFile.getOrigiPath())) {
			if (!viewholder.m_selectBox.isChecked()) {
				viewholder.m_selectBox.setChecked(true);
			}
		}
		//显示视频类型
		if(mSelectFile.getType().equals("video")){
			// Only a file whose type equals "video" shows the action icon; getType must not return
			// null, since equals is called on it.
			viewholder.mAction.setVisibility(View.VISIBLE);
		}else{
			viewholder.mAction.setVisibility(View.GONE);
		}
			
		loadItemImage(mSelectFile.getOrigiPath(), mSelectFile.getThumbPath(), 
				viewholder.m_galleryItem, m_point);
		// Each bound cell ends with its checkbox hidden, whatever the m_selectType branch chose
		// above.
		viewholder.m_selectBox.setVisibility(View.GONE);
		return convertview;
	}

	private void loadItemImage(String filepath,String thumb_path,
			GalleryThumbnailsItemImageView imageview, Point point) {

		ImageRequest imageRequest = new ImageRequest();
		imageRequest.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB;
		imageRequest.key = filepath;
		imageRequest.thumb_path = thumb_path;
		imageRequest.imageWidth = point.x;
		imageRequest.imageHeight = point.y;
		imageRequest.view = imageview;
		// While the grid is scrolling, only a cache hit is drawn and a miss shows the error
		// drawable.
		if (m_isScrolling) {
			Print.d(TAG, "onScroolint.......");
			ImageResult imageResult = ImageAsyncLoader.queryCache(imageRequest);
			if (imageResult != null && imageResult.getBitmap() != null) {
				imageview.setImageDrawable(imageResult.newDrawable(m_context));
			} else {
				imageview.setImageResource(R.drawable.gallery_image_error_item);
			}
		} else {
			ImageResult imageResult = ImageAsyncLoader
					.sendPendingRequestQuryCache(imageRequest);
			if (imageResult != null && imageResult.getBitmap() != null) {
				// On this path the bitmap is set directly, while the scrolling path wraps it with
				// newDrawable.
				imageview.setImageBitmap(imageResult.getBitmap());
			} else {
				imageview.setImageResource(R.drawable.gallery_image_error_item);
			}
		}
	}

	// 选中监听
	public void setOnCheckBoxItemClickListener(
			OnCheckBoxItemClickListenerible onCheckBoxItemClickListener) {
		this.m_onCheckBoxItemClickListener = onCheckBoxItemClickListener;
	}

	public void setOnImageViewItemClickListener(
			OnImageViewItemClickListenerible onImageViewItemClickListener) {
		this.m_onImageViewItemClickListener = onImageViewItemClickListener;
	}


	
	/**
	 * Linear scan comparing each stored path with equals, so entries in m_selectList must not be
	 * null; an empty list gives false.
	 */
	private boolean isInSelectedDataList(String path){
		for (int i = 0; i < m_selectList.size(); i++) {
			if (m_selectList.get(i).equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the keys whose value is true, in HashMap iteration order rather than sorted.
	 */
	public ArrayList<Integer> getSelectItems() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> entry : m_selectMap.entrySet()) {
			if (entry.getValue() == true) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Idle clears the flag and rebinds, so thumbnails skipped during a touch scroll or fling
		// are requested then.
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Receives the checkbox, the file's original path and its new checked state.
	 */
	public interface OnCheckBoxItemClickListenerible {
		public void onCheckBoxItemClick(CheckBox root, String filepath,
				boolean isChecked);
	}

	/**
	 * Receives the tapped image view, the file's original path and the cell position.
	 */
	public interface OnImageViewItemClickListenerible {
		public void onImageViewItemClick(GalleryThumbnailsItemImageView root, String filepath,
				int position);
	}

	/**
	 * Cached per recycled cell view through setTag, so getView looks up its views only once per
	 * inflated layout.
	 */
	public static class ViewHolder {
		public GalleryThumbnailsItemImageView m_galleryItem;
		public CheckBox m_selectBox;
		public ImageView mAction;
	}

}
