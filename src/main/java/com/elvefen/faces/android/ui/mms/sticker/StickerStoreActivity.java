/*
 * Shows the sticker packages returned by StickerManager as a list, opening a detail screen when a
 * row is tapped and a manager screen from the header button. The activity owns a single list
 * instance that it shares with its adapter, and updateData refills that list in place. After
 * refilling, it switches between an empty placeholder and the list and notifies the adapter. Each
 * resume subscribes to the event center and reloads the list. Event-center messages trigger a
 * non-forced reload, and image-load callbacks for path requests only redraw the rows.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback
{
	/**
	 * Used only to tag the log lines that time the package fetch.
	 */
	private String TAG = getClass().getSimpleName();
	private ListView mStickerListView;
	private StickerStoreAdapter mStickerStoreAdapter;
	private List<StickerPackage> mStickerList;
	private boolean reloadList = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sticker_store);
		init();
		
		// Makes the first onResume ask StickerManager for a forced fetch; updateData then clears
		// the flag, so later resumes pass false.
		reloadList = true;
	}
	
	private void init()
	{
		findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
		findViewById(R.id.ivBack).setOnClickListener(this);
		// The adapter receives this same object, so the list must be changed in place with clear
		// and addAll and never reassigned, or the adapter keeps showing the old list.
		mStickerList = new ArrayList<StickerPackage>();
		mStickerListView = (ListView) findViewById(R.id.store_stick_list);
		mStickerStoreAdapter = new StickerStoreAdapter(this, mStickerList);
		mStickerListView.setAdapter(mStickerStoreAdapter);
		findViewById(R.id.sticker_store_manager).setOnClickListener(this);
		findViewById(R.id.sticker_store_manager).setVisibility(View.VISIBLE);
		mStickerListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the unSubscribe in onPause, so package-list and download messages reach
		// handleMessage while the screen is in the foreground.
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
		ImageAsyncLoader.registerDelayListener(this);
		updateData(reloadList);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position indexes the shared list directly, which is the same list the adapter draws
		// from, so the tapped row and the package match.
		StickerPackage sp = mStickerList.get(position);
		Intent intent = new Intent(StickerStoreActivity.this, StickerDetailActivity.class);
		intent.putExtra("StickerPackageName", sp.pkgName);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if(id == R.id.ivBack)
		{
			onBackPressed();
		}
		else if(id == R.id.sticker_store_manager)
		{
			startActivity(new Intent(StickerStoreActivity.this, StickerMangerActivitity.class));
		}
	}
	
	private void updateData(boolean forceUpdate)
	{
		if(reloadList)
		{
			reloadList = false;
		}
		// Cleared before fetching, so a null result leaves the list empty and the placeholder is
		// shown.
		mStickerList.clear();
		Print.i(TAG, "start getAllStickerPkg");
		long startTime = System.currentTimeMillis();
		// The fetch runs synchronously on the calling thread; its duration in milliseconds is
		// logged just after.
		List<StickerPackage> stickerPackages = StickerManager.getInstance().getAllStickerPkg(forceUpdate);
		long endTime = System.currentTimeMillis();
		Print.i(TAG, "end getAllStickerPkg : " + (endTime - startTime));
		if(stickerPackages != null)
		{
			mStickerList.addAll(stickerPackages);
		}
		
		if(mStickerList.isEmpty())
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
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case StickerUiMessage.MSG_GET_STICKER_PKG_LIST:
			updateData(false);
			break;
		case StickerUiMessage.MSG_STICKER_PKG_DOWALOAD:
			// A download message reloads only when arg1 is 0; any other value leaves the list as
			// it is.
			if(msg.arg1 == 0)
			{
				updateData(false);
			}
			break;
		}
		
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}
	
	@Override
	public void onLoadImageCompleteDelayNotify(int job, List<ImageResult> tasks)
	{
		// A finishing activity skips the redraw, so views that are being torn down are not
		// touched.
		if(isFinishing())
		{
			return;
		}
		if(mStickerStoreAdapter != null)
		{
			// 509: sticker package header image job
			if(job == ImageRequest.TYPE_REQ_IMAGE_BY_PATH)
			{
				mStickerStoreAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
