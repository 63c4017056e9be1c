/*
 * Singleton that answers contact questions for the UI by combining rows from a local contact DAO
 * and a system contact DAO with the set of Freepp numbers held by the vcard manager. Lists,
 * searches and number lookups go to the local DAO and are filtered against that number set.
 * Searches also attach highlighted name or number spans. When the local DB reports a change, a
 * message is fanned out to every bound UI handler and to the event center. The instance is built
 * during class initialization and reads Freepp.context, so that context must already be set, or
 * getResources() throws.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.db.dao.LocalContactDao;
import com.quarovex.freeppmobile.android.db.dao.SysContactDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.entity.DeviceType;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.LogoutManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements both observer interfaces so the constructor can register this instance for local DB
 * changes and logout.
 */
public class ContactManagerImpl implements ContactManager, LocalContactDao.LocalDbChangedOberver,
        LogoutManager.LogoutListener {
    private static final String TAG = ContactManagerImpl.class.getSimpleName();

    public static final String CONTACT_ID = "contact_id";
    /**
     * With exclusive-exclusive spans, text inserted at either edge of a highlight is not drawn as
     * highlighted.
     */
    public static final int HIGH_LIGHT_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    /**
     * Created eagerly, so the constructor runs the first time any code touches this class.
     */
    public static ContactManagerImpl self = new ContactManagerImpl();
    /**
     * Config key whose value is the name() of the last viewed ContactType enum constant.
     */
    public static String SP_KEY_CONTACT_TYPE = "com.freepp.contact.type";
    private Context mContext;
    /**
     * A single span instance is reused for every highlight that matchName and matchNumber create.
     */
    private final BackgroundColorSpan mBackgroundColorSpan;
    private LocalContactDao mLocalContactDao;
    /**
     * Weak values let a bound screen be garbage collected while still bound. Binding again under
     * the same key replaces the earlier handler.
     */
    private ConcurrentHashMap<String, WeakReference<Handler>> mHandlerCache;
    /**
     * Single unkeyed handler; each call to bindUiHandler(Handler) replaces the previous one.
     */
    private WeakReference<Handler> mWeakReference;
    private SysContactDao mSysContactDao;

    public static ContactManager getInstance() {
        return self;
    }

    /**
     * Gives callers in the same package the concrete type rather than the interface.
     */
    protected static ContactManagerImpl getInstanceInternalUse() {
        return self;
    }

    private ContactManagerImpl() {
        mContext = Freepp.context;
        mHandlerCache = new ConcurrentHashMap<>();

        // 高亮颜色
        mBackgroundColorSpan = new BackgroundColorSpan(mContext.getResources().getColor(R.color.trgb_fffff100));

        mLocalContactDao = new LocalContactDao(mContext);

        // Registration happens after the DAO exists, because setOnchangedOberver is called on it.
        // From this point this instance can receive callbacks, even before mSysContactDao is
        // assigned.
        LogoutManagerImpl.getInstance().setLogoutListener(this);
        mLocalContactDao.setOnchangedOberver(this);
        mSysContactDao = new SysContactDao(mContext);

    }

    @Override
    public Contact queryContactByNumber(String number) {
        long contactId = mLocalContactDao.queryContactIdByNumber(number);
        // The DAO returns -1 when no contact owns the number; that case yields null instead of a
        // lookup.
        return -1 != contactId ? queryContactById_object(contactId) : null;
    }

    @Override
    public boolean addFreeppNumber(String freeppNumber) {
        return VcardManagerImpl.getInstances().addFreeppNumber(freeppNumber) > 0;
    }

    // =============================bind message handler=============================
    @Override
    public void bindUiHandler(String TAG, Handler handler) {
        mHandlerCache.put(TAG, new WeakReference<>(handler));
    }

    @Override
    public void bindUiHandler(Handler handler) {
        mWeakReference = new WeakReference<>(handler);
    }

    @Override
    public void unBindUiHandler(String TAG) {
        mHandlerCache.remove(TAG);
    }

    /**
     * Delivers msg to the single handler, to every live keyed handler, and to the event center. A
     * Message can only be queued once, so each handler gets its own copy. The fields are read up
     * front to build those copies.
     */
    protected void sendMessage(Message msg) {
        int what = msg.what;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        Object obj = msg.obj;

        if (mWeakReference != null && null != mWeakReference.get()) {
            // Message.obtain(msg) sends a copy, so the original msg is still unqueued for the
            // later steps.
            mWeakReference.get().sendMessage(Message.obtain(msg));
        }

        if (mHandlerCache.size() > 0) {
            Iterator<WeakReference<Handler>> handlerIterator = mHandlerCache.values().iterator();
            while (handlerIterator.hasNext()) {
                WeakReference<Handler> weakReference = handlerIterator.next();
                Handler handler = weakReference.get();
                // Handlers whose screens were collected are skipped, but their map entries stay
                // until unBindUiHandler or logout.
                if (handler != null) {
                    Message multipleMsg = Message.obtain();
                    multipleMsg.what = what;
                    multipleMsg.arg1 = arg1;
                    multipleMsg.arg2 = arg2;
                    multipleMsg.obj = obj;
                    handler.sendMessage(multipleMsg);
                }
            }
        }

        // The original msg, not a copy, goes to the event center under this key.
        UiEventCenter.post("CONTACT_IN_EVENT_CENTER", msg);
    }

    // ===========================contact==============================
    @Override
    public void editContact(long contactId) {
        try {
            // Appends the id to the Contacts content URI, so id 42 becomes the URI of contact 42.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Intent modContactIntent = new Intent("android.intent.action.VIEW", contactUri);
            // NEW_TASK is required when an activity is started from a context that is not an
            // Activity.
            modContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Replaces the VIEW action given to the constructor, so the contact opens in the
            // editor.
            modContactIntent.setAction("android.intent.action.EDIT");
            mContext.startActivity(modContactIntent);
        } catch (Exception e) {
            Print.e(TAG, "modContact failed", e);
            Toast.makeText(mContext, "Your device does not support this operation.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Cursor browseContact(ContactType type, String keyword) {
        return mLocalContactDao.queryContactCursor(type, keyword);
    }

    @Override
    public List<Contact> browseContact_object(ContactType type, String keyword) {
        return mLocalContactDao.queryContactList(type, keyword);
    }

    @Override
    public Contact queryContactById_object(long contactId) {
        return mLocalContactDao.queryContactByContactId(contactId);
    }

    @Override
    public void addFavoritesContact(long contactId) {
        mSysContactDao.addToFavoritesContact(contactId);
    }

    @Override
    public void removeFavoritesContact(long contactId) {
        mSysContactDao.removeFavoritesContact(contactId);
    }

    @Override
    public void delContact(long contactId) {
        mSysContactDao.deleteContact(contactId);
    }

    @Override
    public void freeppDial(String e164Number) {
        Account curAccount = AccountManager.getInstance().getCurrentAccount();
        // Does nothing when no account is logged in, when the number is the account's own number,
        // or when it is a service number.
        if (null != curAccount &&
                (!curAccount.number.equals(e164Number)) &&
                !ConvMMSUtil.isServiceNum(e164Number)) {
            NotifiProcess.dial(e164Number);
        }
    }

    @Override
    public void freeppMsg(String e164Number) {
        Account curAccount = AccountManager.getInstance().getCurrentAccount();
        if (null != curAccount &&
                (!curAccount.number.equals(e164Number)) &&
                !ConvMMSUtil.isServiceNum(e164Number) &&
                !TextUtils.isEmpty(curAccount.countryCode)) {
            // The number is converted with the account's country code, which is why an empty
            // country code skips the whole action.
            String to = E164Util.getInstance().convertToE164(e164Number, curAccount.countryCode);
            MmsManager.getInstance().enterMsgListUI(mContext, to);
        }
    }

    @Override
    public List<String> getContactNumbers(long contactId) {
        List<String> contactNumbers = mLocalContactDao.queryContactNumbers(contactId);
        List<String> result = new ArrayList<>();
        // Removes duplicates but keeps first-seen order, so [a, b, a, c] becomes [a, b, c].
        HashSet<String> temp = new HashSet<>();
        for (String number : contactNumbers) {
            if (!temp.contains(number)) {
                result.add(number);
                temp.add(number);
            }
        }
        return result;
    }

    @Override
    public List<String> getContactFreeppNumbers(long contactId) {
        List<String> contactNumbers = mLocalContactDao.queryContactNumbers(contactId);
        List<String> contactFreeppNumbers = new ArrayList<>();
        HashSet<String> numberSet = new HashSet<>();
        for (String number : contactNumbers) {
            // Each distinct number is checked against the vcard store only once; repeated numbers
            // are skipped before that query.
            if (!numberSet.contains(number)) {
                if (isFreeppNumber(number)) {
                    contactFreeppNumbers.add(number);
                }
                numberSet.add(number);
            }
        }
        return contactFreeppNumbers;
    }

    @Override
    public boolean isFreeppNumber(String number) {
        return VcardManagerImpl.getInstances().isExist(number);
    }

    @Override
    public List<Contact> browseFreeppContacts() {
        List<String> freeppNumbers = VcardManagerImpl.getInstances()
                .queryFreeppNumbers();
        List<Contact> result = new ArrayList<>();
        // Returns an empty list, never null, when either the Freepp number set or the matching
        // contact map is empty.
        if (null == freeppNumbers || freeppNumbers.size() == 0) {
            Print.e(TAG, "browseFreeppContacts : queryAllVcardNumbers error");
            return result;
        }
        Map<String, Contact> contactMap = mLocalContactDao.queryContactByNumbers(freeppNumbers);
        if (null == contactMap || contactMap.size() == 0) {
            Print.e(TAG, "browseFreeppContacts : queryContactByNumbers error");
            return result;
        }
        result.addAll(contactMap.values());
        // Map order is not meaningful, so the result is ordered by Contact's natural ordering.
        Collections.sort(result);
        return result;
    }

    @Override
    public List<Contact> browseFreeppContactsNoDevice() {
        Config config = Freepp.getConfig();
        // Without a stored current-account number there is nothing to exclude or match against, so
        // an empty list is returned.
        String key = config.getString("key.cur.account.e164", null);
        return TextUtils.isEmpty(key) ? new ArrayList<Contact>() : mLocalContactDao.queryFreePPContacts_Mms(key);
    }

    @Override
    public List<Contact> searchFreeppContacts(String keywords) {
        List<Contact> result = new ArrayList<>();
        List<String> allFreeppNumbers = VcardManagerImpl.getInstances().queryFreeppNumbers();
        if (null == allFreeppNumbers || allFreeppNumbers.size() == 0) {
            Print.w(TAG, "searchFreeppContacts : queryAllVcardNumbers error");
            return result;
        }
        Map<String, Contact> contactMap = mLocalContactDao.queryContactByNumbers(allFreeppNumbers);
        if (null == contactMap || contactMap.size() == 0) {
            Print.w(TAG, "searchFreeppContacts : queryAllVcardNumbers error");
            return result;
        }
        Set<Map.Entry<String, Contact>> records = contactMap.entrySet();
        for (Map.Entry<String, Contact> entry : records) {
            Contact contact = entry.getValue();
            // An empty or null keyword keeps every Freepp contact and attaches no highlight.
            if (TextUtils.isEmpty(keywords)) {
                result.add(contact);
            } else {
                SpannableStringBuilder nameSb = matchName(contact, keywords);
                SpannableStringBuilder numberSb = matchNumber(contact, keywords);
                // A contact stays in the result if its name or its number matches. The side that
                // did not match gets a null highlight.
                if (null == nameSb && null == numberSb) {
                    continue;
                }
                // These setters change the Contact objects taken from the DAO map, so the
                // highlights stay on those objects.
                contact.setHighLightDisplayName(nameSb);
                contact.setHighLightDisplayNumber(numberSb);
                result.add(contact);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public List<String> getContactFreeppNumbers(Contact contact) {
        List<String> numbers = new ArrayList<>();
        if (null == contact || null == contact.getContactData() || contact.getContactData().size() == 0) {
            return numbers;
        }
        ArrayList<ContactData> datas = contact.getContactData();
        HashSet<String> set = new HashSet<>();
        for (ContactData data : datas) {
            // Only phone rows count. For those, data4 is the normalized number column, which is
            // treated here as the E.164 form.
            if ("vnd.android.cursor.item/phone_v2".equals(data.getMimetype())) {
                final String e164Number = data.getData4();
                // Phone rows with no normalized number are ignored instead of being looked up as
                // an empty string.
                if (TextUtils.isEmpty(e164Number)) {
                    continue;
                }
                if (set.contains(e164Number)) {
                    continue;
                }
                if (isFreeppNumber(e164Number)) {
                    numbers.add(e164Number);
                }
                set.add(e164Number);
            }
        }
        return numbers;
    }

    @Override
    public Map<String, Contact> getContactsByNumbers(List<String> numbers) {
        return mLocalContactDao.queryContactByNumbers(numbers);
    }

    @Override
    public Map<String, Contact> getContactsByNumbers_Mms(List<String> numbers) {
        return mLocalContactDao.queryContactByNumbers_Mms(numbers);
    }

    @Override
    public void saveLastViewContactType(Config config, ContactType type) {
        config.put(SP_KEY_CONTACT_TYPE, type.name());
    }

    @Override
    public ContactType getLastViewContactType(Config config) {
        // With nothing stored, the default is FREPPP. A stored STARRED is also mapped to FREPPP,
        // so that view is never restored.
        String itemName = config.getString(SP_KEY_CONTACT_TYPE, ContactType.FREPPP.name());
        Print.i(TAG, "last view contact type is " + itemName);
        if (ContactType.STARRED.name().equals(itemName)) {
            itemName = ContactType.FREPPP.toString();
        }
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // ContactType constant.
        return ContactType.valueOf(itemName);
    }

    private SpannableStringBuilder matchName(Contact contact, String keywords) {
        String name = contact.getDisplayName();
        SpannableStringBuilder nameSb = null;
        int i;
        if (null != name) {
            // Upper-casing with a fixed Locale.US keeps matching independent of the device
            // locale's case rules.
            String upperCaseName = name.toUpperCase(Locale.US);
            String upperCaseKey = keywords.toUpperCase(Locale.US);
            i = upperCaseName.indexOf(upperCaseKey);
            if (i != -1) {
                // The end position comes from the keyword length. For example, name "Anna" with
                // keyword "nn" gives i=1 and end=3, highlighting "nn".
                int end = i + keywords.length();
                nameSb = new SpannableStringBuilder(name);
                nameSb.setSpan(mBackgroundColorSpan, i, end, HIGH_LIGHT_FLAG);
            } else {
                // Fallback match on the sort key of initials. It is used only when that key is
                // exactly as long as the name, so an index in the key marks the same character
                // position in the name.
                String upperSrotKey = contact.getSortKey(Contact.SortKeyType.ALL_HEAD_CHAT).toUpperCase(Locale.US);
                if (upperSrotKey.length() == upperCaseName.length()) {
                    i = upperSrotKey.indexOf(upperCaseKey);
                    if (i != -1) {
                        int end = i + keywords.length();
                        nameSb = new SpannableStringBuilder(name);
                        nameSb.setSpan(mBackgroundColorSpan, i, end, HIGH_LIGHT_FLAG);
                    }
                }
            }
        }
        return nameSb;
    }

    private SpannableStringBuilder matchNumber(Contact contact, String keywords) {
        String number = contact.getDisplayNumber();
        SpannableStringBuilder numberSb = null;
        int i;
        if (null != number) {
            // Number matching is a plain case-sensitive substring search on the display number.
            i = number.indexOf(keywords);
            if (i != -1) {
                int end = i + keywords.length();
                numberSb = new SpannableStringBuilder(number);
                numberSb.setSpan(mBackgroundColorSpan, i, end, HIGH_LIGHT_FLAG);
            }
        }
        return numberSb;
    }

    @Override
    public void onLocalDbChanged() {
        Print.i(TAG, " === onLocalDbChanged === ");
        Message msg = Message.obtain();
        // Handlers recognise a local DB change by this what code; arg1, arg2 and obj are left
        // unset.
        msg.what = 9010000;
        sendMessage(msg);
    }

    @Override
    public void onFreeppLogout() {
        Print.i(TAG, "freepp logout , ContactManagerImpl clear data");
        // Only the keyed handlers are dropped; the single handler set by bindUiHandler(Handler) is
        // kept.
        mHandlerCache.clear();
    }

    @Override
    public List<Contact> matchContactsByNumber(String number) {
        return mLocalContactDao.queryContactCursorByNumber(number);
    }

    @Override
    public void updateFreeppContact() {
        mLocalContactDao.updateFreeppContact();
    }

    @Override
    public boolean forceChangeAllNumberToE164(String countryCode) {
        return mLocalContactDao.forceChangeAllNumberToE164(countryCode);
    }

    @Override
    public void removeLocalDataDuplicate() {
        mLocalContactDao.removeLocalDataDuplicate();
    }

    @Override
    public Contact getContactByE164Num(String e164num) {
        // Looks up one number through the MMS variant and returns null when the map has no entry
        // for it.
        List<String> list = new ArrayList<>();
        list.add(e164num);
        return getContactsByNumbers_Mms(list).get(e164num);
    }

    @Override
    public long queryContactIdByNumber(String number) {
        return mLocalContactDao.queryContactIdByNumber(number);
    }

    @Override
    public List<String> queryCamtalkContactNumbers() {
        List<String> numbers = VcardManagerImpl.getInstances().queryFreeppNumbers(DeviceType.CAMTALK);
        List<String> contactNumbers = mLocalContactDao.queryNumbers();
        List<String> result = new ArrayList<>();
        // Keeps the CAMTALK device numbers that also exist among local contact numbers, in vcard
        // order. List.contains scans the whole list, so the cost grows with the product of the two
        // sizes.
        for (String num : numbers) {
            if (contactNumbers.contains(num)) {
                result.add(num);
            }
        }
        return result;
    }

}
