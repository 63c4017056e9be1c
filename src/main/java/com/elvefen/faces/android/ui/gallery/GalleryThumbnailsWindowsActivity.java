/*
 * Shows the selected images full screen in a pager, lets the user delete entries and returns the
 * edited selection to the caller. onCreate takes the path list and a per-directory count map from
 * saved state, or else from the launching intent. It then attaches a FragmentStatePagerAdapter
 * that builds one page fragment per path. Tapping an image toggles the top and bottom bars.
 * Delete, the back icon and system back return the list and map in the launching intent with a
 * finish flag of false; commit returns the list with a flag of true.
 */
package com.elvefen.faces.android.ui.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.SelectTransferFile;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsFragment;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsFragment.ImageTouchStatusiblle;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbnailsWindowsActivity extends BaseFragmentActivity implements OnPageChangeListener, OnClickListener {
	private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
	private GalleryThumbnailsWindowsFragment m_windowsFragment;
	private ArrayList<String> m_selectPath;
	private ImageViewPager m_viewPage;
	private int m_screenWidth;
	private int m_screenHeight;
	private TextView m_total;
	private TextView m_current;
	private ImageView m_btnBack;
	private Button m_btnDelete;
	private LinearLayout m_selectImage;
	/**
	 * Maps a path to its view inside m_selectImage; delete looks the path up here to remove that
	 * view.
	 */
	private HashMap<String, ImageView> m_selectHashMap;
	/**
	 * Keyed by a file's parent directory name, with the number of selected files in that
	 * directory; delete decrements it.
	 */
	private HashMap<String, Integer> m_selectCountMap;
	/**
	 * Index of the page shown first, taken from the intent and defaulting to 0.
	 */
	private int m_selectNo;
	/**
	 * Selection limit from config, defaulting to 1; here it only feeds the bottom total label.
	 */
	private int m_selectMax;
	
	private TextView m_bottomTotal;
	private TextView m_bottomCount;
	
	private RelativeLayout m_topLayout;
	private RelativeLayout m_bottomLayout;
	private RelativeLayout m_layoutCommit;
	private ArrayList<SelectTransferFile> mSubFileList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Print.e("66666", "no all");
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.gallery_thumbnails_windows);
		
		m_viewPage = (ImageViewPager) this.findViewById(R.id.vp_gallery_windows);
		m_selectImage = (LinearLayout) this.findViewById(R.id.lv_gallery_image_select);
		m_btnDelete = (Button) this.findViewById(R.id.btn_delete);
		m_total = (TextView) this.findViewById(R.id.tv_gallery_total);
		m_current = (TextView) this.findViewById(R.id.tv_gallery_current);	
		m_btnBack = (ImageView) this.findViewById(R.id.iv_gallery_back);	
		
		m_bottomTotal = (TextView) this.findViewById(R.id.tv_gallery_bottom_total);	
		m_bottomCount = (TextView) this.findViewById(R.id.tv_gallery_bottom_count);	
		
		m_topLayout = (RelativeLayout) this.findViewById(R.id.rv_gallery_top);
		m_bottomLayout = (RelativeLayout) this.findViewById(R.id.rv_gallery_bottom);
		m_layoutCommit = (RelativeLayout) this.findViewById(R.id.layout_gallery_commit);
		
		m_selectPath = new ArrayList<String>();
		m_selectHashMap = new HashMap<String, ImageView>();
		m_selectCountMap = new HashMap<String, Integer>();
		m_selectNo = this.getIntent().getIntExtra(GalleryUtils.GALLERY_THUMBNAILS_NO,0);
		// Saved state wins over the intent, so deletions made before the activity was recreated
		// are kept; onSaveInstanceState writes the same two keys.
		if (savedInstanceState != null) {
			m_selectPath = savedInstanceState.getStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			m_selectCountMap = (HashMap<String, Integer>) savedInstanceState.getSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
		} else {
			m_selectPath = this.getIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			m_selectCountMap = (HashMap<String, Integer>) this.getIntent().getSerializableExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP);
		}
		m_selectMax = Freepp.getConfig().getInt("key.gallery.select.max", 1);
		
		m_bottomTotal.setText(String.valueOf(m_selectMax));
		
		m_total.setText(String.valueOf(m_selectPath.size()));
		m_bottomCount.setText(String.valueOf(m_selectPath.size()));
		// The counter starts at 1 even when m_selectNo is not 0; onPageScrolled corrects it later.
		m_current.setText(String.valueOf(1));
		m_screenWidth = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
		m_screenHeight = Freepp.getCommonConfig().getInt("key.screen.height", 0);
		
		m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(this.getSupportFragmentManager());
		m_viewPage.setAdapter(m_viewImageFragmentPagerAdapter);
		
		// The jump to m_selectNo happens before the listener is registered, so this activity gets
		// no scroll callback from it.
		m_viewPage.setCurrentItem(m_selectNo);
		m_viewPage.setOnPageChangeListener(this);
		m_btnDelete.setOnClickListener(this);
		m_btnBack.setOnClickListener(this);
		m_layoutCommit.setOnClickListener(this);
		
		// Passed along with a path to each page fragment in getItem.
		mSubFileList = this.getIntent().getExtras().getParcelableArrayList(GalleryUtils.GALLERY_SUB_FILE_LIST);
	}

	private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter{

		public ViewImageFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The count reads m_selectPath directly, so removing a path and then calling
			// notifyDataSetChanged shrinks the pager.
			return m_selectPath.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {			
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			// Holds only the most recently built page, which need not be the visible one, because
			// ViewPager creates neighbouring pages ahead of time.
			m_windowsFragment = GalleryThumbnailsWindowsFragment.newInstance(
					m_selectPath.get(position), mSubFileList);
			m_windowsFragment.getImageTouchStatusiblle(new ImageTouchStatusiblle() {
				
				public void getImageTouchStatus(int motionEvent) {
					// Only TAP events act, and each bar flips based on its own current visibility.
					if (motionEvent==GalleryPhotoView.TAP) {
						if (m_topLayout.getVisibility()==View.VISIBLE) {
							m_topLayout.setVisibility(View.GONE);
						}else {
							m_topLayout.setVisibility(View.VISIBLE);
						}
						if (m_bottomLayout.getVisibility()==View.VISIBLE) {
							m_bottomLayout.setVisibility(View.GONE);
						}else {
							m_bottomLayout.setVisibility(View.VISIBLE);
						}
					}					
				}
			});
			return m_windowsFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every existing page be rebuilt on notifyDataSetChanged, so pages
			// rebind to the shifted paths. For example, after deleting index 1 of [a, b, c], page
			// 1 shows c.
			return POSITION_NONE;
		}
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {		
		// Converts the 0-based pager index to the 1-based label and refreshes it on every scroll
		// callback instead of in onPageSelected.
		m_current.setText(String.valueOf(m_viewPage.getCurrentItem()+1));
	}

	public void onPageSelected(int arg0) {
		
	}

	public void onPageScrollStateChanged(int arg0) {
		
	}

	public void onClick(View v) {
		if (v==m_btnDelete) {
			// An empty list makes delete do nothing.
			if (m_selectPath.size()>0) {
				int m_ViewPageItem = m_viewPage.getCurrentItem();
				String path = m_selectPath.get(m_ViewPageItem);
				if (removeOneData(m_selectPath, path)) {
					// Only the directory name is the key. For example, /sdcard/DCIM/Camera/x.jpg
					// gives "Camera". The count is lowered only when it is present and non-zero,
					// so it never goes below 0.
					String dirPath =  new File(path).getParentFile().getName();
					Integer selectDirNo = m_selectCountMap.get(dirPath);
					if (selectDirNo!=null&&selectDirNo!=0) {
						m_selectCountMap.put(dirPath, selectDirNo-1);
					}
					m_total.setText(String.valueOf(m_selectPath.size()));
					m_bottomCount.setText(String.valueOf(m_selectPath.size()));
					m_selectImage.removeView(m_selectHashMap.get(path));
					m_selectHashMap.remove(path);
					m_viewImageFragmentPagerAdapter.notifyDataSetChanged();
					// Deleting the last image closes the activity at once and returns an empty
					// list with the finish flag false.
					if (m_selectPath.size()==0) {
						m_current.setText(String.valueOf(0));
						getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
						getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
						getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY,false);
						setResult(Activity.RESULT_OK, getIntent());
						finish();
					}
				}				
			}
		}else if (v==m_btnBack) {
			this.getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);	
			this.getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
			this.getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY,false);
			setResult(Activity.RESULT_OK, this.getIntent());
			finish();	
		}else if (v==m_layoutCommit) {
			// Commit is ignored when nothing is selected, and unlike back and delete it does not
			// write the count map back into the intent.
			if (m_selectPath.size()>0) {
				this.getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);	
				this.getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY,true);
				setResult(Activity.RESULT_OK, this.getIntent());
				finish();	
			}
		}
	}
	
	/**
	 * Removes only the first entry equal to selectParh. It returns false when there is no match,
	 * and the caller then skips all count and view updates.
	 */
	private boolean removeOneData(ArrayList<String> selectPath,String selectParh){
		for (int i=0;i<selectPath.size();i++) {
			String path = selectPath.get(i);
			if (path.equals(selectParh)) {
				selectPath.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These are the keys onCreate reads back, so the edited selection survives recreation.
		outState.putStringArrayList(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
		outState.putSerializable(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
	}
	
	@Override
	public void onBackPressed() {
		// Does the same as the back icon: it returns the current list and count map with a finish
		// flag of false.
		this.getIntent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);	
		this.getIntent().putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_MAP, m_selectCountMap);
		this.getIntent().putExtra(GalleryUtils.GALLERY_FINISH_ACTIVITY,false);
		setResult(Activity.RESULT_OK, this.getIntent());
		finish();
	}
}
