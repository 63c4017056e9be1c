/*
 * Stores and reads per-phone-number card photos in the freepp_card table, keyed by the number
 * column, with a photo blob, a file path and a version. Writes go through updatePhotoImage, which
 * calls getVardPhoto to choose between update and insert, removes a replaced photo file, and
 * notifies listeners of the change. Reads return either row metadata or a decoded Bitmap; the HD
 * read tries the file path first and falls back to the blob. Two contact-based reads link
 * local_data phone rows to card rows where data4 equals number. Every method uses the one database
 * handle taken in the constructor.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.table.FreeppCardColumns;
import com.elvefen.faces.android.entity.VcardPhoto;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.HashMap;

/**
 * 
 * @Description: local name card
 **/
public class FreeppCardDao implements FreeppCardColumns{
	private static final String TAG = FreeppCardDao.class.getSimpleName();
	/**
	 * Taken once from the shared FreeppDb instance; a null result is only logged in the
	 * constructor, not replaced.
	 */
	private SQLiteDatabase mDb;
	
	public FreeppCardDao(){
		mDb = FreeppDb.getInstance().getSqlDateBase();
		if(mDb == null){
			Print.w(TAG, "VcardDao -- Init SQLiteDatabase in constructor is failed.");
		}
	}
	
	/**
	 * Returns true when a row for the number exists, whether or not that row holds photo data or a
	 * path.
	 */
	public boolean isPhotoExists(String e164Number){
		Cursor cursor = mDb.query("freepp_card", new String[]{"number"},"number=?", new String[]{String.valueOf(e164Number)}, null,null, null);
		boolean ret = false;
		if(cursor != null){
			try{
				ret = cursor.moveToFirst();
			}finally{
				cursor.close();
			}
		}
		return ret;
	}
	
	public long updatePhotoImage(String E164Number, String photoPath, byte[] data, int photoVer) {
		// Only supplied fields are put: a null blob, an empty path or a version of -1 leaves that
		// column unchanged on update, so a caller can refresh one field at a time.
		ContentValues values = new ContentValues();
		values.put("number", E164Number);
		if(data != null){
			values.put("photo_data", data);
		}
		if(!TextUtils.isEmpty(photoPath)){
			values.put("photo_path", photoPath);
		}
		if(-1 != photoVer){
			values.put("photo_version", photoVer);
		}
		
		// The existing row decides between update and insert, and its stored path is needed to
		// detect a replaced file.
		VcardPhoto vphoto = getVardPhoto(E164Number);
		
		long changeRows;
		if(vphoto != null){
			String oldPath = vphoto.getPhotoPath();
			// The old file is deleted only when a non-empty new path differs from a non-empty old
			// one, e.g. old /a.jpg and new /b.jpg; passing the same path keeps the file.
			if(!TextUtils.isEmpty(photoPath) && (!TextUtils.isEmpty(oldPath) && !oldPath.equals(photoPath))){
				File file = new File(oldPath);
				if(file.exists() && file.canWrite()){
					file.delete();
				}
			}
			changeRows = mDb.update("freepp_card", values, "number=?", new String[]{String.valueOf(E164Number)});
		}else{
			changeRows = mDb.insert("freepp_card", null, values);
		}
		
		// changeRows is the updated row count or the insert row id, which is -1 when the insert
		// fails; listeners on freepp_card are notified only when it is positive.
		if(changeRows > 0){
			Freepp.notifyChange("freepp_card");
		}
		return changeRows;
	}
	
	/**
	 * Builds a VcardPhoto from the first matching row without reading the blob; returns null when
	 * no row exists.
	 */
	public VcardPhoto getVardPhoto(String e164Number){
		String[] columns = new String[]{"number","photo_path","photo_version"};
		String selection = "number=?";
		Cursor cursor = mDb.query("freepp_card", columns,selection, new String[]{String.valueOf(e164Number)}, null,null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String number = cursor.getString(cursor.getColumnIndex("number"));
					String photoPath = cursor.getString(cursor.getColumnIndex("photo_path"));
					// A NULL photo_version is read as 0.
					int photoVersion = cursor.getInt(cursor.getColumnIndex("photo_version"));
					VcardPhoto photo = new VcardPhoto();
					photo.setPhotoPath(photoPath);
					photo.setE164Number(number);
					photo.setPhotoVersion(photoVersion);
					return photo;
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}
	
	public Bitmap getVardBitmap(String e164Number){
		String[] columns = new String[]{"photo_data"};
		String selection = "number=?";
		Cursor cursor = mDb.query("freepp_card", columns,selection, new String[]{String.valueOf(e164Number)}, null,null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					byte[] photoData = cursor.getBlob(0);
					// A null photo_data blob gives no bitmap.
					if (photoData == null) {
						return null;
					}
					// decodeByteArray returns null when the bytes are not a decodable image.
					Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
					return bmp;
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}
	
	public Bitmap getVcardHDBitmap(String e164Number){
		String selection = "number=?";
		// A null column list selects every column, so photo_path and photo_data are both available
		// for the fallback.
		Cursor cursor = mDb.query("freepp_card", null,selection, new String[]{String.valueOf(e164Number)}, null,null, null);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					Bitmap bitmap = null;
					String path = cursor.getString(cursor.getColumnIndex("photo_path"));
					// The file at photo_path is tried first; the stored blob is decoded only when
					// that gives no bitmap, using ARGB_4444 and purgeable input to reduce memory.
					bitmap = ImageUtil.decodePath(path);
					if(bitmap == null){
						int photodataIndex = cursor.getColumnIndex("photo_data");
						byte[] data = cursor.getBlob(photodataIndex);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						options.inPurgeable = true;
						options.inInputShareable = true;
						if(data != null){
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
						}
					}
					return bitmap;
				}
			}finally{
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * get vcard by contacts
	 * 
	 * @param contactids 
	 * @return HashMap<Long, byte[]>, may be null
	 **/
	public HashMap<Long, byte[]> getVcardPhotoData(Long... contactids){
		// Contact ids are inlined into the SQL as a comma list, e.g. (3, 7) builds "3,7," and the
		// trailing comma is then dropped to give "3,7".
		StringBuffer cids = new StringBuffer();
		for(long cid : contactids){
			cids.append(cid).append(",");
		}
		cids.deleteCharAt(cids.length() - 1);
		
		StringBuffer sql = new StringBuffer();
		// Selects the phone rows of the given contacts whose number, held in data4, matches a card
		// row that has photo data.
		sql.append("SELECT a.").append("contactid").append(",b.").append("photo_data");
		sql.append(" FROM ").append("local_data").append(" a");
		sql.append(" LEFT JOIN ").append("freepp_card").append(" b");
		sql.append(" ON a.").append("data4").append("=b.").append("number");
		sql.append(" WHERE a.").append("mime_type").append("='").append("vnd.android.cursor.item/phone_v2").append("'");
		
		sql.append(" AND").append(" a.").append("data4").append(" IS NOT NULL");
		sql.append(" AND").append(" a.").append("data4").append("!=?");
		sql.append(" AND").append(" a.").append("contactid").append(" IN(").append(cids).append(")");
		
		sql.append(" AND").append(" b.").append("photo_data").append(" IS NOT NULL");
		sql.append(" AND").append(" b.").append("photo_data").append("!=?;");
		
		String[] selectionArgs = new String[]{"''","''"};
		
		HashMap<Long, byte[]> reData = null;
		
		Cursor c = null;
		try {
			c = mDb.rawQuery(sql.toString(), selectionArgs);
			if(c != null && c.getCount() > 0){
				reData = new HashMap<Long, byte[]>();
				for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
					long cid = c.getLong(0);
					// A contact with several matching numbers keeps only the blob from its first
					// returned row.
					if(!reData.containsKey(cid)){
						reData.put(cid, c.getBlob(1));
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged, not thrown; when no rows are read, reData stays null, so callers
			// must handle a null map.
			Print.w(TAG, "getVcardPhotoData -- get vard photo by contactids is error, info="+e.getMessage());
		}finally{	
			if(c != null){
				c.close();
			}
		}
		
		if(reData != null){
			Print.d(TAG, "getVcardPhotoData -- size="+reData.size());
		}else{
			Print.d(TAG, "getVcardPhotoData -- size=0");
		}
		return reData;
	}
	
	public Bitmap getVcardBitmapByContactId(long contactId){
		StringBuffer sql = new StringBuffer();
		// The subquery collects the contact's numbers from local_data, and LIMIT 0,1 keeps only
		// the first card row with photo data, so at most one bitmap is decoded.
		sql.append("SELECT ").append("photo_data").append(" FROM ")
		.append("freepp_card").append(" WHERE ").append("number")
		.append(" IN(").append("SELECT ").append("data4").append(" FROM ")
		.append("local_data").append(" WHERE ").append("contactid")
		.append("=").append(contactId).append(" AND ").append("data4").append(" IS NOT NULL")
		.append(")").append(" AND ").append("photo_data").append(" IS NOT NULL")
		.append(" LIMIT 0,1;");
		Print.d(TAG, "getVcardBitmapByContactId sql="+sql.toString());
		
		Bitmap bitmap = null;
		
		Cursor c = null;
		try {
			c = mDb.rawQuery(sql.toString(), null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				byte[] data = c.getBlob(0);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			Print.w(TAG, "getVcardBitmapByContactId -- get vard photo by contactid is error, info="+e.getMessage());
		}finally{	
			if(c != null){
				c.close();
			}
		}
		// Null when no row matched, decoding failed or the query threw.
		return bitmap;
	}
}
