/*
 * Copies the bundled sticker assets into the sticker directory and decodes sticker files from
 * disk. A sticker file is a short header followed by an encoded image: ".stk" files have a 4-byte
 * header, and the decoding methods read 10 bytes for other files. For ".ani" files the image is a
 * sprite sheet, cut into frameWidth by frameHeight tiles in row-major order. loadSticker turns
 * every frame into a looping animation, while loadStickerBitmap and createThumbnail keep only the
 * first frame. I/O and memory failures are caught, and the methods report them by returning null.
 */
package com.quarovex.freeppmobile.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.StickerHeader;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerUtil {
	private static final String TAG = StickerUtil.class.getSimpleName();

	/**
	 * Evaluated once when the class is first loaded, as a quarter of the screen width (1080 px
	 * gives 270), so later changes to the screen size are not picked up.
	 */
	private static final int THUMBNAIL_WIDTH = ScreenUtil.getInstance()
			.getWidth() / 4;

	public static final String TUBAOBAO = "tubaobao.zip";
	public static final String TUBAOBAO_ICON = "tubaobao_icon";
	public static final String XINKAMIKE = "xinkamike.zip";
	public static final String XINKAMIKE_ICON = "xinkamike_icon";

	public static final String XINKAMIKE_PKG_NAME = "xinkamike";
	public static final String TUBAOBAO_PKG_NAME = "tubaobao";

	/**
	 * Returns 0 only when all four assets were copied. It returns -1 when storage is missing or
	 * full, or when any copy throws; files copied before the failure stay on disk.
	 */
	public static int copyStickerZipToSDCard() {
		int copyRet = -1;
		if (SDCardUtil.getExternalStorageCard()
				&& SDCardUtil.diskSpaceAvailable()) {
			File fileDir = new File(ConvMMSConstant.STICKER_PATH);
			if (!fileDir.exists())
				fileDir.mkdirs();
			try {
				copyFile(TUBAOBAO);
				copyFile(TUBAOBAO_ICON);
				copyFile(XINKAMIKE);
				copyFile(XINKAMIKE_ICON);
				copyRet = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return copyRet;
	}

	/**
	 * The asset and its destination share the same name. STICKER_PATH is joined without a
	 * separator, so it needs a trailing one. FileOutputStream truncates any existing file, so a
	 * re-copy overwrites it.
	 */
	private static void copyFile(String fileName) throws IOException {
		InputStream fin = null;
		FileOutputStream fos = null;
		try {
			fin = Freepp.context.getAssets().open(fileName);
			String filePath = String.format("%s%s",
					ConvMMSConstant.STICKER_PATH, fileName);
			fos = new FileOutputStream(filePath);
			byte[] buffer = new byte[100 * 1024];
			int len;
			while (true) {
				len = fin.read(buffer);
				if (-1 == len) {
					break;
				}
				fos.write(buffer, 0, len);
			}
			fos.flush();
		} finally {
			// The finally block closes both streams even when the copy throws part-way, and the
			// exception still reaches the caller.
			Util.safeCloseStreame(fos);
			Util.safeCloseStreame(fin);
		}
	}

	public static Drawable loadSticker(String path) {
		Drawable ret = null;
		try {
			File image = new File(path);
			if (!image.exists()) {
				return ret;
			}
			FileInputStream is = new FileInputStream(new File(path));
			StickerHeader header;
			byte[] temp;
			// The header must be consumed before decodeStream, because decoding continues from the
			// stream's current position.
			if (path.endsWith(".stk")) {
				temp = new byte[4];
				is.read(temp, 0, 4);
			} else {
				temp = new byte[10];
				is.read(temp, 0, 10);
			}
			header = new StickerHeader(temp);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();

			if (bmp == null) {
				return ret;
			}

			if (path.endsWith(".ani")) {
				AnimationDrawable anim = new AnimationDrawable();

				// Number of tiles per row. For example, a 400 px sheet with 100 px frames has 4
				// columns, so frame 5 lands at column 1, row 1, which starts at pixel (100, 100).
				int cols = bmp.getWidth() / header.frameWidth;
				boolean sheetIsFrame = false;
				for (int i = 0; i < header.frameCount; ++i) {
					int x = (i % cols);
					int y = (i / cols);
					Bitmap frame = Bitmap.createBitmap(bmp, x
							* header.frameWidth, y * header.frameHeight,
							header.frameWidth, header.frameHeight);
					sheetIsFrame |= frame == bmp;
					BitmapDrawable bmd = new BitmapDrawable(
							Freepp.context.getResources(), frame);
					// Every frame gets the same duration from the header, which AnimationDrawable
					// treats as milliseconds.
					anim.addFrame(bmd, header.frameDuration);
				}
				anim.setOneShot(false);
				// The full sheet is released unless createBitmap gave it back as a frame.
				if (!sheetIsFrame) {
					bmp.recycle();
				}
				ret = anim;
			} else {
				ret = new BitmapDrawable(Freepp.context.getResources(), bmp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ex) {
			Print.i(TAG, "load sticker outofmemory.");
		}
		return ret;
	}

	/**
	 * Same header handling as loadSticker. For ".ani" files only the top-left frame is returned,
	 * because the loop breaks after i = 0. If frameCount is 0, frame stays null and the sheet is
	 * still released.
	 */
	public static Bitmap loadStickerBitmap(String path) {
		Bitmap frame = null;
		File image = null;
		try {
			image = new File(path);
			if (!image.exists()) {
				return frame;
			}
			FileInputStream is = new FileInputStream(new File(path));
			StickerHeader header;
			byte[] temp;
			if (path.endsWith(".stk")) {
				temp = new byte[4];
				is.read(temp, 0, 4);
			} else {
				temp = new byte[10];
				is.read(temp, 0, 10);
			}
			header = new StickerHeader(temp);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			if (bmp == null) {
				return frame;
			}
			if (path.endsWith(".ani")) {
				int cols = bmp.getWidth() / header.frameWidth;
				for (int i = 0; i < header.frameCount; ++i) {
					int x = (i % cols);
					int y = (i / cols);
					frame = Bitmap.createBitmap(bmp, x * header.frameWidth, y
							* header.frameHeight, header.frameWidth,
							header.frameHeight);
					break;
				}
				// The sheet is released only when createBitmap returned a new bitmap rather than
				// the sheet itself.
				if (frame != bmp) {
					ImageUtil.safeReleaseBitmap(bmp);
				}
			} else {
				frame = bmp;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ex) {
			Print.i(TAG, "load sticker outofmemory.");
		}
		return frame;
	}

	/**
	 * For ".stk" files the whole image is decoded, only to fill frameWidth and frameHeight from
	 * its size. Other files parse a 12-byte header without decoding any pixels.
	 */
	public static StickerHeader getStickerHeader(String path) {
		StickerHeader header = null;
		try {
			File image = new File(path);
			if (!image.exists()) {
				return header;
			}
			FileInputStream is = new FileInputStream(new File(path));
			byte[] temp;
			if (path.endsWith(".stk")) {
				temp = new byte[4];
				is.read(temp, 0, 4);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				if (bmp == null) {
					return header;
				}
				header = new StickerHeader();
				header.frameWidth = bmp.getWidth(); // already decoded
				header.frameHeight = bmp.getHeight();
			} else {
				temp = new byte[12];
				is.read(temp, 0, 12);
				header = new StickerHeader(temp);
				is.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.i(TAG, "load sticker outofmemory.");
		}
		return header;
	}

	/**
	 * An existing file at path is deleted and recreated empty before being rewritten. The first
	 * frame, or the whole image for non-".ani" files, is scaled by ImageUtil toward
	 * THUMBNAIL_WIDTH and written to path. The method returns that file, or null after a
	 * FileNotFoundException or IOException.
	 */
	public static File createThumbnail(File file, String path) {
		File tb = null;
		Bitmap bitmap = null;
		try {
			File thumbnail = new File(path);
			if (thumbnail.exists()) {
				thumbnail.delete();
				thumbnail.createNewFile();
			}

			FileInputStream is = new FileInputStream(file);
			StickerHeader header;
			byte[] temp;
			if (file.getName().endsWith(".stk")) {
				temp = new byte[4];
				is.read(temp, 0, 4);
			} else {
				temp = new byte[10];
				is.read(temp, 0, 10);
			}
			header = new StickerHeader(temp);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();

			if (bmp != null) {
				if (file.getName().endsWith(".ani")) {
					int cols = bmp.getWidth() / header.frameWidth;
					for (int i = 0; i < header.frameCount; ++i) {
						int x = (i % cols);
						int y = (i / cols);
						bitmap = Bitmap.createBitmap(bmp, x * header.frameWidth, y
								* header.frameHeight, header.frameWidth,
								header.frameHeight);
						break;
					}
					if (bitmap != bmp) {
						bmp.recycle();
					}
				} else {
					bitmap = bmp;
				}
			}

			float scale;
			scale = ImageUtil.get1DResizeFactor(bitmap, 1, THUMBNAIL_WIDTH);
			tb = ImageUtil.resizeBitmap(bitmap, path, scale);
		} catch (FileNotFoundException e) {
			Print.e(
					TAG,
					String.format("Can't find sticker file %s",
							file.getAbsolutePath()));
		} catch (IOException e) {
			Print.e(
					TAG,
					String.format("Can't read or write file %s",
							file.getAbsolutePath()));
		}
		return tb;
	}

	@Deprecated
	public static String getStickerPkgInfoByLanguage(String jsonLabel) {
		String result = "";
		// Null or empty input returns "" without parsing.
		if (!TextUtils.isEmpty(jsonLabel)) {
			JSONObject json = null;
			String userLanguage = CCodeUtil.getDefaultTwoLetterCCode();
			try {
				json = new JSONObject(jsonLabel);
			} catch (JSONException e) {
				result = jsonLabel;
			}

			if (null != json) {
				String cn = json.optString("cn", "");
				String tw = json.optString("tw", "");
				String en = json.optString("en", "");
				String ja = json.optString("ja", "");
				if (!TextUtils.isEmpty(cn)
						&& "CN".equalsIgnoreCase(userLanguage)) {
					result = cn;
				} else if (!TextUtils.isEmpty(tw)
						&& "TW".equalsIgnoreCase(userLanguage)) {
					result = tw;
				} else if (!TextUtils.isEmpty(ja)
						&& "JA".equalsIgnoreCase(userLanguage)) {
					result = ja;
				} else {
					result = en;
				}
			}
		}
		return result;
	}

	@Deprecated
	public static String getTuBaoDefaultLabel() {
		JSONObject tuBao = new JSONObject();
		try {
			tuBao.put("cn", "兔包超人");
			tuBao.put("en", "Tubao");
		} catch (JSONException e) {
		}
		return tuBao.toString();
	}

	@Deprecated
	public static String getTuBaoDefaultSimpleDescription() {
		JSONObject tuBao = new JSONObject();
		try {
			tuBao.put("cn", "兔包變身包包超人拯救世界");
			tuBao.put("en", "Superhero Tubao");
		} catch (JSONException e) {
		}
		return tuBao.toString();
	}

	@Deprecated
	public static String getXinkDefaultLabel() {
		JSONObject xinkamike = new JSONObject();
		try {
			xinkamike.put("cn", "辛卡米克");
			xinkamike.put("en", "Sinkomic");
		} catch (JSONException e) {
		}
		return xinkamike.toString();
	}

	@Deprecated
	public static String getXinkDefaultSimpleDescription() {
		JSONObject tuBao = new JSONObject();
		try {
			tuBao.put("cn", "辛卡米克和朋友們爆笑登場");
			tuBao.put("en", "Funny Sinkomic family");
		} catch (JSONException e) {
		}
		return tuBao.toString();
	}

}
