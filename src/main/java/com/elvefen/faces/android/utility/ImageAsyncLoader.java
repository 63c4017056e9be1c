/*
 * Decodes images for views off the main thread and keeps them in memory caches keyed by each
 * request's unique key. sendPendingRequestQuryCache returns whatever bitmap is cached, and it
 * queues a LoadImageRunnable on the priority executor when the key's record is missing, expired or
 * has lost its bitmap. The runnable decodes by request type and posts the result to a main-looper
 * handler. The handler stores the result, records a Cache entry in HIGH_CACHE and notifies either
 * the direct listener or the batched delay listener. Contacts, card database, storage and sticker
 * events expire every record, so the next request reloads.
 */
package com.elvefen.faces.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.view.View;

import com.elvefen.faces.android.db.dao.ContentChangeListener;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.system.Freepp;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageAsyncLoader {
	private static final String TAG = ImageAsyncLoader.class.getSimpleName();

	private static Context context;

	private static final int MB_1 = 1048576;
	private static final int BITMAP_MAX_CACHE_SIZE = 4 * MB_1; // 最大存储4M的高速缓存

	private static final Set<String> REQUEST_UNIQUE_KEY = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Runs on the main looper, so every write made on load completion and every cache reset
	 * happens on one thread, in message order.
	 */
	private static final Handler handler;

	private static final int IMAGE_LOAD_COMPLETE = 0;
	private static final int IMAGE_CACHE_INVALID = 1;
	private static final int IMAGE_LISTENER_DELAY_NOTIFY = 2;

	/**
	 * Window in milliseconds over which completions are batched before the delay listener is
	 * called; the first completion in a quiet period starts it.
	 */
	private static final long DELAY_NOTIFY_TIME = 500L;

	/**
	 * Null until registerObservers creates it; strong cache of decoded bitmaps keyed by request
	 * unique key.
	 */
	private static LruCache<String, Bitmap> BITMAP_LRU_CACHE;

	private static final int CACHE_SIZE = 1 * MB_1; // 最大存储1M的高速缓存
	/**
	 * Records, per unique key, that a load finished and whether it produced a bitmap, so a load
	 * that found nothing is not retried until a reset; its size counts key characters, not
	 * bitmaps.
	 */
	private static final LruCache<String, Cache> HIGH_CACHE;

	static {
		handler = new Handler(Freepp.context.getMainLooper()) {
			// Pending results grouped by request type; only touched on the main thread, so no
			// locking is needed.
			private SparseArray<List<ImageResult>> delayNotifyResult = new SparseArray<List<ImageResult>>();

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case IMAGE_LOAD_COMPLETE:
					ImageResultHolder resultHolder = (ImageResultHolder) msg.obj;
					boolean haveBitmap = resultHolder.result.isHaveBitmapResource();

					// A fresh bitmap replaces any soft copy so the same key is not held in both
					// stores.
					if (haveBitmap) {
						BITMAP_ERASE_CACHE.remove(resultHolder.uniqueKey);
						BITMAP_LRU_CACHE.put(resultHolder.uniqueKey,
								resultHolder.result.getBitmap());
					} else {
						// With no bitmap, both stores are cleared so an older image for this key
						// is not served again.
						BITMAP_LRU_CACHE.remove(resultHolder.uniqueKey);
						BITMAP_ERASE_CACHE.remove(resultHolder.uniqueKey);
					}
					// A new record with isExpired false replaces any expired one, ending the
					// reload cycle that resetAllImages started for this key.
					HIGH_CACHE.put(resultHolder.uniqueKey,
							new Cache(resultHolder.uniqueKey, haveBitmap));

					REQUEST_UNIQUE_KEY.remove(resultHolder.uniqueKey);

					if (listener != null) {
						ImageLoadedComplete listener1 = listener.get();
						if (listener1 != null) {
							listener1.onLoadImageComplete(resultHolder.result);
						}
					}

					// Registering either listener clears the other, so at most one of these two
					// notification branches runs for a completion.
					if (delayListener != null) {
						List<ImageResult> list = delayNotifyResult.get(
								resultHolder.result.type, new ArrayList<ImageResult>());
						list.add(resultHolder.result);
						delayNotifyResult.put(resultHolder.result.type, list);

						// Only one delayed flush is queued per window; e.g. completions at 0, 100
						// and 300 ms all go out in the single flush at 500 ms.
						if (!hasMessages(IMAGE_LISTENER_DELAY_NOTIFY)) {
							sendEmptyMessageDelayed(IMAGE_LISTENER_DELAY_NOTIFY,
									DELAY_NOTIFY_TIME);
						}
					}
					break;

				case IMAGE_CACHE_INVALID:
					resetAllImages();
					break;

				case IMAGE_LISTENER_DELAY_NOTIFY:
					// Drops any other queued flush so the batch is delivered once.
					removeMessages(IMAGE_LISTENER_DELAY_NOTIFY);
					try {
						if (delayListener != null) {
							ImageLoadedCompleteDelayNotify listener1 = delayListener
									.get();
							if (listener1 != null) {
								int size = delayNotifyResult.size();
								// The listener gets one call per request type, each with every
								// result of that type that arrived in the window.
								for (int index = 0; index < size; index++) {
									int key = delayNotifyResult.keyAt(index);
									listener1.onLoadImageCompleteDelayNotify(key,
											delayNotifyResult.get(key));
								}
							}
						}
					} finally {
						// Cleared in finally so a throwing listener does not cause the same
						// results to be delivered again with the next batch.
						delayNotifyResult.clear();
					}
					break;
				}
			}
		};

		// Capacity is 1 MB measured by Cache.sizeOf; e.g. a 20-character key costs 40, so about
		// 26,000 records fit before the least recently used are dropped.
		HIGH_CACHE = new LruCache<String, Cache>(CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Cache value) {
				return value.sizeOf();
			}
		};
	}

	/**
	 * Per-key load record: whether the last finished load produced a bitmap, and whether a reset
	 * has since marked it stale.
	 */
	private static class Cache {
		String uniqueKey;
		boolean isExpired = false;
		boolean isHaveBitmap;

		public Cache(String uniqueKey) {
			this.uniqueKey = uniqueKey;
			isExpired = false;
		}

		public Cache(String uniqueKey, boolean isHaveBitmap) {
			this.uniqueKey = uniqueKey;
			this.isHaveBitmap = isHaveBitmap;
			isExpired = false;
		}

		/**
		 * Estimates two bytes per UTF-16 character of the key; the bitmap is not counted because
		 * it lives in BITMAP_LRU_CACHE.
		 */
		public int sizeOf() {
			return uniqueKey.length() * 2;
		}
	}

	/**
	 * Carries a finished result and the key it was requested under to the main-thread handler
	 * through Message.obj.
	 */
	private static final class ImageResultHolder {
		ImageResult result;
		String uniqueKey;

		public ImageResultHolder(ImageResult result, String uniqueKey) {
			this.result = result;
			this.uniqueKey = uniqueKey;
		}
	}

	/**
	 * Called on the main thread once per finished load.
	 */
	public interface ImageLoadedComplete {
		public void onLoadImageComplete(ImageResult result);
	}

	/**
	 * Called on the main thread with results batched by type over DELAY_NOTIFY_TIME.
	 */
	public interface ImageLoadedCompleteDelayNotify {
		public void onLoadImageCompleteDelayNotify(
				int type, List<ImageResult> result);
	}

	/**
	 * Held weakly, so the loader does not keep a screen alive; a caller must keep its own strong
	 * reference or callbacks silently stop.
	 */
	private static WeakReference<ImageLoadedComplete> listener;
	private static WeakReference<ImageLoadedCompleteDelayNotify> delayListener;

	/**
	 * Second-level store for bitmaps evicted from the LRU cache; the garbage collector may clear
	 * them, and a hit moves the bitmap back into the LRU cache.
	 */
	private static final Map<String, SoftReference<Bitmap>> BITMAP_ERASE_CACHE = 
			new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	private static Cache getCache(String uniqueKey) {
		Cache cache = HIGH_CACHE.get(uniqueKey);
		return cache;
	}

	/**
	 * Looks in the LRU cache first, then the soft map; a soft hit is moved back into the LRU
	 * cache, which may in turn evict another entry into the map.
	 */
	private static Bitmap get(String uniqueKey) {
		Bitmap bitmap = BITMAP_LRU_CACHE.get(uniqueKey);

		if (bitmap == null) {
			SoftReference<Bitmap> softReference = BITMAP_ERASE_CACHE.get(uniqueKey);
			bitmap = (softReference == null) ? null : softReference.get();

			if (bitmap != null) {
				BITMAP_ERASE_CACHE.remove(uniqueKey);
				BITMAP_LRU_CACHE.put(uniqueKey, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * 供外部程序注册监听者, 当二次加载图片已经完成则触发监听. <br>
	 * <b>注意</b>: 仅允许单个监听者, 新的监听者注册旧的自动从列表中删除
	 */
	public static void registerListener(ImageLoadedComplete listener) {
		if (listener != null) {
			// A null argument changes nothing; otherwise any delay listener is dropped too, so
			// completions are then reported one by one only.
			ImageAsyncLoader.listener = new WeakReference<ImageLoadedComplete>(
					listener);

			if (delayListener != null) {
				delayListener.clear();
				delayListener = null;
			}
		}
	}

	/**
	 * 供外部程序注册监听者, 当二次加载图片已经完成则延迟触发监听. <br>
	 * <b>注意</b>: 仅允许单个监听者, 新的监听者注册旧的自动从列表中删除
	 */
	public static void registerDelayListener(ImageLoadedCompleteDelayNotify delayListener) {
		if (delayListener != null) {
			// Also drops the direct listener, so completions are then only reported in batches.
			ImageAsyncLoader.delayListener = new WeakReference<ImageLoadedCompleteDelayNotify>(
					delayListener);

			if (listener != null) {
				listener.clear();
				listener = null;
			}
		}
	}

	/**
	 * Removes the listener if it is still the registered one; one that another screen has
	 * replaced stays.
	 */
	public static void unregisterListener(ImageLoadedComplete listener) {
		if (ImageAsyncLoader.listener != null && ImageAsyncLoader.listener.get() == listener) {
			ImageAsyncLoader.listener.clear();
			ImageAsyncLoader.listener = null;
		}
	}

	/**
	 * Removes the delay listener if it is still the registered one; one that another screen has
	 * replaced stays.
	 */
	public static void unregisterDelayListener(ImageLoadedCompleteDelayNotify delayListener) {
		if (ImageAsyncLoader.delayListener != null && ImageAsyncLoader.delayListener.get() == delayListener) {
			ImageAsyncLoader.delayListener.clear();
			ImageAsyncLoader.delayListener = null;
		}
	}

	/**
	 * Turns a sticker download event into a cache reset on the loader's handler; returning false
	 * leaves the message unconsumed, per Handler.Callback.
	 */
	private static class ImageResetCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case StickerUiMessage.MSG_STICKER_DOWALOAD:
				Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
				break;

			}
			return false;
		}
	}

	/**
	 * Fires for any change under the contacts data URI, descendants included, not only photos, and
	 * each change expires every record.
	 */
	private static ContentObserver mSysPhotoObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			Print.d(TAG, "reloadAllImages--System contact photo has been changed.");
			Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
		}
	};

	private static ContentChangeListener mVcardPhotoChangedListener = new ContentChangeListener() {
		@Override
		public void onChange() {
			Print.d(TAG, "reloadAllImages--FreePP vard photo has been changed.");
			Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
		}
	};

	/**
	 * Each matching storage action posts a reset to the handler rather than touching the caches
	 * from the receiver.
	 */
	private static BroadcastReceiver mSdCardBroadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Print.d(TAG, "reloadAllImages--SdCard's status has been changed.");
				Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
			}
		}
	};

	/**
	 * Must run before any load completes or a cache is queried: it creates BITMAP_LRU_CACHE, which
	 * get and the completion handler use, and sets the context that asset loads read. Calling it
	 * again replaces the bitmap cache with an empty one.
	 */
	public static void registerObservers(Context context) {
		ImageAsyncLoader.context = context;

		Freepp.registerDbContentChangeListener(
				"freepp_card", mVcardPhotoChangedListener);

		// From Android 8 on this throws while the contacts permission is not granted yet (a first
		// start); the app's other caches still work then.
		try {
			ImageAsyncLoader.context.getContentResolver().registerContentObserver(
					ContactsContract.Data.CONTENT_URI, true, mSysPhotoObserver);
		} catch (SecurityException e) {
			Print.w(TAG, "no contacts observer: " + e);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		ImageAsyncLoader.context.registerReceiver(mSdCardBroadcastRec, intentFilter);

		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER",
				new ImageResetCallback());

		// ## 最大内存缓存限制:(1/8自身内存)
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		BITMAP_LRU_CACHE = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts real pixel bytes; e.g. a 100x100 ARGB_8888 bitmap has 400 bytes per row
				// and costs 40,000.
				return value.getRowBytes() * value.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
					Bitmap newValue) {
				// Only size-driven evictions go to the soft map; explicit removes and replacements
				// (evicted false) do not, so a key cleared after a failed load is not revived.
				if (evicted && oldValue != null) {
					BITMAP_ERASE_CACHE.put(key, new SoftReference<Bitmap>(oldValue));
				}
			}
		};
	}

	private static void resetAllImages() {
		// Iterates a snapshot copy, so the LRU map's reordering does not disturb it. Entries are
		// only flagged, and their bitmaps stay available as placeholders until reloads replace
		// them.
		final Collection<Cache> caches = HIGH_CACHE.snapshot().values();

		for (Cache cache : caches) {
			if (cache != null) {
				cache.isExpired = true;
			}
		}
	}

	/**
	 * Returns the cached bitmap whenever a record exists, even an expired one, and never starts a
	 * load; the bitmap is null if there is no record or both stores lost it.
	 */
	public static ImageResult queryCache(ImageRequest request) {
		String uniqueKey = request.getUniqueKey();
		Cache cache = getCache(uniqueKey);
		ImageResult result = new ImageResult();

		if (cache != null) {
			result.bitmap = get(uniqueKey);
		}

		return result;
	}

	/**
	 * Executed on the priority executor; m_time from System.nanoTime is the ordering key that
	 * compareTo uses.
	 */
	private static class LoadImageRunnable implements Runnable,
			Comparable<Object> {
		private ImageRequest m_request;
		private final long m_time;

		LoadImageRunnable(ImageRequest request) {
			this.m_request = request;
			m_time = System.nanoTime();
		}

		@Override
		public void run() {
			// Stays null for TYPE_REQ_AVATAR_BY_CONTACTID, TYPE_REQ_AVATAR_BY_FREEPPNUM,
			// TYPE_REQ_IMAGE_BY_FREEPPID and unknown types; such results still record a no-bitmap
			// Cache entry, so they are not reloaded until a reset.
			Bitmap bitmap = null;

			switch (m_request.type) {
			case ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID:
				break;

			case ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID:
				Cursor cursor = null;
				String[] projection = new String[] {
						ContactsContract.CommonDataKinds.Photo.PHOTO };

				try {
					// Reads the photo blob of the single contacts data row whose _ID equals the
					// request key.
					cursor = Freepp.context.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									projection,
									ContactsContract.Data._ID + "=?",
									new String[] { String.valueOf(m_request.key) }, null);

					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();

						try {
							byte[] contactPhotoBytes = cursor.getBlob(0);
							if (contactPhotoBytes != null) {
								Bitmap photo = BitmapFactory.decodeByteArray(
										contactPhotoBytes, 0,
										contactPhotoBytes.length);

								if (photo != null) {
									// Non-square requests get rounded corners; a failed decode
									// leaves bitmap null.
									if (!m_request.isSquare) {
										photo = ImageUtil
												.cutImgToRoundCorner(photo);
									}
								}
								bitmap = photo;
							}
						} catch (OutOfMemoryError e) {
							// An out-of-memory decode is logged and yields a null-bitmap result
							// instead of ending the worker thread.
							Print.e(TAG,
									"load contact photo OutOfMemoryError", e);
						}
					}
				} finally {
					// Closed in finally so the cursor is released even when decoding throws.
					if (cursor != null) {
						cursor.close();
					}
				}
				break;

			case ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH:
				try {
					Bitmap avatar = ImageUtil.decodePath(m_request.key);

					if (avatar != null) {
						if (!m_request.isSquare) {
							avatar = ImageUtil.cutImgToRoundCorner(avatar);
						}
						bitmap = avatar;
					}
				} catch (OutOfMemoryError e) {
					Print.e(TAG, "load vard photo OutOfMemoryError", e);
				}
				break;

			case ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM:
				break;

			case ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH:
			case ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH_SEND:
				try {
					// Scales the picture at the key path using the request width and minimum
					// width; m_picId is passed through to ImageUtil.
					bitmap = ImageUtil.zoomPicture(m_request.key,
							m_request.width, m_request.m_minWidth,
							m_request.m_picId);
				} catch (OutOfMemoryError oom) {
					Print.e(TAG,
							"m_request type: "
									+ ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH
									+ " zoom pictrue out of memory !", oom);
				}
				break;

			case ImageRequest.TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH:
				// Uses the static context set by registerObservers, while the contacts query above
				// uses Freepp.context.
				bitmap = ImageUtil.getAssetImg(context, m_request.key,
						m_request.width, m_request.height);
				break;

			case ImageRequest.TYPE_REQ_STICKER_THUMBNAIL:
				bitmap = ImageUtil.decodePath(m_request.key);
				break;

			case ImageRequest.TYPE_REQ_MMSSTICKER_BY_IMGPATH:
				bitmap = StickerUtil.loadStickerBitmap(m_request.key);
				break;

			case ImageRequest.TYPE_REQ_IMAGE_BY_PATH:
				try {
					bitmap = ImageUtil.decodePath(m_request.key);
				} catch (OutOfMemoryError oom) {
					Print.e(TAG,
							"m_request type: "
									+ ImageRequest.TYPE_REQ_IMAGE_BY_PATH
									+ " decodePath out of memory !", oom);
				}
				break;
			case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY:
				// Both gallery types decode a thumbnail bounded by the request's imageWidth and
				// imageHeight.
				bitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key,
						m_request.imageWidth, m_request.imageHeight);
				break;
			case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM:
				bitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key,
						m_request.imageWidth, m_request.imageHeight);
				break;
			case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID:
				break;

			case ImageRequest.TYPE_THUMBNAIL_BY_ORIGINAL_PATH:
				// Fixed 180 by 180 bounds, independent of the request's sizes.
				bitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key,
						180, 180);
				break;

			case ImageRequest.TYPE_MAXLENGTH_BY_PATH:
				// maxlength bounds both sides.
				bitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key,
						m_request.maxlength, m_request.maxlength);
				break;

			case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB:
				try {
					// Any Exception from the file or thumbnail lookup is logged and gives a null
					// bitmap.
					bitmap = ImageUtil.decodeThumbBitmapForFileAndDB(
							m_request.key, m_request.thumb_path,
							m_request.imageWidth, m_request.imageHeight);
				} catch (Exception e) {
					Print.e(TAG,
							"TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB key = "
									+ m_request.key + ", thumb_path = "
									+ m_request.thumb_path, e);
				}
				break;

			default:
				break;
			}

			// Copies identifying fields from the request so listeners can match the result to a
			// view or requester.
			ImageResult result = new ImageResult();
			if (m_request.view != null) {
				// Weak so a finished load does not keep its target view alive.
				result.view = new WeakReference<View>(m_request.view);
			}
			result.type = m_request.type;
			result.key = m_request.key;
			result.requester = m_request.requester;
			result.isSquare = m_request.isSquare;
			result.bitmap = bitmap;

			// Keyed by the request's unique key (type, key and isSquare concatenated), the same
			// key sendPendingRequestQuryCache looked up; e.g. type 509, key /a.jpg, square gives
			// 509/a.jpgtrue.
			ImageResultHolder resultHolder = new ImageResultHolder(result,
					m_request.getUniqueKey());
			Message.obtain(handler, IMAGE_LOAD_COMPLETE, resultHolder)
					.sendToTarget();
		}

		@Override
		public int compareTo(Object o) {
			if (o.getClass() == LoadImageRunnable.class) {
				// newer requests first
				return Long.compare(((LoadImageRunnable) o).m_time, m_time);
			} else {
				// Any other object in the queue compares as larger, so this runnable sorts ahead
				// of it.
				return -1;
			}
		}

	}

	/**
	 * Returns the cached bitmap at once, possibly null or stale, and queues a load when needed;
	 * the result carries only the bitmap, and a null request returns null.
	 */
	public static ImageResult sendPendingRequestQuryCache(ImageRequest request) {
		if (request == null)
			return null;

		ImageResult result = new ImageResult();
		String uniqueKey = request.getUniqueKey();
		Cache cache = getCache(uniqueKey);
		Bitmap preloadBitmap = null;
		// Decision, traced: no record means load; an expired record means load while the stale
		// bitmap is still returned; a current record without a bitmap means no load; a current
		// record with a bitmap means load only if the bitmap was lost from both stores.
		boolean isRequest = true;
		if (cache != null) {
			preloadBitmap = get(uniqueKey);
			if (!cache.isExpired) {
				isRequest = false;
				if (cache.isHaveBitmap) {
					isRequest = (preloadBitmap == null);
				}
			}
		}

		// isReload forces a load even when the record is current.
		if (request.isReload || isRequest) {
			ExecutorUtil.getPriorityExecutor()
					.execute(new LoadImageRunnable(request));
		}

		result.bitmap = preloadBitmap;
		return result;
	}
}
