/*
 * Feeds the device-square list from a list of UpnpDeviceInfor that dataChange replaces wholesale.
 * getView reuses row holders stored in view tags and picks a row background by matching
 * friendlyName against three localized strings used by placeholder rows (search, manual add,
 * empty). It then looks up the row's e164Number in the shared ContactManager: a local contact
 * supplies the shown name and a header-image request sent through loadHeaderImg, while other
 * non-placeholder rows show the "added" marker. getPersonPhoto and getPhoto read photo blobs
 * straight from the system contacts provider.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Desc Camtalk搜索界面的Adapter 类 并填充数据
 * 
 */
@SuppressLint({ "ResourceAsColor", "NewApi" })
public class CamtalkDevicesSquareAdapter extends BaseAdapter {

	private static final String TAG = CamtalkDevicesSquareAdapter.class.getSimpleName();
	private Context mContext;

	private ItemViewBuffer mViewBuffer;
	// May become null through dataChange; getCount then reports zero rows.
	private List<UpnpDeviceInfor> data = new ArrayList<UpnpDeviceInfor>();
	private ContactManager mContactManager;
	// Keyed by the row's ImageView, so a recycled view replaces its previous request entry; a null
	// value records a row with no photo request.
	private HashMap<ImageView, ImageRequest> mHeaderImgs;

	public CamtalkDevicesSquareAdapter(Context c, Handler uihandler) {
		mContext = c;
		mContactManager = ContactManagerImpl.getInstance();
		// Registers the caller's UI handler with the shared contact manager under this class's
		// TAG.
		mContactManager.bindUiHandler(TAG, uihandler);
		mHeaderImgs = new HashMap<ImageView, ImageRequest>();
	}

	public void dataChange(List<UpnpDeviceInfor> list) {
		// The caller's list is kept by reference, not copied, and notifyDataSetChanged makes the
		// list redraw from it.
		this.data = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(data != null)

		    return data.size();
		else
			return 0;
	}

	@Override
	public UpnpDeviceInfor getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids are not stable across dataChange calls.
		return position;
	}

	/**
	 * 获取联系人头像
	 * 
	 * @param PersonID
	 * @return
	 */
	public byte[] getPersonPhoto(String PersonID) {
		// Two queries: the Contacts row with _ID = PersonID gives PHOTO_ID, then the Data row with
		// that _ID gives the photo blob. For PersonID "42" the first selection is "_id = 42"; if
		// no contact matches, photo_id stays null, the second selection "_id = null" matches
		// nothing in SQL, and null is returned.
		String photo_id = null;
		byte[] contactIcon = null;
		String[] projection1 = { ContactsContract.Contacts.PHOTO_ID };
		String selection1 = ContactsContract.Contacts._ID + " = " + PersonID;
		Cursor cur1 = mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, projection1, selection1,
				null, null);
		if (cur1.getCount() > 0) {
			cur1.moveToFirst();
			photo_id = cur1.getString(0);

		}
		cur1.close();

		String[] projection = { ContactsContract.CommonDataKinds.Photo.PHOTO };
		String selection = ContactsContract.Data._ID + " = " + photo_id;
		Cursor cur = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, projection, selection, null,
				null);
		cur.moveToFirst();
		if (cur.getCount() < 0 || cur.getCount() == 0) {
			contactIcon = null;
		} else {
			// Only the first matching row's blob is returned.
			contactIcon = cur.getBlob(0);
			if (contactIcon == null) {
				contactIcon = null;
			}
		}
		cur.close();
		return contactIcon;
	}
	/**
	 * 根据photoId查询头像图片
	 * 
	 * @param photoIp
	 * @return
	 */
	private Bitmap getPhoto(long photoIp) {
		Bitmap bit = null;
		// Ids of zero or below skip the query and return null.
		if (photoIp <= 0) {
			return bit;
		}
		Cursor cursor = null;
		String[] COLUMNS = { ContactsContract.CommonDataKinds.Photo.PHOTO };
		try {
			cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, COLUMNS,
					ContactsContract.Data._ID + "=" + photoIp, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				try {
					byte[] data = cursor.getBlob(0);
					bit =  BitmapFactory.decodeByteArray(data, 0,data.length);
				} catch (OutOfMemoryError e) {
					// An out-of-memory failure while decoding is logged and null is returned; the
					// finally block still closes the cursor.
					Print.e("ImageAsyncLoader", "load contact photo OutOfMemoryError", e);
				}

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/** 填充itemView的内容，包括Camtalk的信息 **/
		if (convertView == null) {
			// A new view gets a holder once, stored in its tag; recycled views fetch it back, so
			// findViewById runs once per inflated row.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.camtalk_upnpsearch_list_item, null);
			mViewBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mViewBuffer);

		} else {
			mViewBuffer = (ItemViewBuffer) convertView.getTag();
		}
		UpnpDeviceInfor mUpnpDevice = getItem(position);

		String name = mUpnpDevice.friendlyName;
		// Placeholder rows are recognised only by their localized text, so a device named the same
		// would be drawn as a placeholder.
		if (name.equals(mContext.getString(R.string.CAMTALK_STR_DEVICE_FIND_NEW_EQUIPMENT))) {
			mViewBuffer.viewImg.setBackgroundResource(R.drawable.bg_devices_search);
		} else if (name.equals(mContext.getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_MANUAL))) {
			mViewBuffer.viewImg.setBackgroundResource(R.drawable.bg_devices_search_manual);
		} else if (name.equals(mContext.getString(R.string.CAMTALK_STR_EMPTY))) {
			// Colour 0 is fully transparent, leaving the empty placeholder without a background.
			mViewBuffer.viewImg.setBackgroundColor(0);
		} else {
			mViewBuffer.viewImg.setBackgroundResource(R.drawable.bg_devices_searched_item);
		}

		// address
		mViewBuffer.ipAddressTV.setVisibility(View.VISIBLE);
		// 以下信息来源于添加Camtalk的电话号码中
		String num = mUpnpDevice.e164Number;

		// Looked up again on every bind, so a contact added meanwhile shows up on the next redraw.
		Contact contact = mContactManager.queryContactByNumber(num);
		// A recycled row is cleared first, so it never keeps the photo of the row it showed before.
		mViewBuffer.headerImg.setImageDrawable(null);
		if (contact != null) {// 本地联系人中找到该号码
			mViewBuffer.isAddedImg.setVisibility(View.GONE);
			mViewBuffer.isOldImg.setVisibility(View.VISIBLE);
			name = contact.getDisplayName();

			// 显示的头像
			int photoType;
			String photoContent;
			// A positive photo id requests the image by photo id; otherwise the contact id is
			// used, so photoId 0 with contactId 7 sends an avatar request with key "7".
			if (contact.getPhotoId() > 0) {
				photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
				photoContent = String.valueOf(contact.getPhotoId());
			} else {
				photoType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
				photoContent = String.valueOf(contact.contactId);
			}
			// The display name, not the number, becomes the request's requester.
			loadHeaderImg(name, photoType, photoContent, mViewBuffer.headerImg);
		} else {
			// 没有将该手机号码加入到本地联系人中
			if (name.equals(mContext.getString(R.string.CAMTALK_STR_DEVICE_FIND_NEW_EQUIPMENT))
					|| name.equals(mContext.getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_MANUAL))
					|| name.equals(mContext.getString(R.string.CAMTALK_STR_EMPTY))) {
				mViewBuffer.isAddedImg.setVisibility(View.GONE);
			} else {
				mViewBuffer.isAddedImg.setVisibility(View.VISIBLE);
			}

			mViewBuffer.isOldImg.setVisibility(View.GONE);
		}
		mViewBuffer.nameTV.setText(name);
		mViewBuffer.nameTV.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 15);
		
		return convertView;
	}

	public void loadHeaderImg(String contactNumber, int photoType,
			String content, ImageView imageView) {
		// Type 0 only records a null entry and leaves the image as it is. Otherwise the request is
		// recorded for this view and passed to ImageAsyncLoader, and a bitmap is set only when the
		// returned result already holds one.
		if (photoType == 0) {
			mHeaderImgs.put(imageView, null);
		} else {
			ImageRequest req = new ImageRequest();
			req.type = photoType;
			req.requester = contactNumber;
			req.key = content;
			req.isSquare = false;
			mHeaderImgs.put(imageView, req);

			ImageResult imgResult = ImageAsyncLoader
					.sendPendingRequestQuryCache(req);
			if (null != imgResult) {
				if (null != imgResult.getBitmap()) {
					imageView.setImageBitmap(imgResult.getBitmap());
				}
			}
		}
	}
	/**
	 * @desc  Camtalk搜索到的Camtalk电话号码的组建类
	 */
	private class ItemViewBuffer {
		/**
		 * Holds the row's subviews, found once when the row is inflated.
		 */
		View viewImg;
		ImageView headerImg;
		TextView nameTV;
		TextView ipAddressTV;
		ImageView isOldImg;
		ImageView isAddedImg;

		ItemViewBuffer(View convertView) {
			viewImg = convertView
					.findViewById(R.id.devices_search_item_newdevices_header);
			headerImg = (ImageView) convertView
					.findViewById(R.id.devices_search_item_newdevices_img);
			nameTV = (TextView) convertView
					.findViewById(R.id.devices_search_item_name);
			ipAddressTV = (TextView) convertView
					.findViewById(R.id.devices_search_item_ipaddress);
			isOldImg = (ImageView) convertView
					.findViewById(R.id.devices_search_item_isold);
			isAddedImg = (ImageView) convertView
					.findViewById(R.id.devices_search_item_isnew);
		}
	}


}
