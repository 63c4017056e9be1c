/*
 * Pages a moment's attachments as full-width images inside a ViewPager, one inflated view per
 * attachment. Each page loads its picture with Picasso, from the local file when it exists or else
 * from the remote path, and records the height it wants in imgheights. A portrait image asks for
 * 1.15 times the screen width and any other image asks for the screen width. When the page is the
 * pager's current item, the pager itself is given that height. For remote images the height is
 * worked out by MomentItemWithSingleBigPicture.MyTransformation once the bitmap arrives, so
 * imgheights is public state written from both classes.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MomentItemWithMultiBigPictureViewPagerAdapter extends PagerAdapter {

	private int screenWidth = ScreenUtil.getInstance().getWidth();
	private ArrayList<Attachment> attachments = null;

	private Context mContext;
	ViewPager m_viewPager;
	/**
	 * Wanted pager height in pixels for each attachment index, initialised to the screen width and
	 * replaced as each page's real image size becomes known.
	 */
	public int[] imgheights;
	ProgressBar loadingMsgList;
    

	/**
	 * attachments must be non-null, because its size sizes imgheights; the list reference is
	 * stored as given, so getCount follows later changes to it.
	 */
	public MomentItemWithMultiBigPictureViewPagerAdapter(Context context,ViewPager m_viewPager,ProgressBar loadingMsgList,ArrayList<Attachment> attachments) {
		mContext = context;
		this.m_viewPager=m_viewPager;
		this.loadingMsgList=loadingMsgList;
		this.attachments = attachments;
		imgheights=new int[attachments.size()];
		for(int i=0;i<imgheights.length;i++)
			imgheights[i]=screenWidth;
		screenWidth = ScreenUtil.getInstance().getWidth();
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Inflated without a parent; addView at the end attaches it, and the view itself is
		// returned as the page key that isViewFromObject compares by identity.
		final View view = View.inflate(mContext, R.layout.moment_big_image,
				null);

		final ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
		final ProgressBar loadingMultiPicture = (ProgressBar) view
		.findViewById(R.id.loading_multi_picture);
		final Attachment m_attachment=attachments.get(position);
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {				
				// Hands this page's attachment and ImageView to the shared save/share dialog;
				// returning false leaves the long press unconsumed.
				MomentItemWithSingleBigPicture.popupShareWindow(mContext, m_attachment, imageView);

				return false;
			}
		});

		String pictureLocalImage = m_attachment.getPathLocal();
		String pictureHttpImage = m_attachment.getPath();
		String pictureLocalImageForShare = m_attachment.getThumbnailImageLocal();

        ImageLoader imageLoader = ImageLoader.getInstance();
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ImageUtil.getSimpleOptions(R.drawable.gallery_image_error);


		// The spinner starts hidden and is shown only in the remote branch, where the Picasso
		// callback hides it again on success or on error.
		loadingMultiPicture.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(pictureLocalImage) && new File(pictureLocalImage).exists()) {
			File file = new File(pictureLocalImage);
			if (file.exists()) {

				int[] wh = MomentItemWithSingleBigPicture.getImageWidthHeight(pictureLocalImage);
				int imageRealWidth = wh[0];
				int imageRealHeight = wh[1];
				int screenWidth10 = ScreenUtil.getInstance().getWidth();
				// portrait images get a taller page
				final int screenHeight = (imageRealHeight > imageRealWidth) ? ((int)(screenWidth10*MomentItemWithSingleBigPicture.scale)) : screenWidth10;

				// The bound check stops an index past a shorter array from throwing. Example on a
				// 1080-pixel-wide screen: a 600x800 photo stores (int)(1080*1.15) = 1242, while
				// 800x600 or square stores 1080.
				if(position<imgheights.length) {imgheights[position]=screenHeight;}

				// The pager has one height for all pages, so only the visible page resizes it;
				// other pages just record their height. Params are set only on a change, to avoid
				// an extra layout pass.
				if(position==m_viewPager.getCurrentItem()) {
					ViewGroup.LayoutParams params = m_viewPager.getLayoutParams();
					if (params.height != screenHeight){
						params.height = screenHeight;
						m_viewPager.setLayoutParams(params);
					}
				}

				// A local file that does not exist falls through to the remote branch below.
				Picasso.with(mContext).load("file://" + file.getAbsolutePath()).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.HIGH)
						.placeholder(R.drawable.message_detail_ico_picture)
						.error(R.drawable.message_detail_ico_picture).into(imageView);

			}
		} else if (!TextUtils.isEmpty(pictureHttpImage)) {
			
			loadingMultiPicture.setVisibility(View.VISIBLE);

			// Passing the adapter and position lets MyTransformation write imgheights and resize
			// the pager once the downloaded size is known; mContext must be an Activity for this
			// cast.
			Picasso.with(mContext).load(pictureHttpImage).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.HIGH)
					.placeholder(R.drawable.message_detail_ico_picture)
					.error(R.drawable.message_detail_ico_picture)
					.transform(new MomentItemWithSingleBigPicture.MyTransformation(true,m_attachment,m_viewPager, (Activity) mContext,this,position)).into(imageView,new Callback() {
				
				@Override
				public void onSuccess() {
					loadingMultiPicture.setVisibility(View.GONE);					
				}
				
				@Override
				public void onError() {
					loadingMultiPicture.setVisibility(View.GONE);
				}
			});

		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every object tells the pager that no existing page keeps its
		// place.
		return POSITION_NONE;
	}

	/**
	 * Replaces the list and resets every height to the screen width except targetindex, which
	 * keeps currentItemheight. Example: 3 attachments, targetindex 1, height 1242 on a 1080 screen
	 * gives {1080, 1242, 1080}; an out-of-range targetindex leaves all entries at 1080.
	 */
	public void refresh(ArrayList<Attachment> attachments,int currentItemheight,int targetindex) {
		this.attachments = attachments;
		imgheights=new int[this.attachments.size()];
		for(int i=0;i<imgheights.length;i++)
			if(i==targetindex) imgheights[targetindex]=currentItemheight;
			else imgheights[i]=screenWidth;
		// Pages are keyed by their own view and getItemPosition returns POSITION_NONE, so existing
		// pages are rebuilt after this call.
		notifyDataSetChanged();
	}
}
