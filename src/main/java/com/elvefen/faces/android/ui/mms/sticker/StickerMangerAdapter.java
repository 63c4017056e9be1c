/*
 * Builds the rows of the sticker manager list. Each row shows a package's label, short summary and
 * topic image, plus a checkbox that is checked when the package is in the selection list supplied
 * by the activity. The topic image comes from a local file when one is known or found on disk, and
 * otherwise from its URL.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.List;

public class StickerMangerAdapter extends BaseAdapter {

	private List<StickerPackage> mStickerPkgList;
	private List<StickerPackage> mStickerSelectList;
	private Context mContext;
	private static String TAG = "StickerMangerAdapter";

	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups; it is stored as
	 * the row's tag.
	 */
	private class ItemViewBuffer {

		ImageView topic;
		TextView nameTV;
		TextView simpleTV;
		ImageView checkBox; // 表示是否选择
		ImageView selectCheckBox;
		View underLine;
		View wholeLine;

		ItemViewBuffer(View parent) {
			topic = (ImageView) parent.findViewById(R.id.topic_img);
			nameTV = (TextView) parent.findViewById(R.id.name);
			simpleTV = (TextView) parent.findViewById(R.id.simple);
			checkBox = (ImageView) parent.findViewById(R.id.selectedimg);
			selectCheckBox = (ImageView) parent.findViewById(R.id.selectedimg_check);
			underLine = (View) parent.findViewById(R.id.underline);
			wholeLine = (View) parent.findViewById(R.id.whole_underline);
		}
	}

	public StickerMangerAdapter(Context context, List<StickerPackage> StickerPackageList, List<StickerPackage> selectList) {
		mContext = context;
		mStickerPkgList = StickerPackageList;
		mStickerSelectList = selectList;
	}

	@Override
	public int getCount() {

		return mStickerPkgList != null ? mStickerPkgList.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		if ((mStickerPkgList == null) || (mStickerPkgList.isEmpty())) {
			return null;
		}

		return mStickerPkgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemViewBuffer lvb;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sticker_manager_item, null);
			lvb = new ItemViewBuffer(convertView);
			convertView.setTag(lvb);
		} else {
			lvb = (ItemViewBuffer) convertView.getTag();
		}

		StickerPackage sp = mStickerPkgList.get(position);
		lvb.nameTV.setText(sp.pkgLabel);
		lvb.simpleTV.setText(sp.pkgSimpleSummary);
		// The placeholder is set before loading so a recycled row does not keep showing the
		// previous package's image.
		lvb.topic.setImageResource(R.drawable.mms_more_photo_normal);
		loadHeaderImg(sp, lvb.topic);

		// Membership is tested with contains, so it depends on StickerPackage equality matching
		// the objects the activity adds.
		if (mStickerSelectList != null && mStickerSelectList.size() > 0 && mStickerSelectList.contains(sp)) {
			lvb.checkBox.setImageResource(R.drawable.ico_checkbox_mono_c);
		} else {
			lvb.checkBox.setImageResource(R.drawable.ico_checkbox_mono_u);
		}

		// The tint is reapplied on each bind because the image resource was just replaced.
		lvb.checkBox.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		return convertView;

	}

	/**
	 * When topicImg is empty, the file <stickerDir>/<pkgName>_theme.png is checked; for example,
	 * dir /a and name b give /a/b_theme.png. If the file exists, its path is stored into
	 * sp.topicImg, so later binds of the same object load it by path without checking the disk
	 * again.
	 */
	public void loadHeaderImg(StickerPackage sp, ImageView img) {
		boolean isToLoadNetImg = TextUtils.isEmpty(sp.topicImg);

		if (isToLoadNetImg) {
			// 本地已有主题图时使用本地文件
			String themePath = String.format("%s/%s_theme.png", sp.getStickerDir(), sp.pkgName);
			if (new File(themePath).exists()) {
				sp.topicImg = themePath;
				isToLoadNetImg = false;
			}
		}
		if (isToLoadNetImg) {
			ImageUtil.imageLoaderDisplayUrl(TAG, img, sp.topicImgUrl, R.drawable.gallery_image_error);

		} else {
			ImageUtil.imageLoaderDisplayByPath(TAG, img, sp.topicImg, R.drawable.gallery_image_error);
		}
	}
}
