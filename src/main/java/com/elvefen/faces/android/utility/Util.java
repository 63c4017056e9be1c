/*
 * Static helpers shared across the app: display unit conversion, device and client identifiers,
 * current account and profile ids, email and password checks, reading system contacts and
 * normalizing their phone numbers, and resolving the display name for a profile id. Most methods
 * are independent and keep no state of their own. Shared state lives in the app config from
 * Freepp.getConfig(): client id, profile id, registration country index, timestamps and upload
 * skip time. The one exception is a small executor used only for DNS lookups.
 * fetchContactInformation drives fetchPhoneNumberByContactId and fetchEmailsByContactId once per
 * contact, and the phone path normalizes numbers through processPhoneNumber. The name helpers use
 * getIDType to choose between the device manager and the profile, group-member and friend-setting
 * lookups.
 */
package com.elvefen.faces.android.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings.Secure;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.nimdao.NIMFriendDao;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.ContactInfo;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static final String TAG = Util.class.getSimpleName();
	
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
	
	/**
	 * Thirty days in seconds. isUploadIntervalExpired subtracts it from the stored skip time, so
	 * the window only spans thirty days when that stored value is in seconds.
	 */
	public static final long INTERVAL_WITH_UPLOAD_CONTACT_DIALOG = 2592000;// 60 * 60 * 24 * 30;
	
	/**
	 * Builds a shallow copy of the same concrete list class. It loads the class by its canonical
	 * name, calls its public no-arg constructor, then adds each element in iteration order. If the
	 * class cannot be resolved or instantiated, the error is printed and null is returned, so
	 * callers must check for null.
	 */
	public static <T extends List<?>> T copy(T src) {
		T des = null;
		try {
			// Class.forName resolves the class and newInstance needs an accessible no-arg
			// constructor. Lists built by factories without one end in the catch blocks below.
			des = ((Class<T>)Class.forName(src.getClass().getCanonicalName())).newInstance();
			for(Object obj : src) {
				((List) des).add(obj);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return des;
	}
	
	/**
	 * Closes quietly. A null stream is ignored and an IOException from close is swallowed, so it
	 * can sit in a finally block without masking an earlier exception.
	 */
	public static void safeCloseStreame(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) { }
		}
	}
	
	private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;
	
	/**
	 * Shared by every getServerIPByDNSServer call. The pool is created with a size of 3, so
	 * lookups run off the caller's thread.
	 */
	private static final ExecutorService QUERY_DNS = ExecutorUtil.newFixThreadThreadPoolExecutor(3);
	
	/**
	 * Resolves one host on a pool thread and returns the text form of its address. An unknown host
	 * maps to null instead of an exception, so Future.get yields null rather than an
	 * ExecutionException.
	 */
	private static class QueryDNS implements Callable<String> {
		private final String hostName;
		public QueryDNS(String hostName) {
			this.hostName = hostName;
		}
		
		@Override
		public String call() throws Exception {
			try {
				return InetAddress.getByName(hostName).getHostAddress();
			} catch (UnknownHostException e) {
				return null;
			}
		}
	}
	
	/**
	 * Submits the lookup to the shared pool and waits at most three seconds, so a slow resolver
	 * cannot block the caller longer than that. It returns null for an empty host name, an unknown
	 * host, a timeout, an interruption or a failed task. On timeout the task is not cancelled and
	 * keeps its pool thread until the resolver returns.
	 */
	public static String getServerIPByDNSServer(String hostname) {
		if(TextUtils.isEmpty(hostname)) {
			return null;
		}
		String ip = null;
		final long startTime = System.currentTimeMillis();
		Future<String> submit = QUERY_DNS.submit(new QueryDNS(hostname));
		try {
			ip = submit.get(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
		// Logged whether or not an address was found, so a null ip with a large elapsed time
		// points to a timeout.
		FileLog.log(TAG, "record getHostAddress cast : "
			+ (System.currentTimeMillis() - startTime)
			+ "ms, " + hostname + " : " + ip);
		return ip;
	}
	
	/**
	 * Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
	 * results to the nearest pixel. At density 1.5, 11 dip gives 16.5 + 0.5 = 17.0, so 17 px.
	 */
	public static int dip2px(Context context, float dip) {
		  final float ratio = context.getResources().getDisplayMetrics().density;
		  return (int)(dip * ratio + 0.5f);
	}
	
	/**
	 * Inverse of dip2px with the same rounding. At density 1.5, 17 px gives 11.33 + 0.5 = 11.83,
	 * truncated to 11 dip.
	 */
	public static int px2dip(Context context, float px) {
		final float ratio = context.getResources().getDisplayMetrics().density;
		return (int)(px / ratio + 0.5f);
	}
	
	@SuppressLint("MissingPermission")
	public static String getIMEI(Context context) {
	    TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String imei = null;
	    if(manager != null) {
	        imei = manager.getDeviceId();
	    }
	    return imei;
	}
	
	/**
	 * The context must be an Activity, otherwise the cast throws ClassCastException. The height is
	 * the top of the window's visible frame, so it reflects the current layout and may be 0 before
	 * the decor view has been laid out.
	 */
	public static int getStatusBarHeight(Context context) {
	    Rect rect = new Rect();
	    Activity activity = (Activity) context;
	            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	            int statusBarHeight = rect.top;
	    return statusBarHeight;
	}
	
	@SuppressLint("MissingPermission")
	public static String getUUID(Context context) {
	    String deviceId = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID);
	    if(deviceId == null || "".equals(deviceId)) {
	        deviceId = ((TelephonyManager) context
	                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	    }
	    // nameUUIDFromBytes builds a version 3 (MD5-based) UUID. getBytes uses the platform
	    // default charset.
	    UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());
	    Print.d(TAG, "deviceId : " + deviceId + " uuid : " + uuid.toString());
	    return uuid.toString();
	}

    /**
     * The stored value wins once it exists. getUUID is still evaluated on every call as the
     * default argument. A non-empty result is written back, so later calls return the same id even
     * if the device id changes.
     */
    public static String getClientID(Context context) {
        String clientId = Freepp.getConfig().getString("key.client.id", getUUID(context));
        if(!clientId.isEmpty()) {
            Freepp.getConfig().put("key.client.id", clientId);
        }
        return clientId;
    }
    
	public static String getDeviceName() {
		return Build.DEVICE;
	}
	
	public static int getDeviceSdkInt() {
		return  Build.VERSION.SDK_INT;
	}
	
	public static String getManufacturer() {
		// Removes every run of spaces and lowercases with the default locale, so "Sony Ericsson"
		// becomes "sonyericsson".
		String manufacturer = Build.MANUFACTURER.replaceAll(" +", "");
		return manufacturer != null ? manufacturer.toLowerCase(Locale.getDefault()) : "unknown";
	}
	
	public static String getDeviceModel() {
		// Same normalization as getManufacturer, applied to the model string.
		String model = Build.MODEL.replaceAll(" +", "");
		return model != null ? model.toLowerCase(Locale.getDefault()) : "unknown";
	}
	
	/**
	 * Returns an empty string instead of null when no account is logged in.
	 */
	public static String getUid() {
	    if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
	        return "";
	    }
	    return NIMAccountManager.getInstance().getCurrentAccount().getUid();
	}

	/**
	 * Returns the current account's identity without its plus sign, for example "+15550001111"
	 * becomes "15550001111". Returns an empty string when no account is logged in.
	 */
	public static String getAccountId() {
		String mobileNumberWithoutPlus = "";
		if (null != NIMAccountManager.getInstance().getCurrentAccount()) {
			String mobileNumberWithPlus = NIMAccountManager.getInstance().getCurrentAccount().getIdentity();
			mobileNumberWithoutPlus = mobileNumberWithPlus;
			if (mobileNumberWithPlus.startsWith("+")) {
				// replace removes every '+' in the identity, not only the leading one.
				mobileNumberWithoutPlus = mobileNumberWithPlus.replace("+", "");
			}
		}
	    return mobileNumberWithoutPlus;
	}
	
	public static String getCurrentProfileId() {
	    // Empty string until a profile id has been stored under this key.
	    return Freepp.getConfig().getString("key.current.profile.id", "");
	}
	
	/**
	 * Removes underscores only, then accepts the result only if it consists entirely of hex
	 * digits. "ab_12" gives "ab12". A hyphenated UUID gives null because '-' is not hex, and an
	 * empty result also gives null because the pattern needs at least one character.
	 */
	public static String uuidDeslash(String uuid) {
		String uuidWithoutUnderLine = uuid.replace("_", "");
		if(uuidWithoutUnderLine.matches("^[0-9A-Fa-f]+$")){
		    return uuidWithoutUnderLine;
		}else {
		    return null;
		}
	}
	
	/**
	 * Inserts hyphens after characters 8, 12, 16 and 20, so 32 hex digits become the 8-4-4-4-12
	 * UUID form. Input shorter than 20 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String uuidAddSlash(String uuid) {
		String uuidWithUnderline = "";
		uuidWithUnderline += uuid.substring(0, 8);
		uuidWithUnderline += '-';
		uuidWithUnderline += uuid.substring(8, 12);
		uuidWithUnderline += '-';
		uuidWithUnderline += uuid.substring(12, 16);
		uuidWithUnderline += '-';
		uuidWithUnderline += uuid.substring(16, 20);
		uuidWithUnderline += '-';
		uuidWithUnderline += uuid.substring(20);
		return uuidWithUnderline;
	}
	
	/**
	 * Raw map with seven fixed keys. Arguments are stored exactly as given, nulls included.
	 */
	public static Map generateUserSettingMap(String gender, String birthday, String interest,
			String education, String locale, String marriage, String company) {
		Map map = new HashMap();
		map.put("gender", gender);
		map.put("birthday", birthday);
		map.put("interest", interest);
		map.put("education", education);
		map.put("locale", locale);
		map.put("marriage", marriage);
		map.put("company", company);
		return map;
	}
	
	/**
	 * Same seven keys as generateUserSettingMap, each value read from the JSON object through
	 * HttpUtil.getString.
	 */
	public static Map generateUserSettingMapFromJson(JSONObject jsonObject) {
		Map map = new HashMap();
		map.put("gender", HttpUtil.getString(jsonObject, "gender"));
		map.put("birthday", HttpUtil.getString(jsonObject, "birthday"));
		map.put("interest", HttpUtil.getString(jsonObject, "interest"));
		map.put("education", HttpUtil.getString(jsonObject, "education"));
		map.put("locale", HttpUtil.getString(jsonObject, "locale"));
		map.put("marriage", HttpUtil.getString(jsonObject, "marriage"));
		map.put("company", HttpUtil.getString(jsonObject, "company"));
		return map;
	}
	
	/**
	 * check the email address to against the pattern
	 */
	public static boolean isEmailValid(String email){
		// Top-level domains take 2 letters or more; '+' tags are allowed only in the part before '@'.
		String regex = "^\\w+((-\\w+)|(\\.\\w+))*(\\+\\w+)*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z]{2,}$";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		return pattern.matcher(email).matches();
	}
	
	/**
	 * get the error meessage-id according to the password parameter
	 * @return 0 meaning the password is OK
	 */
	public static int getPasswordErrorMsgId(String pwd) {
		// The checks run in order and the first failing rule decides the message. "abc" reports
		// too short, while "abcdefgh" passes the length checks and then fails the format check for
		// lacking a digit.
		int errorResid = 0;// 0 meaning it is OK
		if (TextUtils.isEmpty(pwd)) {
			errorResid = R.string.STRID_023_012;/*Password cannot be empty*/
		} else if (pwd.length() < 8) {
			errorResid = R.string.STRID_023_013;/*The password is too short*/
		} else if (pwd.length() > 16) {
			errorResid = R.string.STRID_023_014;/*The password is too long*/
		} else if (!checkPwdFormat(pwd)) {
			errorResid = R.string.STRID_023_004;/*Password format error*/
		}
		return errorResid;
	}
	
	/**
	 * Check the password is digital string and character string 8~16 characters.
	 */
	public static boolean checkPwdFormat(String pwd) {
		// The two lookaheads each require at least one digit and one ASCII letter anywhere in the
		// string, and .{8,16} bounds the length. Other characters are allowed, but line
		// terminators are not matched by '.'. "pass1234" passes; "12345678" fails.
		String regex = "^(?=.*\\d)(?=.*[a-zA-Z]).{8,16}$";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		return pattern.matcher(pwd).matches();
	}
	
	/**
	 * check an applications process in an easy and short way
	 */
	public static boolean isAppOnForeground() {
		// Scans the running processes for one whose name equals the package name and whose
		// importance is foreground. A process with a ":suffix" name never matches, and a null
		// process list counts as background.
		ActivityManager activityManager = (ActivityManager) Freepp.context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = Freepp.context.getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Produces one entry per phone data row, sorted by display name. A contact with two numbers
	 * yields two entries with the same name, and rows with empty numbers are skipped. The id
	 * stored is the phone row's _ID, not the contact id.
	 */
	public static List<ContactInfo> fetchContactPhoneInformation() {
	    List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	    
        // 获得ContentResolver
	    
	    Cursor cursor = Freepp.context.getContentResolver().query(Phone.CONTENT_URI,
	            new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC ");
	    if (cursor != null) {
	        while (cursor.moveToNext()) {
	            // get the columns' position
	            int idColumn = cursor.getColumnIndex(Phone._ID);
	            int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
	            // Despite its name, emailColumn here indexes Phone.NUMBER.
	            int emailColumn = cursor.getColumnIndex(Phone.NUMBER);
	            
	            // extract the result data
	            String contactId = cursor.getString(idColumn);
	            String name = cursor.getString(nameColumn);
	            String phoneNumber = cursor.getString(emailColumn);
	            
	            // A ContactInfo is built for every row, but only rows with a non-empty number are
	            // added to the result.
	            ContactInfo contact = new ContactInfo(contactId, name);
	            
	            Print.d(TAG, "id : " + contact.getId() + " name : "
	                    + contact.getName() + " phone : " + phoneNumber);
	            
	            if (!TextUtils.isEmpty(phoneNumber)) {
	                List<String> phoneNumberList = new ArrayList<String>();
	                phoneNumberList.add(phoneNumber);
	                contact.setPhoneNumbers(phoneNumberList);
	                contactList.add(contact);
	            }
	        }
	        cursor.close();
	    }
	    return contactList;
	}
	
	/**
	 * Mirrors fetchContactPhoneInformation for email rows. Email.DATA1 is the address column.
	 * Entries with empty addresses are skipped, and each id is the email row's _ID.
	 */
	public static List<ContactInfo> fetchContactEmailInformation() {
	    List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	    // 获得ContentResolver
	    Cursor cursor = Freepp.context.getContentResolver().query(Email.CONTENT_URI,
	            new String[]{Email._ID, Contacts.DISPLAY_NAME, Email.DATA1}, null, null, Contacts.DISPLAY_NAME + " ASC ");
	    if (cursor != null) {
	        while (cursor.moveToNext()) {
	            // get the columns' position
	            int idColumn = cursor.getColumnIndex(Email._ID);
	            int nameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
	            int emailColumn = cursor.getColumnIndex(Email.DATA1);
	            
	            // extract the result data
                String contactId = cursor.getString(idColumn);
                String name = cursor.getString(nameColumn);
                String email = cursor.getString(emailColumn);
                
                ContactInfo contact = new ContactInfo(contactId, name);
                
                Print.d(TAG, "id : " + contact.getId() + " name : "
                        + contact.getName() + " email : " + email);
	            if (!TextUtils.isEmpty(email)) {
	                List<String> emailList = new ArrayList<String>();
	                emailList.add(email);
	                contact.setEmails(emailList);
	                contactList.add(contact);
	            }
	        }
	        cursor.close();
	    }
	    return contactList;
	}
	
	/*
	 * get the display name as the same in System's Contacts by contact Id
	 */
	public static String getDisplayName(Context context, String contactId) {
		String displayName = null;
	    Cursor cursor = null;
	    try {
	    	cursor = context.getContentResolver()
	        	.query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME},
	        			Contacts._ID + "=" + contactId, null, null);
	    	if (cursor != null && cursor.moveToFirst()) {
	        	displayName = cursor.getString(0);
	        }
	    } catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return displayName;
	}
	
	/*
	 * Get the ContactId of the phone number in the System's Contacts.
	 * 
	 */
	public static String getContactId(Context context, String phoneNumber) {
	    // Reads every phone row and compares each number with PhoneNumberUtils.compare, which
	    // tolerates formatting differences. It returns the contact id of the first match, or null
	    // on no match or error, so the cost grows with the number of phone rows.
	    String id = null;
	    
	    Cursor cursor = null;
	    
	    try {
	        cursor = context
	                .getContentResolver()
	                .query(Phone.CONTENT_URI,
	                        new String[]{Phone.CONTACT_ID, Phone.NUMBER},
	                        null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	                if(PhoneNumberUtils.compare(phoneNumber, cursor.getString(1))) {
	                    id = cursor.getString(0);
	                    break;
	                }
	                cursor.moveToNext();
	            }
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "getContactId error:", e);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	            cursor = null;
	        }
	    }
	    return id;
	}
	
	/**
	 * Issues one contacts query plus two more per contact, for phones and emails, so N contacts
	 * cost 1 + 2N queries. The result is flattened into a single list, with each contact's mobile
	 * entries before its email entries and contacts in display-name order.
	 */
	public static List<ContactInfo> fetchContactInformation() {

	    List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	    // 获得ContentResolver
	    ContentResolver cr = Freepp.context.getContentResolver();
	    Cursor cursor = cr.query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
	            null, null, Contacts.DISPLAY_NAME + " ASC ");
	    if (cursor != null) {
	        while (cursor.moveToNext()) {
	            // get the columns' position
	            int idColumn = cursor.getColumnIndex(Contacts._ID);
	            int nameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);

	            // extract the result data
	            String id = cursor.getString(idColumn);
	            String name = cursor.getString(nameColumn);
	            // A null display name is replaced by a placeholder so the later entries always
	            // carry a name.
	            name = name == null ? "unfilled" : name ;
	            Print.d(TAG, "id : " + id + " name : " + name);
	            contactList.addAll(fetchPhoneNumberByContactId(cr, id, name));

	            contactList.addAll(fetchEmailsByContactId(cr, id, name));
	        }
	        cursor.close();
	    }
	    return contactList;
	}
	
	/**
	 * Only mobile-type numbers are read. The country code comes from the stored registration
	 * country index (default 0) through CCodeUtil and is looked up once per call; if none is
	 * found, numbers are normalized with an empty code. Results go into a HashSet, so duplicates
	 * collapse according to ContactInfo's equality.
	 */
	public static Set<ContactInfo> fetchPhoneNumberByContactId(ContentResolver cr, String id, String name) {
		Set<ContactInfo> contactList = new HashSet<ContactInfo>();
		Cursor cursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + id
		        + " AND " + Phone.TYPE + "=" + Phone.TYPE_MOBILE, null, null);
		String countryCode = "";
		int simCountryIndex = Freepp.getConfig().getInt("key.register.country.index", 0);
		CountryCode country = CCodeUtil.getCCodeBySimOrIndex(simCountryIndex);
		if(country != null){
		    countryCode = country.getCountryCode();
		}
		
		if (cursor != null) {
		    while (cursor.moveToNext()) {
		        String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		        // The length limit is checked on the raw string before normalization, so spaces,
		        // dashes and brackets count toward the minimum of 7.
		        if (number != null && number.length() >= 7) {
		                ContactInfo contact = new ContactInfo(id, name, 
		                        processPhoneNumber(number, countryCode), "mobile");
		                    contactList.add(contact);
		        }
		    }
		    cursor.close();
		}
		return contactList;
	}
	
	public static Set<ContactInfo> fetchEmailsByContactId(ContentResolver cr, String id, String name) {
	    Set<ContactInfo> contactList = new HashSet<ContactInfo>();
		// Every email row of the contact is turned into an entry. No emptiness check is applied
		// here, unlike fetchContactEmailInformation.
		Cursor cursor = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=" + id, null, null);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				String email = cursor.getString(cursor.getColumnIndex(Email.DATA1));
				ContactInfo contact = new ContactInfo(id, name, email, "email");
				    contactList.add(contact);
			}
			cursor.close();
		}
		return contactList;
	}
	
	/**
	 * Strips whitespace, parentheses and hyphens, then chooses a prefix rule. With code "44", "+44
	 * 20 7946 0000" gives "442079460000" because the plus is dropped. "(020) 7946-0000" also gives
	 * "442079460000", since the leading 0 is replaced by the code. "2079460000" gets "44"
	 * prepended. A "00" prefix is treated as a plain leading 0.
	 */
	public static String processPhoneNumber(String phoneNumber, String countryCode) {
        String newPhoneNumber = phoneNumber.replaceAll("[\\s\\(\\)\\-]", "");
        if (newPhoneNumber.startsWith("+")) {
            newPhoneNumber = newPhoneNumber.replace("+","");
        } else if (newPhoneNumber.startsWith("0")) {
            newPhoneNumber = countryCode + newPhoneNumber.substring(1);
        } else {
            newPhoneNumber = countryCode + newPhoneNumber;
        }
        return newPhoneNumber;
    }
	
	/**
	 * Same cleanup, but the country code comes from the stored registration index and "00" is
	 * handled as an international prefix. "0044 20 7946 0000" gives "442079460000". The "00" test
	 * must precede the "0" test, or the number would get the country code prepended.
	 */
	public static String processPhoneNumber(String phoneNumber) {
        String newPhoneNumber = phoneNumber.replaceAll("[\\s\\(\\)\\-]", "");
        int simCountryIndex = Freepp.getConfig().getInt("key.register.country.index", 0);
        String countryCode = "";
        CountryCode country = CCodeUtil.getCCodeBySimOrIndex(simCountryIndex);
        if (country != null) {
            countryCode = country.getCountryCode();
        }

        if (newPhoneNumber.startsWith("+")) {
            newPhoneNumber = newPhoneNumber.replace("+", "");
        } else if (newPhoneNumber.startsWith("00")) {
            newPhoneNumber = newPhoneNumber.substring(2);
        } else if (newPhoneNumber.startsWith("0")) {
            newPhoneNumber = countryCode + newPhoneNumber.substring(1);
        } else {
            newPhoneNumber = countryCode + newPhoneNumber;
        }
        return newPhoneNumber;
    }
	
	/**
	 * For "mobile" the address is converted to E.164 with the given country code and the plus sign
	 * is removed. Every other type keeps the address unchanged.
	 */
	public static ID generateIDByType(String type, String address, String countryCode) {
		ID id = null;
		String finalAddrBody = address;
		if("mobile".equals(type)) {
			finalAddrBody = E164Util.getInstance().convertToE164(address, countryCode);
			finalAddrBody = finalAddrBody.replace("+", "");
		}
		id = new ID(type, finalAddrBody);
		return id;
	}
	
	/**
	 * Migrates five stored timestamps to milliseconds. A non-zero value below 10^12 is treated as
	 * seconds and multiplied by 1000, so 1500000000 becomes 1500000000000. Converted values are at
	 * least 10^12, so running this again leaves them unchanged.
	 */
	public static void updateReconnectedTime() {
	    Long lastLoginTime = Freepp.getConfig().getLong("key.last.login.time", 0L);
        Long lastPingGetEventTime = Freepp.getConfig().getLong("key.last.event.time", 0L);
        Long lastSendMessageTime = Freepp.getConfig().getLong("key.last.message.time", 0L);
        Long lastPingGetHistoryTime = Freepp.getConfig().getLong("key.last.history.time", 0L);
        Long lastSendReceivedMessageTime = Freepp.getConfig().getLong("key.last.received.message.time", 0L);
        
        // values stored in seconds are converted to milliseconds
        if(lastLoginTime != 0L && lastLoginTime < 1000000000000L) {
            Freepp.getConfig().put("key.last.login.time", lastLoginTime * 1000);
        }
        if(lastPingGetEventTime != 0L && lastPingGetEventTime < 1000000000000L) {
            Freepp.getConfig().put("key.last.event.time", lastPingGetEventTime * 1000);
        }
        if(lastSendMessageTime != 0L && lastSendMessageTime < 1000000000000L) {
            Freepp.getConfig().put("key.last.message.time", lastSendMessageTime * 1000);
        }
        if(lastPingGetHistoryTime != 0L && lastPingGetHistoryTime < 1000000000000L) {
            Freepp.getConfig().put("key.last.history.time", lastPingGetHistoryTime * 1000);
        }
        if(lastSendReceivedMessageTime != 0L && lastSendReceivedMessageTime < 1000000000000L) {
            Freepp.getConfig().put("key.last.received.message.time", lastSendReceivedMessageTime * 1000);
        }
	}
	
	/**
	 * currentTime must use the same unit as the stored skip time. It returns true when nothing is
	 * stored, when currentTime is past the stored time, or when currentTime falls before the
	 * thirty-day window that ends there. It returns false inside that window, both ends included.
	 * For example, with a stored value of 3000000, the window starts at 3000000 - 2592000 =
	 * 408000. Then 100000 gives true, 408000 and 3000000 give false, and 3000001 gives true.
	 */
	public static boolean isUploadIntervalExpired(long currentTime) {
		long nextUploadTime = Freepp.getConfig().getLong("key.skip.upload.time", 0L);
		long lastUploadTime = nextUploadTime != 0 ? (nextUploadTime - INTERVAL_WITH_UPLOAD_CONTACT_DIALOG) : 0;
		Print.d(TAG, "currentTime : " + currentTime + " lastSkipTime : "
		        + nextUploadTime + " lastOriginalTime " + lastUploadTime);

		if (lastUploadTime != 0 && lastUploadTime >= currentTime) {
		    // allow to upload
		    return lastUploadTime > currentTime;
		} else {
			if(nextUploadTime == 0 || nextUploadTime < currentTime) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A non-empty alias in the setting always wins. Otherwise a name of the form "+digits" is
	 * looked up, without the plus, in the system contacts map. When a contact name is found, it
	 * becomes the alias and the returned name. A null setting returns the name unchanged.
	 */
	public static String checkNameAndAlias(String name, FriendSetting setting) {
	    String alias = name;
	    if (setting != null) {
	        String settingAlias = setting.getAlias();
	        if (TextUtils.isEmpty(settingAlias)) {
	            if (!TextUtils.isEmpty(alias) && Pattern.matches("^\\+\\d+$", alias)) {
                    String phoneNumber = alias.substring(1);
                    String contactName = NIMFriendManager.getInstance().sysContactsTelToNameMap.get(phoneNumber);
                    if (!TextUtils.isEmpty(contactName)) {
                        // The setting is updated before it is saved and sent, so both the local
                        // row and the server request carry the new alias.
                        setting.setAlias(contactName);
                        new NIMFriendDao().insertFriendSetting(setting);// updata local setting always
                        NIMFriendManager.getInstance().requestSetFriend(setting);// updata cloud server if nessecory
                        alias = contactName;
                    }
	            }
	        } else {
	            alias = settingAlias;
	        }
	    }
	    
        return alias;
	}
	
	/**
	 * Ids of type 13 are named by the device manager with a null parameter and never consult
	 * profiles or settings. Other ids are looked up first in the profile table and then among
	 * group members, so the pid is expected to exist in one of them. The friend setting of
	 * myOwnerId then overrides the name with its alias, or resolves one through checkNameAndAlias.
	 */
	public static String getNameOrAlias(String pid,String myOwnerId) {
	    int idType = getIDType(pid);
	    BaseProfile profile = null;
	    String name = null;
	    if (idType == 13) {
	        String param = null;
	        name = DeviceManager.getInstance().getRobotName(pid, param);
	    } else {
	        profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
	        if (profile == null) {
	            profile = GroupManager.getInstance().getGroupMemberInfoDao()
	                    .getSingleMemberProfile(pid);
	            Print.d(TAG,"查询群组里面的所有人的名字：  "+profile.getName());
	        }
	        name = profile.getName();
	        FriendSetting setting = NIMFriendManager.getInstance().getFriendSettingDao()
	                .getFriendSetting(myOwnerId, pid);
	        if (setting != null && !TextUtils.isEmpty(setting.getAlias())) {
	            name = setting.getAlias();
	        } else if(setting != null && TextUtils.isEmpty(setting.getAlias())) {
	            name = checkNameAndAlias(name, setting);
	        }
	    }
	    // An empty name falls back to the profile's item name; for type 13 ids profile is null,
	    // so the name is returned as is.
	    name = TextUtils.isEmpty(name) && profile != null ? profile.getItemName() : name;
	    return name;
	}
	
    /**
     * 修改搜索好友界面的好友名字显示
     */
	public static String getNameOrAliasForSearch(FriendProfile item) {
	    // Starts from the item's own name. Type 13 ids take the device manager's name, and type 5
	    // ids take the friend setting's alias when it is non-empty. A null item or any empty
	    // result falls back to a fixed string resource.
	    String name = "";
	    if(item!=null) {
	        name = item.getName();
            int idType = Util.getIDType(item.getPid());
            if (idType == 13) {
                name = DeviceManager.getInstance().getRobotName(item.getPid(), null);
            } else if (idType == 5) {
                if (item.getFriendSetting() != null && !TextUtils.isEmpty(item.getFriendSetting().getAlias())) {
                    name = item.getFriendSetting().getAlias();
                }
            }
	    }
        name = TextUtils.isEmpty(name)?Freepp.context.getString(R.string.STRID_050_067):name;
        return name;
	}
	
	public static Account getAccount(String accountName) {
	    // Scans every account visible to the app, logging each name, and returns the first exact
	    // name match, or null if there is none.
	    final Account[] accounts = AccountManager.get(Freepp.context).getAccounts();
        for (Account account : accounts) {
            Print.d("The account name : ", account.name);
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
	}
	
    /** JSONArray concat */
    public static JSONArray concatArray(JSONArray array1, JSONArray array2)
            throws JSONException {
        // Builds a new array with array1's elements followed by array2's, in order, and leaves
        // both inputs unchanged.
        JSONArray sum = new JSONArray();
        for (int i = 0; i < array1.length(); ++i) {
            sum.put(array1.get(i));
        }
        for (int i = 0; i < array2.length(); ++i) {
            sum.put(array2.get(i));
        }
        return sum;
    }
    
    /**
     * Reads bits 56 to 61 of the UUID's lower 64 bits: the top byte masked to six bits, which
     * drops the two variant bits. "00000000-0000-0000-0d00-000000000000" and
     * "00000000-0000-0000-8d00-000000000000" both give 0x0d, which is 13. A null or unparsable id
     * gives -1.
     */
    public static int getIDType(String profileID) {
        UUID fromString = null;
        long lsb = 0;
        try {
            fromString = UUID.fromString(profileID);
            lsb = fromString.getLeastSignificantBits();
        } catch (Exception e) {
            return -1;
        }
        return (int) ((lsb >>> 56) & 0x3f);
    }
    
    public static boolean isMainProfile(String profileId) {
        // A user must be logged in, since the current account is dereferenced directly.
        // TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(profileId, NIMAccountManager.getInstance().getCurrentAccount().getProfileId());
    }
    
    public static boolean isUUID(String value) {
        // Accepts 8-4-4-4-12 hex groups in either case, each brace optional on its own, so "{"
        // with no closing "}" still matches. A null value throws.
        return value.matches("^\\{?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}?$");
    }
    
    public static String getDefaultLocale() {
        Locale locale = Locale.getDefault();
        // Joins language and country with an underscore, such as "en_US". A locale without a
        // country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
