/*
 * Shows a three-page swipeable introduction and records the wizard version in common config as
 * soon as the screen is created. Each page gets a dot image in a row, and the dot for the current
 * page is disabled. onCreate builds the pages before the dots because initDots sizes its array
 * from m_views. The adapter adds pages to the pager on demand and wires the start button on the
 * last page. Pressing that button opens registration or the main screen, depending on the stored
 * account and session, then finishes this activity.
 */
package com.quarovex.freeppmobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.reg.RegisterActivity;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends Activity implements ViewPager.OnPageChangeListener {

	public static int WIZARD_VERSION = 1;

	private ViewPager m_viewPager;
	private ViewPagerAdapter m_viewPagerAdapter;
	private List<View> m_views;

	private ImageView[] m_dots;
	/**
	 * Index of the page whose dot is currently disabled.
	 */
	private int m_currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		// Written before any page is shown, so the version is stored even if the user leaves
		// without pressing start.
		Freepp.getCommonConfig().put("key.wizard.version", WIZARD_VERSION);
		initViews();
		initDots();
	}

	private void initViews() {

		LayoutInflater inflater = LayoutInflater.from(this);
		m_views = new ArrayList<View>();
		// Inflated without a parent; the pager becomes their parent when the adapter adds them.
		m_views.add(inflater.inflate(R.layout.wizard_item1, null));
		m_views.add(inflater.inflate(R.layout.wizard_item2, null));
		m_views.add(inflater.inflate(R.layout.wizard_item3, null));

		m_viewPagerAdapter = new ViewPagerAdapter(m_views, this);
		m_viewPager = (ViewPager) findViewById(R.id.viewpager);
		m_viewPager.setAdapter(m_viewPagerAdapter);
		m_viewPager.setOnPageChangeListener(this);
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		m_dots = new ImageView[m_views.size()];

		for (int i = 0; i < m_views.size(); i++) {
			// The dot row's children must match the pages one to one and in order, so the layout
			// needs at least as many ImageView children as there are pages.
			m_dots[i] = (ImageView) ll.getChildAt(i);
			m_dots[i].setEnabled(true);
		}

		m_currentIndex = 0;
		// Page 0 starts selected, so its dot starts disabled.
		m_dots[m_currentIndex].setEnabled(false);
	}

	private void setCurrentDot(int position) {
		// Out-of-range and repeated selections change nothing; for example, selecting page 2 from
		// page 0 disables dot 2, re-enables dot 0 and sets m_currentIndex to 2.
		if (position < 0 || position > m_views.size() - 1 || m_currentIndex == position) {
			return;
		}

		m_dots[position].setEnabled(false);
		m_dots[m_currentIndex].setEnabled(true);

		m_currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	/**
	 * Serves the prebuilt page views directly, using each view as its own page key.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private List<View> m_views;
		private Activity m_ctivity;

		public ViewPagerAdapter(List<View> views, Activity activity) {
			m_views = views;
			m_ctivity = activity;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(m_views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return (m_views != null) ? m_views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(m_views.get(position), 0);

			// Only the last page carries the start button; the lookup runs on the pager, which now
			// contains the page just added.
			if (position == (m_views.size() - 1)) {
				Button mStartButton = (Button) container.findViewById(R.id.btn_start);
				mStartButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goHome();
					}

				});
			}

			return m_views.get(position);
		}

		private void goHome() {
			Account account = AccountManager.getInstance().getCurrentAccount();
			Intent intent = null;

			// Without a stored password and session the user has to register first
			if(account == null || TextUtils.isEmpty(account.userPassword) || TextUtils.isEmpty(AccountManager.getSession())) {
				intent = new Intent(m_ctivity, RegisterActivity.class);
			} else {
				intent = new Intent(m_ctivity, MainActivity.class);
			}

			m_ctivity.startActivity(intent);
			// Finishing removes the wizard, so going back from the next screen does not return to
			// it.
			m_ctivity.finish();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view == (object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

}
