/*
 * Shows a list of call log entries as rows with number, call type icon, time, date and duration.
 * dataChanged replaces the whole list and redraws it. getView reuses rows whose tag holds the
 * ItemViewCache set up by createItemView, and shows the bottom divider only under the last row.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.utility.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

public class CallLogAdapter extends BaseAdapter
{
    /**
     * Child views of one row, looked up once in createItemView and kept in the row's tag.
     */
    class ItemViewCache
    {
        TextView txtNum;
        ImageView imgType;
        TextView txtTime;
        TextView txtDate;
        TextView txtDuration;
        ImageView imgDivider;
    }

    private ArrayList<Calllog> mCalllogList = new ArrayList<Calllog>();
    private Context mContext;

    public CallLogAdapter(Context context)
    {
        super();
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return mCalllogList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mCalllogList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = createItemView();
        }
        // Relies on the tag that createItemView sets on every row this adapter inflates.
        ItemViewCache viewCache = (ItemViewCache) convertView.getTag();
        Calllog calllog = mCalllogList.get(position);
        // Date and time both come from the same start timestamp; the time part follows the
        // device's time format.
        String date = MyDateUtils.formatDate(calllog.startTime);
        String time = DateUtils.formatDateTime(mContext, calllog.startTime, DateUtils.FORMAT_SHOW_TIME);
        String duration = MyDateUtils.formatDuration(calllog.duration);
        String num = calllog.number;
        viewCache.txtDate.setText(date);
        viewCache.txtTime.setText(time);
        viewCache.txtDuration.setText(duration);
        viewCache.txtNum.setText(num);
        int resId = 0;
        // Type codes 1, 2 and 3 select the incoming, outgoing and missed icons; any other code
        // leaves resId at 0.
        switch (calllog.type)
        {
        case 1:
            resId = R.drawable.ic_call_log_list_incoming_call;
            break;
        case 2:
            resId = R.drawable.ic_call_log_list_outgoing_call;
            break;
        case 3:
            resId = R.drawable.ic_call_log_list_missed_call;
            break;
        default:
            break;
        }
        // An outbound entry shows the outgoing icon whatever its type code.
        if(calllog.isOutboundCallLog())
        {
            resId = R.drawable.ic_call_log_list_outgoing_call;
        }
        // With resId 0 the icon is not set, so a recycled row keeps its previous icon.
        if (resId != 0)
        {
            viewCache.imgType.setImageResource(resId);
        }
        // Only the last row shows the divider, and a one-item list is that case too.
        if (mCalllogList.size() == 1)
        {
            viewCache.imgDivider.setVisibility(View.VISIBLE);
        } else
        {
            if (position == mCalllogList.size() - 1)
            {
                viewCache.imgDivider.setVisibility(View.VISIBLE);
            } else
            {
                viewCache.imgDivider.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * A null list leaves the adapter empty; otherwise the entries are copied in, and observers are
     * notified either way.
     */
    public void dataChanged(List<Calllog> calllogList)
    {
        mCalllogList.clear();
        if (calllogList != null)
        {
            mCalllogList.addAll(calllogList);
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates a row without a parent and stores its view cache as the tag, which getView reads
     * back.
     */
    public View createItemView()
    {
        View v = LayoutInflater.from(mContext).inflate(R.layout.contact_detail_calllog_list_item, null);
        ItemViewCache cache = new ItemViewCache();
        cache.imgType = (ImageView) v.findViewById(R.id.callType);
        cache.txtDate = (TextView) v.findViewById(R.id.date);
        cache.txtTime = (TextView) v.findViewById(R.id.time);
        cache.txtNum = (TextView) v.findViewById(R.id.num);
        cache.txtDuration = (TextView) v.findViewById(R.id.duration);
        cache.imgDivider = (ImageView) v.findViewById(R.id.divider_all);
        v.setTag(cache);
        return v;
    }
}
