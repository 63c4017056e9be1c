/*
 * Lets the user browse external storage from its root and hands the absolute path of a picked file
 * back to the caller as the activity result. browseTo is the single way in. For a directory it
 * calls fill, which rebuilds the shared directoryEntries list and installs a fresh adapter. For a
 * file it goes through openFile, which checks the size limit before calling setResult and finish.
 * currentDirectory and sdDir are the shared state: upOneLevel never climbs above sdDir, and row
 * clicks resolve names against currentDirectory. The hardware back key navigates only when storage
 * and audio permissions are both granted.
 */
package com.elvefen.faces.android.ui.mms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileSelectActivity extends BaseActivity implements
			AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Extra key under which openFile stores the chosen file's absolute path in the RESULT_OK
	 * intent.
	 */
	public static final String FILE_PATH = "filepath";
	public static final String TAG = FileSelectActivity.class.getSimpleName();
	
	/**
	 * Rows in list order after fill: optional back row, sorted folders, then sorted files.
	 * onItemClick indexes it by list position, and the adapter wraps this same list.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory;
	private ListView fileList;
	private TextView m_txtAbsPath;
	private File sdDir;
	private Button mBtnBack;
	private TextView mTitleBar;
	/**
	 * Scratch list of plain files, cleared and refilled on each fill and then appended to
	 * directoryEntries.
	 */
	private List<IconifiedText> fileEntries = new ArrayList<IconifiedText>();
	
	private final int MAXFILESIZE_MB = 5;
	/**
	 * 5 * 1024 * 1024 = 5242880 bytes; openFile rejects only files strictly larger than this.
	 */
	private final int MAXFILESIZE = (MAXFILESIZE_MB * 1024 * 1024);
	/**
	 * Number inserted into the over-limit message, equal to MAXFILESIZE_MB.
	 */
	private final int MAXFILESIZEPRO = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mms_file_select);
		this.initViewController();
		// If no storage is mounted, browseToRoot returns early and currentDirectory and sdDir stay
		// null. A later back press then closes the screen in upOneLevel.
		this.browseToRoot();
	}
	
	private void initViewController() {
		m_txtAbsPath = (TextView) this.findViewById(R.id.txt_absolute_path);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mTitleBar = (TextView)findViewById(R.id.txt_title);
		mTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		mBtnBack.setOnClickListener(this);
		fileList = (ListView) this.findViewById(R.id.fileList);
		fileList.setOnItemClickListener(this);
	}

	/* 浏览SD卡根目录 */
	private void browseToRoot() {
		
		if (false == SDCardUtil.getExternalStorageCard()) {
			Print.toast("Please mount USB storage.");
			return;
		}
		
		sdDir = SDCardUtil.getESD();
		this.browseTo(sdDir);
	}

	/* 返回上一层目录 */
	private void upOneLevel(boolean isBackPressed) {
		
		// isBackPressed separates the back key (closes the screen when it can't go higher) from
		// the ".." row (only shows a message). Without storage state, a back press closes the
		// screen and a row click does nothing.
		if (null == currentDirectory || null == sdDir) {
			if (isBackPressed) {
				FileSelectActivity.this.finish();
			}
			return;
		}
		
		String currentAbsPath = currentDirectory.getAbsolutePath();
		String sdAbsPath = sdDir.getAbsolutePath();
		
		if (null == currentAbsPath || null == sdAbsPath) {
			return;
		}
		
		// Compared as path strings. At the storage root, back closes the screen and the ".." row
		// shows a message. Anywhere deeper, the parent directory is listed through browseTo.
		if (currentAbsPath.equals(sdAbsPath)) {
			if (isBackPressed) {
				FileSelectActivity.this.finish();
			} else {
				Print.toast(getString(R.string.STRID_052_011));
			}
		} else {
			this.browseTo(currentDirectory.getParentFile());
		}
	}

	private void browseTo(final File aDirectory) {
		
		// The path label is updated before any check, so it changes even when the listing or file
		// open is refused.
		m_txtAbsPath.setText(aDirectory.getAbsolutePath());
		if (aDirectory.isDirectory()) {
			File[] files = aDirectory.listFiles();
			if (files == null) {
				Print.toast("Permission denied.");
				return;
			}
			// currentDirectory advances only after a successful listing, so onItemClick and
			// upOneLevel keep resolving against the last directory that was shown.
			currentDirectory = aDirectory;
			fill(files);
		} else {
            // File.length returns 0 for a missing file too, so a nonexistent path gets the
            // empty-file message.
            if (aDirectory.length() == 0){
                Print.toast("Can't send an empty file.");
                return;
            }else if (aDirectory == null || !aDirectory.canWrite()){
                Print.toast("Permission denied.");
                return;
            }
			this.openFile(aDirectory);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning without calling super keeps the default back handling from running, so
			// upOneLevel alone decides between moving up and finishing.
			List<String> permissionList = PermissionUtil.checkPermission(Freepp.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
			if (permissionList.size() == 0) {
				this.upOneLevel(true);
			} else {
				Print.toast(getResources().getString(R.string.STRID_000_048));
			}
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * 返回文件路径给调用者；文件超过大小限制时只提示
	 */
	protected void openFile(final File aFile) {

		final String aFileAbsPath = aFile.getAbsolutePath();
		// getFileSizeByPath returns 0 for a missing path or a non-file, and such a path passes the
		// size check.
		final long fileSize = this.getFileSizeByPath(aFileAbsPath);

		if (fileSize > MAXFILESIZE) {
			final String msg = this.getResources()
					.getString(
							R.string.STRID_052_009,
							MAXFILESIZEPRO);
			Print.toast(msg);
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(FILE_PATH, aFileAbsPath);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	private long getFileSizeByPath(final String aFilePath) {
		
		File file = new File(aFilePath);
		if (file.exists() && file.isFile()) {
			return file.length();
		} else {
			Print.e(TAG, String.format("file is not existed in path=%s", aFilePath));
			return 0;
		}
	}
	/*
	 * aFile是文件全路径 <br> return aFile的文件名
	 */
	public static String getFileNameByPath(final String aFile) {
		
		// Returns the last path segment, e.g. "/sdcard/a/b.txt" gives "b.txt".
		return new File(aFile).getName();
	}

	private void fill(File[] inFiles) {
		
		directoryEntries.clear();
		fileEntries.clear();
		// current is not root
		if (currentDirectory.getParent() != null) {
			IconifiedText back = new IconifiedText("..(Back to previous level)",R.drawable.ic_mms_back);
			back.setBackItem(true);
			directoryEntries.add(back);
		}

		for (File file : inFiles) {
			if (file.isDirectory()) {
				directoryEntries.add(new IconifiedText(file.getName(),R.drawable.ic_default_mms_folder));
			} else {
				fileEntries.add(new IconifiedText(file.getName(), R.drawable.ic_default_mms_file));
			}
		}
		// compareTo puts the back row first and orders the rest by String.compareTo, which is
		// case-sensitive: "Zeta" sorts before "alpha".
		Collections.sort(directoryEntries);
		Collections.sort(fileEntries);
		directoryEntries.addAll(fileEntries);
		
		// A new adapter wrapping directoryEntries itself is installed on every fill.
		FileManageAdapter itemList = new FileManageAdapter(this, directoryEntries);
		fileList.setAdapter(itemList);
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,
			long aId) {

		String currentText = directoryEntries.get(aPosition).getText();
		if (currentText.equals(".(Refresh)")) {
			browseTo(this.currentDirectory);
		} else if (currentText.equals("..(Back to previous level)")) {
			this.upOneLevel(false);
		} else {
			// Joins the current directory and the row text with "/", e.g. "/sdcard" and "DCIM"
			// give "/sdcard/DCIM". browseTo then decides between folder and file.
			String path = String.format(Locale.US, "%s/%s",currentDirectory.getAbsolutePath(), directoryEntries.get(aPosition).getText());
			this.browseTo(new File(path));
		}
	}
	
	public  class FileManageAdapter extends BaseAdapter {
		
		private Context m_context = null;
		private List<IconifiedText> m_directoryEntries = null;
		private LayoutInflater m_Inflater;

		public FileManageAdapter(Context aContext,
				List<IconifiedText> aList) {
			m_context = aContext;
			m_directoryEntries = aList;
			m_Inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {

			return m_directoryEntries.size();
		}

		public Object getItem(int position) {

			return m_directoryEntries.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.item_file_select, parent, false);
			}
			
			final ImageView icon = (ImageView) convertView.findViewById(R.id.file_icon);
			final TextView name = (TextView) convertView.findViewById(R.id.file_name);
			
			icon.setBackgroundResource(m_directoryEntries.get(position).getIcon());
			name.setText(m_directoryEntries.get(position).getText());
			
			return convertView;
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			// Calls onBackPressed directly, so the permission check and upOneLevel in onKeyDown
			// are not involved.
			this.onBackPressed();
			break;
		}
	}
	
	/**
	 * Row model holding display text, drawable id and a back-row flag. The selectable flag is
	 * stored but not read in this file.
	 */
	public class IconifiedText implements Comparable<IconifiedText> {
		
		private String mText = "";
		private int mIcon = 0;
		private boolean mSelectable = true;
		private boolean isBackItem = false;//是否为返回上一级菜单条目；

		public IconifiedText(String inText, int inIcon) {
			mIcon = inIcon;
			mText = inText;
		}

		public boolean isSelectable() {
			return mSelectable;
		}

		public void setSelectable(boolean inSelectable) {
			mSelectable = inSelectable;
		}

		public String getText() {
			return mText;
		}

		public int getIcon() {
			return mIcon;
		}

		/**
		 * The back row returns MIN_VALUE so it sorts before everything. A null own text throws
		 * IllegalArgumentException.
		 */
		public int compareTo(IconifiedText other) {
			
			if(isBackItem){
				return Integer.MIN_VALUE;//返回上级菜单条目总是排到前面
			}else if(other.isBackItem){
				return Integer.MAX_VALUE;
			}else{
				if (this.mText != null) {
					return this.mText.compareTo(other.getText());
				} else {
					throw new IllegalArgumentException();
				}
			}
		}
		
		public void setBackItem(boolean value){
			isBackItem = value;
		}
		
		public boolean isBackItem(){
			return isBackItem;
		}
	}
}
