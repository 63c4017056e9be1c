/*
 * Records contact changes either by sending them to the server at once or by appending them to a
 * local cache file for later replay, depending on a mode flag. realTimeSynCache and
 * delayAndCacheData switch that flag, cacheModifyContactData acts on it, and synCacheData replays
 * the file. Every method that touches the flag or the file holds the same ReentrantLock, so
 * appends, mode switches and replay never interleave. Each cached line holds a sync type name,
 * "=", and the contacts' JSON.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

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
 * 
 * @Description 好友修改，实时同步或缓存本地后再同步 （実時間で同期的に、或いは一時的にセーブしてから同期）
 */
public class ContactModifyCache {
	private ContactModifyCache() {
	}

	/**
	 * Eager instance built during class initialization; the instance initializer reads
	 * Freepp.context, so the context must be set before this class is first used.
	 */
	private static ContactModifyCache contactModifyCache = new ContactModifyCache();
	private final File cacheFile;
	private final ReentrantLock lock;
	private String TAG = getClass().getSimpleName();
	private static final String DATA_CHARSET = "UTF-8";
	private static final String DATA_SEPARATOR = "=";
	private static final String JSON_KEY_CONTACT_ITEMS = "items";
	private static final String JSON_KEY_CONTACT_ID = "key";
	/**
	 * Starts false, so changes are written to the file until realTimeSynCache is called.
	 */
	private volatile boolean synNow = false;

	public static ContactModifyCache getInstance() {
		return contactModifyCache;
	}

	{
		cacheFile = Freepp.context.getFileStreamPath("contact.cache");
		lock = new ReentrantLock();
	}

	public void realTimeSynCache() {
		lock.lock();
		try {
			synNow = true;
		} finally {
			lock.unlock();
		}
	}

	public void delayAndCacheData() {
		lock.lock();
		try {
			synNow = false;
		} finally {
			lock.unlock();
		}
	}

	public void cacheModifyContactData(
			ContactManager.SynToDb.SynType synType, final List<Contact> contacts) {
		// A null sync type or an empty contact list is logged and ignored, with no file write and
		// no server call.
		if (synType == null || contacts.size() == 0) {
			Print.d(TAG, "cacheModifyContactData Parameter Illegal");
			return;
		}
		lock.lock();
		try {

			final String contactJSON = SynToServerImpl.getInstance()
					.contactToJson(contacts.toArray(new Contact[contacts.size()]));

			// The flag is read under the same lock its setters use, so a mode switch takes effect
			// between calls, never in the middle of one.
			if (this.synNow) {
				Set<Long> seted = new HashSet<Long>();
				for (Contact contact : contacts) {
					seted.add(contact.getContactId());
				}
				SynToServerImpl.getInstance().synContactToServer(synType,
						contactJSON, seted);
			} else {
				// Enum names cannot contain "=", so the first "=" on the line always separates the
				// type from the JSON; e.g. "UPD={...}".
				String temp = new StringBuilder(synType.name()).append(
						DATA_SEPARATOR).append(contactJSON).toString();
				FileLog.log(TAG, "cache data : " + temp);
				writeJSON(temp);
			}
		} finally {
			lock.unlock();
		}
	}

	private void writeJSON(String data) {
		FileOutputStream fos = null;
		try {
			// Opened in append mode, so each call adds a line instead of replacing earlier cached
			// changes.
			fos = new FileOutputStream(cacheFile, true);
			// The newline ends each record, so one readLine in synCacheData returns exactly one
			// cached change.
			StringBuilder buf = new StringBuilder(data).append("\n");
			fos.write(buf.toString().getBytes(DATA_CHARSET));
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			// if not support UTF-8
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Collects every contact id from all cached lines, reloads the current contacts and sends them
	 * as a single UPD. A line that cannot be parsed is skipped, and the file is deleted only after
	 * the replay completes, so a failure keeps the cache for the next attempt.
	 */
	public void synCacheData() {
		// The lock is taken before the file is opened, so no append can land between reading the
		// file and deleting it.
		lock.lock();
		BufferedReader br = null;
		boolean replayed = false;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					cacheFile), DATA_CHARSET));
			Set<Long> seted = new HashSet<Long>();

			while (true) {
				String line;
				line = br.readLine();
				if (line == null)
					break;
				int septot = line.indexOf(DATA_SEPARATOR);
				// A line with no "=" or with "=" at position 0 is skipped; for "UPD={...}" the
				// separator index is 3 and the JSON starts at 4.
				if (septot > 0) {
					String jsonStr = new String(line.substring(septot + 1));
					JSONObject json;
					try {
						json = new JSONObject(jsonStr);
					} catch (JSONException e) {
						Print.w(TAG, "skip unparsable cache line", e);
						continue;
					}
					// Unlike a bad JSON line, a missing "items" array or "key" field throws
					// JSONException to the outer catch, which ends the replay with replayed still
					// false, so the file is kept.
					JSONArray items = json
							.getJSONArray(JSON_KEY_CONTACT_ITEMS);
					int count = items.length();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							JSONObject item = items.getJSONObject(i);
							long id = item.getLong(JSON_KEY_CONTACT_ID);
							// The set removes duplicates across lines: a contact changed in three
							// cached lines is queried and sent once.
							seted.add(id);
						}
					}
				}
			} // while end

			Iterator<Long> iterator = seted.iterator();
			List<Contact> contacts = new ArrayList<Contact>();
			while (iterator.hasNext()) {
				long id = iterator.next();
				Contact temp = ContactManagerImpl.getInstance()
						.queryContactById_object(id);
				// Ids with no current contact are removed from the set as well, so the ids passed
				// to the server match the contacts actually sent.
				if (temp == null) {
					iterator.remove();
					Print.w(TAG, new StringBuilder().append("contactID = ")
							.append(id).append(" was removed!").toString());
					continue;
				} else {
					contacts.add(temp);
				}
			}
			// If no contact remains, nothing is sent, but replayed is still set and the file is
			// deleted.
			if (contacts.size() > 0) {
				String contactJSON = SynToServerImpl.getInstance()
						.contactToJson(
								contacts.toArray(new Contact[contacts.size()]));
				Print.d(TAG, new StringBuilder().append("contactJSON = ")
						.append(contactJSON).toString());
				SynToServerImpl.getInstance().synContactToServer(
						ContactManager.SynToDb.SynType.UPD, contactJSON, seted);
			}
			replayed = true;
		} catch (UnsupportedEncodingException e) {
			// if not support UTF-8
			Print.w(TAG, "UnsupportedEncodingException", e);
		} catch (FileNotFoundException e) {
			// A missing cache file is the normal "nothing cached" case; replayed stays false and
			// no delete is attempted.
			Print.v(TAG, "ignore FileNotFoundException!");
		} catch (IOException e) {
			Print.w(TAG, "IOException", e);
		} catch (JSONException e) {
			Print.w(TAG, "JSONException", e);
		} catch (Exception e) {
			Print.w(TAG, "Exception", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			// The delete happens before unlock, so a new append cannot be lost to it.
			if (replayed) {
				Print.i(TAG, "delete cache file : " + cacheFile.delete());
			}
			lock.unlock();
		}
	}
}
