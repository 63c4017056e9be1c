/*
 * Static helpers that build the app's dialogs through one private builder. This gives every
 * AlertDialog the same theme and the same handling of titles and messages. Most methods only
 * assemble buttons and listeners and return the dialog for the caller to show; showAvatarDialog
 * shows its own. Some buttons do work themselves: opening the app's settings or store page,
 * logging out and returning to login, or sending a friend alias to the server.
 */
package com.elvefen.faces.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.http.command.SetFriends;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.utility.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialogs, built the same way on every screen (support AlertDialog in the app's dialog
 * style). Each create method returns the dialog unshown.
 */
public class DialogFactory {

    /** The theme the app's alert dialogs use. */
    public static int getDialogStyle(Context context) {
        // The context is not used; every dialog gets the same style.
        return R.style.FacesDialog;
    }

    /**
     * Shared by the AlertDialog methods. A null or empty title is skipped, but any non-null
     * message is set, even an empty one.
     */
    private static AlertDialog.Builder builder(Context context, String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(context, getDialogStyle(context));
        if (!TextUtils.isEmpty(title)) {
            b.setTitle(title);
        }
        if (message != null) {
            b.setMessage(message);
        }
        return b;
    }

    /** An empty dialog: the caller sets title, view and buttons. */
    public static AlertDialog createAlertDialog(Context context) {
        // Null title and message, so the dialog starts with neither.
        return builder(context, null, null).create();
    }

    /** A spinner with a message that can't be cancelled by touching outside it. */
    public static AlertDialog createProgressDlg(Context context, String message) {
        android.widget.ProgressBar bar = new android.widget.ProgressBar(context);
        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        // 16 dp in pixels: at a density of 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.addView(bar);
        // Without a message only the spinner is shown, and no view with the message id exists.
        if (!TextUtils.isEmpty(message)) {
            android.widget.TextView text = new android.widget.TextView(context);
            text.setId(R.id.message); // screens update the text by this id
            text.setText(message);
            text.setPadding(pad, 0, 0, 0);
            layout.addView(text);
        }
        AlertDialog dialog = builder(context, null, null).setView(layout).create();
        // Back still cancels it; only touches outside are ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** A list of items; choosing one calls the listener with its index. */
    public static AlertDialog createSingleChoiceDialog(Context context, String title, CharSequence[] items,
            DialogInterface.OnClickListener listener) {
        return builder(context, title, null).setItems(items, listener).create();
    }

    public static AlertDialog createSingleChoiceDialog(Context context, String title, List<String> items,
            DialogInterface.OnClickListener listener) {
        // The list is copied into an array in its own order, so the index the listener gets
        // matches the list index. A null list throws here.
        return createSingleChoiceDialog(context, title, items.toArray(new CharSequence[items.size()]), listener);
    }

    /** A list shown through an adapter; choosing a row calls the listener with its position. */
    public static AlertDialog createSingleChoiceDialog(Context context, String title, android.widget.ListAdapter adapter,
            DialogInterface.OnClickListener listener) {
        return builder(context, title, null).setAdapter(adapter, listener).create();
    }

    public static AlertDialog createAlertDialogWithOK(Context context, String title, String message,
            DialogInterface.OnClickListener okListener) {
        return builder(context, title, message).setPositiveButton(R.string.STRID_000_001, okListener).create();
    }

    /** OK and Cancel buttons; null button texts stand for OK and Cancel. */
    public static AlertDialog createAlertDialogWithOKAndCancel(Context context, String title, String message,
            String okText, String cancelText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        // A null text falls back to the OK or Cancel string; an empty string is kept as given.
        return builder(context, title, message)
                .setPositiveButton(okText != null ? okText : context.getString(R.string.STRID_000_001), okListener)
                .setNegativeButton(cancelText != null ? cancelText : context.getString(R.string.STRID_000_002), cancelListener)
                .create();
    }

    public static AlertDialog createAlertDialogWithOKAndCancel(Context context, String title, String message,
            String okText, String cancelText, DialogInterface.OnClickListener okListener) {
        // With a null cancel listener, the Cancel button just closes the dialog.
        return createAlertDialogWithOKAndCancel(context, title, message, okText, cancelText, okListener, null);
    }

    public static AlertDialog createErrorAlertDialog(Context context, String title, String message,
            DialogInterface.OnClickListener okListener) {
        // Builds the same dialog as createAlertDialogWithOK.
        return createAlertDialogWithOK(context, title, message, okListener);
    }

    /** An error with OK and Retry. */
    public static AlertDialog createErrorAlertDialogWithRetry(Context context, String title, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener retryListener) {
        // OK is the positive button and Retry the negative one, so the retry listener gets
        // BUTTON_NEGATIVE.
        return builder(context, title, message)
                .setPositiveButton(R.string.STRID_000_001, okListener)
                .setNegativeButton(R.string.dialog_retry, retryListener)
                .create();
    }

    /** A message with a button that opens the app's page in the system settings (to grant permissions). */
    public static AlertDialog createAlertDialogWithGoSetting(final Context context, String title, String message) {
        return builder(context, title, message)
                .setPositiveButton(R.string.dialog_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package" scheme with the app's package name addresses the app's own
                        // details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // Needed because the context may not be an activity, and starting an
                        // activity from a non-activity context requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.STRID_000_002, null)
                .create();
    }

    /**
     * The server ended this session (signed in elsewhere): OK logs out and opens the login screen.
     */
    public static AlertDialog createLogoutAlertDialog(final Activity activity) {
        AlertDialog dialog = builder(activity, activity.getString(R.string.STRID_000_050),
                activity.getString(R.string.dialog_logged_out))
                .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out before opening the login screen; the "is_logout" extra marks
                        // the start as coming from a logout.
                        LogoutManagerImpl.getInstance().logout();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("is_logout", true);
                        activity.startActivity(intent);
                    }
                })
                .create();
        // Not cancelable, so Back cannot close it without logging out.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * This version is no longer served: the button opens the app's page in the store (market://).
     */
    public static AlertDialog createAlertDialogWithStore(final Activity activity) {
        AlertDialog dialog = builder(activity, activity.getString(R.string.STRID_000_050),
                activity.getString(R.string.STRID_000_058))
                .setPositiveButton(R.string.STRID_000_060, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store on this device: the dialog just closes
                        }
                    }
                })
                .create();
        // Not cancelable: the store button is the only way out of the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    /** Shows the avatar of an id large, in a dialog closed by a tap. */
    public static void showAvatarDialog(Context context, String pid) {
        // A plain Dialog in a full-screen black theme rather than the app's style, so the image
        // fills the screen.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An avatar file on disk is loaded through ImageUtil. When there is none, the default
        // avatar for the id is set directly.
        String path = AvatarManager.getAvatarPath(pid);
        if (new java.io.File(path).exists()) {
            ImageUtil.imageLoaderDisplayByPath("DialogFactory", image, path, AvatarManager.getDefaultAvatar(pid));
        } else {
            image.setImageResource(AvatarManager.getDefaultAvatar(pid));
        }
        image.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        // Unlike the other methods, this one shows the dialog itself and returns nothing.
        dialog.show();
    }

    /** An edit box for a friend's alias; OK sends it to the server through NIMFriendManager. */
    public static AlertDialog createSetAliasDialog(Context context, final FriendProfile friendProfile) {
        final EditText edit = new EditText(context);
        edit.setSingleLine(true);
        if (friendProfile != null) {
            edit.setText(friendProfile.getItemName());
            // The cursor goes to the end of the current name, so typing appends.
            edit.setSelection(edit.getText().length());
        }
        return builder(context, context.getString(R.string.dialog_set_alias), null)
                .setView(edit)
                .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no friend the box starts empty and OK only closes the dialog.
                        if (friendProfile == null) {
                            return;
                        }
                        List<SetFriends.Alias> aliases = new ArrayList<SetFriends.Alias>();
                        // The new alias is trimmed; an empty box sends an empty alias.
                        aliases.add(new SetFriends.Alias(friendProfile.getPid(), edit.getText().toString().trim()));
                        NIMFriendManager.getInstance().requestSetFriends(aliases);
                    }
                })
                .setNegativeButton(R.string.STRID_000_002, null)
                .create();
    }

    /** A horizontal progress bar (0-100) for a file transfer. */
    public static ProgressDialog createHorizontalProgressDialog(Context context, String fileName) {
        ProgressDialog dialog = new ProgressDialog(context, getDialogStyle(context));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max 100 makes setProgress take a percentage; for example, 512 of 1024 bytes is 50.
        dialog.setMax(100);
        dialog.setMessage(fileName);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** The same with a "run in background" button (BaseActivity checks that button's text). */
    public static ProgressDialog createHorizontalProgressDialogWithButton(Context context, String title, String fileName,
            DialogInterface.OnClickListener buttonOnClickListener) {
        ProgressDialog dialog = createHorizontalProgressDialog(context, fileName);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        // It is the negative button, so the listener gets BUTTON_NEGATIVE.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.STRID_000_064), buttonOnClickListener);
        return dialog;
    }

    /** Two buttons with the caller's texts; cancelling (Back) goes to the cancel listener. */
    public static AlertDialog createAlertDialog2(Context context, String title, String message, String positiveText,
            String negativeText, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = builder(context, title, message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
        // Only cancelling (Back or an outside touch) reaches this listener; the two buttons go to
        // their own listeners.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
