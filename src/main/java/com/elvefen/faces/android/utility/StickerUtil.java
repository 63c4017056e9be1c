/*
 * Reads sticker files, which hold a short binary header followed by an encoded image, and turns
 * them into drawables, single bitmaps, headers or resized thumbnail files. Each loader picks the
 * header length from the file extension and parses it with StickerHeader. It then decodes the rest
 * of the same stream with BitmapFactory; for .ani files that image is a sprite sheet cut into
 * frames by the header's frame size. The loaders catch and log errors and then return null. It
 * also prepares the sticker directory on external storage.
 */
package com.elvefen.faces.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elvefen.faces.android.entity.StickerHeader;
import com.elvefen.faces.android.system.Freepp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StickerUtil {
	private static final String TAG = StickerUtil.class.getSimpleName();
	/**
	 * Fixed once at class load to a quarter of the screen width, e.g. 270 px on a screen 1080 px
	 * wide.
	 */
	private static final int THUMBNAIL_WIDTH = ScreenUtil.getInstance().getWidth() / 4;

	/**
	 * Each sticker set below uses one identifier three ways: bare as the package name, with .zip
	 * as the archive name and with _icon as the icon name.
	 */
	public static final String WCAT = "14378aa8-aa86-45c3-827f-e8217bc0f0e0.zip";
	public static final String WCAT_ICON = "14378aa8-aa86-45c3-827f-e8217bc0f0e0_icon";
	public static final String WCAT_PKG_NAME = "14378aa8-aa86-45c3-827f-e8217bc0f0e0";
	public static final String OFFICE = "f3331095-275d-4883-9ab4-4830b3cbe6a6.zip";
	public static final String OFFICE_ICON = "f3331095-275d-4883-9ab4-4830b3cbe6a6_icon";
	public static final String OFFICE_PKG_NAME = "f3331095-275d-4883-9ab4-4830b3cbe6a6";

	/**
	 * Returns -1 when no external storage is present or it lacks space. Otherwise it creates the
	 * sticker directory if absent and returns 0, without copying any files.
	 */
	public static int copyStickerZipToSDCard() {
		if (SDCardUtil.getExternalStorageCard()) {
			if (SDCardUtil.diskSpaceAvailable()) {
				File shareLocalFile = new File(SDCardUtil.STICKER_PATH);

				if (!shareLocalFile.exists()) {
					shareLocalFile.mkdirs();
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}

		return 0;
	}

	/**
	 * Streams the named bundled asset to STICKER_PATH followed directly by the name, so
	 * STICKER_PATH needs a trailing separator for the file to land inside that directory. Both
	 * streams are closed in finally, output first, whether or not copying fails.
	 */
	private static void copyFile(String name) throws IOException {
		InputStream in = null;
		FileOutputStream out = null;

		try {
			in = Freepp.context.getAssets().open(name);
			String filePath = String.format("%s%s", SDCardUtil.STICKER_PATH, name);
			out = new FileOutputStream(filePath);

			byte[] buffer = new byte[100 * 1024];
			int read;

			while (-1 != (read = in.read(buffer))) {
				out.write(buffer, 0, read);
			}

			out.flush();
		} finally {
			Util.safeCloseStreame(out);
			Util.safeCloseStreame(in);
		}
	}

	/**
	 * Returns an AnimationDrawable for .ani files and a BitmapDrawable otherwise. It returns null
	 * when the file is missing, when the image can't be decoded, or when reading fails or runs out
	 * of memory.
	 */
	public static Drawable loadSticker(String stickerName) {
		Drawable drawable = null;

		try {
			File file = new File(stickerName);
			byte[] headerBytes;
			StickerHeader header;

			if (!file.exists()) {
				return null;
			}

			FileInputStream fin = new FileInputStream(new File(stickerName));

			// .stk files carry a 4-byte header and all other files 10 bytes; the read leaves the
			// stream at the image data that follows.
			if (stickerName.endsWith(".stk")) {
				headerBytes = new byte[4];
				fin.read(headerBytes, 0, headerBytes.length);
			} else {
				headerBytes = new byte[10];
				fin.read(headerBytes, 0, headerBytes.length);
			}

			header = new StickerHeader(headerBytes);

			Bitmap bitmap = BitmapFactory.decodeStream(fin);
			fin.close();

			if (null == bitmap) {
				return null;
			}

			if (stickerName.endsWith(".ani")) {
				AnimationDrawable animatedDrawable = new AnimationDrawable();
				drawable = animatedDrawable;

				// Frames are laid out row by row, and count is frames per row. With a 400 px sheet
				// and 100 px frames, count is 4, so frame 5 sits at column 1, row 1, i.e. x 100, y
				// frameHeight.
				int count = bitmap.getWidth() / header.frameWidth;
				boolean sheetIsFrame = false;

				for (int i = 0; i < header.frameCount; i++) {
					int x = i % count;
					int y = i / count;

					Bitmap bmp = Bitmap.createBitmap(bitmap, x * header.frameWidth,
									                     y * header.frameHeight,
									                     header.frameWidth,
									                     header.frameHeight);

					sheetIsFrame |= bmp == bitmap;
					animatedDrawable.addFrame(new BitmapDrawable(Freepp.context
							.getResources(), bmp), header.frameDuration);
				}

				// Not one-shot, so the animation loops after its last frame.
				animatedDrawable.setOneShot(false);
				// The full sheet is recycled unless createBitmap returned it as a frame.
				if (!sheetIsFrame) {
					bitmap.recycle();
				}
			} else {
				drawable = new BitmapDrawable(Freepp.context.getResources(),
						bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Print.i(TAG, "load sticker outofmemory.");
		}

		return drawable;
	}

	/**
	 * Returns the whole decoded image for files other than .ani, and only the first frame of the
	 * sheet for .ani files. For an .ani header whose frameCount is zero or less, the result is
	 * null and the sheet is released.
	 */
	public static Bitmap loadStickerBitmap(String stickerName) {
		Bitmap bitmap = null;

		try {
			File file = new File(stickerName);
			byte[] headerBytes;
			StickerHeader header;

			if (!file.exists()) {
				return null;
			}

			FileInputStream fin = new FileInputStream(new File(stickerName));

			if (stickerName.endsWith(".stk")) {
				headerBytes = new byte[4];
				fin.read(headerBytes, 0, headerBytes.length);
			} else {
				headerBytes = new byte[10];
				fin.read(headerBytes, 0, headerBytes.length);
			}

			header = new StickerHeader(headerBytes);

			Bitmap totalBitmap = BitmapFactory.decodeStream(fin);
			fin.close();

			if (null == totalBitmap) {
				return null;
			}

			if (stickerName.endsWith(".ani")) {
				int count = totalBitmap.getWidth() / header.frameWidth;
				int i = 0;

				// Index 0 gives column 0, row 0, so the crop starts at the sheet's top-left
				// corner.
				if (header.frameCount > 0) {
					int x = i % count;
					int y = i / count;

					bitmap = Bitmap.createBitmap(totalBitmap, x * header.frameWidth,
                            y * header.frameHeight,
                            header.frameWidth,
                            header.frameHeight);

				}

				// Releases the sheet only when the crop is a separate bitmap, since createBitmap
				// may return the sheet itself.
				if (bitmap != totalBitmap) {
					ImageUtil.safeReleaseBitmap(totalBitmap);
				}
			} else {
				bitmap = totalBitmap;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Print.i(TAG, "load sticker outofmemory.");
		}

		return bitmap;
	}

	/**
	 * For .stk files the width and height come from decoding the image after the 4-byte header.
	 * Other files have their first 12 bytes parsed as the header, and no image is decoded. Returns
	 * null when the file is missing, decoding fails or reading throws.
	 */
	public static StickerHeader getStickerHeader(String stickerName) {
		StickerHeader header = null;

		try {
			File file = new File(stickerName);

			if (!file.exists()) {
				return null;
			}

			FileInputStream fin = new FileInputStream(new File(stickerName));

			if (stickerName.endsWith(".stk")) {
				byte[] placeHolder = new byte[4];
				fin.read(placeHolder, 0, placeHolder.length);
				Bitmap bitmap = BitmapFactory.decodeStream(fin);
				fin.close();

				if (bitmap != null) {
					header = new StickerHeader();
					header.frameWidth = bitmap.getWidth();
					header.frameHeight = bitmap.getHeight();
				}
			} else {
				byte[] headerBytes = new byte[12];
				fin.read(headerBytes, 0, headerBytes.length);
				header = new StickerHeader(headerBytes);
				fin.close();
			}

			return header;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.i(TAG, "load sticker outofmemory.");
		}

		return null;
	}

	/**
	 * @param originFile
	 * @param path
	 * @return successfully, return file;failed, return null;
	 */
	public static File createThumbnail(File originFile, String path) {
		// Builds the thumbnail from the first frame for .ani files and from the whole image
		// otherwise. It returns whatever ImageUtil.resizeBitmap returns for that bitmap, the path
		// and a factor computed against THUMBNAIL_WIDTH.
		try {
			File thumbnailFile = new File(path);

			// An existing file at path is replaced by an empty one before the thumbnail is written
			// there.
			if (thumbnailFile.exists()) {
				thumbnailFile.delete();
				thumbnailFile.createNewFile();
			}

			byte[] headerByte;
			StickerHeader stickerHeader;
			FileInputStream inStream = new FileInputStream(originFile);

			if (originFile.getName().endsWith(".stk")) {
				headerByte = new byte[4];
				inStream.read(headerByte, 0, headerByte.length);
			} else {
				headerByte = new byte[10];
				inStream.read(headerByte, 0, headerByte.length);
			}

			stickerHeader = new StickerHeader(headerByte);
			Bitmap oBitmap = BitmapFactory.decodeStream(inStream);
			inStream.close();

			Bitmap sBitmap = null;

			if (oBitmap != null) {
				if (originFile.getName().endsWith(".ani")) {
					int count = oBitmap.getWidth() / stickerHeader.frameWidth;
					int i = 0;

					if (stickerHeader.frameCount > 0) {
						int x = i % count;
						int y = i / count;

						sBitmap = Bitmap.createBitmap(oBitmap,
								x * stickerHeader.frameWidth,
								y * stickerHeader.frameHeight,
								stickerHeader.frameWidth,
								stickerHeader.frameHeight);
					}
					
					// The sheet is recycled here unless createBitmap returned it as the frame.
					if (sBitmap != oBitmap) {
						oBitmap.recycle();
					}
				} else {
					sBitmap = oBitmap;
				}
			}
			
			return ImageUtil.resizeBitmap(sBitmap, path, ImageUtil.get1DResizeFactor(sBitmap, 1, THUMBNAIL_WIDTH));
		} catch (FileNotFoundException e) {
			Print.e(TAG,
					String.format("Can't find sticker file %s",
							originFile.getAbsolutePath()));
		} catch (IOException e) {
			Print.e(TAG,
					String.format("Can't read or write file %s",
							originFile.getAbsolutePath()));
		}

		return null;
	}
}
