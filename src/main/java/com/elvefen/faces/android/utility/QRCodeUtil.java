/*
 * Builds QR code bitmaps with ZXing and composes full-screen share cards from them. The three card
 * builders all encode an id into a QR code with the app logo set into its centre and save that
 * code as a JPEG under SDCardUtil.IMAGE_PATH. They then paint a white screen-sized bitmap with the
 * resized avatar at the top, the name below it and the code at the bottom. QR side length is the
 * screen width stored in Freepp's common config minus 160 pixels. returnBitMap downloads an image
 * on a worker thread, blocks its caller until the download ends, and passes the result back
 * through a static field.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class QRCodeUtil {

	public static final String PREFIXION_URL = "http://httpva.app.example/qrc/?fp=";
	
	/**
	 * Half the side, in pixels, of the square logo area. Each createQRCodeWithLogo(String, int,
	 * Bitmap) call overwrites it with qrcodeSize/10, so the logo spans a fifth of the code width,
	 * and the value is shared by every caller.
	 */
	private static int IMAGE_HALFWIDTH = 50;
	
	/**
	 * Holds the bitmap from the latest returnBitMap call; the worker thread writes it and the
	 * caller reads it after join.
	 */
	private static Bitmap mRecommondGroupbitmap;
	
	/**
	 * Draws the card for profileId; the code itself and the saved file also use profileId.
	 */
	public static Bitmap createQrcodeBitmap(Context context, String profileId) {
		// Layout is density-scaled: a 160dp square avatar and a 40dp margin; at density 2.0 that
		// is a 320px avatar and an 80px margin.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final int screenWidth = dm.widthPixels;
		final int screenHeight = dm.heightPixels;
		
		int avatarWidth = (int) (dm.density * 160);
		int avatarHeight = (int) (dm.density * 160);
		
		int margin = (int) (dm.density * 40);
		
		int yAxisFirtStep = 0;
		
		Bitmap image = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xffcc00);
		
		// If the id is not among the current local profiles and the lookup returns null, the next
		// line throws NullPointerException.
		final BaseProfile profile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(profileId);
		final String nick = profile.getName();
		
		Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
		
		// The QR content is the bare profileId; the logo is recycled only after this call, because
		// the call reads the logo's pixels to scale it.
		Bitmap qrCoderBitmap = createQRCodeWithLogo(profileId,logoBitmap);
		String path = SDCardUtil.IMAGE_PATH+profileId+"_qrcode.jpg";
		File currentFile = new File(path);
		// qrCoderBitmap is still drawn onto the card below, so it must stay usable after saving.
		ImageUtil.saveBitmapAndNoRelease(path, qrCoderBitmap);
		
		if (!logoBitmap.isRecycled()) {
			logoBitmap.recycle();
		}
		
		// decodeFile returns null when the thumbnail is missing or cannot be decoded, which
		// selects the default avatar drawable.
		Bitmap photoBitmap = BitmapFactory.decodeFile(AvatarManager.getAvatarThumbPath(profileId));
		if (photoBitmap == null) {
			photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sidebar_avatar_individual_default);
		}
		
		final Bitmap mResizedBitmap = ImageUtil.resize(photoBitmap, avatarWidth, avatarHeight);
		
		int visualFrameIconWidth = mResizedBitmap.getWidth();
		
		int totalWidth = visualFrameIconWidth;
		
		// Despite its name this is the avatar's X, centred horizontally; yAxisFirtStep is 0 and
		// shifts nothing.
		final int nameDrawX = (screenWidth - totalWidth)/2 + yAxisFirtStep;
		
		// Centres the code horizontally: a 1080px screen and a 920px code give X = 80.
		int qrCodeDrawX = (screenWidth - qrCoderBitmap.getWidth())/2 + yAxisFirtStep;
		// Bottom-aligns the code one margin above the screen edge: height 1920, margin 80 and code
		// 920 give Y = 920.
		final int qrCodeDrawY = (int) (screenHeight - margin - qrCoderBitmap.getHeight());
		
		// The avatar spans margin to margin plus its height, so the text baseline sits one further
		// margin below the avatar's bottom.
		final int dragbyDrawY = mResizedBitmap.getHeight() + margin + margin;
		
		final Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24 * dm.density);
		
		final Rect rect = new Rect();
		// dragby text draw X for center
		paint.getTextBounds(nick, 0, nick.length(), rect);
		// Centres the name using its measured bounds width rather than the advance width.
		final int dragbyTextDrawX = (screenWidth - rect.width()) / 2;
		canvas.drawBitmap(qrCoderBitmap,qrCodeDrawX, qrCodeDrawY, null);
		canvas.drawBitmap(mResizedBitmap, nameDrawX, margin, null);
		canvas.drawText(nick, dragbyTextDrawX, dragbyDrawY, paint);
		
		return image;
	}
	/**
	 * Same layout as the profile card, but the name comes from the group record and the QR content
	 * is the groupId.
	 */
	public static Bitmap createGroupQrcodeBitmap(Context context, String groupId) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final int screenWidth = dm.widthPixels;
		final int screenHeight = dm.heightPixels;
		
		int avatarWidth = (int) (dm.density * 160);
		int avatarHeight = (int) (dm.density * 160);
		
		int margin = (int) (dm.density * 40);
		
		int yAxisFirtStep = 0;
		
		Bitmap image = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xffcc00);
		
		// A groupId missing from the current groups and returning null makes getGroupName throw
		// NullPointerException.
		final Group Group = GroupManager.getInstance().getCurrentGroups().get(groupId);
		final String groupName = Group.getGroupName();
		
		Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
		
		final String qrCodeUrl = groupId;
		Bitmap qrCoderBitmap = createQRCodeWithLogo(qrCodeUrl, logoBitmap);
		String path = SDCardUtil.IMAGE_PATH+groupId+"_qrcode.jpg";
		File currentFile = new File(path);
		ImageUtil.saveBitmapAndNoRelease(path, qrCoderBitmap);
		if (!logoBitmap.isRecycled()) {
			logoBitmap.recycle();
		}
		
		Bitmap photoBitmap = BitmapFactory.decodeFile(AvatarManager.getAvatarThumbPath(groupId));
		if (photoBitmap == null) {
			photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sidebar_avatar_individual_default);
		}
		final Bitmap mResizedBitmap = ImageUtil.resize(photoBitmap, avatarWidth, avatarHeight);
		
		int visualFrameIconWidth = mResizedBitmap.getWidth();
		
		int totalWidth = visualFrameIconWidth;
		
		final int nameDrawX = (screenWidth - totalWidth)/2 + yAxisFirtStep;
		
		int qrCodeDrawX = (screenWidth - qrCoderBitmap.getWidth())/2 + yAxisFirtStep;
		final int qrCodeDrawY = (int) (screenHeight - margin - qrCoderBitmap.getHeight());
		
		final int dragbyDrawY = mResizedBitmap.getHeight() + margin + margin;
		
		final Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24 * dm.density);
		
		final Rect rect = new Rect();
		// dragby text draw X for center
		paint.getTextBounds(groupName, 0, groupName.length(), rect);
		final int dragbyTextDrawX = (screenWidth - rect.width()) / 2;
		
		canvas.drawBitmap(qrCoderBitmap,qrCodeDrawX, qrCodeDrawY, null);
		canvas.drawBitmap(mResizedBitmap, nameDrawX, margin, null);
		canvas.drawText(groupName, dragbyTextDrawX, dragbyDrawY, paint);
		
		return image;
	}
	
	/**
	 * The caller supplies the name, so no group lookup is needed; a missing avatar falls back to
	 * the recommendation-group default drawable.
	 */
	public static Bitmap createGroupQrcodeRecommondBitmap(Context context, String groupId, String groupName, String mCoverObjKey) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final int screenWidth = dm.widthPixels;
		final int screenHeight = dm.heightPixels;
		
		int avatarWidth = (int) (dm.density * 160);
		int avatarHeight = (int) (dm.density * 160);
		
		int margin = (int) (dm.density * 40);
		
		int yAxisFirtStep = 0;
		
		Bitmap image = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xffcc00);
		
		Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
		
		Bitmap qrCoderBitmap = createQRCodeWithLogo(groupId, logoBitmap);
		String path = SDCardUtil.IMAGE_PATH+groupId+"_qrcode.jpg";
		File currentFile = new File(path);
		ImageUtil.saveBitmapAndNoRelease(path, qrCoderBitmap);
		if (!logoBitmap.isRecycled()) {
			logoBitmap.recycle();
		}
		
		Bitmap photoBitmap = BitmapFactory.decodeFile(AvatarManager.getAvatarThumbPath(groupId));
		if (photoBitmap == null) {
			photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.message_list_avatar_recommendation_group_default);
		}
		
		final Bitmap mResizedBitmap = ImageUtil.resize(photoBitmap, avatarWidth, avatarHeight);
		int visualFrameIconWidth = mResizedBitmap.getWidth();
		
		int totalWidth = visualFrameIconWidth;
		
		final int nameDrawX = (screenWidth - totalWidth)/2 + yAxisFirtStep;
		
		int qrCodeDrawX = (screenWidth - qrCoderBitmap.getWidth())/2 + yAxisFirtStep;
		final int qrCodeDrawY = (int) (screenHeight - margin - qrCoderBitmap.getHeight());
		
		final int dragbyDrawY = mResizedBitmap.getHeight() + margin + margin;
		
		final Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24 * dm.density);
		
		final Rect rect = new Rect();
		// dragby text draw X for center
		paint.getTextBounds(groupName, 0, groupName.length(), rect);
		final int dragbyTextDrawX = (screenWidth - rect.width()) / 2;
		
		canvas.drawBitmap(qrCoderBitmap,qrCodeDrawX, qrCodeDrawY, null);
		canvas.drawBitmap(mResizedBitmap, nameDrawX, margin, null);
		canvas.drawText(groupName, dragbyTextDrawX, dragbyDrawY, paint);
		
		return image;
	}
	
	/**
	 * Waits while the download runs on its own thread and returns its bitmap, or null when it
	 * fails.
	 */
	public static Bitmap returnBitMap(final String url) {
	    
	    // Cleared first so a failed download returns null rather than an earlier call's bitmap.
	    mRecommondGroupbitmap = null;
	    Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				URL imageUrl = null;
				 try {
				     // On a malformed URL the download is skipped.
				     imageUrl = new URL(url);
				 } catch (MalformedURLException e) {
				     e.printStackTrace();
				     return;
				 }
				 try {
				     HttpURLConnection conn = (HttpURLConnection) imageUrl
				             .openConnection();
					 conn.setDoInput(true);
				     conn.connect();
				     InputStream is = conn.getInputStream();
				     
				     // decodeStream returns null when the response is not a decodable image, and
				     // that null becomes the result.
				     mRecommondGroupbitmap = BitmapFactory.decodeStream(is);
				     is.close();
				 } catch (IOException e) {
				     e.printStackTrace();
				 }
			}
		});
	    thread.start();
	    try {
	        // Blocks the calling thread until the download ends; if interrupted, it returns
	        // whatever the field holds at that moment.
	        thread.join();
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	    
	    return mRecommondGroupbitmap;
	}
	
	/**
	 * Plain black-and-white code without encoding hints or logo, sized like the logo variant.
	 */
	public static Bitmap createQRCBitmap(String qrcContent) {
		QRCodeWriter writer = new QRCodeWriter();
		try{
			int windowWidth = Freepp.getCommonConfig().getInt("key.screen.whit",0);
			// A stored width of 1080 gives a 920px square code.
			int qrcodeSize = windowWidth - 160;
			BitMatrix matrix = writer.encode(qrcContent, com.google.zxing.BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize);
			Bitmap result = bitMatrix2Bitmap(matrix);
			return result;
		} catch(WriterException e){
			e.printStackTrace();
		}
	    return null;
	    
	}
	
	public static Bitmap createQRCodeWithLogo(String mUrl, Bitmap logoBitmap){
		int windowWidth = Freepp.getCommonConfig().getInt("key.screen.whit",0);
		int qrcodeSize = windowWidth - 160;
		return createQRCodeWithLogo(mUrl, qrcodeSize, logoBitmap);
	}
	
	public static Bitmap createQRCodeWithLogo(String mUrl, final int qrcodeSize, Bitmap logoBitmap) {
        try {
        	// With a 920px code the half width is 92, so the logo becomes 184 by 184.
        	IMAGE_HALFWIDTH = qrcodeSize/10;
            // generate QR code, setting related parameters
            Hashtable hst = new Hashtable();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H error correction lets the code still be read while its centre is covered by
            // the logo.
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(mUrl, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hst);
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            // insert logo
            final int centrePic = width / 2;
            final int halfCentrePic = height / 2;
            
            Matrix m = new Matrix();
            // Separate x and y factors stretch the logo to exactly 2 × IMAGE_HALFWIDTH on both
            // sides, whatever its aspect ratio.
            float sx = (float) 2 * IMAGE_HALFWIDTH / logoBitmap.getWidth();  
            float sy = (float) 2 * IMAGE_HALFWIDTH / logoBitmap.getHeight();  
            m.setScale(sx, sy);// 设置缩放信息
            Bitmap bmp = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), m, false);
            
            int[] pixels = new int[qrcodeSize * qrcodeSize];
            for (int y = 0; y < qrcodeSize; y++) {
            	for (int x = 0; x < qrcodeSize; x++) {
            		// The strict comparisons keep the logo offsets inside 1 to 2 × IMAGE_HALFWIDTH
            		// − 1. With centre 460 and half width 92, x runs from 369 to 551 and the logo
            		// x runs from 1 to 183.
            		if (x > centrePic -IMAGE_HALFWIDTH 
            				&& x < centrePic + IMAGE_HALFWIDTH 
            				&& y > halfCentrePic - IMAGE_HALFWIDTH 
            				&& y < halfCentrePic + IMAGE_HALFWIDTH)
            		{
                        pixels[y * width + x] = bmp.getPixel(x - centrePic + IMAGE_HALFWIDTH,
                                y - halfCentrePic + IMAGE_HALFWIDTH); 
            		} else {
            			// Outside the logo area, set modules become opaque black and the rest
            			// opaque white.
            			if (matrix.get(x, y)) {
            				pixels[y * qrcodeSize + x] = 0xff000000;
            			}
            			// background color
            			else {
            				pixels[y * qrcodeSize + x] = 0xffffffff;
            			}
            		}
            	}
            }
            // generate bitmap
            Bitmap bt = Bitmap.createBitmap(qrcodeSize, qrcodeSize, Bitmap.Config.ARGB_8888);
            // A stride of qrcodeSize matches the row-major layout the loop wrote.
            bt.setPixels(pixels, 0, qrcodeSize, 0, 0, qrcodeSize, qrcodeSize);
            return bt;
        } catch (WriterException e){
        	e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Encodes the given id unchanged as the QR content.
	 */
	public static Bitmap createQRCBitmapByPid(String groupId) {
		return createQRCBitmap(groupId);
	}
	
	/**
	 * Turns each set module into a black pixel and each clear one into a white pixel.
	 */
	private static Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] rawData = new int[w * h];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int color = Color.WHITE;
				if (matrix.get(i, j)) {
					color = Color.BLACK;
				}
				// i is the column and j the row, so i + j × w is the row-major index setPixels
				// expects with stride w.
				rawData[i + (j * w)] = color;
			}
		}

		// RGB_565 holds pure black and white exactly and carries no alpha.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
		return bitmap;
	}
	
}
