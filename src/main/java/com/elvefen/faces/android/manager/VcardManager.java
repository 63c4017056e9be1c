/*
 * Declares the vCard operations the app uses for numbers in E.164 form. These cover keeping the
 * list of Freepp numbers with their device types, loading vCard data for one number or many,
 * reading photos as a VcardPhoto or Bitmap by number or by contact ID, and updating the user's own
 * nickname and photo. Implementations report changes through a bound UI Handler and a
 * FreeppNumberDao listener.
 */
package com.elvefen.faces.android.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elvefen.faces.android.db.dao.FreeppNumberDao;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.SynContactNumberResult;
import com.elvefen.faces.android.entity.VcardPhoto;
import com.elvefen.faces.android.entity.VcardUiEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VcardManager {
	public long addFreeppNumber(String number);

	/**
	 * The overload adds a type string, which the one-argument form does not take.
	 */
	public long addFreeppNumber(String number, String type);

	/**
	 * The Set form takes server sync results and returns nothing, while the List form takes plain
	 * number strings and returns a boolean.
	 */
	public void addFreeppNumbers(Set<SynContactNumberResult> synContactNumberResults);

	public boolean addFreeppNumbers(List<String> numbers);

	public void bindUiHandler(Handler uiHandler);

	public void checkMyVcardInfor();

	public long deleteFreeppNumber(String numberE164);

	public VcardPhoto getVardPhoto(String numberE164);

	/**
	 * 获取大头贴 通过号码
	 * 
	 * @param numberE164
	 */
	public Bitmap getVcardBitmap(String numberE164);

	/**
	 * 获取大头贴 通过联系人ID
	 * 
	 * @param contact_id
	 */
	public Bitmap getVcardBitmapByContactId(long contact_id);

	/**
	 * 获取高分辨率的大头贴
	 * 
	 * @param numberE164
	 */
	public Bitmap getVcardHDBitmap(String numberE164);

	public VcardUiEntity getVcardUiEntity(String numberE164);

	/**
	 * Batch form of the lookup above: it takes a list of numbers and returns a map keyed by number
	 * string.
	 */
	Map<String, VcardUiEntity> getVcardUiEntity(List<String> listNums);

	public boolean isExist(String numberE164);

	/**
	 * 通过号码加载VCARD数据
	 * 
	 * @param numberE164
	 */
	public void loadVcard(String numberE164);

	public void loadVcard(List<String> numbers);

	public List<String> queryFreeppNumbers();

	public List<String> queryFreeppNumbers(DeviceType deviceType);

	public List<String> queryFreeppNumbersNoDevice();

	public void setFreeppNumberDataChangedListener(FreeppNumberDao.FreeppNumberDataChangedListener listener);

	/**
	 * Device types go in here as raw ints, both old and new, unlike the DeviceType enum taken by
	 * queryFreeppNumbers.
	 */
	public long updateFreeppNumberDeviceType(String numberE164, int oldDeviceType,
			int newDeviceType);

	/**
	 * 更新昵称
	 * 
	 * @param nickName
	 */
	public void updateUserVcardNickName(String nickName);

	/**
	 * 更新大头贴
	 * 
	 * @param bitmap
	 */
	public void updateUserVcardPhoto(Bitmap bitmap);
}
