/*
 * Turns what the system picker returns into local Files. showFileChooser starts an
 * ACTION_GET_CONTENT chooser for a result, and the activity passes its onActivityResult on to this
 * object's onActivityResult. That method resolves each returned Uri through getFileFromUri and
 * keeps the files for getChosenFiles. getFileFromUri first tries queryAbsolutePath (the path of a
 * file Uri, or the provider's data column); when no existing file is found there, it streams the
 * content into the app's cache directory. The other static helpers work on plain path strings.
 */
package com.elvefen.faces.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files the user picks or the app keeps: the local file behind a picked Uri (a "file" Uri, a media
 * row's data column, or else a copy of the stream in the app's cache), and the name and size of a
 * path.
 */
public class FileChooser {
	private static final String TAG = FileChooser.class.getSimpleName();
	/** The request code of the system picker; any FileChooser of the activity takes its answer. */
	public static final int REQUEST_CHOOSE_FILE = 0x4643;

	private final Activity mActivity;
	/**
	 * Never null: it stays empty until a pick succeeds, and it is reset to empty at the start of
	 * every answer to REQUEST_CHOOSE_FILE.
	 */
	private File[] mChosenFiles = new File[0];

	/** A chooser that opens the system file picker from this activity (attach a file, pick images). */
	public FileChooser(Activity activity) {
		mActivity = activity;
	}

	/** Opens the system picker for files of this MIME type ("image/*"), one or several. */
	public void showFileChooser(String mimeType, String title, boolean allowMultiple) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		// CATEGORY_OPENABLE limits the pick to content that can be opened as a stream, which
		// getFileFromUri needs in order to copy it.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
		try {
			// createChooser always shows the chooser with the title, even when a default picker
			// app is set. When no app handles the intent, the exception is logged and nothing
			// opens.
			mActivity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CHOOSE_FILE);
		} catch (android.content.ActivityNotFoundException e) {
			Print.w(TAG, "showFileChooser: " + e.getMessage());
		}
	}

	/**
	 * Takes the picker's answer: true when it was the picker's and files were chosen (then in
	 * getChosenFiles), false for any other request or a cancelled pick.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CHOOSE_FILE) {
			return false;
		}
		// Cleared before the result is checked, so a cancelled pick doesn't leave the files of an
		// earlier one.
		mChosenFiles = new File[0];
		if (resultCode != Activity.RESULT_OK || data == null) {
			return false;
		}
		List<File> files = new ArrayList<File>();
		// Several picked items come back in ClipData, and a single pick may come only through
		// getData, so both are read, ClipData first.
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				File file = getFileFromUri(mActivity, clip.getItemAt(i).getUri());
				// A Uri that gives no file is skipped: with three items picked and one unreadable,
				// two files are kept and true is returned.
				if (file != null) {
					files.add(file);
				}
			}
		} else if (data.getData() != null) {
			File file = getFileFromUri(mActivity, data.getData());
			if (file != null) {
				files.add(file);
			}
		}
		mChosenFiles = files.toArray(new File[files.size()]);
		return mChosenFiles.length > 0;
	}

	/** The files of the last pick this chooser took. */
	public File[] getChosenFiles() {
		return mChosenFiles;
	}

	public static File createDirectory(String directoryPath) {
		File dir = new File(directoryPath);
		if (!dir.exists()) {
			// mkdirs also makes any missing parent folders.
			dir.mkdirs();
		}
		return dir;
	}

	/** The length of the file at the path, 0 when no file stands there. */
	public static long getFileSize(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return 0;
		}
		File file = new File(filePath);
		// isFile is false for a directory, so a directory path gives 0.
		return file.isFile() ? file.length() : 0;
	}

	/** The last part of the path ("a/b/c.pdf" gives "c.pdf"). */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return null;
		}
		// With no slash, lastIndexOf gives -1, so the whole string comes back; a path ending in
		// '/' gives the empty string.
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/** The path of a "file" Uri or of a media row's data column; null when the Uri has neither. */
	public static String queryAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A Uri with no scheme is taken as a bare path, so "/sdcard/a.jpg" parsed as a Uri comes
		// back as itself.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// A result without the DATA column gives null, as does a query that throws (that
				// one is also logged).
				return index < 0 ? null : cursor.getString(index);
			}
		} catch (RuntimeException e) {
			Print.w(TAG, "queryAbsolutePath: " + e.getMessage());
		} finally {
			// The cursor is closed on every path, also after the return inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** The path of the picked file, a copy in the cache when the provider gives no path. */
	public static String getAbsolutePathFromUri(Context context, Uri uri) {
		File file = getFileFromUri(context, uri);
		return file == null ? null : file.getAbsolutePath();
	}

	/**
	 * The local file of the Uri. A content Uri without a readable path is copied into the app's
	 * cache under its last path segment; null when the stream can't be read.
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		String path = queryAbsolutePath(context, uri);
		// The path is used only when a file is really there; a data column that names a deleted
		// file falls through to copying the stream.
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			return new File(path);
		}
		if (uri == null) {
			return null;
		}
		// The copy is named after the Uri's last segment, cut to its final name part, or "picked"
		// when the Uri has none; a later copy with the same name replaces the earlier one in the
		// cache.
		File copy = new File(context.getCacheDir(), uri.getLastPathSegment() == null ? "picked"
				: new File(uri.getLastPathSegment()).getName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				// Returns before the output file is opened, so no empty copy is made.
				return null;
			}
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return copy;
		} catch (IOException | RuntimeException e) {
			Print.w(TAG, "getFileFromUri: " + e.getMessage());
			return null;
		} finally {
			// The streams are closed after the result is decided; an IOException from closing is
			// dropped.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
