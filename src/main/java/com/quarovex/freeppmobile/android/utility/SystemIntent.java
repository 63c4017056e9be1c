/*
 * Static helpers that hand work to other apps through intents: home screen, SMS, browser, email,
 * phone call, contacts, Wi-Fi settings and launcher shortcuts, plus a clipboard copy. Most
 * launches add FLAG_ACTIVITY_NEW_TASK so they can start from a non-Activity context. Failures are
 * turned into a short toast via toastError or are swallowed, and none are rethrown. Email requests
 * funnel through sendInfo and startEmailActivity. createShortcut keeps a flag in Freepp's config,
 * so its prompt is shown at most once.
 */
package com.quarovex.freeppmobile.android.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.WelcomeActivity;

public class SystemIntent {

	/**
	 * URI scheme prefixes, which callers join to an address or number with String.format; for
	 * example SMS_TO plus "12345" becomes "smsto:12345".
	 */
	private static final String EMAIL_TO = "mailto:";

	private static final String SMS_TO = "smsto:";

	/**
	 * Intent extra key under which SMS apps read the prefilled message body.
	 */
	private static final String SMS_CONTENT = "sms_body";

	private static final String GSM_TEL_TO = "tel:";

	/** 返回到桌面 */
	public static void backToDesktop(Context context) {
		// ACTION_MAIN with the HOME category resolves to the launcher. Any failure to start it is
		// ignored.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addCategory(Intent.CATEGORY_HOME);
		try {

			context.startActivity(home);
		} catch (Exception e) {
		}
	}

	/**
	 * 通过短信发送默认信息给指定发送号码
	 * 
	 * @param c
	 * @param number
	 */
	public static void sendSms(Context c, String number) {
		// Passing null content means no body extra is attached.
		sendSms(c, number, null);
	}

	/**
	 * 通过短信发送指定信息给指定发送号码
	 * 
	 * @param context
	 * @param number
	 * @param content
	 */
	public static void sendSms(Context context, String number, String content) {
		Uri uri = null;
		if (TextUtils.isEmpty(number)) {
			// An empty or null number yields a bare "smsto:" URI, so the user picks the recipient
			// in the SMS app.
			uri = Uri.parse(SMS_TO);
		} else {
			uri = Uri.parse(String.format("%s%s", SMS_TO, number));
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		if (!TextUtils.isEmpty(content)) {
			intent.putExtra(SMS_CONTENT, content);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The device has no sms app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial send sms.");
		} catch (Exception e) {
			toastError(context, "The device failed to send sms.");
		}
	}

	/**
	 * Open Browser
	 * 
	 * @param c
	 * @param url
	 */
	public static void openSystemBrowser(Context c, String url) {
		try {
			// Unlike the other launchers, this one sets no NEW_TASK flag, so it relies on being
			// given an Activity context.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			c.startActivity(webIntent);
		} catch (ActivityNotFoundException e) {
			toastError(c, "The device has no Browser app.");
		} catch (SecurityException e) {
			toastError(c, "The device denial open Browser.");
		} catch (Exception e) {
			toastError(c, "The device failed to open Browser.");
		}
	}

	/**
	 * Copy to Clipboard
	 * 
	 * @param content
	 */

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyClipboard(String content) {
		// TextUtils.isEmpty covers both null and "". Whitespace-only text passes this check and is
		// copied trimmed to "".
		if (TextUtils.isEmpty(content)) {
			Print.w("SystemIntent", "copyClipboard content was null!");
		} else {
			// API 11 splits the work between android.content.ClipboardManager and the older
			// android.text one. Both branches use the global Freepp.context rather than a caller
			// context.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) Freepp.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The trimmed text is used as both the clip label and its content.
				clipboardManager.setPrimaryClip(android.content.ClipData
						.newPlainText(content.trim(), content.trim()));
			} else {
				android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) Freepp.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(content.trim());
			}
		}
	}

	/**
	 * Send Email
	 * 
	 * @param context
	 * @param emailAddress
	 */
	public static void sendEmail(Context context, String emailAddress) {
		Uri sendUri = Uri.parse(String.format("%s%s", EMAIL_TO, emailAddress));
		// This overload carries only the recipient, with no subject or body extras.
		Intent returnIt = new Intent(Intent.ACTION_SENDTO, sendUri);
		returnIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startEmailActivity(context, returnIt);
	}

	/**
	 * Send Email
	 * 
	 * @param context
	 * @param emailAddress
	 * @param subject
	 * @param content
	 */
	public static void sendEmail(Context context, String emailAddress,
			String subject, String content) {
		Uri sendUri = Uri.parse(String.format("%s%s", EMAIL_TO, emailAddress));
		sendInfo(context, sendUri, subject, content);
	}

	/**
	 * Send Email
	 * 
	 * @param context
	 * @param subject
	 * @param content
	 */
	public static void sendEmail(Context context, String subject, String content) {
		// A bare "mailto:" leaves the recipient for the user to fill in.
		Uri sendUri = Uri.parse(EMAIL_TO);
		sendInfo(context, sendUri, subject, content);
	}

	/**
	 * start a GSM call
	 * 
	 * @param context
	 * @param number
	 */
	public static void dailGSM(Context context, String number) {
		// ACTION_CALL places the call directly, which requires the CALL_PHONE permission; its
		// absence is what the SecurityException branch reports.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse(String.format("%s%s", GSM_TEL_TO, number)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// The analytics event is recorded before the launch, so a call that then fails is
			// still counted.
			AnalyticsUtil.onEvent(context, "BL_CALL_GSM");
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The device has no phone app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial use phone app.");
		} catch (Exception e) {
			toastError(context, "The device failed to do gsm.");
		}
	}

	/**
	 * Send eamil
	 * 
	 * @param context
	 * @param sendUri
	 * @param subject
	 * @param content
	 */
	private static void sendInfo(Context context, Uri sendUri, String subject,
			String content) {
		// Shared by the two sendEmail overloads that include a subject and body.
		Intent returnIt = new Intent(Intent.ACTION_SENDTO, sendUri);
		returnIt.putExtra(Intent.EXTRA_SUBJECT, subject);
		returnIt.putExtra(Intent.EXTRA_TEXT, content);
		returnIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startEmailActivity(context, returnIt);
	}

	private static void startEmailActivity(Context context, Intent returnIt) {
		try {
			context.startActivity(returnIt);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The has have no email app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial send email.");
		} catch (Exception e) {
			toastError(context, "The device failed to send email.");
		}
	}

	private static void toastError(Context context, String errorMes) {
		Toast.makeText(context, errorMes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 创建桌面快捷方式 引导用户设置桌面快捷
	 */
	public static void createShortcut(final Context context) {
		// The flag is set before the dialog appears, so tapping the negative button or dismissing
		// the dialog also counts as shown, and the user is never asked again.
		boolean hasCreatedShortcut = Freepp.getConfig().getBoolean(
				"key.create.shortcut", false);// 确保只提示一次
		if (!hasCreatedShortcut) {
			Freepp.getConfig().put("key.create.shortcut", true);
			new AlertDialog.Builder(context)
					.setTitle(R.string.graffiti_dialog_title)
					.setMessage(R.string.STR_CREATE_SHUTCUT)
					.setPositiveButton(R.string.STR_MMS_CLASSIC_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SystemIntent.installShortCutReceiver(context);
								}
							})
					.setNegativeButton(R.string.STR_SETTIME_BACK_NO, null)
					.create().show();
		}
	}

	/**
	 * 创建快捷方式
	 * 
	 * @param context
	 */
	private static void installShortCutReceiver(Context context) {
		// Wraps a launcher intent for WelcomeActivity in an INSTALL_SHORTCUT broadcast, with the
		// app name and icon. The "duplicate" extra set to false asks the launcher not to add a
		// second copy.
		Intent shortcutIntent = new Intent();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launcherIntent.setComponent(new ComponentName(context,
				WelcomeActivity.class));
		shortcutIntent
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getString(R.string.STR_APP_NAME));
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context,
						R.drawable.icon));
		context.sendBroadcast(shortcutIntent);
	}

	/**
	 * 打开wifi设置页面
	 * 
	 * @param context
	 */
	public static void openWifiSetting(Context context) {
		// Tries three explicit activities inside the settings package, in turn. Each one is
		// attempted only when the previous launch threw, and if the third also fails, nothing
		// happens.
		Intent i = new Intent("android.settings.WIFI_IP_SETTINGS");
		ComponentName cname = new ComponentName("com.android.settings",
				"com.android.settings.Settings$AdvancedWifiSettingsActivity");
		i.setComponent(cname);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(i);
		} catch (Exception e) {
			Intent i2 = new Intent("android.settings.WIFI_IP_SETTINGS");
			ComponentName cname2 = new ComponentName("com.android.settings",
					"com.android.settings.wifi.AdvancedSettings");
			i2.setComponent(cname2);
			i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				context.startActivity(i2);
			} catch (Exception e1) {
				Intent i3 = new Intent("android.settings.WIFI_IP_SETTINGS");
				ComponentName cname3 = new ComponentName("com.android.settings",
						"com.android.settings.WirelessSettings");
				i3.setComponent(cname3);
				i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(i3);
				} catch (Exception e2) {

				}
			}
		}
	}

	/**
	 * First tries the standard contact-insert screen. On any failure it falls back to one explicit
	 * third-party contact editor, and if that also fails the error is swallowed.
	 */
	public static void addContact(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_INSERT,
					ContactsContract.Contacts.CONTENT_URI);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Intent i = new Intent();

			ComponentName cname = new ComponentName(
					"com.yulong.android.contacts",
					"com.yulong.android.contacts.ui.main.ContactEditActivity");
			i.setComponent(cname);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(i);
			} catch (Exception e1) {
			}
		}

	}

	public static void addOrInsertContact(final Context context,
			final String number) {

		// The item order fixes the meaning of which in the click handler: 0 creates a new contact
		// and 1 saves to an existing one.
		String[] items = {
				context.getText(R.string.STR_NEW_CONTACT).toString(),
				context.getText(R.string.STR_SAVE_TO_EXISTED_CONTACT)
						.toString() };
		CharSequence title = context.getText(R.string.STR_SAVE_TO_CONTACT);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();

				switch (which) {
				case 0:
			        intent.setAction(Intent.ACTION_INSERT);
			        intent.setData(ContactsContract.Contacts.CONTENT_URI);
					
					break;
				case 1:
					// ACTION_INSERT_OR_EDIT with the contact item type lets the user choose an
					// existing contact or create one.
					intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
					intent.setType("vnd.android.cursor.item/contact");
					
					break;

				default:
					break;
				}
		        // The phone number is prefilled in both cases through the Insert.PHONE extra.
		        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// Launch failures are swallowed silently; the list dialog has already closed
					// by this point.
					context.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		dialogBuilder.show();
	}
}
