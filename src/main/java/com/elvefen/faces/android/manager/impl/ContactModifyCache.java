/*
 * Buffers contact changes that need to be sent to the server. While synNow is true, each change
 * goes straight to SynToServerImpl. Otherwise it is appended as one line to a private file, and
 * synCacheData later replays the file. All public operations run under one ReentrantLock, so mode
 * switches, appends and the replay never interleave. A replay collects the cached contact ids,
 * reloads each contact, uploads them together and deletes the file only after the replay finishes.
 */
package com.elvefen.faces.android.manager.impl;

import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches modified contacts in the file contact.cache, one line per change in
 * the form TYPE=JSON, where the JSON object holds an "items" array of
 * {"key": contactId} entries.
 */
public class ContactModifyCache {
	private static final String JSON_KEY_CONTACT_ID = "key";
	private static final String JSON_KEY_CONTACT_ITEMS = "items";

	private static final String DATA_SEPARATOR = "=";
	private static final String DATA_CHARSET = "UTF-8";

	private static ContactModifyCache contactModifyCache = new ContactModifyCache();

	/**
	 * Resolved through the app's private files directory, so Freepp.context must be set before
	 * this singleton is created.
	 */
	private final File cacheFile = Freepp.context
	        .getFileStreamPath("contact.cache");

	private final ReentrantLock lock = new ReentrantLock();

	private String TAG = getClass().getSimpleName();

	/**
	 * Volatile, so a read without the lock still sees the last mode. The writes take the lock
	 * anyway, so a mode change cannot land in the middle of a cache or replay call.
	 */
	private volatile boolean synNow = false;

	private ContactModifyCache() {
	}

	public static ContactModifyCache getInstance() {
		return contactModifyCache;
	}

	/**
	 * Switches to direct upload. Lines already in the file are not sent until synCacheData runs.
	 */
	public void realTimeSynCache() {
		lock.lock();
		try {
			synNow = true;
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Switches to file caching; later changes are appended instead of uploaded.
	 */
	public void delayAndCacheData() {
		lock.lock();
		try {
			synNow = false;
		}
		finally {
			lock.unlock();
		}
	}

	public void cacheModifyContactData(ContactManager.SynToDb.SynType synType,
	        List<Contact> changedContactList) {
		// A null type or an empty list is logged and ignored. A null list would throw a
		// NullPointerException before the lock is taken.
		if (synType == null || changedContactList.size() == 0) {
			Print.d(TAG, "cacheModifyContactData Parameter Illegal");
			return;
		}
		lock.lock();
		try {
			// The JSON is built in both modes, because direct upload sends the same payload that
			// would have been cached.
			String originalJson = SynToServerImpl.getInstance().contactToJson(
			        changedContactList
			                .toArray(new Contact[changedContactList.size()]));
			if (synNow) {
				// Collects the contact ids in a set, so a contact listed twice is passed once in
				// synIds.
				Set<Long> synIds = new HashSet<Long>();
				for (Contact contact : changedContactList) {
					synIds.add(contact.getContactId());
				}
				SynToServerImpl.getInstance().synContactToServer(synType,
				        originalJson, synIds);
			}
			else {
				StringBuilder builder = new StringBuilder();
				// The line starts with the type's enum name, so the replay can split it at the
				// first separator.
				builder.append(synType.name());
				builder.append(DATA_SEPARATOR);
				builder.append(originalJson);
				String str = builder.toString();
				FileLog.log(TAG, "cache data : " + str);
				writeJSON(str);
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Has no type parameter, so cached lines are tagged ADD. In direct mode the list goes to the
	 * list overload of synContactToServer, without building JSON here.
	 */
	public void cacheModifyContactData(List<Contact> changedContactList) {
		if (changedContactList.size() == 0) {
			Print.d(TAG, "cacheModifyContactData Parameter Illegal");
			return;
		}
		lock.lock();
		try {
			if (synNow) {
				SynToServerImpl.getInstance().synContactToServer(
				        changedContactList);
			}
			else {
				StringBuilder builder = new StringBuilder();
				builder.append("ADD");// use create as default
				builder.append(DATA_SEPARATOR);
				String originalJson = SynToServerImpl.getInstance()
				        .contactToJson(
				                changedContactList
				                        .toArray(new Contact[changedContactList
				                                .size()]));
				builder.append(originalJson);
				String str = builder.toString();
				FileLog.log(TAG, "cache data : " + str);
				writeJSON(str);
			}
		}
		finally {
			lock.unlock();
		}
	}

	private void writeJSON(String json) {
		FileOutputStream outputStream = null;
		try {
			// Opens the file in append mode, so each call adds one newline-terminated line and
			// earlier lines are kept. A write error is only printed, and that change is lost.
			outputStream = new FileOutputStream(cacheFile, true);
			outputStream.write((json + "\n").getBytes(DATA_CHARSET));
			outputStream.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException ignore) {
				}
			}
		}
	}

	public void synCacheData() {
		// The lock is taken before the try, so the unlock in finally always pairs with it.
		lock.lock();
		BufferedReader bufferedReader = null;
		boolean replayed = false;

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
			        new FileInputStream(cacheFile), DATA_CHARSET));
			String line;

			// Ids go into a set, so a contact changed several times is uploaded once. The type
			// prefix is dropped, and every replayed change goes through the same upload call.
			Set<Long> contactIDSet = new HashSet<Long>();
			JSONObject jsonObject;
			JSONArray jsonArray;

			while ((line = bufferedReader.readLine()) != null) {
				int startIndex = line.indexOf(DATA_SEPARATOR);

				// A line with no separator, or one that starts with it, is ignored.
				if (startIndex > 0) {
					line = line.substring(startIndex + 1);

					// A line that cannot be parsed is skipped; the other lines are still replayed.
					try {
						jsonObject = new JSONObject(line);
					}
					catch (JSONException e) {
						Print.w(TAG, "skip unparsable cache line", e);
						continue;
					}
					// A line that parses but lacks items or numeric keys throws past the inner
					// catch. That aborts the whole replay and keeps the file.
					jsonArray = jsonObject
					        .getJSONArray(JSON_KEY_CONTACT_ITEMS);
					int size = jsonArray.length();

					if (size > 0) {
						for (int index = 0; index < size; index++) {
							contactIDSet.add(jsonArray.getJSONObject(index)
							        .getLong(JSON_KEY_CONTACT_ID));
						}
					}
				}
			}
			// next real sync contact data

			List<Contact> contactList = new ArrayList<Contact>();
			Contact syncContact;
			Iterator<Long> contactIterator = contactIDSet.iterator();

			while (contactIterator.hasNext()) {
                final long contactID = contactIterator.next();
                // Each id is reloaded, so the upload carries the contact's current state rather
                // than the state when it was cached.
                final Contact queryData = ContactManagerImpl.getInstance().queryContactById(contactID);

                if (queryData == null) {
                    // A contact that no longer exists is dropped from the set and is not uploaded.
                    contactIterator.remove();
                    Print.w(TAG, "contactID = " + contactID + " was removed!");
                }
                else {
                    int contactDataSize = queryData.getContactData().size();
                    if (contactDataSize > 1) {
                        // split into one contact per data row
                        for (int addIndex = 0; addIndex < contactDataSize; addIndex++) {
                            // Each copy keeps the parent's fields, stores starred and Freepp as 1
                            // or 0, and uses the HEAD_CHAT sort key. For example, a contact with
                            // three data rows becomes three contacts that each hold one row.
                            syncContact = new Contact(queryData.getLookUpKey(), queryData.getContactId(), queryData.getDisplayName(), queryData.getPhotoId(),
                                    queryData.isStarred() ? 1 : 0, queryData.getSortKey(Contact.SortKeyType.HEAD_CHAT), queryData.isIsfreeppContact() ? 1 : 0, queryData.getContactHash(), queryData.getVersion());
                            syncContact.setContactData(new ArrayList<ContactData>());
                            syncContact.getContactData().add(queryData.getContactData().get(addIndex));
                            contactList.add(syncContact);
                        }
                    }
                    else {
                        contactList.add(queryData);
                    }
                }
            }
			if (contactList.size() > 0) {
				SynToServerImpl.getInstance().synContactToServer(contactList);
			}
			// Reached only after the upload call returns. It is also reached when the file held no
			// usable ids.
			replayed = true;
		}
		catch (UnsupportedEncodingException e) {
			Print.w(TAG, "UnsupportedEncodingException", e);
		}
		catch (FileNotFoundException ignore) {
			// A missing file means nothing is cached. replayed stays false, so no delete is
			// attempted.
			Print.v(TAG, "ignore FileNotFoundException!");
		}
		catch (IOException e) {
			Print.w(TAG, "IOException", e);
		}
		catch (JSONException e) {
			Print.w(TAG, "JSONException", e);
		}
		catch (Exception e) {
			Print.w(TAG, "Exception", e);
		}
		finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				}
				catch (IOException ignore) {
				}
			}
			// Deleted only once the replay completed, so a failure keeps the cache for the next
			// attempt.
			if (replayed) {
				Print.i(TAG, "delete cache file : " + cacheFile.delete());
			}
			lock.unlock();
		}
	}

}
