/*
 * Base row holder for the mass-message list, generic over the row data. setData stores the data,
 * activity and selection state in public fields. For non-null data it then calls initView, and
 * subclasses rely on these fields in refreshView and click.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvefen.faces.android.ui.mms.mass.MassReceiptAdapterRecycleView;

import java.util.List;

public abstract class ReyBaseHolder<T> extends RecyclerView.ViewHolder {
    public T mData;
    public int isOnclik = 0;
    public Activity mActivity;
    public int flag;
    public int allFlag;
    public List<String> mSelectedAllIds;

    public ReyBaseHolder(View itemView) {
        super(itemView);
        convertView = itemView;
    }

    public View convertView;

    public void setData(T data, Activity activity, int flag, int allFlag, List<String> selectedAllIdList) {
        this.mData = data;
        this.mActivity = activity;
        this.flag = flag;
        this.allFlag = allFlag;
        this.mSelectedAllIds = selectedAllIdList;
        // With null data, initView is skipped. A subclass's view fields then stay unset for
        // refreshView.
        if (mData != null) {
            initView(this.flag, this.allFlag, mSelectedAllIds);
        }
    }

    public abstract void refreshView(int i);

    public abstract void initView(int flag, int allFlag, List<String> mSelectedAllIds);

    public abstract void click(MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, int position);
}
