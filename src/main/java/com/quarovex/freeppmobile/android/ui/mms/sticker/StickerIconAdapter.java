/*
 * Supplies sticker package icons to an adapter-backed view. The package named "system_face" gets
 * the built-in face icon, and every other package's icon is decoded from its file path. With four
 * or more packages the count is reported as Integer.MAX_VALUE and getView wraps positions by the
 * list size, so the icons repeat endlessly; with fewer, each package appears once.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.List;

public class StickerIconAdapter extends BaseAdapter
{
	private Context context;
	private List<StickerPackage> mStickerPackageInfoList;
	
	public StickerIconAdapter(Context context, List<StickerPackage> mStickerPackageInfoList)
	{
		this.context = context;
		this.mStickerPackageInfoList = mStickerPackageInfoList;
	}
	
	@Override
	public int getCount()
	{
		// A null list and an empty list both give zero rows. For example, 3 packages give a count
		// of 3, while 4 or more give Integer.MAX_VALUE.
		if(mStickerPackageInfoList != null && !mStickerPackageInfoList.isEmpty())
		{
			return (mStickerPackageInfoList.size()<4) ? mStickerPackageInfoList.size() : Integer.MAX_VALUE;	
		}
		else 
		{
			return 0;	
		}		
	}
	
	@Override
	public Object getItem(int position)
	{
		if(mStickerPackageInfoList != null && !mStickerPackageInfoList.isEmpty())
		{
			return mStickerPackageInfoList.get(position);	
		}
		else
		{
			return null;	
		}		
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder = null;
		if(view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.gallery_face_type_item, null);
			holder = new ViewHolder();
			holder.faceImageView = (ImageView)view.findViewById(R.id.iv_face_type);
			
			view.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder)view.getTag();
		}
		
		// The position is taken modulo the list size so the huge count from getCount maps back
		// onto real packages. For example, position 9 with 4 packages shows index 1.
		StickerPackage stickerPackage = mStickerPackageInfoList.get(position%mStickerPackageInfoList.size());
		if(stickerPackage.pkgName.equals("system_face")) 
		{
			holder.faceImageView.setImageResource(R.drawable.mms_face_icon);
		}
		else 
		{
			try 
			{
				// createFromPath decodes the file at pkgIcon and returns null when it cannot. In
				// that case, or on OutOfMemoryError, the recycled view keeps whatever image it
				// showed before.
				Drawable drawable = DrawableContainer.createFromPath(stickerPackage.pkgIcon);
				if(drawable != null)
				{
					holder.faceImageView.setImageDrawable(drawable);
				}
			}catch (OutOfMemoryError e) 
			{
				Print.e(null,"createStickerPkg occur error"+e.toString());
			}	
		}
		
		return view;
	}
	
	class ViewHolder
	{
		ImageView faceImageView;
	}

}
