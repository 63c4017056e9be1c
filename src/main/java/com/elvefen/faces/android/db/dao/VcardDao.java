/*
 * Reads contact profile data from two SQLite tables and turns it into Vcard, VcardUiEntity and
 * VcardVersion objects. The number table holds a nickname, profile version, id, device type and
 * capability for each number. The card table holds a photo version and path for each number. Every
 * method uses the number table to decide which numbers appear and the card table only to add photo
 * data, so a number present only in the card table never shows up in a result. All methods share
 * one database handle, taken once when the object is built.
 */
package com.elvefen.faces.android.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.Device;
import com.elvefen.faces.android.entity.DeviceCapability;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.Vcard;
import com.elvefen.faces.android.entity.VcardPhoto;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.entity.VcardVersion;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VcardDao {
	private static final String TAG = VcardDao.class.getSimpleName();
	
	private static final String FREEPP_NUMBER_TABLE = "freepp_number";
	private static final String FREEPP_CARD_TABLE = "freepp_card";

	/**
	 * Column names used by both tables; NUMBER is the lookup key in each, and every query filters
	 * or joins results on it.
	 */
	private interface Columns {
		String NUMBER = "number";
		String NICK_NAME = "nickname";
		String PROFILEVERSION = "profile_version";
		String FREEPPID = "freeppid";
		String PHOTOVER = "photo_version";
		String PHOTOPATH = "photo_path";
		String DEVICET = "devices_type";
		String CAPABILITY = "capability";
	}
	
	private SQLiteDatabase mDb;

	/**
	 * Takes the shared handle from the FreeppDb singleton. A null handle is only logged here, so
	 * it surfaces later as a NullPointerException in the methods that call mDb without a
	 * try/catch.
	 */
	public VcardDao() {
		mDb = FreeppDb.getInstance().getSqlDateBase();
		if (mDb == null) {
			Print.w(TAG, "VcardDao -- Init SQLiteDatabase in constructor is failed.");
		}
	}
	
	/**
	 * Builds a Vcard from the first number-table row for the number and attaches a VcardPhoto when
	 * the card table also has a row for it. Returns null for empty input or when the number table
	 * has no row. Extra matching rows in either table are ignored.
	 */
	public Vcard query(String e164Number) {
		if (TextUtils.isEmpty(e164Number)) {
			Print.w(TAG, "e164Number is null");
			return null;
		}
		Vcard vcard = null;
		Cursor cursor = mDb.query(FREEPP_NUMBER_TABLE, new String[]{
				  Columns.NUMBER, 
				  Columns.NICK_NAME,
				  Columns.PROFILEVERSION,
				  Columns.FREEPPID
				},Columns.NUMBER + "=?",
				new String[]{e164Number}, null, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					vcard = new Vcard();				
					int number = cursor.getColumnIndex(Columns.NUMBER);
					int nickName = cursor.getColumnIndex(Columns.NICK_NAME);
					int profileVersion = cursor.getColumnIndex(Columns.PROFILEVERSION);
					int freeppIdIdx = cursor.getColumnIndex(Columns.FREEPPID);
					String strNumer = cursor.getString(number);
					String strFreeppId = cursor.getString(freeppIdIdx);
					String strNickName = cursor.getString(nickName);
					int iProfileVer = cursor.getInt(profileVersion);
					vcard.setNickName(strNickName);
					vcard.setE164Number(strNumer);
					vcard.setFreeppId(strFreeppId);
					vcard.setProfileVersion(iProfileVer);
				}
			} finally {
				cursor.close();
			}
		}
		// The card table is consulted only after a number row was found, so a photo alone never
		// produces a Vcard.
		if (vcard == null) {
			Print.d(TAG, "Not find " + e164Number + " in freeppnumbertable, so return null.");
			return null;
		}
		Cursor photoCursor = mDb.query(FREEPP_CARD_TABLE, new String[]{
				  Columns.NUMBER, 
				  Columns.PHOTOVER,
				  Columns.PHOTOPATH
				},Columns.NUMBER + "=?",
				new String[]{e164Number}, null, null, null);
		if (photoCursor != null) {
			try {
				if(photoCursor.moveToFirst()) {
					int number = photoCursor.getColumnIndex(Columns.NUMBER);
					int dbVer = photoCursor.getColumnIndex(Columns.PHOTOVER);
					int dbPath = photoCursor.getColumnIndex(Columns.PHOTOPATH);
					String strNumer = photoCursor.getString(number);
					int ver = photoCursor.getInt(dbVer);
					String strPath = photoCursor.getString(dbPath);
					VcardPhoto vcardPhoto = new VcardPhoto();
					vcardPhoto.setPhotoVersion(ver);
					vcardPhoto.setE164Number(strNumer);
					vcardPhoto.setPhotoPath(strPath);
					vcard.setVcardPhoto(vcardPhoto);
				}
			} finally{
				photoCursor.close();
			}
		}
		return vcard;
	}
	
	/**
	 * Builds one display entity per requested number with two raw queries over the same IN list.
	 * The first query collects which requested numbers have a card row. The second reads the
	 * number-table rows and sets each entity's havePhoto from that list. Requested numbers without
	 * a number-table row are absent from the map. Errors in either query are logged and swallowed,
	 * leaving an empty or partial map.
	 */
	public Map<String, VcardUiEntity> getUiVcards(List<String> numbers) {
		Map<String, VcardUiEntity> uiVcards = null;
		if (numbers == null || numbers.size() == 0) {
			return new HashMap<String, VcardUiEntity>();
		}
		// Works on a copy, so the loop below never iterates the caller's list.
		List<String> lstNumbers = new ArrayList<String>();
		lstNumbers.addAll(numbers);
		
		StringBuffer e164Numbers = new StringBuffer();
		for (String number : lstNumbers) {
			// quotes are doubled so a number can't break out of the SQL literal
			e164Numbers.append("'").append(String.valueOf(number).replace("'", "''")).append("',");
		}
		e164Numbers.deleteCharAt(e164Numbers.length() - 1);

		List<String> havePhotoNums = null;
		// An aggregate without GROUP BY always returns exactly one row, so the count check passes
		// even when no card matches. The single value is the matching numbers joined by commas,
		// e.g. "+11,+22", which parseNumbers splits back into a list.
		StringBuffer sbQuery = new StringBuffer().append("SELECT ").append("group_concat(")
					.append(Columns.NUMBER).append(")").append(" FROM ").append(FREEPP_CARD_TABLE)
					.append(" WHERE ").append(Columns.NUMBER)
					.append(" IN(").append(e164Numbers).append(");");

		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sbQuery.toString(), null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String photoNums = cursor.getString(0);
				havePhotoNums = ConvMMSUtil.parseNumbers(photoNums);
			}
		} catch (Exception e) {
			Print.e(TAG, "getUiVcards -- get photo numbers from db error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Falls back to an empty list when the first query failed or parsed to nothing, so the
		// contains() check below needs no null check.
		if (havePhotoNums == null) {
			havePhotoNums = new ArrayList<String>();
		}

		sbQuery = new StringBuffer().append("SELECT ").append(Columns.NUMBER)
				.append(",").append(Columns.NICK_NAME)
				.append(",").append(Columns.DEVICET)
				.append(",").append(Columns.CAPABILITY)
				.append(" FROM ").append(FREEPP_NUMBER_TABLE)
				.append(" WHERE ").append(Columns.NUMBER)
				.append(" IN(").append(e164Numbers).append(");");

		try {
			cursor = mDb.rawQuery(sbQuery.toString(), null);
			if (cursor.moveToFirst()) {
				uiVcards = new HashMap<String, VcardUiEntity>(cursor.getCount());

				// Fixed indexes follow the order of the SELECT list just built; changing that
				// column order means changing these.
				int iNumIdex = 0, iNickIdex = 1, iDeviceIdex = 2, iCapIdex = 3;
				String number, nick;
				int devicetype, capability;
				VcardUiEntity vcardUiEntity = null;
				do {
					number = cursor.getString(iNumIdex);
					devicetype= cursor.getInt(iDeviceIdex);
					nick = cursor.getString(iNickIdex);
					
					vcardUiEntity = new VcardUiEntity(number, nick);
					// A negative stored device type means no device. In that case capability is
					// not read and the entity carries no Device.
					if (devicetype > -1) {
						Device device = new Device();
						capability= cursor.getInt(iCapIdex);
						device.setCapability(new DeviceCapability(capability));
						device.setDeviceType(DeviceType.getType(devicetype));
						vcardUiEntity.setDevice(device);
					}
					vcardUiEntity.setHavePhoto(havePhotoNums.contains(number));

					// If the table held two rows for one number, the later row would replace the
					// earlier entry.
					uiVcards.put(number, vcardUiEntity);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "getUiVcards -- get vcards info from db error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Both the no-rows case and an exception in the second query reach this point, and either
		// way the caller gets an empty map rather than null.
		if (uiVcards == null) {
			uiVcards = new HashMap<String, VcardUiEntity>();
		}
		return uiVcards;
	}
		
	/**
	 * Single-number variant of the display lookup. Unlike the map-returning methods, it always
	 * attaches a Device, substituting an UNKNOWN one when the stored type is negative. havePhoto
	 * is set when any card row exists for the number. Returns null for empty input or an unknown
	 * number.
	 */
	public VcardUiEntity getUiVcard(String e164Number) {
		VcardUiEntity vcard = null;
		if (TextUtils.isEmpty(e164Number)) {
			Print.w(TAG, "e164Number is null, so getUiVcard do nothing.");
			return null;
		}
		Cursor cursor = mDb.query(FREEPP_NUMBER_TABLE, new String[]{
				  Columns.NUMBER, 
				  Columns.NICK_NAME,
				  Columns.DEVICET,
				  Columns.CAPABILITY
				},Columns.NUMBER + "=?",
				new String[]{e164Number}, null, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int number = cursor.getColumnIndex(Columns.NUMBER);
					int nickName = cursor.getColumnIndex(Columns.NICK_NAME);
					int deviceType = cursor.getColumnIndex(Columns.DEVICET);
					int capability = cursor.getColumnIndex(Columns.CAPABILITY);
					String strNumer = cursor.getString(number);
					String strNickName = cursor.getString(nickName);
				
					vcard = new VcardUiEntity(strNumer , strNickName);
					int deviType = cursor.getInt(deviceType); 
					if (deviType > -1) {
						Device device = new Device();
						int cap = cursor.getInt(capability);
						device.setCapability(new DeviceCapability(cap));
						device.setDeviceType(DeviceType.getType(deviType));
						vcard.setDevice(device);
					}
					else {
						// no stored device type: fall back to an unknown device
						Device device = new Device();
						device.setCapability(new DeviceCapability(-1));
						device.setDeviceType(DeviceType.UNKNOWN);
						vcard.setDevice(device);
					}
				
				}
			} finally {
				cursor.close();
			}
		}
		if (vcard == null) {
			Print.d(TAG, "Not find " + e164Number + " in freeppnumbertable, so return null.");
			return null;
		}

		// Only the existence of a card row matters here, so just the number column is selected.
		Cursor photoCursor = mDb.query(FREEPP_CARD_TABLE,
				new String[]{Columns.NUMBER},
				Columns.NUMBER + "=?", new String[]{e164Number}, null, null,null);
		if (photoCursor != null) {
			try {
				if(photoCursor.moveToFirst()) {
					vcard.setHavePhoto(true);
				}
			} finally{
				photoCursor.close();
			}
		}
		return vcard;
	}
	
	/**
	 * Loads every number-table row into a map keyed by number. A negative device type leaves the
	 * entity without a Device, unlike getUiVcard. Every card row then marks its matching entry as
	 * having a photo. The map is never null; it is empty when both tables are empty.
	 */
	public Map<String, VcardUiEntity> getUiVcards() {
		Map<String, VcardUiEntity> UiVcards = new HashMap<String, VcardUiEntity>();
		Cursor cursor = mDb.query(FREEPP_NUMBER_TABLE, new String[]{
				  Columns.NUMBER, 
				  Columns.NICK_NAME,
				  Columns.DEVICET,
				  Columns.CAPABILITY
				},null,null, null, null,null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int number = cursor.getColumnIndex(Columns.NUMBER);
					int nickName = cursor.getColumnIndex(Columns.NICK_NAME);
					int deviceType = cursor.getColumnIndex(Columns.DEVICET);
					int capability = cursor.getColumnIndex(Columns.CAPABILITY);
					
					
					do {
						String strNumer = cursor.getString(number);
						String strNickName = cursor.getString(nickName);
						VcardUiEntity vcard = new VcardUiEntity(strNumer , strNickName);
						int deviType = cursor.getInt(deviceType); 
						if (deviType > -1) {
							Device device = new Device();
							int cap = cursor.getInt(capability);
							device.setCapability(new DeviceCapability(cap));
							device.setDeviceType(DeviceType.getType(deviType));
							vcard.setDevice(device);
						}
						// Duplicate numbers overwrite earlier entries, so each number ends up with
						// one entity.
						UiVcards.put(strNumer, vcard);					
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			
		}
		
		Cursor photoCursor = mDb.query(FREEPP_CARD_TABLE,
				new String[]{Columns.NUMBER},
				null, null, null, null,null);
		if (photoCursor != null) {
			try {
				if(photoCursor.moveToFirst()) {
					int nNumIdex = photoCursor.getColumnIndex(Columns.NUMBER);
					VcardUiEntity uiVcard = null;
					String strNumber;
					do {
						strNumber = photoCursor.getString(nNumIdex);
						
						// Removes and then re-puts the entry under the same key. A number found in
						// the card table but not in the number table is left out of the map.
						uiVcard = UiVcards.remove(strNumber);
						if(uiVcard != null) {
							uiVcard.setHavePhoto(true);
							UiVcards.put(strNumber, uiVcard);
						} else {
							Print.w(TAG, "find freePP user photo,but not find freepp Profile.");
						}
					} while (photoCursor.moveToNext());
				}
			} finally{
				photoCursor.close();
			}
		}
		return UiVcards;
	}
	
	/**
	 * Maps each number-table number to its profile version, then copies the photo version from the
	 * card table onto numbers present in both tables. For example, a number with profile version 3
	 * and a card row with photo version 5 ends up as one VcardVersion holding both values.
	 */
	public Map<String ,VcardVersion> getVcardVersions() {
		Map<String, VcardVersion> vcardVers = new HashMap<String, VcardVersion>();
		Cursor cursor = mDb.query(FREEPP_NUMBER_TABLE, new String[]{
				  Columns.NUMBER,
				  Columns.PROFILEVERSION},
				null, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int numberIndex = cursor.getColumnIndex(Columns.NUMBER);
					int proVerIndex = cursor.getColumnIndex(Columns.PROFILEVERSION);
					do {
						String strNumber = cursor.getString(numberIndex);
						int strProVer = cursor.getInt(proVerIndex);
						
						vcardVers.put(strNumber, new VcardVersion(strNumber, strProVer));
					} while (cursor.moveToNext());
				}
			} finally{
				cursor.close();
			}
		}
		
		Cursor photoCursor = mDb.query(FREEPP_CARD_TABLE,
				new String[]{Columns.NUMBER, Columns.PHOTOVER},
				null, null, null, null,null);
		if (photoCursor != null) {
			try {
				if(photoCursor.moveToFirst()) {
					int nNumIdex = photoCursor.getColumnIndex(Columns.NUMBER);
					int nPhotoVerIndex = photoCursor.getColumnIndex(Columns.PHOTOVER);
					
					VcardVersion vcard = null;
					String strNumer;
					do {
						strNumer = photoCursor.getString(nNumIdex);
						
						// Same remove-then-put pattern as in getUiVcards(). Photo-only numbers are
						// left out, while numbers without a photo keep their default photo
						// version.
						vcard = vcardVers.remove(strNumer);
						if (vcard != null) {
							// The photo version is read only for numbers already in the map, so
							// card rows without a profile row cost no column read.
							vcard.setPhotoVer(photoCursor.getInt(nPhotoVerIndex));
							vcardVers.put(strNumer, vcard);
						} else {
							Print.w(TAG, "find freePP user photo,but not find freepp Profile.");
						}
					} while (photoCursor.moveToNext());
				}
			} finally{
				photoCursor.close();
			}
		}
		return vcardVers;
	}
}
