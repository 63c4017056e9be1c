/*
 * Holds one address-book contact: its lookup key and id, display name and number, photo id,
 * starred flag, sort key and whether it is a freepp user, plus a hash and version used by
 * ContactManager.SynToDb together with the sync action in type. getSortKey derives three views of
 * the stored sort key, and compareTo orders contacts by the single-letter HEAD_CHAT view.
 * getNumbers reads phone numbers out of the attached ContactData rows, and getKey supplies
 * displayNumber for the Indexable lookup. The highlighted name and number are only stored and
 * returned here.
 */
package com.quarovex.freeppmobile.android.entity;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.dao.Indexable;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.utility.Print;

import java.text.Collator;
import java.util.ArrayList;

public class Contact implements Comparable<Contact>, Indexable {

    private static final String TAG = Contact.class.getSimpleName();

    // The lookup key and id of the contact
    private String lookUpKey;
    /**
     * Public field, so it can be read and written directly as well as through getContactId and
     * setContactId.
     */
    public long contactId;

    // The display name for the contact.
    private String displayName;
    private String displayNumber;
    private SpannableStringBuilder highLightDisplayName;
    private SpannableStringBuilder highLightDisplayNumber;

    // The photo id for the contact.
    private long photoId;

    // The user has chosen to star or pin the contact as a favorite.
    private boolean starred;

    // the sort key for contact.
    private String sortKey;

    // Whether the contact is a freepp user.
    private boolean isfreeppContact;
    /**
     * Only stored and returned by this class; ContactManager code can compare the hash and version
     * to decide what to sync.
     */
    private int contactHash;
    private int version;

    /**
     * Defaults to DEL, so a contact whose type is never set reports the DEL sync action.
     */
    private ContactManager.SynToDb.SynType type = ContactManager.SynToDb.SynType.DEL;

    private boolean isUpdateData;

    /**
     * Starts as an empty list, so getNumbers returns an empty result before any data is attached.
     * The getter returns this same list object and the setter stores the caller's list object, so
     * changes made through either one are seen here.
     */
    private ArrayList<ContactData> contactData = new ArrayList<ContactData>();

    public enum SortKeyType {
        HEAD_CHAT,// upper-case first letter of the sort key, or '#'
        ALL_HEAD_CHAT, //display name to head name
        RAW  //direct raw name.
    }

    public Contact() {
    }

    /**
     * Instantiate the contact with contactId, contactHash and contactVersion
     * @param contactId
     * @param contactHash
     * @param version
     */
    public Contact(long contactId, String lookUpkey, int contactHash, int version, boolean starred) {
        this.lookUpKey = lookUpkey;
        this.contactId = contactId;
        this.contactHash = contactHash;
        this.version = version;
        // This form leaves displayName and sortKey null and photoId 0.
        this.starred = starred;
    }
    
    
    public Contact(long contactId, String lookUpkey, String displayName, long photoId, boolean status, String sortKeyEncode) {
    	this.lookUpKey = lookUpkey;
        this.contactId = contactId;
        this.displayName = displayName;
        this.photoId = photoId;
        this.starred = status;
        this.sortKey = sortKeyEncode;
    }

    /**
     * The int flags become booleans by testing for non-zero, so any value other than 0 (1, -1, and
     * so on) means starred or freepp user.
     */
    public Contact(String lookUpkey, long contactId, String displayName, long photoId, int status, String sortKeyEncode, int isFp, int contactHash, int version) {
        this.lookUpKey = lookUpkey;
        this.contactId = contactId;
        this.displayName = displayName;
        this.photoId = photoId;
        this.starred = status != 0;
        this.sortKey = sortKeyEncode;
        this.isfreeppContact = isFp != 0;
        this.contactHash = contactHash;
        this.version = version;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    /**
     * Works on a local copy of the sort key; the switch decides what that copy becomes before it
     * is returned.
     */
    public String getSortKey(SortKeyType type) {
    	String sort_key = sortKey;
    	switch (type) {
    		// Returns one character. "#" is used when the sort key is null or empty, or when its
    		// upper-cased first character is not a letter. For example, "wang" gives "W" and
    		// "3com" gives "#".
    		case  HEAD_CHAT:
    			char realSortkey = '#';
				if(TextUtils.isEmpty(sort_key)){
					sort_key = String.valueOf(realSortkey);
        		} else {
        			char sortKeyHead = Character.toUpperCase(sortKey.charAt(0));
            		if(Character.isLetter(sortKeyHead)){
            			sort_key = String.valueOf(sortKeyHead);
            		}else{
            			sort_key = String.valueOf(realSortkey);
            		}
        		}
    			break;
    		// Builds initials by finding each display-name character, in order, inside what
    		// remains of the sort key. If the sort key is null or the name is empty, the result is
    		// "". If the sort key and the name have the same length, the break returns the raw
    		// sort key unchanged. Example: name "张三" with sort key "zhang 张 san 三" becomes
    		// "zhang张san三" once spaces are removed. Matching 张 appends 'z' and leaves "san三";
    		// matching 三 then appends 's', so the result is "zs".
    		case ALL_HEAD_CHAT :
    			StringBuilder stringBuilder = new StringBuilder();
        		if(sort_key != null && !TextUtils.isEmpty(displayName)){
        			if(sort_key.length() == displayName.length()){
        				break;
        			}

        			if(sortKey.indexOf(" ") != -1){
        				sort_key = sort_key.replaceAll(" ", "");
        			}
        			// Any exception is logged, and the initials gathered so far are still
        			// returned.
        			try {
            			String tempSortKey = new String(sort_key);
            			for(int i = 0; i < displayName.length(); i++){
            				char nameChar = displayName.charAt(i);
            				int index = tempSortKey.indexOf(nameChar);
            				if(index != -1){
            					String subString =  tempSortKey.substring(0,index);
            					if(subString.length() > 0) {
            						stringBuilder.append(subString.charAt(0));
            					} else {
            						stringBuilder.append(nameChar);
            					}
            					
            				}
            				// When the name character is not found, index is -1 and substring(0)
            				// leaves the remainder unchanged, so that character neither adds an
            				// initial nor consumes any of the sort key.
            				if(index < tempSortKey.length()){
            					tempSortKey = tempSortKey.substring(index + 1, tempSortKey.length());
            				}
            			}
            		}catch(Exception e){
            			Print.w(TAG, " getSortKey ", e);
            		}
        		}
        		sort_key = stringBuilder.toString();
    			break;
    		// Returns the stored sort key as it is, which may be null.
    		case RAW:
    		default:
    			break;
    	}
    	
        return sort_key;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public boolean isIsfreeppContact() {
        return isfreeppContact;
    }

    public void setIsfreeppContact(boolean isfreeppContact) {
        this.isfreeppContact = isfreeppContact;
    }

    public int getContactHash() {
        return contactHash;
    }

    public void setContactHash(int contactHash) {
        this.contactHash = contactHash;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ContactManager.SynToDb.SynType getType() {
        return type;
    }

    public void setType(ContactManager.SynToDb.SynType type) {
        this.type = type;
    }

    public boolean isUpdateData() {
        return isUpdateData;
    }

    public void setUpdateData(boolean isUpdateData) {
        this.isUpdateData = isUpdateData;
    }

    public ArrayList<ContactData> getContactData() {
        return contactData;
    }

    /**
     * Collects data1 from each ContactData row whose MIME type is the Android phone row type, in
     * list order, keeping duplicates; the result is an empty list when there are none.
     */
    public ArrayList<String> getNumbers() {
    	ArrayList<String> numbers = new ArrayList<String>();
    	for (ContactData data : contactData) {
    		if("vnd.android.cursor.item/phone_v2".equals(data.getMimetype())) {
    			numbers.add(data.getData1());
    		}
    	}
    	return numbers;
    }

    public void setContactData(ArrayList<ContactData> contactData) {
        this.contactData = contactData;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public SpannableStringBuilder getHighLightDisplayName() {
        return highLightDisplayName;
    }

    public void setHighLightDisplayName(SpannableStringBuilder highLightDisplayName) {
        this.highLightDisplayName = highLightDisplayName;
    }

    public SpannableStringBuilder getHighLightDisplayNumber() {
        return highLightDisplayNumber;
    }

    public void setHighLightDisplayNumber(SpannableStringBuilder highLightDisplayNumber) {
        this.highLightDisplayNumber = highLightDisplayNumber;
    }

	@Override
	public int compareTo(Contact another) {
		// HEAD_CHAT always yields exactly one character, so the empty checks always pass and
		// substring(0, 1) keeps the whole value.
		String localSortKey = getSortKey(SortKeyType.HEAD_CHAT);
		String anotherSortKey = another.getSortKey(SortKeyType.HEAD_CHAT);
		int result = 0;
		if(!TextUtils.isEmpty(localSortKey) && !TextUtils.isEmpty(anotherSortKey)){
			localSortKey = localSortKey.substring(0, 1);
			anotherSortKey = anotherSortKey.substring(0, 1);
			// Uses the default-locale Collator, so where "#" falls relative to letters depends on
			// that locale. Contacts with the same initial compare as 0.
			result = Collator.getInstance().compare(localSortKey, anotherSortKey);
		}
		return result;
	}

	@Override
	public String getKey() {
		// Indexable lookups use the display number, which is null until setDisplayNumber is
		// called.
		return displayNumber;
	}

}
