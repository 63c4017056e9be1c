package com.quarovex.freeppmobile.android.ui.calllog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up display names for phone numbers on a background HandlerThread and shows them in
 * TextViews. Cache and pending requests are ConcurrentHashMaps because both the main and loader
 * threads touch them.
 */
public class AsyLoaderNumberName implements Handler.Callback {
	static final String TAG = AsyLoaderNumberName.class.getSimpleName();

	/** Maintains the loading state of a particular number's display name. */
	private static class NumberNameHolder {
		/**
		 * NEEDED means waiting for the loader, LOADING means taken by the loader, LOADED means
		 * done; StringRef may stay null when no name was found.
		 */
		private static final int NEEDED = 0;
		private static final int LOADING = 1;
		private static final int LOADED = 2;

		int state;
		String StringRef;

	}

	private static final String LOADER_THREAD_NAME = "AsyLoaderNumberName";

	private final ConcurrentHashMap<String, NumberNameHolder> mDisplayNameCache = new ConcurrentHashMap<String, NumberNameHolder>();
	private final ConcurrentHashMap<TextView, String> mPendingRequests = new ConcurrentHashMap<TextView, String>();
	private final Handler mMainThreadHandler = new Handler(this);

	private LoaderThread mLoaderThread;
	private final int mDefaultId;
	private boolean mLoadingRequested;
	private boolean mPaused;
	private boolean isStop = false;
	private final LoadComplete mListener;

	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	public AsyLoaderNumberName(LoadComplete listener) {
		mDefaultId = R.string.STR_UNKNOW_CONTACT;
		mListener = listener;
	}

	public void loadNumber(TextView view, String mNumber) {

		if (isStop)
			return;

		if (TextUtils.isEmpty(mNumber)) {
			view.setText(R.string.STR_UNKNOW_CONTACT);
			return;
		}

		// On a miss the view gets the unknown-contact text now and is kept in mPendingRequests
		// until its number reaches LOADED.
		final boolean loaded = loadCachedPhoto(view, mNumber);

		if (!loaded) {
			mPendingRequests.put(view, mNumber);
		}

		// Loading is requested even when the name was already cached.
		if (!mPaused) {
			Print.d(TAG, "loadNumber number = " + mNumber);
			requestLoading();
		}

	}

	/**
	 * Returns true only for a LOADED holder. Every other case puts the holder back to NEEDED, so a
	 * number caught while LOADING gets queued again.
	 */
	private boolean loadCachedPhoto(TextView view, String number) {
		NumberNameHolder holder = mDisplayNameCache.get(number);
		boolean loaded = false;
		if (holder == null) {
			holder = new NumberNameHolder();
			mDisplayNameCache.put(number, holder);
			view.setText(R.string.STR_UNKNOW_CONTACT);
		} else if (holder.state == NumberNameHolder.LOADED) {

			if (!TextUtils.isEmpty(holder.StringRef)) {
				view.setText(holder.StringRef);
			} else {
				view.setText(R.string.STR_UNKNOW_CONTACT);
			}
			return true;
		} else {
			if (!TextUtils.isEmpty(holder.StringRef)) {
				view.setText(holder.StringRef);
			} else {
				view.setText(R.string.STR_UNKNOW_CONTACT);
			}
		}

		// Mark the holder as NEEDED so the loader thread picks up this number.
		holder.state = NumberNameHolder.NEEDED;
		return loaded;
	}

	/**
	 * reset cache
	 */
	public void resetCache() {

		Set set = mDisplayNameCache.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {

			// Only marks entries stale; names already shown stay until the views ask again.
			NumberNameHolder holder = mDisplayNameCache.get(iterator.next());
			holder.state = NumberNameHolder.NEEDED;
		}
	}

	/**
	 * Stops loading names, kills the loader thread and clears all
	 * caches.
	 */
	public void stop() {
		// Set before quitting the thread so later loadNumber calls return at once.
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

	/**
	 * Temporarily stops loading names.
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Resumes loading names.
	 */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Sends a request to the loader thread to load the names.
	 */
	private void requestLoading() {
		// Merges repeat requests into a single main-thread message until handleMessage clears the
		// flag.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * Processes requests on the main thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = true;
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING: {
			mLoadingRequested = false;
			if (!mPaused) {
				// The loader thread is started lazily and started again after stop() set it to
				// null.
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}

				mLoaderThread.requestLoading();
			}
			break;
		}

		case MESSAGE_PHOTOS_LOADED: {
			if (!mPaused) {
				processLoadedImages();

				// Runs only when not paused; a load that finishes while paused leaves its views
				// pending until resume().
				mListener.onLoadComplete();
			}
			break;
		}

		default:
			processed = false;
			break;
		}
		return processed;
	}

	/**
	 * Drops pending requests whose names have been loaded. If some of
	 * them still haven't been loaded, sends another loading request.
	 */
	private void processLoadedImages() {
		Iterator<TextView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			TextView view = iterator.next();
			String num = mPendingRequests.get(view);
			NumberNameHolder holder = mDisplayNameCache.get(num);

			boolean loaded = holder != null
					&& NumberNameHolder.LOADED == holder.state;
			if (loaded) {
				iterator.remove();
			}
		}
		Print.d(TAG, "Size = " + mPendingRequests.size());
		// Keeps polling until every pending view's number is LOADED.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * The thread that performs loading of contact names.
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
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}

			// Message what 0 is the only loader message; skipping when one is queued keeps a
			// single batch waiting.
			if (!mLoaderThreadHandler.hasMessages(0)) {
				mLoaderThreadHandler.sendEmptyMessage(0);
			}
		}

		/**
		 * Receives the above message, loads names and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			if (loadPhotosFromDatabase()) {
				mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			}

			return true;
		}

		/**
		 * Loads display names for the numbers listed in mPhotoIdsAsStrings.
		 */
		private boolean loadPhotosFromDatabase() {
			obtainPhotoIdsToLoad(mPhotoIdsAsStrings);

			if (mPhotoIdsAsStrings.size() == 0) {
				Print.d(TAG, "mPhotoIdsAsStrings is empty.");
				return false;
			}

			for (String number : mPhotoIdsAsStrings) {
				String displayName = getPeopleName(number);
				// A new holder replaces the cached one, even when no name was found, so LOADED
				// stops the number being retried until resetCache.
				NumberNameHolder holder = new NumberNameHolder();
				holder.state = NumberNameHolder.LOADED;
				if (!TextUtils.isEmpty(displayName)) {
					Print.v(TAG, new StringBuilder(String.valueOf(number)).append(" = ")
							.append(displayName).toString());
					holder.StringRef = displayName;
				}
				mDisplayNameCache.put(number, holder);
			}

			return true;
		}
	}

	/**
	 * Obtains the list of numbers to load.
	 * 
	 * @param photoIdsAsStrings
	 *            the result list of numbers
	 */
	private void obtainPhotoIdsToLoad(ArrayList<String> photoIdsAsStrings) {
		photoIdsAsStrings.clear();

		/*
		 * Since the call is made from the loader thread, the map could be
		 * changing during the iteration. ConcurrentHashMap allows those
		 * changes to happen without throwing exceptions.
		 */

		for (String id : mPendingRequests.values()) {
			// Only load names that are still needed.

			NumberNameHolder holder = mDisplayNameCache.get(id);

			// loadNumber creates a holder for every pending number; after clear() runs alongside
			// this, get returns null and the number is skipped.
			if (holder != null && holder.state == NumberNameHolder.NEEDED) {
				holder.state = NumberNameHolder.LOADING;
				photoIdsAsStrings.add(id.toString());
			}
		}
	}

	/**
	 * Looks in contacts first. If there is no contact match, it looks up a vcard by the number
	 * turned into E.164 with the current account's country code, or by the raw number when there
	 * is no account. Returns null when nothing matches.
	 */
	public String getPeopleName(String number) {
		Contact contact = ContactManagerImpl.getInstance()
				.queryContactByNumber(number);
		String name = null;
		if (contact != null) {
			name = contact.getDisplayName();
		} else {
			Account account = AccountManager.getInstance().getCurrentAccount();
			if (null != account) {
				String e164Num = E164Util.getInstance().convertToE164NoUserCache(number,
							account.countryCode);
				VcardUiEntity entitiy = VcardManagerImpl.getInstances()
							.getVcardUiEntity(e164Num);
				if (null != entitiy) {
					name = entitiy.getNickname();
				}
			} else {
				VcardUiEntity entitiy = VcardManagerImpl.getInstances()
						.getVcardUiEntity(number);
				if (null != entitiy) {
					name = entitiy.getNickname();
				}
			}
			
		}
		return name;

	}

	public interface LoadComplete {
		public void onLoadComplete();
	}

}
