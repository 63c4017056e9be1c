/*
 * Base list adapter whose unregisterDataSetObserver ignores a null observer and passes any other
 * observer on to BaseAdapter.
 */
package com.elvefen.faces.android.ui.base;

import android.database.DataSetObserver;
import android.widget.BaseAdapter;

/**
 * 重写unregisterDataSetObserver，传入的参数为null时，不进行操作
 */
public abstract class FreePPBaseAdapter extends BaseAdapter
{
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) 
    {
        if (null != observer)
        {
            super.unregisterDataSetObserver(observer);
        }
    }
}
