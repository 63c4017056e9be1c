/*
 * Lets the user pick photos from one folder shown in a grid. It keeps a running selection that a
 * strip of small thumbnails at the bottom mirrors, and hands it back to the caller as an activity
 * result. The folder's items and any earlier selection arrive in the launching intent. Each check
 * in the grid goes through the adapter's checkbox listener into setCheckBox or removePath, which
 * keep the path list, the strip views and a per-folder count in step. Tapping a grid image or a
 * strip thumbnail opens a preview activity; onActivityResult adopts the selection that preview
 * returns and rebuilds the strip from it. Thumbnails are requested from ImageAsyncLoader, which
 * calls back into this activity once it is registered in onResume.
 */
package com.quarovex.freeppmobile.android.ui.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.gallery.adapter.GalleryThumbnailsItemAdapter;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryOptimizeGridView;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemImageView;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.quarovex.freeppmobile.android.utility.GalleryUtils;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both loader completion interfaces so that grid images (result type 515) and strip
 * thumbnails (type 511) are applied as they arrive; the same object also receives the commit and
 * back button clicks.
 */
public class GalleryThumbnailsItemActivity  extends BaseActivity implements View.OnClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, ImageAsyncLoader.ImageLoadedComplete{
	private String TAG = GalleryThumbnailsItemActivity.class.getSimpleName();
	/**相片预览的返回值回调*/
	public static int GALLERY_CHILD_DETIAL = 1;
	/**详细预览选择的相册预览的返回值回调*/
	public static int GALLERY_CHILD_SHOW = 2;
	/**  相册文件夹名字*/
	private String m_folderName;
	/** 改文件夹下的所有相片 */
	private ArrayList<GalleryThumbnailsItemPath> m_childPathList;
	/** 相片的所有地址 */
	private ArrayList<String> m_allPath;
	/** 是否结束此界面 */
	private boolean m_isFinish;
	/** 返回按钮 */
	private ImageView m_back;
	/** 提交全部选择相片 */
	private TextView m_commit;
	/**	总共的数量*/
	private TextView m_total;
	/**	/字符串*/
	private TextView m_sign;
	/**	标题*/
	private TextView m_title;
	/**	底部选择图片显示*/
	private LinearLayout m_selectImage;
	/**	底部Button*/
	private RelativeLayout m_layoutCommit;
	/**	底部栏*/
	private RelativeLayout m_selectBottom;
	/**
	 * Scroll container around m_selectImage; after a thumbnail is added it is scrolled to its
	 * right end so the newest pick stays in view.
	 */
	private HorizontalScrollView m_bottomScroll;
	/** 相册下的图片的GridView */
	private GalleryOptimizeGridView m_childGridView;
	/**	所有已选择图片没有重复性*/
	private ArrayList<String> m_selectedPhotos;
	/**	下方显示的所有View*/
	private HashMap<String, View> m_selectView;
	/**
	 * Maps a selected path to the ImageView inside its strip thumbnail, so a loader result
	 * carrying that path as key can set the bitmap; it holds the same keys as m_selectView and is
	 * cleared and filled alongside it.
	 */
	private HashMap<String, ImageView> m_selectImageView;
	/** 所有选择的相片地址 */
	private ArrayList<String> m_selectPath;
	/** 每个文件夹中所有已经选择相片的数量 */
	private HashMap<String, Integer> m_selectCountMap;
	/** 点击的已选图片在列表中的位置 */
	private int m_selectNo = 0;
	/** 底部已选缩略图的加载宽高 */
	private Point m_point;
	/** 点击标记 */
	private boolean m_isSelect;
	/** 图片的最大选择个数  默认9)*/
	private int m_selectMax;
	/** 图片选择的单双选  true Radio  false CheckBox*/
	private boolean m_selectType;
	/** 显示已经选择图片数量*/
	private TextView m_selectCount;
	/** 已经选择相片的相册的图片数*/
	private Integer m_selectPicture;
	/** 提示框*/
	private AlertDialog m_alertDialog;
	/** 是否正在滚动中 */
    private boolean m_isScrolling;
    /** 图片适配器 */
	private GalleryThumbnailsItemAdapter m_galleryChildAdapter;
	/**
	 * Order matters here: the strip is filled from the incoming selection before the adapter is
	 * built, so the adapter starts with m_selectedPhotos already holding those paths.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_thumbnails_item);
		m_childGridView = (GalleryOptimizeGridView) findViewById(R.id.grdview_gallery_child);
		m_selectImage = (LinearLayout) findViewById(R.id.lv_gallery_image_select);
		m_bottomScroll = (HorizontalScrollView) findViewById(R.id.scilVi_gallery_bottom);
		
		m_selectCount = (TextView) findViewById(R.id.tv_gallery_count);
		m_layoutCommit = (RelativeLayout) findViewById(R.id.layout_gallery_commit);
		m_back = (ImageView) findViewById(R.id.iv_gallery_back);
		m_commit = (TextView) findViewById(R.id.tv_gallery_commit);
		m_total = (TextView) findViewById(R.id.tv_gallery_total);
		m_sign = (TextView) findViewById(R.id.tv_gallery_sign);
		m_title = (TextView) findViewById(R.id.tv_gallery_title);
		m_selectBottom = (RelativeLayout) findViewById(R.id.rv_gallery_bottom);
		m_childPathList = new ArrayList<GalleryThumbnailsItemPath>();
		m_allPath = new ArrayList<String>();
		m_selectedPhotos = new ArrayList<String>();
		m_selectView = new HashMap<String, View>();
		m_selectImageView = new HashMap<String, ImageView>();
		m_selectPath = new ArrayList<String>();
		m_selectCountMap = new HashMap<String, Integer>();
		// Requested width and height of each strip thumbnail, passed to loadItemImage as
		// imageWidth and imageHeight.
		m_point = new Point(52, 52);
		// The selection list extra is optional; when it is absent the empty list created above is
		// kept, so m_selectPath is not null at this point.
		if(getIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST) != null){
			m_selectPath = getIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
		}
		m_childPathList = (ArrayList<GalleryThumbnailsItemPath>)getIntent().getSerializableExtra(GalleryUtils.GALLERY_FOLDER_DATA);
		// The count map is optional too; a missing extra keeps the empty map, and a later lookup
		// by folder name simply yields null.
		if ((HashMap<String, Integer>)getIntent().getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP) != null) {
			m_selectCountMap = (HashMap<String, Integer>)getIntent().getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
		}
		// Limit and mode come from app config, defaulting to 9 photos and multi-select (false); in
		// single-select mode the bottom strip and commit bar are hidden, since one tap returns at
		// once.
		m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 9);
		m_selectType = Freepp.getConfig().getBoolean("key.gallery.select.type", false);
		if(m_selectType){
			m_selectBottom.setVisibility(View.GONE);
		}else{
			m_selectBottom.setVisibility(View.VISIBLE);
		}
		// The commit bar reads as count / limit, for example 3 / 9, built from m_selectCount,
		// m_sign and m_total.
		m_total.setText(String.valueOf(m_selectMax));
		
		m_selectCount.setText(String.valueOf(m_selectPath.size()));
		// The folder name is the parent directory of the first item, e.g. a/Camera/x.jpg gives
		// Camera; with no items it stays null, and it is the key for this screen's entry in
		// m_selectCountMap.
		if (m_childPathList != null && m_childPathList.size() > 0) {
			m_folderName = new File(m_childPathList.get(0).getOrginImage()).getParentFile().getName();
		}
		m_title.setText(m_folderName);
		m_selectPicture = m_selectCountMap.get(m_folderName);
		if(m_selectPicture == null){
			m_selectPicture = 0;
		}
		// Earlier picks go into the strip through setSelectPicture, which neither re-adds them to
		// m_selectPath nor changes any folder count; with none, the commit bar starts greyed.
		if(m_selectPath.size() > 0){
			for (int i = 0; i < m_selectPath.size(); i++) {
				setSelectPicture(m_selectPath.get(i));
			}
		}else{
			changeCommitStatus(false);
		}
		// The same m_selectedPhotos object passed here is later cleared and refilled rather than
		// replaced, so the adapter's constructor argument stays the live strip list.
		m_galleryChildAdapter = new GalleryThumbnailsItemAdapter(this, m_childPathList, m_childGridView, m_selectedPhotos, m_selectType);
		m_childGridView.setAdapter(m_galleryChildAdapter);
		// The adapter also acts as the grid's scroll listener; its isScrolling() state is what the
		// loader callbacks check before applying any image.
		m_childGridView.setOnScrollListener(m_galleryChildAdapter);
		
		m_galleryChildAdapter.setOnCheckBoxItemClickListener(new GalleryThumbnailsItemAdapter.OnCheckBoxItemClickListenerible() {
			@Override
			public void onCheckBoxItemClick(CheckBox checkbox, String path, boolean isSelect) {
				// At the limit, a check on an already selected path is ignored, while a new path
				// is unchecked again and the limit dialog is shown; with a limit of 9 and 9
				// picked, checking a tenth photo leaves 9.
				if (m_selectPath.size() >= m_selectMax && isSelect) {
					if ((m_selectView.containsKey(path) && m_selectedPhotos.contains(path))
							|| m_selectPath.contains(path)) {
						//DO NOTHING
						return;
					}
					checkbox.setChecked(false);
					/*=================== 提示 ===================*/
					showDialog();
					return;
				} else {
					// Below the limit, a check on a path already in the strip is ignored so no
					// duplicate thumbnail is added; an uncheck removes the path only when both the
					// strip and m_selectedPhotos hold it.
					if (isSelect) {
						if(m_selectView.containsKey(path) || m_selectedPhotos.contains(path)){
							return;
						}else{
							setCheckBox(path);
						}
					} else {
						if (m_selectView.containsKey(path) && m_selectedPhotos.contains(path)) {
							removePath(path);
						}
						return;
					}
					return;
				}
			}
		});
		m_galleryChildAdapter.setOnImageViewItemClickListener(new GalleryThumbnailsItemAdapter.OnImageViewItemClickListenerible() {
			@Override
			public void onImageViewItemClick(GalleryThumbnailsItemImageView image, String path, int position) {
				// Single-select mode: the tapped path is appended and the result goes back at once
				// with the finish flag set.
				if(m_selectType){
					m_selectPath.add(path);
					m_selectCountMap.put(path, position);
					getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
					getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
					getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
					setResult(RESULT_OK, getIntent());
					finish();
				}else{
				// Multi-select mode: the preview opens at the tapped position with the whole
				// folder list, the selection and whether this photo is already in the strip; its
				// answer arrives in onActivityResult under GALLERY_CHILD_DETIAL.
				if(m_selectView.containsKey(path)){
					m_isSelect = true;
				}else{
					m_isSelect = false;
				}
				Intent m_intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsAllActivity.class);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, position);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_FOLDER, m_folderName);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_PATH, path);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT, m_isSelect);
				m_intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_LIST, m_childPathList);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
				startActivityForResult(m_intent, GALLERY_CHILD_DETIAL);
				}
			}
		});
		m_layoutCommit.setOnClickListener(this);
		m_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Commit returns the selection with the finish flag set, but only when at least one photo
		// is picked; the greyed look from changeCommitStatus is only visual, and this size check
		// is what blocks an empty commit.
		if(v == m_layoutCommit){
			if(m_selectPath.size() > 0){
				// The launching intent is reused as the result, so any extras it came with go back
				// too, overwritten only under the keys set here.
				getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
				getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}else if(v == m_back){
			// Back returns the current selection with the finish flag cleared, so the caller can
			// stay open and let the user keep picking; onBackPressed does the same.
			getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
			getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
			getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	/**
	 * Handles replies from both preview screens, which carry the edited selection, the count map
	 * and a finish flag; the returned list and map replace this screen's own, and the count label
	 * and grid are refreshed afterwards whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(GALLERY_CHILD_DETIAL == requestCode && resultCode == RESULT_OK){
			m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
			m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			m_selectCountMap = (HashMap<String, Integer>)data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
			// A finish flag from the preview is passed straight up to the caller so the whole
			// picker closes.
			if(m_isFinish){
				getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
				setResult(RESULT_OK, getIntent());
				finish();
			}else{
				// Otherwise the strip is rebuilt from scratch: its views and the three collections
				// are cleared, then one thumbnail is inflated per returned path in list order, so
				// the strip matches the returned list.
				m_selectImage.removeAllViews();
				m_selectedPhotos.clear();
				m_selectView.clear();
				m_selectImageView.clear();
				if(m_selectPath.size() != 0){
					changeCommitStatus(true);
					for (int i = 0; i < m_selectPath.size(); i++) {
						final String path = m_selectPath.get(i);
						View m_view = LayoutInflater.from(this).inflate(R.layout.gallery_choose_layout, m_selectImage, false);
						final ImageView m_choose = (ImageView) m_view.findViewById(R.id.iv_choose);
						final ImageView m_cover = (ImageView) m_view.findViewById(R.id.iv_choose_cover);
						// The cover overlay is shown while a finger is down and hidden on up or
						// cancel; returning false leaves the event unconsumed so the click
						// listener below still fires.
						m_view.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent me) {
								if(me.getAction() == MotionEvent.ACTION_DOWN){
									m_cover.setVisibility(View.VISIBLE);
								}else if(me.getAction() == MotionEvent.ACTION_UP){
									m_cover.setVisibility(View.GONE);
								}else if(me.getAction() == MotionEvent.ACTION_CANCEL){
									m_cover.setVisibility(View.GONE);
								}
								return false;
							}
						});
						m_view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The index is searched at tap time rather than captured, because
								// later removals shift positions in m_selectPath; if the path is
								// not found, m_selectNo keeps its previous value.
								for (int i = 0; i < m_selectPath.size(); i++) {
									if(path.equals(m_selectPath.get(i).toString())){
										m_selectNo = i;
										break;
									}
								}
								// Tapping a strip thumbnail previews only the selected photos,
								// starting at that one; the reply comes back under
								// GALLERY_CHILD_SHOW and rebuilds the strip again.
								Intent m_intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
								m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
								m_intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
								m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
								startActivityForResult(m_intent, GALLERY_CHILD_SHOW);
							}
						});
						m_selectImage.addView(m_view);
						m_selectedPhotos.add(path);
						m_selectView.put(path, m_view);
						m_selectImageView.put(path, m_choose);
						loadItemImage(path, m_choose, m_point);
					}
				}else{
					changeCommitStatus(false);
				}
			}
		}else if(GALLERY_CHILD_SHOW == requestCode && resultCode == RESULT_OK){
			// Same handling as the folder preview's reply: adopt the returned list and map, close
			// on the finish flag, otherwise rebuild the strip.
			m_isFinish = data.getBooleanExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
			m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			m_selectCountMap = (HashMap<String, Integer>)data.getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
			if(m_isFinish){
				getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, true);
				setResult(RESULT_OK, getIntent());
				finish();
			}else{
				m_selectImage.removeAllViews();
				m_selectedPhotos.clear();
				m_selectView.clear();
				m_selectImageView.clear();
				if(m_selectPath.size() > 0){
					changeCommitStatus(true);
					for (int i = 0; i < m_selectPath.size(); i++) {
						final String path = m_selectPath.get(i);
						View m_view = LayoutInflater.from(this).inflate(R.layout.gallery_choose_layout, m_selectImage, false);
						final ImageView m_choose = (ImageView) m_view.findViewById(R.id.iv_choose);
						final ImageView m_cover = (ImageView) m_view.findViewById(R.id.iv_choose_cover);
						m_view.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent me) {
								if(me.getAction() == MotionEvent.ACTION_DOWN){
									m_cover.setVisibility(View.VISIBLE);
								}else if(me.getAction() == MotionEvent.ACTION_UP){
									m_cover.setVisibility(View.GONE);
								}else if(me.getAction() == MotionEvent.ACTION_CANCEL){
									m_cover.setVisibility(View.GONE);
								}
								return false;
							}
						});
						m_view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								for (int i = 0; i < m_selectPath.size(); i++) {
									if(path.equals(m_selectPath.get(i).toString())){
										m_selectNo = i;
										break;
									}
								}
								Intent m_intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
								m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
								m_intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
								m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
								startActivityForResult(m_intent, GALLERY_CHILD_SHOW);
							}
						});
						m_selectImage.addView(m_view);
						m_selectedPhotos.add(path);
						m_selectView.put(path, m_view);
						m_selectImageView.put(path, m_choose);
						loadItemImage(path, m_choose, m_point);
					}
				}else{
					changeCommitStatus(false);
				}
			}
		}
		// Runs for every result, including cancelled ones, so the label shows the current
		// m_selectPath size and the grid rebinds its cells after the selection may have changed.
		m_selectCount.setText(String.valueOf(m_selectPath.size()));
		if(null != m_galleryChildAdapter)
			m_galleryChildAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override  
    public void onBackPressed() {
		// Back is overridden so the selection is still returned as a result, with the finish flag
		// false.
		getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
		getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
		getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY, false);
		setResult(RESULT_OK, getIntent());
		finish();
	}
	/**
	 * 添加选择图片Check方式
	 * @param path
	 */
	private void setCheckBox(String path){
		// Used for a fresh check in the grid: the commit bar is enabled, a strip thumbnail is
		// added, and the path is counted once in m_selectPath and in this folder's count entry.
		changeCommitStatus(true);
		final String paths = path;
		View m_view = LayoutInflater.from(this).inflate(R.layout.gallery_choose_layout, m_selectImage, false);
		final ImageView m_choose = (ImageView) m_view.findViewById(R.id.iv_choose);
		final ImageView m_cover = (ImageView) m_view.findViewById(R.id.iv_choose_cover);
		m_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if(me.getAction() == MotionEvent.ACTION_DOWN){
					m_cover.setVisibility(View.VISIBLE);
				}else if(me.getAction() == MotionEvent.ACTION_UP){
					m_cover.setVisibility(View.GONE);
				}else if(me.getAction() == MotionEvent.ACTION_CANCEL){
					m_cover.setVisibility(View.GONE);
				}
				return false;
			}
		});
		m_selectImage.addView(m_view);
		// The scroll is posted with a 100 ms delay so the new thumbnail has been laid out; off is
		// content width minus visible width, e.g. 600 - 480 = 120 scrolls the strip to its right
		// end, while a strip that still fits gives off <= 0 and no scroll.
		m_choose.postDelayed(new Runnable() {
            @Override
            public void run() {
                int off = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (off > 0) {
                	m_bottomScroll.smoothScrollTo(off, 0);
                }
            }
        }, 100L);
		m_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < m_selectPath.size(); i++) {
					if(paths.equals(m_selectPath.get(i).toString())){
						m_selectNo = i;
						break;
					}
				}
				Intent m_intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
				m_intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
				startActivityForResult(m_intent, GALLERY_CHILD_SHOW);
			}
		});
		m_selectedPhotos.add(path);
		m_selectView.put(path, m_view);
		m_selectImageView.put(path, m_choose);
		// The contains check keeps m_selectPath and the folder count free of duplicates; for a
		// folder counted at 2 a new pick stores 3, and a folder with no entry starts from 0 and
		// stores 1.
		if(!m_selectPath.contains(path)){
			m_selectPath.add(path);
			m_selectCount.setText(String.valueOf(m_selectPath.size()));
			Integer m_selectCounts = m_selectCountMap.get(m_folderName);
			if(m_selectCounts == null){
				m_selectCounts = 0;
			}
			m_selectCountMap.put(m_folderName, m_selectCounts + 1);
		}
		loadItemImage(path, m_choose, m_point);
	}
	/**
	 * 已经存在的相片都直接添加到底部，不需要处理
	 * @param path
	 */
	private void setSelectPicture(String path){
		// Unlike setCheckBox, this only builds the strip entry for a path already in m_selectPath,
		// so no counts are touched; onCreate calls it once per preloaded path.
		changeCommitStatus(true);
		final String paths = path;
		View m_view = LayoutInflater.from(this).inflate(R.layout.gallery_choose_layout, m_selectImage, false);
		final ImageView m_choose = (ImageView) m_view.findViewById(R.id.iv_choose);
		final ImageView m_cover = (ImageView) m_view.findViewById(R.id.iv_choose_cover);
		m_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if(me.getAction() == MotionEvent.ACTION_DOWN){
					m_cover.setVisibility(View.VISIBLE);
				}else if(me.getAction() == MotionEvent.ACTION_UP){
					m_cover.setVisibility(View.GONE);
				}else if(me.getAction() == MotionEvent.ACTION_CANCEL){
					m_cover.setVisibility(View.GONE);
				}
				return false;
			}
		});
		m_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < m_selectPath.size(); i++) {
					if(paths.equals(m_selectPath.get(i).toString())){
						m_selectNo = i;
						break;
					}
				}
				Intent m_intent = new Intent(GalleryThumbnailsItemActivity.this, GalleryThumbnailsWindowsActivity.class);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, m_selectNo);
				m_intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
				m_intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
				startActivityForResult(m_intent, GALLERY_CHILD_SHOW);
			}
		});
		m_selectImage.addView(m_view);
		m_selectedPhotos.add(path);
		m_selectView.put(path, m_view);
		m_selectImageView.put(path, m_choose);
		m_choose.postDelayed(new Runnable() {
            @Override
            public void run() {
                int off = m_selectImage.getMeasuredWidth() - m_bottomScroll.getWidth();
                if (off > 0) {
                	m_bottomScroll.smoothScrollTo(off, 0);
                }
            }
        }, 100L);
		loadItemImage(path, m_choose, m_point);
	}
	/**
	 * Shows the limit notice with m_selectMax filled into the message string; the dialog cannot be
	 * dismissed by back or an outside touch, only by its one button, whose listener adds nothing
	 * to the dialog's own dismissal.
	 */
	private void showDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.gallery_dialog_content_message, null);
		TextView m_tDialog = (TextView) view.findViewById(R.id.tv_gallerydialog_message);
		m_tDialog.setText(getString(R.string.GALLERY_SELECT_DIALOG, m_selectMax));
		m_alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCancelable(false)
		.setPositiveButton(R.string.GALLERY_SELECT_OK,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
		m_alertDialog.show();
	}
	/**移除选择图片*/
	private boolean removePath(String path) {
		// Only a path with a strip view is removed: it leaves the strip, both maps and one
		// occurrence in each list, and this folder's count drops by one but not below 0, so a
		// missing or zero entry is stored as 0.
		if (m_selectView.containsKey(path)) {
			m_selectImage.removeView(m_selectView.get(path));
			m_selectView.remove(path);
			m_selectImageView.remove(path);
			removeOneData(m_selectedPhotos, path);
			removeOneData(m_selectPath, path);
			m_selectCount.setText(String.valueOf(m_selectPath.size()));
			Integer m_selectCounts = m_selectCountMap.get(m_folderName);
			if(m_selectCounts == null){
				m_selectCounts = 0;
			}
			if(m_selectCounts == 0){
				m_selectCountMap.put(m_folderName, m_selectCounts);
			}else{
				m_selectCountMap.put(m_folderName, m_selectCounts - 1);
			}
			// With the last photo gone the commit bar is greyed again.
			if(m_selectPath.size() == 0){
				changeCommitStatus(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes only the first equal entry; breaking right after remove(k) keeps the index loop from
	 * stepping over the shifted elements.
	 */
	private void removeOneData(ArrayList<String> lst, String data) {
		for (int k = 0; k < lst.size(); k++) {
			if (lst.get(k).equals(data)) {
				lst.remove(k);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering on each resume makes this activity a loader listener again whenever it
		// returns to the front, such as after a preview closes.
		ImageAsyncLoader.registerListener(this);
	}
	/**
	 * Builds a type 511 request keyed by the path at the given size and queries the loader's
	 * cache. A cached bitmap is shown at once; otherwise the error image stays until a type 511
	 * result is matched to the ImageView stored under that path.
	 */
	private void loadItemImage(String path, ImageView view, Point point){
		ImageRequest imageRequest = new ImageRequest();
		imageRequest.type = 511;
		imageRequest.key = path;
		imageRequest.imageWidth = point.x;
		imageRequest.imageHeight = point.y;
		imageRequest.isReload = false;
		ImageResult imageResult = ImageAsyncLoader.sendPendingRequestQuryCache(imageRequest);
		if(imageResult != null && imageResult.getBitmap() != null){
			view.setImageDrawable(imageResult.newDrawable(GalleryThumbnailsItemActivity.this));
		}else{
			view.setImageResource(R.drawable.gallery_image_error_item);
		}
	}
	/**
	 * Switches the commit bar between its active look (true: bg_gallery_commit with white text on
	 * all four labels) and its greyed look (false); clicks are not enabled or disabled here.
	 */
	private void changeCommitStatus(boolean boo){
		if(boo){
			m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit);
			m_commit.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
			m_total.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
			m_sign.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
			m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
		}else{
			m_layoutCommit.setBackgroundResource(R.drawable.bg_gallery_commit_null);
			m_commit.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
			m_total.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
			m_sign.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
			m_selectCount.setTextColor(getResources().getColor(R.color.trgb_ff8a9e85));
		}
	}
	@Override
	public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> imageResults) {
		// Batch form of onLoadImageComplete: while the grid is scrolling the whole batch is only
		// logged and dropped, otherwise each result is applied with the same rules as a single
		// one.
		if (m_galleryChildAdapter.isScrolling()) {
			Print.i(TAG, "Scrolling......");
		} else {
			for (ImageResult imageResult : imageResults) {
				if (imageResult.type == 515) {
					// Grid cells are found by a tag equal to the result key; when no visible cell
					// carries that tag the result is skipped, and a 515 result without a bitmap
					// shows the error image.
					GalleryThumbnailsItemImageView view = (GalleryThumbnailsItemImageView) m_childGridView.findViewWithTag(imageResult.key);
					if(view != null){
						if (imageResult != null && imageResult.getBitmap() != null) {
							view.setImageDrawable(imageResult.newDrawable(this));
						} else {
							view.setImageResource(R.drawable.gallery_image_error_item);
						}
					}
				}else{
					// Strip thumbnails change only when a bitmap arrived, so a failed load leaves
					// the error image set by loadItemImage; a path no longer selected has no entry
					// and is skipped.
					if (imageResult.type == 511 && imageResult != null && imageResult.getBitmap() != null) {
						ImageView m_imageView = m_selectImageView.get(imageResult.key);
						if(m_imageView != null){
							m_imageView.setImageDrawable(imageResult.newDrawable(this));
						}
					}
				}
			}
		}
	}
	@Override
	public void onLoadImageComplete(ImageResult imageResult) {
		// Applies one loaded image unless the adapter reports scrolling, in which case the result
		// is dropped after logging.
		if (m_galleryChildAdapter.isScrolling()) {
			Print.i(TAG, "Scrolling......");
		} else {
			if (imageResult.type == 515) {
				GalleryThumbnailsItemImageView view = (GalleryThumbnailsItemImageView) m_childGridView.findViewWithTag(imageResult.key);
				if(view != null){
					if (imageResult != null && imageResult.getBitmap() != null) {
						view.setImageDrawable(imageResult.newDrawable(this));
					} else {
						view.setImageResource(R.drawable.gallery_image_error_item);
					}
				}
			}else{
				if (imageResult.type == 511 && imageResult != null && imageResult.getBitmap() != null) {
					ImageView m_imageView = m_selectImageView.get(imageResult.key);
					if(m_imageView != null){
						m_imageView.setImageDrawable(imageResult.newDrawable(this));
					}
				}
			}
		}
	}
}
