/*
 * Adapts a list of CountryCode entries to ListView rows that show a flag, the country name and the
 * code with a "+" prefix. The constructor keeps the given list reference and gets a LayoutInflater
 * from the application-wide Freepp.context. getView inflates a row only when no recycled view is
 * offered, and createView stores the row's child views in a ViewCache tag so reused rows skip the
 * lookups.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;

import java.util.ArrayList;
import java.util.List;

public class CCodeAdapter extends BaseAdapter {

    public static final String TAG = CCodeAdapter.class.getSimpleName();
    private List<CountryCode> mCCodeList = new ArrayList<CountryCode>();
    private LayoutInflater mLayoutInflater;

    /**
     * The list is kept by reference, not copied; a null list is allowed and shows as empty.
     */
    public CCodeAdapter(List<CountryCode> CCodeList){
        mCCodeList = CCodeList;
        mLayoutInflater = (LayoutInflater)Freepp.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Null or empty lists report 0 rows, so the ListView never calls getView for them.
        return(mCCodeList != null && !mCCodeList.isEmpty()) ? mCCodeList.size() : 0; 
    }

    @Override
    public CountryCode getItem(int position) {
        // Returns null only for a null or empty list; an out-of-range position on a non-empty list
        // throws from List.get.
        return (mCCodeList != null && !mCCodeList.isEmpty()) ? mCCodeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same country gets a different id under a different filtered
        // adapter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = createView();
        }

        ViewCache viewCache = (ViewCache)convertView.getTag();
        CountryCode ccode = mCCodeList.get(position);
        String tcc = ccode.getTwoLetterCountryCode();

        Bitmap bitmap = CCodeUtil.getFlag(tcc);
        if(bitmap != null){
            viewCache.flag.setImageBitmap(bitmap);
        }
        viewCache.cname.setText(ccode.getCountryName());
        // Codes are stored without "+"; the prefix is added only for display.
        viewCache.ccode.setText("+"+ccode.getCountryCode());
        return convertView;
    }

    public View createView(){
        // Inflated without a parent, so the row is not attached here; the ListView adds it.
        View bg = mLayoutInflater.inflate(R.layout.ccode_list_item, null);
        ViewCache tv = new ViewCache();
        tv.bg = bg;
        tv.flag = (ImageView)bg.findViewById(R.id.img_flag);
        tv.cname = (TextView)bg.findViewById(R.id.txt_cname);
        tv.ccode = (TextView)bg.findViewById(R.id.txt_ccode);
        bg.setTag(tv);
        return bg;
    }

    /**
     * Holds each row's child views, found once in createView and read back from the view tag in
     * getView.
     */
    class ViewCache{
        public View bg;
        public ImageView flag;
        public TextView cname;
        public TextView ccode;
    }


}
