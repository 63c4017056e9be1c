/*
 * Adapter that shows one icon per sticker package. Once there are four or more packages it repeats
 * the list endlessly by reporting a huge count and wrapping every position with a modulo.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

public class StickerIconAdapter extends BaseAdapter {

	private List<StickerPackage> mStickerPackageInfoList;

	private Context context;

	public StickerIconAdapter(Context context, List<StickerPackage> StickerPackageInfoList) {
		this.context = context;
		this.mStickerPackageInfoList = StickerPackageInfoList;

	}

	@Override
	public int getCount() {
		if ((mStickerPackageInfoList == null) || (mStickerPackageInfoList.isEmpty())) {
			return 0;
		}
		// With fewer than 4 packages the real size is returned. From 4 up the count is
		// Integer.MAX_VALUE and positions wrap; for example, with 5 packages position 7 maps to
		// index 2.
		if (mStickerPackageInfoList.size() < 4) {
			return mStickerPackageInfoList.size();
		} else {
			// 循环显示
			return Integer.MAX_VALUE;
		}
	}

	@Override
	public Object getItem(int position) {
		if ((mStickerPackageInfoList == null) || (mStickerPackageInfoList.isEmpty())) {
			return null;
		}
		return mStickerPackageInfoList.get(position % mStickerPackageInfoList.size());
	}

	@Override
	public long getItemId(int position) {
		// Returns the raw, unwrapped position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gallery_face_type_item, null);
			holder = new ViewHolder();
			holder.faceImageView = (ImageView) convertView.findViewById(R.id.iv_face_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StickerPackage sp = mStickerPackageInfoList.get(position % mStickerPackageInfoList.size());

		// The system_face package uses a bundled drawable. Other packages decode their icon file
		// from pkgIcon, and a null result or an OutOfMemoryError leaves the view's current image
		// unchanged.
		if (sp.pkgName.equals("system_face")) {
			holder.faceImageView.setImageResource(R.drawable.mms_face_icon);
		} else {

			try {
				Drawable d = DrawableContainer.createFromPath(sp.pkgIcon);
				if (d != null) {
					holder.faceImageView.setImageDrawable(d);
				}
			} catch (OutOfMemoryError e) {
				Print.e(null, "createStickerPkg occur error" + e.toString());
			}

		}

		return convertView;
	}

	class ViewHolder {
		ImageView faceImageView;
	}

}
