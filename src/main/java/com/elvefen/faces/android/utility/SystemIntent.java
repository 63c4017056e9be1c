/*
 * Static helpers that hand work to other apps through intents: going to the home screen, composing
 * SMS or email, placing a call, opening a URL, adding contacts, opening Wi-Fi settings and
 * requesting a launcher shortcut. They also read and write the clipboard. Each activity start is
 * wrapped in a try block; SMS, browser, call and email failures show a short toast through
 * toastError, while the other starts ignore failures. Clipboard methods use the application
 * context from Freepp and pick the clipboard class by API level.
 */
package com.elvefen.faces.android.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.WelcomeActivity;

public class SystemIntent {
	private static final String SMS_TO = "smsto:";
	private static final String SMS_CONTENT = "sms_body";
	private static final String EMAIL_TO = "mailto:";
	private static final String GSM_TEL_TO = "tel:";

	/**
	 * Opens the home screen; any failure is ignored.
	 */
	public static void backToDesktop(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);

		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void sendSms(Context context, String phoneNumber) {
		sendSms(context, phoneNumber, null);
	}

	/**
	 * An empty number yields a bare smsto: address so the user chooses the recipient. The body
	 * extra is added only when content is non-empty, so the two-argument overload sends none.
	 */
	public static void sendSms(Context context, String phoneNumber, String content) {
		Uri uri;

		if (TextUtils.isEmpty(phoneNumber)) {
			uri = Uri.parse(SMS_TO);
		} else {
			uri = Uri.parse(String.format("%s%s", SMS_TO, phoneNumber));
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
	 * Sets no FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity; from other contexts
	 * the platform rejects the start and the generic catch shows its toast.
	 */
	public static void openSystemBrowser(Context context, String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The device has no Browser app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial open Browser.");
		} catch (Exception e) {
			toastError(context, "The device failed to open Browser.");
		}
	}

	/**
	 * Null or empty text only logs a warning. The trimmed text serves as both clip label and
	 * content, and devices below API 11 use the older text clipboard.
	 */
	public static void copyClipboard(String content) {
		if (TextUtils.isEmpty(content)) {
			Print.w("SystemIntent", "copyClipboard content was null!");
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ClipboardManager clipboard = (ClipboardManager) Freepp.context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(content.trim(),
					content.trim());
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) Freepp.context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content.trim());
		}
	}

	/**
	 * Opens a compose screen for the address with no subject or body.
	 */
	public static void sendEmail(Context context, String emailAddress) {
		Uri uri = Uri.parse(String.format("%s%s", EMAIL_TO, emailAddress));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startEmailActivity(context, intent);
	}

	public static void sendEmail(Context context, String emailAddress,
			String title, String content) {
		sendInfo(context,
				Uri.parse(String.format("%s%s", EMAIL_TO, emailAddress)),
				title, content);
	}

	/**
	 * With a bare mailto: address the user fills in the recipient.
	 */
	public static void sendEmail(Context context, String title, String content) {
		sendInfo(context, Uri.parse("mailto:"), title, content);
	}

	/**
	 * ACTION_CALL places the call directly rather than opening the dialer. Without the call
	 * permission the start throws SecurityException and the denial toast appears.
	 */
	public static void dailGSM(Context context, String gsmNumber) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format(
				"%s%s", GSM_TEL_TO, gsmNumber)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The device has no phone app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial use phone app.");
		} catch (Exception e) {
			toastError(context, "The device failed to do gsm.");
		}
	}

	private static void sendInfo(Context context, Uri uri, String title,
			String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startEmailActivity(context, intent);
	}

	private static void startEmailActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toastError(context, "The has have no email app.");
		} catch (SecurityException e) {
			toastError(context, "The device denial send email.");
		} catch (Exception e) {
			toastError(context, "The device failed to send email.");
		}
	}

	private static void toastError(Context context, String error) {
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks once whether to put the app's shortcut on the home screen.
	 */
	public static void createShortcut(final Context context) {
		// The flag is stored before the dialog shows, so the question never comes again, whether
		// the user accepts, declines or dismisses it.
		if (!Freepp.getConfig().getBoolean("key.create.shortcut", false)) {
			Freepp.getConfig().put("key.create.shortcut", true);
			new AlertDialog.Builder(context).setTitle(R.string.STR_DIALOG_NOTE).setMessage(R.string.STR_REMINDER_SHORTCUT)
					.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							installShortCutReceiver(context);
						}
					}).setNegativeButton(R.string.STR_SETTIME_BACK_NO, null).show();
		}
	}

	/**
	 * Offers the system's contact screens to save the number as a new contact or into an existing one.
	 */
	public static void addOrInsertContact(final Context context, final String phoneName) {
		String[] items = { context.getString(R.string.STR_REMINDER_NEW_CONTACT),
				context.getString(R.string.STR_REMINDER_EXISTING_CONTACT) };
		new AlertDialog.Builder(context).setTitle(R.string.STR_REMINDER_SAVE_TO_CONTACT)
				.setItems(items, new DialogInterface.OnClickListener() {
					// Item 0 opens a blank new contact, and item 1 lets the user pick an existing
					// contact, matched by item type. Either way the number is prefilled, and a
					// missing contacts app is ignored.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if (which == 0) {
							intent.setAction(Intent.ACTION_INSERT);
							intent.setData(ContactsContract.Contacts.CONTENT_URI);
						} else {
							intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
							intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						}
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}).show();
	}

	/**
	 * Builds a launcher intent for WelcomeActivity and broadcasts the launcher's install-shortcut
	 * action with the app name and icon. The duplicate flag set to false asks the launcher not to
	 * add a second copy.
	 */
	private static void installShortCutReceiver(Context context) {
		Intent shortCutltent = new Intent(Intent.ACTION_MAIN);
		shortCutltent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortCutltent.setComponent(new ComponentName(context,WelcomeActivity.class));

		Intent tingelltent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		tingelltent.putExtra("duplicate", false);
		tingelltent.putExtra(Intent.EXTRA_SHORTCUT_NAME,context.getString(R.string.STRID_000_039));
		tingelltent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutltent);
		tingelltent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context,R.drawable.icon));
		context.sendBroadcast(tingelltent);
	}

	/**
	 * Tries three settings screens in turn, each only after the previous start threw; if all three
	 * fail, nothing happens.
	 */
	public static void openWifiSetting(Context context) {
		Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
		intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AdvancedWifiSettingsActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (Exception e) {
			intent = new Intent("android.settings.WIFI_IP_SETTINGS");
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.AdvancedSettings"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				context.startActivity(intent);
			} catch (Exception e2) {
				intent = new Intent("android.settings.WIFI_IP_SETTINGS");
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try {
					context.startActivity(intent);
				} catch (Exception e1) {
				}
			}
		}
	}
	
	/**
	 * When the standard new-contact screen can't start, falls back to a fixed editor component in
	 * another contacts package and ignores a second failure.
	 */
	public static void addContact(Context context) {
		try {
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			addContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(addContactIntent);
		} catch (Exception e) {
			Intent addContactIntent = new Intent();
			addContactIntent.setComponent(new ComponentName("com.yulong.android.contacts", "com.yulong.android.contacts.ui.main.ContactEditActivity"));
			addContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(addContactIntent);
			} catch (Exception ee) {
				//Do nothing.
			}
		}
	}

	/**
	 * Returns the first clip item as text, coercing items that are not text, or null when the
	 * clipboard holds nothing.
	 */
	@SuppressLint("NewApi")
	public static String getClipboard() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ClipboardManager clipboard = (ClipboardManager) Freepp.context
					.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard.hasPrimaryClip()) {
				ClipData clipData = clipboard.getPrimaryClip();

				if (clipData != null && clipData.getItemCount() > 0) {
					CharSequence data = clipData.getItemAt(0).coerceToText(Freepp.context);
					return data.toString();
				}
			}
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) Freepp.context
					.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard.hasText()) {
				CharSequence data = clipboard.getText();
				return data.toString();
			}
		}

		return null;
	}
}
