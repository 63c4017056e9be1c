/*
 * Declares contact operations on the device address book and on Freepp numbers in E.164 form.
 * These include browsing and searching, lookup by ID or number, favourites, dialing and messaging,
 * number normalization, and remembering the last viewed contact type in Config. The nested SynToDb
 * interface covers syncing between the address book and the local database. SynToServer pushes
 * contact changes to the server, tagging each batch with a SynType.
 */
package com.quarovex.freeppmobile.android.manager;

import android.database.Cursor;
import android.os.Handler;

import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;

import java.util.List;
import java.util.Map;

public interface ContactManager {
	/**
	 * Selects which contacts the browse methods return.
	 */
	public enum ContactType {
		SIMPLE, FREPPP, STARRED
	}

	public interface SynToDb {
		public enum SynType {
			/**
			 * ALL tags a full sync; ADD, UPD and DEL tag a batch of added, updated or deleted
			 * contacts passed to synContactToServer.
			 */
			ALL, ADD, UPD, DEL
		}

		public void requestSyn();

		public void onContactChange();

		public void onSynDbComplete();

		public void onSynDbSuccess();
		
		/**
		 * Returns a boolean so that callers can tell whether the observer was registered.
		 */
		public boolean registerObserver();
		
		public void unRegisterObserver();
	}

	public interface SynToServer {
		public void bindUiHandler(Handler handler);
		
		/**
		 * Returns a bean type nested in the SynToServerImpl class, so this interface depends on
		 * that implementation class.
		 */
		SynToServerImpl.SynToServiceBean getContactObj();

		void requestSynContact(boolean readDevice);

		void setFreeppContact(Long... contactId);

		void synContactToServer(SynToDb.SynType type, List<Contact> contacts);
	}

	void addFavoritesContact(long contact_id);

	boolean addFreeppNumber(String numberE164);

	public void bindUiHandler(Handler uiHandler);

	public void bindUiHandler(String tag, Handler uiHandler);

	Cursor browseContact(ContactType searchType, String condition);

	/**
	 * Same query as browseContact, but returned as Contact objects rather than a Cursor.
	 */
	List<Contact> browseContact_object(ContactType searchType, String condition);

	List<Contact> browseFreeppContacts();

	List<Contact> browseFreeppContactsNoDevice();

	void delContact(long contactId);

	void editContact(long contactId);
	
	/**
	 * force to convert the formate of e164.
	 * 
	 * @param countryIso
	 */
	public boolean forceChangeAllNumberToE164(String countryIso);

	void freeppDial(String numberE164);

	/**
	 * 发送即时消息
	 * 
	 * @param numberE164
	 */
	void freeppMsg(String numberE164);

	Contact getContactByE164Num(String e164Num);

	List<String> getContactFreeppNumbers(long contactId);

	List<String> getContactFreeppNumbers(Contact contact);

	List<String> getContactNumbers(long contactId);

	Map<String, Contact> getContactsByNumbers(List<String> listNumber);

	/**
	 * Same number-to-contact map as getContactsByNumbers, in a separate variant for Mms.
	 */
	Map<String, Contact> getContactsByNumbers_Mms(List<String> listNumber);

	/**
	 * 从配置中读取上次查看的联系人类型
	 * 
	 * @param config
	 */
	ContactType getLastViewContactType(Config config);

	boolean isFreeppNumber(String numberE164);

	List<Contact> matchContactsByNumber(String numberE164);

	List<String> queryCamtalkContactNumbers();

	Contact queryContactById_object(long contactId);

	Contact queryContactByNumber(String e164Num);

	long queryContactIdByNumber(String numberE164);

	void removeFavoritesContact(long contact_id);

	void removeLocalDataDuplicate();

	void saveLastViewContactType(Config config, ContactType contanctType);

	List<Contact> searchFreeppContacts(String condition);

	void unBindUiHandler(String tag);

	void updateFreeppContact();

}
