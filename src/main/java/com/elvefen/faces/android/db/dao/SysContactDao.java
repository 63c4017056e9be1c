/*
 * Reads the Android system contacts provider into Contact and ContactData objects, changes a
 * contact's starred flag or deletes it, and turns provider change notices into one delayed
 * callback. queryContact builds the base map keyed by contact id and gives each contact a version
 * taken from its raw contacts. queryContactData and queryContactDataForEmail take that map, attach
 * phone or email rows and a content hash to its Contact objects, and return only the contacts that
 * had such rows. reg() registers mObserver on the raw-contacts URI. Each change then restarts a
 * three-second TimerTask on the shared Timer, which calls the ContactManager.SynToDb callback set
 * through setCallBack; unreg() removes the observer.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The query and update methods use only the Context. The Timer, the pending TimerTask and the
 * callback hold the debounce state shared between mObserver and the timer thread.
 */
public class SysContactDao {

    /**
     * The projection to use when querying contacts to form the list.
     */
    String[] selectCol = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
    };

    /**
     * Column order must match INDEX_RAW_CONTACT_ID (0) and INDEX_RAW_CONTACT_VERSION (1), which
     * read these positions.
     */
    String[] selectRawCol = new String[] {
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.VERSION,
    };

    /**
     * Phone-row projection read through the INDEX_DATA_* positions 0 to 5, so reordering it
     * changes what each index returns; NUMBER, TYPE and LABEL sit at 2, 3 and 4.
     */
    String[] selDataCols = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE
    };

    /**
     * Same layout as selDataCols with the address at position 2. The Phone.* constants name the
     * generic data-table columns that every data kind shares, so TYPE and LABEL here read the
     * email's type and label.
     */
    String[] selDataColsForEmail = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE
    };

    private static final String TAG = SysContactDao.class.getSimpleName();

    /**
     * Positions into selectCol; they stay correct only while that array keeps its order.
     */
    private static final int INDEX_CONTACT_ID = 0;
    private static final int INDEX_LOOK_UP_KEY = 1;
    private static final int INDEX_DISPLAY_NAME = 2;
    private static final int INDEX_STARRED = 3;
    private static final int INDEX_PHOTO_ID = 4;
    private static final int INDEX_SORT_KEY = 5;

    /**
     * Positions into selectRawCol.
     */
    private static final int INDEX_RAW_CONTACT_ID = 0;
    private static final int INDEX_RAW_CONTACT_VERSION = 1;

    /**
     * Positions into both data projections: DATA1 is the number or address, DATA2 the type and
     * DATA3 the label.
     */
    private static final int INDEX_DATA_CONTACT_ID = 0;
    private static final int INDEX_DATA_LOOK_UP_KEY = 1;
    private static final int INDEX_DATA_DATA1 = 2;
    private static final int INDEX_DATA_DATA2 = 3;
    private static final int INDEX_DATA_DATA3 = 4;
    private static final int INDEX_DATA_MIME_TYPE = 5;

    /**
     * Receiver of the delayed change notice. It must be set before mObserver's first task fires,
     * because run() calls it without a null check.
     */
    private ContactManager.SynToDb mCallBack;

    Context mContext;

    /**
     * One background thread per instance, reused for every scheduled callback.
     */
    Timer timer = new Timer();

    /**
     * The callback still waiting to fire. It is replaced on every change notice, so only the
     * newest one can run.
     */
    TimerTask task = null;

    public SysContactDao(Context context) {
        this.mContext = context;
    }

    public void setCallBack(ContactManager.SynToDb callBack) {
        this.mCallBack = callBack;
    }

    /**
     * read common contact info from android system contact database
     *
     * @return contacts keyed by contact id
     */
    public Map<Long, Contact> queryContact() {
        String sortOrder = ContactsContract.Contacts._ID + " COLLATE LOCALIZED ASC";
        String manufacturer = Build.BRAND;
        // Contact List
        Map<Long, Contact> allContact = new HashMap<Long, Contact>();
        Cursor cursor = null;

        try {
            // Only contacts with a display name are read. A contact without one never enters the
            // map, so the raw and data passes ignore it too.
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                                         selectCol,
                                                         ContactsContract.Contacts.DISPLAY_NAME +
                                                                 " NOT NULL",
                                                         null,
                                                         sortOrder);

            // An empty provider gives an empty map right away, after the cursor is closed.
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(TAG, "all Contact is Null");
                if (cursor != null) {
                    cursor.close();
                }
                return allContact;
            }

            // Keyed by contact id so the later passes can find each Contact by the contact id
            // carried on raw and data rows.
            if (cursor.moveToFirst()) {
                do {
                    final long contactId = cursor.getLong(INDEX_CONTACT_ID);
                    final String lookupKey = cursor.getString(INDEX_LOOK_UP_KEY);
                    final String displayName = cursor.getString(INDEX_DISPLAY_NAME);
                    final long photoId = cursor.getLong(INDEX_PHOTO_ID);
                    final boolean isFavorite = cursor.getInt(INDEX_STARRED) != 0;
                    final String sortKey = cursor.getString(INDEX_SORT_KEY);

                    Contact contact = new Contact(contactId, lookupKey, displayName,
                                                  photoId, isFavorite, sortKey);

                    allContact.put(contactId, contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part way through is only logged. The contacts read so far are kept, and
            // the raw pass still runs on them.
            Print.e(TAG, "queryContact error", e);
        }
        // The cursor can be null here only if the query call itself threw, so nothing was added
        // and the empty map is returned.
        if (cursor == null) {
            Print.w(TAG, "query contact error!");
            return allContact;
        }
        cursor.close();

        sortOrder =
                ContactsContract.RawContacts.CONTACT_ID + " COLLATE LOCALIZED ASC";
        cursor = null;
        try {
            // Second pass over every raw contact that is not deleted and has a display name; it is
            // used only to set each contact's version.
            cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                                         selectRawCol,
                                                         ContactsContract.RawContacts.DELETED +
                                                                 " =0 and "
                                                                 + ContactsContract.RawContacts
                                                                 .DISPLAY_NAME_PRIMARY +
                                                                 " NOT NULL",
                                                         null,
                                                         sortOrder);

            // Without raw rows no version can be set, so the whole result is discarded and an
            // empty map returned. The finally block still closes a non-null cursor.
            if (cursor == null || cursor.getCount() == 0) {
                Print.e(TAG, "raw Contact is Null");
                allContact.clear();
                return allContact;
            }

            if (cursor.moveToFirst()) {
                do {
                    final long contactId = cursor.getLong(INDEX_RAW_CONTACT_ID);
                    final int version = cursor.getInt(INDEX_RAW_CONTACT_VERSION);
                    // A contact can merge several raw contacts, and it keeps the largest version
                    // seen. For example, raw versions 3 and 7 for contact 12 leave it at 7 unless
                    // it already held more. Raw rows whose contact was not read in the first pass
                    // are skipped.
                    Contact contact = allContact.get(contactId);
                    if (contact != null) {
                        if (contact.getVersion() < version) {
                            contact.setVersion(version);
                        }
                        allContact.put(contactId, contact);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.e(TAG, "query RawContact error", e);
        } finally {
            // This finally block decides the result whenever the cursor is null. A raw query that
            // threw gives an empty map even though the first pass filled it; an exception after
            // the query keeps the map built so far.
            if (cursor != null) {
                cursor.close();
            } else {
                Print.w(TAG, "query RawContact error!");
                allContact.clear();
                return allContact;
            }
        }
        return allContact;
    }

    /**
     * query data from phone table of data table
     */
    public Map<Long, Contact> queryContactData(Map<Long, Contact> contactMap) {

        // Holds only contacts from contactMap that have at least one phone row. Each is the same
        // Contact object as in contactMap, now given its phone list and a hash of the raw number,
        // type and label of all its rows.
        Map<Long, Contact> allContact = new HashMap<Long, Contact>();
        // Rows must arrive grouped by contact id, because a contact's list is closed as soon as a
        // different id appears; sorting on the contact id gives that grouping.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " COLLATE LOCALIZED ASC";
        Cursor cursor = null;
        long currentContactId;
        String manufacturer = Build.BRAND;
        currentContactId = 0;
        // Keys mark contact ids already seen, and every value points to the one working list, so
        // only presence and size matter. It is set to null once the last cursor row has been
        // handled, which stops the flush after the loop.
        Map<Long, ArrayList<ContactData>> phoneMap = new HashMap<Long, ArrayList<ContactData>>();
        // Rows of the contact now being collected. The same list object is cleared and reused for
        // each contact.
        ArrayList<ContactData> tempContactData = new ArrayList<ContactData>();
        Contact tempContact = new Contact();
        // Running text of number, type and label for the current contact. A null label is appended
        // as the text null, so number 111, type 2 and no label add 1112null.
        StringBuffer contentHashString = new StringBuffer();
        try {
            cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    selDataCols,
                    null,
                    null,
                    sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final long dataId = cursor.getLong(INDEX_DATA_CONTACT_ID);
                        final String lookupKey = cursor.getString(INDEX_DATA_LOOK_UP_KEY);
                        final String data1 = cursor.getString(INDEX_DATA_DATA1);
                        final int data2 = cursor.getInt(INDEX_DATA_DATA2);
                        final String data3 = cursor.getString(INDEX_DATA_DATA3);
                        final String mimetype = cursor.getString(INDEX_DATA_MIME_TYPE);

                        // Rows whose contact is not in contactMap are skipped entirely, leaving
                        // currentContactId, the list and the hash text unchanged.
                        if (contactMap.containsKey(dataId)) {
                            // The stored number goes through Util.processPhoneNumber, but the hash
                            // is built from the raw data1 value.
                            ContactData contactData = new ContactData(dataId,
                                                                      lookupKey,
                                                                      Util.processPhoneNumber(data1),
                                                                      data2, data3,
                                                                      mimetype);

                            // Handle contact data
                            if (phoneMap != null && phoneMap.get(dataId) == null) {
                                // there is no phone number and it is the first phone record
                                if (phoneMap.size() == 0) {
                                    // First kept row of the whole cursor: start the list and the
                                    // hash text without flushing anything.
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                    tempContactData.add(contactData);
                                    phoneMap.put(dataId, tempContactData);
                                } else {
                                    // A new contact id, so the previous contact is flushed. It
                                    // gets a copy of the list because the working list is cleared
                                    // right after. For kept rows with ids 5, 5, 9, row one starts
                                    // the list, row two appends to it, and row three flushes
                                    // contact 5 with both rows and starts contact 9.
                                    tempContact = contactMap.get(currentContactId);
                                    tempContact.setContactHash(contentHashString.toString()
                                                                        .hashCode());
                                    ArrayList<ContactData> tempPhoneList = new ArrayList<ContactData>();
                                    tempPhoneList.addAll(0, tempContactData);
                                    tempContact.setContactData(tempPhoneList);
                                    allContact.put(currentContactId, tempContact);
                                    contentHashString = new StringBuffer();
                                    tempContactData.clear();
                                    tempContactData.add(contactData);
                                    phoneMap.put(dataId, tempContactData);
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                }
                            } else {
                                // Same id as the previous kept row: append to its list and its
                                // hash text.
                                tempContactData.add(contactData);
                                if (contentHashString != null) {
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                }
                                if (phoneMap != null) {
                                    phoneMap.put(dataId, tempContactData);
                                }
                            }

                            // On the cursor's last row the current contact is finished here with
                            // the working list itself, not a copy. Nulling phoneMap and the buffer
                            // then keeps the flush after the loop from storing it a second time.
                            if (cursor.isLast()) {
                                if (phoneMap != null) {
                                    phoneMap.put(dataId, tempContactData);
                                }
                                tempContact = contactMap.get(dataId);
                                if (contentHashString != null) {
                                    tempContact.setContactHash(new String(
                                            contentHashString).hashCode());
                                }
                                tempContact.setContactData(tempContactData);
                                allContact.put(dataId, tempContact);

                                if (phoneMap != null) {
                                    phoneMap.clear();
                                    phoneMap = null;
                                }
                                contentHashString = null;
                            }

                            // Updated only for kept rows, so it names the contact that owns the
                            // working list.
                            currentContactId = dataId;
                        }
                    } while (cursor.moveToNext());
                    // phoneMap is still non-empty here only when the cursor's last row was
                    // skipped, leaving the last collected contact unflushed. For example, kept
                    // rows for contact 9 followed by a final row for contact 11, which is not in
                    // contactMap, flush contact 9 here. If no row was kept, the size check skips
                    // this.
                    if (phoneMap != null && phoneMap.size() > 0) {
                        tempContact = contactMap.get(currentContactId);
                        tempContact.setContactHash(contentHashString.toString().hashCode());
                        tempContact.setContactData(tempContactData);
                        allContact.put(currentContactId, tempContact);
                    }
                }
            }
        } catch (Exception e) {
            // On a failure, only the contacts flushed so far are returned.
            Print.e(TAG, "query data  error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allContact;

    }

    /**
     * Same grouping, flushing and hashing as queryContactData, applied to email rows. The address
     * is stored unchanged, and the hash text joins address, type and label.
     */
    public Map<Long, Contact> queryContactDataForEmail(Map<Long, Contact> contactMap) {

        Map<Long, Contact> allContact = new HashMap<Long, Contact>();
        String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " COLLATE LOCALIZED ASC";
        Cursor cursor = null;
        long currentContactId;
        String manufacturer = Build.BRAND;
        currentContactId = 0;
        Map<Long, ArrayList<ContactData>> phoneMap = new HashMap<Long, ArrayList<ContactData>>();
        ArrayList<ContactData> tempContactData = new ArrayList<ContactData>();
        Contact tempContact = new Contact();
        StringBuffer contentHashString = new StringBuffer();
        try {
            // Reads every email row sorted by contact id, so one contact's addresses arrive
            // together.
            cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    selDataColsForEmail,
                    null,
                    null,
                    sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final long dataId = cursor.getLong(INDEX_DATA_CONTACT_ID);
                        final String lookupKey = cursor.getString(INDEX_DATA_LOOK_UP_KEY);
                        final String data1 = cursor.getString(INDEX_DATA_DATA1);
                        final int data2 = cursor.getInt(INDEX_DATA_DATA2);
                        final String data3 = cursor.getString(INDEX_DATA_DATA3);
                        final String mimetype = cursor.getString(INDEX_DATA_MIME_TYPE);

                        // Emails of contacts missing from contactMap are skipped without touching
                        // the running state.
                        if (contactMap.containsKey(dataId)) {
                            ContactData contactData = new ContactData(dataId,
                                                                      lookupKey,
                                                                      data1,
                                                                      data2,
                                                                      data3,
                                                                      mimetype);

                            // Handle contact data
                            if (phoneMap != null && phoneMap.get(dataId) == null) {
                                // there is no email and it is the first email record
                                if (phoneMap.size() == 0) {
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                    tempContactData.add(contactData);
                                    phoneMap.put(dataId, tempContactData);
                                } else {
                                    // A new contact id flushes the previous contact with a copy of
                                    // its addresses, then starts the new contact.
                                    tempContact = contactMap.get(currentContactId);
                                    tempContact.setContactHash(contentHashString.toString()
                                                                        .hashCode());
                                    ArrayList<ContactData> tempPhoneList = new ArrayList<ContactData>();
                                    tempPhoneList.addAll(0, tempContactData);
                                    tempContact.setContactData(tempPhoneList);
                                    allContact.put(currentContactId, tempContact);
                                    contentHashString = new StringBuffer();
                                    tempContactData.clear();
                                    tempContactData.add(contactData);
                                    phoneMap.put(dataId, tempContactData);
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                }
                            } else {
                                tempContactData.add(contactData);
                                if (contentHashString != null) {
                                    contentHashString.append(data1);
                                    contentHashString.append(data2);
                                    contentHashString.append(data3);
                                }
                                if (phoneMap != null) {
                                    phoneMap.put(dataId, tempContactData);
                                }
                            }

                            // The last cursor row finishes its contact with the working list
                            // itself and disables the flush after the loop.
                            if (cursor.isLast()) {
                                if (phoneMap != null) {
                                    phoneMap.put(dataId, tempContactData);
                                }
                                tempContact = contactMap.get(dataId);
                                if (contentHashString != null) {
                                    tempContact.setContactHash(new String(
                                            contentHashString).hashCode());
                                }
                                tempContact.setContactData(tempContactData);
                                allContact.put(dataId, tempContact);

                                if (phoneMap != null) {
                                    phoneMap.clear();
                                    phoneMap = null;
                                }
                                contentHashString = null;
                            }

                            currentContactId = dataId;
                        }
                    } while (cursor.moveToNext());
                    // Flushes the last collected contact when the cursor's final row belonged to a
                    // contact that was skipped.
                    if (phoneMap != null && phoneMap.size() > 0) {
                        tempContact = contactMap.get(currentContactId);
                        tempContact.setContactHash(contentHashString.toString().hashCode());
                        tempContact.setContactData(tempContactData);
                        allContact.put(currentContactId, tempContact);
                    }
                }
            }
        } catch (Exception e) {
            Print.e(TAG, "query data  error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allContact;

    }

    /**
     * add a contact to favorites group
     *
     * @param contactId id of the contact
     * @return true if a row was updated
     */

    public boolean addToFavoritesContact(long contactId) {
        // Ids of zero or below are rejected without a provider call.
        if (contactId <= 0) {
            Print.w(
                    TAG,
                    "addToFavoritesContact: Illegal argument contactId = " + contactId
            );
            return false;
        }

        // Update URI for the one contact, formed by appending the id as the last path segment.
        Uri updateUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                   contactId);

        ContentValues values = new ContentValues();

        values.put(ContactsContract.Contacts.STARRED, 1);

        boolean result = false;
        try {
            // True only when the provider reports at least one updated row. An exception is logged
            // and gives false.
            result = (mContext.getContentResolver().update(updateUri, values, null, null) > 0);
        } catch (Exception e) {
            Print.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * remove a contact from favorites group
     *
     * @param contactId id of the contact
     * @return true if a row was updated
     */
    public boolean removeFavoritesContact(long contactId) {
        // Same id check as addToFavoritesContact: zero and negative ids return false.
        if (contactId <= 0) {
            Print.w(
                    TAG,
                    "removeFavoritesContact: Illegal argument contactId = " + contactId
            );
            return false;
        }

        Uri updateUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                   contactId);

        ContentValues values = new ContentValues();

        // Zero clears the starred flag that addToFavoritesContact sets to 1.
        values.put(ContactsContract.Contacts.STARRED, 0);
        boolean result = false;
        try {
            result = (mContext.getContentResolver().update(updateUri, values, null, null) > 0);
        } catch (Exception e) {
            Print.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * delete a contact from contact list
     *
     * @param contactId id of the contact
     * @return number of deleted rows, -1 for an illegal id, -2 on a database error
     */
    public int deleteContact(long contactId) {
        // Unlike the favourite methods, id 0 passes this check; only negative ids return -1.
        if (contactId < 0) {
            Print.w(TAG, "");
            return -1;
        }

        Uri deleteUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                   contactId);
        int result;
        try {
            // The provider's deleted-row count, which is 0 when nothing matched. -2 marks an
            // exception so callers can tell it apart from the -1 argument error.
            result = mContext.getContentResolver().delete(deleteUri, null, null);
        } catch (Exception dbE) {
            Print.w(TAG, "deleteContact DB Exception", dbE);
            result = -2;
        }
        return result;
    }

    /**
     * notifyForDescendants true also reports changes to any URI below the raw-contacts URI.
     * Notices reach the callback only through mObserver's delayed task.
     */
    public void reg() {
        mContext.getContentResolver().registerContentObserver(
                ContactsContract.RawContacts.CONTENT_URI, true,
                mObserver);
    }

    /**
     * Removes the same observer instance that reg() registered. A task already scheduled is not
     * cancelled here and can still fire.
     */
    public void unreg() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);

    }

    /**
     * With no Handler, onChange runs on whichever thread delivers the provider notice.
     */
    public ContentObserver mObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Debounce: each notice cancels the pending task and schedules a fresh three-second
            // one, so a burst gives one callback. Notices at 0 s, 1 s and 2 s produce a single
            // onContactChange at about 5 s.
            if (task != null) {
                task.cancel();
                Print.w(TAG, "TimerTask cancel");
            }

            // A new TimerTask is built each time because a cancelled or already scheduled task
            // cannot be scheduled again.
            task = new TimerTask() {
                @Override
                public void run() {
                    Print.w(TAG, "TimerTask runing");
                    // Runs on the Timer thread, not on the main thread, and passes false on every
                    // change.
                    mCallBack.onContactChange(false);
                }
            };

            timer.schedule(task, 3000);
        }
    };
}
