/*
 * Wraps a MomentItem and adds a horizontally paged viewer for a moment's image attachments, with
 * one navigation dot per image. Binding filters the attachments into m_newAttachList, asks
 * MomentsManager to fetch images that have only a remote path, rebuilds the dots and sizes the
 * pager from the selected image. The selected page index is stored on the Moment itself, so a
 * recycled row reopens the page last viewed. During swipes the pager height is blended between the
 * per-page heights that the pager adapter keeps in imgheights.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsScanFragment;
import com.elvefen.faces.android.ui.mms.widget.HorizontalViewPager;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MomentItemWithMultiBigPicture extends MomentAttachment {
	private String TAG = this.getClass().getSimpleName();
	// vars
	private Context m_context;
	private boolean m_isShow;

	private BaseMoment m_baseMoment;
	private Moment m_moment;
	private List<Attachment> m_pictureAttachList;
	private MomentItem m_momentItem;

	// *** picture ***
	private NoScrollGridView m_multiPictureGridView;
	private AttachMultiPictureAdapter m_adapter;
	
	private ImageViewPager vp_big_image;
	public HorizontalViewPager m_viewPager;
	private ArrayList<Attachment> m_attachList;
	// image attachments of the moment shown in the pager
	private ArrayList<Attachment> m_newAttachList;
	private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
	private GalleryThumbnailsWindowsScanFragment m_viewImageFragment;
	private ViewGroup m_navigate;
	private ArrayList<ImageView> m_navigatePoints;
	public ProgressBar loadingMsgList;
	private ImageView m_navigatePoint;

	private MomentItemWithMultiBigPictureViewPagerAdapter mPagerImageViewAdapter;

	public MomentItemWithMultiBigPicture(Context context, MomentItem item, boolean isShow) {
		m_isShow = isShow;
		m_context = context;
		m_momentItem = item;
		m_pictureAttachList = new ArrayList<Attachment>();

		FrameLayout viewImageRoot = (FrameLayout) item.getItemView().findViewById(R.id.view_image_root);
		if (m_isShow){
			viewImageRoot.setVisibility(View.VISIBLE);
		}else{
			viewImageRoot.setVisibility(View.GONE);
		}
		m_viewPager = (HorizontalViewPager) item.getItemView().findViewById(R.id.vp_big_image);
		loadingMsgList = (ProgressBar) item.getItemView().findViewById(R.id.loadingMsgList);
		
		FragmentActivity mfactivity = ((FragmentActivity) m_context);
		m_attachList = new ArrayList<Attachment>();
		m_newAttachList = new ArrayList<Attachment>();

		// The adapter receives the same list instance that setItemContent later clears and refills
		// in place, and refresh is also given that list.
		mPagerImageViewAdapter = new MomentItemWithMultiBigPictureViewPagerAdapter(m_context, m_viewPager, loadingMsgList,
				m_newAttachList);
		m_viewPager.setAdapter(mPagerImageViewAdapter);
		m_viewPager.setCurrentItem(0);
		m_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				//优化动画
				if (arg0 == mPagerImageViewAdapter.imgheights.length - 1) {
					return;
				}
				// Linear blend by swipe offset. For example, heights 1000 and 1150 at offset 0.4
				// give 1000*0.6 + 1150*0.4 = 1060.
				int heigh = (int) (mPagerImageViewAdapter.imgheights[arg0] * (1 - arg1) + mPagerImageViewAdapter.imgheights[arg0 + 1] * arg1);
				ViewGroup.LayoutParams layoutParams1 = m_viewPager.getLayoutParams();
				if (layoutParams1.height != heigh) {
					layoutParams1.height = heigh;
					m_viewPager.setLayoutParams(layoutParams1);
				}
			}

			@Override
			public void onPageSelected(int arg0) {
				// The index is saved on the moment so the next setItemContent call reopens this
				// page and highlights the matching dot.
				m_moment.setMultiBigPictureIndex(arg0);

				for (int o = 0; o < m_navigatePoints.size(); o++) {
					if (arg0 == o) {
						m_navigatePoints.get(o).setImageResource(R.drawable.gallery_navigate_sel);
					} else {
						m_navigatePoints.get(o).setImageResource(R.drawable.gallery_navigate_normal);

					}
				}

			}
		});
		m_navigate = (ViewGroup) item.getItemView().findViewById(R.id.layout_viewgroup);
		// onPageSelected reads this list, so it must exist before the first page change.
		m_navigatePoints = new ArrayList<ImageView>();

	}

	@Override
	public String getDescription() {
		return super.getDescription() + "，type is single picture";
	}

	@Override
	public int getPosition() {
		return m_momentItem.getPosition();
	}

	@Override
	public View getItemView() {
		return m_momentItem.getItemView();
	}

	// item content
	@Override
	public void setItemContent(BaseMoment momentBaseMoment, MomentAdapter adapter) {
		m_momentItem.setItemContent(momentBaseMoment, adapter);
		m_baseMoment = momentBaseMoment;
		m_moment = (Moment) momentBaseMoment;
		if (!m_isShow) {
			return;
		}
		if (m_moment != null) {
			m_pictureAttachList = m_moment.getAttachList();
			// The copy is iterated, while m_pictureAttachList keeps the moment's own list.
			m_attachList = new ArrayList<Attachment>(m_moment.getAttachList());
			m_newAttachList.clear();
			for (int i = 0; i < m_attachList.size(); i++) {
				Attachment attachment = m_attachList.get(i);
					// Only attachments with a non-empty moment id and an "image" mime are kept, in
					// their original order.
					if (!TextUtils.isEmpty(attachment.getMomentId())) {
						if (attachment.getMine().startsWith("image")) {
							m_newAttachList.add(m_attachList.get(i));	
						}
					}
				}
			
			for (int i = 0; i < m_newAttachList.size(); i++) {
				Attachment attachment = m_newAttachList.get(i);
				// Images without a local path are requested from their remote path. Attachments
				// with neither path are skipped and are still paged.
				if (TextUtils.isEmpty(attachment.getPathLocal())) {
					if (!TextUtils.isEmpty(attachment.getPath())) {
						MomentsManager.getInstance().retrieveMomentImage(attachment);
					}
				}
			}

			int selectPic = m_moment.getMultiBigPictureIndex();
			setNavigate(selectPic);

			int w;
			// An index at or past the end of the filtered list gives an empty url. Binding then
			// takes the else branch instead of indexing past the list.
			String url = selectPic < m_newAttachList.size() ? m_newAttachList.get(selectPic).getPathLocal() : "";
			if (!TextUtils.isEmpty(url) && (new File(url)).exists()) {
				// If the local path is set but the file is gone, the else branch below refreshes
				// the pager with the default height.
				if ((new File(url)).exists()) {
					int[] imgWidthHeight = MomentItemWithSingleBigPicture.getImageWidthHeight(url);

					int imgWidth = imgWidthHeight[0];
					int imgHeight = imgWidthHeight[1];
					int fullWidth = ScreenUtil.getInstance().getWidth();

					// 竖图
					if (imgHeight > imgWidth) {
						// 竖图增加1.15倍高度
						w = (int) (fullWidth * 1.15f);
					} else {
						w = fullWidth;
					}
					ViewGroup.LayoutParams layoutParams = m_viewPager.getLayoutParams();
					// The layout params are set only when the height differs, which avoids a
					// needless relayout on rebind.
					if (layoutParams.height != w) {
						layoutParams.height = w;
						m_viewPager.setLayoutParams(layoutParams);

					}
					mPagerImageViewAdapter.refresh(m_newAttachList, w, selectPic);
					m_viewPager.setCurrentItem(selectPic);

				}
			} else {
				// Without a readable local file for the selected page, the pager height defaults
				// to the screen width.
				mPagerImageViewAdapter.refresh(m_newAttachList, ScreenUtil.getInstance().getWidth(), selectPic);
				m_viewPager.setCurrentItem(selectPic);
			}
		}
	}

	@Override
	public void playAudio() {
		m_momentItem.playAudio();
	}

	// ViewImageFragment
	private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public ViewImageFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return m_newAttachList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int index) {
			m_viewImageFragment = GalleryThumbnailsWindowsScanFragment.newInstance(m_newAttachList.get(index),
					true, 500);
			m_viewImageFragment.getImageTouchStatusiblle(new GalleryThumbnailsWindowsScanFragment.ImageTouchStatusiblle() {

				@Override
				public void getimageTouchStatus(int touchStatus) {
				}
			});
			return m_viewImageFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager discard and recreate every page on
			// notifyDataSetChanged, so changes to the list's contents are shown.
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Rebuilds the dots from scratch, one per filtered image, with only the dot at position marked
	 * selected. An out-of-range position leaves every dot unselected. Padding is 9 pixels on each
	 * side.
	 */
	private void setNavigate(int position) {
		m_navigate.removeAllViews();
		m_navigatePoints.clear();
		for (int i = 0; i < m_newAttachList.size(); i++) {

			m_navigatePoint = new ImageView(m_context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			m_navigatePoint.setLayoutParams(params);
			m_navigatePoint.setPadding(9, 0, 9, 0);
			if (i == position) {
				m_navigatePoint.setImageResource(R.drawable.gallery_navigate_sel);
			} else {
				m_navigatePoint.setImageResource(R.drawable.gallery_navigate_normal);

			}

			m_navigatePoints.add(m_navigatePoint);
			m_navigate.addView(m_navigatePoint);
		}

	}
}
