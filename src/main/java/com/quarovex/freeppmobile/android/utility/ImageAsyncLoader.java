/*
 * Loads bitmaps for image requests off the main thread and caches them in memory in several
 * layers. sendPendingRequestQuryCache returns whatever bitmap is cached now and, when the cache is
 * missing, expired or has lost its bitmap, queues a LoadImageRunnable on the priority executor.
 * The runnable decodes the image by request type and posts the result to a main-looper handler.
 * The handler updates the caches and notifies either the single immediate listener or the batched
 * delay listener. Contact, vcard, SD card and sticker change events all post IMAGE_CACHE_INVALID,
 * which marks every cache entry expired so later queries reload. registerObservers must run before
 * any load finishes, because it creates the bitmap LRU cache that the handler writes to.
 */
package com.quarovex.freeppmobile.android.utility;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

import com.quarovex.freeppmobile.android.db.dao.ContentChangeListener;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageAsyncLoader {
    private static final String TAG = ImageAsyncLoader.class.getSimpleName();

    private static final int MB_1 = 1024 * 1024;
    /**
     * Budget for HIGH_CACHE, counted in Cache.sizeOf units (two per key character), not in bitmap
     * bytes.
     */
    private static final int CACHE_SIZE = 1 * MB_1;

    private static final int BITMAP_MAX_CACHE_SIZE = 4 * MB_1;
    
    /**
     * Window in milliseconds during which finished loads are collected before one batched
     * delay-listener call.
     */
    private static final long DELAY_NOTIFY_TIME = 500;

    private static final int IMAGE_LOAD_COMPLETE = 0;
    private static final int IMAGE_CACHE_INVALID = 1;
    private static final int IMAGE_LISTENER_DELAY_NOTIFY = 2;

    private static Context context;

    public interface ImageLoadedComplete {
        public void onLoadImageComplete(ImageResult result);
    }

    public interface ImageLoadedCompleteDelayNotify {
        public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result);
    }

    private static class ImageResultHolder {
        ImageResult result;
        String uniqueKey;

        public ImageResultHolder(ImageResult _result, String _uniqueKey) {
            result = _result;
            uniqueKey = _uniqueKey;
        }
    }

    /**
     * Only one of listener and delayListener is set at a time: each register method clears the
     * other. Both are weak, so a listener that is only referenced here can be collected and then
     * stops receiving results.
     */
    private static WeakReference<ImageLoadedComplete> listener;
    private static WeakReference<ImageLoadedCompleteDelayNotify> delayListener;
    private static final Set<String> REQUEST_UNIQUE_KEY = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Built on the main looper of Freepp.context when the class initializes, so that context must
     * exist first; every cache update and listener call from a finished load runs on this thread.
     */
    private static final Handler handler = new Handler(Freepp.context.getMainLooper()) {
        // Results grouped by request type, delivered in one batch to the delay listener
    	private SparseArray<List<ImageResult>> delayNotifyResult = new SparseArray<List<ImageResult>>();
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case IMAGE_LOAD_COMPLETE:
                // With a bitmap, the entry moves into the LRU cache and any soft copy is dropped;
                // without one, both bitmap layers are cleared, and the HIGH_CACHE entry records
                // the miss so it is not reloaded until it expires.
                final ImageResultHolder holder = (ImageResultHolder) msg.obj;
                boolean isHaveBitmap;
                if (isHaveBitmap = holder.result.isHaveBitmapResource()) {
                    BITMAP_ERASE_CACHE.remove(holder.uniqueKey);
                    BITMAP_LRU_CACHE.put(holder.uniqueKey, holder.result.getBitmap());
                } else {
                    BITMAP_LRU_CACHE.remove(holder.uniqueKey);
                    BITMAP_ERASE_CACHE.remove(holder.uniqueKey);
                }
                // A new entry replaces an expired one, so a completed load always makes its key
                // fresh again.
                HIGH_CACHE.put(holder.uniqueKey, new Cache(holder.uniqueKey, isHaveBitmap));
                REQUEST_UNIQUE_KEY.remove(holder.uniqueKey);
                
                if (listener != null) {
                    ImageLoadedComplete l = listener.get();
                    if (l != null)
                        l.onLoadImageComplete(holder.result);
                }
                
                // Results are appended to a list per request type, and a flush is scheduled only
                // if none is pending. For example, three loads finishing within 500 ms reach the
                // delay listener as one call per type instead of three calls.
                if (delayListener != null) {
                    List<ImageResult> list = delayNotifyResult.get(holder.result.type, new ArrayList<ImageResult>());
                    list.add(holder.result);
                    delayNotifyResult.put(holder.result.type, list);
                	
                    if (!hasMessages(IMAGE_LISTENER_DELAY_NOTIFY))
                    	sendEmptyMessageDelayed(IMAGE_LISTENER_DELAY_NOTIFY, DELAY_NOTIFY_TIME);
                }
                break;

            case IMAGE_CACHE_INVALID:
                resetAllImages();
                break;
            
            case IMAGE_LISTENER_DELAY_NOTIFY: {
            	// Removing any further queued flush messages guarantees the buffer is delivered
            	// once; the finally block empties it even when there is no delay listener, so
            	// those buffered results are dropped.
            	removeMessages(IMAGE_LISTENER_DELAY_NOTIFY);
            	try {
            		if (delayListener == null)
            			return ;
            		
                    ImageLoadedCompleteDelayNotify l = delayListener.get();
                    if (l != null) {
                    	for (int index = 0, size = delayNotifyResult.size(); index < size; index++) {
                        	int key = delayNotifyResult.keyAt(index);
                    		l.onLoadImageCompleteDelayNotify(key, delayNotifyResult.get(key));
                    	}
                    }
            	}
            	finally {
            		delayNotifyResult.clear();
            	}
            	break;
            }
            }
        }
    };

    /**
     * Iterates a snapshot copy rather than the LruCache itself. Entries and bitmaps stay in place,
     * so a query still returns the old bitmap at once while it queues a reload.
     */
    private static void resetAllImages() 
    {
    	for (Cache obj : HIGH_CACHE.snapshot().values()) {
            if (obj != null) {
                obj.isExpired = true;
            }
        }
    }

    /**
     * Looks in the LRU cache first, then in the soft-reference map; a bitmap found there and not
     * yet reclaimed is moved back into the LRU cache, which may evict others into the soft map.
     */
    private static Bitmap get(String uniqueKey) {
        Bitmap bitmap = BITMAP_LRU_CACHE.get(uniqueKey);
        if (bitmap == null) {
            SoftReference<Bitmap> sft = BITMAP_ERASE_CACHE.get(uniqueKey);
            bitmap = (sft == null ? null : sft.get());
            if (bitmap != null) {
                BITMAP_ERASE_CACHE.remove(uniqueKey);
                BITMAP_LRU_CACHE.put(uniqueKey, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Records per key whether the last load produced a bitmap and whether that knowledge is
     * expired; it stores no bitmaps itself.
     */
    private final static LruCache<String, Cache> HIGH_CACHE = new LruCache<String, Cache>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Cache value) {
            return value.sizeOf();
        }
    };

    /**
     * Created only by registerObservers and null before that; it is sized in bytes of bitmap pixel
     * data.
     */
    private static LruCache<String, Bitmap> BITMAP_LRU_CACHE;

    // Bitmaps evicted from the LRU cache, kept as soft references until reclaimed
    private final static Map<String, SoftReference<Bitmap>> BITMAP_ERASE_CACHE = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * Created without a handler, so onChange may run on any thread; it only posts to handler, so
     * the invalidation itself runs on the main thread.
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
     * Any of the listed media actions invalidates the caches, since image paths on external
     * storage may have appeared or vanished.
     */
    private static BroadcastReceiver mSdCardBroadcastRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.content.Intent.ACTION_MEDIA_REMOVED) || action.equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(android.content.Intent.ACTION_MEDIA_MOUNTED)) {
                Print.d(TAG, "reloadAllImages--SdCard's status has been changed.");
                Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
            }
        }
    };

    private static class ImageResetCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            // The callback returns false so the message is not treated as consumed.
            case 9050004:
                Message.obtain(handler, IMAGE_CACHE_INVALID).sendToTarget();
                break;
            }
            
            return false;
        }
    }

    /**
     * A non-null listener replaces the previous one and unregisters any delay listener; null is
     * ignored.
     */
    public static void registerListener(ImageLoadedComplete l) {
        if (l != null) {
            listener = new WeakReference<ImageLoadedComplete>(l);
            if (delayListener != null) {
            	delayListener.clear();
            	delayListener = null;
            }
        }
    }

    /**
     * Mirror of registerListener: installs the batched listener and clears the immediate one.
     */
    public static void registerDelayListener(ImageLoadedCompleteDelayNotify l) {
        if (l != null) {
            delayListener = new WeakReference<ImageLoadedCompleteDelayNotify>(l);
            if (listener != null) {
            	listener.clear();
            	listener = null;
            }
        }
    }

    public static void registerObservers(Context c) {
        // The stored context is later used by asset loading in LoadImageRunnable.
        context = c;

        Freepp.registerDbContentChangeListener("freepp_card", mVcardPhotoChangedListener);

        // From Android 8 on this throws while the contacts permission is not granted yet.
        try {
            context.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, mSysPhotoObserver);
        } catch (SecurityException e) {
            Print.w(TAG, "no contacts observer: " + e);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
        context.registerReceiver(mSdCardBroadcastRec, filter);

        UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", new ImageResetCallback());
        
        // The cast binds before the division, so the budget is one eighth of the maximum heap in
        // bytes, e.g. a 256 MB heap gives 32 MB. Each call builds a new, empty bitmap cache.
        BITMAP_LRU_CACHE = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
            	return value.getRowBytes()*value.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Only size-driven evictions keep a soft copy; explicit removals and same-key
                // replacements do not.
                if (evicted && oldValue != null)
                	BITMAP_ERASE_CACHE.put(key, new SoftReference<Bitmap>(oldValue));
            }
        };
    }

    /**
     * Returns null for a null request; otherwise it returns a result whose bitmap may be null.
     */
    public static ImageResult sendPendingRequestQuryCache(ImageRequest req) {
        ImageResult result = null;
        if(req == null) {
        	return result;
        }else {
        	 result = new ImageResult();
             
             String uniqueKey = req.getUniqueKey();
             result.bitmap = null;
             // A load is queued when isReload is set, when there is no HIGH_CACHE entry, when the
             // entry is expired, or when the entry recorded a bitmap that is now gone from both
             // memory layers. An unexpired entry that recorded no bitmap suppresses the load.
             boolean needRequest = true;
             Cache cache = HIGH_CACHE.get(uniqueKey);
             if (cache != null) {
                 result.bitmap = get(uniqueKey);
                 if (!cache.isExpired) {
                     needRequest = cache.isHaveBitmap && result.bitmap == null;
                 }
             }
             
             if (req.isReload || needRequest) {
                 ExecutorUtil.getPriorityExecurot().execute(new LoadImageRunnable(req));
             }
        }
       

        return result;
    }

    /**
     * Reads the memory caches only and never starts a load; the bitmap is null unless HIGH_CACHE
     * has an entry and the bitmap is still held.
     */
    public static ImageResult queryCache(ImageRequest req) {
        String uniqueKey = req.getUniqueKey();
        ImageResult result = new ImageResult();
        Cache cache = HIGH_CACHE.get(uniqueKey);
        if (cache != null) {
            result.bitmap = get(uniqueKey);
        }

        return result;
    }

    private static class Cache {
        String uniqueKey;
        boolean isHaveBitmap;
        boolean isExpired = false;

        public Cache(String _uniqueKey) {
            uniqueKey = _uniqueKey;
            isExpired = false;
        }

        public Cache(String _uniqueKey, boolean _isHaveBitmap) {
            uniqueKey = _uniqueKey;
            isHaveBitmap = _isHaveBitmap;
            isExpired = false;
        }

        /**
         * Charges two units per key character, e.g. a 10-character key costs 20 of the HIGH_CACHE
         * budget.
         */
        public int sizeOf() {
            return uniqueKey.length() * 2;
        }
    }

    private static class LoadImageRunnable implements Runnable, Comparable<Object> {
        private ImageRequest m_request;

        private final long m_time;

        LoadImageRunnable(ImageRequest req) {
            m_request = req;
            // Creation time in nanoseconds, used by compareTo to order queued loads.
            m_time = System.nanoTime();
        }

        @Override
        public void run() {
            Bitmap saveBitmap = null;
            // Each branch leaves saveBitmap null on failure, on a caught OutOfMemoryError, or for
            // a type with no case here such as TYPE_REQ_IMAGE_BY_FREEPPID. The handler then caches
            // that as a known miss.
            switch (m_request.type) {
            case ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID: {
                try {
                    VcardManagerImpl mgr = VcardManagerImpl.getInstances();
                    Bitmap bitmap = mgr.getVcardBitmapByContactId(Long.valueOf(m_request.key));
                    if (bitmap != null) {
                        // Non-square requests get a rounded-corner copy; because isSquare is part
                        // of the unique key, both forms can be cached for the same key.
                        if (m_request.isSquare)
                            saveBitmap = bitmap;
                        else
                            saveBitmap = ImageUtil.cutImgToRoundCorner(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    Print.e(TAG, "load vard photo by contactid OutOfMemoryError", e);
                }
                break;
            }
            case ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID: {
                Cursor cursor = null;
                final String[] COLUMNS = new String[] {ContactsContract.Data.DATA15};
                try {
                    ContentResolver resolver = Freepp.context.getContentResolver();
                    // The key is used as the row _ID, and only the first matching row's DATA15
                    // blob is decoded; the cursor is closed in finally even if decoding throws.
                    cursor = resolver.query(ContactsContract.Data.CONTENT_URI, COLUMNS, ContactsContract.Data._ID + "=" + m_request.key, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        try {
                            final byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                if (bitmap != null) {
                                    if (m_request.isSquare) {
                                        saveBitmap = bitmap;
                                    } else {
                                        saveBitmap = ImageUtil.cutImgToRoundCorner(bitmap);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            Print.e(TAG, "load contact photo OutOfMemoryError", e);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                break;
            }

            case ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM: {
                try {
                    Bitmap bitmap = VcardManagerImpl.getInstances().getVcardBitmap(m_request.key);
                    if (bitmap != null) {
                        if (m_request.isSquare) {
                            saveBitmap = bitmap;
                        } else {
                            saveBitmap = ImageUtil.cutImgToRoundCorner(bitmap);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Print.e(TAG, "load vard photo OutOfMemoryError", e);
                }
                break;
            }
            case ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH: {
                try {
                    Bitmap bitmap = ImageUtil.decodePath(m_request.key);
                    if (bitmap != null) {
                        if (m_request.isSquare) {
                            saveBitmap = bitmap;
                        } else {
                            saveBitmap = ImageUtil.cutImgToRoundCorner(bitmap);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Print.e(TAG, "load vard photo OutOfMemoryError", e);
                }
                break;
            }
            case ImageRequest.TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH:
                saveBitmap = ImageUtil.getAssetImg(context, m_request.key, m_request.width, m_request.height);
                break;
            case ImageRequest.TYPE_REQ_STICKER_THUMBNAIL:
                saveBitmap = ImageUtil.decodePath(m_request.key);
                break;
            case ImageRequest.TYPE_REQ_MMSSTICKER_BY_IMGPATH:
                saveBitmap = StickerUtil.loadStickerBitmap(m_request.key);
                break;
            case ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH:
            case ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH_SEND:
                try {
                    saveBitmap = ImageUtil.zoomPicture(m_request.key, m_request.width, m_request.m_minWidth, m_request.m_picId);
                } catch (java.lang.OutOfMemoryError e) {
                    Print.e(TAG, "m_request type: 508 zoom pictrue out of memory !", e);
                }
                break;
            case ImageRequest.TYPE_REQ_IMAGE_BY_PATH:
               try {
                   saveBitmap = ImageUtil.decodePath(m_request.key);
                } catch (java.lang.OutOfMemoryError e) {
                    Print.e(TAG, "m_request type: 509 decodePath out of memory !", e);
                }
                break;
            case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY:
                saveBitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key, m_request.imageWidth, m_request.imageHeight);
                break;
            case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM:
                saveBitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key, m_request.imageWidth, m_request.imageHeight);
                break;
            case ImageRequest.TYPE_THUMBNAIL_BY_ORIGINAL_PATH:
                // Fixed 180 by 180 bounds; the request's own sizes are not used for this type.
                saveBitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key, 180, 180);
                break;
            case ImageRequest.TYPE_MAXLENGTH_BY_PATH:
                saveBitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key, m_request.maxlength, m_request.maxlength);
                break;
            case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB: 
                try {
                    saveBitmap = ImageUtil.decodeThumbBitmapForFileAndDB(m_request.key, m_request.thumb_path, m_request.imageWidth, m_request.imageHeight);
                } catch (Exception e) {
                    Print.e(TAG, "TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB "
                            + "key = " + m_request.key + ", thumb_path = " + m_request.thumb_path
                            , e);
                }
                break;
            case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_NAVIGATION:
                try {
                    Bitmap bitmap = ImageUtil.decodeThumbBitmapForFile(m_request.key, m_request.imageWidth, m_request.imageHeight);
                    if (bitmap != null) {
                    	// This type is always rounded, whatever isSquare says.
                    	saveBitmap = ImageUtil.cutImgToRoundCorner(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                break;
            }

            ImageResult result = new ImageResult();
            // The view is held weakly so a pending result does not keep a detached view alive.
            if (m_request.view != null)
                result.view = new WeakReference<>(m_request.view);
            result.type = m_request.type;
            result.key = m_request.key;
            result.requester = m_request.requester;
            result.isSquare = m_request.isSquare;
            result.bitmap = saveBitmap;

            // Carries the unique key of the request so the handler updates the cache slot that
            // sendPendingRequestQuryCache looked up.
            final Message msg = Message.obtain(handler, IMAGE_LOAD_COMPLETE,
                    new ImageResultHolder(result, m_request.getUniqueKey()));
            msg.sendToTarget();
        }

        @Override
        public int compareTo(Object another) {
            int i = -1;
            if (another.getClass() == LoadImageRunnable.class) {
                LoadImageRunnable t = (LoadImageRunnable) another;
                // A newer task has a larger m_time, so it compares as smaller and sorts ahead of
                // older tasks in a priority queue; any other kind of object always compares as -1.
                i = (int) (t.m_time - m_time);
            }
            return i;
        }
    }
}
