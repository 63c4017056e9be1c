/*
 * Contract for contact access: lookups by id, number, E.164 form or keyword, favourites, Freepp
 * contacts, dial and message actions, and Android Handler binding for UI updates. Two nested
 * interfaces split synchronisation: SynToDb reacts to contact changes and writes them to the local
 * database, and SynToServer sends changed contacts to the server tagged with a SynType.
 * ContactType drives the browse methods and is stored per Config as the last viewed type.
 */
package com.elvefen.faces.android.manager;

import android.database.Cursor;
import android.os.Handler;

import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactPlus;
import com.elvefen.faces.android.entity.FreeppContact;
import com.elvefen.faces.android.manager.impl.SynToServerImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ContactManager {
    /**
     * Chooses the contact set for browseContactList and browseContactCursor, and is the value
     * saveLastViewContactType and getLastViewContactType store and read through a Config.
     */
    public enum ContactType {
        SIMPLE, /** 完整联系人 */
        FREPPP, /** Freep联系人 */
        STARRED /** 喜欢联系人 */
    }

    public List<Contact> browseFreeppContacts();  /** 获取Freepp联系人 */
    public List<Contact> browseFreeppContactsNoDevice(); /** 获取Freepp联系人，不包含设备 */
    public void updateFreeppContact(); /** 更新Freepp联系人 */
    public List<Contact> searchFreeppContacts(String keywords); /** 根据关键字搜索Freepp联系人 */
	public long queryContactIdByNumber(String number);
	public Contact queryContactByNumber(String number);
	public Contact queryContactById(long id);
	public void delContact(long contactId);
	public void editContact(long contactId);
	public void addFavoritesContact(long contactId);
	public void removeFavoritesContact(long contactId);
    public List<ContactPlus> queryAllContactPlus();
    public Set<FreeppContact> queryFreeppContact();
	
	public void freeppMsg(String nameOrNumber);
	public void freeppDial(String fddNumber);
	
	public Map<String, Contact> getContactsByNumbers(List<String> numbers);
	public Map<String, Contact> getContactsByNumbersForMms(List<String> numbers);
	public Contact getContactByE164Num(String num);
	/**
	 * Same type and query as browseContactCursor, but returns Contact objects rather than an
	 * Android Cursor.
	 */
	public List<Contact> browseContactList(ContactType type, String query);
	public Cursor browseContactCursor(ContactType type, String query);
    public List<Contact> matchContactsByNumber(String num);
	public boolean addFreeppNumber(String num);
	public boolean forceChangeAllNumberToE164(String storagePath);
	public boolean isFreeppNumber(String num);
	public List<String> getContactNumbers(long id);
	public void saveLastViewContactType(Config config, ContactType type);
	public ContactType getLastViewContactType(Config config);
	/**
	 * Two overloads find Freepp numbers either from a contact id or from a Contact object.
	 */
	public List<String> getContactFreeppNumbers(final long id);
	public List<String> getContactFreeppNumbers(final Contact contact);
	/**
	 * Removal goes by name only, matching the two-argument bindUiHandler.
	 */
	public void unBindUiHandler(String uiName);
	public void bindUiHandler(Handler uiHandler);
	public void bindUiHandler(String uiName, Handler uiHandler);
	public void removeLocalDataDuplicate();
	
	/** 联系人同步到数据库 */
	public static interface SynToDb {
		public void requestSyn(boolean synFromServer);
		public boolean registerObserver();
		public void unRegisterObserver();
		public void onContactChange(boolean load);
		public void onSynDbComplete();
		public void onSynDbSuccess();

	    /**
	     * Tells synContactToServer whether the changed list is a full set or only added, updated
	     * or deleted contacts.
	     */
	    public enum SynType {
	        ALL, /** 全部同步 */
	        ADD, /** 增 */
	        UPD, /** 改 */
	        DEL; /** 删 */
			private SynType() {
			}
		}
	}
	
	/** 联系人同步到服务器 */
	public static interface SynToServer {
		public void bindUiHandler(Handler uiHandler);
		public void synContactToServer(SynToDb.SynType synType, List<Contact> changedContacts);
		public void setFreeppContact(Long... contactIds);
		/**
		 * Returns SynToServerImpl's nested SynToServiceBean, which ties this interface to that
		 * implementation class.
		 */
		public SynToServerImpl.SynToServiceBean getContactObj();
		public void requestSynContact(boolean sysncFromServer);
	}
}
