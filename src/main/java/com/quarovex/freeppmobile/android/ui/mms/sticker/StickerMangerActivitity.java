/*
 * Lets the user pick downloaded sticker packages from a list and delete them in the background.
 * onCreate builds the views, then loads the packages and gives the adapter the same selection list
 * that the click handler edits, so toggling a row here changes what the adapter draws as checked.
 * The delete button starts a background task that deletes the selected packages, then returns to
 * the UI thread to close the progress dialog and finish the activity. Header image loads reported
 * with type 509 refresh the list.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.List;

public class StickerMangerActivitity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		ImageAsyncLoader.ImageLoadedComplete {

	private ListView m_stickerList;
	private Button m_deleteButton;
	private Button m_cancelButton;
	private StickerMangerAdapter m_stickerAdaper;
	private List<StickerPackage> m_stickerPackageList = null;
	/**
	 * Shared by reference with StickerMangerAdapter, which reads it to draw checkboxes. It must be
	 * created before the adapter and then changed in place.
	 */
	private List<StickerPackage> m_stickerSelectList = null;
	private ProgressDialog m_deleteStickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_manager);
		// initView must run first, because initDate uses m_stickerList, which initView looks up.
		initView();
		initDate();
	}

	private void initDate() {
		m_stickerPackageList = StickerManager.getInstances()
				.getAllDownloadStickerPkg();
		// The result is used without a null check, so the manager must return a list, possibly
		// empty. An empty list shows the placeholder view instead of the list.
		if (m_stickerPackageList.isEmpty()) {
			findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
			m_stickerList.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.list_empty).setVisibility(View.GONE);
			m_stickerList.setVisibility(View.VISIBLE);
		}
		m_stickerSelectList = new ArrayList<StickerPackage>();
		m_stickerAdaper = new StickerMangerAdapter(this, m_stickerPackageList,
				m_stickerSelectList);
		m_stickerList.setAdapter(m_stickerAdaper);
	}

	private void initView() {
		m_stickerList = (ListView) findViewById(R.id.list_sticker);
		m_stickerList.setOnItemClickListener(this);

		m_deleteButton = (Button) findViewById(R.id.operation_button);
		// Stays disabled until at least one package is selected; onItemClick keeps it in step with
		// the selection size.
		m_deleteButton.setEnabled(false);
		m_cancelButton = (Button) findViewById(R.id.cancel_button);

		m_deleteButton.setOnClickListener(this);
		m_cancelButton.setOnClickListener(this);

		
		
		m_deleteStickerDialog = new ProgressDialog(this);
		m_deleteStickerDialog.setMessage(getString(R.string.STR_REGISTER_FREEPP_WAIT));
		m_deleteStickerDialog.setCanceledOnTouchOutside(false);
		// Not cancelable, so the user cannot dismiss it while deletion runs;
		// DeleteStickerTaskSuccess closes it.
		m_deleteStickerDialog.setCancelable(false);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageAsyncLoader.registerListener(this);
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		switch (viewId) {
		case R.id.operation_button: {
			
			m_deleteStickerDialog.show();
			ExecutorUtil.getLocalExecurot().execute(new DeleteStickerTask());
			break;
		}
		case R.id.cancel_button: {
			finish();
			break;
		}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Ignores clicks whose position has no package behind it.
		if (m_stickerPackageList == null || m_stickerPackageList.isEmpty()
				|| position >= m_stickerPackageList.size())
			return;

		
		ImageView checkBox = (ImageView) view.findViewById(R.id.selectedimg);
		StickerPackage stickerPkg = m_stickerPackageList.get(position);
		// Toggles membership, so a second tap on a selected package deselects it. The checkbox
		// background is set directly for immediate feedback, and the adapter is also refreshed so
		// recycled rows draw the same state.
		if (m_stickerSelectList.contains(stickerPkg)) {
			m_stickerSelectList.remove(stickerPkg);
			checkBox.setBackgroundResource(R.drawable.bg_checkbox_normal);
			m_stickerAdaper.notifyDataSetChanged();
		} else {
			m_stickerSelectList.add(stickerPkg);
			checkBox.setBackgroundResource(R.drawable.bg_checkbox_pressed);
			m_stickerAdaper.notifyDataSetChanged();
		}

		if (m_stickerSelectList.size() == 0) {
			m_deleteButton.setEnabled(false);
			m_deleteButton.setText(getResources().getString(
					R.string.STR_MMS_CLASSIC_DELET));
		} else {
			m_deleteButton.setEnabled(true);
			// With two packages selected, the label reads the delete string followed by "(2)".
			m_deleteButton.setText(getResources().getString(
					R.string.STR_MMS_CLASSIC_DELET)
					+ "(" + m_stickerSelectList.size() + ")");
		}
	}

	private class DeleteStickerTask implements Runnable {

		DeleteStickerTask() {

		}

		@Override
		public void run() {

			// Runs on the executor thread and reads the shared selection list. The success
			// runnable is posted to the UI thread because the dialog and finish must be handled
			// there.
			StickerManager.getInstances().deleteStickerPkg(m_stickerSelectList);
			runOnUiThread( new DeleteStickerTaskSuccess());
			
		}
	}

	
	private class DeleteStickerTaskSuccess implements Runnable {
		
		@Override
		public void run() {
			if (m_deleteStickerDialog != null
					&& m_deleteStickerDialog.isShowing() && !isFinishing())
				m_deleteStickerDialog.cancel();
			finish();
		}
	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		if (isFinishing() || m_stickerAdaper == null)
			return;

		switch (result.type) {
		// 509 is the request type that StickerMangerAdapter.loadHeaderImg uses, so only header
		// image results redraw the list; other types are ignored.
		case 509: {
			m_stickerAdaper.notifyDataSetChanged();
			break;
		}
		}
	}

}
