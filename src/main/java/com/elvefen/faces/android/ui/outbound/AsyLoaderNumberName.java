package com.elvefen.faces.android.ui.outbound;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves display names for phone numbers on a background HandlerThread and writes them into
 * TextViews. The cache and the pending requests are shared between the UI thread and the loader
 * thread, so both use ConcurrentHashMap.
 */
public class AsyLoaderNumberName implements Handler.Callback{
    static final String TAG = "AsyLoaderNumberName";
    
    private static final String LOADER_THREAD_NAME = "AsyLoaderNumberName";
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    /**
     * Keyed by number; each holder moves NEEDED -> LOADING -> LOADED.
     */
    private final ConcurrentHashMap<String, NumberNameHolder> mDisplayNameCache = new ConcurrentHashMap<String, NumberNameHolder>();
    /**
     * Keyed by view, so a recycled TextView keeps only its most recent number.
     */
    private final ConcurrentHashMap<TextView, String> mPendingRequests = new ConcurrentHashMap<TextView, String>();
    private final Handler mMainThreadHandler = new Handler(this);
    private LoaderThread mLoaderThread;
    /**
     * These flags are read and written only on the UI thread.
     */
    private boolean mPaused;
    private boolean mLoadingRequested;
    private final LoadComplete mListener;
    
    private static class NumberNameHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;
        
        String StringRef;
        
        /**
         * Current state.
         */
        int state;
    }
    public interface LoadComplete {
        void onLoadComplete();
    }
    /**
     * Once stop() sets this, it is never reset, so loadNumber does nothing afterwards.
     */
    private boolean isStop = false;
    private final int mDefaultId;
    
    public AsyLoaderNumberName(LoadComplete l) {
        mListener = l;
        mDefaultId = R.string.STRID_056_033;
    }
    
    public void loadNumber(TextView view, String number) {
        if (isStop) {
            return;
        }
        
        // An empty or null number shows the default string and is never queued.
        if (TextUtils.isEmpty(number)) {
            view.setText(mDefaultId);
            return;
        }

        // Returns true only when the number is already LOADED. Any other state queues the view.
        if (!loadCachedPhoto(view, number)) {
            mPendingRequests.put(view, number);
        }

        if (!mPaused) {
            Print.d(TAG, "loadNumber number = " + number);
            requestLoading();
        }
    }
    
    /**
     * Shows the cached name, or the default string when there is none. Returns false when the
     * number still needs a load, and in that case resets its state to NEEDED, including one that
     * was LOADING.
     */
    private boolean loadCachedPhoto(TextView view, String mNumber) {
        NumberNameHolder holder = mDisplayNameCache.get(mNumber);
        if (holder == null) {
            holder = new NumberNameHolder();
            mDisplayNameCache.put(mNumber, holder);
            view.setText(mDefaultId);
        } else if (holder.state == NumberNameHolder.LOADED) {
            if (!TextUtils.isEmpty(holder.StringRef)) {
                view.setText(holder.StringRef);
            } else {
                view.setText(mDefaultId);
            }
            return true;
        } else {
            if (!TextUtils.isEmpty(holder.StringRef)) {
                view.setText(holder.StringRef);
            } else {
                view.setText(mDefaultId);
            }
        }

        // The name has not been loaded yet - mark it for loading.
        holder.state = NumberNameHolder.NEEDED;
        return false;
    }
    
    /**
     * Marks all cached entries for re-fetching.
     */
    public void resetCache() {
        // Later lookups will load these again, but only when a view requests them.
        for (String key : mDisplayNameCache.keySet()) {
            mDisplayNameCache.get(key).state = NumberNameHolder.NEEDED;
        }
    }
    
    /**
     * Stops loading names, kills the loader thread and clears all
     * caches.
     */
    public void stop() {
        // Setting pause first means any MESSAGE_PHOTOS_LOADED still queued is dropped and does not
        // call the listener.
        isStop = true;
        pause();
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        clear();
    }

    public void clear() {
        mPendingRequests.clear();
        mDisplayNameCache.clear();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Sends a message to the UI thread to request loading of names, unless
     * such a request is already queued.
     */
    private void requestLoading() {
        // Coalesces calls, so at most one MESSAGE_REQUEST_LOADING is queued at a time.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Handles messages on the UI thread. This includes loading notification
     * from the loader thread and a request to load pending names.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {

        // Load names in a separate thread.
        case MESSAGE_REQUEST_LOADING: {
            // Cleared before the work runs, so a later loadNumber can queue the next request.
            mLoadingRequested = false;
            if (!mPaused) {
                // The thread is created lazily and started before getLooper() is used in
                // requestLoading.
                if (mLoaderThread == null) {
                    mLoaderThread = new LoaderThread();
                    mLoaderThread.start();
                }

                mLoaderThread.requestLoading();
            }
            return true;
        }

        // Process loaded names.
        case MESSAGE_PHOTOS_LOADED: {
            if (!mPaused) {
                processLoadedImages();
                mListener.onLoadComplete();
            }
            return true;
        }
        }
        return false;
    }

    private void processLoadedImages() 
    {
        // Drops the views whose number is now LOADED and re-requests loading while any remain.
        Iterator iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            TextView view = (TextView)iterator.next();
            String key = mPendingRequests.get(view);
            NumberNameHolder holder = mDisplayNameCache.get(key);
            final boolean loaded = holder != null
                    && NumberNameHolder.LOADED == holder.state;
            if (loaded) {
                iterator.remove();
            }
        }
        Print.d(TAG, "Size = " + mPendingRequests.size());

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * The thread that performs loading of names.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;
        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load requested names.
         */
        public void requestLoading() {
            Print.d(TAG, "requestLoading");
            // The handler is created on first use. getLooper() blocks until the started thread has
            // a looper.
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Message 0 is the only loader message, so this prevents duplicate queued loads.
            if (!mLoaderThreadHandler.hasMessages(0)) {
                mLoaderThreadHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Receives the above message, loads names and then sends a message
         * to the main thread to process them.
         */
        public boolean handleMessage(Message msg) {
            if (loadPhotosFromDatabase()) {
                mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            }
            return true;
        }

        /**
         * Loads the names of all pending numbers. Returns true if
         * there were numbers to load.
         */
        private boolean loadPhotosFromDatabase() {
            // Runs on the loader thread. Entries it takes move to LOADING, so a second pass skips
            // them.
            obtainPhotoIdsToLoad(mPhotoIdsAsStrings);
            if (mPhotoIdsAsStrings.size() == 0) {
                Print.d(TAG, "mPhotoIdsAsStrings is empty.");
                return false;
            }

            for (String key : mPhotoIdsAsStrings) {
                String displayName = getPeopleName(key);
                // Replaces the holder instead of changing it; an empty name leaves StringRef null,
                // and views then show the default string.
                NumberNameHolder holder = new NumberNameHolder();
                holder.state = NumberNameHolder.LOADED;

                if (!TextUtils.isEmpty(displayName)) {
                    Print.v(TAG, key + " = " + displayName);
                    holder.StringRef = displayName;
                }
                mDisplayNameCache.put(key, holder);
            }
            return true;
        }
    }
    
    /**
     * Goes over pending loading requests and creates a list of numbers for
     * which we need to load display names.
     */
    private void obtainPhotoIdsToLoad(ArrayList<String> displayNameRequired) {
        displayNameRequired.clear();

        for (String key : mPendingRequests.values()) {
            NumberNameHolder holder = mDisplayNameCache.get(key);
            // loadCachedPhoto creates a cache entry for every pending number, but clear() or stop()
            // can remove it, so a missing entry is skipped.
            if (holder != null && holder.state == NumberNameHolder.NEEDED) {
                holder.state = NumberNameHolder.LOADING;
                displayNameRequired.add(key.toString());
            }
        }

    }
    
    /**
     * Returns the contact's display name, or the system contact's display name when the first
     * lookup finds none; null or empty when neither is found.
     */
    public String getPeopleName(String number)
    {
        String Display_name = null;
        Contact personInfo = null;
        // query from contact first
        personInfo = ContactManagerImpl.getInstance().queryContactByNumber(number);
        if (null != personInfo) {
            Display_name = personInfo.getDisplayName();
        } else {
            Account account = AccountManager.getInstance().getCurrentAccount();
            if (account != null) {
                E164Util.getInstance().convertToE164NoUserCache(number, account.countryCode);
            }
        }
        
        
        if (TextUtils.isEmpty(Display_name)) {
            String contactId = Util.getContactId(Freepp.context, number);
            Display_name = Util.getDisplayName(Freepp.context, contactId);
        }
        return Display_name;
    }
}
