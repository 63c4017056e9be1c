/*
 * Lets the user pick downloaded sticker packages and delete them. The activity and its
 * StickerMangerAdapter share one selection list, so toggling a row here changes how the adapter
 * draws that row's checkbox. Deletion runs on a background executor behind a non-cancelable
 * progress dialog, then returns to the UI thread to close the dialog and finish the activity.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerMangerActivitity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedComplete {

	private List<StickerPackage> m_stickerPackageList = null;
	private List<StickerPackage> m_stickerSelectList = null;
	private ListView m_stickerList;
	private TextView m_deleteButton;
	private TextView m_cancelButton;
	private StickerMangerAdapter m_stickerAdaper;
	private ProgressDialog m_deleteStickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_manager);
		initView();
		initDate();
	}

	private void initDate() {
		// 获取下载状态下的贴图包
		m_stickerPackageList = StickerManager.getInstance().getAllDownloadStickerPkg();
		// Only packages that StickerManager reports as downloaded are listed; an empty result
		// swaps the list for the empty view.
		if (m_stickerPackageList.isEmpty()) {
			findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
			m_stickerList.setVisibility(View.GONE);
		} else {
			findViewById(R.id.list_empty).setVisibility(View.GONE);
			m_stickerList.setVisibility(View.VISIBLE);
		}
		// A fresh, empty selection list is handed to the adapter by reference, so both sides see
		// the same selections.
		m_stickerSelectList = new ArrayList<StickerPackage>();
		m_stickerAdaper = new StickerMangerAdapter(this, m_stickerPackageList, m_stickerSelectList);
		m_stickerList.setAdapter(m_stickerAdaper);

	}

	private void initView() {
		findViewById(R.id.title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
		findViewById(R.id.ivBack).setOnClickListener(this);
		m_stickerList = (ListView) findViewById(R.id.list_sticker);
		m_stickerList.setOnItemClickListener(this);

		m_deleteButton = (TextView) findViewById(R.id.operation_button);
		// Delete starts disabled because nothing is selected yet; onItemClick enables it.
		m_deleteButton.setEnabled(false);
		m_cancelButton = (TextView) findViewById(R.id.cancel_button);
		m_deleteButton.setOnClickListener(this);
		m_cancelButton.setOnClickListener(this);

		m_deleteStickerDialog = new ProgressDialog(this);
		m_deleteStickerDialog.setMessage(getString(R.string.STRID_000_052));
		m_deleteStickerDialog.setCanceledOnTouchOutside(false);
		// The user cannot close this dialog, so it stays up for the whole deletion.
		m_deleteStickerDialog.setCancelable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageAsyncLoader.registerListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			onBackPressed();
			break;
		case R.id.operation_button:
			m_deleteStickerDialog.show();
			ExecutorUtil.getLocalExecutor().execute(new DeleteStickerTask());
			break;
		case R.id.cancel_button:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if ((m_stickerPackageList == null) || (m_stickerPackageList.isEmpty())) {
			return;
		}
		// Positions at or past the list size are ignored.
		if (position >= m_stickerPackageList.size()) {
			return;
		}
		ImageView checkImage = (ImageView) view.findViewById(R.id.selectedimg);
		StickerPackage sp = m_stickerPackageList.get(position);

		// Each tap toggles membership in the shared selection list. The tapped row's checkbox is
		// updated directly, and the adapter is notified so the other rows redraw from the same
		// list.
		if (m_stickerSelectList.contains(sp)) {
			m_stickerSelectList.remove(sp);
			checkImage.setImageResource(R.drawable.ico_checkbox_mono_u);
			m_stickerAdaper.notifyDataSetChanged();
		} else {
			m_stickerSelectList.add(sp);
			checkImage.setImageResource(R.drawable.ico_checkbox_mono_c);
			m_stickerAdaper.notifyDataSetChanged();
		}

		checkImage.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);

		// With three packages selected, the label becomes the STRID_050_008 text followed by (3).
		// With none selected the button is disabled and the plain label returns.
		if (m_stickerSelectList.size() == 0) {
			m_deleteButton.setEnabled(false);
			m_deleteButton.setText(getResources().getString(R.string.STRID_050_008));
		} else {
			m_deleteButton.setEnabled(true);
			m_deleteButton.setText(getResources().getString(R.string.STRID_050_008) + "(" + m_stickerSelectList.size()
					+ ")");
		}
	}

	private class DeleteStickerTask implements Runnable {

		@Override
		public void run() {
			// Runs off the UI thread. deleteStickerPkg receives the same list the user built, and
			// the UI work is posted back with runOnUiThread.
			StickerManager.getInstance().deleteStickerPkg(m_stickerSelectList);
			runOnUiThread(new DeleteStickerTaskSuccess());
		}

	}

	private class DeleteStickerTaskSuccess implements Runnable {

		@Override
		public void run() {
			// The dialog is cancelled only if it is still showing and the activity is not already
			// finishing. finish is called either way, so the screen closes after each deletion.
			if (m_deleteStickerDialog != null && m_deleteStickerDialog.isShowing() && !isFinishing()) {
				m_deleteStickerDialog.cancel();
			}
			finish();
		}

	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		// Results are ignored once the activity is finishing; otherwise only by-path image loads
		// refresh the list, so rows pick up newly loaded topic images.
		if (isFinishing()) {
			return;
		}
		if (m_stickerAdaper != null && result.type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH) {
			m_stickerAdaper.notifyDataSetChanged();
		}
	}
}
