/*
 * Static helpers for the chat-message screens: building message serial numbers, parsing and
 * joining comma-separated member numbers, and turning member numbers into display names by looking
 * up contacts first and then vcards. Incoming push messages of the MMS and MMG types become typed
 * message objects according to their mime prefix. Other helpers pick storage directories and mime
 * types for attachments, open received files, format sizes and timestamps, and replace emoji
 * tokens with aliases or image spans. Several helpers read the application context through
 * Freepp.context, so that context must be set before this class is first loaded.
 */
package com.elvefen.faces.android.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.BaseMsg;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ConvMMSConstant;
import com.elvefen.faces.android.entity.Device;
import com.elvefen.faces.android.entity.MsgOfAudio;
import com.elvefen.faces.android.entity.MsgOfFile;
import com.elvefen.faces.android.entity.MsgOfImage;
import com.elvefen.faces.android.entity.MsgOfSticker;
import com.elvefen.faces.android.entity.MsgOfText;
import com.elvefen.faces.android.entity.SpecialService;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.push.message.MMG;
import com.elvefen.faces.android.push.message.MMS;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvMMSUtil {
	private static final String TAG = ConvMMSUtil.class.getSimpleName();
	/**
	 * Built once during class initialisation from Freepp.context, so loading this class before
	 * that context is set fails with a NullPointerException; matchName and matchNumber both use
	 * this single span instance for highlighting.
	 */
	private static BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Freepp.context.getResources().getColor(R.color.trgb_fffff100));
	/**
	 * With exclusive-exclusive spans, text typed directly before or after a highlighted or emoji
	 * range is not pulled into that span.
	 */
	private static int HIGH_LIGHT_FLAG=Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

	/**
	 * Keys are lower-case extensions that include the leading dot, for example ".pdf". openFile
	 * lower-cases the extension before looking it up, so a file named "A.PDF" still maps to
	 * "application/pdf".
	 */
	private static HashMap<String, String> MIME_COLLECTIONS = new HashMap<String, String>();

	static {
		MIME_COLLECTIONS.put(".3gp", "video/3gpp");
		MIME_COLLECTIONS.put(".apk", "application/vnd.android.package-archive");
		MIME_COLLECTIONS.put(".asf", "video/x-ms-asf");
		MIME_COLLECTIONS.put(".avi", "video/x-msvideo");
		MIME_COLLECTIONS.put(".bin", "application/octet-stream");
		MIME_COLLECTIONS.put(".bmp", "image/bmp");
		MIME_COLLECTIONS.put(".c", "text/plain");
		MIME_COLLECTIONS.put(".class", "application/octet-stream");
		MIME_COLLECTIONS.put(".conf", "text/plain");
		MIME_COLLECTIONS.put(".cpp", "text/plain");
		MIME_COLLECTIONS.put(".doc", "application/msword");
		MIME_COLLECTIONS.put(".docx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_COLLECTIONS.put(".exe", "application/octet-stream");
		MIME_COLLECTIONS.put(".gif", "image/gif");
		MIME_COLLECTIONS.put(".gtar", "application/x-gtar");
		MIME_COLLECTIONS.put(".h", "text/plain");
		MIME_COLLECTIONS.put(".htm", "text/html");
		MIME_COLLECTIONS.put(".html", "text/html");
		MIME_COLLECTIONS.put(".jar", "application/java-archive");
		MIME_COLLECTIONS.put(".java", "text/plain");
		MIME_COLLECTIONS.put(".jpeg", "image/jpeg");
		MIME_COLLECTIONS.put(".jpg", "image/jpeg");
		MIME_COLLECTIONS.put(".js", "application/x-javascript");
		MIME_COLLECTIONS.put(".log", "text/plain");
		MIME_COLLECTIONS.put(".m3u", "audio/x-mpegurl");
		MIME_COLLECTIONS.put(".m4a", "audio/mp4a-latm");
		MIME_COLLECTIONS.put(".m4b", "audio/mp4a-latm");
		MIME_COLLECTIONS.put(".m4p", "audio/mp4a-latm");
		MIME_COLLECTIONS.put(".amr", "audio/amr");
		MIME_COLLECTIONS.put(".m4u", "video/vnd.mpegurl");
		MIME_COLLECTIONS.put(".m4v", "video/x-m4v");
		MIME_COLLECTIONS.put(".mov", "video/quicktime");
		MIME_COLLECTIONS.put(".mp2", "audio/x-mpeg");
		MIME_COLLECTIONS.put(".mp3", "audio/x-mpeg");
		MIME_COLLECTIONS.put(".mp4", "video/mp4");
		MIME_COLLECTIONS.put(".mpc", "application/vnd.mpohun.certificate");
		MIME_COLLECTIONS.put(".mpe", "video/mpeg");
		MIME_COLLECTIONS.put(".mpeg", "video/mpeg");
		MIME_COLLECTIONS.put(".mpg", "video/mpeg");
		MIME_COLLECTIONS.put(".mpg4", "video/mp4");
		MIME_COLLECTIONS.put(".mpga", "audio/mpeg");
		MIME_COLLECTIONS.put(".msg", "application/vnd.ms-outlook");
		MIME_COLLECTIONS.put(".ogg", "audio/ogg");
		MIME_COLLECTIONS.put(".pdf", "application/pdf");
		MIME_COLLECTIONS.put(".png", "image/png");
		MIME_COLLECTIONS.put(".pps", "application/vnd.ms-powerpoint");
		MIME_COLLECTIONS.put(".ppt", "application/vnd.ms-powerpoint");
		MIME_COLLECTIONS.put(".pptx",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_COLLECTIONS.put(".xla", "application/vnd.ms-excel");
		MIME_COLLECTIONS.put(".xlc", "application/vnd.ms-excel");
		MIME_COLLECTIONS.put(".xll", "application/vnd.ms-excel");
		MIME_COLLECTIONS.put(".xlm", "application/vnd.ms-excel");
		MIME_COLLECTIONS.put(".xls", "application/vnd.ms-excel");
		MIME_COLLECTIONS.put(".xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_COLLECTIONS.put(".prop", "text/plain");
		MIME_COLLECTIONS.put(".rar", "application/x-rar-compressed");
		MIME_COLLECTIONS.put(".rc", "text/plain");
		MIME_COLLECTIONS.put(".rmvb", "audio/x-pn-realaudio");
		MIME_COLLECTIONS.put(".rtf", "application/rtf");
		MIME_COLLECTIONS.put(".sh", "text/plain");
		MIME_COLLECTIONS.put(".tgz", "application/x-compressed");
		MIME_COLLECTIONS.put(".txt", "text/plain");
		MIME_COLLECTIONS.put(".wav", "audio/x-wav");
		MIME_COLLECTIONS.put(".wma", "audio/x-ms-wma");
		MIME_COLLECTIONS.put(".wmv", "audio/x-ms-wmv");
		MIME_COLLECTIONS.put(".wps", "application/vnd.ms-works");
		MIME_COLLECTIONS.put(".xml", "text/plain");
		MIME_COLLECTIONS.put(".z", "application/x-compress");
		MIME_COLLECTIONS.put(".zip", "application/zip");
	}
	
	/**
	 * Shared counter used as the last segment of each serial number. It stays between 10 and 99,
	 * so the suffix always has two digits.
	 */
	protected static int TEMP_RANDOM = 10;
	/**
	 * Builds "<freeppid>-<current millis>-<counter>", for example "u1-<millis>-10", and then moves
	 * the counter from 10 up to 99 before wrapping back to 10. Because the method is synchronized,
	 * concurrent callers read and advance the counter one at a time, and two calls in the same
	 * millisecond get different suffixes unless 90 or more calls land in that millisecond.
	 */
	public static synchronized String createMsgSerialNum(String freeppid){
	    StringBuffer sb = new StringBuffer()
	        .append(freeppid)
	        .append("-")
	        .append(System.currentTimeMillis())
	        .append("-");
	    sb.append(TEMP_RANDOM);
	    if(TEMP_RANDOM==99){
	        TEMP_RANDOM = 10;
	    }else{
	        TEMP_RANDOM++;
	    }
	    return sb.toString();
	}
	
	/**
	 * 解析如右号码的集合"4000,1595099"
	 * @param numbers  "4000,1595099"
	 * @return
	 */
	public static List<String> parseNumbers(String numbers){
		// Splits on commas, trims each entry and skips duplicates while keeping first-seen order.
		// For example "12, 34,12" gives ["12","34"]. Null or empty input gives an empty, mutable
		// list instead of null. A blank entry between two commas is kept once as "".
		List<String> numList;
		if(TextUtils.isEmpty(numbers)){
			numList = new ArrayList<String>();
		}else{
			String[] numbers_arr = numbers.split(",");
			numList = new ArrayList<String>(numbers_arr.length);
			for(String num:numbers_arr){
				if(!numList.contains(num.trim())){
					numList.add(num.trim());
				}
			}
		}
		return numList;
	}
	
	/**
	 * Joins the entries with commas without trimming or filtering, so ["12","34"] becomes "12,34".
	 * The trailing comma is cut off with substring. A null or empty list returns null, not "".
	 */
	public static String joinNumbers(List<String> numbers){
		if(numbers !=null && !numbers.isEmpty()){
			StringBuffer sb = new StringBuffer();
			for(String num:numbers){
				sb = sb.append(num).append(",");
			}
			return sb.substring(0, sb.length()-1);
		}else{
			return null;
		}
	}

	/**
	 * 过滤号码集合中的空号码,以","隔开返回
	 * 
	 * @param numbers
	 * @return
	 */
	public static String getNumbersByFilter(String numbers) {
		// Calls trim() before the empty check, so a null argument throws instead of returning
		// null. Blank entries are dropped, so " 12, ,34 " becomes "12,34".
		String trimed_nums = numbers.trim();
		if (!TextUtils.isEmpty(trimed_nums)) {
			String[] arr_nums = trimed_nums.split(",");
			StringBuilder nums = new StringBuilder();
			for (String num : arr_nums) {
				if (!TextUtils.isEmpty(num.trim())) {
					nums.append(num.trim()).append(",");
				}
			}
			return nums.substring(0, nums.length() - 1);
		} else {
			return null;
		}
	}
	
	/**
	 * Name lookup order is the contact display name, then the vcard nickname, and finally the
	 * number itself. A non-empty number therefore never yields null.
	 */
	private static String getNameBySingleNum(String number){
		if(TextUtils.isEmpty(number)){
			return null;
	    }else{
	        Contact tempContact = ContactManagerImpl.getInstance().getContactByE164Num(number);
			if(tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())){
				return tempContact.getDisplayName();
	        }else{
	        	VcardUiEntity tempVcard = VcardManagerImpl.getInstances().getVcardUiEntity(number);
				if(tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())){
					return tempVcard.getNickname();
	            }else{
	                return number;
	            }
	        }
	    }
	}
	
	/**
	 * Returns the literal "group" for a null or empty member list; otherwise the names come from
	 * the manager-backed lookup.
	 */
	public static String getConvName(List<String> members){
		if(members==null || members.size()==0){
			return "group";
		}else{
			return getNameByNumbers(members);
		}
	}
	
	/**
	 * Same fallback as the single-argument overload, but the names come only from the
	 * caller-supplied contact and vcard maps, keyed by number.
	 */
	public static String getConvName(List<String> numbers,Map<String, Contact> contacts,Map<String, VcardUiEntity> vcards){
		if(numbers==null || numbers.size()==0){
			return "group";
		}else{
			return getNameByNumbers(numbers, contacts, vcards);
		}
	}

	/**
	 * 获取一个集合中的名字按照","隔开, 如果一个号不存在,提供"电话号码"
	 * 
	 * @param arr_nums
	 * @return
	 */
	private static String getNameByNumbers(List<String> arr_nums) {
		// A single-member list goes through getNameBySingleNum, which falls back to the raw
		// number. A longer list collects resolved names and unresolved numbers separately and
		// returns the names first, then the numbers. For example, if 12 resolves to Ann and 34
		// does not, the result is "Ann,34". The name buffer keeps its trailing comma, and that
		// comma becomes the separator before the numbers. When every entry is blank, the result is
		// null.
		String returnName = null;
		if (arr_nums != null && arr_nums.size() != 0) {
			if (arr_nums.size() == 1) {
				returnName = getNameBySingleNum(arr_nums.get(0));
			} else {
				StringBuffer name_sb = new StringBuffer();
				StringBuffer number_sb = new StringBuffer();
				for (String num : arr_nums) {
					num = num.trim();
					if (!TextUtils.isEmpty(num)) {
						String tempName = null;
						Contact tempContact = ContactManagerImpl.getInstance().getContactByE164Num(num);
						if (tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())) {
							tempName = tempContact.getDisplayName();
						} else {
							VcardUiEntity tempVcard = VcardManagerImpl.getInstances().getVcardUiEntity(num);
							if (tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())) {
								tempName = tempVcard.getNickname();
							}
						}
						if(TextUtils.isEmpty(tempName)){
							number_sb = number_sb.append(num).append(",");
						}else{
							name_sb = name_sb.append(tempName).append(",");
						}
					}
				}
				// Of the four combinations, only both-empty falls through, and in that case
				// returnName stays null.
				if(name_sb.length()==0 && number_sb.length()>0){
					returnName = number_sb.deleteCharAt(number_sb.length()-1).toString();
				}else if(name_sb.length()>0 && number_sb.length()==0){
					returnName = name_sb.deleteCharAt(name_sb.length()-1).toString();
				}else if(name_sb.length()>0 && number_sb.length()>0){
					returnName = name_sb.append(number_sb.deleteCharAt(number_sb.length()-1)).toString();
				}
			}
		}
		return returnName;
	}

	/**
	 * 根据传过来的联系人信息和vcard信息生成展示名
	 * 
	 * @param numbers
	 *            添加的联系人列表
	 * @param contacts
	 *            contacts信息HashMap<联系人号码,联系人信息>
	 * @param vcards
	 *            vcard信息HashMap<联系人号码,vcard信息>
	 * @return
	 */
	private static String getNameByNumbers(List<String> numbers, Map<String, Contact> contacts,
			Map<String, VcardUiEntity> vcards) {
		// Null maps are replaced with empty ones, so every number is simply treated as unresolved
		// and the method cannot fail on a missing map.
		if(contacts==null){
			contacts = new HashMap<String, Contact>();
		}
		if(vcards==null){
			vcards = new HashMap<String, VcardUiEntity>();
		}
		StringBuffer name_sb = new StringBuffer();
		StringBuffer number_sb = new StringBuffer();
		// Unlike the manager-backed overload, there is no special case for a single member, so one
		// unresolved number is returned as that number and one resolved number as its name. A null
		// list throws here.
		for (String num : numbers) {
			num = num.trim();
			if (!TextUtils.isEmpty(num)) {
				String tempName = null;
				Contact contact = contacts.get(num);
				if(contact!=null && !TextUtils.isEmpty(contact.getDisplayName())){
					tempName = contact.getDisplayName();
				}else{
					VcardUiEntity vcard = vcards.get(num);
					if(vcard!=null && !TextUtils.isEmpty(vcard.getNickname())){
						tempName = vcard.getNickname();
					}
				}
				if(TextUtils.isEmpty(tempName)){
					number_sb = number_sb.append(num).append(",");
				}else{
					name_sb = name_sb.append(tempName).append(",");
				}
			}
		}
		String reName = null;
		if(name_sb.length()==0 && number_sb.length()>0){
			reName = number_sb.deleteCharAt(number_sb.length()-1).toString();
		}else if(name_sb.length()>0 && number_sb.length()==0){
			reName = name_sb.deleteCharAt(name_sb.length()-1).toString();
		}else if(name_sb.length()>0 && number_sb.length()>0){
			// Names come first and their trailing comma joins them to the number list; for
			// example, names "Ann,Bo," and numbers "34," give "Ann,Bo,34".
			reName = name_sb.append(number_sb.deleteCharAt(number_sb.length()-1)).toString();
		}
		return reName;
	}

	/**
	 * 由号码获取号码的名字
	 * 
	 * @param numbers
	 * @return
	 */
	public static String getNameByNumbers(String numbers) {
		// A string with no comma is treated as one number, so its own digits come back when
		// nothing matches. A comma list is first de-duplicated by parseNumbers.
		if (TextUtils.isEmpty(numbers)) {
			return null;
		} else {
			if (numbers.indexOf(",") == -1) { // 单人聊天
				return getNameBySingleNum(numbers);
			} else { // 多人聊天
				return getNameByNumbers(parseNumbers(numbers));
			}
		}
	}
	
	/**
	 * 根据文件名、MimeType获取文件File
	 * 
	 * @param fileName
	 *            文件名
	 * @param mimeType
	 *            文件的mimeType
	 * @param isThumbnail
	 *            是否为缩略图
	 * @return 文件File
	 */
	public static File getFile(String fileName, String mimeType, boolean isThumbnail) {
		// Only the non-thumbnail branch below uses this prefix form, through newFileName.
		String freeppFileName = "freepp_" + fileName;

		String newFileName;
		if (isThumbnail) {
			newFileName = "thumb_" + fileName;
		} else {
			newFileName = "freepp_" + fileName;
		}

		// 根据mimeType选择存放目录
		String strFileDirectory;
		// The directory is chosen by mime prefix: image, audio, and "spec" each have their own
		// folder, and every other type goes to the general file folder. A null mimeType throws
		// here.
		if (mimeType.startsWith("image")) {
			strFileDirectory = ConvMMSConstant.IMAGE_PATH;
		} else if (mimeType.startsWith("audio")) {
			strFileDirectory = ConvMMSConstant.AUDIO_PATH;
		} else if(mimeType.startsWith("spec")) {
			strFileDirectory = ConvMMSConstant.SPECIAL_SERVICE_PATH;
		}else {
			strFileDirectory = ConvMMSConstant.FILE_PATH;
		}

		// 判断该File路径是否存在
		File fileDirectory = new File(strFileDirectory);
		// The directory is created on demand. If mkdirs fails, the method returns null before any
		// file is attempted.
		if (!fileDirectory.exists()) {
			boolean createRes = fileDirectory.mkdirs();
			if (!createRes) {
				Print.w(TAG, "getFile: Make directory is failed. strFileDirectory=" + strFileDirectory);
				return null;
			}
		}
		
		String postfix = "";
		String realFileName = newFileName;
		// The name is split at its last dot, so "thumb_a.b.jpg" gives base "thumb_a.b" and postfix
		// ".jpg". A name with no dot keeps an empty postfix.
		if (-1 != newFileName.lastIndexOf(".")) {
			realFileName = newFileName.substring(0, newFileName.lastIndexOf("."));
			postfix = newFileName.substring(newFileName.lastIndexOf("."));
		}

		// When the validity check rejects the base name, it is replaced with "<millis>_<3 random
		// chars>" and the original extension is kept.
		if (!com.quarovex.freeppmobile.android.utility.FileUtil.isValidFileName(realFileName)) {
			Print.w(TAG, "Error FileName : " + realFileName);
			realFileName = System.currentTimeMillis() + "_" + RandomUtil.generatePassword(3);
		}

		File file = null;
		try {
			// createTempFile inserts generated characters between prefix and suffix, so each call
			// creates a new, distinct file instead of overwriting an earlier one. The "thumb_" and
			// "freepp_" prefixes keep the prefix longer than the three characters createTempFile
			// requires. An IOException is logged and null is returned.
			file = File.createTempFile(realFileName, postfix, new File(strFileDirectory));
		} catch (IOException e) {
			Print.w(TAG, "getFile: Create temp file is failed. info=" + e.getMessage());
		}
		return file;
	}

    /**
	 * 获取文件大小，单位是byte
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 文件大小（Byte）
	 */
	public static long getFileSize(String filePath) {
		// Check parameter
		if (TextUtils.isEmpty(filePath)) {
			// Error results are negative, so callers can tell them apart from a real length: -1
			// means the path is null or empty, and -2 means it is missing or is a directory. An
			// existing empty file returns 0.
			Print.w(TAG, "getFileSize: Parameter is null or empty. filePath=" + filePath);
			return -1;
		}

		// Check file
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			Print.w(TAG, "getFileSize: The file is not exist, or is not file at all. filePath=" + filePath);
			return -2;
		}

		return file.length();
	}

	/**
	 * 转换文件大小（Byte --> K,M,G）
	 * 
	 * @param fileSize
	 *            文件大小（Byte）
	 * @return 带有单位的字符串
	 */
    public static String formatFileSize(long fileSize) {
        // Sizes below 1024 are printed as whole bytes. Larger sizes are divided by the next unit
        // and shown with one decimal in US locale. For example, 1536 becomes "1.5 KB" and 1048576
        // becomes "1.0 MB".
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        if (fileSize < kb) {
            return String.format(Locale.US, "%d Byte", (int) fileSize);
        } else if (fileSize < mb) {
            return String.format(Locale.US, "%.1f KB", (float) fileSize / kb);
        } else if (fileSize < gb) {
            return String.format(Locale.US, "%.1f MB", (float) fileSize / mb);
        } else {
            return String.format(Locale.US, "%.1f GB", (float) fileSize / gb);
        }
	}

	/**
	 * 从文件路径中截取文件名
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 文件名
	 */
	public static String getFileName(String filePath) {
		// Check parameter
		if (TextUtils.isEmpty(filePath)) {
			Print.w(TAG, "getFileName: Parameter is null or empty. filePath=" + filePath);
			return null;
		}

		// Get last position of the file separator
		int nPosition = filePath.lastIndexOf(File.separator);
		// Only the platform separator is searched for, so a bare name such as "a.txt" with no
		// directory part returns null. A path ending in the separator yields an empty name, which
		// is also reported as null.
		if (nPosition == -1) {
			Print.w(TAG, "getFileName: Get last file separator's position is error. filePath=" + filePath);
			return null;
		}

		// Get filename
		String filename = filePath.substring(nPosition + 1);
		if (TextUtils.isEmpty(filename)) {
			Print.w(TAG, "getFileName: Filename's content is empty.");
			return null;
		}

		return filename;
	}
	
	/**
	 * 根据文件路径获取mime字符串
	 * 
	 * @param filepath
	 *            文件路径
	 * @param type
	 *            1: 图片, 2: 音频
	 * @return Mime字符串
	 */
	public static String getFileMime(String filepath, int type) {
		// Type 1 recognises jpeg, png and jpg; type 2 recognises amr and mp3, and maps "faa" to
		// audio/amr. An unknown, empty or missing suffix falls back to image/jpeg or audio/amr,
		// and any other type value returns null.
		String mime = null;
		String[] imageFix = { "jpeg", "png", "jpg" };
		String[] audioFix = { "amr", "mp3", "faa" };

		// 判空
		if (TextUtils.isEmpty(filepath)) {
			Print.w(TAG, "getFileMime: Parameter is null or empty. filePath=" + filepath);
			return mime;
		}

		// 查找路径的最后一个点的位置
		int position = filepath.lastIndexOf(".");
		if (position == -1) {
			Print.d(TAG, "getFileMime: Get last dot's position is error. filepath=" + filepath);
			if (type == 1) {
				return "image/" + imageFix[0];
			} else if (type == 2) {
				return "audio/" + audioFix[0];
			} else {
				return mime;
			}
		}

		// 取后缀并转为小写
		String suffix = filepath.substring(position + 1).toLowerCase(Locale.US);
		if (TextUtils.isEmpty(suffix)) {
			Print.d(TAG, "getFileMime: Suffix's content is empty.");
			if (type == 1) {
				return "image/" + imageFix[0];
			} else if (type == 2) {
				return "audio/" + audioFix[0];
			} else {
				return mime;
			}
		}

		if (type == 1) {
			for (int i = 0; i < imageFix.length; i++) {
				if (imageFix[i].equals(suffix)) {
					return "image/" + suffix;
				}
			}
			return "image/" + imageFix[0];
		} else if (type == 2) {
			for (int i = 0; i < audioFix.length; i++) {
				if (audioFix[i].equals(suffix)) {
					if (i == 2) {
						return "audio/amr";
					} else {
						return "audio/" + suffix;
					}
				}
			}
			return "audio/" + audioFix[0];
		} else {
			return mime;
		}
	}
	
	/**
	 * 将一个mms转换为msg对象, 请注意调用前mms.id需赋值
	 * 
	 * @param mms
	 * @return
	 */
	public static BaseMsg buildReceivedMsgFromMMS(MMS mms) {
		// For a non-empty mime, the message object is chosen by mime prefix. A mime that matches
		// none of the prefixes returns the bare BaseMsg created below, not null. For single chats
		// the sender number srcm is used both as the conversation key and as the sender.
		BaseMsg msg;
		if (mms == null || TextUtils.isEmpty(mms.mime)) {
			msg = null;
		} else {
			msg = new BaseMsg();
			if (mms.mime.startsWith("text/")) {
				// Numeric fields such as time, size and duration are converted with Long.valueOf;
				// with string fields, an empty or non-numeric value throws a
				// NumberFormatException.
				msg = MsgOfText.buildReceiveTextMsg(mms.srcm, mms.id, mms.text, Long.valueOf(mms.time), mms.srcm, mms.server, mms.forward);
			} else if (mms.mime.startsWith("image/")) {
				// An empty modifyImage is written back to the incoming object as "0" so that
				// Integer.valueOf below has a number to parse.
				if(TextUtils.isEmpty(mms.modifyImage)){
					mms.modifyImage="0";
				}
				msg = MsgOfImage.buildReceiveImageMsg(mms.srcm, mms.id, mms.srcm, mms.mime, mms.file,
						Long.valueOf(mms.size), Long.valueOf(mms.time), mms.server,Integer.valueOf(mms.modifyImage), mms.forward);
			} else if (mms.mime.startsWith("audio/")) {
				msg = MsgOfAudio.buildReceiveAudioMsg(mms.srcm, mms.id, mms.srcm, mms.mime, mms.file,
						Long.valueOf(mms.size), Long.valueOf(mms.duration), Long.valueOf(mms.time), mms.server, mms.forward);
			} else if (mms.mime.startsWith("application/")) {
				msg = MsgOfFile.buildReceiveFileMsg(mms.srcm, mms.id, mms.srcm, mms.mime, mms.file, Long.valueOf(mms.size),
						Long.valueOf(mms.time), mms.server, mms.forward);
			} else if (mms.mime.startsWith("sticker/")) {
				msg = MsgOfSticker.buildReceiveStickerMsg(mms.srcm, mms.id, mms.srcm, mms.mime, mms.text, Long.valueOf(mms.time));
			}
		}
		return msg;
	}
	
	public static BaseMsg buildReceivedMsgFromMMG(MMG mmg) {
		// Mirrors buildReceivedMsgFromMMS, except that the group id is the conversation key and
		// srcm is kept separately as the sender. An unmatched mime likewise returns a bare
		// BaseMsg.
		BaseMsg msg;
		if (mmg == null || TextUtils.isEmpty(mmg.mime)) {
			msg = null;
		} else {
			msg = new BaseMsg();
			if (mmg.mime.startsWith("text/")) {
				msg = MsgOfText.buildReceiveTextMsg(mmg.group, mmg.id, mmg.text, Long.valueOf(mmg.time), mmg.srcm, mmg.server, mmg.forward);
			} else if (mmg.mime.startsWith("image/")) {
				if(TextUtils.isEmpty(mmg.modifyImage)){
					mmg.modifyImage="0";
				}
				msg = MsgOfImage.buildReceiveImageMsg(mmg.group, mmg.id, mmg.srcm, mmg.mime, mmg.file,
						Long.valueOf(mmg.size), Long.valueOf(mmg.time), mmg.server,Integer.valueOf(mmg.modifyImage), mmg.forward);
			} else if (mmg.mime.startsWith("audio/")) {
				msg = MsgOfAudio.buildReceiveAudioMsg(mmg.group, mmg.id, mmg.srcm, mmg.mime, mmg.file,
						Long.valueOf(mmg.size), Long.valueOf(mmg.duration), Long.valueOf(mmg.time), mmg.server, mmg.forward);
			} else if (mmg.mime.startsWith("application/")) {
				msg = MsgOfFile.buildReceiveFileMsg(mmg.group, mmg.id, mmg.srcm, mmg.mime, mmg.file, Long.valueOf(mmg.size),
						Long.valueOf(mmg.time), mmg.server, mmg.forward);
			} else if (mmg.mime.startsWith("sticker/")) {
				msg = MsgOfSticker.buildReceiveStickerMsg(mmg.group, mmg.id, mmg.srcm, mmg.mime, mmg.text, Long.valueOf(mmg.time));
			}
		}
		return msg;
	}
	
	public static CharSequence parseMsgFaceToAlias(CharSequence content) {
		// Returns null for empty input, and returns the content unchanged when the context, the
		// resources or either string array is unavailable.
		if (TextUtils.isEmpty(content)) {
			return null;
		}else{
			if(Freepp.context==null || Freepp.context.getResources()==null){
				return content;
			}else{
				String[] faceTexts = Freepp.context.getResources().getStringArray(R.array.image_face_arr); 
				if(faceTexts==null || faceTexts.length==0){
					return content;
				}
				String[] aliasTexts = Freepp.context.getResources().getStringArray(R.array.image_face_alias_arr); 
				if(aliasTexts==null || aliasTexts.length==0){
					return content;
				}
				StringBuffer sb=new StringBuffer();
				// A token is "~:" followed by any two characters and then "~". Its position in the
				// face array selects the alias at the same index of the alias array, so the two
				// arrays must be kept in the same order.
				String regex = "~:.{2}~";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(content);
				int aliastext_length = aliasTexts.length;
				while (matcher.find()) {
					int tempIndex = getLocation(faceTexts,matcher.group());
					// A token that is not in the face array, or whose index is past the end of the
					// alias array, gets no appendReplacement. The next appendReplacement or
					// appendTail copies it through unchanged. Because appendReplacement gives
					// special meaning to "$" and "\", an alias containing them is not inserted
					// literally.
					if (tempIndex >= 0 && tempIndex<aliastext_length) {
						matcher.appendReplacement(sb, aliasTexts[tempIndex]);
					}
				}
				matcher.appendTail(sb);
				content = sb.toString();
				return content;
			}
		}
	}
	
	/**
	 * Linear search with equals, returning the first matching index or -1. A null element in the
	 * array throws.
	 */
	private static int getLocation(String[] arr, String findStr) {
		int index = -1;
		if(arr==null || arr.length==0 || TextUtils.isEmpty(findStr)){
			return index;
		}
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			if (arr[i].equals(findStr)) {
				return i;
			}
		}
		return index;
	}

	public static CharSequence parseMsgFace(Context context, CharSequence content, int face_width,int rate) {
		// Returns null, not the original text, when the context is missing or the content is
		// empty.
		if (context == null || TextUtils.isEmpty(content)) {
			Print.w(TAG, "parseMsgFace:　Some parameters are null or empty. ");
			return null;
		}
		
		String[] faceTexts = context.getResources().getStringArray(R.array.image_face_arr);
		// The face string array and SMALL_EMOJI_IDS are parallel: a token's index in the string
		// array selects the drawable at that index. Every emoji takes its size from the first
		// drawable.
		int[] faceResIds = EmojiRes.SMALL_EMOJI_IDS;
		SpannableString spannable = new SpannableString(content);

		String regex = "~:.{2}~";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);

		Drawable emojiDrawable = context.getResources().getDrawable(faceResIds[0]);
		int imageWidth = emojiDrawable.getIntrinsicWidth();
		int imageHeight = emojiDrawable.getIntrinsicHeight();
		// 1: 缩小为1/2, 3: 缩小为3/4
		switch (rate) {
		// For a 48x48 first emoji, rate 1 gives 24x24 and rate 3 gives 36x36 with integer
		// division. Any other rate keeps the intrinsic size.
		case 1:
			imageWidth=imageWidth/2;
			imageHeight=imageHeight/2;
			break;
		case 3:
			imageWidth=imageWidth*3/4;
			imageHeight=imageHeight*3/4;
			break;
		default:
			break;
		}
		
		while (matcher.find()) {
			int tempStart = matcher.start();
			int tempEnd = matcher.end();
			int tempIndex = getLocation(faceTexts,matcher.group());
			// The text itself is not changed; each recognised token is covered by an image span of
			// the same length. Unknown tokens, and indexes beyond the drawable array, stay as
			// plain text.
			if (tempIndex >= 0 && tempIndex<faceResIds.length) {
				Drawable tempDraw = context.getResources().getDrawable(faceResIds[tempIndex]);
				if (tempDraw != null) {
					 tempDraw.setBounds(0, 0, imageWidth, imageHeight); // 这里调整图片大小
					ImageSpan tempImageSpan = new ImageSpan(tempDraw, ImageSpan.ALIGN_BOTTOM);
					spannable.setSpan(tempImageSpan, tempStart, tempEnd, HIGH_LIGHT_FLAG);
				}
			}
		}
		return spannable;
	}
	
	/**
	 * A number counts as a service number only if it begins with "+888"; null and empty numbers
	 * count as false.
	 */
	public static boolean isServiceNum(String number){
		if(TextUtils.isEmpty(number)){
			return false;
		}else if(number.startsWith("+888")){
			return true;
		}else{
			return false;
		}
	}
	
	public static String getShowDate(long timestamp,Context context){
		if(timestamp<=0 || context==null){
			Print.w(TAG, "getMsgShowTime: Parameters are null. ");
			return null;
		}
		String defaultTimeFormat = "MM/dd";
		SimpleDateFormat sdf = new SimpleDateFormat(defaultTimeFormat,Locale.US);
		SimpleDateFormat daySdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		Calendar calendar = Calendar.getInstance();
		// The full date (year, month and day) is compared, so a timestamp from the same day
		// number of an earlier month or year is not taken as today or yesterday.
		String today = daySdf.format(calendar.getTime());
		// Stepping back one day goes through Calendar, so on the first of a month "yesterday"
		// becomes the last day of the previous month. For example, on March 1 it is February 28 or 29.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = daySdf.format(calendar.getTime());
		calendar.setTimeInMillis(timestamp);
		String day = daySdf.format(calendar.getTime());
		if (day.equals(today)) {
			return context.getString(R.string.STR_TODAY);
		} else if(day.equals(yesterday)){
			return context.getString(R.string.STR_YESTERDAY);
		}else{
			return sdf.format(calendar.getTime());
		}
	}
	
	
	/**
	 * Formats hour and minute in 24-hour form using the device's default time zone. A zero or
	 * negative timestamp returns null.
	 */
	public static String getShowTime(long timestamp) {
		if (timestamp <= 0) {
			Print.w(TAG, "getShowTime: Timestamp is litter zero. ");
			return null;
		}
		String defaultTimeFormat = "HH:mm";
		SimpleDateFormat formatter = new SimpleDateFormat(defaultTimeFormat,Locale.US);
		Date curDate = new Date(timestamp);
		return formatter.format(curDate);
	}
	
	
	/**
	 * 获取文件的Uri
	 * @param file
	 *            文件的File
	 * @return 文件的Uri
	 */	
	public static Uri getUri(File file) {
		Uri uri = null;
		if (file != null) {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * 根据路径生成文件夹,并自动创建好
	 * 
	 * @param directoryPath
	 * @return
	 */
	public static File createDirectory(String directoryPath) {
		// The result of mkdirs is ignored, so the returned File may refer to a directory that
		// could not be created; callers should check exists() if they depend on it.
		File file = new File(directoryPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	/**
	 * A file URI yields its scheme-specific part directly. A content URI is resolved by querying
	 * the media DATA column of the first row, and the cursor is closed whether or not a row was
	 * found. Any other scheme returns null.
	 */
	public static String getChoosePicturePath(Context context,Uri uri){
		if(context==null || uri==null || uri.getPath().length()==0){
			return null;
		}
		String mPicturePath = null;
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_FILE.equals(scheme)){
			mPicturePath = uri.getSchemeSpecificPart();
        }else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
        	String[] projection = { android.provider.MediaStore.Images.Media.DATA };  
            Cursor cursor = context.getContentResolver().query(uri,projection, null, null, null);  
            if (cursor != null && cursor.moveToFirst()) {  
            	mPicturePath = cursor.getString(0); 
            }  
            if (cursor != null) {  
                cursor.close();  
            }  
        }
		else{
			mPicturePath = null;
		}
		return mPicturePath;
	}
	
	/**
	 * Returns 0 for text messages and for mimes without a listed icon. A message whose mime is
	 * null throws.
	 */
	public static int getContentIconResId(BaseMsg msgObj){
		int resId = 0;
		if(msgObj!=null){
			if (msgObj.mime.startsWith("image/")) {
				resId = R.drawable.ic_mms_msg_list_pic;
			} else if (msgObj.mime.startsWith("audio/")) {
				resId = R.drawable.ic_mms_msg_list_voice;
			} else if (msgObj.mime.startsWith("application/")) {
				resId = R.drawable.ic_mms_msg_list_file;
			} else if (msgObj.mime.startsWith("sticker/")) {
				resId = R.drawable.ic_mms_msg_list_sticker;
			}
		}
		return resId;
	}
	
	/**
	 * Text messages are rendered with emoji spans at half size (rate 1). Other known types become
	 * a fixed type label, and an unknown mime gives "". The width argument -1 is passed through
	 * but plays no part in the sizing.
	 */
	public static CharSequence getContent(Context context,BaseMsg msgObj){
		if(msgObj==null){
			return null;
		}
		CharSequence content = "";
		if (msgObj.mime.startsWith("text/")) {
			if (!TextUtils.isEmpty(msgObj.content)) {
				// 以小图标显示内容
				content = ConvMMSUtil.parseMsgFace(context, msgObj.content, -1, 1);
			}
		} else if (msgObj.mime.startsWith("image/")) {
			content = context.getString(R.string.STR_MMS_MSG_TYPE_IMAGE);
		} else if (msgObj.mime.startsWith("audio/")) {
			content = context.getString(R.string.STR_MMS_MSG_TYPE_AUDIO);
		} else if (msgObj.mime.startsWith("application/")) {
			content = context.getString(R.string.STR_MMS_MSG_TYPE_FILE);
		} else if (msgObj.mime.startsWith("sticker/")) {
			content = context.getString(R.string.STR_MMS_MSG_TYPE_STICKER);
		}
		return content;
	}
	
	/**
	 * Picks one of four templates. With no invalid numbers: if the local number is the inviter,
	 * FORMAT1 lists the other attendees. Otherwise, if the local number is among the attendees,
	 * FORMAT3 names the inviter and the rest of the attendees. In the remaining case, FORMAT2
	 * names the inviter and all attendees. When invalid numbers are present, FORMAT4 names the
	 * attendees and the invalid numbers. isNeedName switches each number argument to its resolved
	 * display name.
	 */
	public static String getJoinMsg(Context context,String regNumber,String inviter,String attendeeNumbers,String invalidNumbers,boolean isNeedName){
		String content = null;
		if(TextUtils.isEmpty(invalidNumbers)){
			if(inviter.equals(regNumber)){
				String joinNumbers;
				if(attendeeNumbers.indexOf(regNumber)!=-1){
					List<String> tempNums = ConvMMSUtil.parseNumbers(attendeeNumbers);
					// The local number is removed so the message does not name the reader;
					// parseNumbers has already dropped duplicates, so a single remove is enough.
					tempNums.remove(regNumber);
					joinNumbers = ConvMMSUtil.joinNumbers(tempNums);
				}else{
					joinNumbers = attendeeNumbers;
				}
				content = String.format(context.getString(R.string.STR_MMS_ADD_CONV_FORMAT1),isNeedName? ConvMMSUtil.getNameByNumbers(joinNumbers):joinNumbers);
			}else{
				if(attendeeNumbers.indexOf(regNumber)!=-1){
					List<String> tempNums = ConvMMSUtil.parseNumbers(attendeeNumbers);
					tempNums.remove(regNumber);
					String attendeeName = "";
					if(tempNums.size()>0){
						String joinNumbers = ConvMMSUtil.joinNumbers(tempNums);
    					// When names are requested, a non-empty result is prefixed with ", " so it
    					// can follow the inviter's name in the template; when only the local user
    					// joined, attendeeName stays "".
    					if(isNeedName){
    						attendeeName = ConvMMSUtil.getNameByNumbers(joinNumbers);
    						if(!TextUtils.isEmpty(attendeeName)){
    							attendeeName = ", "+attendeeName;
    						}else{
    							attendeeName = "";
    						}
    					}else{
    						attendeeName = ConvMMSUtil.getNumbersByFilter(joinNumbers);
    					}
    				}
					content = String.format(context.getString(R.string.STR_MMS_ADD_CONV_FORMAT3),
							isNeedName? ConvMMSUtil.getNameByNumbers(inviter):inviter,
							attendeeName);
				}else{
					content = String.format(context.getString(R.string.STR_MMS_ADD_CONV_FORMAT2),
							isNeedName? ConvMMSUtil.getNameByNumbers(inviter):inviter,
							isNeedName? ConvMMSUtil.getNameByNumbers(attendeeNumbers):attendeeNumbers);
				}
			}
		}else{
			content = String.format(context.getString(R.string.STR_MMS_ADD_CONV_FORMAT4),
					isNeedName? ConvMMSUtil.getNameByNumbers(attendeeNumbers):attendeeNumbers,
					isNeedName? ConvMMSUtil.getNameByNumbers(invalidNumbers):invalidNumbers);
		}
		return content;
	}
	
	/**
	 * First tries a case-insensitive match against the display name. If that fails, it tries the
	 * contact's head-character sort key, but only when the key is exactly as long as the name, so
	 * that key index i lines up with name character i. For example, with a three-character name,
	 * key "ABC" and filter "b", the span covers name character 1. A non-matching filter returns
	 * null, and a null filter throws.
	 */
	public static SpannableStringBuilder matchName(Contact contact,String filter){
		SpannableStringBuilder spannableStringBuilder = null;
		if (TextUtils.isEmpty(contact.getDisplayName())) {
			return spannableStringBuilder;
		}
		String name = contact.getDisplayName();
		int start,end;
		String upperCaseName = name.toUpperCase(Locale.US);
		String upperCaseFilter = filter.toUpperCase(Locale.US);
		start = upperCaseName.indexOf(upperCaseFilter);
		
		if (start != -1) {
			end = start + filter.length();
			spannableStringBuilder = new SpannableStringBuilder(name);
			spannableStringBuilder.setSpan(backgroundColorSpan, start, end, HIGH_LIGHT_FLAG);
		}else{
			String upperCaseSortKey = contact.getSortKey(Contact.SortKeyType.ALL_HEAD_CHAT).toUpperCase(Locale.US);
			if(upperCaseSortKey.length()!=upperCaseName.length()){
				return spannableStringBuilder;
			}else{
				start = upperCaseSortKey.indexOf(upperCaseFilter);
				if(start!=-1){
					end = start + filter.length();
					spannableStringBuilder = new SpannableStringBuilder(name);
					spannableStringBuilder.setSpan(backgroundColorSpan, start, end, HIGH_LIGHT_FLAG);
				}
			}
		}
		return spannableStringBuilder;
	}
	
	/**
	 * The match is case-sensitive and is made against the display number; the highlighted range
	 * has the same length as the filter.
	 */
	public static SpannableStringBuilder matchNumber(Contact contact,String filter){
		SpannableStringBuilder spannableStringBuilder = null;
		if (TextUtils.isEmpty(contact.getDisplayNumber())) {
			return spannableStringBuilder;
		}
		String number = contact.getDisplayNumber();
		int start = number.indexOf(filter);
		if (start != -1) {
			int end = start + filter.length();
			spannableStringBuilder = new SpannableStringBuilder(number);
			spannableStringBuilder.setSpan(backgroundColorSpan, start, end, HIGH_LIGHT_FLAG);
		}
		return spannableStringBuilder;
	}
	
	
	/**
	 * 根据文件扩展名(带点)获取文件的mime
	 * 
	 * @param extension
	 *            文件扩展名（带点）
	 * @return 文件的mime
	 */
	public static String getFileMime(String extension) {
		// The argument must include the dot, and it is looked up exactly as given, so ".PDF" or
		// "pdf" return null. Callers lower-case it first.
		if(TextUtils.isEmpty(extension)){
			return null;
		}else{
			return MIME_COLLECTIONS.get(extension);
		}
	}
	
	/**
	 * Paths starting with "recommendimgs" are read from the app's assets at full size. Any other
	 * path is treated as a file path and resized to the requested width and height. Decode
	 * failures give null.
	 */
	public static Drawable converImgToDrawable(String imgpath,int imgWidth,int imgHeight){
		Drawable imgDrawable = null;
		if (!TextUtils.isEmpty(imgpath)) {
			Bitmap map = null;
			if (imgpath.startsWith("recommendimgs")) {
				AssetManager assets = Freepp.context.getResources().getAssets();
				try {
					InputStream inputStream = assets.open(imgpath);
					map = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				map = ImageUtil.resizeBitmapForce(imgpath,imgWidth,imgHeight);
			}

			if (map != null) {
				imgDrawable = new BitmapDrawable(Freepp.context.getResources(), map);
			}
		}
		return imgDrawable;
	}
	
	/**
	 * Maps the display density to an asset subfolder, for example "recommendimgs/xhdpi". Densities
	 * other than xhdpi, hdpi and mdpi fall back to "hdpi".
	 */
	public static String getRecommendImgDirName(){
		DisplayMetrics mMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) Freepp.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(mMetrics);
		String name = "hdpi";
		switch (mMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_XHIGH:
			name = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			name = "hdpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			name = "mdpi";
			break;
		}
		return String.format(Locale.US,"%s/%s", "recommendimgs",name);
	}
	
	public static String getRecommendThumbImgDirName(){
		return String.format(Locale.US,"%s/thumb", "recommendimgs");
	}
	
	/**
	 * True only when the vcard has a device whose type is the CAMTALK constant; a null vcard or
	 * device gives false.
	 */
	public static boolean isCamtalk(VcardUiEntity vcardEntity){
		boolean isCamtalk = false;
		if(vcardEntity!=null && vcardEntity.getDevice()!=null){
			Device device = vcardEntity.getDevice();
			switch (device.getDeviceType()) {
			case CAMTALK:
				isCamtalk = true;
				break;
			}
		}
		return isCamtalk;
	}
	
	/**
	 * msgCreateTime is in milliseconds and msgTime in seconds, which is why msgTime is multiplied
	 * by 1000. If both fall on the same calendar day, only "HH:mm" is returned; otherwise "MM-dd",
	 * a CRLF and "HH:mm".
	 */
	public static String getMsgShowTime(long msgCreateTime,long msgTime){
		String showTime;
		SimpleDateFormat displayFullFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String currentFullTime = displayFullFormat.format(new Date(msgCreateTime));
		String displayTime = displayFullFormat.format(new Date(msgTime*1000));
		if (currentFullTime.equals(displayTime)) {
			showTime = new SimpleDateFormat("HH:mm",Locale.US).format(msgTime*1000);
		} else {
			showTime = new SimpleDateFormat("MM-dd", Locale.US).format(msgTime*1000) + "\r\n"+ new SimpleDateFormat("HH:mm",Locale.US).format(msgTime*1000);
		}
		return showTime;
	}
	
	public static String getSendMsgStatus(int status){
		return getSendMsgStatus(status,0);
	}
	
	/**
	 * Statuses 1 to 4 map to sending, sent, arrived and read. If status is outside that range,
	 * forwardStatus is mapped the same way, so status 0 with forwardStatus 3 gives the arrived
	 * text. When neither is in range, the result is null.
	 */
	public static String getSendMsgStatus(int status,int forwardStatus){
		String showStatus=null;
		int resid = 0;
		switch (status) {
		case 1:
			resid = R.string.mms_status_send_sending;
			break;
		case 2:
			resid = R.string.mms_status_send_sended;
			break;
		case 3:
			resid = R.string.mms_status_send_arrived;
			break;
		case 4:
			resid = R.string.mms_status_send_readed;
			break;
		default:
			Print.w(TAG,"Error Status : "+ status);
			break;
		}
		if (resid > 0) {
			showStatus = Freepp.context.getString(resid);
		}else {
			resid = 0;
			switch (forwardStatus) {
			case 1:
				resid = R.string.mms_status_send_sending;
				break;
			case 2:
				resid = R.string.mms_status_send_sended;
				break;
			case 3:
				resid = R.string.mms_status_send_arrived;
				break;
			case 4:
				resid = R.string.mms_status_send_readed;
				break;
			default:
				Print.w(TAG,"Error Status : "+ forwardStatus);
				break;
			}
			if (resid > 0) {
				showStatus = Freepp.context.getString(resid);
			}
		}
		
		return showStatus;
	}
	
	
	/**
	 * Priority is the contact display name, then the special service name (only when isService),
	 * then the vcard nickname, and finally the raw number. The result is null only if every source
	 * and the number are empty.
	 */
	public static String getMmsShowName(String e164Number,Contact tempContact,VcardUiEntity tempVcard,SpecialService specObj,boolean isService){
		String showName=null;
		if(tempContact != null && !TextUtils.isEmpty(tempContact.getDisplayName())){
			showName = tempContact.getDisplayName();
		}else{
			if(isService && specObj!=null && !TextUtils.isEmpty(specObj.name)){
				showName = specObj.name;
			}
			if(TextUtils.isEmpty(showName)){
				if(tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())){
					showName = tempVcard.getNickname();
				}
			}
		}
		if(TextUtils.isEmpty(showName)){
			showName = e164Number;
		}
		return showName;
	}
	
	public static void getMmsShowHeaderImg(ImageView headerPhoto,String e164Number,Contact tempContact,VcardUiEntity tempVcard,SpecialService specObj,boolean isService){
		// A placeholder image is set first, so the view shows something even when the lookup below
		// finds no cached image.
		if(isService){
			headerPhoto.setImageResource(R.drawable.ic_specific_conversation);
		}else{
			if (isCamtalk(tempVcard)){
				headerPhoto.setImageResource(R.drawable.camtalk_contact_headimg_normal);
			}
			else{
				headerPhoto.setImageResource(R.drawable.ic_mms_danren_photo);
			}
		}
		
		// 502: 联系人头像, 503: vcard头像, 504: 特殊服务头像
		int photoType=0;
		String photoKey_str = null;
		// A contact photo takes precedence. For services, the service image path is tried next.
		// Otherwise the vcard avatar is requested by number, and only if the vcard reports a
		// photo; without one, photoType stays 0 and no request is made.
		if(tempContact != null && tempContact.getPhotoId()>0){
			photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
			photoKey_str = String.valueOf(tempContact.getPhotoId());
		}else{
			if(isService){
				if(specObj!=null && !TextUtils.isEmpty(specObj.image)){
					photoType = ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH;
					photoKey_str = specObj.image;
				}
			}
			if(photoType==0) {
				if(tempVcard!=null && tempVcard.isHavePhoto()){
					photoType = ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM;
				}
				photoKey_str = e164Number;
			}
		}
		if(photoType!=0){
			ImageRequest imgReq = new ImageRequest();
			imgReq.type = photoType;
			imgReq.requester = e164Number;
			imgReq.key = photoKey_str;
			imgReq.isSquare = false;
			// The placeholder is replaced only when this call returns a result that already holds
			// a bitmap.
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(imgReq);
			if(imgResult!=null && imgResult.getBitmap()!=null){
				headerPhoto.setImageDrawable(imgResult.newDrawable(headerPhoto.getContext()));
			}
		}
	}
	
	/**
	 * Returns true only when a viewer activity was started. A missing file triggers a
	 * storage-state toast. A file with no extension, or an extension missing from the mime map,
	 * triggers a toast showing the saved path. If starting the viewer throws, an
	 * unsupported-operation toast is shown.
	 */
	public static boolean openFile(Context context,String msgFilePath) {
		boolean opened = false;
		if(!TextUtils.isEmpty(msgFilePath)){
			File filePath = new File(msgFilePath);

			if (!filePath.exists()) {
				if (!SDCardUtil.getExternalStorageCard()) {
					Toast.makeText(context, R.string.conv_send_mms_sd_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.STRING_MMS_FILEMANAGER_INFO, Toast.LENGTH_SHORT).show();
				}
			} else {
				File file = new File(filePath.getAbsolutePath());
				String fileName = file.getName();
				int index = fileName.lastIndexOf(".");
				// index>0 means a name that starts with its only dot, such as ".hidden", is
				// treated as having no extension. The extension is lower-cased to match the map's
				// keys.
				String extension = index>0 ? fileName.substring(index, fileName.length()).toLowerCase(Locale.US):null;
				if (TextUtils.isEmpty(extension)) {
					Toast.makeText(context,
							String.format(context.getResources().getString(R.string.MMS_STRING_FILE_SAVE) + ":" + "%s", filePath.getAbsolutePath()),
							Toast.LENGTH_LONG).show();
				} else {
					String type = getFileMime(extension);
					if (TextUtils.isEmpty(type)) {
							Toast.makeText(context,
									String.format(context.getResources().getString(R.string.MMS_STRING_FILE_SAVE) + ":" + "%s", filePath.getAbsolutePath()),
									Toast.LENGTH_LONG).show();
					} else {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), type);
							context.startActivity(intent);
							opened = true;
						} catch (Exception e) {
							Toast.makeText(context,
									"Your device does not support this operation.",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
		
		return opened;
	}
	
	
	/**
	 * Same asset-or-file split as converImgToDrawable, but it uses the given context and decodes
	 * file paths through the thumbnail decoder at the requested size. Returns null on an empty
	 * path or a decode failure.
	 */
	public static Bitmap converImgToBitmap(Context context,String imgpath,int imgWidth,int imgHeight){
		Bitmap map = null;
		if (TextUtils.isEmpty(imgpath)) {
			return map;
		}
		
		if (imgpath.startsWith("recommendimgs")) {
			AssetManager assets = context.getResources().getAssets();
			try {
				InputStream inputStream = assets.open(imgpath);
				map = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			map = ImageUtil.decodeThumbBitmapForFile(imgpath, imgWidth, imgHeight);
		}

		if (map == null) {
			return map;
		}
		return map;
	}
	
	/**
	 * Uses the special service name only for service chats; otherwise, or when that name is empty,
	 * the number is returned as given.
	 */
	public static String getDisplayMmsShowName(String displayNumber,SpecialService specObj,boolean isService){
		String showName=null;
		if(isService && specObj!=null && !TextUtils.isEmpty(specObj.name)){
			showName = specObj.name;
		}
		if(TextUtils.isEmpty(showName)){
			showName = displayNumber;
		}
		return showName;
	}
	
	/**
	 * Key names for forwarded-message fields; they are public and not final.
	 */
	public static String FROWARD = "forward";
	public static String FROWARD_ID = "id";
	public static String FROWARD_MIME = "mime";
	public static String FROWARD_FILENAME = "filename";
	public static String FROWARD_SIZE = "size";
	public static String FROWARD_DURATION = "duration";
	public static String FROWARD_MODIFIED = "modified";
	public static String FROWARD_STATUS = "status";
	
	/**
	 * A missing config key reads as 0, so batch support is reported as disabled unless bit 0x10
	 * has been set.
	 */
	public static boolean isEnableBatch(){
		// 0x10位表示支持批量消息
		int clientFeatures = Freepp.getConfig().getInt("key.client.features", 0x00000000);
		if((clientFeatures & 0x10) == 0x10){
			return true;
		}
		return false;
	}

}
