/*
 * Shows every known sticker package and opens a package's detail screen, or the manager screen, on
 * click. onCreate requests package info over HTTP. While resumed, the activity is subscribed to
 * the sticker event channel, and message 9050003 with an arg1 of zero reloads the list from
 * StickerManager. updateData also runs on every resume, so returning from the detail or manager
 * screen shows the current state, and delayed header image notifications of type 509 redraw the
 * rows.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback {

	/**
	 * Owned here but also held by StickerStoreAdapter, so updateData refills it in place rather
	 * than replacing it.
	 */
	private List<StickerPackage> mStickerList;
	private ListView mStickerListView;
	private StickerStoreAdapter mStickerStoreAdapter;
	
	private String TAG = getClass().getSimpleName(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_store);

		init();
		
		// The reply is handled in handleMessage, which is subscribed to the event channel from
		// onResume to onPause.
		Freepp.http_kit.retrieveStickerPackageInfo();
		
	}

	private void init() {

		mStickerList = new ArrayList<StickerPackage>();
		mStickerListView = (ListView) findViewById(R.id.store_stick_list);
		mStickerStoreAdapter = new StickerStoreAdapter(this, mStickerList);
		mStickerListView.setAdapter(mStickerStoreAdapter);

		findViewById(R.id.sticker_store_manager).setOnClickListener(this);
		mStickerListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
		ImageAsyncLoader.registerDelayListener(this);
		
		updateData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		UiEventCenter.unsubscribe("STICKER_IN_EVENT_CENTER", this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes mStickerList directly, matching the adapter's rows one to one. The
		// detail screen receives the package name under the key "StickerPackageName".
		StickerPackage mStickerPackage = mStickerList.get(position);
		Intent intent = new Intent(this, StickerDetailActivity.class);
		intent.putExtra("StickerPackageName",
				mStickerPackage.pkgName);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.sticker_store_manager: {

			Intent intent = new Intent(this, StickerMangerActivitity.class);
			startActivity(intent);

			break;
		}
		}
	}


	
	private void updateData()
	{
		mStickerList.clear();
		
		Print.i(TAG,"start getAllStickerPkg");
		long begin = System.currentTimeMillis();
		List<StickerPackage> stickerList = StickerManager.getInstances().getAllStickerPkg();
		// Logs how many milliseconds the StickerManager query took.
		Print.i(TAG,"end getAllStickerPkg : "+(System.currentTimeMillis() - begin));
		// A null result is treated as no packages, which shows the empty placeholder.
		if (stickerList != null)
		{
			mStickerList.addAll(stickerList);
		}
		
		if (mStickerList.isEmpty())
		{
			findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
			mStickerListView.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.list_empty).setVisibility(View.GONE);
			mStickerListView.setVisibility(View.VISIBLE);
		}
		mStickerStoreAdapter.notifyDataSetChanged();
	}


	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
		case 9050003:
			{
				int failCode = msg.arg1;
				// A nonzero arg1 leaves the list as it is.
				if(failCode == 0)
				{
					updateData();
				}
				break;
			}
		}
		// Returning false leaves the message marked as not handled by this callback.
		return false;
	}

	@Override
	public void onLoadImageCompleteDelayNotify(int type,
			List<ImageResult> result) 
	{
		if (isFinishing() || mStickerStoreAdapter == null)
			return;
		
		switch (type) {
		case 509:
			mStickerStoreAdapter.notifyDataSetChanged();
			break;
		}

	}
}
