/*
 * Backs a list of quick commands, showing each CommandsBean's label and description in a
 * mms_at_command_item row. The list passed in is used as is and must not be null, since getCount
 * reads its size.
 */
package com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd.ReciveAgentInfo.RspBean.ValueBeanX.RltBean.ValueBean.InfoBean.CommandsBean;

import java.util.List;

public class QuickCmdAdapter extends BaseAdapter {
    private static final int MIN_WIDTH = 310;
    /**
     * Row views are found again on every getView call, so these fields only hold the views of the
     * row bound last.
     */
    private TextView mCommandDiscription;
    private TextView mCommandName;
    private final Context mContext;
    private List<CommandsBean> mCommandList;

    public QuickCmdAdapter(Context context, List<CommandsBean> commandList) {
        this.mContext = context;
        this.mCommandList = commandList;

    }

    @Override
    public int getCount() {
        return mCommandList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommandList.get(position);
    }

    /**
     * Every row reports id 0, so callers must go by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a null convertView is inflated from the layout.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.mms_at_command_item, null);
        }
        mCommandName = (TextView) convertView.findViewById(R.id.quick_cmd_textView);
        mCommandDiscription = (TextView) convertView.findViewById(R.id.quick_cmd_desc);

        CommandsBean commandsBean = mCommandList.get(position);
        mCommandName.setText(commandsBean.getLabel());
        mCommandDiscription.setText(commandsBean.getDescription());

        return convertView;
    }
}
