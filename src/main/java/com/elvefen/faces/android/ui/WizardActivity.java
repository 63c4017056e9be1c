/*
 * Shows a three-page introduction in a ViewPager with a row of dot indicators, and leaves it
 * through a start button on the last page. onCreate inflates the pages and sets the adapter, then
 * binds one dot per page. Page changes reach setCurrentDot through onPageSelected, which keeps
 * m_currentIndex and the disabled dot in step. The start button records WIZARD_VERSION in the
 * common config, then picks the next screen from stored flags and the current account before
 * finishing.
 */
package com.elvefen.faces.android.ui;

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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.reg.CreateIdentityActivity;
import com.elvefen.faces.android.ui.reg.RegEmailVerifyActivity;
import com.elvefen.faces.android.ui.setting.ChangePasswordActivity;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{

	public static final String TAG = "WizardActivity";

	/**
	 * Kept so the inner adapter can build intents and start activities from this screen.
	 */
	private WizardActivity mContext;

	// ViewPager
	private ViewPager m_viewPager;

	// ViewPager的适配器
	private ViewPagerAdapter m_viewPagerAdapter;

	// ViewPager展示的View
	private List<View> m_views;

	// 小圆点
	private ImageView[] m_dots;

	// 当前显示的View index
	private int m_currentIndex;

	/**
	 * Wizard版本，完成引导后存入配置
	 */
	public static int WIZARD_VERSION = 2;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.wizard );
		mContext = this;

		// initDots sizes its array from m_views, so initViews must run first.
		initViews();
		initDots();

	}

	private void initViews()
	{
		LayoutInflater layoutInflater = LayoutInflater.from( this );

		m_views = new ArrayList<View>();
		// Pages are inflated with no parent; the adapter attaches them to and detaches them from
		// the pager as needed.
		m_views.add( layoutInflater.inflate( R.layout.wizard_item1, null ) );
		m_views.add( layoutInflater.inflate( R.layout.wizard_item2, null ) );
		m_views.add( layoutInflater.inflate( R.layout.wizard_item3, null ) );

		m_viewPagerAdapter = new ViewPagerAdapter( m_views, this );

		m_viewPager = (ViewPager) findViewById( R.id.viewpager );
		m_viewPager.setAdapter( m_viewPagerAdapter );

		m_viewPager.setOnPageChangeListener( this );
	}

	/**
	 * Takes the first m_views.size() children of the dot row as ImageViews, so that row must hold
	 * at least three ImageView children. A disabled dot marks the current page, starting with page
	 * 0.
	 */
	private void initDots()
	{
		LinearLayout linearLayout = (LinearLayout) findViewById( R.id.ll );

		m_dots = new ImageView[ m_views.size() ];

		// 循环取得小点图片
		for (int i = 0; i < m_views.size(); i++)
		{
			m_dots[ i ] = (ImageView) linearLayout.getChildAt( i );
			m_dots[ i ].setEnabled( true );
		}

		m_currentIndex = 0;
		m_dots[ m_currentIndex ].setEnabled( false );
	}

	/**
	 * Moves the disabled state to the new page's dot: going from page 0 to 1, dot 1 is disabled,
	 * dot 0 enabled, and m_currentIndex becomes 1. Out-of-range positions and the current page are
	 * ignored.
	 */
	private void setCurrentDot( int position )
	{
		if( position < 0 || position > m_views.size() - 1 || m_currentIndex == position )
		{
			return;
		}

		m_dots[ position ].setEnabled( false );
		m_dots[ m_currentIndex ].setEnabled( true );

		m_currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged( int arg0 )
	{
	}

	@Override
	public void onPageScrolled( int arg0, float arg1, int arg2 )
	{
	}

	@Override
	public void onPageSelected( int position )
	{
		setCurrentDot( position );
	}

	private class ViewPagerAdapter extends PagerAdapter
	{

		private List<View> m_views;

		private Activity activity;

		public ViewPagerAdapter( List<View> views, Activity activity )
		{
			this.m_views = views;
			this.activity = activity;
		}

		/**
		 * The view stays in m_views, so a later instantiateItem for the same position re-adds that
		 * same view.
		 */
		@Override
		public void destroyItem( View container, int position, Object object )
		{
			( (ViewPager) container ).removeView( m_views.get( position ) );
		}

		@Override
		public int getCount()
		{
			if( m_views != null )
			{
				return m_views.size();
			}

			return 0;
		}

		@Override
		public Object instantiateItem( View container, int position )
		{
			( (ViewPager) container ).addView( m_views.get( position ), 0 );

			// Only the last page wires the start button; findViewById searches the whole pager, so
			// the button is found once that page is attached. Each time the page is instantiated
			// again, the listener is set again.
			if( position == m_views.size() - 1 )
			{
				final Button mButton = (Button) container.findViewById( R.id.btn_start );

				mButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						goHome();
					}
				} );
			}

			// Returning the page view itself is what lets isViewFromObject compare by identity.
			return m_views.get( position );
		}

		/**
		 * Checks run in a fixed order: email verification first, then a forced password change,
		 * then an account with profile ids, else the portal. For example, with key.is.verify.email
		 * true and no stored verify email, CreateIdentityActivity opens even if an account exists.
		 */
		private void goHome()
		{
			// Stored before navigating, so it is saved on every branch.
			Freepp.getCommonConfig().put( "key.wizard.version", WIZARD_VERSION );

			Intent intent = null;

			NIMAccount currentAccount = NIMAccountManager.getInstance().getCurrentAccount();
			boolean isVerifyEmail = Freepp.getConfig().getBoolean( "key.is.verify.email", false );
			boolean isEmailEmpty = TextUtils.isEmpty( Freepp.getConfig().getString( "key.verify.email", null ) );
			boolean isForceChangePwd = Freepp.getConfig().getBoolean( "key.force.change.pwd", false );
			
			Print.e( TAG, "isVerifyEmail    " + isVerifyEmail );
			Print.e( TAG, "isEmailEmpty     " + isEmailEmpty );
			Print.e( TAG, "isForceChangePwd     " + isForceChangePwd );
			
			if( isVerifyEmail )
			{
				if( isEmailEmpty )
				{
					intent = new Intent( mContext, CreateIdentityActivity.class );
				}
				else
				{
					intent = new Intent( mContext, RegEmailVerifyActivity.class );
				}
				// The new task replaces the existing back stack, so Back cannot return to earlier
				// screens.
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			}
			else if( isForceChangePwd )
			{
				intent = new Intent( mContext, ChangePasswordActivity.class );
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			}else if( currentAccount != null && !TextUtils.isEmpty( currentAccount.getAllProfileId() ) )
			{
				// MainActivity is started as a main/home intent without clearing the task; the
				// finish() below removes the wizard itself.
				intent = new Intent( mContext, MainActivity.class );
				intent.setAction( Intent.ACTION_MAIN );
				intent.addCategory( Intent.CATEGORY_HOME );
			}
			else
			{
				intent = new Intent( mContext, WelcomePortalActivity.class );
			}

			mContext.startActivity( intent );
			finish();
		}

		@Override
		public void finishUpdate( View container )
		{
		}

		@Override
		public boolean isViewFromObject( View container, Object object )
		{
			return container == object;
		}

		@Override
		public void restoreState( Parcelable arg0, ClassLoader arg1 )
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate( View container )
		{
		}
	}

}
