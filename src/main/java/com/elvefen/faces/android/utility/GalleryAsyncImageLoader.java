/*
 * Loads bitmaps for image paths by checking a process-wide memory cache, then a disk cache, and on
 * a miss decoding the file on a background thread and delivering the result through a Handler
 * callback. Both caches are static, so every instance shares them and the first constructed
 * instance creates them. The requested size from the last load call is kept in an instance field
 * and reused when decoding from the disk cache.
 */
package com.elvefen.faces.android.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryAsyncImageLoader
{
	/**
	 * Stays null if opening fails in the constructor; disk lookups are then skipped, and the next
	 * constructed instance retries the open.
	 */
	private static GalleryDiskLruCache			m_galleryDiskLruCache;
	/**
	 * 20 MB in bytes (1024 * 1024 * 20 = 20971520).
	 */
	private static final int					DISK_CACHE_SIZE					= 1024 * 1024 * 20;
	private static final String					DISK_CACHE_SUBDIR				= "thumbnails";
	private static LruCache<String, Bitmap>		m_asyncImageLoader;
	private Context								m_context;
	/**
	 * One worker thread, so background decodes run one at a time in submission order.
	 */
	private ExecutorService						m_imageThreadPool				= Executors.newFixedThreadPool(1);
	private Point								m_point;

	public GalleryAsyncImageLoader(Context context)
	{
		m_context = context;
		
		if (m_point == null)
			m_point = new Point(0,0);
		
		if (m_galleryDiskLruCache == null)
		{
			try
			{
				m_galleryDiskLruCache = GalleryDiskLruCache.open(getDiskCacheDir(context, DISK_CACHE_SUBDIR), 1, 1, DISK_CACHE_SIZE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Cache capacity in kilobytes is one eighth of the maximum heap; for example, a 64 MB heap
		// gives 65536 / 8 = 8192 KB.
		int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

		if (m_asyncImageLoader == null)
			m_asyncImageLoader = new LruCache<String, Bitmap>(memClass)
			{
				@Override
				protected int sizeOf(String key, Bitmap bitmap)
				{
					// Size is in kilobytes to match the capacity unit; for example, a 100x100
					// ARGB_8888 bitmap is 400 * 100 / 1024 = 39 KB.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
	}

	/**
	 * Returns a cached bitmap at once, or null when a background decode was started. In that case
	 * the callback later receives the decoded bitmap, which is null if decoding failed; cache hits
	 * never invoke the callback.
	 */
	public Bitmap loadNativeImage(final String path, final Point point, final boolean getAssets, NativeImageible inativeImage)
	{
		m_point = point;
		Bitmap bitmap = getBitmapFromMemCache(path);
		if (bitmap == null)
			bitmap = getBitmapFromDiskCache(path);
		// The default Handler constructor binds to the calling thread's Looper, so this method
		// must be called from a thread that has one, and the callback runs on that thread.
		final Handler hander = new Handler()
		{

			public void handleMessage(android.os.Message msg)
			{
				super.handleMessage(msg);
				inativeImage.onImageLoader((Bitmap) msg.obj, path);
			}
		};
		final boolean flag = false;
		if (!flag && bitmap == null)
		{
			m_imageThreadPool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					Bitmap bitmap = null;
					
					try
					{
						if (getAssets)
							bitmap = ImageUtil.converImgToBitmap(m_context, path, point == null ? 0 : point.x, point == null ? 0 : point.y);
						else
							bitmap = ImageUtil.decodeThumbBitmapForFile(path, point == null ? 0 : point.x, point == null ? 0 : point.y);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					Message msg = hander.obtainMessage();
					msg.obj = bitmap;
					hander.sendMessage(msg);
					// Only non-null bitmaps are stored, so a failed decode is tried again on the
					// next load.
					addBitmapToMemoryCache(path, bitmap);
				}
			});

		}
		return bitmap;
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		if (getBitmapFromMemCache(key) == null)
		{
			if(bitmap != null)
				m_asyncImageLoader.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key)
	{
		return m_asyncImageLoader.get(key);
	}
	
	private int computeScale(BitmapFactory.Options options,
	        int reqWidth, int reqHeight) {
		// A zero width means no target size, so the image is decoded at full resolution.
		if (reqWidth == 0 || reqWidth == 0) {  
            return 1;  
        }  
        int scale = 1;  
        final int width = options.outWidth;  
        final int height = options.outHeight;  
        if (width > reqWidth || height > reqWidth) {  
            int wScale = Math.round((float) width / (float) reqWidth);  
            int hScale = Math.round((float) height / (float) reqWidth);  
            // The smaller of the two rounded ratios is used; for example, a 4000x3000 image with a
            // width of 1000 gives 4 and 3, so 3.
            scale = wScale < hScale ? wScale : hScale;  
        }  
        return scale; 
    }

	public interface NativeImageible
	{
		void onImageLoader(Bitmap bitmap, String path);
	}

	/**
	 * After shutdown, queued decodes still finish, but the executor rejects any later load that
	 * misses both caches.
	 */
	public void killThread()
	{
		if (m_imageThreadPool != null)
			m_imageThreadPool.shutdown();
	}

	/**
	 * Empties the memory cache shared by every instance; the disk cache is left as it is.
	 */
	public void clearCache()
	{
		if (m_asyncImageLoader != null)
		{
			if (m_asyncImageLoader.size() > 0)
			{
				m_asyncImageLoader.evictAll();
			}
		}
	}
	
	private File getDiskCacheDir(Context context, String uniqueName)
	{
		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
		        || !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	@SuppressLint("NewApi")
	private boolean isExternalStorageRemovable()
	{
		if (hasGingerbread())
		{
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	private boolean hasGingerbread()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	private File getExternalCacheDir(Context context)
	{
		if (hasFroyo())
		{
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		return new File(SDCardUtil.IMAGE_CACHE_PATH);
	}

	private boolean hasFroyo()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	private String hashKeyForDisk(String path)
	{
		String cacheKey;
		try
		{
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(path.getBytes());
			// Gives a 32-character hex key usable as a file name; the hashCode fallback applies
			// only when MD5 is unavailable.
			cacheKey = bytesToHexString(mDigest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			cacheKey = String.valueOf(path.hashCode());
		}
		return cacheKey;
	}
	
	private String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xFF maps negative bytes to 0 to 255, so -1 becomes "ff", and single
			// digits are padded, so 0x0A becomes "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1)
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	private Bitmap getBitmapFromDiskCache(String path)
	{
		String key = hashKeyForDisk(path);
		Bitmap bitmap = null;
		if(m_galleryDiskLruCache != null)
		{
			InputStream inputStream = null;
			GalleryDiskLruCache.Snapshot snapShot = null;
			try
			{
				snapShot = m_galleryDiskLruCache.get(key);
				if (snapShot != null)
				{
					inputStream = snapShot.getInputStream(0);
					if (inputStream != null)
					{
						// Relies on the snapshot stream being a FileInputStream so the bitmap can
						// be decoded from its descriptor.
						FileDescriptor fileDescriptor = ((FileInputStream) inputStream).getFD();
						bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, m_point.x, m_point.y);
					}
				}
			}
			catch (IOException e)
			{
				// I/O failures are ignored; the image is reloaded from its source
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		return bitmap;
	}

	private Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor filedescriptor, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions into options, so the sample size is
		// chosen before any pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(filedescriptor, null, options);

		options.inSampleSize = computeScale(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded bitmap.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFileDescriptor(filedescriptor, null, options);
	}

}
