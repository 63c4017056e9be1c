/*
 * Supplies the fragments of a tabbed pager in the order they were added, with titles for the first
 * three tabs taken from string resources.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvefen.faces.android.R;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter
{
	private final List<Fragment> m_Fragments = new ArrayList<Fragment>();
	private Context m_context;

	public TabsPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		
		m_context = context; 
	}
	
    public void addFragment(Fragment fragment)
    {
       // Notifying after each add lets an attached pager pick up the new page count.
       m_Fragments.add(fragment);
       
       notifyDataSetChanged();
    }

	@Override
    public Fragment getItem(int position)
	{
        return m_Fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return m_Fragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
    	String sReturn = "";

    	// Positions beyond 2 have no case here and get an empty title.
    	switch(position) {
    	case 0 :  
    		sReturn = m_context.getResources().getString(R.string.STRID_055_015);
    		break;
    	case 1 :  
    		sReturn = m_context.getResources().getString(R.string.STRID_055_006);
    		break;
    	case 2 :  
    		sReturn = m_context.getResources().getString(R.string.STRID_055_014);
    		break;
    	}
    	
    	return sReturn;
    }

}
